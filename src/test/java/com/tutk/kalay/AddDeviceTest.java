/*
 * Walks the app's add-device screens from the home screen against the simulated devices, checking
 * what ends up in the database, on the home screen and at the push server. A local push server is
 * started before each test and its URL goes into the "tpns.url" property, and the TPNSTask reply
 * listener keeps its last answer in pushReply. Screens are chained the way Android would chain
 * them: next builds the activity a parent started for result, and back waits for the child to
 * finish and gives its result to the parent. Dialogs are driven through ShadowDialog, and slow
 * background work is awaited with AppStart.waitFor.
 */
package com.tutk.kalay;

import static com.tutk.kalay.HomeScreenTest.CAM;
import static com.tutk.kalay.HomeScreenTest.DVR;
import static com.tutk.kalay.HomeScreenTest.click;
import static com.tutk.kalay.HomeScreenTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.hardware.Camera.Size;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraTest;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;
import com.tutk.kalay.push.TPNSTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.push.PushServer;

/** The add-device jobs, from the app's start, against the simulated devices. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    /**
     * The simulated doorbell's UID, listed second by the LAN search at 127.0.0.3.
     */
    static final String BELL = "SIMBELL000000000002B";

    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseManager db = new DatabaseManager(app);
    private PushServer push;
    /**
     * A one-element array so the listener lambda can write it; starting from "" lets startsWith be
     * checked before any reply has come.
     */
    private final String[] pushReply = {""};

    @Before
    public void setUp() throws Exception {
        push = new PushServer(app);
        // Set in setUp, so every test's app talks to this test's push server.
        System.setProperty("tpns.url", push.getBaseUrl());
        TPNSTask.registResponseListener(response -> pushReply[0] = response);
    }

    @After
    public void tearDown() throws Exception {
        AppStart.stop();
        // Only the LAN refresh test points the devices file elsewhere; clearing it gives the next
        // test the default devices.
        System.clearProperty("iotc.devices");
        push.close();
    }

    /** Builds the screen that parent started last. */
    static <T extends Activity> T next(Activity parent, Class<T> type) {
        // The started-for-result intent is taken off the parent's queue, so calling this twice on
        // one parent gets two different screens in the order they were started.
        return Robolectric.buildActivity(type, shadowOf(parent).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Hands the finished screen's result to the screen that started it. */
    static void back(Activity parent, Activity child) throws Exception {
        // The child's own intent lets Robolectric match the request, so the parent's
        // onActivityResult gets the request code it used.
        AppStart.waitFor(child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static String message() {
        // The add screens report their checks in a dialog; this reads the message of the newest
        // one.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_message)).getText().toString();
    }

    /** Types the fields (uid null: as filled in) and taps the check button. */
    static void fill(Activity add, String uid, String password, String name) {
        // A null UID keeps whatever a search row, a QR scan or the set-up screen already put in
        // the field.
        if (uid != null) {
            ((EditText) add.findViewById(R.id.edtUID)).setText(uid);
        }
        ((EditText) add.findViewById(R.id.edtSecurityCode)).setText(password);
        ((EditText) add.findViewById(R.id.edtNickName)).setText(name);
        add.findViewById(R.id.bar_right_imgBtn).performClick();
    }

    /** Home screen → add button → device type → (LAN search way) → the list of the first search. */
    static LanSerchActivity lanSearch(NewMultiViewActivity home, int typeButton) throws Exception {
        home.findViewById(R.id.btn_plus).performClick();
        click(ShadowDialog.getLatestDialog(), typeButton);
        // The DVR path has no second dialog; the other types pick the LAN-search way there.
        if (typeButton != R.id.btn_devicetype_dvr) {
            click(ShadowDialog.getLatestDialog(), R.id.btn_Bcttr);
        }
        LanSerchActivity lan = next(home, LanSerchActivity.class);
        ListView list = (ListView) lan.findViewById(R.id.lv);
        // The search runs off the UI thread, and the list has no adapter until it is done.
        AppStart.waitFor(() -> list.getAdapter() != null);
        return lan;
    }

    private void assertAdded(NewMultiViewActivity home, String uid, String name, int type) throws Exception {
        // The last row is the newest device; comparing a list of all three fields shows every
        // mismatch at once.
        DeviceInfo row = db.getAllDevices().get(db.getAllDevices().size() - 1);
        assertEquals(Arrays.asList(uid, name, type), Arrays.asList(row.UID, row.NickName, row.Type));
        LinearLayout tiles = (LinearLayout) home.findViewById(R.id.cam_list_ll);
        assertEquals(name, ((Button) tile(home, tiles.getChildCount() - 1).findViewById(R.id.btn_left)).getText().toString());
        // The push server's reply for this UID confirms that the device was mapped for push, which
        // happens after it is saved.
        AppStart.waitFor(() -> pushReply[0].startsWith("200 Success: " + uid + " mapped"));
    }

    @Test
    public void byHandTheFieldsAreCheckedAndWrongPasswordAndTimeoutAreTold() throws Exception {
        // The doorbell is stored before the app starts, so it is already a known device.
        db.addDevice("Porch", BELL, "", "", "admin", "bell12345", 3, 0, 1);
        NewMultiViewActivity home = AppStart.start();
        LanSerchActivity lan = lanSearch(home, R.id.btn_devicetype_ipc);
        lan.findViewById(R.id.btn_manual).performClick();
        AddDeviceActivity add = next(lan, AddDeviceActivity.class);

        fill(add, CAM, "camera123", "");
        assertEquals(add.getString(R.string.tips_all_field_can_not_empty), message());
        // Dropping the first character leaves 19 of the 20 UID characters, which the length check
        // turns down.
        fill(add, CAM.substring(1), "camera123", "Front");
        assertEquals(add.getString(R.string.tips_dev_uid_character), message());

        EditText password = (EditText) add.findViewById(R.id.edtSecurityCode);
        // The eye button switches the password between hidden and shown; two taps bring it back to
        // hidden.
        add.findViewById(R.id.btn_addSetSeePW).performClick();
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        add.findViewById(R.id.btn_addSetSeePW).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        fill(add, CAM, "nope", "Front");
        AppStart.waitFor(() -> message().equals(add.getString(R.string.connstus_wrong_password)));
        fill(add, "NOSUCHDEVICE00000000", "camera123", "Front");
        AppStart.waitFor(() -> message().equals(add.getString(R.string.txtTimeout)));

        fill(add, BELL.toLowerCase(), "bell12345", "Porch");
        // The duplicate check ignores case, since the stored doorbell's UID is upper case.
        assertEquals(add.getString(R.string.txt_add_camera_duplicated), message());
        click(ShadowDialog.getLatestDialog(), R.id.btn_dialog_ok);
        back(lan, add);
        // Closing the add screen makes the search screen finish with result code 21 as well.
        assertEquals(21, shadowOf(lan).getResultCode());
        back(home, lan);
        // Still one tile and one row, so none of the failed tries added anything.
        assertEquals(1, ((LinearLayout) home.findViewById(R.id.cam_list_ll)).getChildCount());
        assertEquals(1, db.getAllDevices().size());
    }

    @Test
    public void byHandTheCameraIsStoredMappedForPushAndShownOnTheHomeScreen() throws Exception {
        NewMultiViewActivity home = AppStart.start();
        LanSerchActivity lan = lanSearch(home, R.id.btn_devicetype_ipc);
        lan.findViewById(R.id.btn_manual).performClick();
        AddDeviceActivity add = next(lan, AddDeviceActivity.class);
        MyCamera late;
        synchronized (IOTCAPIs.class) { // the camera answers only after the 20 s timeout
            fill(add, CAM, "camera123", "Front");
            late = ReflectionHelpers.getField(add, "camera");
            // The main looper is moved 20 s on while the lock is held, so the add screen's timeout
            // fires before the camera can answer; the first attempt's camera is kept to check it
            // afterwards.
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        }
        assertEquals(add.getString(R.string.txtTimeout), message());
        fill(add, CAM, "camera123", "Front");
        back(lan, add);
        back(home, lan);
        assertAdded(home, CAM, "Front", 0);
        // The typed security code is what gets stored as the device's view password.
        assertEquals("camera123", db.getAllDevices().get(0).View_Password);
        assertFalse(late.isSessionConnected()); // the timed-out attempt was let go
    }

    @Test
    public void lanSearchListsTheDevicesGreysTheAddedOneAndRefreshSearchesAgain() throws Exception {
        db.addDevice("Porch", BELL, "", "", "admin", "bell12345", 3, 0, 1);
        NewMultiViewActivity home = AppStart.start();
        LanSerchActivity lan = lanSearch(home, R.id.btn_devicetype_ipc);
        ListView list = (ListView) lan.findViewById(R.id.lv);
        ListAdapter adapter = list.getAdapter();
        assertEquals(5, adapter.getCount());
        // Row 1 is the doorbell that is already stored; both its UID text and the row itself are
        // disabled, while the camera in row 0 can still be picked.
        View row = adapter.getView(1, null, list);
        assertEquals(BELL, ((TextView) row.findViewById(R.id.uid)).getText().toString());
        assertEquals("127.0.0.3", ((TextView) row.findViewById(R.id.ip)).getText().toString());
        assertFalse(row.findViewById(R.id.uid).isEnabled());
        assertFalse(adapter.isEnabled(1));
        assertTrue(adapter.isEnabled(0));

        // Tapping a free row opens the add screen with that row's UID filled in.
        list.performItemClick(null, 0, 0);
        AddDeviceActivity add = next(lan, AddDeviceActivity.class);
        assertEquals(CAM, ((EditText) add.findViewById(R.id.edtUID)).getText().toString());

        // The doorbell leaves the LAN and a new camera joins it.
        File devices = File.createTempFile("devices", ".properties");
        FileWriter writer = new FileWriter(devices);
        // The new devices file lists only the camera and a new device, so the next search should
        // find two.
        writer.write("dev.1.uid=" + CAM + "\ndev.2.uid=SIMNEW0000000000006F\n");
        writer.close();
        System.setProperty("iotc.devices", devices.getPath());
        // uninit runs before the refresh so that the search which follows reads the new file.
        Camera.uninit();
        lan.findViewById(R.id.btn_refresh).performClick();
        assertEquals(5, adapter.getCount()); // the search runs off the UI thread
        // Once it is done the list shrinks to two, and the new device's row is enabled.
        AppStart.waitFor(() -> adapter.getCount() == 2);
        row = adapter.getView(1, null, list);
        assertEquals("SIMNEW0000000000006F", ((TextView) row.findViewById(R.id.uid)).getText().toString());
        assertTrue(adapter.isEnabled(1));
    }

    @Test
    public void aQrCodeFromTheCameraPreviewAddsTheDevice() throws Exception {
        NewMultiViewActivity home = AppStart.start();
        LanSerchActivity lan = lanSearch(home, R.id.btn_devicetype_ipc);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        lan.findViewById(R.id.btn_QRCode).performClick();
        qr_codeActivity qr = next(lan, qr_codeActivity.class);

        Size size = qr.camera.getParameters().getPreviewSize();
        // A square QR code of the preview's height is drawn in the left part of the luma plane;
        // everything right of it is white (255) and the chroma is a neutral 128.
        BitMatrix matrix = new QRCodeWriter().encode(CAM, BarcodeFormat.QR_CODE, size.height, size.height);
        // NV21 is a full-size luma plane plus half as many chroma bytes; a 640x480 preview would
        // need 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                nv21[y * size.width + x] = x < size.height && matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        // Hands the picture to the scanner as one preview frame, which is enough for it to open
        // the add screen with the decoded UID.
        shadowOf(qr.camera).invokePreviewCallback(nv21);

        AddDeviceActivity add = next(qr, AddDeviceActivity.class);
        fill(add, null, "camera123", "Front");
        back(qr, add);
        back(lan, qr);
        back(home, lan);
        assertAdded(home, CAM, "Front", 0);
    }

    @Test
    public void setUpHandsTheRouterToTheCameraAndAddsIt() throws Exception {
        NewMultiViewActivity home = AppStart.start();
        home.findViewById(R.id.btn_plus).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btn_devicetype_ipc);
        // The second dialog's other choice leads to the Wi-Fi set-up path instead of the LAN
        // search.
        click(ShadowDialog.getLatestDialog(), R.id.btn_Nbcttr);
        SetUpDeviceActivity setUp = next(home, SetUpDeviceActivity.class);
        ((EditText) setUp.findViewById(R.id.edtSetUpUID)).setText(CAM);
        setUp.findViewById(R.id.btnSetUpNext).performClick();
        AddDeviceActivity add = next(setUp, AddDeviceActivity.class);
        fill(add, null, "camera123", "Front");
        // Before saving, this path asks to connect the camera to a router; confirming it opens the
        // Wi-Fi screen after the app's background step, hence the wait.
        assertEquals(add.getString(R.string.txt_connect_router), message());
        click(ShadowDialog.getLatestDialog(), R.id.btn_dialog_ok);
        AppStart.waitFor(() -> shadowOf(add).peekNextStartedActivityForResult() != null);
        SetWiFiActivity wifi = next(add, SetWiFiActivity.class);
        ((EditText) wifi.findViewById(R.id.edtWiFiSSID)).setText("Office");
        ((EditText) wifi.findViewById(R.id.edtWiFiPassword)).setText("office678");
        wifi.findViewById(R.id.btnWiFiOK).performClick();
        back(add, wifi);
        back(setUp, add);
        back(home, setUp);
        assertAdded(home, CAM, "Front", 0);
        SharedPreferences prefs = app.getSharedPreferences("WiFi Setting", 0);
        // The router's SSID and password are kept with the camera's UID in the "WiFi Setting"
        // preferences.
        assertEquals(Arrays.asList(CAM, "Office", "office678"), Arrays.asList(prefs.getString("wifi_uid", null),
                prefs.getString("wifi_ssid", null), prefs.getString("wifi_password", null)));

        // The camera now reports the router as its current network.
        Camera camera = new Camera();
        CameraTest.Recorder recorder = new CameraTest.Recorder();
        camera.registerIOTCListener(recorder);
        // Queued before connect, like the request in CameraTest, and sent once channel 0 starts.
        camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, new byte[4]);
        camera.connect(CAM);
        camera.start(0, "admin", "camera123");
        recorder.await("io833");
        byte[] list = recorder.replies.take();
        ArrayList<String> current = new ArrayList<String>();
        // After a little-endian count at offset 0 come 36-byte entries, each with a 32-byte SSID
        // at its start and a status byte at offset 34, where 1 marks the network in use; entry 1,
        // for example, starts at 40 and its status is at 74.
        for (int i = 0; i < Packet.byteArrayToInt_Little(list, 0); i++) {
            if (list[4 + i * 36 + 34] == 1) {
                current.add(new String(list, 4 + i * 36, 32).trim());
            }
        }
        camera.disconnect();
        assertEquals(Arrays.asList("Office"), current);
    }

    @Test
    public void aDvrPickedFromTheSearchIsAddedWithItsChannels() throws Exception {
        NewMultiViewActivity home = AppStart.start();
        LanSerchActivity lan = lanSearch(home, R.id.btn_devicetype_dvr);
        ((ListView) lan.findViewById(R.id.lv)).performItemClick(null, 2, 2);
        AddDeviceActivity add = next(lan, AddDeviceActivity.class);
        fill(add, null, "dvr123456", "Shop");
        back(lan, add);
        back(home, lan);
        assertAdded(home, DVR, "Shop", 2);
        ArrayList<String> names = new ArrayList<String>();
        for (ChannelInfo channel : db.getChannelsByUID(DVR)) {
            // Index and name are joined so one list compare checks both, in the database's order.
            names.add(channel.ChannelIndex + channel.ChannelName);
        }
        assertEquals(Arrays.asList("0Door", "1Yard", "2Garage", "3Hall"), names);
        // The home screen holds them for the DVR's channel grid.
        assertEquals(DVR, InitCamActivity.AllChannelArrayList.get(0).devUid);
        // The DVR's entry holds all four of its channels.
        assertEquals(4, InitCamActivity.AllChannelArrayList.get(0).mChannelInfoList.size());
    }
}
