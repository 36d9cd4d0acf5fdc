/*
 * Opens live view the way a user does: a device row is seeded, AppStart.start() builds home, the
 * first tile is tapped and the started intent is built with Robolectric's activity controller.
 * Each test then plays video and checks a control against the app's views, the database, or the
 * simulated device's own fields read through SimDevice.find. Camera work runs on other threads, so
 * waitFor polls a condition while it advances the main looper instead of asserting at once. setUp
 * registers a decoder that accepts large frames before each test, and tearDown stops the app.
 * startLive sets controller and live, which view, click and shows read.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraTest;
import com.tutk.IOTC.SimDevice;
import com.tutk.kalay.camera.MyCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The live view jobs, each from the home screen's tile (the doorbell from its call notification), against the simulated devices. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

    /**
     * The same simulated camera UID as HomeScreenTest.CAM.
     */
    static final String CAM = "SIMCAM0000000000001A";
    /**
     * Both stay null until startLive runs, so every test opens live view before it uses them.
     */
    private ActivityController<LiveViewActivity> controller;
    private LiveViewActivity live;

    /**
     * The registered codec's callback moves the input position to its limit and writes no output,
     * so each frame is accepted without being decoded.
     */
    @Before
    public void setUp() {
        // The phone's H.264 decoder (Robolectric's default codec takes only 512-byte input buffers).
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> in.position(in.limit())));
    }

    @After
    public void tearDown() {
        AppStart.stop();
    }

    /**
     * Checks the condition, then sleeps 50 ms of real time so background threads run and idles 50
     * ms of main-looper time so posted UI work runs, for up to 200 rounds (about 10 seconds); a
     * condition still false fails the final assert, and exceptions from the callable propagate.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.call());
    }

    /**
     * An unchecked cast: a view of another type gives a ClassCastException where the caller
     * assigns the result.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) live.findViewById(id);
    }

    /**
     * Idles the main looper after the click so work the click posted has run before the next step.
     */
    private void click(int id) {
        live.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * True when the connection status button shows the given string resource.
     */
    private boolean shows(int state) {
        return ((Button) view(R.id.btn_ConnectionStatus)).getText().toString().equals(live.getString(state));
    }

    /**
     * The latest dialog created, which is not necessarily the one on screen.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the new row's id, which the debug test needs to update the row's mode; type 1 is
     * used for the doorbell and 0 for the camera.
     */
    private static long addDevice(String uid, String password, int type) {
        return new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Front", uid, "", "", "admin", password, 3, 0, type);
    }

    /**
     * Reads the first row afresh on each call, so polled conditions see updates.
     */
    private static DeviceInfo stored() {
        return new DatabaseManager(RuntimeEnvironment.getApplication()).getAllDevices().get(0);
    }

    /** The home screen with the device, a tap on its tile: live view opens. */
    private void openLive(String uid, String password) {
        addDevice(uid, password, 0);
        openLive();
    }

    /**
     * Uses rows already seeded; findViewById returns the first item_image in the tree, which is
     * the first tile.
     */
    private void openLive() {
        NewMultiViewActivity home = AppStart.start();
        HomeScreenTest.tap(home.findViewById(R.id.item_image));
        startLive(shadowOf(home).getNextStartedActivity());
    }

    private void startLive(Intent intent) {
        assertEquals(LiveViewActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(LiveViewActivity.class, intent).setup();
        live = controller.get();
    }

    /** A tap on the play overlay: the first frame enables the controls, the decoder then shows the picture. */
    private void play() throws Exception {
        waitFor(() -> shows(R.string.connstus_connected));
        // rl_online is the play overlay; the sound and full-screen buttons turn enabled only once
        // the first frame arrives.
        click(R.id.rl_online);
        waitFor(() -> view(R.id.btn_sound).isEnabled() && view(R.id.btn_FullScreen_Hard).isEnabled());
    }

    /**
     * The resource id the view's background was created from, or 0 if it did not come from a
     * resource.
     */
    private static int resId(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void tapToPlayStartsVideoEnablesControlsAndSyncsQualityAndAudioFormat() throws Exception {
        openLive(CAM, "camera123");
        // Before playing, the play overlay is visible and the snapshot button disabled.
        assertEquals(View.VISIBLE, view(R.id.play_img).getVisibility());
        assertFalse(view(R.id.button_snapshot).isEnabled());
        play();
        assertEquals(View.GONE, view(R.id.rl_online).getVisibility());
        for (int id : new int[]{R.id.btn_speaker, R.id.button_recording, R.id.button_snapshot, R.id.button_QVGA, R.id.btn_eventlist}) {
            assertTrue(view(id).isEnabled());
        }
        // 803: the device's quality (3) is highlighted; 811: its audio format is stored and given to the camera.
        waitFor(() -> ((Button) view(R.id.btnMID)).getCurrentTextColor() == live.getResources().getColor(R.color.bg_hightlight));
        waitFor(() -> stored().AudioFormat == 0x8A);
        assertEquals(0x8A, InitCamActivity.CameraList.get(0).getAudioInputCodecId(0));
    }

    @Test
    public void lostLinkIsShownAndATapReconnects() throws Exception {
        openLive(CAM, "camera123");
        play();
        // The link drops: the device side closes the session; both reports reach the screen.
        CameraTest.Recorder recorder = new CameraTest.Recorder();
        // The recorder sees each report the camera sends, so the test can wait for the session to
        // close.
        InitCamActivity.CameraList.get(0).registerIOTCListener(recorder);
        // Closing the session by its id through the device-side API simulates the dropped link.
        com.tutk.IOTC.IOTCAPIs.IOTC_Session_Close(InitCamActivity.CameraList.get(0).getMSID());
        assertEquals("c0:3", recorder.await("c0:3"));
        waitFor(() -> shows(R.string.connstus_disconnect));
        ShadowLooper.idleMainLooper();
        assertFalse(view(R.id.btn_sound).isEnabled());
        // The watcher records every status text shown after this point, so its first entry shows
        // that connecting appears before connected after the tap.
        final List<String> states = new ArrayList<String>();
        ((TextView) view(R.id.btn_ConnectionStatus)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { states.add(s.toString()); }
        });
        click(R.id.rl_online);
        waitFor(() -> shows(R.string.connstus_connected));
        assertEquals(live.getString(R.string.connstus_connecting), states.get(0));
    }

    @Test
    public void qualityButtonsSetTheStream() throws Exception {
        openLive(CAM, "camera123");
        play();
        // The quality button opens the panel; MAX sets the device's stream quality to 1 and MIN to
        // 5.
        click(R.id.button_QVGA);
        assertEquals(View.VISIBLE, view(R.id.video_quality_Layout).getVisibility());
        click(R.id.btnMAX);
        waitFor(() -> ((Button) view(R.id.btnMAX)).getCurrentTextColor() == live.getResources().getColor(R.color.bg_hightlight));
        assertEquals(1, SimDevice.find(CAM).quality[0]);
        click(R.id.btnMIN);
        waitFor(() -> SimDevice.find(CAM).quality[0] == 5);
    }

    @Test
    public void flipAndMirrorFollowTheDevicesMode() throws Exception {
        openLive(CAM, "camera123");
        play();
        // Flip puts the device in mode 1; the test waits for the activity's own videoMode to read
        // 1 as well, so the mirror tap starts from the flipped state and leads to mode 3.
        click(R.id.button_up_down);
        waitFor(() -> SimDevice.find(CAM).videoMode[0] == 1);
        // 881 accepted, 883 read back: mirroring the flipped picture then asks for mode 3.
        waitFor(() -> (int) ReflectionHelpers.getField(live, "videoMode") == 1);
        click(R.id.button_left_right);
        waitFor(() -> SimDevice.find(CAM).videoMode[0] == 3);
    }

    @Test
    public void listenPlaysTheDevicesSound() throws Exception {
        openLive(CAM, "camera123");
        play();
        click(R.id.btn_sound);
        // The listen button's background turns to the active drawable and the button stays
        // enabled.
        waitFor(() -> resId(view(R.id.btn_sound)) == R.drawable.btn_tb_sound_h);
        assertTrue(view(R.id.btn_sound).isEnabled());
    }

    @Test
    public void talkAsksForTheMicrophoneFirst() throws Exception {
        openLive(CAM, "camera123");
        play();
        // Without the microphone permission the first tap only asks for it and leaves talk off;
        // after the grant a second tap turns talking on.
        click(R.id.btn_speaker);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(live).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(R.drawable.btn_call_on_switch, resId(view(R.id.btn_speaker)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.btn_speaker);
        waitFor(() -> resId(view(R.id.btn_speaker)) == R.drawable.btn_lv_talking_h);
    }

    @Test
    public void recordingNeedsFreeStorageAndWritesTheVideoWithItsThumbnail() throws Exception {
        openLive(CAM, "camera123");
        play();
        // With no storage stats registered the recording refuses with the low-space toast; half
        // the blocks are then registered as free.
        click(R.id.button_recording);
        assertEquals(live.getString(R.string.recording_tips_size), ShadowToast.getTextOfLatestToast());
        File external = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(external, 1 << 20, 1 << 19, 1 << 19);
        // No record folder can be made: the recording does not start and the controls come back.
        File blocked = new File(external, "Record");
        // A plain file named Record blocks making the record folder, so the recording fails and
        // the start icon and snapshot button come back.
        assertTrue(blocked.createNewFile());
        click(R.id.button_recording);
        waitFor(() -> resId(view(R.id.button_recording)) == R.drawable.btn_recording_switch_start && view(R.id.button_snapshot).isEnabled());
        assertTrue(blocked.delete());
        click(R.id.button_recording);
        waitFor(() -> view(R.id.layoutRecording).getVisibility() == View.VISIBLE);
        // The recording and its thumbnail, the same name with png.
        final String[] files = new File(external, "Record/" + CAM + "/CH1").list();
        java.util.Arrays.sort(files);
        assertEquals(2, files.length);
        assertTrue(files[0].endsWith(".mp4"));
        assertEquals(files[0].replace("mp4", "png"), files[1]);
        // The timer counts wall-clock seconds (it stops the recording at 3 minutes); here a second tap stops it.
        waitFor(() -> ((TextView) view(R.id.tvRecording)).getText().toString().equals("00:01"));
        click(R.id.button_recording);
        assertEquals(View.GONE, view(R.id.layoutRecording).getVisibility());
        assertEquals(live.getString(R.string.live_record_end), ((TextView) view(R.id.recording_tip)).getText().toString());
        // After the stop, the test waits until the finished file holds more than 1000 bytes.
        waitFor(() -> new File(external, "Record/" + CAM + "/CH1/" + files[0]).length() > 1000);
    }

    @Test
    public void recordingStopsItselfAtThreeMinutes() throws Exception {
        openLive(CAM, "camera123");
        play();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        click(R.id.button_recording);
        waitFor(() -> view(R.id.layoutRecording).getVisibility() == View.VISIBLE);
        // The timer counts wall-clock time: it is put at 2:59, and the next second ends the recording.
        ReflectionHelpers.setField(ReflectionHelpers.getField(live, "recordTimer"), "countTime", 179000L);
        waitFor(() -> view(R.id.layoutRecording).getVisibility() == View.GONE);
        assertEquals("03:00", ((TextView) view(R.id.tvRecording)).getText().toString());
    }

    /** The phone's media scanner: it reports each file scanned. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener listener) {
            for (String path : paths) {
                listener.onScanCompleted(path, null);
            }
        }
    }

    @Test
    @Config(shadows = MediaScanner.class)
    public void snapshotIsSavedAndTheTipShown() throws Exception {
        openLive(CAM, "camera123");
        play();
        // The snapshot is saved only with external storage in the mounted state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(R.id.button_snapshot);
        waitFor(() -> ((TextView) view(R.id.recording_tip)).getText().toString().equals(live.getString(R.string.tips_snapshot_ok)));
        // A single non-empty file lands in Snapshot/<uid>/CH1.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Snapshot/" + CAM + "/CH1").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 0);
    }

    @Test
    public void fullScreenInLandscapeTogglesTheBarsOnATap() throws Exception {
        openLive(CAM, "camera123");
        play();
        click(R.id.btn_FullScreen_Hard);
        // The app only asks for landscape; setQualifiers and configurationChange deliver the
        // rotation that the request brings on a phone.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(live.getResources().getConfiguration()));
        View bar = view(R.id.toolbar_layout);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        View monitor = view(R.id.hardMonitor);
        // Each tap on the monitor swaps the bar between visible and invisible.
        monitor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        monitor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, bar.getVisibility());
        monitor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        monitor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void renameStoresTheNewName() throws Exception {
        openLive(CAM, "camera123");
        play();
        // Tapping the title opens the rename dialog; OK updates both the title and the stored
        // nickname.
        click(R.id.bar_text);
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.edtText)).setText("Garage");
        dialog.findViewById(R.id.btnOK).performClick();
        assertEquals("Garage", ((TextView) view(R.id.bar_text)).getText().toString());
        assertEquals("Garage", stored().NickName);
    }

    @Test
    public void aWrongPasswordIsAskedForAndAWeakOneMustBeChangedBeforeLive() throws Exception {
        // The stored password is wrong, so the status shows wrong password and a tap on the
        // overlay asks for it instead of playing.
        openLive("SIMWEAK000000000005E", "wrong1234");
        waitFor(() -> shows(R.string.connstus_wrong_password));
        click(R.id.rl_online);
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.edtText)).setText("888888");
        // The password typed into the dialog is stored and used to reconnect.
        dialog.findViewById(R.id.btnOK).performClick();
        waitFor(() -> shows(R.string.connstus_connected));
        assertEquals("888888", stored().View_Password);
        // Tap to play: the camera's weak password is to be changed first (819).
        click(R.id.rl_online);
        dialog().findViewById(R.id.btn_dialog_ok).performClick();
        Dialog form = dialog();
        ((EditText) form.findViewById(R.id.edtOldPassword)).setText("888888");
        ((EditText) form.findViewById(R.id.edtNewPassword)).setText("abc12345");
        ((EditText) form.findViewById(R.id.edtConfirmPassword)).setText("abc12345");
        form.findViewById(R.id.btnOK).performClick();
        // The change is done once the latest dialog is a Custom_Ok_Dialog; closing it lets play go
        // on until the controls are enabled.
        waitFor(() -> dialog() instanceof Custom_Ok_Dialog);
        assertEquals("abc12345", stored().View_Password);
        dialog().findViewById(R.id.btnSingle).performClick();
        waitFor(() -> view(R.id.btn_sound).isEnabled());
    }

    @Test
    public void eventListAndSettingsButtonsOpenTheirScreens() throws Exception {
        openLive(CAM, "camera123");
        play();
        click(R.id.btn_eventlist);
        // The event list is started for a result with the camera's UID.
        Intent events = shadowOf(live).getNextStartedActivityForResult().intent;
        assertEquals(EventListActivity.class.getName(), events.getComponent().getClassName());
        assertEquals(CAM, events.getStringExtra("dev_uid"));
        click(R.id.bar_right_imgBtn);
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(live).getNextStartedActivityForResult();
        assertEquals(EditDeviceActivity.class.getName(), settings.intent.getComponent().getClassName());
        // The device was removed in the settings: live view closes.
        shadowOf(live).receiveResult(settings.intent, 1, null);
        assertTrue(live.isFinishing());
    }

    @Test
    public void debugModeShowsTheSessionPanel() throws Exception {
        long id = addDevice(CAM, "camera123", 0);
        // Gives the row the mode that makes live view show its session panel, before the screens
        // are opened.
        new DatabaseManager(RuntimeEnvironment.getApplication()).updateDeviceModeByDBID(id, CAM, 1, 0);
        openLive();
        play();
        waitFor(() -> view(R.id.pnlCameraInfo).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) view(R.id.txtConnectionMode)).getText().toString().startsWith(live.getString(R.string.connmode_lan)));
    }

    @Test
    public void pauseSavesTheThumbnailShownOnThePlayOverlay() throws Exception {
        openLive(CAM, "camera123");
        play();
        // Pausing writes the thumbnail file; resuming shows it on the play overlay and hides the
        // background image.
        controller.pause();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Thumbnail/" + CAM + "/Snapshot/Snapshot.png").length() > 0);
        controller.resume();
        assertEquals(View.VISIBLE, view(R.id.item_first_image).getVisibility());
        assertEquals(View.GONE, view(R.id.item_bg_image).getVisibility());
    }

    @Test
    public void withoutAHardwareDecoderLiveFallsBackToSoftware() throws Exception {
        // clearCodecs also drops the decoder setUp registered, so no hardware decoder exists.
        ShadowMediaCodec.clearCodecs();
        openLive(CAM, "camera123");
        waitFor(() -> shows(R.string.connstus_connected));
        click(R.id.rl_online);
        // Live view switches to the software monitor and records the codec as unavailable in the
        // CodecSettings preferences.
        waitFor(() -> NewMultiViewActivity.isRunSoft && view(R.id.softMonitorLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.hardMonitorLayout).getVisibility());
        assertTrue(live.getSharedPreferences("CodecSettings", 0).getBoolean("unavailable", false));
        // The software show reports the frame's size, so a quality pick reaches the device.
        waitFor(() -> (int) ReflectionHelpers.getField(live, "mCurrentVideoWidth") == 640);
        click(R.id.button_QVGA);
        click(R.id.btnMAX);
        waitFor(() -> SimDevice.find(CAM).quality[0] == 1);
    }

    @Test
    public void afterThirtyMinutesLiveAsksWhetherToContinue() throws Exception {
        openLive(CAM, "camera123");
        play();
        // After 30 minutes of main-looper time the continue prompt appears; its right button keeps
        // live view open.
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        Dialog first = dialog();
        first.findViewById(R.id.btn_dialog_right).performClick();
        assertFalse(live.isFinishing());
        // Yes: live goes on and asks again 30 minutes later; No: it closes.
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        // Another 30 minutes brings a new prompt, not the first one; its left button closes live
        // view.
        assertTrue(dialog() != first && dialog().isShowing());
        dialog().findViewById(R.id.btn_dialog_left).performClick();
        assertTrue(live.isFinishing());
    }

    @Test
    public void voiceCommandsTurnTheCamera() throws Exception {
        openLive(CAM, "camera123");
        play();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.btn_speaker);
        waitFor(() -> resId(view(R.id.btn_speaker)) == R.drawable.btn_lv_talking_h);
        // A long press on talk ends the talk and opens the speech panel.
        view(R.id.btn_speaker).performLongClick();
        assertEquals(View.VISIBLE, view(R.id.layout_speech).getVisibility());
        assertEquals(R.drawable.btn_call_on_switch, resId(view(R.id.btn_speaker)));
        // The system property sets the words the speech input hears; the first set makes the
        // camera get a PTZ command whose first value is 3.
        System.setProperty("iflytek.words", "向左");
        waitFor(() -> SimDevice.find(CAM).lastPtz != null);
        assertEquals(3, SimDevice.find(CAM).lastPtz[0]);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the spoken confirmation, then it listens again
        // This word set closes the speech panel; a new long press then listens again, and the next
        // words give command value 6.
        System.setProperty("iflytek.words", "结束");
        waitFor(() -> view(R.id.layout_speech).getVisibility() == View.GONE);
        // A new long press listens anew.
        view(R.id.btn_speaker).performLongClick();
        System.setProperty("iflytek.words", "向右");
        waitFor(() -> SimDevice.find(CAM).lastPtz[0] == 6);
    }

    @Test
    public void aDoorbellCallOpensWithListenAndTalkOn() throws Exception {
        addDevice("SIMBELL000000000002B", "bell12345", 1);
        // Home is built directly with the controller instead of through AppStart, and the test
        // waits for the doorbell's channel to connect.
        ActivityController<NewMultiViewActivity> home = Robolectric.buildActivity(NewMultiViewActivity.class).setup();
        waitFor(() -> InitCamActivity.CameraList.get(0).isChannelConnected(0));
        // The user taps the doorbell's call notification while the app runs.
        home.newIntent(new Intent().putExtra("dev_uid", "SIMBELL000000000002B").putExtra("event_type", "2000"));
        startLive(shadowOf(home.get()).getNextStartedActivity());
        // A call opens with both listen and talk already on, with no taps.
        waitFor(() -> resId(view(R.id.btn_sound)) == R.drawable.btn_tb_sound_h && resId(view(R.id.btn_speaker)) == R.drawable.btn_lv_talking_h);
    }
}
