/*
 * Runs a DTLS handshake between certificate-based peers on a fresh port and exchanges two
 * ping/pong rounds each way. It then checks that both ends report the same ECDHE-ECDSA suite.
 */
package com.lormerex.ptls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DtlsSessionTest {

    @Test
    public void exchangesThroughHelloVerify() throws Exception {
        String port = Peers.port();
        PtlsSocket[] s = Peers.connect(Peers.server(Constant.Transport.DTLS, "server", port),
                Peers.init(new PtlsClient(), Constant.Transport.DTLS, "client"), "127.0.0.1", port);
        Peers.exchange(s);
        assertTrue(s[0].getSessionCiphersuite().startsWith("TLS-ECDHE-ECDSA-"));
        assertEquals(s[0].getSessionCiphersuite(), s[1].getSessionCiphersuite());
    }
}
