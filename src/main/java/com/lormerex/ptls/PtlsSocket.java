package com.lormerex.ptls;

public abstract class PtlsSocket{
    /**
     * Native session handle; 0 after close, and later calls pass that 0 to native.
     */
    protected long session;

    static {
        System.loadLibrary("ptlsJni");
    }

    static native long session_ctx_malloc();
    static native void session_ctx_free(long session);

    static native void session_set_block(long session, boolean is_block);
    static native int session_read(long session, byte[] data, int offset, int length);
    static native int session_write(long session, byte[] data, int offset, int length);
    static native int get_session_secret_info(long session, SessionSecretInfo info);
    static native String get_session_ciphersuite(long session);
    static native PeerClientInfo get_peer_client_info(long session, boolean info);


    // malloc session
    protected PtlsSocket() {
        // Each socket owns one native session; close frees it.
        this.session = session_ctx_malloc();
    }

    public void close(){
        session_ctx_free(this.session);
        this.session = 0;
    }

    public String getSessionCiphersuite(){
        return get_session_ciphersuite(this.session);
    }

    public int getSessionSecretInfo(SessionSecretInfo sessionSecretInfo){
        // Fills the given object; the result is the native code.
        return get_session_secret_info(this.session, sessionSecretInfo);
    }

    /**
     * 현재 세션의 정보를 반환하는 api
     * @param decryptYn secret 정보를 가져올지의 여부
     * @return PeerClientInfo accept 한 session의 정보
     */
    public PeerClientInfo getPeerClientInfo(boolean decryptYn){
        // The flag is forwarded unchanged as the native info argument.
        return get_peer_client_info(this.session, decryptYn);
    }

    /**
     * Session 에 대한 blocking 여부를 설정
     * @param block session blocking 여부
     */
    public void set_block(boolean block){
        session_set_block(this.session, block);
    }

    /**
     * @param data 수신 데이터를 담을 buffer
     * @param offset offset
     * @param length length
     * @return native 수행 결과 (수신한 크기)
     */
    public int read(byte[] data, int offset, int length){
        // Result passes through unchecked; offset and length are not validated against data here.
        return session_read(this.session, data, offset, length);
    }

    /**
     * @param data 전송할 bytes
     * @param offset offset
     * @param length length
     * @return native 수행 결과 (전송한 크기)
     */
    public int write(byte[] data, int offset, int length){
        return session_write(this.session, data, offset, length);
    }



    public int read(byte[] data, int length){
        // Shorthand starting at offset 0.
        return session_read(this.session, data, 0, length);
    }

    public int write(byte[] data, int length){
        return session_write(this.session, data, 0, length);
    }

}
