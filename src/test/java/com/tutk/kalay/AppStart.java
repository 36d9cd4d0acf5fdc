/*
 * Launches the app's launcher activity under Robolectric and provides the helpers the other tests
 * build on. start brings up the home screen. waitFor polls a condition while driving the main
 * looper. screenshot renders the window to a PNG. stop clears the shared static state. The camera
 * and device lists in InitCamActivity are static, so stop has to run after each test that started
 * the app, or the next test finds the previous one's cameras still there.
 */
package com.tutk.kalay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its host does: the launcher activity, NewMultiViewActivity, under Robolectric,
 * with the stand-ins of stubs/ behind it. Writes a screenshot of the screen it shows and prints its path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static NewMultiViewActivity start() {
        // The MAIN/LAUNCHER intent matches what a launcher sends, so the activity receives the
        // same intent it would on a device.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        NewMultiViewActivity activity = Robolectric.buildActivity(NewMultiViewActivity.class, intent).setup().get();
        // setup runs create, start and resume, and idling afterwards runs whatever those callbacks
        // posted to the main thread before the caller looks at the screen.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Ends what a test started: disconnects the cameras, empties the home screen's lists, resets the SDK. */
    public static void stop() {
        // Each camera is disconnected before the lists are cleared, because after clearing nothing
        // here still holds a reference to reach it.
        for (com.tutk.kalay.camera.MyCamera camera : InitCamActivity.CameraList) {
            camera.disconnect();
        }
        InitCamActivity.CameraList.clear();
        InitCamActivity.DeviceList.clear();
        InitCamActivity.AllChannelArrayList.clear();
        // isRunSoft is static and outlives the activity, so it is reset here for the next start.
        NewMultiViewActivity.isRunSoft = false;
        com.tutk.IOTC.Camera.uninit();
    }

    /** Idles the main looper until the condition holds (camera callbacks arrive on other threads). */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds of wall time, and the condition is checked before any idling,
        // so a condition that already holds returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            // The sleep gives camera threads time to post, and each loop idles the looper first so
            // those posts get delivered.
            Thread.sleep(10);
        }
    }

    public static File screenshot(android.app.Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a window that has not been laid out
        // gives zero, which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory's target folder, and the absolute form is
        // what the test prints.
        File file = new File("target", name).getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    @Test
    public void startsAndShowsTheHomeScreen() throws Exception {
        System.out.println("screenshot: " + screenshot(start(), "app-start.png"));
    }
}
