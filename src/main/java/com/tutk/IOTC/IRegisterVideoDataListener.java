/*
 * One callback that hands over each video frame of a Camera together with its frame-info bytes.
 */
package com.tutk.IOTC;

/**
 * Gets every received video frame; timestamp is the frame time in epoch seconds.
 */
public interface IRegisterVideoDataListener {
    void onReceiveVideoData(Camera camera, int avChannel, byte[] data, byte[] frameInfo, long timestamp, boolean b);
}
