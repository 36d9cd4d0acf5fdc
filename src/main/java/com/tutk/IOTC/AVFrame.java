/*
 * Wraps one received media frame together with its 20-byte info header and reads the header fields
 * on demand; frameInfo builds such a header for frames being sent. Every getter first checks
 * hasInfo, so a missing or short header gives 0 rather than an exception. readShort and the
 * timestamp loop assemble little-endian values byte by byte, which is the mirror of what frameInfo
 * writes.
 */
package com.tutk.IOTC;

/**
 * One received audio or video frame with its frame-info header.
 * <p>
 * Frame-info header (FRAMEINFO_SIZE = 20 bytes, little-endian), sent by the device before every
 * frame:
 * <pre>
 * offset size field
 *  0     2    codec id (video 76 MPEG-4, 78 H.264, 79 MJPEG, 80 HEVC; audio 0x89 G.711u, 0x8A G.711a, 0x8C PCM)
 *  2     1    flags: bit0 = I-frame (video)
 *                    (audio is always 8 kHz, mono, 16-bit samples before encoding)
 *  3     1    camera index
 *  4     1    number of viewers online
 *  5     3    reserved
 *  8     2    video width  (0 for audio)
 * 10     2    video height (0 for audio)
 * 12     8    timestamp, milliseconds since the epoch
 * </pre>
 */
public class AVFrame {

    public static final int FRAMEINFO_SIZE = 20;
    public static final int FLAG_IFRAME = 0x01;

    /**
     * Sequence number chosen by the caller; Camera counts it per channel starting from 1.
     */
    private long frmNo;
    private byte frmState;
    private byte[] frmInfo;
    public byte[] frmData;
    /**
     * Kept apart from frmData.length because a caller may pass a reused buffer that is longer than
     * the frame, as the audio path does with its receive buffer.
     */
    private int frmSize;
    public long receiveTime;

    public AVFrame(long frmNo, byte frmState, byte[] frmInfo, byte[] frmData, int frmSize) {
        this.frmNo = frmNo;
        this.frmState = frmState;
        this.frmInfo = frmInfo;
        this.frmData = frmData;
        this.frmSize = frmSize;
    }

    /**
     * Builds a frame-info header of the layout above.
     */
    public static byte[] frameInfo(int codecId, int flags, int camIndex, int onlineNum, int width, int height, long timestamp) {
        // Bytes 5-7 stay zero as reserved. codecId, width and height are cut to 16 bits, so a
        // width of 1920 (0x0780) becomes 0x80 at offset 8 and 0x07 at offset 9.
        byte[] info = new byte[FRAMEINFO_SIZE];
        info[0] = (byte) codecId;
        info[1] = (byte) (codecId >> 8);
        info[2] = (byte) flags;
        info[3] = (byte) camIndex;
        info[4] = (byte) onlineNum;
        info[8] = (byte) width;
        info[9] = (byte) (width >> 8);
        info[10] = (byte) height;
        info[11] = (byte) (height >> 8);
        // Writes the 8 timestamp bytes lowest first, so byte 12 holds bits 0-7 and byte 19 holds
        // bits 56-63.
        for (int i = 0; i < 8; i++) {
            info[12 + i] = (byte) (timestamp >> (8 * i));
        }
        return info;
    }

    public long getFrmNo() {
        return frmNo;
    }

    public boolean isIFrame() {
        // Needs the full header, not just index 2, so it agrees with hasInfo. Only bit0 is tested;
        // the other flag bits are ignored.
        return frmInfo != null && frmInfo.length >= FRAMEINFO_SIZE && (frmInfo[2] & FLAG_IFRAME) != 0;
    }

    public int getCodecId() {
        return hasInfo() ? readShort(0) : 0;
    }

    public int getOnlineNum() {
        // Masked with 0xFF so that counts above 127 read as positive.
        return hasInfo() ? frmInfo[4] & 0xFF : 0;
    }

    public int getVideoWidth() {
        return hasInfo() ? readShort(8) : 0;
    }

    public int getVideoHeight() {
        return hasInfo() ? readShort(10) : 0;
    }

    /**
     * Frame time in milliseconds since the epoch, 0 without a header.
     */
    public long getTimeStamp() {
        if (!hasInfo()) {
            return 0;
        }
        long t = 0;
        // Walks from byte 19 down to byte 12, shifting left each time, so byte 12 ends up lowest.
        // For example, header bytes 0xE8, 0x03 followed by zeros read back as 1000.
        for (int i = 7; i >= 0; i--) {
            t = (t << 8) | (frmInfo[12 + i] & 0xFF);
        }
        return t;
    }

    private boolean hasInfo() {
        return frmInfo != null && frmInfo.length >= FRAMEINFO_SIZE;
    }

    private int readShort(int offset) {
        // Both bytes are masked before combining so that a low byte of 0x80 or more does not
        // sign-extend into the high half. Bytes 0x4E, 0x00 give 78 (H.264).
        return (frmInfo[offset] & 0xFF) | ((frmInfo[offset + 1] & 0xFF) << 8);
    }
}
