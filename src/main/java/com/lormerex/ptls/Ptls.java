package com.lormerex.ptls;

import java.io.File;

abstract class Ptls{
    /**
     * Native context handle, set by the constructor and 0 after close.
     */
    protected long ssl;
    static {
        // Runs before any native method of this class can be called.
        System.loadLibrary("ptlsJni");
    }

    // malloc ctx
    static native long ctx_malloc();
    static native void ctx_free(long ssl);
    static native void config(long ssl, int type, int value);
    static native void set_custom_ciphersuite_list(long ssl, int[] e);
    static native int set_pre_shared_key(long ssl, byte[] id, byte[] key);
    static native int reload_ca(long ssl, String ca);


    abstract public int init(Constant.Transport tr, String ca, String crl, String cert, String key);

    protected Ptls(){
        // Each instance owns one native context from construction; only close frees it.
        this.ssl = ctx_malloc();
    }

    protected void close(){
        ctx_free(ssl);
        // Zeroed after freeing, so a second close passes 0 to ctx_free.
        ssl = 0;
    }

    public void config(Constant.ConfigType config, int value){
        // A null type is silently ignored; the value reaches native unchecked.
        if(config==null)
            return;
        config(ssl, config.ordinal(), value);
    }

    public void setReadTimeout(int v){
        config(ssl, Constant.ConfigType.READ_TIMEOUT.ordinal(), v);
    }

    public void setCompareHostname(boolean v){
        if(v){
            // Booleans reach native as 1 or 0.
            config(ssl, Constant.ConfigType.COMPARE_HOSTNAME.ordinal(), 1);
        }else{
            config(ssl, Constant.ConfigType.COMPARE_HOSTNAME.ordinal(), 0);
        }
    }

    public void setSendLeafCertOnly(boolean v){
        if(v){
            config(ssl, Constant.ConfigType.SEND_ONLY_LEAFCERT.ordinal(), 1);
        }else{
            config(ssl, Constant.ConfigType.SEND_ONLY_LEAFCERT.ordinal(), 0);
        }
    }

    /**
     * Client/Server 의 certificate revocation 을 위한 CRL / OCSP / OCSP Stapling 방식의 설정 값을 세팅
     * @param verifyType certificate 검증 방식의 종류
     */
    public void setVerifyType(Constant.VerifyType verifyType){
        // A null argument throws NullPointerException here, unlike config.
        config(ssl, Constant.ConfigType.VERIFY_TYPE.ordinal(), verifyType.ordinal());
    }

    /**
     * Client/Server 의 certificate 검증을 위한 verification mode 를 설정하는 api
     * @param verifyMode certificate 검증 mode
     */
    public void setVerifyMode(Constant.VerifyMode verifyMode){
        config(ssl, Constant.ConfigType.VERIFY_MODE.ordinal(), verifyMode.ordinal());
    }

    /**
     * PTLS Client 와 PTLS Server 의 log level 을 설정하는 api
     * @param logLevel PTLS log level
     */
    public void setLogLevel(Constant.LogLevel logLevel){
        config(ssl, Constant.ConfigType.DEBUG_LEVEL.ordinal(), logLevel.ordinal());
    }

    /**
     * Client 와 Server 의 handshake 단계에서 사용할 cipher suite 목록을 설정하는 API
     * (null 또는 빈 배열이면 아무것도 하지 않음)
     *
     * <h3> Set custom cipher suite list </h3>
     * <pre>
     * <code>
     * CipherSuiteElement[] suites = { TLS_ECDHE_ECDSA_WITH_ARIA_256_GCM_SHA384,
     *                                 TLS_ECDHE_ECDSA_WITH_ARIA_128_GCM_SHA256 };
     * // Enum 값으로 별도의 int value mapping 없이 cipher suite 지정이 가능
     * ptlsClient.setCustomCipherSuiteList(suites);
     * ptlsServer.setCustomCipherSuiteList(suites);
     *
     * // Connection
     * </code>
     * </pre>
     * @param cipherSuiteList 사용할 cipher suite 목록
     */
    public void setCustomCipherSuiteList(Constant.CipherSuiteElement[] cipherSuiteList){
        // Null or empty keeps whatever list was set before.
        if(cipherSuiteList==null||cipherSuiteList.length==0)
            return;


        set_custom_ciphersuite_list(this.ssl, Constant.CipherSuiteElement.toValues(cipherSuiteList));

    }

    /**
     * Client 와 Server 의 PSK(pre-shared key) 를 설정하는 api
     * @param pskId psk identity
     * @param psk pre-shared key
     * @return native 수행 결과 ( 0 : success )
     */
    public int setPreSharedKey(byte[] pskId, byte[] psk){
        // Both arrays go to native as given; 0 means success.
        return set_pre_shared_key(this.ssl, pskId, psk);
    }

    /**
     * Client 와 Server 에서 사용하는 CA 를 다시 load 하는 api
     * @param caPath 갱신 대상 ca 의 file path
     * @return 파일이 없으면 -1, 그 외에는 native 수행 결과 ( 0 : success )
     */
    public int reloadCa(String caPath){
        File ca=new File(caPath);
        // Only existence is checked; a null path throws NullPointerException from File.
        if(!ca.exists()){
            return -1;
        }

        return reload_ca(this.ssl, caPath);
    }

}
