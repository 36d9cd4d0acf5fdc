/*
 * Builds fixed-size request payloads for IO-control commands. Each nested parseContent allocates
 * the struct's size, writes ints through putInt and copies an 8-byte STimeDay through putTime.
 * Bytes that nothing writes, such as the reserved fields, stay zero.
 */
package com.tutk.kalay.camera;

/**
 * IO-control request builders (ints little-endian, STimeDay as in AVIOCTRLDEFs).
 */
public class DefaultCommand {

    private static void putInt(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        // Each shift with >>> followed by the byte cast keeps one byte, low byte first: 0x01020304
        // is stored as 04 03 02 01.
        b[offset + 1] = (byte) (value >>> 8);
        b[offset + 2] = (byte) (value >>> 16);
        b[offset + 3] = (byte) (value >>> 24);
    }

    private static void putTime(byte[] b, int offset, byte[] sTimeDay) {
        if (sTimeDay != null) {
            // A null time leaves its 8 bytes zero; a shorter array fills only its own length, and
            // a longer one is cut at 8.
            System.arraycopy(sTimeDay, 0, b, offset, Math.min(sTimeDay.length, 8));
        }
    }

    public static class SMsgAVIoctrlGetRecordReq {
        /** int channel, 4 reserved (786, 1906). */
        public static byte[] parseContent(int channel) {
            byte[] b = new byte[8];
            putInt(b, 0, channel);
            return b;
        }

        /** 826: int channel, STimeDay event time. */
        public static byte[] parseContent(int channel, byte[] sTimeDay) {
            byte[] b = new byte[12];
            putInt(b, 0, channel);
            putTime(b, 4, sTimeDay);
            return b;
        }
    }

    public static class SMsgAVIoctrlSetRecordProgessReq {
        /** 828: int channel, STimeDay event time, int offset in seconds. */
        public static byte[] parseContent(int channel, byte[] sTimeDay, int offsetSeconds) {
            byte[] b = new byte[16];
            putInt(b, 0, channel);
            putTime(b, 4, sTimeDay);
            // Offset 12 follows the 4-byte channel and the 8-byte time.
            putInt(b, 12, offsetSeconds);
            return b;
        }
    }

    public static class SMsgAVIoctrlSetInfraredLampReq {
        /** 1904: int mode (0 auto, 1 on, 2 off), 4 reserved. */
        public static byte[] parseContent(int mode) {
            byte[] b = new byte[8];
            putInt(b, 0, mode);
            return b;
        }
    }
}
