/*
 * Declares what a camera video view offers: binding to and unbinding from a camera channel,
 * snapshots, codec and frame-queue resets, zoom and dither settings, background color, and click,
 * codec and touch-gesture hookups.
 */
package com.tutk.IOTC;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view that shows the video of one camera channel.
 */
public interface IMonitor {
    void attachCamera(Camera camera, int channel);

    void deattachCamera();

    void snapshot(String path);

    void resetCodec();

    void enableDither(boolean enable);

    void setMaxZoom(float maxZoom);

    void cleanFrameQueue();

    void SetOnMonitorClickListener(MonitorClickListener listener);

    void setMediaCodecListener(MediaCodecListener listener);

    void setMonitorBackgroundColor(int color);

    void callSurfaceChange();

    /**
     * Takes a GestureDetector itself rather than a listener, despite the method name.
     */
    void setOnGestureListener(GestureDetector gestureDetector);

    void HorizontalScrollTouch(View view, MotionEvent event);
}
