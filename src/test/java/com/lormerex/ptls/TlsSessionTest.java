/*
 * Covers a TLS session's life. It exchanges data and closes, and the peer then sees a close
 * notification. It also covers a connect to a port with no listener, checking the error code and
 * message, and init returning -1 when the certificate files do not exist.
 */
package com.lormerex.ptls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class TlsSessionTest {

    @Test
    public void exchangesAndCloses() throws Exception {
        PtlsSocket[] s = Peers.connect(Peers.client());
        Peers.exchange(s);
        // Closing the client side notifies the server, so the next read returns that code instead
        // of waiting.
        s[0].close();
        // MBEDTLS_ERR_SSL_PEER_CLOSE_NOTIFY
        assertEquals(-0x7880, s[1].read(new byte[8], 8));
        s[1].close();
    }

    @Test
    public void failsWhereNothingListens() {
        PtlsClient client = Peers.client();
        // A fresh port from Peers that no server is bound to.
        PtlsException e = assertThrows(PtlsException.class, () -> client.connect("127.0.0.1", Peers.port()));
        assertEquals(-0x44, e.getCode());
        assertEquals("NET - The connection to the given server / port failed", e.getMessage());
        assertEquals(-1, client.init(Constant.Transport.TLS, "none.crt", null, "none.crt", "none.key"));
    }
}
