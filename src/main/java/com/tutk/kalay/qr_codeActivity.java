/*
 * The camera and the preview surface can come up in either order. openCamera starts the preview at
 * once if surfaceCreated has already run, and surfaceCreated starts it if the camera is already
 * open. Each preview frame goes to onPreviewFrame, which decodes its luminance plane. On the first
 * non-empty text it sets uidFound, releases the camera and starts AddDeviceActivity. onPause
 * always releases the camera, and onResume reopens it only while no UID has been found, so
 * returning from AddDeviceActivity does not scan again.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scans a UID QR code (as the home screen shares it) from the phone camera's preview frames with
 * zxing's QR reader. A UID found opens AddDeviceActivity with "SCAN_RESULT"; its result goes back
 * to the caller as it came.
 */
public class qr_codeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Null whenever the camera is closed; the other methods check this before using it.
     */
    Camera camera;
    private Camera.Size previewSize;
    private SurfaceHolder surfaceHolder;
    private boolean surfaceReady = false;
    /**
     * Once set, frames are ignored and onResume no longer opens the camera; the activity finishes
     * when AddDeviceActivity returns.
     */
    private boolean uidFound = false;
    /**
     * One reader serves every frame and is reset after each attempt.
     */
    private QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.qr_code_activity);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.svQRPreview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!uidFound) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    private void openCamera() {
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        // open() gives null when there is no back camera, and throws when it is in use or not
        // permitted.
        if (camera == null) {
            Toast.makeText(this, getText(R.string.txt_permission), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The screen is portrait; the sensor's frames are landscape. QR codes decode in any
        // rotation, so only the preview on screen is turned.
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        // Continuous focus is applied only where supported; otherwise the camera's default focus
        // mode stays.
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // Read back after setParameters; every frame uses it as the buffer's width and height.
        previewSize = camera.getParameters().getPreviewSize();
        // Registered before the preview starts, so frames are delivered from the first one.
        camera.setPreviewCallback(this);
        if (surfaceReady) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before stop and release so no frame is handed over for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Frames come in the default NV21 format, whose first width*height bytes are the luminance
     * plane that PlanarYUVLuminanceSource reads.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (uidFound || data == null || previewSize == null) {
            return;
        }
        String uid = decode(data, previewSize.width, previewSize.height);
        if (uid == null || uid.length() == 0) {
            return;
        }
        // Set before closing, so a frame delivered in the meantime returns at the first check.
        uidFound = true;
        closeCamera();
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", uid);
        // Passes the caller's device type through, 0 when the caller gave none.
        intent.putExtra("dev_tmptype", getIntent().getIntExtra("dev_tmptype", 0));
        intent.setClass(qr_codeActivity.this, AddDeviceActivity.class);
        startActivityForResult(intent, 0);
    }

    private String decode(byte[] data, int width, int height) {
        // The crop is the whole frame at 0,0, and false leaves it unmirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                0, 0, width, height, false);
        try {
            // Surrounding whitespace is trimmed, so " UID123\n" yields "UID123".
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText().trim();
        } catch (ReaderException e) {
            // No QR code in this frame; the next frame is tried.
            return null;
        } finally {
            // Runs after both success and failure, so state from one frame never carries into the
            // next.
            reader.reset();
        }
    }

    /**
     * AddDeviceActivity's result goes back unchanged: LanSerchActivity returns 21 for a duplicated
     * UID, stays open without data, and hands any other data on as the added device.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only one request (code 0) is ever started here, so requestCode needs no check.
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that, after a resume, openCamera waits for surfaceCreated before starting the
        // preview.
        surfaceReady = false;
    }
}
