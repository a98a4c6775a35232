package com.lormerex.ptls;

/**
 * Server 에 접속한 client session의 정보를 나타내는 class
 */
public class PeerClientInfo extends SessionSecretInfo{
    /** Client IP */
    private String clientIp;
    /** Client Port */
    private int clientPort;

    /**
     * PeerClientInfo (Client Info + additional info)
     * @param clientIp accept 한 session의 Client IP
     * @param clientPort accept 한 session의 Client Port
     */
    public PeerClientInfo(String clientIp, int clientPort){
        // Nothing is checked: ip may be null and port is not range-checked; keys and ivs stay null
        // until setSecretInfo is called.
        this.clientIp = clientIp;
        this.clientPort = clientPort;
    }

    /**
     * 접속 endpoint Client (Remote Client) IP 정보를 return
     * @return endpoint Client (Remote Client) IP
     */
    public String getClientIp(){
        return this.clientIp;
    }

    /**
     * 접속 endpoint Client (Remote Client) 의 Port 정보를 return
     * @return endpoint Client (Remote Client) Port
     */
    public int getClientPort(){
        return this.clientPort;
    }
}
