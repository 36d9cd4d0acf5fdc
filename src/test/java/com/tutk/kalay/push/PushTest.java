/*
 * Runs the push flow on Robolectric. XGPush maps device UIDs at a local PushServer, and its
 * deviceEvent sends an alert and returns how many phones it reached. Replies to mapping requests
 * arrive through httpResponse, because this class registers as TPNSTask's listener. Tests then
 * check the notifications posted, the activities their taps open, and the doorbell call screen
 * that replaces the notification when the app is in front.
 */
package com.tutk.kalay.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.push.xinge.XGPush;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraTest;
import com.tutk.kalay.AppStart;
import com.tutk.kalay.DatabaseManager;
import com.tutk.kalay.InitCamActivity;
import com.tutk.kalay.LiveViewActivity;
import com.tutk.kalay.NewMultiViewActivity;
import com.tutk.kalay.PhoneCallActivity;
import com.tutk.kalay.R;
import com.tutk.kalay.camera.MyCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.security.Permission;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.push.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest implements TPNSTask.ResponseListener {
    static final String CAM = "SIMCAM0000000000001A", BELL = "SIMBELL000000000002B", DVR = "SIMDVR0000000000003C";
    private Application app;
    private PushServer server;
    /**
     * Set by httpResponse and reset by awaitResponse; it holds one reply at a time, so requests
     * are awaited one by one.
     */
    private String response;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new PushServer(app);
        // Points TPNSTask at the local server; tearDown clears the property again.
        System.setProperty(TPNSTask.URL_BASE_PROPERTY, server.getBaseUrl());
        TPNSTask.registResponseListener(this);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(TPNSTask.URL_BASE_PROPERTY);
        server.close();
        AppStart.stop();
    }

    @Override
    public void httpResponse(String response) {
        this.response = response;
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, and idles the main looper each time so callbacks
     * posted there can run; it returns null if no reply came.
     */
    private String awaitResponse() throws InterruptedException {
        response = null;
        for (int i = 0; i < 500 && response == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return response;
    }

    /**
     * Idles the main looper first, so notifications posted from there are counted.
     */
    private NotificationManager nm() {
        shadowOf(Looper.getMainLooper()).idle();
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Maps one UID at a time and checks each reply for both Success and 200 before the next
     * request, because response keeps only the latest reply.
     */
    private void map(String... uids) throws InterruptedException {
        for (String uid : uids) {
            XGPush.mapping(app, uid);
            String reply = awaitResponse();
            assertTrue(reply, reply.contains("Success") && reply.contains("200"));
        }
    }

    @Test
    public void aMappedDeviceEventNotifiesUntilUnmapped() throws Exception {
        new DatabaseManager(app).addDevice("Cam", "UID1", "", "", "admin", "abc123", 3, 0, 0);
        map("UID1");
        // With one mapped phone the event reaches 1 phone and leaves exactly one notification.
        assertEquals(1, server.deviceEvent("UID1", "Motion detected", 1, ""));
        assertEquals(1, shadowOf(nm()).size());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm().getNotificationChannel("PUSH_NOTIFY_ID").getImportance()); // it sounds

        XGPush.unmapping(app, "UID1");
        assertTrue(awaitResponse().contains("Success"));
        // Once unmapped, the phone gets nothing: 0 are reached and the earlier notification
        // remains.
        assertEquals(0, server.deviceEvent("UID1", "Motion detected", 1, ""));
        assertEquals(1, shadowOf(nm()).size());

        XGPush.unmapping(app, "UID1");
        // A second unmapping of the same UID is answered with 404.
        assertTrue(awaitResponse().contains("404"));
    }

    @Test
    public void twoPhonesMappedToADeviceBothGetItsPush() throws Exception {
        for (int phone = 0; phone < 2; phone++) { // each a recent Android: placeholder serial and Wi-Fi address
            // Clearing both the static PUSH_UDID and the saved preferences makes the second pass
            // register as a new phone instead of reusing the first one's id.
            TPNSManager.PUSH_UDID = null;
            app.getSharedPreferences(TPNSManager.PUSH_PRE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
            map("UID1");
        }
        // Two registrations from phones with identical identifiers must still count as two
        // recipients.
        assertEquals(2, server.deviceEvent("UID1", "Motion detected", 1, ""));
    }

    @Test
    public void eachKindIsNotifiedAndItsTapOpensLiveViewOfItsDevice() throws Exception {
        // The chosen tone ring02.mp3 must become the sound of the doorbell notification, which is
        // checked below as the R.raw.ring02 resource URI.
        app.getSharedPreferences("tone_shpreference", Context.MODE_PRIVATE).edit().putString("sound", "ring02.mp3").commit();
        DatabaseManager db = new DatabaseManager(app);
        db.addDevice("Front", CAM, "", "", "admin", "camera123", 3, 0, 0);
        db.addDevice("Bell", BELL, "", "", "admin", "bell12345", 3, 0, 1);
        db.addDevice("Shop", DVR, "", "", "admin", "dvr123456", 3, 0, 2);
        map(CAM, BELL, DVR);
        server.deviceEvent(CAM, "Motion", 1, "");
        server.deviceEvent(BELL, "Ring", 2000, "");
        server.deviceEvent(DVR, "Motion on Yard", 1, "01");

        // Keyed by notification text; the three alerts differ, so three entries mean three
        // separate notifications.
        Map<String, Notification> byAlert = new HashMap<String, Notification>();
        for (Notification n : shadowOf(nm()).getAllNotifications())
            byAlert.put(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), n);
        assertEquals(3, byAlert.size());
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.ring02, byAlert.get("Ring").sound.toString());

        // the first tap starts the app, the next ones reach it in front
        ActivityController<NewMultiViewActivity> home = null;
        // Each pair holds an alert text and the UID whose live view its tap must open; the
        // doorbell comes first, so its tap is the one that starts the app.
        for (String[] tap : new String[][]{{"Ring", BELL}, {"Motion", CAM}, {"Motion on Yard", DVR}}) {
            byAlert.get(tap[0]).contentIntent.send();
            // Robolectric only records the launch made by the pending intent, so the test hands
            // that intent to NewMultiViewActivity itself.
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (home == null)
                home = Robolectric.buildActivity(NewMultiViewActivity.class, intent).setup();
            else
                home.newIntent(intent);
            // The home screen must pass the tap on to LiveViewActivity, with the device's UID in
            // dev_uid.
            Intent live = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
            assertEquals(tap[1], live.getStringExtra("dev_uid"));
        }

        // Exit takes them away (it ends the process: stopped at System.exit)
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException(); }
        });
        try {
            home.get().findViewById(R.id.btnExit).performClick();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        // The exit path must have removed all three notifications.
        assertEquals(0, shadowOf(nm()).size());
    }

    /** The app in front gets a doorbell call: returns the call screen's intent the home screen starts. */
    private Intent ring() throws Exception {
        new DatabaseManager(app).addDevice("Bell", BELL, "", "", "admin", "bell12345", 3, 0, 1);
        map(BELL);
        NewMultiViewActivity home = AppStart.start();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(home); // back from another screen
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        // Sets the running task list so that NewMultiViewActivity is on top; the app must treat
        // itself as in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, NewMultiViewActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        server.deviceEvent(BELL, "Ring", 2000, "");
        // In front, the ring posts no notification; instead the home screen starts
        // PhoneCallActivity, and the null check below makes sure it does so only once.
        assertEquals(0, shadowOf(nm()).size());
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(PhoneCallActivity.class.getName(), call.getComponent().getClassName());
        assertNull(shadowOf(home).getNextStartedActivity()); // once
        return call;
    }

    private static PhoneCallActivity callScreen(Intent call) {
        return Robolectric.buildActivity(PhoneCallActivity.class, call).setup().get();
    }

    /**
     * Clicks, then waits up to 100 polls of 50 ms, about 5 s, idling the looper each time, for the
     * screen to finish; it returns the screen either way, so callers check isFinishing themselves.
     */
    private static PhoneCallActivity press(PhoneCallActivity pca, int button) throws Exception {
        pca.findViewById(button).performClick();
        for (int i = 0; i < 100 && !pca.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return pca;
    }

    @Test
    public void aDoorbellCallInFrontRingsAndItsAnswerOpensLiveViewWithTalkOn() throws Exception {
        app.getSharedPreferences("tone_shpreference", Context.MODE_PRIVATE).edit().putString("sound", "ring01.mp3").commit();
        Uri tone = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.ring_01);
        // The media info for ring_01 lets ShadowMediaPlayer play the tone that ring01.mp3 selects;
        // the create listener captures the player the call screen makes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final MediaPlayer[] ring = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ring[0] = player);

        PhoneCallActivity pca = callScreen(ring());
        assertTrue(ring[0].isPlaying() && ring[0].isLooping());
        press(pca, R.id.ibt_ringon);
        // Answering must release the ring player before LiveViewActivity starts.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring[0]).getState());
        Intent live = shadowOf(pca).getNextStartedActivity();
        assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
        LiveViewActivity lva = Robolectric.buildActivity(LiveViewActivity.class, live).setup().get();
        // A speaker background of btn_lv_talking_h shows that talk starts switched on in the live
        // view opened by an answer.
        assertEquals(R.drawable.btn_lv_talking_h, shadowOf(lva.findViewById(R.id.btn_speaker).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aDoorbellCallEndsWhenAnsweredElsewhereOnHangUpAndWithNoReplyIn10s() throws Exception {
        // The same call intent is reused for three call screens, one for each way a call ends.
        Intent call = ring();
        MyCamera otherPhone = new MyCamera("Bell", BELL, "admin", "bell12345");
        CameraTest.Recorder recorder = new CameraTest.Recorder();
        otherPhone.registerIOTCListener(recorder);
        otherPhone.connect(BELL);
        otherPhone.start(0, "admin", "bell12345");
        // A second MyCamera on the bell sends its call request first, and the test waits for
        // io1794 before this phone tries to answer.
        otherPhone.commandCallReq();
        assertEquals("io1794", recorder.await("io1794"));
        PhoneCallActivity pca = press(callScreen(call), R.id.ibt_ringon);
        // Answering after another phone must show txt_SomeoneResponded and open no live view.
        assertEquals(app.getString(R.string.txt_SomeoneResponded), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pca).getNextStartedActivity());
        otherPhone.disconnect();

        assertTrue(press(callScreen(call), R.id.ibt_ringoff).isFinishing());
        // Hanging up must clear bIsOnCall on the first camera in InitCamActivity.CameraList.
        assertFalse(InitCamActivity.CameraList.get(0).bIsOnCall);

        InitCamActivity.DeviceList.get(0).View_Password = "changed"; // the bell no longer lets the call request through
        pca = callScreen(call);
        pca.findViewById(R.id.ibt_ringon).performClick();
        // Advances the main looper's clock by 10 s and runs the tasks that fall due, so the reply
        // timeout fires without real waiting.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(pca.isFinishing());
        assertEquals(app.getString(R.string.txtTimeout), ShadowToast.getTextOfLatestToast());
    }
}
