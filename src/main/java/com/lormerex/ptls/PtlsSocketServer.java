/*
 * Server session whose close sends a close notify first, because the base close then frees the
 * session and zeroes its handle.
 */
package com.lormerex.ptls;

public class PtlsSocketServer extends PtlsSocket{
    static {
        System.loadLibrary("ptlsJni");
    }
    // Only Server
    static native int server_session_close_notify(long session);

    @Override
    public void close(){
        server_session_close_notify(this.session);
        super.close();
    }

}
