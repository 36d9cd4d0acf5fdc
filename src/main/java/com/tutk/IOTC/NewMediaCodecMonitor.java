/*
 * Displays a camera's live compressed video in a TextureView by decoding it with MediaCodec onto
 * the view's own surface, and turns touch input into zoom, pan, click and pan-tilt commands.
 * Frames for the attached channel arrive through receiveFrameDataForMediaCodec, are appended to
 * frameQueue, and are drained in order by a DecodeThread that feeds the decoder and releases
 * output buffers for rendering. The surface callbacks and unInit set needsInit, and the next
 * accepted frame picks the mime type from its codec id and calls init, which needs the surface to
 * exist. Pinch and drag gestures edit one shared transformMatrix that is applied through
 * setTransform, and flings send a move command to the camera followed by a delayed stop.
 * hardSnapshot copies the rendered view into a bitmap at the decoded size and writes it as a JPEG
 * shrunk toward a byte budget.
 */
package com.tutk.IOTC;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.tutk.Logger.Glog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class NewMediaCodecMonitor extends TextureView implements IRegisterIOTCListener, GestureDetector.OnGestureListener, IMonitor, View.OnTouchListener,
        IHardSnapshot {

    private final String TAG = NewMediaCodecMonitor.class.getSimpleName();

    /**
     * Used only to configure the decoder. The real picture size is read later from the decoder's
     * output format into decodedWidth and decodedHeight.
     */
    private final int width = 1080;
    private final int height = 720;
    private final int frameRate = 30;

    private final String mimeAvc = "video/avc";
    private final String mimeMpeg4 = "video/mp4v-es";
    private final String mimeHevc = "video/hevc";
    /**
     * Reassigned from the codec id of the first frame after each needsInit, and read by init,
     * findDecoderInfo and the output format check. It starts as AVC.
     */
    private String mimeType = mimeAvc;

    /**
     * Used as a FIFO shared by two threads. The frame callback adds at the end and the decode
     * thread removes index 0, both while holding the list's lock. cleanFrameQueue and unInit empty
     * it.
     */
    private volatile ArrayList<AVFrame> frameQueue = new ArrayList<>();

    private Camera camera;
    private int channel;

    private MediaCodec mediaCodec;
    private Surface surface;
    private DecodeThread decodeThread;
    /**
     * Set true by surface creation and by unInit, and cleared by the next accepted frame just
     * before it calls init. surfaceDestroyed makes init return at once, so no decoder is built
     * without a live surface.
     */
    private boolean needsInit = false;
    private boolean surfaceDestroyed = false;

    /**
     * Both stay 0 until the decoder reports INFO_OUTPUT_FORMAT_CHANGED. saveSnapshot does nothing
     * while either one is 0.
     */
    private int decodedWidth = 0;
    private int decodedHeight = 0;

    private MediaCodecListener mediaCodecListener = null;
    private OnDecodeListener decodeListener = null;

    private boolean gestureEnabled = true;
    private boolean ptzEnabled = true;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private boolean paused = false;

    /**
     * ptzStop is sent by the delayed runnable that onFling posts, stopDelayMs (1.5 s) after every
     * fling that gets past the scale checks. ptzSpeed goes in each command.
     */
    private final int ptzStop = 0;
    private final int ptzDown = 1;
    private final int ptzUp = 2;
    private final int ptzSpeed = 8;
    private final int stopDelayMs = 1500;

    /**
     * A fling must travel more than this many pixels along one axis before a command is sent.
     */
    private final int swipeThreshold = 100;
    private final int defaultPosition = 0;

    private double zoomLevel = 1;
    private MonitorClickListener monitorClickListener = null;
    /**
     * Set on ACTION_DOWN. It is cleared by moving more than 20 px from downPoint, by a pinch or by
     * a cancel. An up or pointer up with it still set fires monitorClickListener.OnClick once.
     */
    private boolean clickPending = false;
    private int errorCount = 0;

    private enum ControlMode { PTZ, MOVE, SCALE }
    private int surfaceWidth, surfaceHeight;
    /**
     * onScale clamps the zoom between these two values, so the content is never shown smaller than
     * the view.
     */
    private final float maxScale = 4f;
    private final float minScale = 1f;
    private PointF downPoint = new PointF();
    private ControlMode mode = ControlMode.PTZ;
    /**
     * One matrix holds both zoom and pan. onTouch and onScale change it and push it through
     * setTransform. matrixValues is scratch space that getScale fills.
     */
    private final Matrix transformMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    /**
     * Centroid of all pointers from the previous event. onTouch resets it whenever the pointer
     * count changes, so adding or lifting a finger does not make the image jump.
     */
    private float lastTouchX, lastTouchY;
    /**
     * Recomputed on each ACTION_MOVE. clampTransform only corrects an axis while its flag is true,
     * which means an axis where the content is narrower than the view is left alone.
     */
    private boolean allowVertical = true;
    private boolean allowHorizontal = true;
    private int lastPointerCount;
    /**
     * Set by onScale and cleared on ACTION_DOWN. onFling uses it to skip the fling that ends a
     * pinch which returned the zoom to exactly 1.
     */
    private boolean scaling = false;
    private int displayRotation;
    /**
     * The constructor's context is held weakly and cast to Activity to read the display rotation,
     * so the view must be created with an Activity context or the cast throws.
     */
    private WeakReference<Context> activityRef;

    private SurfaceTextureListener surfaceListener = new SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Glog.I(TAG, "surfaceCreated");

            // The decoder is configured with this Surface wrapping the view's SurfaceTexture.
            // needsInit lets the next frame build the decoder, and clearing surfaceDestroyed stops
            // init from returning early.
            NewMediaCodecMonitor.this.surface = new Surface(NewMediaCodecMonitor.this.getSurfaceTexture());
            needsInit = true;
            surfaceDestroyed = false;

            surfaceWidth = width;
            surfaceHeight = height;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // While zoomed, a size change with an unchanged rotation keeps the stored size. A
            // rotation change always records the new size.
            int rotation = ((Activity) activityRef.get()).getWindowManager().getDefaultDisplay().getRotation();
            if (mode == ControlMode.SCALE && displayRotation == rotation) {
                return;
            }
            displayRotation = rotation;
            surfaceWidth = width;
            surfaceHeight = height;
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Glog.I(TAG, "surfaceDestroyed");

            // The decoder is stopped before the Surface it renders into is released. unInit also
            // sets channel to -1, so later frames are ignored until attachCamera runs again.
            unInit();
            surfaceDestroyed = true;
            NewMediaCodecMonitor.this.surface.release();

            // Returning true tells TextureView to release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    public NewMediaCodecMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);

        activityRef = new WeakReference<>(context);
        // Records the rotation at creation, so the first onSurfaceTextureSizeChanged while in
        // SCALE mode can tell whether the display has turned.
        displayRotation = ((Activity) activityRef.get()).getWindowManager().getDefaultDisplay().getRotation();

        setSurfaceTextureListener(surfaceListener);

        gestureDetector = new GestureDetector(context, this);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);

        // 觸碰監聽
        setOnTouchListener(this);
    }

    /**
     * Synchronized on the view, like unInit and the frame callback, so the codec and decodeThread
     * are never created and torn down at the same time. A decoder chosen by findDecoderInfo is
     * preferred, and createDecoderByType is used when that returns null. On IOException it returns
     * with no decoder and no thread.
     */
    public synchronized void init() {
        if (surfaceDestroyed) {
            return;
        }
        Glog.I(TAG, "init");

        // 創建MediaCodec
        try {
            MediaCodecInfo mci = findDecoderInfo(mimeType);
            if (mci != null) {
                mediaCodec = MediaCodec.createByCodecName(mci.getName());
            } else {
                mediaCodec = MediaCodec.createDecoderByType(mimeType);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Glog.E(TAG, "Init Exception " + e.getMessage());
            return;
        }

        // 配置解碼參數
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mediaCodec.configure(mediaFormat, surface, null, 0);

        // 開始
        mediaCodec.start();

        // Each init starts a fresh consumer thread. unInit stops the previous one and sets the
        // field to null.
        decodeThread = new DecodeThread();
        decodeThread.start();
    }

    /**
     * Stops the decode thread, waiting for it to end unless it is the caller, then releases the
     * codec. Afterwards the next frame must reinitialise it, the queue is empty, and frames are
     * rejected until a channel is attached again.
     */
    public synchronized void unInit() {
        if (decodeThread != null) {
            decodeThread.requestStop();
            try {
                // A thread that joins itself would wait forever, which matters when unInit runs
                // from the decode thread's own exit path.
                if (decodeThread != Thread.currentThread())
                    decodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            decodeThread = null;
        }

        try {
            if (mediaCodec != null) {
                mediaCodec.stop();
                mediaCodec.release();
                mediaCodec = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Together these make the next accepted frame rebuild the decoder. Because channel is now
        // -1, frames are rejected until attachCamera sets a channel.
        needsInit = true;
        frameQueue.clear();
        channel = -1;
    }

    // Picks a decoder for the mime type, skipping known problematic ones when others exist
    private MediaCodecInfo findDecoderInfo(String mimeType) {
        // Codecs are scanned in the platform list's order, and the first decoder whose supported
        // type matches is returned, unless it has one of the two excluded names. If nothing else
        // qualifies, null is returned and init falls back to createDecoderByType.
        int numCodecs = MediaCodecList.getCodecCount();
        int size = 0;
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                String type = types[j];

                // size counts exact matches over all decoders seen so far, including the current
                // one, before the case-insensitive check below reads it.
                if (type.equals(mimeType)) {
                    size++;
                }
                Log.i(TAG, "Types = " + type + ", mimeType = " + mimeType + ", Name = " + codecInfo.getName() + ", Brand = "
                        + Build.BRAND + ", size = " + size);
            }

            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    // When the current decoder matched exactly above, size is already at least 1
                    // here, so the two named decoders are passed over and the scan moves on.
                    if (size >= 1) {
                        if (codecInfo.getName().equals("OMX.qcom.video.decoder.avc") ||
                                codecInfo.getName().equals("OMX.IMG.MSVDX.Decoder.AVC")) {
                            Log.i(TAG, "[continue]");
                            continue;
                        }
                    }

                    Log.e(TAG, "解码器名称：" + codecInfo.getName());
                    return codecInfo;
                }
            }
        }
        Log.e(TAG, "解码器返回null");
        return null;
    }

    /**
     * Returns 0 until the decode thread has seen an output format change. The same applies to
     * getVideoHeight.
     */
    public int getVideoWidth() {
        return decodedWidth;
    }

    public int getVideoHeight() {
        return decodedHeight;
    }

    /**
     * Single consumer of frameQueue. It feeds at most one frame per pass into the decoder, then
     * polls once for an output buffer and releases it to the surface.
     */
    private class DecodeThread extends Thread {

        /**
         * volatile so that a requestStop issued on another thread is seen by the loop test.
         */
        private volatile boolean threadRun = true;

        public void requestStop() {
            threadRun = false;
        }

        @Override
        public synchronized void run() {

            Glog.I(TAG, "===start DecodeThread===");

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // becomes true once the first I-frame has been handed to the decoder
            boolean decodeStarted = false;
            // Start of the pacing clock. An output buffer is held until its presentation time in
            // ms is no later than the time elapsed since here. Input frames are all queued with
            // time 0.
            long startTime = System.currentTimeMillis();

            int dequeueOutputBufferTimeoutCount = 0;
            int dequeueExceptionCount = 0;

            while (threadRun) {

                if (dequeueExceptionCount == 3 || dequeueOutputBufferTimeoutCount == 15) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            unInit();
                        }
                    }.start();
                    break;
                }

                // 從緩存中取出數據
                if (frameQueue.isEmpty()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                AVFrame frame;
                synchronized (frameQueue) {
                    frame = frameQueue.isEmpty() ? null : frameQueue.remove(0);
                }

                // Frames are discarded until the first I-frame arrives, because the decoder cannot
                // start from a P-frame. After any frame has been handed over, or has found no input
                // buffer, decodeStarted stays true and P-frames pass.
                if (frame == null || (!frame.isIFrame() && !decodeStarted)) {
                    continue;
                }

                long decodeStartTime = System.currentTimeMillis();
                // 解碼
                int inputIndex = -1;
                try {
                    // Waits up to 100 ms (the timeout is in microseconds). An
                    // IllegalStateException leaves the index at -1, which takes the failure branch
                    // below.
                    inputIndex = mediaCodec.dequeueInputBuffer(100 * 1000);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Glog.E(TAG, "IllegalStateException dequeueInputBuffer " + e.getMessage());
                }
                if (inputIndex >= 0) {
                    ByteBuffer byteBuffer = null;
                    // Before Lollipop the input buffers come from the shared array, and the code
                    // clears the buffer before writing into it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        byteBuffer = mediaCodec.getInputBuffers()[inputIndex];
                        byteBuffer.clear();
                    } else {
                        byteBuffer = mediaCodec.getInputBuffer(inputIndex);
                    }

                    if (byteBuffer == null) {
                        decodeStarted = true;
                        continue;
                    }
                    // A frame larger than the input buffer cannot be handed over, so it is dropped.
                    if (frame.frmData.length > byteBuffer.remaining()) {
                        continue;
                    }
                    byteBuffer.put(frame.frmData, 0, frame.frmData.length);
                    // The whole frame is queued at offset 0 with presentation time 0 and no flags.
                    mediaCodec.queueInputBuffer(inputIndex, 0, frame.frmData.length, 0, 0);
                } else {
                    // With no input buffer the frame is lost. decodeListener gets it with a
                    // different flag pattern from the normal report, and the failure counter
                    // advances toward the limit of 3.
                    SystemClock.sleep(50);//解码等待
                    if (decodeListener != null) {
                        decodeListener.onDecodeResult((int) frame.getFrmNo(), frame.getTimeStamp(), false, true, frame.isIFrame(), false);
                    }

                    Glog.E(TAG, "IllegalStateException dequeueInputBuffer error ->" + decodeListener);
                    dequeueExceptionCount++;
                    decodeStarted = true;
                    continue;
                }

                // With more than 20 frames waiting, the pause is skipped so the backlog drains.
                // Otherwise 10 ms passes before the non-blocking output poll.
                SystemClock.sleep(frameQueue.size() > 20 ? 0 : 10);

                // 展示
                int outputIndex = -1;
                try {
                    // Timeout 0 makes this a single poll, so at most one output buffer is released
                    // for each frame fed in.
                    outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Glog.E(TAG, "IllegalStateException dequeueOutputBuffer " + e.getMessage());
                    if (mediaCodecListener != null) {
                        mediaCodecListener.Unavailable();
                    }
                }

                // Sent for every frame queued. The third argument is true when this pass got an
                // output buffer, which may hold an earlier frame.
                if (decodeListener != null) {
                    decodeListener.onDecodeResult((int) frame.getFrmNo(), frame.getTimeStamp(), outputIndex >= 0, false, frame.isIFrame(), false);
                }

                // 输出展示
                if (outputIndex >= 0) {

                    dequeueOutputBufferTimeoutCount = 0;

                    if (mediaCodecListener != null) {
                        mediaCodecListener.monitorIsReady();
                    }

                    // Polls every 100 ms until the elapsed time since the thread started reaches
                    // the buffer's presentation time.
                    while (bufferInfo.presentationTimeUs / 1000 > System.currentTimeMillis() - startTime) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // 渲染
                    boolean doRender = (bufferInfo.size != 0);
                    mediaCodec.releaseOutputBuffer(outputIndex, doRender);

                    System.gc();
                } else {
                    switch (outputIndex) {
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            // The decoded size is compared with the limit from
                            // MediaCodecUtils.getSupportMax, a "WxH" string split at the x. For
                            // example, a limit of "1920x1080" with a decoded size of 2560x1440
                            // calls Unavailable. A string without an x would make substring throw.
                            MediaFormat mediaFormat = mediaCodec.getOutputFormat();
                            decodedWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                            decodedHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);

                            String max = MediaCodecUtils.getSupportMax(mimeType);
                            if (null != max) {
                                String width = max.substring(0, max.indexOf("x"));
                                String height = max.substring(max.indexOf("x") + 1, max.length());
                                Glog.I(TAG, " current " + decodedWidth + "x" + decodedHeight + " mMimeType " + mimeType);
                                Glog.I(TAG, " Max " + width + "x" + height + " mMimeType " + mimeType);
                                if (Integer.parseInt(width) < decodedWidth || Integer.parseInt(height) < decodedHeight) {
                                    if (mediaCodecListener != null) {
                                        mediaCodecListener.Unavailable();
                                    }
                                }
                            }
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            Glog.I(TAG, "===start INFO_TRY_AGAIN_LATER=== ");
                            ++dequeueOutputBufferTimeoutCount;
                            break;
                        default:
                            break;
                    }
                }
                // Only reached after a frame has been queued, so the input failure count measures
                // consecutive failures.
                dequeueExceptionCount = 0;
                decodeStarted = true;
            }
            Glog.I(TAG, "===stop DecodeThread===");
        }
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean isIFrame) {

    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] imgData, int imgSize, int frameNo, byte[] frmInfo,
                                              boolean isIFrame, int codecId) {

        synchronized (this) {
            // Frames from any other channel are dropped, including every frame after unInit sets
            // channel to -1.
            if (avChannel != channel) {
                return;
            }

            // The codec id is only looked at when a rebuild is pending. A change of codec in the
            // middle of the stream is not noticed until the next needsInit.
            if (needsInit) {
                switch (codecId) {
                    case 76: // MPEG4
                        mimeType = mimeMpeg4;
                        break;
                    case 80: // HEVC
                        mimeType = mimeHevc;
                        break;
                    default:
                        mimeType = mimeAvc;
                        break;
                }
                needsInit = false;
                init();
            }

            // Re-entering the same monitor is allowed. The camera's listener is adopted only while
            // none is set, so a later change on the camera is not picked up.
            synchronized (this) {
                if (this.camera != null) {
                    OnDecodeListener listener = this.camera.getOnDecodeListener();
                    if (listener != null && decodeListener == null) {
                        decodeListener = listener;
                    }
                }
            }

            // fps ends up as the count for the last window, not a per-second rate. For example, 60
            // frames in one 2000 ms window gives fps 60. The window restarts at the first frame
            // after it expires.
            if (System.currentTimeMillis() - fpsWindowStart > fpsWindowMs) {
                // count the frames received in each fpsWindowMs window
                fps = frameCount;
                frameCount = 0;
                fpsWindowStart = System.currentTimeMillis();
            }
            ++frameCount;

            AVFrame frame = new AVFrame(frameNo, (byte) 0, frmInfo, imgData, imgSize);
            // Stamped with the arrival time before being queued for the decode thread.
            frame.receiveTime = System.currentTimeMillis();
            synchronized (frameQueue) {
                frameQueue.add(frame);
            }
        }
    }

    /**
     * These counters are touched only inside the synchronized frame callback.
     */
    private long fpsWindowStart = 0;
    private int frameCount = 0;
    private int fps = 0;
    private final int fpsWindowMs = 2000;

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {

    }

    @Override
    public void retStartChannel(Camera camera, int channelIndex, int status) {

    }

    @Override
    public void retStartListen(Camera camera, int avChannel, Boolean ok) {

    }

    @Override
    public void debugSessionInfo(Camera camera, int debugInfo) {

    }

    @Override
    public void debugChannelInfo(Camera camera, int avChannel, int debugInfo) {

    }

    @Override
    public void debugIOCtrlData(Camera camera, int avChannel, int ioType, int result, byte[] data) {

    }

    @Override
    public void attachCamera(Camera camera, int channel) {

        // The camera is registered for frame callbacks and hard snapshots before channel is set.
        // Until then, frames are filtered against the previous channel value.
        this.camera = camera;
        this.camera.registerIOTCListener(this);

        this.camera.registerHardSnapshot(this, channel);

        this.channel = channel;
    }

    @Override
    public void deattachCamera() {

        // Unregisters from the camera when there is one, then always tears the decoder down, which
        // also resets channel to -1.
        if (camera != null) {
            camera.unregisterIOTCListener(this);

            camera.unregisterHardSnapshot(channel);
        }

        unInit();
    }

    @Override
    public void snapshot(String path) {

    }

    @Override
    public void resetCodec() {

    }

    @Override
    public void enableDither(boolean enable) {

    }

    @Override
    public void setMaxZoom(float maxZoom) {

    }

    @Override
    public void cleanFrameQueue() {
        // Drops queued frames under the same lock the decode thread uses to remove them.
        synchronized (frameQueue) {
            frameQueue.clear();
        }
    }

    @Override
    public void SetOnMonitorClickListener(MonitorClickListener listener) {
        monitorClickListener = listener;
    }

    public void setPTZ(boolean toOpen) {
        // When false, onTouch still feeds the gesture detectors, so flings and pinches still run,
        // but it skips panning and click detection and returns false.
        ptzEnabled = toOpen;
    }

    @Override
    public void HorizontalScrollTouch(View view, MotionEvent event) {
        // Routes touches from an outer scrolling container through the same handling as direct
        // touches.
        onTouch(view, event);
    }

    @Override
    public void setMediaCodecListener(MediaCodecListener mediaCodecListener) {
        this.mediaCodecListener = mediaCodecListener;
    }

    @Override
    public void setMonitorBackgroundColor(int color) {

    }

    @Override
    public void callSurfaceChange() {

    }

    @Override
    public void setOnGestureListener(GestureDetector gestureDetector) {
        // A non-null detector replaces the one built in the constructor. Null turns off both
        // detectors, including pinch zoom.
        if (null != gestureDetector) {
            this.gestureDetector = gestureDetector;
            gestureEnabled = true;
        } else {
            gestureEnabled = false;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings are ignored while zoomed. The first fling after a pinch that ends at scale 1 is
        // also ignored, and the scaling flag is cleared.
        if (getScale() != 1) {
            Log.i(TAG, "[onFling]-return 1");
            return false;
        } else if (scaling && getScale() == 1) {
            scaling = false;
            Log.i(TAG, "[onFling]-return 2");
            return false;
        }

        System.out.println("velocityX: " + Math.abs(velocityX) + ", velocityY: " + Math.abs(velocityY));

        // The axes are tested in order: leftward, rightward, upward, downward. For example,
        // e1.x=500 and e2.x=350 is a 150 px leftward swipe over the 100 px threshold, so command 6
        // is sent even if the vertical travel is also large.
        if (e1.getX() - e2.getX() > swipeThreshold
                && Math.abs(velocityX) > 0) {
            if (camera != null && channel >= 0) {
                camera.sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 6, (byte) ptzSpeed, (byte) defaultPosition, (byte) defaultPosition,
                                (byte) 0, (byte) 0));
            }
        } else if (e2.getX() - e1.getX() > swipeThreshold
                && Math.abs(velocityX) > 0) {
            if (camera != null && channel >= 0) {
                camera.sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 3, (byte) ptzSpeed, (byte) defaultPosition, (byte) defaultPosition,
                                (byte) 0, (byte) 0));
            }
        } else if (e1.getY() - e2.getY() > swipeThreshold
                && Math.abs(velocityY) > 0) {
            if (camera != null && channel >= 0) {
                camera.sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 2, (byte) ptzSpeed, (byte) defaultPosition, (byte) defaultPosition,
                                (byte) 0, (byte) 0));
            }
        } else if (e2.getY() - e1.getY() > swipeThreshold
                && Math.abs(velocityY) > 0) {
            if (camera != null && channel >= 0) {
                camera.sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 1, (byte) ptzSpeed, (byte) defaultPosition, (byte) defaultPosition,
                                (byte) 0, (byte) 0));
            }
        }

        // delay stop message
        @SuppressLint("HandlerLeak")
        Handler handler = new Handler();
        Runnable delayRun = new Runnable() {
            @Override
            public void run() {
                if (camera != null && channel >= 0) {
                    camera.sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                            AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) ptzStop, (byte) ptzSpeed, (byte) defaultPosition, (byte) defaultPosition,
                                    (byte) 0, (byte) 0));
                }
            }
        };
        handler.postDelayed(delayRun, stopDelayMs);

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (gestureEnabled) {
            // Both detectors see every event before the pan and click logic below.
            gestureDetector.onTouchEvent(event);
            scaleDetector.onTouchEvent(event);
        }

        // if disable PTZ, don't do the following method
        if (!ptzEnabled) {
            return false;
        }

        int pointerCount = event.getPointerCount();
        float x = 0, y = 0;
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        // Uses the average of all pointers. For example, fingers at (100,200) and (300,400) give
        // (200,300), so a two-finger drag pans smoothly.
        x = x / pointerCount;
        y = y / pointerCount;

        if (pointerCount != lastPointerCount) {
            lastTouchX = x;
            lastTouchY = y;
        }
        lastPointerCount = pointerCount;
        RectF rectF = getMatrixRectF();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scaling = false;
                clickPending = true;

                // While the content is larger than the view, the parent is told not to intercept,
                // so a scrolling container does not take the pan gesture.
                if (rectF.width() > getWidth() || rectF.height() > getHeight()) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                downPoint.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (rectF.width() > getWidth() || rectF.height() > getHeight()) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                float dx = x - lastTouchX;
                float dy = y - lastTouchY;
                allowVertical = true;
                allowHorizontal = true;

                // On an axis where the content is narrower than the view, movement is zeroed and
                // that axis is left out of clampTransform.
                if (rectF.width() < getWidth()) {
                    dx = 0;
                    allowHorizontal = false;
                }

                if (rectF.height() < getHeight()) {
                    dy = 0;
                    allowVertical = false;
                }

                // The finger's movement is multiplied by the zoom clamped to [0.5, 2]. At zoom 4,
                // a 10 px drag moves the content 20 px. The result is then clamped so no gap shows
                // at an edge.
                float scale = getScale();
                if (scale > 2) {
                    scale = 2;
                }
                if (scale < 0.5f) {
                    scale = 0.5f;
                }
                transformMatrix.postTranslate(dx * scale, dy * scale);
                clampTransform();

                setTransform(transformMatrix);

                lastTouchX = x;
                lastTouchY = y;

                PointF pointF = new PointF();
                pointF.set(event.getX(), event.getY());
                int offsetX = (int) pointF.x - (int) downPoint.x;
                int offsetY = (int) pointF.y - (int) downPoint.y;

                // Moving more than 20 px on either axis from the down point turns the gesture into
                // a drag and cancels the click.
                if (Math.abs(offsetX) > 20 || Math.abs(offsetY) > 20) {
                    clickPending = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel (the parent took the gesture) drops the pending click.
                clickPending = false;
            case MotionEvent.ACTION_UP:
                // Resetting the count makes the next gesture start with a fresh centroid.
                lastPointerCount = 0;
                // fall through
            case MotionEvent.ACTION_POINTER_UP:
                if (clickPending) {
                    clickPending = false;
                    if (monitorClickListener != null) {
                        monitorClickListener.OnClick();
                    }
                }
                break;
        }
        // Consumes every event while PTZ handling is on.
        return true;
    }

    /**
     * Used after a pinch. Content larger than the view is snapped so its edges meet the view's
     * edges, and content smaller than the view is centered. For example, with a view width of 1000
     * and content from 300 to 1100, deltaX = 500 - 1100 + 400 = -200, which gives 100 to 900.
     */
    private void centerTransform() {
        float deltaX = 0, deltaY = 0;
        RectF rect = getMatrixRectF();
        int width = getWidth();
        int height = getHeight();

        if (rect.width() >= width) {
            if (rect.left > 0)
                deltaX = -rect.left;
            if (rect.right < width)
                deltaX = width - rect.right;
        }

        if (rect.height() >= height) {
            if (rect.top > 0)
                deltaY = -rect.top;
            if (rect.bottom < height)
                deltaY = height - rect.bottom;
        }

        if (rect.width() < width)
            deltaX = width * 0.5f - rect.right + 0.5f * rect.width();

        if (rect.height() < height)
            deltaY = height * 0.5f - rect.bottom + 0.5f * rect.height();

        transformMatrix.postTranslate(deltaX, deltaY);
    }

    // 获取当前图片的矩形（位置，宽高）
    private RectF getMatrixRectF() {
        // Maps the view's own bounds through the matrix, treating the content as filling the view
        // when no transform is applied.
        RectF rect = new RectF();
        rect.set(0, 0, getWidth(), getHeight());
        transformMatrix.mapRect(rect);
        return rect;
    }

    /**
     * Reads only the X scale, which is enough because onScale always scales both axes by the same
     * factor.
     */
    public final float getScale() {
        transformMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * When both edges on one axis are out of place, the right or bottom check wins because it runs
     * second. For example, with a view width of 1000 and content from 50 to 2050, deltaX is -50.
     */
    private void clampTransform() {
        RectF rectF = getMatrixRectF();
        float width = getWidth();
        float height = getHeight();

        float deltaX = 0f;
        float deltaY = 0f;

        if (rectF.top > 0 && allowVertical) {
            deltaY = -rectF.top;
        }
        if (rectF.bottom < height && allowVertical) {
            deltaY = height - rectF.bottom;
        }
        if (rectF.left > 0 && allowHorizontal) {
            deltaX = -rectF.left;
        }
        if (rectF.right < width && allowHorizontal) {
            deltaX = width - rectF.right;
        }

        transformMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Zooms around the pinch focus only while the zoom can still move in the requested direction.
     * The factor is trimmed to land exactly on a bound. For example, at scale 3.5 a factor of 1.3
     * would give 4.55, so it becomes 4/3.5, about 1.143.
     */
    ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaling = true;
            clickPending = false;
            float scale = getScale();
            float scaleFactor = detector.getScaleFactor();
            if (scale < maxScale && scaleFactor > 1 || scale > minScale && scaleFactor < 1) {
                if (scaleFactor * scale < minScale) {
                    scaleFactor = 1 / scale;
                }
                if (scaleFactor * scale > maxScale) {
                    scaleFactor = maxScale / scale;
                }
                transformMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                centerTransform();
                setTransform(transformMatrix);
            }
            return true;
        }
    };

    @Override
    public boolean hardSnapshot(String path, long maxSize, int width, int height) {
        // Called by the camera after registerHardSnapshot. Returns false when there is no decoded
        // size yet.
        return saveSnapshot(path, maxSize, width, height);
    }

    private boolean saveSnapshot(String path, long maxImageSize, int width, int height) {

        boolean result = false;
        long startTime = System.currentTimeMillis();
        if (getVideoWidth() > 0 && getVideoHeight() > 0) {
            // The bitmap is sized to the decoded video and filled with the view's current content
            // by getBitmap. RGB_565 uses 2 bytes per pixel, which sets the getByteCount used
            // below.
            Bitmap pBmp = Bitmap.createBitmap(getVideoWidth(), getVideoHeight(), Bitmap.Config.RGB_565);

            pBmp = getBitmap(pBmp);
            int wBmp = pBmp.getWidth();
            int hBmp = pBmp.getHeight();
            // These factors are 1 when getBitmap fills the bitmap at its own size, and they
            // stretch the copy to the decoded size otherwise.
            float scaleW = getVideoWidth() / (float) wBmp;
            float scaleH = getVideoHeight() / (float) hBmp;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleW, scaleH);
            Bitmap resizeBitmap = Bitmap.createBitmap(pBmp, 0, 0, wBmp, hBmp, matrix, true);
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            try {
                FileOutputStream out = new FileOutputStream(file);
                float quality = 100;
                // When there is no positive limit, DEFAULT_BITMAP_PIXELS is used as the budget.
                if (maxImageSize <= 0) {
                    maxImageSize = DEFAULT_BITMAP_PIXELS;
                }
                // lower the quality until the estimated size fits, but not below 10
                while (resizeBitmap.getByteCount() * (quality / 100) > maxImageSize && quality != 10) {
                    quality = quality - 5;
                }
                resizeBitmap.compress(Bitmap.CompressFormat.JPEG, (int) quality, out);
                out.flush();
                out.close();
                result = true;
                Log.i(TAG, "saveImage: path = " + path + " spent = " + (System.currentTimeMillis() - startTime) + " quality = " + quality);
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            } finally {
                // Both bitmaps are recycled whether the write succeeded or not.
                if (resizeBitmap != null && !resizeBitmap.isRecycled()) {
                    resizeBitmap.recycle();
                }
                if (pBmp != null && !pBmp.isRecycled()) {
                    pBmp.recycle();
                }
            }
        }
        return result;
    }

    /**
     * Byte budget that saveSnapshot compares against the estimated size when the caller passes
     * zero or less.
     */
    static public final long DEFAULT_BITMAP_PIXELS = 1200000;

    @Override
    @SuppressLint("PrivateApi")
    public void setTransform(Matrix transform) {
        // After the normal transform is set, TextureView's non-public applyTransformMatrix is
        // called through reflection. If that lookup or call fails, the exception is printed and
        // only the super call's effect remains.
        super.setTransform(transform);
        try {
            Method m = TextureView.class.getDeclaredMethod("applyTransformMatrix");
            m.setAccessible(true);
            m.invoke(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
