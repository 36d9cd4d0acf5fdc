/*
 * Decodes MPEG-4 video frames with Android MediaCodec and renders them straight onto this
 * SurfaceView's surface, and handles touch input for clicks, dragging and pinch zoom. Camera
 * callbacks copy each frame into the static VideoFrameQueue once a key frame has arrived. A decode
 * thread, started when the surface first changes, takes frames from that queue, paces them by
 * their timestamps, and drops predicted frames when it falls more than two seconds behind. The
 * same thread drains decoded output to the surface and counts frames per second. resetCodec stops
 * that thread, waits on syncLock until its codec is released, then starts a new one on the same
 * static surface. onTouch updates displayRect and zoomScale and passes the zoom factor to the
 * MediaCodecListener.
 */
package com.tutk.IOTC;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.tutk.Logger.Glog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("NewApi")
public class MediaCodecMonitor_MPEG4 extends SurfaceView implements GestureDetector.OnGestureListener,
        SurfaceHolder.Callback, View.OnTouchListener, IMonitor, IRegisterIOTCListener, Zoom_Listener {

    public boolean mEnableDither = false;
    /**
     * Static, so it is shared by every instance; surfaceChanged stores it and resetCodec reuses it
     * to build the replacement decode thread.
     */
    private static Surface decodeSurface;
    public static int FFmpegDecoder_Width = 0, FFmpegDecoder_Height = 0;
    /**
     * Current on-screen rectangle of the video in view coordinates; dragging moves it and pinching
     * resizes it, and while it equals the base rectangle dragging is disabled.
     */
    private Rect displayRect = new Rect();
    /**
     * Limits used when clamping a drag, so that the moved rectangle does not pull an edge inside
     * these bounds.
     */
    private Rect boundsRect = new Rect();

    // touch event
    private int touchMode = 0;
    /**
     * Upper clamp for zoomScale, replaced through setMaxZoom.
     */
    private float maxZoom = 2.0f;
    private GestureDetector gestureDetector;
    private PointF lastPoint = new PointF();
    /**
     * Pointer distance at the previous zoom step; each step divides the new distance by it to get
     * an incremental ratio.
     */
    private float lastDistance = 0;
    /**
     * -1 means no camera attached; the 60-second stop timer passes this value to stopShow.
     */
    private int channelIndex = -1;
    /**
     * Filled from the decoder's output format; the width comes from the "stride" key, which can be
     * larger than the visible width.
     */
    int videoWidth, videoHeight;
    private VideoDecodeThread decodeThread = null;
    /**
     * Scratch buffer that is allocated again for every incoming frame.
     */
    private ByteBuffer frameBuffer = null;
    /**
     * Volatile because the decode thread increments it while the UI side reads it through
     * getDecodedCount.
     */
    private volatile long decodedCount = 0;
    private final ReentrantLock decodeLock = new ReentrantLock();

    /**
     * Static copy of the most recent decoded count, written both by getDecodedCount and by the
     * decode thread.
     */
    public static long mDecodeCount_temp = 0;

    /**
     * Frames rendered in the current one-second window; keepFPS holds the previous window's total,
     * so releasing 25 frames between two resets leaves keepFPS at 25.
     */
    public static int drawFPS = 0;
    public static int keepFPS = 0;

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Only the first surfaceChanged starts a decoder; later size or format changes leave the
        // running thread as it is.
        if (decodeThread == null) {
            decodeSurface = holder.getSurface();
            decodeThread = new VideoDecodeThread(decodeSurface);
            decodeThread.start();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (decodeThread != null) {
            // This only clears the running flag and does not wait; the thread finishes its current
            // pass and then stops and releases its codec itself.
            decodeThread.stopDecoding();
            decodeThread = null;
        }
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public MediaCodecMonitor_MPEG4(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.getHolder().addCallback(this);
        // The queue is static, so this setting affects every instance that shares it.
        VideoFrameQueue.setKeepFram(150);
        // This view is its own gesture listener; onTouch feeds every event to the detector and
        // ignores what it returns.
        gestureDetector = new GestureDetector(this);
        setOnTouchListener(this);
        setLongClickable(true);
    }

    @Override
    public void attachCamera(Camera camera, int channelIndex) {
        this.camera = camera;
        // Registering lets the camera's callbacks, including receiveFrameDataForMediaCodec, reach
        // this view.
        this.camera.registerIOTCListener(this);
        this.channelIndex = channelIndex;
    }

    @Override
    public void deattachCamera() {
        this.channelIndex = -1;
        // Clearing the flag stops the decode thread from scheduling a new 60-second stop after
        // detaching; the camera field itself stays set.
        backwardPending = false;
        if (this.camera != null) {
            this.camera.unregisterIOTCListener(this);
        }
    }

    @Override
    public void snapshot(String filepath) {
    }

    public long getDecodedCount() {
        // Also publishes the count into the static field so it can be read without an instance.
        mDecodeCount_temp = decodedCount;
        return decodedCount;
    }

    /**
     * When set before the decode thread starts, the whole stream is read into memory and the
     * thread takes the second input branch, which has no pacing and no frame dropping.
     */
    private InputStream inputStream = null;

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Start of the current one-second FPS window; 0 at first, so the first rendered frame opens a
     * window at once.
     */
    private long lastFpsTime = 0;

    /**
     * Owns one MediaCodec for its whole life: it creates, configures, feeds and releases it inside
     * run, then reports completion through ended and syncLock.
     */
    private class VideoDecodeThread extends Thread {

        MediaCodec codec;

        /**
         * Only the initial size handed to the decoder; the real dimensions come back in
         * INFO_OUTPUT_FORMAT_CHANGED.
         */
        private int frameWidth = 640, frameHeight = 360;

        private Surface outputSurface;
        /**
         * baseTimestamp and baseSystemTime form an anchor that maps frame timestamps (ms) to
         * wall-clock time; a zero in either means no anchor yet.
         */
        long baseTimestamp = 0;
        long baseSystemTime = 0;
        long sleepMs = 0;
        long lastRenderTime = 0;
        long elapsedMs = 0;
        long lastFrameTimestamp = 0;
        /**
         * How far behind schedule the last queued frame was, in ms; subtracting dropped gaps from
         * it decides when dropping stops.
         */
        long lagMs = 0;
        /**
         * Consecutive input failures; when it passes 20 the listener is told the decoder is
         * unavailable.
         */
        int skipCount = 0;

        public VideoDecodeThread(Surface outputSurface) {
            this.outputSurface = outputSurface;
            // Setting the flag here rather than in run means a stopDecoding that lands before run
            // begins is not overwritten; run then creates and releases the codec without entering
            // the loop.
            this.running = true;
        }

        /**
         * Volatile because stopDecoding is called from other threads.
         */
        volatile boolean running = false;
        /**
         * Read by resetCodec under syncLock and written here only under syncLock.
         */
        boolean ended = false;

        public void stopDecoding() {
            this.running = false;
        }

        @Override
        public void run() {
            // The stream is read to its end before the codec exists; on IOException streamBuffer
            // stays null, so the stream branch below never queues data.
            ByteBuffer streamBuffer = null;
            if (inputStream != null) {
                try {
                    streamBuffer = readStreamToBuffer(inputStream);
                } catch (IOException e) {
                    Glog.I("IOTCamera", "IOException");
                }
            }

            Glog.I("IOTCamera", "create Video Format");

            MediaFormat format = MediaFormat.createVideoFormat(
                    MediaFormat.MIMETYPE_VIDEO_MPEG4, frameWidth, frameHeight);

            // create a decoder for the format
            codec = null;
            try {
                // If no decoder can be created, ended is still set and waiters are woken, so a
                // later resetCodec waiting on this thread is not blocked forever.
                codec = MediaCodec
                        .createDecoderByType(MediaFormat.MIMETYPE_VIDEO_MPEG4);
            } catch (IOException e) {
                e.printStackTrace();
                synchronized (syncLock) {
                    ended = true;
                    syncLock.notifyAll();
                }
                return;
            }
            // Configuring with outputSurface makes decoded frames render directly to the view; no
            // crypto and flag 0 set it up as a decoder.
            codec.configure(format, outputSurface, null, 0);
            codec.start();

            // Legacy buffer array indexed by the value dequeueInputBuffer returns.
            ByteBuffer[] inputBuffers = codec.getInputBuffers();

            int idx;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Once one predicted frame is dropped for lag, every later non-key frame is dropped
            // too, until a frame is actually queued; only a key frame can get through in between.
            boolean isLowPerformanceSkip = false;
            while (running) {

                // For example, 21 consecutive misses call Unavailable once and restart the count
                // at 0.
                if (skipCount > 20 && mediaCodecListener != null) {
                    mediaCodecListener.Unavailable();
                    skipCount = 0;
                }
                // Frames are fed only while the queue has entries; the output drain below runs on
                // each pass that reaches it.
                if (VideoFrameQueue.getCount() > 0) {

                    // After a pass that found no free input buffer, the same frame is kept and
                    // retried instead of taking a new one.
                    if (!inputStalled) {
                        currentFrame = VideoFrameQueue.removeHead();
                    }
                    // A null head skips the rest of this pass, output drain included.
                    if (currentFrame == null) {
                        continue;
                    }

                    if (currentFrame != null) {
                        // Case 1: a non-key frame while more than 2000 ms behind is dropped and
                        // its gap subtracted from lagMs; lagMs 2500 with a 40 ms gap becomes 2460,
                        // still over 2000, so the next non-key frame is dropped as well.
                        if (!currentFrame.isIFrame() && lagMs > 2000) {
                            long arrears = currentFrame.getTimeStamp() - lastFrameTimestamp;
                            Glog.I("IOTCamera", "case 1. low decode performance, drop " + (currentFrame.isIFrame() ? "I" : "P") +
                                    " frame, skip time: " +
                                    (currentFrame.getTimeStamp() - lastFrameTimestamp) + ", total skip: " + arrears);
                            isLowPerformanceSkip = true;
                            lastFrameTimestamp = currentFrame.getTimeStamp();
                            lagMs -= arrears;
                            continue;
                        }

                        // Case 2: after any lag drop, non-key frames keep being dropped even once
                        // lagMs is under 2000, because they would reference the dropped frames; a
                        // key frame ends this.
                        if (!currentFrame.isIFrame() && isLowPerformanceSkip) {
                            long arrears = currentFrame.getTimeStamp() - lastFrameTimestamp;
                            Glog.I("IOTCamera", "case 2. low decode performance, drop " + (currentFrame.isIFrame() ? "I" : "P") +
                                    " frame, skip time: " +
                                    (currentFrame.getTimeStamp() - lastFrameTimestamp) + ", total skip: " + arrears);
                            lastFrameTimestamp = currentFrame.getTimeStamp();
                            lagMs -= arrears;
                            continue;
                        }
                    }

                    try {
                        if (inputStream == null && currentFrame != null) {
                            // A timeout of 0 makes this non-blocking; a negative result means no
                            // input buffer is free right now.
                            idx = codec.dequeueInputBuffer(0);
                            if (idx >= 0) {
                                skipCount = 0;
                                isLowPerformanceSkip = false;
                                inputStalled = false;
                                ByteBuffer buffer = inputBuffers[idx];
                                buffer.clear();
                                // A frame larger than the buffer's capacity throws here, and the
                                // catch below drops it and counts a failure.
                                buffer.put(currentFrame.frmData);

                                // Every frame is queued with presentation time 0 and no flags;
                                // timing comes from the sleep below instead.
                                codec.queueInputBuffer(idx, 0,
                                        currentFrame.frmData.length, 0, 0);

                                long currentTime = 0;
                                // Pacing runs only once an anchor exists; the first queued frame
                                // sets it further down and is not delayed.
                                if (currentFrame != null && baseTimestamp != 0 && baseSystemTime != 0) {
                                    currentTime = System.currentTimeMillis();
                                    elapsedMs = currentTime - lastRenderTime;
                                    // Scheduled wall time minus now: anchor ts 10000 at system
                                    // 500000, frame ts 10200, now 500150 gives sleepMs 50 and
                                    // lagMs -50; at now 502700 it gives sleepMs -2500 and lagMs
                                    // 2500, which starts the case 1 drops.
                                    sleepMs = baseSystemTime + (currentFrame.getTimeStamp() - baseTimestamp) - currentTime;
                                    lagMs = sleepMs * -1;

                                    if (sleepMs >= 0) {
                                        // A gap over 1000 ms between frames moves the anchor to
                                        // this frame; the sleepMs already computed is still used,
                                        // but if it exceeds 1000 it becomes 1000 / 30 = 33 ms.
                                        if (currentFrame.getTimeStamp() - lastFrameTimestamp > 1000) {
                                            baseTimestamp = currentFrame.getTimeStamp();
                                            baseSystemTime = currentTime;
                                            Glog.I("IOTCamera", "RESET base timestamp");

                                            // if overtime, speed up
                                            if (sleepMs > 1000) {
                                                sleepMs = 1000 / 30;
                                            }
                                        }

                                        // Without that reset a long wait is still capped at one
                                        // second.
                                        if (sleepMs > 1000) {
                                            sleepMs = 1000;
                                        }

                                        try {
                                            // The sleep is on the decode thread after queueing, so
                                            // it delays both the next input and the output drain.
                                            Thread.sleep(sleepMs);
                                        } catch (Exception e) {
                                        }
                                    }
                                    lastFrameTimestamp = currentFrame.getTimeStamp();
                                }

                                // First queued frame after start: sets the anchor from this frame
                                // and the current clock.
                                if (baseTimestamp == 0 || baseSystemTime == 0) {
                                    baseTimestamp = currentFrame.getTimeStamp();
                                    baseSystemTime = System.currentTimeMillis();

                                    lastFrameTimestamp = currentFrame.getTimeStamp();
                                }
                            } else {
                                Glog.I("IOTCamera", "input buffer not available " + skipCount);

                                // Keeps currentFrame for the next pass and counts the miss toward
                                // the Unavailable threshold.
                                inputStalled = true;
                                skipCount++;

                            }
                        } else if (inputStream != null) {
                            // Stream mode queues the current frame's bytes only if the stream was
                            // loaded and the queue still has entries; it applies no pacing or drop
                            // rules and leaves skipCount alone.
                            idx = codec.dequeueInputBuffer(0);
                            if (idx >= 0) {
                                if (streamBuffer != null
                                        && VideoFrameQueue.getCount() > 0) {
                                    ByteBuffer buffer = inputBuffers[idx];
                                    buffer.clear();
                                    buffer.put(currentFrame.frmData);
                                    codec.queueInputBuffer(idx, 0,
                                            currentFrame.frmData.length, 0, 0);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Glog.I("IOTCamera", "dequeueInputBuffer err");

                        // The frame is dropped, not retried; the failure counts toward the
                        // threshold.
                        inputStalled = false;
                        skipCount++;
                    }
                }

                try {
                    // Non-blocking; negative results are the INFO codes handled below.
                    idx = codec.dequeueOutputBuffer(info, 0);
                    if (idx >= 0) {
                        long currentTime = System.currentTimeMillis();
                        // Once 1000 ms have passed since the window opened, the finished count
                        // moves to keepFPS and counting restarts.
                        if (currentTime - lastFpsTime >= 1000) {
                            lastFpsTime = currentTime;
                            keepFPS = drawFPS;
                            drawFPS = 0;
                        }
                        // Passing true renders this buffer to the configured surface.
                        codec.releaseOutputBuffer(idx, true);

                        drawFPS++;


                        decodedCount++;

                        mDecodeCount_temp = decodedCount;

                        // The flag is cleared before scheduling so only one timer starts; the task
                        // runs on the Timer's own thread and reads channelIndex when it fires, 60
                        // seconds later.
                        if (backwardPending) {
                            Glog.I("videoCanvas", "60 sec count backward begin.");
                            backwardPending = false;
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Glog.I("videoCanvas", "do stop show video");
                                    if (MediaCodecMonitor_MPEG4.this.camera != null)
                                        MediaCodecMonitor_MPEG4.this.camera.stopShow(
                                                channelIndex);
                                }
                            }, 60 * 1000);
                        }
                    } else if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // no output available yet
                    } else if (idx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // decoder output buffers changed, we don't care, we
                        // don't refer to them anyway
                        Glog.I("IOTCamera", "decoder output buffers changed");
                    } else if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // expected before first buffer of data
                        MediaFormat outFormat = codec.getOutputFormat();

                        // getInteger throws when a key is missing; the catch below then ends the
                        // pass, and videoWidth may already be updated while videoHeight is not.
                        videoWidth = outFormat.getInteger("stride");
                        videoHeight = outFormat.getInteger("height");

                        Glog.I("IOTCamera",
                                "decoder output format changed: " + "w:"
                                        + videoWidth + ",h:" + videoHeight + "  =>"
                                        + outFormat);
                    } else if (idx < 0) {
                        Glog.E("IOTCamera",
                                "unexpected result from decoder.dequeueOutputBuffer: "
                                        + idx);
                    }
                } catch (IllegalStateException e) {
                } catch (Exception e) {
                }

            }

            // Reached only after running is cleared; the codec is released before ended is
            // signalled, so a waiting resetCodec sees it gone.
            codec.stop();
            codec.release();
            codec = null;

            synchronized (syncLock) {
                ended = true;
                syncLock.notifyAll();
            }
            System.out.println("===ThreadRender exit===");
        }
    }

    /**
     * Monitor for the ended handshake between the decode thread and resetCodec.
     */
    private Object syncLock = new Object();
    /**
     * Static, so the last SetClickListener call on any instance replaces the listener for all of
     * them.
     */
    private static Zoom_Listener zoomClickListener;

    /**
     * Reads the stream to its end in 128 KB chunks, then copies everything into one direct buffer
     * sized to the total; an empty stream yields a zero-capacity buffer.
     */
    static ByteBuffer readStreamToBuffer(InputStream inputStream)
            throws IOException {
        byte[] buff = new byte[1024 << 7]; // 128 KB
        int read = 0;
        ByteArrayOutputStream bo = new ByteArrayOutputStream(1024 << 7);
        while ((read = inputStream.read(buff)) != -1) {
            bo.write(buff, 0, read);
        }
        byte[] content = bo.toByteArray();
        ByteBuffer buffer = ByteBuffer.allocateDirect(content.length);
        buffer.put(content);

        return buffer;
    }

    @Override
    public void resetCodec() {
        if (this.decodeThread != null)
            this.decodeThread.stopDecoding();
        // Blocks the caller until the old thread has stopped and released its codec, so two
        // decoders never drive decodeSurface at once. Without a thread, or once it has ended, it
        // does not wait.
        synchronized (syncLock) {
            try {
                while (decodeThread != null && !decodeThread.ended)
                    syncLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Uses the static surface stored by surfaceChanged; an interrupt ends the wait above
        // early, and this thread is still started.
        this.decodeThread = new VideoDecodeThread(decodeSurface);
        this.decodeThread.start();
    }

    /**
     * Static, so every instance feeds and drains this one queue, and cleanFrameQueue empties it
     * for all of them.
     */
    public static AVFrameQueue VideoFrameQueue = new AVFrameQueue();

    @Override
    public void enableDither(boolean enableDither) {
        this.mEnableDither = enableDither;
    }

    @Override
    public void setMaxZoom(float zoom) {
        this.maxZoom = zoom;
    }

    @SuppressLint("FloatMath")
    private float getPointerDistance(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1);
        float dy = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // Logs only when not zoomed in and not in the middle of a pinch.
        if (zoomScale <= 1.0f && touchMode != 2) {
            System.out.println("velocityX: " + Math.abs(velocityX)
                    + ", velocityY: " + Math.abs(velocityY));
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        // The return value has no effect, because onTouch ignores what the detector returns.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    private long lastTouchTime;

    /**
     * The unzoomed display rectangle; when displayRect equals it dragging is disabled, and zoom
     * steps that do not enlarge the image snap back to it.
     */
    private int baseLeft, baseTop, baseRight, baseBottom;

    /**
     * Running product of the per-step pinch ratios, kept between 1 and maxZoom.
     */
    private float zoomScale = 1.0f;

    private int reserved = 0;

    private PointF downPoint = new PointF();
    private PointF temp_point = new PointF();

    private boolean ClickFlag = false;
    private Camera camera;

    /**
     * When true, the next rendered frame schedules stopShow for 60 seconds later.
     */
    private boolean backwardPending = false;

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
                                 int frameRate, int onlineNum, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType,
                                  byte[] data) {

    }

    @Override
    public void retStartChannel(Camera camera, int channel, int status) {

    }

    @Override
    public void retStartListen(Camera camera, int avChannel, Boolean ok) {

    }

    @Override
    public void debugSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void debugChannelInfo(Camera camera, int avChannel, int resultCode) {

    }

    @Override
    public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType,
                                int dataSize, byte[] data) {

    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, int width,
                                 int height, boolean isIFrame) {

    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel,
                                              byte[] buf, int size, int frmNo, byte[] frmInfo,
                                              boolean isIFrame, int codecId) {
        try {
            // Copies size bytes of the callback's array into a new buffer, so the queued frame
            // holds its own data.
            frameBuffer = ByteBuffer.allocateDirect(size);
            frameBuffer.put(buf, 0, size);


            AVFrame frame = new AVFrame(frmNo,
                    (byte) 0, frmInfo, frameBuffer.array(), 0);
            // Nothing in this code clears keyFrameSeen, so after the first key frame every later
            // frame is queued.
            if (frame.isIFrame())
                keyFrameSeen = true;

            // queue frames only once the first I frame has arrived
            if (keyFrameSeen)
                VideoFrameQueue.addLast(frame);
            frameBuffer.clear();
        } catch (Exception e) {
        }
    }

    private boolean keyFrameSeen = false;

    /**
     * Frame being fed to the decoder; it survives across passes while inputStalled is set.
     */
    AVFrame currentFrame = null;
    /**
     * True when the last attempt found no free input buffer, so the same frame is retried instead
     * of taking the next one.
     */
    private boolean inputStalled = false;

    public void SetClickListener(Zoom_Listener listener) {
        zoomClickListener = listener;
    }

    @Override
    public void cleanFrameQueue() {
        // Clears the static queue shared by every instance.
        VideoFrameQueue.removeAll();
    }

    private MonitorClickListener clickListener = null;

    @Override
    public void SetOnMonitorClickListener(MonitorClickListener listener) {
        clickListener = listener;
    }

    private MediaCodecListener mediaCodecListener = null;

    @Override
    public void OnClick_Zoom() {

    }

    @Override
    public void setMediaCodecListener(MediaCodecListener listener) {
        mediaCodecListener = listener;
    }

    @Override
    public void setMonitorBackgroundColor(int bgcolor) {

    }

    @Override
    public void callSurfaceChange() {

    }

    @Override
    public void setOnGestureListener(GestureDetector gestureDetector) {

    }

    @Override
    public void HorizontalScrollTouch(View v, MotionEvent event) {
        // The view argument is passed through, but onTouch does not use it.
        onTouch(v, event);
    }

    private boolean clickPending = false;

    /**
     * A click is armed on a press, cancelled by moving more than 20 px or by a zoom step, and
     * fires OnClick on the next up event if still armed; a two-finger tap without zooming counts
     * as a click too.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                if (clickPending) {
                    clickPending = false;
                    if (clickListener != null) {
                        clickListener.OnClick();
                    }
                }

                // mZoom is set during a zoom step, so the zoom listener fires once at the end of a
                // pinch and the flag is reset.
                if (camera != null && camera.mZoom) {
                    if (zoomClickListener != null) {
                        zoomClickListener.OnClick_Zoom();
                    }
                    camera.mZoom = false;
                }


                break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                float newDist = getPointerDistance(event);
                clickPending = true;
                // Only pointer distances over 10 px enter zoom mode, since lastDistance becomes
                // the divisor of the next zoom step.
                if (newDist > 10.0f) {
                    touchMode = 2;
                    lastDistance = newDist;
                    Glog.D("MediaCodecMonitor", "" + touchMode);
                    System.out.println("Action_Pointer_Down -> origDist(" + lastDistance + ")");
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                if (clickPending) {
                    clickPending = false;
                    if (clickListener != null) {
                        clickListener.OnClick();
                    }
                }
                break;

            case MotionEvent.ACTION_DOWN:
                clickPending = true;
                downPoint.set(event.getX(), event.getY());
                touchMode = 0;

                // An unzoomed image leaves touchMode at 0, so a finger drag does not move it.
                if (displayRect.left == baseLeft && displayRect.top == baseTop
                        && displayRect.right == baseRight
                        && displayRect.bottom == baseBottom) {

                } else {
                    touchMode = 1; // allow drag
                    lastPoint.set(event.getX(), event.getY());
                }

                break;

            case MotionEvent.ACTION_MOVE: {
                PointF currentPoint = new PointF();
                currentPoint.set(event.getX(), event.getY());

                // detect whether is a normal touch event
                int movedX = (int) currentPoint.x - (int) downPoint.x;
                // Moving, for example, 25 px right of the press point means the gesture is no
                // longer a click.
                int movedY = (int) currentPoint.y - (int) downPoint.y;
                if (Math.abs(movedX) > 20 || Math.abs(movedY) > 20) {
                    clickPending = false;
                }

                if (touchMode == 1) { // drag mode

                    // Throttles to about 30 updates per second using lastTouchTime, which only the
                    // zoom branch updates.
                    if (System.currentTimeMillis() - lastTouchTime < 33) {
                        break;
                    }

                    // move
                    currentPoint.set(event.getX(), event.getY());

                    // Offsets are measured from the last processed point, which is then advanced,
                    // so each move applies only its own increment.
                    int offsetX = (int) currentPoint.x - (int) lastPoint.x;
                    int offsetY = (int) currentPoint.y - (int) lastPoint.y;

                    lastPoint = currentPoint;

                    Rect rect = new Rect();
                    rect.set(displayRect);
                    rect.offset(offsetX, offsetY);

                    int rectWidth = rect.right - rect.left;
                    int rectHeight = rect.bottom - rect.top;

                    // The branch depends on whether the bounds are taller than wide; in each, an
                    // edge that would move inside the bounds is pulled back, to the bounds edge or
                    // to the previous displayRect edge, keeping width and height.
                    if ((boundsRect.bottom - boundsRect.top) > (boundsRect.right - boundsRect.left)) {
                        // Vertical image
                        if (rect.left > boundsRect.left) {
                            rect.left = boundsRect.left;
                            rect.right = rect.left + rectWidth;
                        }

                        if (rect.top > boundsRect.top) {
                            rect.top = displayRect.top;
                            rect.bottom = rect.top + rectHeight;
                        }

                        if (rect.right < boundsRect.right) {
                            rect.right = boundsRect.right;
                            rect.left = rect.right - rectWidth;
                        }

                        if (rect.bottom < boundsRect.bottom) {
                            rect.bottom = displayRect.bottom;
                            rect.top = rect.bottom - rectHeight;
                        }
                    } else {
                        if (rect.left > boundsRect.left) {
                            rect.left = displayRect.left;
                            rect.right = rect.left + rectWidth;
                        }

                        if (rect.top > boundsRect.top) {
                            rect.top = boundsRect.top;
                            rect.bottom = rect.top + rectHeight;
                        }

                        if (rect.right < boundsRect.right) {
                            rect.right = displayRect.right;
                            rect.left = rect.right - rectWidth;
                        }

                        if (rect.bottom < boundsRect.bottom) {
                            rect.bottom = boundsRect.bottom;
                            rect.top = rect.bottom - rectHeight;
                        }
                    }

                    System.out.println("offset (" + offsetX + ", " + offsetY
                            + "), after offset rect = (" + rect.left + ", "
                            + rect.top + ", " + rect.right + ", " + rect.bottom
                            + ")");

                    displayRect.set(rect);

                } else if (touchMode == 2) { // zoom mode
                    if (System.currentTimeMillis() - lastTouchTime < 33) {
                        break;
                    }

                    // With one pointer left there is no distance to measure, so no zoom step is
                    // taken.
                    if (event.getPointerCount() == 1) {
                        break;
                    }

                    float newDist = getPointerDistance(event);
                    // Distance 200 to 220 gives 1.1, taking zoomScale from 1.5 to 1.65.
                    float currentZoom = newDist / lastDistance;
                    if (camera != null)
                        camera.mZoom = true;
                    clickPending = false;

                    float sumX = event.getX(0) + event.getX(1);
                    float sumY = event.getY(0) + event.getY(1);
                    final float midX = sumX / 2.0f;
                    final float midY = sumY / 2.0f;

                    // pinch midpoint offsets, computed but not used further
                    if (midX >= 0.0f && midX <= 300.0f) {
                        float offsetPosX = Integer.parseInt("-" + (int) midX) - 200.0f;
                    }

                    if (midY >= 0.0f && midY <= 300.0f) {
                        float offsetPosY = Integer.parseInt("-" + (int) midY) - 200.0f;
                    }

                    zoomScale *= currentZoom;
                    lastDistance = newDist;

                    // Above the limit the scale is clamped and the step ends with displayRect, the
                    // listener and lastTouchTime unchanged; below 1 it is clamped and the step
                    // continues.
                    if (zoomScale > maxZoom) {
                        zoomScale = maxZoom;
                        break;
                    } else if (zoomScale < 1.0f) {
                        zoomScale = 1f;
                    }

                    if (mediaCodecListener != null) {
                        mediaCodecListener.zoomSurface(zoomScale);
                    }



                    System.out.println("newDist(" + newDist + ") / origDist("
                            + lastDistance + ") = zoom scale(" + zoomScale + ")");

                    // The largest allowed display size is three times the base size in each
                    // direction.
                    int maxZoomLimitBlockWidth = (baseRight - baseLeft) * 3;
                    int maxZoomLimitBlockHeight = (baseBottom - baseTop) * 3;
                    int width = (int) ((baseRight - baseLeft) * zoomScale);
                    int height = (int) ((baseBottom - baseTop) * zoomScale);
                    int blockWidth = baseRight - baseLeft;
                    int blockHeight = baseBottom - baseTop;

                    // Scales each edge's distance from the bounds centre by this step's ratio, so
                    // the image grows about the view centre: width 1000, left 0 and ratio 1.1 give
                    // 500 - 500 * 1.1 = -50.
                    int left = (int) ((boundsRect.width() / 2) - ((boundsRect
                            .width() / 2 - displayRect.left) * currentZoom));
                    int top = (int) ((boundsRect.height() / 2) - (currentZoom * ((boundsRect
                            .height() / 2) - displayRect.top)));

                    int right = left + width;
                    int bottom = top + height;

                    // Not larger than base resets to the base rectangle, below three times base
                    // keeps the computed one, and otherwise keeps the current top-left at the
                    // three-times size; a 1000-wide base at 1.65 gives 1650 and is kept.
                    if (width <= blockWidth || height <= blockHeight) {
                        left = baseLeft;
                        top = baseTop;
                        right = baseRight;
                        bottom = baseBottom;
                    } else if (width < maxZoomLimitBlockWidth
                            && height < maxZoomLimitBlockHeight) {
                        // within the zoom limit, keep the computed rect
                    } else {
                        left = displayRect.left;
                        top = displayRect.top;
                        right = left + maxZoomLimitBlockWidth;
                        bottom = top + maxZoomLimitBlockHeight;
                    }

                    displayRect.set(left, top, right, bottom);

                    System.out.println("zoom -> l: " + left + ", t: " + top
                            + ", r: " + right + ", b: " + bottom + ",  width: "
                            + width + ", height: " + height);

                    // Opens the next 33 ms throttle window for both zoom and drag.
                    lastTouchTime = System.currentTimeMillis();
                }
                break;
            }
        }

        return true;
    }


}
