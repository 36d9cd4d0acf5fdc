/*
 * Callbacks a Camera makes to each registered listener: frame notices, raw frames for hardware
 * decoding, stream statistics, session and channel state, IO-control replies, and debug copies of
 * session, channel and IO-control events. Implementations must hand any UI work to the main
 * thread, as ChooseWifiActivity does with its Handler.
 */
package com.tutk.IOTC;

/**
 * Callback target of a Camera. Every call arrives off the UI thread.
 * Session and channel result codes: 1 connecting, 2 connected, 3 disconnected, 4 unknown device,
 * 5 wrong password, 6 timeout, 8 connect failed.
 */
public interface IRegisterIOTCListener {
    void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean flag);

    void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int size, int frmNo, byte[] frmInfo,
                                       boolean isIFrame, int codecId);

    void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount,
                          int incompleteFrameCount);

    void receiveSessionInfo(Camera camera, int resultCode);

    void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

    /**
     * data is the reply payload, laid out according to ioType; Packet's little-endian helpers read
     * its integer fields.
     */
    void receiveIOCtrlData(Camera camera, int avChannel, int ioType, byte[] data);

    void retStartChannel(Camera camera, int avChannel, int result);

    void retStartListen(Camera camera, int avChannel, Boolean ok);

    void debugSessionInfo(Camera camera, int resultCode);

    void debugChannelInfo(Camera camera, int avChannel, int resultCode);

    void debugIOCtrlData(Camera camera, int avChannel, int ioType, int result, byte[] data);
}
