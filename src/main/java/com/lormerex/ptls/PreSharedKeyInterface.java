package com.lormerex.ptls;

/**
 * PtlsServer.getPreSharedKey forwards identity lookups here, returning null when none is set.
 */
public interface PreSharedKeyInterface {
    /**
     * pre-shared key 전달 함수
     * @param identity psk identity
     * @return pre-shared key
     */
    public byte[] getPreSharedKey(byte[] identity);
}
