/*
 * Checks three timing behaviours of connections built through Peers. A non-blocking read reports
 * PTLS_ERR_SSL_WANT_READ until data arrives. A client read timeout ends a read that gets no data
 * with a negative result. A connect to a plain socket that never answers the handshake fails with
 * a timeout code.
 */
package com.lormerex.ptls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class BlockingTimeoutTest {

    @Test
    public void nonBlockingReadWantsRead() throws Exception {
        PtlsSocket[] s = Peers.connect(Peers.client());
        // s[0] is the client socket, s[1] the server socket, in the order Peers.connect returns
        // them.
        s[0].set_block(false);
        byte[] buf = new byte[8];
        // Nothing has been sent yet, so the read returns at once instead of waiting.
        assertEquals(Constant.PTLS_ERR_SSL_WANT_READ, s[0].read(buf, buf.length));
        s[1].write("data".getBytes(), 4);
        int n;
        // Polls every 10 ms until the server's record arrives.
        while((n = s[0].read(buf, buf.length)) == Constant.PTLS_ERR_SSL_WANT_READ)
            Thread.sleep(10);
        assertEquals("data", new String(buf, 0, n));
    }

    @Test
    public void readTimeoutEndsRead() throws Exception {
        PtlsClient client = Peers.client();
        // The 300 ms read timeout is set on the client before the connection is made.
        client.setReadTimeout(300);
        PtlsSocket[] s = Peers.connect(client);
        long start = System.currentTimeMillis();
        assertTrue(s[0].read(new byte[8], 8) < 0);
        long took = System.currentTimeMillis() - start;
        // The lower bound allows some slack under 300 ms for timer granularity. The upper bound
        // shows the read ended through the timeout.
        assertTrue(took >= 250 && took < 5000);
    }

    @Test
    public void connectTimeoutWithSilentPeer() throws Exception {
        // Port 0 picks a free port. The operating system completes the TCP connect through the
        // backlog of 1, but nothing speaks TLS, so only the handshake timeout can end connect.
        try(ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())){
            PtlsException e = assertThrows(PtlsException.class,
                    () -> Peers.client().connect("127.0.0.1", String.valueOf(silent.getLocalPort()), 300));
            // MBEDTLS_ERR_SSL_TIMEOUT
            assertEquals(-0x6800, e.getCode());
        }
    }
}
