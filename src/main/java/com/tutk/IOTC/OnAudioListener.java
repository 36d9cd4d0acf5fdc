/*
 * Callback pair reporting audio buffers received and sent, per channel.
 */
package com.tutk.IOTC;

public interface OnAudioListener {
    void didRecvAudioOutput(byte[] data, int length, int channel);

    void didSendAudioOutput(byte[] data, int length, int channel, int codec);
}
