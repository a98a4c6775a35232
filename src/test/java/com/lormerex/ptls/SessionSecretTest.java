/*
 * Limits the client to one ARIA-128-GCM suite, connects, and reads the session secrets from both
 * sockets. It checks that they mirror: each side's encryption key and fixed IV equal the other
 * side's decryption values. It then checks getPeerClientInfo on each side: the peer address and
 * port, and keys included only when true is passed. A socket that never handshook returns a
 * nonzero code from getSessionSecretInfo.
 */
package com.lormerex.ptls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SessionSecretTest {

    @Test
    public void secretsAndPeers() throws Exception {
        String port = Peers.port();
        PtlsServer server = Peers.server(Constant.Transport.TLS, "server", port);
        PtlsClient client = Peers.client();
        // A single suite makes the key length predictable.
        client.setCustomCipherSuiteList(new Constant.CipherSuiteElement[]{
                Constant.CipherSuiteElement.TLS_ECDHE_ECDSA_WITH_ARIA_128_GCM_SHA256 });
        PtlsSocket[] s = Peers.connect(server, client, "127.0.0.1", port);
        SessionSecretInfo c = new SessionSecretInfo(), v = new SessionSecretInfo();
        assertEquals(0, s[0].getSessionSecretInfo(c));
        assertEquals(0, s[1].getSessionSecretInfo(v));
        // 16 bytes matches the 128-bit ARIA key of the chosen suite.
        assertEquals(16, c.getEncKey().length);
        // The two directions use different keys.
        assertFalse(Arrays.equals(c.getEncKey(), c.getDecKey()));
        assertArrayEquals(c.getEncKey(), v.getDecKey());
        assertArrayEquals(c.getDecKey(), v.getEncKey());
        assertArrayEquals(c.getEncFixedIv(), v.getDecFixedIv());
        assertArrayEquals(c.getDecFixedIv(), v.getEncFixedIv());

        // From the client side the peer is the server, so the port is the listening port. With
        // false, no keys are filled in.
        PeerClientInfo toServer = s[0].getPeerClientInfo(false);
        assertEquals("127.0.0.1", toServer.getClientIp());
        assertEquals(Integer.parseInt(port), toServer.getClientPort());
        assertNull(toServer.getEncKey());
        // With true, the secrets are included and match the server's own. The client's port is
        // only checked to be positive.
        PeerClientInfo toClient = s[1].getPeerClientInfo(true);
        assertEquals("127.0.0.1", toClient.getClientIp());
        assertTrue(toClient.getClientPort() > 0);
        assertArrayEquals(v.getEncKey(), toClient.getEncKey());
        assertArrayEquals(v.getDecFixedIv(), toClient.getDecFixedIv());
    }

    @Test
    public void noSecretsWithoutHandshake() {
        // A socket created directly has no session, so the call fails.
        assertNotEquals(0, new PtlsSocketClient().getSessionSecretInfo(new SessionSecretInfo()));
    }
}
