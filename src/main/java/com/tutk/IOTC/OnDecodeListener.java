/*
 * Single callback reporting a decode result with session id, timestamp and flags.
 */
package com.tutk.IOTC;

public interface OnDecodeListener {
    void onDecodeResult(int sid, long timeStamp, boolean isVideo, boolean isPlaying, boolean isRecording, boolean flag);
}
