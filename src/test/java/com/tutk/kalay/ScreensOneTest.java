/*
 * Runs InitCamActivity, SelectChannelActivity and AboutActivity against the simulated devices,
 * with devices and channels stored through DatabaseManager before each activity is built. The
 * loading test checks InitCamActivity's static lists, which the activity fills on create, then
 * sends a password change and waits for the reply on the main looper. The channel test fills
 * AllChannelArrayList by hand, since no InitCamActivity runs there, and checks both the list entry
 * and the stored row. Home subclasses InitCamActivity to capture the reply it is handed and
 * supplies empty callbacks.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** InitCamActivity, SelectChannelActivity and AboutActivity against the simulated devices. */
@RunWith(RobolectricTestRunner.class)
public class ScreensOneTest {

    /**
     * UIDs the simulated devices answer to; only the DVR gets channels below.
     */
    static final String CAM = "SIMCAM0000000000001A";
    static final String DVR = "SIMDVR0000000000003C";

    /** The home screen's part that InitCamActivity calls. */
    public static class Home extends InitCamActivity {
        /**
         * These stay null until the reply arrives; the test polls replyData.
         */
        MyCamera replyCamera;
        DeviceInfo replyDevice;
        byte[] replyData;

        @Override
        protected void getIotypeUserIpcamSetPasswordResp(MyCamera camera, DeviceInfo deviceInfo, byte[] data) {
            // Fails the test unless the reply is handed over on the main thread.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            replyCamera = camera;
            replyDevice = deviceInfo;
            replyData = data;
        }

        /**
         * Empty: the tests do not follow frames, session or channel changes through these
         * callbacks.
         */
        public void receiveFrameData(Camera c, int ch, int w, int h, boolean f) {}
        public void receiveSessionInfo(Camera c, int code) {}
        public void receiveChannelInfo(Camera c, int ch, int code) {}
    }

    @After
    public void tearDown() {
        AppStart.stop();
    }

    @Test
    public void loadsDevicesConnectsThemAndHandsOnThePasswordReply() throws Exception {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.addDevice("Front", CAM, "", "", "admin", "camera123", 3, 0, 0);
        db.addDevice("Shop", DVR, "", "", "admin", "dvr123456", 3, 0, 2);
        // Only the DVR has channels, so AllChannelArrayList ends up with one entry holding both of
        // them.
        db.addChannel(DVR, "Door", 0, 0);
        db.addChannel(DVR, "Yard", 1, -1);

        // create alone is enough for the activity to load and connect the devices.
        Home home = Robolectric.buildActivity(Home.class).create().get();

        // Both lists follow the order in which the devices were stored, and each camera carries
        // its device's UID and UUID.
        assertEquals(2, InitCamActivity.CameraList.size());
        assertEquals(CAM, InitCamActivity.DeviceList.get(0).UID);
        assertEquals(DVR, InitCamActivity.DeviceList.get(1).UID);
        for (int i = 0; i < 2; i++) {
            assertEquals(InitCamActivity.DeviceList.get(i).UID, InitCamActivity.CameraList.get(i).getUID());
            assertEquals(InitCamActivity.DeviceList.get(i).UUID, InitCamActivity.CameraList.get(i).getUUID());
        }
        assertEquals(1, InitCamActivity.AllChannelArrayList.size());
        assertEquals(DVR, InitCamActivity.AllChannelArrayList.get(0).devUid);
        assertEquals("Yard", InitCamActivity.AllChannelArrayList.get(0).mChannelInfoList.get(1).ChannelName);

        MyCamera camera = InitCamActivity.CameraList.get(0);
        // The old password sent is not the stored "camera123", so the reply data is expected to be
        // -1.
        camera.commandSetPasswordWithOld("wrong", "new123456");
        // Up to 100 rounds of 50 ms, about 5 s, each draining the main looper so a posted reply
        // can run.
        for (int i = 0; i < 100 && home.replyData == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(camera.isChannelConnected(0));
        assertSame(camera, home.replyCamera);
        assertSame(InitCamActivity.DeviceList.get(0), home.replyDevice);
        // The first four bytes of the reply, read as a little-endian int, give -1.
        assertEquals(-1, Packet.byteArrayToInt_Little(home.replyData));
    }

    @Test
    public void pickedChannelIsPlacedAtTheGridPositionAndReturned() {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        // Both channels start with MonitorIndex -1, that is at no grid position.
        db.addChannel(DVR, "Door", 0, -1);
        db.addChannel(DVR, "Yard", 1, -1);
        CameraAllChannel all = new CameraAllChannel(DVR);
        all.mChannelInfoList.addAll(db.getChannelsByUID(DVR));
        // Added by hand to the static list because no InitCamActivity runs in this test.
        InitCamActivity.AllChannelArrayList.add(all);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectChannelActivity.class);
        intent.putExtra("dev_uid", DVR);
        // 5 is the grid position the picked channel must take.
        intent.putExtra("MonitorIndex", 5);
        intent.putExtra("dev_nickname", "Shop");
        Activity activity = Robolectric.buildActivity(SelectChannelActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lvTimeZone);
        // Picks row 1, "Yard".
        list.performItemClick(null, 1, 1);

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(1, shadow.getResultIntent().getIntExtra("camera_channel", -1));
        // The in-memory channel and the stored row both get position 5, while row 0 stays at -1.
        assertEquals(5, all.mChannelInfoList.get(1).MonitorIndex);
        List<ChannelInfo> stored = db.getChannelsByUID(DVR);
        assertEquals(-1, stored.get(0).MonitorIndex);
        assertEquals(5, stored.get(1).MonitorIndex);
    }

    @Test
    public void aboutShowsTheVersion() {
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView version = (TextView) activity.findViewById(R.id.txtVersion);
        assertNotNull(version);
        // The shown text only has to contain BuildConfig.VERSION_NAME, so other words around it
        // are allowed.
        assertTrue(version.getText().toString().contains(BuildConfig.VERSION_NAME));
    }
}
