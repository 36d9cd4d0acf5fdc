package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraTest;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** The settings screens EditDeviceActivity opens, against the simulated camera of stubs/devices.properties. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    static final String CAM = "SIMCAM0000000000001A";

    private MyCamera camera;
    private DeviceInfo device;

    @Before
    public void setUp() {
        camera = new MyCamera("Cam", CAM, "admin", "camera123");
        device = new DeviceInfo(1, camera.getUUID(), "Cam", CAM, "admin", "camera123", "", 3, 0, null, 0, 0, 0, 1);
        InitCamActivity.CameraList.add(camera);
        InitCamActivity.DeviceList.add(device);
        camera.connect(CAM);
        camera.start(0, "admin", "camera123");
    }

    @After
    public void tearDown() {
        InitCamActivity.CameraList.clear();
        InitCamActivity.DeviceList.clear();
        camera.disconnect();
        Camera.uninit();
    }

    private Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("dev_uuid", device.UUID).putExtra("dev_uid", CAM);
    }

    /** Runs the main looper until done (device replies come from the camera's threads). */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Asks the device with the given request and returns the int at offset of its reply. */
    private int deviceValue(int request, byte[] payload, String reply, int offset) throws Exception {
        CameraTest.Recorder recorder = new CameraTest.Recorder();
        camera.registerIOTCListener(recorder);
        camera.sendIOCtrl(0, request, payload);
        assertEquals(reply, recorder.await(reply));
        return Packet.byteArrayToInt_Little(recorder.replies.take(), offset);
    }

    @Test
    public void aRecordingModeIsSetOnTheDeviceAndReturned() throws Exception {
        final SetRecModeActivity screen = Robolectric.buildActivity(SetRecModeActivity.class, intent(SetRecModeActivity.class).putExtra("mode", 0)).setup().get();
        ((ListView) screen.findViewById(R.id.lvTimeZone)).performItemClick(null, 2, 2);
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(2, shadowOf(screen).getResultIntent().getIntExtra("mode", -1));
        assertEquals(2, deviceValue(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_REQ, AVIOCTRLDEFs.SMsgAVIoctrlChannelReq.parseContent(0), "io787", 4));
    }

    @Test
    public void thePasswordChangesOnlyWithTheRightOldPassword() throws Exception {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.addDevice("Cam", CAM, "", "", "admin", "camera123", 3, 0, 0);
        final SecurityPasswordActivity screen = Robolectric.buildActivity(SecurityPasswordActivity.class, intent(SecurityPasswordActivity.class)).setup().get();
        ((EditText) screen.findViewById(R.id.edtOldPassword)).setText("camera999");
        ((EditText) screen.findViewById(R.id.edtNewPassword)).setText("door2024");
        ((EditText) screen.findViewById(R.id.edtConfirmPassword)).setText("door2024");
        screen.findViewById(R.id.btnOK).performClick();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_message);
        assertEquals(screen.getString(R.string.tips_old_password_is_wrong), message.getText().toString());

        ((EditText) screen.findViewById(R.id.edtOldPassword)).setText("camera123");
        screen.findViewById(R.id.btnOK).performClick();
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("door2024", shadowOf(screen).getResultIntent().getStringExtra("new"));
        assertEquals("door2024", db.getAllDevices().get(0).View_Password);
    }

    @Test
    public void theDeviceInformationIsShown() throws Exception {
        final DeviceInfoActivity screen = Robolectric.buildActivity(DeviceInfoActivity.class, intent(DeviceInfoActivity.class)).setup().get();
        final TextView model = (TextView) screen.findViewById(R.id.txtDevModel);
        await(() -> model.length() > 0);
        assertEquals("SIM-IPC", model.getText().toString());
        assertEquals("30436 MB", ((TextView) screen.findViewById(R.id.txtDevTotal)).getText().toString());
        assertEquals("12870 MB", ((TextView) screen.findViewById(R.id.txtDevFree)).getText().toString());
    }

    @Test
    public void theSensitivityPickedFromEventSettingsReachesTheDevice() throws Exception {
        final EventSettingsActivity screen = Robolectric.buildActivity(EventSettingsActivity.class, intent(EventSettingsActivity.class)).setup().get();
        await(() -> screen.findViewById(R.id.layoutSens).isEnabled());
        String[] options = screen.getResources().getStringArray(R.array.motion_detection_ignore);
        assertEquals(options[1], ((TextView) screen.findViewById(R.id.tvSens)).getText().toString());

        screen.findViewById(R.id.layoutSens).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(1, started.getExtras().getInt("sens"));
        final SensitivityActivity sensitivity = Robolectric.buildActivity(SensitivityActivity.class, started).setup().get();
        ((ListView) sensitivity.findViewById(R.id.lvTimeZone)).performItemClick(null, 3, 3);
        await(sensitivity::isFinishing);
        shadowOf(screen).receiveResult(started, shadowOf(sensitivity).getResultCode(), shadowOf(sensitivity).getResultIntent());
        assertEquals(options[3], ((TextView) screen.findViewById(R.id.tvSens)).getText().toString());

        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(100, deviceValue(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlChannelReq.parseContent(0), "io807", 4));
    }

    @Test
    public void aChosenNetworkAndItsPasswordReachTheCamera() throws Exception {
        EditDeviceActivity.mCamera = camera;
        EditDeviceActivity.m_wifiList.clear();
        EditDeviceActivity.m_wifiList.add(new AVIOCTRLDEFs.SWifiAp("HomeNet".getBytes(), (byte) 4, (byte) 86, (byte) 1, (byte) 1));
        EditDeviceActivity.m_wifiList.add(new AVIOCTRLDEFs.SWifiAp("Office".getBytes(), (byte) 4, (byte) 52, (byte) 0, (byte) 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseWifiActivity.class).putExtra("wifi_ssid", "HomeNet");
        final ChooseWifiActivity screen = Robolectric.buildActivity(ChooseWifiActivity.class, intent).setup().get();
        ((ListView) screen.findViewById(R.id.lvTimeZone)).performItemClick(null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtText)).setText("office678");
        dialog.findViewById(R.id.btnOK).performClick();
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Office", shadowOf(screen).getResultIntent().getStringExtra("ssid"));
    }
}
