/*
 * One callback, with no arguments, for a tap while zoomed.
 */
package com.tutk.IOTC;

/**
 * A tap on a zoomed monitor.
 */
public interface Zoom_Listener {
    void OnClick_Zoom();
}
