/*
 * Builds the byte payloads of IO-control messages and holds the message type numbers they go with.
 * Each nested class has a static parseContent that allocates the fixed-size buffer and fills it
 * through putInt, putString and putBytes; reserved and padding bytes are left at the array's
 * default zero. STimeDay is the only layout also parsed back, turning the 8-byte time field of a
 * reply into separate fields and epoch milliseconds. Callers pass the resulting array to
 * Camera.sendIOCtrl together with the matching type constant.
 */
package com.tutk.IOTC;

import java.util.Calendar;

/**
 * IO-control message types and payload layouts. All ints are little-endian; names and strings are
 * NUL-padded UTF-8. A "channel request" (SMsgAVIoctrlChannelReq) is int channel, 4 reserved bytes; it is
 * the payload of 786, 802, 806, 808, 810, 816, 882, 896 (storage index), 928, 1793 and 1906.
 *
 * Replies (sent by the device):
 * 785 int channel, int result | 787 int channel, int mode | 793 see SMsgAVIoctrlListEventReq
 * 795 int command, int result (START: granted AV channel, or negative) | 801 int result, 4 reserved
 * 803 int channel, byte quality, 3 reserved | 805 int result, 4 reserved | 807 int channel, int sensitivity
 * 809 int count, then count x (int channel, 32-byte name) | 811 int channel, int audio codec id,
 * byte sample rate (0 8 kHz, 1 16 kHz), byte data bits (0 8, 1 16), byte channels (0 mono), 1 reserved
 * 817 16-byte model, 16-byte vendor, int version, int channel count, int SD total MB, int SD free MB
 * 819 int result, 4 reserved | 827 int total seconds, int size in bytes | 829 byte result, 3 reserved, int seconds
 * 833 int count, then count x SWifiAp | 835 int result, 4 reserved | 881 int channel, byte result, 3 reserved
 * 883 int channel, byte mode, 3 reserved | 897 int storage, byte result, 3 reserved
 * 929 int channel, int valid (1), int offset seconds, 256-byte zone name | 1459 int result, int channel
 * 1794 byte result, byte state (1 answered elsewhere), 2 reserved | 1905 int result, int mode
 * 1907 int result, int mode | 2071 byte result, 3 reserved.
 * A result of 0 means success.
 */
public class AVIOCTRLDEFs {

