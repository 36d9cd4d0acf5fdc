/*
 * Walks from the app's start to EditDeviceActivity for one stored device, then through each
 * settings row against the simulated devices. open stores the device, starts the app, opens live
 * view and waits for channel 0 to connect before reopen builds settings; the home, live and
 * settings fields carry the current screens between helpers. row and back act out the
 * start-for-result round trip that Robolectric only records: row checks which screen a click asked
 * for and builds it, and back waits for it to finish and hands its result code and intent to the
 * screen that started it. Values the device holds arrive in replies after a screen is up, so tests
 * wait on the shown text, and many reopen settings to see that the device kept a change.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.kalay.camera.MyCamera;
import com.tutk.kalay.push.TPNSManager;
import com.tutk.kalay.push.TPNSTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import standin.push.PushServer;

/** Device settings from the app's start: home tile, live view, its settings button, then each row of EditDeviceActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * UIDs of the simulated camera and doorbell; the doorbell is added with type 1, and its
     * settings show a ringtone row.
     */
    static final String CAM = "SIMCAM0000000000001A";
    static final String BELL = "SIMBELL000000000002B";

    /**
     * Tests store devices through it and read back what the screens saved.
     */
    private final DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
    private NewMultiViewActivity home;
    private LiveViewActivity live;
    private EditDeviceActivity settings;

    @After
    public void tearDown() {
        AppStart.stop();
    }

    /** Starts the app with one device, taps its tile, and opens settings from its live view. */
    private void open(String uid, String password, int type) throws Exception {
        db.addDevice("Dev", uid, "", "", "admin", password, 3, 0, type);
        home = AppStart.start();
        HomeScreenTest.tap(home.findViewById(R.id.item_image));
        live = Robolectric.buildActivity(LiveViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        final MyCamera camera = InitCamActivity.CameraList.get(0);
        // Settings is opened only once channel 0 is connected, so rows that ask the device have a
        // session to use.
        AppStart.waitFor(() -> camera.isChannelConnected(0));
        reopen();
    }

    /** Opens settings from live view (again). */
    private void reopen() {
        // The intent is peeked, not taken, so it stays queued and back(settings, live) can later
        // take it as the request.
        live.findViewById(R.id.bar_right_imgBtn).performClick();
        settings = Robolectric.buildActivity(EditDeviceActivity.class, shadowOf(live).peekNextStartedActivity()).setup().get();
    }

    /** Clicks a settings row and starts the screen it opens. */
    private <T extends Activity> T row(Activity from, int id, Class<T> screen) {
        from.findViewById(id).performClick();
        // Peeked as well, so back later takes this same intent through getNextStartedActivity as
        // the request.
        Intent started = shadowOf(from).peekNextStartedActivity();
        // Fails early when a row starts some other screen than the one expected.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Waits for the screen to finish and hands its result to the screen that started it. */
    private void back(Activity screen, Activity to) throws Exception {
        // Some screens finish only after the device has answered, so finishing is waited for.
        AppStart.waitFor(screen::isFinishing);
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivity(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void pick(Activity screen, int position) {
        ((ListView) screen.findViewById(R.id.lvTimeZone)).performItemClick(null, position, position);
    }

    @Test
    public void theCameraPictureFromLiveViewIsShown() throws Exception {
        // The picture is written where the settings screen reads the camera's snapshot, under
        // external storage in Thumbnail/<UID>/Snapshot/Snapshot.png.
        File picture = new File(Environment.getExternalStorageDirectory(), "Thumbnail/" + CAM + "/Snapshot/Snapshot.png");
        picture.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        open(CAM, "camera123", 0);
        assertTrue(settings.findViewById(R.id.imgDev).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void thePasswordChangesOnlyWithTheRightOldPasswordAndIsKept() throws Exception {
        open(CAM, "camera123", 0);
        SecurityPasswordActivity screen = row(settings, R.id.layoutPwd, SecurityPasswordActivity.class);
        ((EditText) screen.findViewById(R.id.edtOldPassword)).setText("camera999");
        ((EditText) screen.findViewById(R.id.edtNewPassword)).setText("door2024");
        ((EditText) screen.findViewById(R.id.edtConfirmPassword)).setText("door2024");
        // With the wrong old password, "camera999", a dialog shows the wrong-old-password message.
        screen.findViewById(R.id.btnOK).performClick();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_message);
        assertEquals(screen.getString(R.string.tips_old_password_is_wrong), message.getText().toString());

        ((EditText) screen.findViewById(R.id.edtOldPassword)).setText("camera123");
        final MyCamera camera = InitCamActivity.CameraList.get(0);
        // The session id from before the change; afterwards a new id with channel 0 connected
        // shows a reconnect.
        final int session = camera.getMSID();
        screen.findViewById(R.id.btnOK).performClick();
        back(screen, settings);
        // The new password is stored as the device's View_Password.
        assertEquals("door2024", db.getAllDevices().get(0).View_Password);
        AppStart.waitFor(() -> camera.getMSID() != session && camera.isChannelConnected(0)); // reconnected with the new password
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After a password change, settings ends with result code 5 when left by the back key.
        assertEquals(5, shadowOf(settings).getResultCode());
    }

    @Test
    public void theRecordingModeIsShownAndChangedOnTheDevice() throws Exception {
        open(CAM, "camera123", 0);
        final String[] modes = settings.getResources().getStringArray(R.array.recording_mode_cam);
        // Waits for mode 0 as reported by the device before changing it.
        AppStart.waitFor(() -> text(settings, R.id.tvRecording).equals(modes[0]));
        SetRecModeActivity screen = row(settings, R.id.layoutRecording, SetRecModeActivity.class);
        pick(screen, 2);
        back(screen, settings);
        // The new mode shows as soon as the result comes back, and the reopened settings shows it
        // again once the device answers.
        assertEquals(modes[2], text(settings, R.id.tvRecording));
        reopen();
        AppStart.waitFor(() -> text(settings, R.id.tvRecording).equals(modes[2]));
    }

    @Test
    public void theCurrentNetworkIsShownAndAnotherChosen() throws Exception {
        open(CAM, "camera123", 0);
        // The simulated camera reports "HomeNet"; its network list holds 3 entries, and picking
        // row 1 asks for that network's password in a dialog.
        AppStart.waitFor(() -> text(settings, R.id.text_wifi).equals("HomeNet"));
        ChooseWifiActivity screen = row(settings, R.id.layoutWiFi, ChooseWifiActivity.class);
        assertEquals(3, ((ListView) screen.findViewById(R.id.lvTimeZone)).getCount());
        pick(screen, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtText)).setText("office678");
        dialog.findViewById(R.id.btnOK).performClick();
        back(screen, settings);
        assertEquals("Office", text(settings, R.id.text_wifi));
    }

    @Test
    public void theMotionSensitivityIsChangedFromEventSettings() throws Exception {
        open(CAM, "camera123", 0);
        // The events row becomes usable only after the device has answered, so the test waits
        // until it is enabled.
        AppStart.waitFor(() -> settings.findViewById(R.id.layoutEvent).isEnabled());
        EventSettingsActivity events = row(settings, R.id.layoutEvent, EventSettingsActivity.class);
        String[] options = events.getResources().getStringArray(R.array.motion_detection_ignore);
        // The device starts at sensitivity option 1.
        AppStart.waitFor(() -> text(events, R.id.tvSens).equals(options[1]));

        SensitivityActivity sensitivity = row(events, R.id.layoutSens, SensitivityActivity.class);
        pick(sensitivity, 1); // the level it has: nothing to send
        // No loading overlay shows, since no request went out.
        assertEquals(View.GONE, sensitivity.findViewById(R.id.layout_loading).getVisibility());
        pick(sensitivity, 3);
        back(sensitivity, events);
        assertEquals(options[3], text(events, R.id.tvSens));
        // The back key makes event settings finish and return its result to settings, after which
        // a fresh event settings reads option 3 from the device.
        events.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back(events, settings);

        EventSettingsActivity again = row(settings, R.id.layoutEvent, EventSettingsActivity.class);
        AppStart.waitFor(() -> text(again, R.id.tvSens).equals(options[3]));
    }

    @Test
    public void theDeviceInformationIsShown() throws Exception {
        open(CAM, "camera123", 0);
        // The camera's settings have no ringtone row.
        assertEquals(View.GONE, settings.findViewById(R.id.layoutRingtone).getVisibility());
        DeviceInfoActivity screen = row(settings, R.id.layoutInfo, DeviceInfoActivity.class);
        AppStart.waitFor(() -> text(screen, R.id.txtDevModel).equals("SIM-IPC"));
    }

    @Test
    public void theSdCardIsShownAndFormatted() throws Exception {
        open(CAM, "camera123", 0);
        SDCardInfoActivity screen = row(settings, R.id.layoutSDCardInfo, SDCardInfoActivity.class);
        // Sizes are the simulated card's, in MB; the format is confirmed with the dialog's right
        // button and ends in the success toast.
        AppStart.waitFor(() -> text(screen, R.id.txtTotalCapacity).equals("30436 MB"));
        assertEquals("12870 MB", text(screen, R.id.txtFree));
        screen.findViewById(R.id.layout_format_sdcard).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_right).performClick();
        AppStart.waitFor(() -> screen.getString(R.string.txtFormatSDCardSuccessful).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theInfraredLampModeIsShownAndChanged() throws Exception {
        open(CAM, "camera123", 0);
        // The lamp starts in auto; row 1 then shows light_mode_cam[1], and the reopened settings
        // shows "on" from the device.
        AppStart.waitFor(() -> text(settings, R.id.txtDevLight).equals(settings.getString(R.string.txtAuto)));
        SetLightModeActivity screen = row(settings, R.id.layoutLight, SetLightModeActivity.class);
        pick(screen, 1);
        back(screen, settings);
        String[] modes = settings.getResources().getStringArray(R.array.light_mode_cam);
        assertEquals(modes[1], text(settings, R.id.txtDevLight));
        reopen();
        AppStart.waitFor(() -> text(settings, R.id.txtDevLight).equals(settings.getString(R.string.txtOn)));
    }

    @Test
    public void aDoorbellRingtoneIsPicked() throws Exception {
        open(BELL, "bell12345", 1);
        ToneListActity screen = row(settings, R.id.layoutRingtone, ToneListActity.class);
        pick(screen, 3);
        // Row 3 saves the file name "ring03.wav" under "sound" in the "tone_shpreference"
        // preferences.
        assertEquals("ring03.wav", screen.getSharedPreferences("tone_shpreference", Context.MODE_PRIVATE).getString("sound", ""));
    }

    @Test
    public void theTimeIsSynced() throws Exception {
        open(CAM, "camera123", 0);
        settings.findViewById(R.id.layoutTimeSync).performClick();
        // The syncing text shows at once, and the success text replaces it after the device
        // answers.
        assertEquals(settings.getString(R.string.txtTimeSyncing), text(settings, R.id.text_sync));
        AppStart.waitFor(() -> text(settings, R.id.text_sync).equals(settings.getString(R.string.txtTimeSyncSucceed)));
    }

    @Test
    public void theNotificationSwitchFollowsThePushServer() throws Exception {
        PushServer server = new PushServer(RuntimeEnvironment.getApplication());
        // The property points TPNSTask at the local push server for this test; finally clears it.
        System.setProperty(TPNSTask.URL_BASE_PROPERTY, server.getBaseUrl());
        try {
            // Registers the camera with the push server first, so the switch starts checked.
            new TPNSTask(RuntimeEnvironment.getApplication(), TPNSManager.TPNS_TYPE_MAPPING, CAM).run(); // as adding it did
            open(CAM, "camera123", 0);
            final Switch notification = (Switch) settings.findViewById(R.id.swNotificationMode);
            assertTrue(notification.isChecked());
            // Expected after each click: off, on, then still on, because the server is closed
            // before the third click and the change fails.
            boolean[] expected = {false, true, true};
            for (int i = 0; i < expected.length; i++) {
                if (i == 2) {
                    server.close();
                }
                notification.performClick();
                // Each click shows the loading overlay until the push request ends.
                AppStart.waitFor(() -> settings.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
                assertEquals(expected[i], notification.isChecked());
                // The stored NotificationMode follows the switch: 1 when on, 0 when off.
                assertEquals(expected[i] ? 1 : 0, db.getAllDevices().get(0).NotificationMode);
            }
        } finally {
            System.clearProperty(TPNSTask.URL_BASE_PROPERTY);
            server.close();
        }
    }

    @Test
    public void aDeletedDeviceLeavesTheHomeScreen() throws Exception {
        open(CAM, "camera123", 0);
        MyCamera camera = InitCamActivity.CameraList.get(0);
        // The push request this click starts is still pending when the device is removed.
        settings.findViewById(R.id.swNotificationMode).performClick(); // its push request still pending
        settings.findViewById(R.id.layoutRemove).performClick();
        // Accepting the first dialog shows a confirmation; it must still be the latest dialog at
        // the end.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        back(settings, live);
        ShadowLooper.idleMainLooper(); // the broadcast reaches the home screen
        // Settings is destroyed before 10 s of looper time pass, so the pending push request ends
        // on a closed screen.
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(settings);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertSame(confirm, ShadowDialog.getLatestDialog()); // no late failure dialog on the closed screen
        // false means settings' listener was already gone from the camera.
        assertFalse(camera.unregisterIOTCListener(settings));
        assertTrue(live.isFinishing());
        // The home screen has no tile left, and the database and CameraList are empty.
        assertNull(home.findViewById(R.id.item_image));
        assertTrue(db.getAllDevices().isEmpty());
        assertTrue(InitCamActivity.CameraList.isEmpty());
    }
}
