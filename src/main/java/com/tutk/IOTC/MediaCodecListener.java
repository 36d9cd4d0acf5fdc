/*
 * Lets a hardware-decoding monitor report failure, readiness and a zoom scale.
 */
package com.tutk.IOTC;

/**
 * Events of a hardware-decoding monitor.
 */
public interface MediaCodecListener {
    void Unavailable();

    void monitorIsReady();

    void zoomSurface(float scale);
}
