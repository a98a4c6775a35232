package com.lormerex.ptls;

import java.io.File;

public class PtlsServer extends Ptls{

    static {
        System.loadLibrary("ptlsJni");
    }

    private PreSharedKeyInterface psk;

    static native int server_init(long ssl, int tr, String ca, String crl, String cert, String key);
    static native int server_bind(long ssl, String ip, String port);
    /**
     * Not static, unlike the other natives, so native code receives this server and its psk
     * callback.
     */
    native int server_accept(long psession, long ssl);
    static native int server_final(long ssl);

    /* call back */
    public  void setPsk(PreSharedKeyInterface psk){
        // Null removes the callback; getPreSharedKey then returns null.
        this.psk = psk;
    }

    /**
     *
     * @param tr DTLS or TLS
     * @param ca trusted ca file path
     * @param crl trusted crl file path (revoked certificate list)
     * @param cert certificate file path
     * @param key private key file path
     * @return tr 이 null 이거나 파일이 없으면 -1, 그 외에는 native 수행 결과 ( 0 : success )
     */
    @Override
    public int init(Constant.Transport tr, String ca, String crl, String cert, String key){
        if(tr==null) return -1;
        // Files are checked only when ca, cert and key are all given; crl stays unchecked and may
        // be null.
        if(ca!=null&&cert!=null&&key!=null){
            File cafile = new File(ca);
            File certfile = new File(cert);
            File keyfile = new File(key);

            if(!cafile.exists()||!certfile.exists()||!keyfile.exists()){
                return -1;
            }
            return server_init(this.ssl, tr.ordinal(), ca, crl, cert, key);
        }else{
            return server_init(this.ssl, tr.ordinal(), null, null, null, null);
        }
    }


    /**
     * Server의 listen socket 을 open 하기 위한 API
     * @param ip listen ip
     * @param port listen port
     * @return native 수행 결과
     */
    public int bind(String ip, String port) {
        // Failure comes back as a native code, not an exception.
        return server_bind(this.ssl, ip, port);
    }

    /**
     * 수신 socket 에 대한 accept를 수행
     * @return accept 한 PtlsSocket
     * @throws PtlsException accept 실패 시
     */
    public PtlsSocket accept() throws PtlsException {
        PtlsSocketServer ptlsSocket = new PtlsSocketServer();

        // keep retrying while the native layer returns -27264
        int ret = this.server_accept(ptlsSocket.session, this.ssl);
        // Retries only on this exact code, reusing the session, with no delay or limit; any other
        // result ends the loop.
        while(ret == -27264) {
            ret = this.server_accept(ptlsSocket.session, this.ssl);
        }

        if(ret !=0){
            // Closing sends close notify and frees the session before throwing.
            ptlsSocket.close();
            ptlsSocket=null;
            throw new PtlsException(ret);
        }

        return ptlsSocket;
    }

    /**
     *  ptls server 내부 자원을 해제
     */
    @Override
    public void close(){
        // Must run before super.close, which zeroes ssl.
        server_final(this.ssl);
        super.close();
    }


    // pre-shared key lookup call back
    public byte[] getPreSharedKey(byte[] pskId){
        if(psk!=null)
            return psk.getPreSharedKey(pskId);
        else
            return null;
    }


}
