/*
 * Client session whose close sends a close notify first, because the base close then frees the
 * session and zeroes its handle.
 */
package com.lormerex.ptls;

public class PtlsSocketClient extends PtlsSocket{
    static {
        System.loadLibrary("ptlsJni");
    }
    // Only Client
    static native int client_session_close_notify(long session);

    @Override
    public void close(){
        client_session_close_notify(this.session);
        super.close();
    }

}
