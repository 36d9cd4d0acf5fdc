/*
 * Drives a simulated DVR through the app from the home screen. setUp stores the DVR and four
 * channels, openGrid taps the DVR tile to reach the channel grid, and live views are built from
 * the intents that grid taps start. Frames and connection callbacks arrive on other threads, so
 * await alternates sleeping with advancing the main looper and its clock until a condition holds.
 * tearDown disconnects the cameras, clears the static lists and drops the device file property, so
 * each test starts from the database alone.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraTest;
import com.tutk.IOTC.NewMediaCodecMonitor;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The DVR from the app's start: the channel grid, its empty slots, and the DVR live view. */
@RunWith(RobolectricTestRunner.class)
public class DvrTest {

    /**
     * The DVR's UID is shared by the database rows, the simulated device file and the snapshot and
     * record folder paths.
     */
    static final String DVR = "SIMDVR0000000000003C";

    @Before
    public void setUp() {
        // The decoder for video/avc only moves each input buffer's position to its limit, so every
        // frame counts as consumed without producing output.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> in.position(in.limit())));
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        // The DVR is stored with password dvr123456 and type 2, the last argument, which
        // DatabaseManagerTest reads back as Type.
        db.addDevice("Shop", DVR, "", "", "admin", "dvr123456", 3, 0, 2);
        String[] names = {"Door", "Yard", "Garage", "Hall"};
        for (int i = 0; i < names.length; i++) {
            // Monitor indexes 0 and 1 put Door and Yard in the first two slots. Garage gets -1 and
            // has no slot, leaving slot 2 empty. Hall's 5 is placed on the grid's second page,
            // which the "1/2" check relies on.
            db.addChannel(DVR, names[i], i, new int[]{0, 1, -1, 5}[i]);
        }
    }

    @After
    public void tearDown() {
        // Clearing the property keeps a device file from simDvr out of the next test.
        AppStart.stop();
        System.clearProperty(SimDevice.DEVICES_PROPERTY);
    }

    /** The simulated DVR with other settings (dev.1.<line>). */
    static void simDvr(String lines) throws Exception {
        File devices = File.createTempFile("devices", ".properties");
        // The file always declares device 1 with the DVR's UID, type 2 and four channels. The
        // caller's text gets only a leading "dev.1.", so any further line must carry that prefix
        // itself, as in "password=dvr123456\ndev.1.online=false".
        Files.write(devices.toPath(), ("dev.1.uid=" + DVR + "\ndev.1.type=2\ndev.1.channels=4\ndev.1." + lines).getBytes());
        // SimDevice finds the file through this property; the tests call simDvr before opening the
        // grid.
        System.setProperty(SimDevice.DEVICES_PROPERTY, devices.getPath());
    }

    /** Runs the main looper (its clock too, for delayed posts) until the condition holds. */
    static void await(Callable<Boolean> done) throws Exception {
        // There are at most 200 rounds of 50 ms sleep plus 20 ms of looper clock, so roughly ten
        // seconds of wall time pass before the final check fails.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            // Advancing the looper clock by 20 ms also runs work posted with a delay, which plain
            // idling would leave waiting.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // The condition is checked once more, so a timeout fails as an assertion instead of
        // returning quietly.
        assertTrue(done.call());
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** A tap on a view of the grid's page: the activity it starts. */
    static Intent tap(Activity grid, int id) {
        // The slots live in the current page's fragment view, not in the activity's own layout, so
        // the tap goes through page.
        page(grid).getView().findViewById(id).performClick();
        // Robolectric records started activities instead of launching them; the intent is returned
        // so the test can build the target itself.
        return shadowOf(grid).getNextStartedActivity();
    }

    /** Home screen, a tap on the DVR tile: the channel grid. */
    static ActivityController<ChannelViewActivity> openGrid() {
        NewMultiViewActivity home = AppStart.start();
        // Tile 0 is the DVR, the only device stored in setUp.
        HomeScreenTest.tap(HomeScreenTest.tile(home, 0).findViewById(R.id.item_image));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ChannelViewActivity.class.getName(), intent.getComponent().getClassName());
        // The grid is built from the home screen's own intent, so it receives exactly the extras
        // the app put in.
        return Robolectric.buildActivity(ChannelViewActivity.class, intent).setup();
    }

