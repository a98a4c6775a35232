package com.lormerex.ptls;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CompletableFuture;

/**
 * 테스트 공용: test PKI 로 init 한 server / client 와 그 연결
 */
class Peers {
    static final String PKI = "src/test/resources/pki/";
    private static int port = 42100;

    static String port(){
        return String.valueOf(port++);
    }

    /** cert 가 null 이면 인증서 없이 (pre-shared key 용) init */
    static <T extends Ptls> T init(T ptls, Constant.Transport tr, String cert){
        assertEquals(0, cert==null ? ptls.init(tr, null, null, null, null)
                : ptls.init(tr, PKI+"ca.crt", PKI+"crl.pem", PKI+cert+".crt", PKI+cert+".key"));
        return ptls;
    }

    /** cert "client" 로 init 한 TLS client */
    static PtlsClient client(){
        return init(new PtlsClient(), Constant.Transport.TLS, "client");
    }

    static PtlsServer server(Constant.Transport tr, String cert, String port){
        PtlsServer server = init(new PtlsServer(), tr, cert);
        assertEquals(0, server.bind("127.0.0.1", port));
        return server;
    }

    /**
     * server 가 thread 에서 accept 하는 동안 client 가 connect
     * @return { client socket, server socket }
     */
    static PtlsSocket[] connect(PtlsServer server, PtlsClient client, String host, String port) throws PtlsException {
        CompletableFuture<PtlsSocket> accepted = CompletableFuture.supplyAsync(() -> {
            try {
                return server.accept();
            } catch (PtlsException e) {
                return null;
            }
        });
        try {
            return new PtlsSocket[]{ client.connect(host, port), accepted.join() };
        } finally {
            // client 가 실패해도 server 의 accept 가 끝난 뒤에 돌아감
            accepted.join();
        }
    }

    /** 새 port 의 TLS server (cert "server") 와 client 의 연결 */
    static PtlsSocket[] connect(PtlsClient client) throws PtlsException {
        String port = port();
        return connect(server(Constant.Transport.TLS, "server", port), client, "127.0.0.1", port);
    }

    /** from 이 보낸 text 를 to 가 그대로 읽음 */
    static void send(PtlsSocket from, PtlsSocket to, String text){
        assertEquals(text.length(), from.write(text.getBytes(), text.length()));
        byte[] buf = new byte[64];
        assertEquals(text, new String(buf, 0, to.read(buf, buf.length)));
    }

    /** 양쪽으로 두 번씩 */
    static void exchange(PtlsSocket[] s){
        for(int i=0;i<2;i++){
            send(s[0], s[1], "ping "+i);
            send(s[1], s[0], "pong "+i);
        }
    }
}
