package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera.Size;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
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

import java.util.Arrays;

/** The add flow (set-up, QR scan, router Wi-Fi) and the event list. */
@RunWith(RobolectricTestRunner.class)
public class ScreensOneFlowTest {

    static final String CAM = "SIMCAM0000000000001A";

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
    public void setUpOpensRouterModeAndHandsTheAddResultBack() {
        Activity activity = Robolectric.buildActivity(SetUpDeviceActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edtSetUpUID)).setText(CAM);
        activity.findViewById(R.id.btnSetUpNext).performClick();

        ShadowActivity shadow = shadowOf(activity);
        Intent add = shadow.getNextStartedActivityForResult().intent;
        assertEquals(AddDeviceActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(CAM, add.getStringExtra("apuid"));
        shadow.receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("db_id", 7L));
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(7L, shadow.getResultIntent().getLongExtra("db_id", 0));
    }

    @Test
    public void aPreviewFrameWithAUidQrCodeOpensAddDevice() throws Exception {
        qr_codeActivity activity = Robolectric.buildActivity(qr_codeActivity.class).setup().get();
        Size size = activity.camera.getParameters().getPreviewSize();
        BitMatrix matrix = new QRCodeWriter().encode(CAM, BarcodeFormat.QR_CODE, size.height, size.height);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                nv21[y * size.width + x] = x < size.height && matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        shadowOf(activity.camera).invokePreviewCallback(nv21);

        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AddDeviceActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(CAM, add.getStringExtra("SCAN_RESULT"));
    }

    @Test
    public void setWiFiStoresTheDeviceWhenTheCameraTakesTheRouter() throws Exception {
        System.setProperty("tpns.url", "http://127.0.0.1:1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetWiFiActivity.class);
        intent.putExtra("dev_nickname", "Front");
        intent.putExtra("dev_uid", CAM);
        intent.putExtra("view_acc", "admin");
        intent.putExtra("view_pwd", "camera123");
        intent.putExtra("dev_type", 0);
        final Activity activity = Robolectric.buildActivity(SetWiFiActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.edtWiFiSSID)).setText("Office");
        ((EditText) activity.findViewById(R.id.edtWiFiPassword)).setText("office678");
        activity.findViewById(R.id.btnWiFiOK).performClick();
        idleUntil(() -> activity.isFinishing());

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("Office", shadow.getResultIntent().getStringExtra("ssid"));
        long id = shadow.getResultIntent().getLongExtra("db_id", -1);
        DeviceInfo stored = new DatabaseManager(activity).getAllDevices().get(0);
        assertEquals(id, stored.DBID);
        assertEquals(CAM, stored.UID);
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
}
