package com.lormerex.ptls;

/**
 * Session 의 secret 정보 (encryption / decryption fixed iv, key) 를 나타내는 class
 */
public class SessionSecretInfo{
    /** encryption fixed iv */
    private byte[] encFixedIv;
    /** decryption fixed iv */
    private byte[] decFixedIv;
    /** encryption key */
    private byte[] encKey;
    /** decryption key */
    private byte[] decKey;

    /**
     * 세션의 secret 정보를 set 하는 함수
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
