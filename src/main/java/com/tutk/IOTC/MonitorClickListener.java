/*
 * One callback, with no arguments, for a tap on a monitor view.
 */
package com.tutk.IOTC;

/**
 * A tap on a monitor.
 */
public interface MonitorClickListener {
    void OnClick();
}
