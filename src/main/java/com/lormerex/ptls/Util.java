package com.lormerex.ptls;

public class Util {
    static {
        // Util can be used on its own, so it loads the library itself.
        System.loadLibrary("ptlsJni");
    }

    // getPtlsVersion
    static native String get_version();
    // get error string
    static native String get_error_string(int err);

    /**
     * ptls lib 의 version 정보를 반환하는 api
     * @return ptls lib version 정보
     */
    public static String getVersion(){
        return get_version();
    }
    /**
     * Ptls lib 의 return 값(int 형태)를 error string 으로 보여주기 위한 api
     * @param err ptls error code
     * @return 주어진 error code 에 대한 error string
     */
    public static String getErrorString(int err){
        // PtlsException uses this for its message; err is any native return code.
        return get_error_string(err);
    }
}
