package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The DVR from the app's start: the channel grid, its empty slots, and the DVR live view. */
@RunWith(RobolectricTestRunner.class)
public class DvrTest {

    static final String DVR = "SIMDVR0000000000003C";

    @Before
    public void setUp() {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> in.position(in.limit())));
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.addDevice("Shop", DVR, "", "", "admin", "dvr123456", 3, 0, 2);
        String[] names = {"Door", "Yard", "Garage", "Hall"};
        for (int i = 0; i < names.length; i++) {
            db.addChannel(DVR, names[i], i, new int[]{0, 1, -1, 5}[i]);
        }
    }

    @After
    public void tearDown() {
        for (MyCamera camera : InitCamActivity.CameraList) {
            camera.disconnect();
        }
        Camera.uninit();
        System.clearProperty(SimDevice.DEVICES_PROPERTY);
    }

    /** The simulated DVR with other settings (dev.1.<line>). */
    static void simDvr(String lines) throws Exception {
        File devices = File.createTempFile("devices", ".properties");
        Files.write(devices.toPath(), ("dev.1.uid=" + DVR + "\ndev.1.type=2\ndev.1.channels=4\ndev.1." + lines).getBytes());
        System.setProperty(SimDevice.DEVICES_PROPERTY, devices.getPath());
    }

    static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Home screen, a tap on the DVR tile: the channel grid. */
    static ActivityController<ChannelViewActivity> openGrid() {
        NewMultiViewActivity home = AppStart.start();
        View tile = home.findViewById(R.id.item_image);
        long now = SystemClock.uptimeMillis();
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        tile.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ChannelViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChannelViewActivity.class, intent).setup();
    }

    static Fragment page(Activity grid) {
        ViewPager pager = (ViewPager) grid.findViewById(R.id.vpChannelPager);
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /** The DVR live view of the given intent, once its first frame has arrived. */
    static DvrLiveViewActivity live(Intent intent) throws Exception {
        DvrLiveViewActivity live = Robolectric.buildActivity(DvrLiveViewActivity.class, intent).setup().get();
        return showing(live);
    }

    /** Robolectric never makes a video surface available: the monitor of the layout gets one here. */
    static DvrLiveViewActivity showing(final DvrLiveViewActivity live) throws Exception {
        final NewMediaCodecMonitor monitor = (NewMediaCodecMonitor) live.findViewById(R.id.hardMonitor);
        monitor.setSurfaceTexture(new SurfaceTexture(0));
        monitor.getSurfaceTextureListener().onSurfaceTextureAvailable(monitor.getSurfaceTexture(), 640, 480);
        idleUntil(() -> live.findViewById(R.id.button_snapshot).isEnabled() && monitor.getVideoWidth() > 0);
        assertTrue(live.findViewById(R.id.button_snapshot).isEnabled());
        return live;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int background(Activity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    static void assertPlays(Activity grid, int... slots) throws Exception {
        final View page = page(grid).getView();
        final int[] images = {R.id.image_0, R.id.image_1, R.id.image_2, R.id.image_3};
        for (final int slot : slots) {
            idleUntil(() -> page.findViewById(images[slot]).getVisibility() == View.GONE);
            assertEquals(View.GONE, page.findViewById(images[slot]).getVisibility());
        }
    }

    @Test
    public void gridPlaysThePlacedChannelsAndATileOpensItsLiveView() throws Exception {
        ActivityController<ChannelViewActivity> controller = openGrid();
        ChannelViewActivity grid = controller.get();
        assertPlays(grid, 0, 1);
        View page = page(grid).getView();
        assertEquals("Yard", ((TextView) page.findViewById(R.id.channel_name1)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.mv_monitor_2).getVisibility());
        assertEquals("1/2", text(grid, R.id.txtChannelPage));

        page.findViewById(R.id.mv_monitor_1).performClick();
        Intent intent = shadowOf(grid).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("camera_channel", -1));
        controller.pause();
        DvrLiveViewActivity live = live(intent);
        assertEquals("Yard", text(live, R.id.bar_text));

        live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(live.isFinishing());
        shadowOf(grid).receiveResult(intent, shadowOf(live).getResultCode(), null);
        controller.resume();
        assertPlays(grid, 0, 1);
    }

    @Test
    public void anEmptySlotIsFilledWithThePickedChannel() throws Exception {
        ActivityController<ChannelViewActivity> controller = openGrid();
        ChannelViewActivity grid = controller.get();
        page(grid).getView().findViewById(R.id.btn_monitor_place_3).performClick();
        Intent intent = shadowOf(grid).getNextStartedActivity();
        controller.pause();
        Activity select = Robolectric.buildActivity(SelectChannelActivity.class, intent).setup().get();
        ((ListView) select.findViewById(R.id.lvTimeZone)).performItemClick(null, 2, 2);
        shadowOf(grid).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        controller.resume();

        assertPlays(grid, 2);
        View page = page(grid).getView();
        assertEquals("Garage", ((TextView) page.findViewById(R.id.channel_name2)).getText().toString());
    }

    @Test
    public void liveViewSwitchesChannelAndRunsItsControls() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        File ext = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(ext, 200000, 200000, 200000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChannelViewActivity grid = openGrid().get();
        page(grid).getView().findViewById(R.id.mv_monitor_0).performClick();
        final DvrLiveViewActivity live = live(shadowOf(grid).getNextStartedActivity());
        live.findViewById(R.id.bar_right_imgBtn).performClick();
        ((LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(2).performClick();
        idleUntil(() -> "Garage".equals(text(live, R.id.bar_text)));
        assertEquals("Garage", text(live, R.id.bar_text));
        showing(live);
        live.findViewById(R.id.btn_sound).performClick();
        idleUntil(() -> background(live, R.id.btn_sound) == R.drawable.btn_tb_sound_h);
        assertEquals(R.drawable.btn_tb_sound_h, background(live, R.id.btn_sound));
        live.findViewById(R.id.btn_speaker).performClick();
        idleUntil(() -> background(live, R.id.btn_speaker) == R.drawable.btn_lv_talking_h);
        assertEquals(R.drawable.btn_lv_talking_h, background(live, R.id.btn_speaker));
        live.findViewById(R.id.button_snapshot).performClick();
        idleUntil(() -> live.getText(R.string.tips_snapshot_ok).toString().equals(text(live, R.id.recording_tip)));
        assertEquals(1, new File(ext, "Snapshot/" + DVR + "/CH3").list().length);
        live.findViewById(R.id.button_recording).performClick();
        idleUntil(() -> live.findViewById(R.id.layoutRecording).getVisibility() == View.VISIBLE);
        Thread.sleep(1000);
        live.findViewById(R.id.button_recording).performClick();
        idleUntil(() -> new File(ext, "Record/" + DVR + "/CH3").listFiles()[0].length() > 10000);
        assertTrue(new File(ext, "Record/" + DVR + "/CH3").listFiles()[0].length() > 10000);
        live.findViewById(R.id.button_QVGA).performClick();
        live.findViewById(R.id.btnMIN).performClick();
        final int highlight = live.getResources().getColor(R.color.bg_hightlight);
        idleUntil(() -> ((TextView) live.findViewById(R.id.btnMIN)).getCurrentTextColor() == highlight);
        assertEquals(highlight, ((TextView) live.findViewById(R.id.btnMIN)).getCurrentTextColor());
        live.findViewById(R.id.bar_text).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.edtText)).setText("Porch");
        rename.findViewById(R.id.btnOK).performClick();
        idleUntil(() -> "Porch".equals(text(live, R.id.bar_text)));
        assertEquals("Porch", text(live, R.id.bar_text));
        assertEquals("Porch", new DatabaseManager(live).getChannelsByUID(DVR).get(2).ChannelName);

        live.findViewById(R.id.btn_eventlist).performClick();
        Intent events = shadowOf(live).getNextStartedActivity();
        assertEquals(2, events.getIntExtra("camera_channel", -1));
        final ListView list = (ListView) Robolectric.buildActivity(EventListActivity.class, events).setup().get().findViewById(R.id.lstEventList);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aWeakDvrPasswordIsChangedFromTheLiveView() throws Exception {
        simDvr("password=123456");
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.updateDeviceLocalPW(DVR, "123456");
        ChannelViewActivity grid = openGrid().get();
        page(grid).getView().findViewById(R.id.mv_monitor_0).performClick();
        Intent intent = shadowOf(grid).getNextStartedActivity();
        final DvrLiveViewActivity live = Robolectric.buildActivity(DvrLiveViewActivity.class, intent).setup().pause().resume().get();

        live.findViewById(R.id.rl_online).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.edtOldPassword)).setText("123456");
        ((EditText) form.findViewById(R.id.edtNewPassword)).setText("abc12345");
        ((EditText) form.findViewById(R.id.edtConfirmPassword)).setText("abc12345");
        form.findViewById(R.id.btnOK).performClick();
        idleUntil(() -> "abc12345".equals(db.getAllDevices().get(0).View_Password));
        assertEquals("abc12345", db.getAllDevices().get(0).View_Password);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSingle).performClick();
        idleUntil(() -> live.findViewById(R.id.button_snapshot).isEnabled());
        assertTrue(live.findViewById(R.id.button_snapshot).isEnabled());
    }

    @Test
    public void leavingTheLiveViewOfAnOfflineDvrEndsItsReconnects() throws Exception {
        simDvr("password=dvr123456\ndev.1.online=false");
        ActivityController<ChannelViewActivity> grid = openGrid();
        page(grid.get()).getView().findViewById(R.id.mv_monitor_0).performClick();
        ActivityController<DvrLiveViewActivity> live = Robolectric.buildActivity(DvrLiveViewActivity.class,
                shadowOf(grid.get()).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        live.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        live.pause().stop().destroy();

        CameraTest.Recorder recorder = new CameraTest.Recorder();
        InitCamActivity.CameraList.get(0).registerIOTCListener(recorder);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(recorder.next());
    }
}