    /**
     * Most requests pair with a reply whose number is one higher (784 and 785, for example); the
     * call pair 1793/1794 follows the same step but starts on an odd number. The reply layouts in
     * the class comment are keyed by these numbers.
     */
    public static final int IOTYPE_USER_IPCAM_SETRECORD_REQ = 784;
    public static final int IOTYPE_USER_IPCAM_SETRECORD_RESP = 785;
    public static final int IOTYPE_USER_IPCAM_GETRECORD_REQ = 786;
    public static final int IOTYPE_USER_IPCAM_GETRECORD_RESP = 787;
    public static final int IOTYPE_USER_IPCAM_LISTEVENT_REQ = 792;
    public static final int IOTYPE_USER_IPCAM_LISTEVENT_RESP = 793;
    public static final int IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL = 794;
    public static final int IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP = 795;
    public static final int IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ = 800;
    public static final int IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP = 801;
    public static final int IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ = 802;
    public static final int IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP = 803;
    public static final int IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ = 804;
    public static final int IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP = 805;
    public static final int IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ = 806;
    public static final int IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP = 807;
    public static final int IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ = 808;
    public static final int IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP = 809;
    public static final int IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ = 810;
    public static final int IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP = 811;
    public static final int IOTYPE_USER_IPCAM_DEVINFO_REQ = 816;
    public static final int IOTYPE_USER_IPCAM_DEVINFO_RESP = 817;
    public static final int IOTYPE_USER_IPCAM_SETPASSWORD_REQ = 818;
    public static final int IOTYPE_USER_IPCAM_SETPASSWORD_RESP = 819;
    public static final int IOTYPE_USER_IPCAM_GET_RECORD_INFO_REQ = 826;
    public static final int IOTYPE_USER_IPCAM_GET_RECORD_INFO_RESP = 827;
    public static final int IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_REQ = 828;
    public static final int IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_RESP = 829;
    public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_REQ = 832;
    public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_RESP = 833;
    public static final int IOTYPE_USER_IPCAM_SETWIFI_REQ = 834;
    public static final int IOTYPE_USER_IPCAM_SETWIFI_RESP = 835;
    public static final int IOTYPE_USER_IPCAM_SET_VIDEOMODE_REQ = 880;
    public static final int IOTYPE_USER_IPCAM_SET_VIDEOMODE_RESP = 881;
    public static final int IOTYPE_USER_IPCAM_GET_VIDEOMODE_REQ = 882;
    public static final int IOTYPE_USER_IPCAM_GET_VIDEOMODE_RESP = 883;
    public static final int IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ = 896;
    public static final int IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP = 897;
    public static final int IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ = 928;
    public static final int IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP = 929;
    public static final int IOTYPE_USER_IPCAM_MOTION_PARAM_RESP = 1057;
    public static final int IOTYPE_USER_IPCAM_SET_CHANNELNAME_REQ = 1458;
    public static final int IOTYPE_USER_IPCAM_SET_CHANNELNAME_RESP = 1459;
    public static final int IOTYPE_USER_IPCAM_CALL_REQ = 1793;
    public static final int IOTYPE_USER_IPCAM_CALL_RESP = 1794;
    public static final int IOTYPE_USER_IPCAM_SETINFRARED_REQ = 1904;
    public static final int IOTYPE_USER_IPCAM_SETINFRARED_RESP = 1905;
    public static final int IOTYPE_YUNJIA_GET_INFRAREDLAMP_REQ = 1906;
    public static final int IOTYPE_YUNJIA_GET_INFRAREDLAMP_RESP = 1907;
    public static final int IOTYPE_USER_IPCAM_TIME_SYNC_REQ = 2070;
    public static final int IOTYPE_USER_IPCAM_TIME_SYNC_RESP = 2071;
    /**
     * No reply type is defined for PTZ commands; the payload is built by SMsgAVIoctrlPtzCmd.
     */
    public static final int IOTYPE_USER_IPCAM_PTZ_COMMAND = 4097;

    /** Media requests (channel request, no reply): start/stop the video, the device's sound, the talk sound. */
    public static final int IOTYPE_USER_IPCAM_VIDEOSTART = 1536;
    /**
     * Each of these is sent with an 8-byte channel request. Camera queues them from startShow,
     * stopShow, startListening, stopListening and the talk thread.
     */
    public static final int IOTYPE_USER_IPCAM_VIDEOSTOP = 1537;
    public static final int IOTYPE_USER_IPCAM_AUDIOSTART = 1538;
    public static final int IOTYPE_USER_IPCAM_AUDIOSTOP = 1539;
    public static final int IOTYPE_USER_IPCAM_SPEAKERSTART = 1540;
    public static final int IOTYPE_USER_IPCAM_SPEAKERSTOP = 1541;

    /**
     * Values for the command int of message 794. They are not contiguous, so pass the constants
     * rather than counting from one of them.
     */
    public static final int AVIOCTRL_RECORD_PLAY_PAUSE = 0;
    public static final int AVIOCTRL_RECORD_PLAY_STOP = 1;
    public static final int AVIOCTRL_RECORD_PLAY_END = 7;
    public static final int AVIOCTRL_RECORD_PLAY_START = 16;

