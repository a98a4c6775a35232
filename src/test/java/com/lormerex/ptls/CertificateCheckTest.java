/*
 * Tests the client's certificate checks: CRL revocation, hostname comparison and replacing the CA
 * at runtime with reloadCa. Each test shows a refused handshake and then a successful one with the
 * same client object, so a failed connect leaves the client usable.
 */
package com.lormerex.ptls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CertificateCheckTest {

    @Test
    public void crlRefusesRevokedServer() throws Exception {
        String port = Peers.port();
        // The server presents the "revoked" certificate pair, which the test expects to be listed
        // in the crl.pem that Peers.init loads.
        PtlsServer revoked = Peers.server(Constant.Transport.TLS, "revoked", port);
        PtlsClient client = Peers.client();
        client.setVerifyMode(Constant.VerifyMode.REQUIRED);
        client.setVerifyType(Constant.VerifyType.CRL);
        // Peers.connect waits for the server's accept even when the client fails, so the next
        // connect starts cleanly.
        assertThrows(PtlsException.class, () -> Peers.connect(revoked, client, "127.0.0.1", port));
        // The same client against a fresh server with the "server" certificate succeeds, so the
        // CRL check rejects only the revoked one.
        assertNotNull(Peers.connect(client)[0]);
    }

    @Test
    public void hostnameCheck() throws Exception {
        String port = Peers.port();
        PtlsServer server = Peers.server(Constant.Transport.TLS, "server", port);
        PtlsClient client = Peers.client();
        client.setCompareHostname(true);
        // The same server accepts both attempts. Only the host name given to connect differs, and
        // only "localhost" passes the comparison.
        assertNotNull(Peers.connect(server, client, "localhost", port)[0]);
        assertThrows(PtlsException.class, () -> Peers.connect(server, client, "127.0.0.1", port));
    }

    @Test
    public void reloadCaTrustsTheServer() throws Exception {
        PtlsClient client = new PtlsClient();
        // client.crt does not vouch for the server
        String pki = Peers.PKI;
        // client.crt is passed as the CA, so the server's certificate cannot be verified. No CRL
        // is given.
        client.init(Constant.Transport.TLS, pki+"client.crt", null, pki+"client.crt", pki+"client.key");
        assertThrows(PtlsException.class, () -> Peers.connect(client));
        // reloadCa returns 0 on success, and the next handshake then verifies the server.
        assertEquals(0, client.reloadCa(pki+"ca.crt"));
        assertNotNull(Peers.connect(client)[0]);
    }
}
