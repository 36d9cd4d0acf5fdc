/*
 * Extends the IOTC Camera with the identity the app keeps for a device, and with command helpers.
 * Each helper packs its request through AVIOCTRLDEFs and sends it with sendIOCtrl, most of them on
 * channel 0. Replies arrive in onIOCtrlData. A supported-stream reply becomes ChannelInfo entries
 * stored under this UID in the shared InitCamActivity.AllChannelArrayList, and a time-zone reply
 * sets mTimeZone. The public fields are plain state that screens read and set.
 */
package com.tutk.kalay.camera;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.CameraAllChannel;
import com.tutk.kalay.ChannelInfo;
import com.tutk.kalay.InitCamActivity;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A device of the app: its UID, names and login, the state the screens keep on it, and the
 * IO-control requests they send (layouts in AVIOCTRLDEFs).
 */
public class MyCamera extends Camera {

    public String mUID;
    private String mUUID;
    private String mName;
    private String mAcc;
    private String mPwd;
    private String mTimeZone = null;
    private int mEventCount = 0;

    public boolean bIsInLive;
    public int mInLiveChannel;
    public boolean bIsOnCall;
    public IState iState;
    /** 1 listen, 2 talk, 0 none. */
    public int LastAudioMode;
    public boolean mEnableDither;

    public MyCamera(String nickname, String uid, String account, String password) {
        mName = nickname;
        mUID = uid;
        mAcc = account;
        mPwd = password;
        // A new random value for every object, so two MyCamera objects with the same UID still
        // carry different UUIDs; each ChannelInfo built from a reply is tagged with it.
        mUUID = UUID.randomUUID().toString();
    }

    public String getUID() {
        return mUID;
    }

    public String getUUID() {
        return mUUID;
    }

    public void setPassword(String password) {
        mPwd = password;
    }

    /** The AV channels are opened without resend. */
    public int getbResend() {
        return 0;
    }

    public void resetEventCount() {
        mEventCount = 0;
    }

    /**
     * Both support checks only report whether the channel is connected.
     */
    public boolean getWiFiSettingSupported(int channel) {
        return isChannelConnected(channel);
    }

    public boolean getSDCardFormatSupported(int channel) {
        return isChannelConnected(channel);
    }

    /** The zone name of the last time-zone reply, null before one. */
    public String getTimeZone(int channel) {
        // The channel argument is not used; the camera keeps a single zone name.
        return mTimeZone;
    }

    public void commandGetAudioOutFormatWithChannel(int channel) {
        sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlChannelReq.parseContent(channel));
    }

    public void commandGetQVGAWithChannel(int channel) {
        sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlChannelReq.parseContent(channel));
    }

    public void commandSetStreamReq(int channel, byte quality) {
        sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(channel, quality));
    }

    public void commandSetVideoModeReq(int channel, byte mode) {
        sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_VIDEOMODE_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent(channel, mode));
    }

    public void commandGetVideoModeReq(int channel) {
        sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_VIDEOMODE_REQ, AVIOCTRLDEFs.SMsgAVIoctrlChannelReq.parseContent(channel));
    }

    public void commandSetPasswordWithOld(String oldPassword, String newPassword) {
        sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(oldPassword, newPassword));
    }

    /** The reply fills this UID's entry of InitCamActivity.AllChannelArrayList (see onIOCtrlData). */
    public void commandGetSupportStremReq() {
        sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlChannelReq.parseContent(0));
    }

    public void commandGetRecordMode() {
        sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_REQ, AVIOCTRLDEFs.SMsgAVIoctrlChannelReq.parseContent(0));
    }

    public void commandGetMotionDetect() {
        sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlChannelReq.parseContent(0));
    }

    public void commandSetMotionDetectReq(int channel, int sensitivity) {
        sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetMotionDetectReq.parseContent(channel, sensitivity));
    }

    public void commandGetDeviceInfo() {
        sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlChannelReq.parseContent(0));
    }

    public void commandFormatSDCardReq() {
        sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ, AVIOCTRLDEFs.SMsgAVIoctrlChannelReq.parseContent(0));
    }

    public void commandSetTimeSyncReq(int year, int month, int day, int hour, int minute, int second, int flag, int offsetSeconds) {
        sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_TIME_SYNC_REQ,
                AVIOCTRLDEFs.SMsgAVIoctrlTimeSyncReq.parseContent(year, month, day, hour, minute, second, flag, offsetSeconds));
    }

    public void commandRecordPlayControl(int channel, int command, int param, byte[] sTimeDay) {
        sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL, AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(channel, command, param, sTimeDay));
    }

    public void commandCallReq() {
        sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_CALL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlChannelReq.parseContent(0));
    }

    @Override
    protected void onIOCtrlData(int channel, int ioType, byte[] data) {
        // The length check guarantees the leading count can be read.
        if (ioType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP && data.length >= 4) {
            // int count, then count x (int channel, 32-byte name)
            int count = Packet.byteArrayToInt_Little(data, 0);
            ArrayList<ChannelInfo> list = new ArrayList<ChannelInfo>();
            // Stops at count or when the next 36-byte record would run past the data: 80 bytes
            // with count 3 yield two entries, since 4+72=76 fits and 4+108=112 does not; a
            // negative count yields none.
            for (int i = 0; i < count && 4 + (i + 1) * 36 <= data.length; i++) {
                int offset = 4 + i * 36;
                // Each record holds the channel int, then a name of up to 32 bytes cut at its
                // first zero byte.
                list.add(new ChannelInfo(mUUID, mName, mUID, Packet.byteArrayToInt_Little(data, offset), string(data, offset + 4, 32), -1));
            }
            CameraAllChannel entry = null;
            // Reuses this UID's entry, so a repeated reply replaces its channel list instead of
            // adding a second entry.
            for (CameraAllChannel all : InitCamActivity.AllChannelArrayList) {
                if (all.devUid.equals(mUID)) {
                    entry = all;
                    break;
                }
            }
            if (entry == null) {
                entry = new CameraAllChannel(mUID);
                InitCamActivity.AllChannelArrayList.add(entry);
            }
            // The whole list is replaced, so channels missing from the newer reply disappear.
            entry.mChannelInfoList = list;
        } else if (ioType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP && data.length >= 268
                && Packet.byteArrayToInt_Little(data, 4) == 1) {
            mTimeZone = string(data, 12, 256);
        }
    }

    private static String string(byte[] data, int offset, int length) {
        int end = offset;
        // Stops at the first zero byte or after length bytes, e.g. "CH1" followed by zeros gives
        // "CH1"; callers keep offset+length inside data.
        while (end < offset + length && data[end] != 0) {
            end++;
        }
        // A multi-byte UTF-8 character cut off at the end decodes as a replacement character.
        return new String(data, offset, end - offset, Charset.forName("UTF-8"));
    }
}