    static Fragment page(Activity grid) {
        ViewPager pager = (ViewPager) grid.findViewById(R.id.vpChannelPager);
        // instantiateItem returns the adapter's fragment for the current page, which gives the
        // test the fragment whose view is on screen.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /** The DVR live view of the given intent, once its first frame has arrived. */
    static DvrLiveViewActivity live(Intent intent) throws Exception {
        return showing(Robolectric.buildActivity(DvrLiveViewActivity.class, intent).setup().get());
    }

    /** Robolectric never makes a video surface available: the monitor of the layout gets one here. */
    static DvrLiveViewActivity showing(final DvrLiveViewActivity live) throws Exception {
        final NewMediaCodecMonitor monitor = (NewMediaCodecMonitor) live.findViewById(R.id.hardMonitor);
        // A SurfaceTexture with texture name 0 gives the monitor a surface. Calling its listener
        // directly does what the system would do on a display, with a 640 by 480 size.
        monitor.setSurfaceTexture(new SurfaceTexture(0));
        monitor.getSurfaceTextureListener().onSurfaceTextureAvailable(monitor.getSurfaceTexture(), 640, 480);
        // The view counts as showing once snapshot is enabled and the monitor reports a video
        // width, meaning a frame has been decoded.
        await(() -> live.findViewById(R.id.button_snapshot).isEnabled() && monitor.getVideoWidth() > 0);
        return live;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int background(Activity activity, int id) {
        // Backgrounds are compared by the drawable resource they were created from, since drawable
        // objects do not compare by value.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** The slots' placeholder pictures go once their channel's video plays. */
    static void assertPlays(Activity grid, int... slots) throws Exception {
        final View page = page(grid).getView();
        // Slot n's placeholder is image_n, and each slot is awaited in turn.
        final int[] images = {R.id.image_0, R.id.image_1, R.id.image_2, R.id.image_3};
        for (final int slot : slots) {
            await(() -> page.findViewById(images[slot]).getVisibility() == View.GONE);
        }
    }

    @Test
    public void gridPlaysThePlacedChannelsAndATileOpensItsLiveView() throws Exception {
        ActivityController<ChannelViewActivity> controller = openGrid();
        ChannelViewActivity grid = controller.get();
        // Slots 0 and 1 hold Door and Yard, so both must start playing.
        assertPlays(grid, 0, 1);
        assertEquals("Yard", ((TextView) page(grid).getView().findViewById(R.id.channel_name1)).getText().toString());
        // Slot 2 holds no channel, so its monitor view is hidden.
        assertEquals(View.GONE, page(grid).getView().findViewById(R.id.mv_monitor_2).getVisibility());
        assertEquals("1/2", text(grid, R.id.txtChannelPage));

        Intent intent = tap(grid, R.id.mv_monitor_1);
        // The grid is paused before the live view is built, as on a device, and that pause stops
        // the grid's channel 0 stream.
        controller.pause();
        DvrLiveViewActivity live = live(intent);
        assertEquals("Yard", text(live, R.id.bar_text));
        // Back finishes the live view, and its result code is handed to the grid the way
        // onActivityResult would receive it.
        live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(live.isFinishing());
        shadowOf(grid).receiveResult(intent, shadowOf(live).getResultCode(), null);
        // The grid's pause stopped channel 0 (the live view showed channel 1): its frames come again.
        final boolean[] shown = {false};
        // This listener marks only frames of channel 0, the stream the grid's pause stopped, so
        // the await proves resume restarts it.
        InitCamActivity.CameraList.get(0).registerVideoDataListeners((c, ch, d, i, ts, b) -> shown[0] |= ch == 0);
        controller.resume();
        await(() -> shown[0]);
        // left, the grid's pages no longer listen to the camera
        controller.pause().stop().destroy();
        // The camera's listeners are read by reflection from mIOTCListeners; a ChannelFragment
        // left there would keep getting callbacks after its screen is gone.
        for (Object listener : (List<?>) ReflectionHelpers.getField(InitCamActivity.CameraList.get(0), "mIOTCListeners")) {
            assertFalse(listener instanceof ChannelFragment);
        }
    }

    @Test
    public void anEmptySlotIsFilledWithThePickedChannel() throws Exception {
        ActivityController<ChannelViewActivity> controller = openGrid();
        ChannelViewActivity grid = controller.get();
        // The empty slot's place button starts SelectChannelActivity, and the grid is paused as it
        // would be behind that screen.
        Intent intent = tap(grid, R.id.btn_monitor_place_3);
        controller.pause();
        Activity select = Robolectric.buildActivity(SelectChannelActivity.class, intent).setup().get();
        ((ListView) select.findViewById(R.id.lvTimeZone)).performItemClick(null, 2, 2);
        // Handing the result intent back to the grid makes it place the picked channel in the slot
        // that was tapped.
        shadowOf(grid).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        controller.resume();

        // Slot 2 must start playing once Garage is placed in it.
        assertPlays(grid, 2);
        assertEquals("Garage", ((TextView) page(grid).getView().findViewById(R.id.channel_name2)).getText().toString());
    }

    @Test
    public void liveViewSwitchesChannelAndRunsItsControls() throws Exception {
        // With RECORD_AUDIO granted, the speaker button goes ahead without asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        final File ext = Environment.getExternalStorageDirectory();
        // These stats give the free-space check enough room for snapshots and recordings, and the
        // mounted state lets the app write to external storage.
        ShadowStatFs.registerStats(ext, 200000, 200000, 200000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final DvrLiveViewActivity live = live(tap(openGrid().get(), R.id.mv_monitor_0));

        click(live, R.id.bar_right_imgBtn);
        ((LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(2).performClick();
        await(() -> "Garage".equals(text(live, R.id.bar_text)));
        // A channel switch starts a new stream, so the surface is handed over again and the test
        // waits for that stream's first frame.
        showing(live);
        click(live, R.id.btn_sound);
        await(() -> background(live, R.id.btn_sound) == R.drawable.btn_tb_sound_h);
        click(live, R.id.btn_speaker);
        await(() -> background(live, R.id.btn_speaker) == R.drawable.btn_lv_talking_h);

        click(live, R.id.button_snapshot);
        await(() -> live.getText(R.string.tips_snapshot_ok).toString().equals(text(live, R.id.recording_tip)));
        // The snapshot for channel index 2 lands in folder CH3, so these folders count channels
        // from 1.
        assertEquals(1, new File(ext, "Snapshot/" + DVR + "/CH3").list().length);
        click(live, R.id.button_recording);
        await(() -> live.findViewById(R.id.layoutRecording).getVisibility() == View.VISIBLE);
        final File records = new File(ext, "Record/" + DVR + "/CH3");
        await(() -> {
            File[] mp4 = records.listFiles((dir, name) -> name.endsWith(".mp4"));
            // The recording counts as written once exactly one mp4 exists and it exceeds 10000
            // bytes; only then does the second click stop it.
            return mp4 != null && mp4.length == 1 && mp4[0].length() > 10000;
        });
        click(live, R.id.button_recording);

        // QVGA opens the quality choices, and MIN turns the highlight colour once that choice is
        // applied.
        click(live, R.id.button_QVGA);
        click(live, R.id.btnMIN);
        final int highlight = live.getResources().getColor(R.color.bg_hightlight);
        await(() -> ((TextView) live.findViewById(R.id.btnMIN)).getCurrentTextColor() == highlight);

        click(live, R.id.bar_text);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.edtText)).setText("Porch");
        rename.findViewById(R.id.btnOK).performClick();
        await(() -> "Porch".equals(text(live, R.id.bar_text)));
        // The new name is written to the database, so the channel at list index 2 reads back as
        // Porch.
        assertEquals("Porch", new DatabaseManager(live).getChannelsByUID(DVR).get(2).ChannelName);

        click(live, R.id.btn_eventlist);
        Intent events = shadowOf(live).getNextStartedActivity();
        // The event list opens for channel 2, the one now shown.
        assertEquals(2, events.getIntExtra("camera_channel", -1));
        final ListView list = (ListView) Robolectric.buildActivity(EventListActivity.class, events).setup().get().findViewById(R.id.lstEventList);
        // The simulated DVR reports a single event.
        await(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void aRecordingThatCannotStartInLandscapeGivesTheControlsBack() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(ext, 200000, 200000, 200000);
        // A plain file named Record takes the folder's path, so no record folder can be made and
        // recording fails to start.
        assertTrue(new File(ext, "Record").createNewFile()); // no record folder can be made
        ActivityController<DvrLiveViewActivity> controller = Robolectric.buildActivity(DvrLiveViewActivity.class, tap(openGrid().get(), R.id.mv_monitor_0)).setup();
        final DvrLiveViewActivity live = showing(controller.get());
        // The +land qualifier with a configuration change makes the activity switch to its
        // landscape controls.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(live.getResources().getConfiguration()));
        click(live, R.id.button_recording);
        // The failed start has to restore the record button's start picture and enable the quality
        // button again.
        await(() -> background(live, R.id.button_recording) == R.drawable.btn_land_recording_switch_start && live.findViewById(R.id.button_QVGA).isEnabled());
    }

    @Test
    public void aWeakDvrPasswordIsChangedFromTheLiveView() throws Exception {
        simDvr("password=abc123"); // passes the home screen's check, short for live view's
        final DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        // The stored password is set to match the simulated DVR's abc123, so the app can log in.
        db.updateDeviceLocalPW(DVR, "abc123");
        Intent intent = tap(openGrid().get(), R.id.mv_monitor_0);
        // The test waits for channel 0 to connect before building the live view.
        await(() -> InitCamActivity.CameraList.get(0).isChannelConnected(0));
        // Back from another app: the play sign starts the video.
        final DvrLiveViewActivity live = Robolectric.buildActivity(DvrLiveViewActivity.class, intent).setup().pause().resume().get();
        // The status text is read by reflection from the connectionStatus field.
        await(() -> live.getString(R.string.connstus_connected).equals(ReflectionHelpers.getField(live, "connectionStatus")));

        // Tapping the online area brings up a dialog; idling lets it appear, and its OK button
        // opens the change-password form.
        click(live, R.id.rl_online);
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.edtOldPassword)).setText("abc123");
        ((EditText) form.findViewById(R.id.edtNewPassword)).setText("abc12345");
        ((EditText) form.findViewById(R.id.edtConfirmPassword)).setText("abc12345");
        form.findViewById(R.id.btnOK).performClick();
        // The new password appears in the database once the change succeeds.
        await(() -> "abc12345".equals(db.getAllDevices().get(0).View_Password));
        // Closing the confirmation's single button returns the live view to its controls, which
        // the enabled snapshot button shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSingle).performClick();
        await(() -> live.findViewById(R.id.button_snapshot).isEnabled());
    }

    @Test
    public void leavingTheLiveViewOfAnOfflineDvrEndsItsReconnects() throws Exception {
        // With online=false the simulated DVR stays unreachable, so the live view keeps trying to
        // connect.
        simDvr("password=dvr123456\ndev.1.online=false");
        ActivityController<DvrLiveViewActivity> live = Robolectric.buildActivity(DvrLiveViewActivity.class,
                tap(openGrid().get(), R.id.mv_monitor_0)).setup();
        // Two seconds of looper clock let the first attempts and their delayed retries run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        live.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        live.pause().stop().destroy();
        // an attempt begun before leaving still reports itself
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Connect threads, found by class name, are joined for up to 5 seconds each so their
            // reports come in before the recorder is registered.
            if (thread.getClass().getName().equals("com.tutk.IOTC.Camera$ConnectThread")) {
                thread.join(5000);
            }
        }

        CameraTest.Recorder recorder = new CameraTest.Recorder();
        InitCamActivity.CameraList.get(0).registerIOTCListener(recorder);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // No callback in two more seconds of looper clock means no new attempt was scheduled after
        // leaving.
        assertNull(recorder.next());
    }

    @Test
    public void aLiveViewPausedWhileItsDvrIsOfflineConnectsOnResume() throws Exception {
        simDvr("password=dvr123456\ndev.1.online=false");
        ActivityController<DvrLiveViewActivity> live = Robolectric.buildActivity(DvrLiveViewActivity.class,
                tap(openGrid().get(), R.id.mv_monitor_0)).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        live.pause();
        // The simulated device's online field is set by reflection, which brings the DVR back
        // while the screen is paused.
        ReflectionHelpers.setField(SimDevice.find(DVR), "online", true);
        live.resume();
        live.newIntent(new Intent()); // one without extras leaves the screen as it is
        // The session connects only if resume starts a new attempt.
        await(() -> InitCamActivity.CameraList.get(0).isSessionConnected());
    }
}