    /**
     * Event types for the event byte of 792 and of each 793 entry; 0 asks for every type.
     */
    public static final int AVIOCTRL_EVENT_ALL = 0;
    public static final int AVIOCTRL_EVENT_MOTIONDECT = 1;
    public static final int AVIOCTRL_EVENT_VIDEOLOST = 2;
    public static final int AVIOCTRL_EVENT_IOALARM = 3;
    public static final int AVIOCTRL_EVENT_MOTIONPASS = 4;
    public static final int AVIOCTRL_EVENT_VIDEORESUME = 5;
    public static final int AVIOCTRL_EVENT_IOALARMPASS = 6;
    public static final int AVIOCTRL_EVENT_EXPRESS = 16;
    public static final int AVIOCTRL_EVENT_DOORBELL = 2000;

    /**
     * Writes little-endian, lowest byte first. Because each byte is cast, the unsigned shift gives
     * the same bytes a signed shift would. For example, 1458 (0x5B2) is written as B2 05 00 00,
     * and -1 as FF FF FF FF.
     */
    static void putInt(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >>> 8);
        b[offset + 2] = (byte) (value >>> 16);
        b[offset + 3] = (byte) (value >>> 24);
    }

    /**
     * Copies at most length-1 bytes, so the last byte of the field keeps the zero of a new array
     * and the string ends in NUL. A multi-byte UTF-8 character can be cut in the middle at that
     * limit. A null string leaves the field all zero.
     */
    static void putString(byte[] b, int offset, int length, String s) {
        if (s != null) {
            byte[] bytes = s.getBytes(java.nio.charset.Charset.forName("UTF-8"));
            System.arraycopy(bytes, 0, b, offset, Math.min(bytes.length, length - 1));
        }
    }

    /**
     * Unlike putString, this may fill the whole field, so a 32-byte SSID has no terminating NUL.
     * Longer input is cut to length, and null leaves zeros.
     */
    static void putBytes(byte[] b, int offset, int length, byte[] src) {
        if (src != null) {
            System.arraycopy(src, 0, b, offset, Math.min(src.length, length));
        }
    }

    /** Channel request: int channel, 4 reserved. */
    public static class SMsgAVIoctrlChannelReq {
        /**
         * The 4 reserved bytes stay zero from the array default.
         */
        public static byte[] parseContent(int channel) {
            byte[] b = new byte[8];
            putInt(b, 0, channel);
            return b;
        }
    }

    /** 4097: byte control (0 stop, 1 down, 2 up, 3 left, 6 right), byte speed, byte point, byte limit, byte aux, byte channel, 2 reserved. */
    public static class SMsgAVIoctrlPtzCmd {
        public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
            // Fixed 8 bytes in field order; the two trailing zeros are the reserved bytes.
            return new byte[]{control, speed, point, limit, aux, channel, 0, 0};
        }
    }

    /** 1458: int channel, 32-byte name. */
    public static class SMsgAVIoctrlSetChannelNameReq {
        public static byte[] parseContent(int channel, String name) {
            // 36 = 4-byte channel + 32-byte name; the name keeps at most 31 UTF-8 bytes so it ends
            // in NUL.
            byte[] b = new byte[36];
            putInt(b, 0, channel);
            putString(b, 4, 32, name);
            return b;
        }
    }

    /** 832: 4 reserved. */
    public static class SMsgAVIoctrlListWifiApReq {
        public static byte[] parseContent() {
            // The whole content is four zero reserved bytes.
            return new byte[4];
        }
    }

    /** 834: 32-byte SSID, 32-byte password, byte mode, byte enctype, 2 reserved. */
    public static class SMsgAVIoctrlSetWifiReq {
        public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
            // 68 = 32 SSID + 32 password + mode + enctype + 2 reserved. SSID and password are raw
            // bytes, so the caller decides their encoding.
            byte[] b = new byte[68];
            putBytes(b, 0, 32, ssid);
            putBytes(b, 32, 32, password);
            b[64] = mode;
            b[65] = enctype;
            return b;
        }
    }

    /** Entry of 833: 32-byte SSID, byte enctype, byte signal (0-100), byte status (1 connected), byte mode (1 connected, 0 not). */
    public static class SWifiAp {
        /**
         * Always 32 bytes. The constructor copies into this array, so later changes to the array
         * passed in do not reach the entry.
         */
        public byte[] ssid = new byte[32];
        public byte enctype;
        public byte signal;
        public byte status;
        public byte mode;

        public SWifiAp(byte[] ssid, byte enctype, byte signal, byte status, byte mode) {
            // Copies at most 32 bytes, and a shorter input leaves the rest zero. A null ssid
            // throws NullPointerException on the length read.
            System.arraycopy(ssid, 0, this.ssid, 0, Math.min(ssid.length, 32));
            this.enctype = enctype;
            this.signal = signal;
            this.status = status;
            this.mode = mode;
        }

        /**
         * Entry stride for walking an 833 reply: 32 + four one-byte fields = 36. Entries follow
         * the reply's int count, so entry i starts at offset 4 + 36 * i.
         */
        public static int getTotalSize() {
            return 36;
        }
    }

    /** 784: int channel, int record type (0 off, 1 full time, 2 on alarm). */
    public static class SMsgAVIoctrlSetRecordReq {
        public static byte[] parseContent(int channel, int recordType) {
            // Both ints are little-endian; recordType is written as given, without a range check.
            byte[] b = new byte[8];
            putInt(b, 0, channel);
            putInt(b, 4, recordType);
            return b;
        }
    }

    /**
     * 792: int channel, STimeDay start, STimeDay end, byte event type (0 all), byte status, 2 reserved.
     * 793 (one or more replies): int channel, int total, byte index, byte endflag (1 last), byte count,
     * 1 reserved, then count x 12 bytes: STimeDay, byte event type, byte status, 2 reserved.
     */
    public static class SMsgAVIoctrlListEventReq {
        public static byte[] parseContent(int channel, long startTimeMs, long endTimeMs, byte event, byte status) {
            // 24 bytes: channel at 0, start time at 4, end time at 12, event at 20, status at 21,
            // with 22-23 reserved. fromMillis converts both times in the phone's default zone.
            byte[] b = new byte[24];
            putInt(b, 0, channel);
            putBytes(b, 4, 8, STimeDay.fromMillis(startTimeMs));
            putBytes(b, 12, 8, STimeDay.fromMillis(endTimeMs));
            b[20] = event;
            b[21] = status;
            return b;
        }
    }

    /** 794: int channel, int command, int param, STimeDay event time, 4 reserved. */
    public static class SMsgAVIoctrlPlayRecord {
        public static byte[] parseContent(int channel, int command, int param, byte[] sTimeDay) {
            // The event time is copied raw, so it must already be 8 bytes in STimeDay layout, such
            // as the time field of a 793 entry; null leaves it zero. Bytes 20-23 are the reserved
            // tail.
            byte[] b = new byte[24];
            putInt(b, 0, channel);
            putInt(b, 4, command);
            putInt(b, 8, param);
            putBytes(b, 12, 8, sTimeDay);
            return b;
        }
    }

    /** 800: int channel, byte quality (1 max .. 5 min), 3 reserved. */
    public static class SMsgAVIoctrlSetStreamCtrlReq {
        /**
         * Quality sits at offset 4, and bytes 5-7 are reserved.
         */
        public static byte[] parseContent(int channel, byte quality) {
            byte[] b = new byte[8];
            putInt(b, 0, channel);
            b[4] = quality;
            return b;
        }
    }

    /** 804: int channel, int sensitivity (0-100). */
    public static class SMsgAVIoctrlSetMotionDetectReq {
        public static byte[] parseContent(int channel, int sensitivity) {
            // Sensitivity is stored as a full int and is not clamped to 0-100 here.
            byte[] b = new byte[8];
            putInt(b, 0, channel);
            putInt(b, 4, sensitivity);
            return b;
        }
    }

    /** 818: 32-byte old password, 32-byte new password. */
    public static class SMsgAVIoctrlSetPasswdReq {
        public static byte[] parseContent(String oldPassword, String newPassword) {
            // Each password keeps at most 31 UTF-8 bytes so its 32-byte field ends in NUL.
            byte[] b = new byte[64];
            putString(b, 0, 32, oldPassword);
            putString(b, 32, 32, newPassword);
            return b;
        }
    }

    /** 880: int channel, byte mode (0 normal, 1 flip, 2 mirror, 3 both), 3 reserved. */
    public static class SMsgAVIoctrlSetVideoModeReq {
        public static byte[] parseContent(int channel, byte mode) {
            // Mode sits at offset 4; the other values listed above are not checked.
            byte[] b = new byte[8];
            putInt(b, 0, channel);
            b[4] = mode;
            return b;
        }
    }

    /** 2070: int year, month (1-12), day, hour, minute, second, flag (1 = also set zone), zone offset in seconds. */
    public static class SMsgAVIoctrlTimeSyncReq {
        public static byte[] parseContent(int year, int month, int day, int hour, int minute, int second, int flag, int offsetSeconds) {
            // Eight ints of 4 bytes each make 32 bytes. Field i lands at offset 4*i, so the zone
            // offset is at 28; a zone eight hours ahead of UTC is passed as 28800.
            byte[] b = new byte[32];
            int[] v = {year, month, day, hour, minute, second, flag, offsetSeconds};
            for (int i = 0; i < v.length; i++) {
                putInt(b, i * 4, v[i]);
            }
            return b;
        }
    }

    /**
     * 8 bytes: short year, byte month (1-12), byte day, byte wday (0 Sunday), byte hour, byte minute,
     * byte second. Read and written as local time.
     */
    public static class STimeDay {
        /**
         * Filled only when the raw array has at least 8 bytes; otherwise every field stays 0.
         */
        public int year;
        public int month;
        public int day;
        public int wday;
        public int hour;
        public int minute;
        public int second;

        public STimeDay(byte[] raw) {
            if (raw != null && raw.length >= 8) {
                // Year is the only two-byte field, little-endian, so bytes D0 07 give 0x07D0. The
                // other fields are read as signed bytes, which matches unsigned for their small
                // ranges.
                year = (raw[0] & 0xFF) | (raw[1] & 0xFF) << 8;
                month = raw[2];
                day = raw[3];
                wday = raw[4];
                hour = raw[5];
                minute = raw[6];
                second = raw[7];
            }
        }

        public static byte[] parseContent(int year, int month, int day, int wday, int hour, int minute, int second) {
            // Every value is narrowed to one byte, except year, which keeps its low 16 bits split
            // across two bytes.
            return new byte[]{(byte) year, (byte) (year >>> 8), (byte) month, (byte) day, (byte) wday, (byte) hour,
                    (byte) minute, (byte) second};
        }

        /**
         * Calendar months start at 0 and weekdays at 1 (Sunday), so the +1 and -1 bring them to
         * the 1-12 and Sunday-is-0 ranges of the layout. The phone's default zone decides the
         * local time.
         */
        static byte[] fromMillis(long millis) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(millis);
            return parseContent(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.DAY_OF_WEEK) - 1, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        }

        public byte[] toByteArray() {
            // Writes the parsed fields back in the same 8-byte layout.
            return parseContent(year, month, day, wday, hour, minute, second);
        }

        public long getTimeInMillis() {
            // clear() zeroes the milliseconds and the zone-independent fields, so the result is
            // whole seconds. wday is ignored because the date alone fixes the weekday, and the
            // time is taken in the phone's default zone.
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year, month - 1, day, hour, minute, second);
            return c.getTimeInMillis();
        }

        public String getLocalTime() {
            // Locale.US keeps ASCII digits whatever the phone's language; every field is
            // zero-padded and the year has four digits.
            return String.format(java.util.Locale.US, "%04d/%02d/%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
        }

        public String getLocalTime2() {
            // The same fields without separators, giving 14 digits that suit file names.
            return String.format(java.util.Locale.US, "%04d%02d%02d%02d%02d%02d", year, month, day, hour, minute, second);
        }
    }
}
