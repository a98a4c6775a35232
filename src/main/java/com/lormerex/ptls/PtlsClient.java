package com.lormerex.ptls;

import java.io.File;

public class PtlsClient extends Ptls{

    static {
        System.loadLibrary("ptlsJni");
    }


    static native int client_init(long ssl, int tr, String ca, String crl, String cert, String key);
    static native int client_connect(long psession, long ssl, String ip, String port) ;
    static native int client_connect_timeout(long psession, long ssl, String ip, String port, long timeout);
    static native int client_final(long ssl);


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
        // Files are checked only when ca, cert and key are all given; crl is never checked and may
        // be null.
        if(ca!=null&&cert!=null&&key!=null){
            File cafile = new File(ca);
            File certfile = new File(cert);
            File keyfile = new File(key);

            if(!cafile.exists()||!certfile.exists()||!keyfile.exists()){
                return -1;
            }
            return client_init(this.ssl, tr.ordinal(), ca, crl, cert, key);
        }else{
            // If any of the three is null, all four paths go to native as null, a given crl
            // included.
            return client_init(this.ssl, tr.ordinal(), null, null, null, null);
        }

    }

    /**
     * 서버와 연결하기 위한 minimal API
     * @param ip destination ip
     * @param port destination port
     * @return 연결된 PtlsSocket
     * @throws PtlsException 연결 실패 시
     */
    public PtlsSocket connect(String ip, String port) throws PtlsException {
        // The socket comes first because client_connect needs its session handle.
        PtlsSocketClient ptlsSocket = new PtlsSocketClient();
        int ret=client_connect(ptlsSocket.session, this.ssl, ip, port);
        if(ret!=0){
            // On failure the session is closed, sending close notify, before the native code is
            // thrown.
            ptlsSocket.close();
            ptlsSocket=null;
            throw new PtlsException(ret);
        }
        return ptlsSocket;
    }

    /**
     *
     * @param ip destination ip
     * @param port destination port
     * @param timeout connect timeout
     * @return 연결된 PtlsSocket
     * @throws PtlsException 연결 실패 시
     */
    public PtlsSocket connect(String ip, String port, long timeout) throws PtlsException {
        PtlsSocketClient ptlsSocket = new PtlsSocketClient();
        // Same as connect, with timeout passed to native unchanged.
        int ret = client_connect_timeout(ptlsSocket.session, this.ssl, ip, port, timeout);
        if (ret != 0) {
            ptlsSocket.close();
            ptlsSocket = null;
            throw new PtlsException(ret);
        }

        return ptlsSocket;
    }


    /**
     *  ptls client 내부 자원을 해제
     */
    @Override
    public void close(){
        // Must run before super.close, which zeroes the handle.
        client_final(this.ssl);
        super.close();
    }

}
