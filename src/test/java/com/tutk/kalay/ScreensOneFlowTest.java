package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.kalay.camera.MyCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The event list and the DVR grid host. */
@RunWith(RobolectricTestRunner.class)
public class ScreensOneFlowTest {

    static final String CAM = "SIMCAM0000000000001A";
    static final String DVR = "SIMDVR0000000000003C";

    @After
    public void tearDown() {
        for (MyCamera camera : InitCamActivity.CameraList) {
            camera.disconnect();
        }
        InitCamActivity.CameraList.clear();
        InitCamActivity.DeviceList.clear();
        InitCamActivity.AllChannelArrayList.clear();
        Camera.uninit();
    }

    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static MyCamera addCamera(String uid, String password, int type) {
        MyCamera camera = new MyCamera(uid, uid, "admin", password);
        InitCamActivity.CameraList.add(camera);
        InitCamActivity.DeviceList.add(new DeviceInfo(1, camera.getUUID(), uid, uid, "admin", password, "",
                3, 0, null, 0, type, 0, 1));
        return camera;
    }

    @Test
    public void eventListShowsTheDeviceEventsAndOpensPlayback() throws Exception {
        MyCamera camera = addCamera(CAM, "camera123", 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventListActivity.class);
        intent.putExtra("dev_uid", CAM);
        intent.putExtra("dev_uuid", camera.getUUID());
        intent.putExtra("view_acc", "admin");
        intent.putExtra("view_pwd", "camera123");
        intent.putExtra("camera_channel", 0);
        Activity activity = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lstEventList);
        idleUntil(() -> list.getAdapter().getCount() == 3);

        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        Intent playback = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals(3, playback.getIntExtra("event_type", -1));
        AVIOCTRLDEFs.STimeDay time = new AVIOCTRLDEFs.STimeDay(playback.getByteArrayExtra("event_time2"));
        assertEquals("2024/01/05 12:00:00", time.getLocalTime());
    }

    @Test
    public void channelGridHasAPagePerFourPositions() {
        addCamera(DVR, "dvr123456", 2);
        CameraAllChannel all = new CameraAllChannel(DVR);
        int[] positions = {0, 1, 5, -1};
        for (int i = 0; i < positions.length; i++) {
            all.mChannelInfoList.add(new ChannelInfo(i + 1, DVR, "CH" + (i + 1), i, positions[i]));
        }
        InitCamActivity.AllChannelArrayList.add(all);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelViewActivity.class);
        intent.putExtra("dev_uid", DVR);
        Activity activity = Robolectric.buildActivity(ChannelViewActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vpChannelPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("1/2", ((TextView) activity.findViewById(R.id.txtChannelPage)).getText().toString());
        Fragment first = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        Fragment second = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        assertEquals(2, first.getArguments().getParcelableArrayList("list").size());
        assertEquals(1, second.getArguments().getParcelableArrayList("list").size());
        assertTrue(first instanceof ChannelFragment);

        // An empty slot asks SelectChannelActivity (from the fragment); its pick rebuilds the pages.
        first.getView().findViewById(R.id.btn_monitor_place_3).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent select = shadow.getNextStartedActivityForResult().intent;
        assertEquals(2, select.getIntExtra("MonitorIndex", -1));
        all.mChannelInfoList.get(3).MonitorIndex = 2;
        shadow.receiveResult(select, Activity.RESULT_OK, new Intent());
        first = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        assertEquals(3, first.getArguments().getParcelableArrayList("list").size());
    }
}
