/*
 * Reads little-endian ints out of byte arrays such as IO-control payloads.
 */
package com.tutk.IOTC;

/**
 * Byte helpers for IO-control payloads (little-endian).
 */
public class Packet {

    public static int byteArrayToInt_Little(byte[] b) {
        return byteArrayToInt_Little(b, 0);
    }

    /**
     * Needs four bytes from offset; bytes 01 02 00 00 give 0x0201, which is 513.
     */
    public static int byteArrayToInt_Little(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }
}
