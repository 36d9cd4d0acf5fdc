package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.kalay.camera.MyCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The DVR grid host. */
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

    private static MyCamera addCamera(String uid, String password, int type) {
        MyCamera camera = new MyCamera(uid, uid, "admin", password);
        InitCamActivity.CameraList.add(camera);
        InitCamActivity.DeviceList.add(new DeviceInfo(1, camera.getUUID(), uid, uid, "admin", password, "",
                3, 0, null, 0, type, 0, 1));
        return camera;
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
