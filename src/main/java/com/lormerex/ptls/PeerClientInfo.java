package com.lormerex.ptls;

/**
 * Server 에 접속한 client session의 정보를 나타내는 class
 */
public class PeerClientInfo{
    /** Client IP */
    private String clientIp;
    /** Client Port */
    private int clientPort;
    /** encryption fixed iv */
    private byte[] encFixedIv;
    /** decryption fixed iv */
    private byte[] decFixedIv;
    /** encryption key */
    private byte[] encKey;
    /** decryption key */
    private byte[] decKey;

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
     * Peer Client 세션의 secret 정보를 set 하는 함수
     * @param encFixedIv encryption 에 사용하는 fixed iv
     * @param decFixedIv decryption 에 사용하는 fixed iv
     * @param encKey encryption 에 사용하는 key
     * @param decKey decryption 에 사용하는 key
     */
    public void setSecretInfo(byte[] encFixedIv, byte[] decFixedIv, byte[] encKey, byte[] decKey){
        // Arrays are stored by reference, not copied, so later changes by the caller show up here.
        this.encFixedIv=encFixedIv;
        this.decFixedIv=decFixedIv;
        this.encKey=encKey;
        this.decKey=decKey;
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

    /**
     * encryption fixed iv 정보를 return
     * @return encryption fixed iv
     */
    public byte[] getEncFixedIv(){
        // Getters return the stored arrays themselves; a caller that changes them changes this
        // object's secrets.
        return this.encFixedIv;
    }

    /**
     * decryption fixed iv 정보를 return
     * @return decryption fixed iv
     */
    public byte[] getDecFixedIv(){
        return this.decFixedIv;
    }

    /**
     * encryption key 정보를 return
     * @return encryption key
     */
    public byte[] getEncKey(){
        return this.encKey;
    }

    /**
     * decryption key 정보를 return
     * @return decryption key
     */
    public byte[] getDecKey(){
        return this.decKey;
    }
}
