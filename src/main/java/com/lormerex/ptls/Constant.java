package com.lormerex.ptls;

public class Constant {


    // native error codes: operation should be retried
    public static int PTLS_ERR_SSL_WANT_WRITE=-0x6800;
    public static int PTLS_ERR_SSL_WANT_READ=-0x6880;

    // Set PTLS Config param Type
    public static enum ConfigType{
        CIPHER_SUITE,
        VERIFY_MODE,
        VERIFY_TYPE,
        READ_TIMEOUT,
        DEBUG_LEVEL,
        COMPARE_HOSTNAME,
        SEND_ONLY_LEAFCERT
    }

    // TLS or DTLS Type
    public static enum Transport {
        TLS,
        DTLS
    }

    // Cipher suite (static enum)
    public static enum CipherSuite {
        DEFAULT,
        ARIA256,
        ARIA128
    }

    // Cipher suite (custom)
    public static enum CipherSuiteElement {
        TLS_ECDHE_ECDSA_WITH_ARIA_128_CBC_SHA256 (0xC048),
        TLS_ECDHE_ECDSA_WITH_ARIA_256_CBC_SHA384 (0xC049),

        TLS_ECDH_ECDSA_WITH_ARIA_128_CBC_SHA256 (0xC04a),
        TLS_ECDH_ECDSA_WITH_ARIA_256_CBC_SHA384 (0xC04b),

        TLS_ECDHE_ECDSA_WITH_ARIA_128_GCM_SHA256 (0xC05c),
        TLS_ECDHE_ECDSA_WITH_ARIA_256_GCM_SHA384 (0xC05d),

        TLS_ECDH_ECDSA_WITH_ARIA_128_GCM_SHA256 (0xC05e),
        TLS_ECDH_ECDSA_WITH_ARIA_256_GCM_SHA384 (0xC05f),


        TLS_PSK_WITH_ARIA_128_CBC_SHA256 (0xC064),
        TLS_PSK_WITH_ARIA_256_CBC_SHA384 (0xC065),

        TLS_PSK_WITH_ARIA_128_GCM_SHA256 (0xC06a),
        TLS_PSK_WITH_ARIA_256_GCM_SHA384 (0xC06b);
        private final int value;

        // custom cipher suite enum private constructor
        private CipherSuiteElement(int value) {
            this.value = value;
        }

        // Method to get the cipher suite id value
        private int value() {
            return this.value;
        }

        // convert custom cipher suite enum element to int arr
        public static int[] toValues(CipherSuiteElement[] e) {
            int[] ret = new int[e.length];
            for (int i = 0; i < e.length; i++)
                ret[i] = e[i].value();
            return ret;
        }
    }

    // Certificate verification Mode (static enum)
    public static enum VerifyMode {
        NONE,
        OPTIONAL,
        REQUIRED,
        UNSET
    }

    // Certificate verification Type (static enum)
    public static enum VerifyType {
        CRL,
        OCSP,
        OCSP_STAPLING
    }

    // Debug Level
    public static enum DebugLevel{
        NO,
        ERROR,
        STATE_CHANGE,
        INFORMATIONAL,
        VERBOSE
    }

    // Log level (same definition with Debug level)
    public static enum LogLevel{
        NO,
        ERROR,
        STATE_CHANGE,
        INFORMATIONAL,
        VERBOSE
    }



}
