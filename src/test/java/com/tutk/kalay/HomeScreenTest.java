/*
 * Drives the home screen under Robolectric against the simulated devices whose UIDs are the
 * constants below. Each test first writes rows through DatabaseManager, then calls
 * AppStart.start(), which returns the home activity built from those rows, so seeding must come
 * before the start. Helpers find a camera's tile by index in the cam_list_ll container and replay
 * touches or clicks. Assertions read started intents from the activity's shadow, the latest
 * dialog, the database and the shared InitCamActivity.CameraList. Native graphics mode gives real
 * bitmap pixels, which the QR code test decodes.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.SimDevice;
import com.tutk.kalay.camera.MyCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;

/** The home screen's jobs, from the app's start, against the simulated devices. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {

    /**
     * Each UID is looked up by the simulated device layer; LiveViewTest reuses CAM, and tap and
     * click are also called from there.
     */
    static final String CAM = "SIMCAM0000000000001A";
    static final String DVR = "SIMDVR0000000000003C";
    /**
     * Stored with the password 888888, this device makes a tile tap prompt for a password change
     * instead of opening live view.
     */
    static final String WEAK = "SIMWEAK000000000005E";

    /**
     * Built on the Robolectric application, so it writes the same store the activities read when
     * AppStart.start() loads the tiles.
     */
    private final DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        // Runs after every test, failed ones too, so the app one test started is stopped before
        // the next test starts it again.
        AppStart.stop();
    }

    /**
     * Returns the index-th child of the tile container, which is the index-th saved camera in the
     * order the tests add them; ViewGroup.getChildAt gives null for an index past the last tile.
     */
    static View tile(NewMultiViewActivity home, int index) {
        return ((LinearLayout) home.findViewById(R.id.cam_list_ll)).getChildAt(index);
    }

    /**
     * Sends only ACTION_DOWN at (0, 0) and never the matching up, so the view sees a press that
     * stays held; the long-press test relies on this.
     */
    static void touchDown(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /**
     * Sends the down and up touch pair and then a click, so the tile reacts whether its handling
     * sits on a touch listener or a click listener.
     */
    static void tap(View view) {
        touchDown(view);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        view.performClick();
    }

    /**
     * Looks the id up in the dialog's own views; an id that the dialog lacks gives a
     * NullPointerException here.
     */
    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /**
     * Writes a blank 16×9 PNG at Thumbnail/<uid>/Snapshot/Snapshot.png on external storage, the
     * file a tile shows as its picture, and returns it so a test can check that removal deletes
     * it.
     */
    private File snapshot(String uid) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Thumbnail/" + uid + "/Snapshot/Snapshot.png");
        // FileOutputStream does not create parent folders, so the folders are made first.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    @Test
    public void savedCamerasLoadAsTilesWithNameTypeAndSnapshot() throws Exception {
        // The last argument picks the type: 0 gets the camera icon and 2 the recorder icon
        // asserted below.
        db.addDevice("Front", CAM, "", "", "admin", "camera123", 3, 0, 0);
        db.addDevice("Shop", DVR, "", "", "admin", "dvr123456", 3, 0, 2);
        // Only the first camera gets a snapshot, so its tile shows the bitmap and hides bg_image,
        // while the second tile keeps bg_image visible.
        snapshot(CAM);
        NewMultiViewActivity home = AppStart.start();

        assertEquals(2, ((LinearLayout) home.findViewById(R.id.cam_list_ll)).getChildCount());
        assertEquals(View.GONE, home.findViewById(R.id.layout_no_device).getVisibility());
        assertEquals("Front", ((Button) tile(home, 0).findViewById(R.id.btn_left)).getText().toString());
        assertEquals(R.drawable.ic_list_ipc, shadowOf(((ImageView) tile(home, 0).findViewById(R.id.img_devtype)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_list_dvr, shadowOf(((ImageView) tile(home, 1).findViewById(R.id.img_devtype)).getDrawable()).getCreatedFromResId());
        assertTrue(((ImageView) tile(home, 0).findViewById(R.id.item_image)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, tile(home, 0).findViewById(R.id.bg_image).getVisibility());
        assertEquals(View.VISIBLE, tile(home, 1).findViewById(R.id.bg_image).getVisibility());
        // Start-up also connects the saved cameras: the test waits until the first camera's
        // channel 0 is connected.
        AppStart.waitFor(() -> InitCamActivity.CameraList.get(0).isChannelConnected(0));
    }

    @Test
    public void aTapOpensLiveViewAndALongPressRemovesTheCamera() throws Exception {
        db.addDevice("Front", CAM, "", "", "admin", "camera123", 3, 0, 0);
        File thumbnail = snapshot(CAM);
        NewMultiViewActivity home = AppStart.start();
        View image = tile(home, 0).findViewById(R.id.item_image);

        // A short tap starts LiveViewActivity with the camera's UID and view password as extras.
        tap(image);
        Intent live = shadowOf(home).getNextStartedActivity();
        assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(CAM, live.getStringExtra("dev_uid"));
        assertEquals("camera123", live.getStringExtra("view_pwd"));

        // Holding the press for 700 ms of main-looper time without a release sets off the
        // long-press handling, which shows the removal dialog.
        touchDown(image);
        ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Confirming removes the camera everywhere: its tile, the database row, its CameraList
        // entry and its thumbnail file.
        click(ShadowDialog.getLatestDialog(), R.id.btn_dialog_right);
        assertEquals(0, ((LinearLayout) home.findViewById(R.id.cam_list_ll)).getChildCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_no_device).getVisibility());
        assertTrue(db.getAllDevices().isEmpty());
        assertTrue(InitCamActivity.CameraList.isEmpty());
        assertFalse(thumbnail.exists());
    }

    @Test
    public void theShareIconShowsTheUidAsQrCode() throws Exception {
        db.addDevice("Front", CAM, "", "", "admin", "camera123", 3, 0, 0);
        NewMultiViewActivity home = AppStart.start();
        tile(home, 0).findViewById(R.id.img_dev_share).performClick();

        // The share dialog's image is read pixel by pixel and decoded with the ZXing QR reader;
        // the decoded text must be the camera's UID.
        ImageView qr = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.imgView);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals(CAM, text);
    }

    @Test
    public void theAddButtonOffersTheTypeChoiceThenTheAddWaysUpTo16Cameras() throws Exception {
        NewMultiViewActivity home = AppStart.start();
        // btnEmp is the add button of the empty-list screen; once the screen has been used,
        // btn_plus is the add button in the later steps.
        home.findViewById(R.id.btnEmp).performClick();
        // Bell type, then btn_Bcttr, opens the LAN search with dev_tmptype 1.
        click(ShadowDialog.getLatestDialog(), R.id.btn_devicetype_bell);
        click(ShadowDialog.getLatestDialog(), R.id.btn_Bcttr);
        Intent lan = shadowOf(home).getNextStartedActivity();
        assertEquals(LanSerchActivity.class.getName(), lan.getComponent().getClassName());
        assertEquals(1, lan.getIntExtra("dev_tmptype", -1));

        home.findViewById(R.id.btn_plus).performClick();
        // The recorder type starts the next screen at once, with dev_tmptype 2 and no second
        // dialog.
        click(ShadowDialog.getLatestDialog(), R.id.btn_devicetype_dvr);
        assertEquals(2, shadowOf(home).getNextStartedActivity().getIntExtra("dev_tmptype", -1));

        home.findViewById(R.id.btn_plus).performClick();
        // Camera type, then btn_Nbcttr, opens SetUpDeviceActivity instead of the LAN search.
        click(ShadowDialog.getLatestDialog(), R.id.btn_devicetype_ipc);
        click(ShadowDialog.getLatestDialog(), R.id.btn_Nbcttr);
        assertEquals(SetUpDeviceActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Sixteen cameras are put straight into the in-memory list, with no database rows, which
        // is enough to reach the limit the add button checks.
        for (int i = 0; i < 16; i++) {
            InitCamActivity.CameraList.add(new MyCamera("n", "UNKNOWN" + i, "admin", "x"));
        }
        home.findViewById(R.id.btn_plus).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btn_devicetype_ipc);
        // At the limit, picking a type shows the txt_ExceedMaxDevice message and starts no screen;
        // getNextStartedActivity consumed the earlier intents, so null here means nothing new was
        // started.
        assertEquals(home.getText(R.string.txt_ExceedMaxDevice),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_message)).getText().toString());
        assertTrue(shadowOf(home).getNextStartedActivity() == null);
    }

    /**
     * Depth-first search of the view tree that returns the first SlidingMenu in pre-order, or null
     * if none; the menu is found by its type, not by an id.
     */
    private static SlidingMenu findMenu(View view) {
        if (view instanceof SlidingMenu) {
            return (SlidingMenu) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SlidingMenu menu = findMenu(((ViewGroup) view).getChildAt(i));
                if (menu != null) {
                    return menu;
                }
            }
        }
        return null;
    }

    @Test
    public void theSideMenuOpensAboutAndExits() throws Exception {
        db.addDevice("Front", CAM, "", "", "admin", "camera123", 3, 0, 0);
        NewMultiViewActivity home = AppStart.start();
        SlidingMenu menu = findMenu(home.getWindow().getDecorView());
        // The bar button opens the side menu; About closes it again and starts AboutActivity.
        home.findViewById(R.id.bar_btn).performClick();
        assertTrue(menu.isMenuShowing());
        home.findViewById(R.id.btnAbout).performClick();
        assertFalse(menu.isMenuShowing());
        assertEquals(AboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Exit ends the process: stop it at System.exit.
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission check, so installing this manager and the rest of the
            // test go on unblocked; only exit is refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            // Turns System.exit into a SecurityException that the test catches, so the JVM running
            // the tests keeps going.
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // If the click returns without trying to exit, the test fails.
        try {
            home.findViewById(R.id.btnExit).performClick();
            fail("no exit");
        } catch (SecurityException expected) {
        } finally {
            // Removed in finally so later tests run without the manager; JVMs that disallow a
            // security manager throw UnsupportedOperationException from setSecurityManager.
            System.setSecurityManager(null);
        }
        // These effects happen before the exit call, which the exception cut short: the activity
        // finishes, the camera's session is closed and a HOME category intent is started.
        assertTrue(home.isFinishing());
        assertFalse(InitCamActivity.CameraList.get(0).isSessionConnected());
        assertEquals(Intent.CATEGORY_HOME, shadowOf(home).getNextStartedActivity().getCategories().iterator().next());
    }

    @Test
    public void aWeakPasswordIsChangedFromTheTileBeforeLiveView() throws Exception {
        db.addDevice("Porch", WEAK, "", "", "admin", "888888", 3, 0, 0);
        NewMultiViewActivity home = AppStart.start();
        View image = tile(home, 0).findViewById(R.id.item_image);

        // On a weak password the tap opens no live view; it shows a prompt whose OK opens the
        // change form as an AlertDialog.
        tap(image);
        assertTrue(shadowOf(home).getNextStartedActivity() == null);
        click(ShadowDialog.getLatestDialog(), R.id.btn_dialog_ok);
        View form = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Sending the empty form gives the tips_all_field_can_not_empty message instead of a
        // change.
        form.findViewById(R.id.btnOK).performClick();
        assertEquals(home.getText(R.string.tips_all_field_can_not_empty),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_message)).getText().toString());

        changeWeakPassword(image, "888888", "porch2024");
        // The change is asynchronous, so the test polls until the stored view password becomes the
        // new one.
        AppStart.waitFor(() -> "porch2024".equals(db.getAllDevices().get(0).View_Password));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(home.getText(R.string.txt_Change_Password_Success),
                ((TextView) done.findViewById(R.id.txt_dialog_message)).getText().toString());
        // Closing the success dialog goes on to live view, now with the new password as its extra.
        click(done, R.id.btnSingle);
        Intent live = shadowOf(home).getNextStartedActivity();
        assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("porch2024", live.getStringExtra("view_pwd"));

        // A camera on a weak password added by hand is connected at once and changed the same way.
        ReflectionHelpers.setField(SimDevice.find(CAM), "password", "abcdef");
        // The second device is added by hand from the LAN search screen's manual button, then both
        // screens go back to home.
        LanSerchActivity lan = AddDeviceTest.lanSearch(home, R.id.btn_devicetype_ipc);
        lan.findViewById(R.id.btn_manual).performClick();
        AddDeviceActivity add = AddDeviceTest.next(lan, AddDeviceActivity.class);
        AddDeviceTest.fill(add, CAM, "abcdef", "Front");
        AddDeviceTest.back(lan, add);
        AddDeviceTest.back(home, lan);
        // The hand-added camera is tile 1, after Porch, and gets the same prompt and form.
        changeWeakPassword(tile(home, 1).findViewById(R.id.item_image), "abcdef", "front2024");
        AppStart.waitFor(() -> "front2024".equals(db.getAllDevices().get(1).View_Password));
        // The new password reaches both the database row and the simulated device's own password
        // field.
        assertEquals("front2024", ReflectionHelpers.getField(SimDevice.find(CAM), "password"));
    }

    /** A tap on the tile of a camera on a weak password: the prompt, then the change form filled in and sent. */
    private static void changeWeakPassword(View image, String old, String password) {
        // The prompt comes first; its OK replaces it with the form, which is then the latest
        // AlertDialog.
        tap(image);
        click(ShadowDialog.getLatestDialog(), R.id.btn_dialog_ok);
        View form = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) form.findViewById(R.id.edtOldPassword)).setText(old);
        ((EditText) form.findViewById(R.id.edtNewPassword)).setText(password);
        ((EditText) form.findViewById(R.id.edtConfirmPassword)).setText(password);
        // Sends the filled form; the change finishes later, so callers wait for the database row.
        form.findViewById(R.id.btnOK).performClick();
    }
}
