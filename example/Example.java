/*
 * Starts a TLS server on loopback port 4433 with the test PKI and, on a background thread, accepts
 * one connection and echoes back one read. The main thread then connects as a client, sends a line
 * and prints the echoed text with the negotiated suite name. The server is bound before the thread
 * starts and the client connects, so the connect finds a listener. Sockets are closed and the
 * thread joined before the client and server are closed.
 */
import com.lormerex.ptls.Constant;
import com.lormerex.ptls.PtlsClient;
import com.lormerex.ptls.PtlsServer;
import com.lormerex.ptls.PtlsSocket;

/**
 * 예제: 127.0.0.1 의 PtlsServer 와 PtlsClient 가 test PKI 로 TLS 연결 후 한 줄을 주고받음
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String pki = "src/test/resources/pki/";
        PtlsServer server = new PtlsServer();
        server.init(Constant.Transport.TLS, pki + "ca.crt", null, pki + "server.crt", pki + "server.key");
        server.bind("127.0.0.1", "4433");
        Thread echo = new Thread(() -> {
            try {
                PtlsSocket s = server.accept();
                byte[] buf = new byte[1024];
                // Only as many bytes as read returned are written back, at most the 1024-byte
                // buffer.
                s.write(buf, s.read(buf, buf.length));
                s.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        echo.start();

        PtlsClient client = new PtlsClient();
        client.init(Constant.Transport.TLS, pki + "ca.crt", null, pki + "client.crt", pki + "client.key");
        // The suite setting is passed as the enum's ordinal, an int.
        client.config(Constant.ConfigType.CIPHER_SUITE, Constant.CipherSuite.ARIA256.ordinal());
        PtlsSocket socket = client.connect("localhost", "4433");
        byte[] line = "hello over ptls".getBytes();
        socket.write(line, line.length);
        byte[] buf = new byte[1024];
        int n = socket.read(buf, buf.length);
        System.out.println(new String(buf, 0, n) + " (" + socket.getSessionCiphersuite() + ")");
        socket.close();
        // Joining first makes sure the echo thread has finished with its socket before the server
        // is closed.
        echo.join();
        client.close();
        server.close();
    }
}
