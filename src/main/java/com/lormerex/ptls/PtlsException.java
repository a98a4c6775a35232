/*
 * Turns a native ptls error code into a checked exception, with the message looked up through
 * Util.getErrorString.
 */
package com.lormerex.ptls;

public class PtlsException extends Exception{

    private static final long serialVersionUID = -5226344829444637788L;

    private int code;

    public int getCode() {
        return code;
    }

    public PtlsException(int code) {
        super(Util.getErrorString(code));
        this.code = code;
    }

}
