/*
 * Displays a camera channel in a TextureView that it hands to the Camera through setTextureView,
 * and turns touches into view zoom, panning, clicks and PTZ commands. Pinch and drag both post to
 * one shared Matrix: onScale zooms it between 1x and 4x, onTouch pans it only when the content
 * overflows the view, and each change is clamped to the edges and applied with setTransform. A
 * touch that neither moves more than 20 px nor pinches fires the click listener. A fling at
 * exactly 1x sends a directional PTZ command and then a stop command 1.5 s later. attachCamera
 * must run before frames, PTZ or snapshots can flow, and deattachCamera re-arms it; hardSnapshot
 * writes the current frame as a size-capped JPEG.
 */
package com.tutk.IOTC;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class Monitor extends TextureView implements GestureDetector.OnGestureListener, View.OnTouchListener,IHardSnapshot, IMonitor, IRegisterIOTCListener {

    private static final String TAG = Monitor.class.getSimpleName();

    /**
     * Zoom limits enforced by onScale; with a 1x floor the content can never shrink below the
     * view.
     */
    private final  float  maxScale = 4.0f;
    private final  float  minScale = 1.0f;

    /**
     * The one view transform that pinch and pan both post to before passing it to setTransform;
     * identity means 1x and unpanned.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * Scratch array reused by every getScale call.
     */
    private final float[] mMatrixValues = new float[9];

    /**
     * Both detectors see the event first, so pinch zoom and fling still work when PTZ is off. With
     * PTZ off this returns false before any pan or click logic runs; otherwise it returns true so
     * the rest of the gesture keeps arriving.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (mGestureEnabled) {
            mScaleDetector.onTouchEvent(event);
            mGestureDetector.onTouchEvent(event);
        }
        if(!mPtzEnabled) return false;

        final int action = event.getAction();
        final int pointerCount = event.getPointerCount();
        float x = 0, y = 0;
        // Pans follow the centroid of all pointers, so a two-finger drag moves by its midpoint; a
        // MotionEvent always has at least one pointer, so the division is safe.
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x = x / pointerCount;
        y = y / pointerCount;

        // Adding or lifting a finger makes the centroid jump. Resetting the last point keeps that
        // jump from panning: one finger at (100,100) plus a second at (300,100) would otherwise
        // pan 100 px.
        if (pointerCount != lastPointerCount) {
            lastTouchX = x;
            lastTouchY = y;
        }
        lastPointerCount = pointerCount;

        RectF rectF = getMatrixRectF();
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        boolean handled = true;
        // getAction() keeps the pointer index bits, so ACTION_POINTER_UP matches only when the
        // pointer at index 0 lifts; lifts of other pointers match no case.
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mScaling = false;
                mPossibleClick = true;
                // When zoomed content overflows the view, the parent is told not to intercept, so
                // the drag pans the image instead of scrolling a container.
                if (rectF.width() > viewWidth || rectF.height() > viewHeight) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Start of the first pointer; ACTION_MOVE measures the 20 px click slop from it.
                mDownPoint.set(event.getX(), event.getY());
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting the first finger of a multi-touch counts as a click only if nothing
                // moved or pinched, because onScale and ACTION_MOVE both clear mPossibleClick.
                if (mPossibleClick) {
                    mPossibleClick = false;
                    if (mClickListener != null) {
                        mClickListener.OnClick();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (rectF.width() > viewWidth || rectF.height() > viewHeight) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                // An axis whose content is narrower than the view cannot pan. The flags set here
                // are also what clampToBounds reads.
                float dx = x - lastTouchX, dy = y - lastTouchY;
                mCanScrollVertical = true;
                mCanScrollHorizontal = true;
                if (rectF.width() < viewWidth) {
                    mCanScrollHorizontal = false;
                    dx = 0;
                }
                if (rectF.height() < viewHeight) {
                    mCanScrollVertical = false;
                    dy = 0;
                }
                // Pan speed grows with zoom, capped at 2. For example, at 3x the scale is clamped
                // to 2, so a 10 px finger move translates 20 px.
                float scale = getScale();
                if (scale > 2) {
                    scale = 2;
                }
                if (scale < 0.5f) {
                    scale = 0.5f;
                }
                mMatrix.postTranslate(dx * scale, dy * scale);
                // Pulls any edge back that the translate left short of the view; it must run
                // before setTransform so no gap is ever drawn.
                clampToBounds();

                setTransform(mMatrix);

                // Updating the last point makes the next MOVE use an incremental delta, not the
                // total since the gesture began.
                lastTouchX = x;
                lastTouchY = y;


                PointF currentPoint = new PointF();//取得移动终点位置
                currentPoint.set(event.getX(), event.getY());
                int offsetX = (int) currentPoint.x - (int) mDownPoint.x;
                int offsetY = (int) currentPoint.y - (int) mDownPoint.y;

                // Moving more than 20 px on either axis cancels the click. For example, down at
                // (50,50) and move to (75,52) gives offsetX 25, so no click.
                if (Math.abs(offsetX) > 20 || Math.abs(offsetY) > 20) {
                    mPossibleClick = false;
                }

                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancel (the parent took the gesture) drops a still-pending click. Resetting the
                // pointer count makes the next gesture set a fresh pan origin.
                mPossibleClick = false;
            // A count of 0 differs from the next DOWN's 1, so the next gesture starts with a fresh
            // pan origin.
            case MotionEvent.ACTION_UP: {
                lastPointerCount = 0;
                if (mPossibleClick) {
                    mPossibleClick = false;
                    if (mClickListener != null) {
                        mClickListener.OnClick();
                    }
                }

                break;
            }
        }

        return handled;
    }

    /**
     * Runs after each pinch step. For each axis it closes any edge gap when the content is at
     * least as large as the view, and centres the content when it is smaller.
     */
    private void alignContent() {
        RectF rectF = getMatrixRectF();
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        float deltaX = 0;
        float deltaY = 0;

        if (rectF.width() >= viewWidth) {
            if (rectF.left > 0) {
                deltaX = -rectF.left;
            }
            if (rectF.right < viewWidth) {
                deltaX = viewWidth - rectF.right;
            }
        }
        if (rectF.height() >= viewHeight) {
            if (rectF.top > 0) {
                deltaY = -rectF.top;
            }
            if (rectF.bottom < viewHeight) {
                deltaY = viewHeight - rectF.bottom;
            }
        }

        if (rectF.width() < viewWidth) {
            // This is the view centre minus the content centre. For example, view 1000 with
            // content from 50 to 850 gives 500 − 850 + 400 = 50, which moves the content to
            // 100..900.
            deltaX = viewWidth * 0.5f - rectF.right + 0.5f * rectF.width();
        }
        if (rectF.height() < viewHeight) {
            deltaY = viewHeight * 0.5f - rectF.bottom + 0.5f * rectF.height();
        }

        mMatrix.postTranslate(deltaX, deltaY);
    }
    private ScaleGestureDetector mScaleDetector;

    /**
     * Maps the view bounds through mMatrix to get where the content now sits on screen. For
     * example, 2x about the origin in a 400×300 view gives (0,0,800,600).
     */
    private RectF getMatrixRectF() {
        RectF rectF = new RectF();
        rectF.set(0, 0, getWidth(), getHeight());
        mMatrix.mapRect(rectF);
        return rectF;
    }

    /**
     * Reads only the X scale; onScale always scales both axes by the same factor, so X stands for
     * both.
     */
    public final float getScale() {
        mMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    /**
     * Unlike alignContent, this acts only on axes that the last MOVE marked scrollable, and it
     * never centres.
     */
    private void clampToBounds() {
        RectF rectF = getMatrixRectF();
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float deltaX = 0;
        float deltaY = 0;
        if (rectF.top > 0 && mCanScrollVertical) {
            deltaY = -rectF.top;
        }
        if (rectF.bottom < viewHeight && mCanScrollVertical) {
            deltaY = viewHeight - rectF.bottom;
        }
        if (rectF.left > 0 && mCanScrollHorizontal) {
            deltaX = -rectF.left;
        }
        if (rectF.right < viewWidth && mCanScrollHorizontal) {
            deltaX = viewWidth - rectF.right;
        }
        mMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Each time the texture becomes available, the camera is handed this view again with a new
     * session id and the current channel.
     */
    TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            mSessionId++;

            if (mCamera != null){
                mCamera.setTextureView(Monitor.this, mSessionId,mChannel);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    /**
     * Set on each ACTION_MOVE and read by clampToBounds.
     */
    private boolean mCanScrollVertical = true;
    private boolean mCanScrollHorizontal = true;

    private Camera mCamera;
    /**
     * −1 means no camera is attached. attachCamera acts only while it is −1, and onFling sends PTZ
     * commands only when it is ≥ 0.
     */
    private int mChannel = -1;
    /**
     * Incremented before each setTextureView call; deattachCamera sets it back to 1.
     */
    private int mSessionId;
    private MonitorClickListener mClickListener = null;
    private OnPlaySuccessListener mPlaySuccessListener = null;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Stays true from DOWN until a move beyond 20 px, a pinch, a cancel, or the click itself
     * fires.
     */
    private boolean mPossibleClick = false;
    /**
     * Pointer count of the previous event, and 0 after UP or CANCEL; a change resets the pan
     * origin.
     */
    private int lastPointerCount;

    public boolean mEnableDither = false;

    /**
     * Cleared by setPTZ(false), which stops panning and clicks in onTouch but leaves pinch and
     * fling untouched.
     */
    private boolean mPtzEnabled=true;
    private boolean mGestureEnabled=true;
    private PointF  mDownPoint = new PointF();
    /**
     * Set by onScale, cleared on DOWN and by onFling; it lets onFling skip the fling that ends a
     * pinch.
     */
    private boolean mScaling=false;

    ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Set so that onFling can ignore the fling that ends a pinch back at 1x. A pinch is no
            // click.
            mScaling=true;
            mPossibleClick = false;
            float scale = getScale();
            float scaleNew = detector.getScaleFactor();
            // Zoom only applies when it heads toward a limit not yet reached, and the factor is
            // cut so the result lands exactly on that limit. For example, scale 3.5 with factor
            // 1.5 would give 5.25, so the factor becomes 4/3.5 ≈ 1.143 and the result is 4.
            if ((scale < maxScale && scaleNew > 1.0f)
                    || (scale > minScale && scaleNew < 1.0f)) {
                float requestedFactor = scaleNew;
                if (requestedFactor * scale < minScale) {
                    scaleNew = minScale / scale;
                }
                if (requestedFactor * scale > maxScale) {
                    scaleNew = maxScale / scale;
                }
                // Scaling about the pinch focus keeps that point under the fingers; alignContent
                // then removes gaps before the matrix is applied.
                mMatrix.postScale(scaleNew, scaleNew, detector.getFocusX(), detector.getFocusY());
                alignContent();

                setTransform(mMatrix);
            }
            return true;
        }
    };

    public Monitor(Context context) {
        this(context, null);
    }

    /**
     * Wires the surface listener and both detectors, and routes this view's touches to its own
     * onTouch; the constructor with only a context passes null attributes.
     */
    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setSurfaceTextureListener(mSurfaceTextureListener);

        mScaleDetector = new ScaleGestureDetector(context, mScaleListener);
        this.setOnTouchListener(this);

        mGestureDetector = new GestureDetector(context,this);

    }

    /**
     * Runs once per attachment: a second call is ignored until deattachCamera resets mChannel. It
     * registers for callbacks and hard snapshots, then hands this view over with the next session
     * id.
     */
    public void attachCamera(Camera camera, int channel) {
        if (mChannel == -1) {
            mCamera = camera;
            mCamera.registerIOTCListener(this);
            mCamera.registerHardSnapshot(this, channel);
            mChannel = channel;

            mCamera.setTextureView(this, ++mSessionId,channel);
        }
    }

    public void cleanFrameQueue() {

    }

    /**
     * mCamera is not cleared. Resetting mChannel to −1 is what lets attachCamera run again and
     * stops onFling from sending commands.
     */
    public void deattachCamera() {
        if (mCamera != null) {
            mCamera.unregisterIOTCListener(this);
            mCamera.unregisterHardSnapshot(mChannel);
        }
        mSessionId = 1;
        mChannel = -1;
    }

    @Override
    public void snapshot(String path) {

    }

    public void resetCodec() {

    }

    public void callSurfaceChange() {

    }

    public void enableDither(boolean enable) {

    }

    public void setMaxZoom(float max_zoom) {

    }

    public void setMediaCodecListener(MediaCodecListener mediacodecListener) {

    }

    public void setMonitorBackgroundColor(int backgroundColor) {

    }

    /**
     * Every call notifies the play-success listener, so it may be told more than once for a
     * channel.
     */
    public void receiveFrameData(Camera camera, int sessionChannel, int width, int height, boolean isIFrame) {
        if (mPlaySuccessListener != null) {
            mPlaySuccessListener.onSuccess(sessionChannel);
        }
    }

    public void receiveFrameDataForMediaCodec(final Camera camera, final int sessionChannel, byte[] frameData, int frameSize, int frameNumber, byte[] frameInfo, boolean isIFrame, int codecId) {

    }

    public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm, int frameCount,
                                 int incompleteFrameCount) {

    }

    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    public void SetOnMonitorClickListener(MonitorClickListener onMonitorClickListener) {
        mClickListener = onMonitorClickListener;
    }

    public void setOnPlaySuccessListener(OnPlaySuccessListener playSuccessListener) {
        mPlaySuccessListener = playSuccessListener;
    }

    public void setPTZ(boolean enabled) {
        this.mPtzEnabled = enabled;
    }

    public void HorizontalScrollTouch(View view, MotionEvent event) {

    }

    public void receiveChannelInfo(Camera camera, int sessionChannel, int infoNumber) {

    }

    public void receiveIOCtrlData(Camera camera, int sessionChannel, int ioCtrlType, byte[] data) {
    }

    public void retStartChannel(Camera camera, int sessionChannel, int result) {

    }

    public void retStartListen(Camera camera, int sessionChannel, Boolean ok) {

    }

    public void debugSessionInfo(Camera camera, int resultCode) {

    }

    public void debugChannelInfo(Camera camera, int sessionChannel, int infoNumber) {

    }

    public void debugIOCtrlData(Camera camera, int sessionChannel, int ioCtrlType, int size, byte[] data) {

    }

    /**
     * A non-null detector replaces the built-in one, so this view's own onFling PTZ handling no
     * longer runs. Null disables both the scale and the gesture detector in onTouch.
     */
    public void setOnGestureListener(GestureDetector gestureDetector) {
        if (gestureDetector != null) {
            mGestureDetector = gestureDetector;
            mGestureEnabled=true;
        } else {
            mGestureEnabled = false;
        }
    }
    private GestureDetector mGestureDetector;

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    // 猛滑事件：按方向发送云台命令，1.5 秒后发送停止命令
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings drive PTZ only at exactly 1x. The first fling after a pinch back to 1x is
        // swallowed once by clearing mScaling.
        if (getScale() != 1) {
            Log.i(TAG, "[onFling]-return 1");
        } else if (mScaling && getScale() == 1) {
            mScaling = false;
            Log.i(TAG, "[onFling]-return 2");
        } else {
            Log.i(TAG, "[onFling]-velocityX = " + velocityX + ", velocityY = " + velocityY + ", mAVChannel = " + mChannel);
            // x轴移动的距离
            if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 0) {// 说明手指从右往左移动
                if (mCamera != null && mChannel >= 0) {
                    mCamera.sendIOCtrl(mChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 6, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                }
            } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 0) {
                if (mCamera != null && mChannel >= 0) {
                    mCamera.sendIOCtrl(mChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 3, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                }
            } else if (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 0) {// 说明手指从下往上移动
                if (mCamera != null && mChannel >= 0) {
                    mCamera.sendIOCtrl(mChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 2, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                }
            } else if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 0) {
                if (mCamera != null && mChannel >= 0) {
                    mCamera.sendIOCtrl(mChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 1, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                }
            }

            // The stop command is posted outside the direction chain, so it is sent 1.5 s later
            // even when no direction matched, such as after a 50 px fling.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mCamera != null && mChannel >= 0) {
                        mCamera.sendIOCtrl(mChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 0, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                    }
                }
            }, 1500);
        }
        return false;
    }

    @Override
    public boolean hardSnapshot(String path, long fileMaxSize, int resolutionWidth, int resolutionHeight) {
        return saveImage(path, fileMaxSize, resolutionWidth, resolutionHeight);
    }

    /**
     * Rejects non-positive sizes. Otherwise it draws the current texture into a bitmap of the
     * requested size, rescales it, replaces any existing file, picks a JPEG quality and writes the
     * file. Both bitmaps are recycled in finally on every path.
     */
    private boolean saveImage(String path, long fileMaxSize, int resolutionWidth, int resolutionHeight) {
        long startTime = System.currentTimeMillis();
        float quality = 100;
        if (resolutionWidth <= 0 || resolutionHeight <= 0) {
            Log.e(TAG, "[saveImage]-error, resolutionWidth = " + resolutionWidth + ", resolutionHeight = " + resolutionHeight);
            return false;
        }
        Bitmap destBitmap = null;
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(resolutionWidth, resolutionHeight, Bitmap.Config.RGB_565);
            bitmap = this.getBitmap(bitmap);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();

            // getBitmap fills the bitmap it was given, so the frame usually already matches the
            // requested size and both factors are 1.
            float scaleWidth = (float) resolutionWidth / width;
            float scaleHeight = (float) resolutionHeight / height;

            matrix.postScale(scaleWidth, scaleHeight);

            destBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            File snapshotFile = new File(path);

            if (snapshotFile.exists()) {
                snapshotFile.delete();
            }

            try {
                FileOutputStream snapshotStream = new FileOutputStream(snapshotFile);
                // A non-positive cap falls back to 1,200,000 bytes.
                if (fileMaxSize <= 0) {
                    fileMaxSize = 1200 * 1000;
                }

                // Set quality
                while (true) {
                    // The size estimate is the uncompressed byte count times quality/100, lowered
                    // in steps of 5 down to a floor of 10. For example, a 1920×1080 RGB_565 frame
                    // is 4,147,200 bytes; at quality 30 that gives 1,244,160, which is over the
                    // cap, while at 25 it gives 1,036,800, so the quality is 25.
                    if (destBitmap.getByteCount() * (quality / 100) > fileMaxSize && quality != 10) {
                        quality -= 5;
                        continue;
                    }
                    break;
                }

                destBitmap.compress(Bitmap.CompressFormat.JPEG, (int) quality, snapshotStream);
                snapshotStream.flush();
                snapshotStream.close();
                long endTime = System.currentTimeMillis();
                Log.i(TAG, "saveImage: path = " + path + " spent = " + (endTime - startTime) + " quality = " + quality);
                return true;
            } catch (IOException e) {
                Log.e(TAG, "saveImage error = " + e.toString());
                return false;
            }
        } finally {
            if (destBitmap != null && !destBitmap.isRecycled()) {
                destBitmap.recycle();
            }

            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }


    @SuppressLint("PrivateApi")
    @Override
    public void setTransform(Matrix transform) {
        super.setTransform(transform);
        try {
            Method method = TextureView.class.getDeclaredMethod("applyTransformMatrix");
            method.setAccessible(true);
            method.invoke(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
