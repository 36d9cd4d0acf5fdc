/*
 * Drives the app's main camera list: each device becomes a tile in a vertical list, sized to the
 * screen width at 16:9, showing the device name and the snapshot thumbnail stored under external
 * storage. CameraList and DeviceList are read and changed together by index, and viewsByUuid ties
 * each device UUID to its tile, so adding (onActivityResult), removing (removeCamera) and
 * redrawing (CameraStateListener) must keep all three in step. A tap on a tile opens the live or
 * channel screen, or first forces a password change through clickyes and the camera's set-password
 * reply. A long press offers removal, and the share icon shows the UID as a QR code. Broadcasts
 * for pushes and deletions arrive through pushReceiver, and leaving through Exit or onDestroy runs
 * quit, which tears down every camera and ends the process.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.IState;
import com.tutk.kalay.camera.MyCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class NewMultiViewActivity extends InitCamActivity implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        CameraListener, IRegisterIOTCListener,
        Custom_OkPW_Dialog.DialogListener {

    /**
     * Preferences file "Swich Setting"; setupViews reads its "wakeup" flag into wakeupEnabled.
     */
    private SharedPreferences switchPrefs;
    public static final boolean SUPPORT_EASY_WIFI_SETING = true;
    public static boolean mStartShowWithoutIOCtrl = false;
    public static int nShowMessageCount = 0;
    public static final int HIDE_WAKEUP_BTN = 1000;
    public static final int SHOW_WAKEUP_BTN = 1001;
    public static final int MODE_EVENT = 0;
    public static final int MODE_GALLERY = 1;
    public static boolean isFirstLaunch = true;
    private LayoutInflater layoutInflater;
    /**
     * Bitmap behind the share dialog's QR code; a new share tap recycles the previous one before
     * drawing again, so this activity keeps at most one such bitmap.
     */
    private Bitmap qrBitmap;
    /**
     * Preferences file "CodecSettings"; setupViews copies its "unavailable" flag into the static
     * isRunSoft.
     */
    private SharedPreferences codecPrefs;
    private LinearLayout camListLayout;
    /**
     * Maps a device UUID to its tile view so removeCamera can take the tile out of camListLayout;
     * a second put with the same UUID replaces the reference in the map but leaves the earlier
     * view in the layout.
     */
    private HashMap<String, View> viewsByUuid;
    private SlidingMenu slidingMenu;
    private SwipeRefreshLayout swipeRefresh;
    private ScrollView scrollView;
    private int currentIndex;
    /**
     * Found by createCameraView in the activity layout, so it is set once the first tile has been
     * built; the password flow that writes to it begins from a tile tap.
     */
    private TextView progressText;
    public static final int CLEAR_ALL = -1;
    public static final int MONITOR_MAX_LIMITS = 64;
    /**
     * Ceiling checked in showAddDeviceOptions: with 16 or more cameras in CameraList the add flow
     * stops at the exceed-maximum dialog.
     */
    public static final int CAMERA_MAX_LIMITS = 16;
    public static final int REQUEST_CODE_CAMERA_VIEW = 1;
    public static final int REQUEST_CODE_CAMERA_ADD = 0;
    public static final int REQUEST_CODE_CAMERA_EDIT = 2;
    public static final int REQUEST_CODE_CAMERA_EVENT_LIST = 3;
    public static final int REQUEST_CODE_CAMERA_SELECT_MONITOR = 4;
    /**
     * EDIT_DATA_OK and LOGIN_QUIT are result codes, matched against resultCode inside the edit and
     * login branches of onActivityResult rather than against requestCode.
     */
    public static final int REQUEST_CODE_CAMERA_EDIT_DATA_OK = 5;
    public static final int REQUEST_CODE_LOGIN = 7;
    public static final int REQUEST_CODE_LOGIN_QUIT = 8;
    public static final int REQUEST_CODE_CAMERA_EDIT_DELETE_OK = 1;
    public static final int REQUEST_CODE_PUSH_SETTINGS = 9;
    public static final int RESULT_QR_DUPLICATED = 21;
    /**
     * Set true when openLiveFromIntent starts the live screen from intent extras, and false when
     * openLiveView starts it from a tile.
     */
    public static boolean isAutoRunLive = false;
    /**
     * Loaded in setupViews from the "unavailable" flag of the codec preferences; false when the
     * key is absent.
     */
    public static boolean isRunSoft = false;
    /**
     * A result for this request code makes onActivityResult start this activity again and skip
     * every other branch.
     */
    public final int REQUEST_CODE_XMCALL = 262;
    private int[] cameraSlots = new int[CAMERA_MAX_LIMITS];
    /**
     * removeCamera stops the show on element 0; the array starts as all zeros and this class never
     * writes to it.
     */
    public int[] arrSelectedChannel = new int[4];
    private ImageButton barButton;
    private ImageButton plusButton;
    private ImageButton emptyButton;
    private Button btnMoreEvent;
    private Button btnMorePhoto;
    private Button btnAbout;
    private Button btnExit;
    /**
     * When true, the bar button is disabled and the back key only unlocks through toggleMenuLock
     * instead of closing the menu or leaving.
     */
    private boolean menuLocked;
    private boolean isBusy;
    private boolean isPending;
    private Button nbcttrButton;
    private Button bcttrButton;
    private Button cancelButton;
    private RelativeLayout noDeviceLayout;
    private RelativeLayout loadingLayout;
    private boolean isSetupShown;
    /**
     * Read from the "wakeup" preference in setupViews.
     */
    private boolean wakeupEnabled;
    /**
     * True from the OK tap in the password form until the camera's reply or the timeout; while
     * false, getIotypeUserIpcamSetPasswordResp ignores replies, so one arriving after the timeout
     * is dropped.
     */
    private boolean isPasswordPending;
    // Shown when the password change request gets no answer in time
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the flag first makes a reply that arrives after this point fall through the
            // isPasswordPending check in the response handler.
            isPasswordPending = false;
            loadingLayout.setVisibility(View.GONE);
            Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
                    NewMultiViewActivity.this,
                    getText(R.string.txtTimeout).toString(),
                    getText(R.string.ok).toString());
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow()
                    .setWindowAnimations(
                            R.style.setting_dailog_animstyle);
            dialog.show();
        }
    };
    /**
     * Set by longPressRunnable when the remove prompt opens; the following ACTION_UP sees it,
     * resets it, and skips cancelLongPress because the runnable has already run.
     */
    private boolean isLongPressHandled;
    /**
     * Set on ACTION_DOWN and cleared when the remove prompt opens; OnBtnClickListener acts on a
     * tile tap only while it is true, so the click that follows lifting the finger after a long
     * press does nothing.
     */
    private boolean isTouchHeld;
    // A long press on a camera tile asks whether to remove that camera
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag keeps a single press from opening more than one prompt even if the runnable
            // ends up queued twice.
            if (!isLongPressHandled) {
                isLongPressHandled = true;
                final Custom_Dialog_Edit dialog = new Custom_Dialog_Edit(
                        NewMultiViewActivity.this,
                        getText(R.string.tips_remove_camera_confirm).toString(),
                        getText(R.string.btnNo).toString(),
                        getText(R.string.btnYes).toString(), false);
                dialog.setOn_button_click_Listener(new Custom_Dialog_Edit.On_button_click_listener() {
                    @Override
                    public void right_click() {
                        dialog.dismiss();
                        // Device and camera are each matched on both UUID and UID, ignoring case,
                        // against the tile captured at ACTION_DOWN; removal runs only when both
                        // lists hold a match.
                        DeviceInfo foundDevice = null;
                        for (DeviceInfo device : DeviceList) {
                            if (selectedUuid.equalsIgnoreCase(device.UUID)
                                    && selectedUid.equalsIgnoreCase(device.UID)) {
                                foundDevice = device;
                                break;
                            }
                        }
                        MyCamera foundCamera = null;
                        for (MyCamera cam : CameraList) {
                            if (selectedUuid.equalsIgnoreCase(cam.getUUID())
                                    && selectedUid.equalsIgnoreCase(cam.getUID())) {
                                foundCamera = cam;
                                break;
                            }
                        }
                        if (foundCamera != null && foundDevice != null) {
                            removeCamera(foundCamera, foundDevice);
                        }
                        // The selection is cleared on both buttons, so a UID from this prompt
                        // never carries over to the next one.
                        selectedUid = "";
                        selectedUuid = "";
                    }

                    @Override
                    public void left_click() {
                        selectedUid = "";
                        selectedUuid = "";
                        dialog.dismiss();
                    }
                });
                // Clearing it here stops the tap that ends this press from opening the live view
                // behind the dialog.
                isTouchHeld = false;
                dialog.show();
            }
        }
    };
    /**
     * Main-thread handler used only as a timer queue for timeoutRunnable and longPressRunnable;
     * messages sent to it are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };
    private IntentFilter intentFilter;
    /**
     * UID and UUID of the tile last pressed, set on ACTION_DOWN and reset to empty by the remove
     * prompt.
     */
    private String selectedUid = "";
    private String selectedUuid = "";
    /**
     * Password the device had when its tile was tapped; clickyes compares the typed old password
     * with it, and a failed reply copies it back into newPassword.
     */
    private String currentPassword = "";
    private String newPassword = "";
    /**
     * UID of the device whose password is being changed; clickyes finds the camera by it, ignoring
     * case.
     */
    private String pendingUid = "";
    /**
     * True only once clickyes has actually sent the set-password command; the response handler
     * parses the reply only when it is set.
     */
    private boolean isPasswordChanging;

    /**
     * Screen size in pixels, read once in onCreate; every tile's width and 16:9 height derive from
     * the width.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Device-type dialog currently shown; each add tap builds a new one, and its buttons close
     * whichever is stored here.
     */
    private SelectDeviceTypeDialog deviceTypeDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug_Log.i("NewMultiViewActivity","==== NewMultiViewActivity onCreate ====");
        ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.newmulti_view_titlebar);

        // bar_btn lives in the action bar's custom view set just above, so it can be found before
        // the content layout is set.
        barButton = (ImageButton) findViewById(R.id.bar_btn);
        setContentView(R.layout.newmulti_view_activity);
        plusButton = (ImageButton) findViewById(R.id.btn_plus);
        btnMoreEvent = (Button) findViewById(R.id.btn_more_event);
        btnMorePhoto = (Button) findViewById(R.id.btn_more_photo);
        layoutInflater = LayoutInflater.from(this);
        Debug_Log.i("NewMultiViewActivity","==== LayoutInflater from ====");
        // Read once here; createCameraView sizes every tile from screenWidth.
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
        viewsByUuid = new HashMap<String, View>();
        currentIndex = -1;

        Bundle bundle = getIntent().getExtras();
        Debug_Log.i("NewMultiViewActivity"," onCreate extras = null is "+(bundle == null));
        // Extras mean the screen was started with a device to open, such as from a notification;
        // openLiveFromIntent needs only DeviceList, so it can run before the tiles exist.
        if (bundle != null) {
            openLiveFromIntent(getIntent());
        }
        setupViews();
        setupSlidingMenu();
        // Left empty here; its action count later serves as the record of whether pushReceiver is
        // registered, checked in onResume and onDestroy.
        intentFilter = new IntentFilter();
        Util.updateLocalLang(
                NewMultiViewActivity.this, Util.getSystemLang(NewMultiViewActivity.this));
    }

    /**
     * Does nothing; swipe-to-refresh is turned off in setupViews and again on every scroll move.
     */
    @Override
    public void onRefresh() {
    }

    /**
     * Drops a pending password timeout; removeCallbacks has no effect when none is queued, so
     * calling it twice is harmless.
     */
    private void cancelPasswordTimeout() {
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Drops a pending long-press prompt; called on ACTION_UP and ACTION_CANCEL before the 660 ms
     * run out.
     */
    private void cancelLongPress() {
        if (longPressRunnable != null) {
            handler.removeCallbacks(longPressRunnable);
        }
    }

    /**
     * Runs after the user confirms the change-password prompt opened from a tile tap; the index
     * argument is ignored. On OK it checks, in order: no empty field, old equals currentPassword
     * ignoring case, new equals confirm exactly, old differs from confirm ignoring case, and new
     * is 6 to 20 characters and passes Util.isMuxCharNum. The first failing check cancels the
     * timer, hides the overlay, closes the form and shows its own message.
     */
    @Override
    public void clickyes(int index) {
        Debug_Log.i("NewMultiViewActivity","==== clickyes ====");

        // Reset so that a reply only counts as the result of this form when a command was actually
        // sent below.
        isPasswordChanging = false;
        AlertDialog alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.HoloAlertDialog))
                .create();
        alertDialog.setIcon(android.R.drawable.ic_menu_more);

        LayoutInflater inflater = alertDialog.getLayoutInflater();
        View layout = inflater.inflate(R.layout.modify_security_code, null);
        alertDialog.setView(layout);

        EditText oldPasswordEdit = (EditText) layout
                .findViewById(R.id.edtOldPassword);
        EditText newPasswordEdit = (EditText) layout
                .findViewById(R.id.edtNewPassword);
        EditText confirmPasswordEdit = (EditText) layout
                .findViewById(R.id.edtConfirmPassword);

        Button okButton = (Button) layout.findViewById(R.id.btnOK);
        Button cancelButton = (Button) layout.findViewById(R.id.btnCancel);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The overlay and the timer start before any check, so each failure branch below,
                // including the final else, must undo both.
                progressText.setText(getText(R.string.txt_processing));
                loadingLayout.setVisibility(View.VISIBLE);
                isPasswordPending = true;
                cancelPasswordTimeout();
                // 1000 * 20 = 20000 ms, so the camera has 20 seconds to answer. The
                // cancelPasswordTimeout call just above removes any timer left from an earlier
                // attempt, so only one is pending.
                handler.postDelayed(timeoutRunnable, 1000 * 20);
                String oldPassword = oldPasswordEdit.getText().toString();
                String newPassword = newPasswordEdit.getText().toString();
                String confirmPassword = confirmPasswordEdit.getText()
                        .toString();
                Debug_Log.i("NewMultiViewActivity","==== CheckPw easy password ====");
                if (oldPassword.length() == 0 || newPassword.length() == 0
                        || confirmPassword.length() == 0) {
                    cancelPasswordTimeout();
                    isPasswordPending = false;
                    loadingLayout.setVisibility(View.GONE);
                    alertDialog.dismiss();
                    Custom_OkPW_Dialog dialog = new Custom_OkPW_Dialog(
                            NewMultiViewActivity.this,
                            getText(
                                    R.string.tips_all_field_can_not_empty)
                                    .toString(),
                            getText(R.string.ok).toString());
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getWindow()
                            .setWindowAnimations(
                                    R.style.setting_dailog_animstyle);
                    dialog.show();
                    return;
                }
                // The old-password comparisons in this handler ignore case. The new password and
                // its confirmation must match exactly.
                if (!oldPassword.equalsIgnoreCase(currentPassword)) {
                    cancelPasswordTimeout();
                    isPasswordPending = false;
                    loadingLayout.setVisibility(View.GONE);
                    alertDialog.dismiss();
                    Custom_OkPW_Dialog dialog = new Custom_OkPW_Dialog(
                            NewMultiViewActivity.this,
                            getText(R.string.tips_old_password_is_wrong)
                                    .toString(),
                            getText(R.string.ok).toString());
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getWindow()
                            .setWindowAnimations(
                                    R.style.setting_dailog_animstyle);
                    dialog.show();
                    return;
                }
                if (!newPassword.equals(confirmPassword)) {
                    cancelPasswordTimeout();
                    isPasswordPending = false;
                    loadingLayout.setVisibility(View.GONE);
                    alertDialog.dismiss();
                    Custom_OkPW_Dialog dialog = new Custom_OkPW_Dialog(
                            NewMultiViewActivity.this,
                            getText(
                                    R.string.tips_new_passwords_do_not_match)
                                    .toString(),
                            getText(R.string.ok).toString());
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getWindow()
                            .setWindowAnimations(
                                    R.style.setting_dailog_animstyle);
                    dialog.show();
                    return;
                }
                // Example: old "abc123" with new and confirm "ABC123" passes the exact match above
                // but stops here, since this comparison ignores case.
                if (oldPassword.equalsIgnoreCase(confirmPassword)) {
                    cancelPasswordTimeout();
                    isPasswordPending = false;
                    loadingLayout.setVisibility(View.GONE);
                    alertDialog.dismiss();
                    Custom_OkPW_Dialog dialog = new Custom_OkPW_Dialog(
                            NewMultiViewActivity.this,
                            getText(
                                    R.string.tips_old_password_is_sametonewpwd)
                                    .toString(),
                            getText(R.string.ok).toString());
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getWindow()
                            .setWindowAnimations(
                                    R.style.setting_dailog_animstyle);
                    dialog.show();
                    return;
                }
                // Length bounds are inclusive: 6 and 20 characters pass, while 5 or 21 fall to the
                // else branch and its change-password message.
                if (newPassword.length() >= 6 && newPassword.length() <= 20
                        && Util.isMuxCharNum(newPassword)) {
                    // If no camera has pendingUid, no command is sent, yet the form closes with
                    // the overlay still shown and the timer still running, so the timeout dialog
                    // ends the attempt.
                    MyCamera camera = null;
                    for (MyCamera cam : CameraList) {
                        if (pendingUid.equalsIgnoreCase(cam.getUID())) {
                            camera = cam;
                            break;
                        }
                    }
                    if (null != camera) {
                        camera.commandSetPasswordWithOld(oldPassword,
                                newPassword);
                        // The local newPassword shadows the field, so the qualified name is needed
                        // to keep the value for the response handler, which stores it on success.
                        NewMultiViewActivity.this.newPassword = newPassword;
                        isPasswordChanging = true;
                        Debug_Log.i("NewMultiViewActivity",
                                        "==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ ====");
                    }
                    alertDialog.dismiss();
                } else {
                    cancelPasswordTimeout();
                    isPasswordPending = false;
                    loadingLayout.setVisibility(View.GONE);
                    alertDialog.dismiss();
                    Custom_OkPW_Dialog dialog = new Custom_OkPW_Dialog(
                            NewMultiViewActivity.this,
                            getText(R.string.txt_Change_Password)
                                    .toString(),
                            getText(R.string.ok).toString());
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getWindow()
                            .setWindowAnimations(
                                    R.style.setting_dailog_animstyle);
                    dialog.show();
                    return;
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel only closes the form; the overlay and timer have not started yet.
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Re-attaches this activity as listener of every camera and has each tile's state listener
     * reload its thumbnail file, so a freshly saved snapshot appears in the list.
     */
    @Override
    public void OnSnapshotComplete() {
        Debug_Log.i("NewMultiViewActivity","==== OnSnapshotComplete ======= ");
        for (MyCamera camera : CameraList) {
            camera.SetCameraListener(this);
            camera.iState.getState(0, null);
        }
    }

    /**
     * Opens the live screen for the device named by the intent's dev_uid. A missing event_type
     * reads as null, and "".equalsIgnoreCase(null) is false, so it still counts as an event here;
     * only an empty string stops it. The first device whose UID matches ignoring case is used, its
     * fields are added to the extras, and the live screen starts single-top.
     */
    private void openLiveFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String uid = bundle.getString("dev_uid");
            String event_type = bundle.getString("event_type");
            Debug_Log.i("NewMultiViewActivity"," event_type = " + event_type);
            if (!"".equalsIgnoreCase(event_type)) {
                for (DeviceInfo device : DeviceList) {
                    // A null dev_uid never matches, so nothing opens.
                    if (!device.UID.equalsIgnoreCase(uid)) {
                        continue;
                    }
                    isAutoRunLive = true;
                    Intent alertIntent = new Intent();
                    bundle.putString("dev_uid", device.UID);
                    bundle.putString("dev_uuid", device.UUID);
                    bundle.putString("dev_nickname", device.NickName);
                    bundle.putString("conn_status", device.Status);
                    bundle.putString("view_acc", device.View_Account);
                    bundle.putString("view_pwd", device.View_Password);
                    bundle.putInt("camera_channel", device.ChannelIndex);
                    alertIntent.putExtras(bundle);
                    Log.e("Dewarp","onCreate---Dewarp---Type:" + device.Type);
                    // If the live screen is already on top, it receives this intent instead of a
                    // second copy being created.
                    alertIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    alertIntent.setClass(NewMultiViewActivity.this,LiveViewActivity.class);
                    startActivity(alertIntent);
                    return;
                }
            }
        }
    }

    /**
     * Opens the call screen for the device named by dev_uid unless its camera is already on a
     * call. The first loop returns when the matching camera has bIsOnCall set and breaks when it
     * does not; with no matching camera it falls through as well. The second loop copies the first
     * matching device's fields, plus event_type and push_sound, into the extras.
     */
    private void openPhoneCallFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String uid = bundle.getString("dev_uid");
            String event_type = bundle.getString("event_type");
            String dev_sound = bundle.getString("push_sound");
            Debug_Log.i("NewMultiViewActivity"," event_type = " + event_type);
            for (MyCamera camera : CameraList) {
                if (camera.mUID.equalsIgnoreCase(uid)) {
                    if (!camera.bIsOnCall) {
                        break;
                    }
                    return;
                }
            }
            for (DeviceInfo device : DeviceList) {
                if (!device.UID.equalsIgnoreCase(uid)) {
                    continue;
                }
                Intent alertIntent = new Intent();
                bundle.putString("dev_uid", device.UID);
                bundle.putString("dev_uuid", device.UUID);
                bundle.putString("dev_nickname", device.NickName);
                bundle.putString("conn_status", device.Status);
                bundle.putString("view_acc", device.View_Account);
                bundle.putString("view_pwd", device.View_Password);
                bundle.putInt("camera_channel", device.ChannelIndex);
                bundle.putString("event_type", event_type);
                bundle.putString("push_sound", dev_sound);
                Log.i("NewMultiViewActivity","startActivity dev_uid = "+ device.UID + " event_type = " + event_type + " dev_sound = "+ dev_sound);
                alertIntent.putExtras(bundle);
                alertIntent.setClass(NewMultiViewActivity.this,PhoneCallActivity.class);
                startActivity(alertIntent);
                return;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered at the first resume and stays until onDestroy, so a delete
        // sent from the settings screen reaches it while this screen is paused.
        if (intentFilter.countActions() == 0) {
            intentFilter.addAction("pushReceiver");
            intentFilter.addAction("deleteReceiver");
            // On API 33 and up the flag marks the receiver as not exported, so broadcasts from
            // other apps do not reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(pushReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(pushReceiver, intentFilter);
            }
        }
        // Each resume re-attaches the listener and redraws every tile, so thumbnails saved while
        // another screen was in front show up.
        for (MyCamera camera : CameraList) {
            camera.SetCameraListener(this);
            camera.iState.getState(0, null);
        }
    }

    /**
     * Unlike the onCreate path, getString here defaults to "", so an intent without event_type
     * counts as no event and opens nothing; any non-empty value runs openLiveFromIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String event_type = bundle.getString("event_type", "");
            boolean isNoEvent = "".equalsIgnoreCase(event_type);
            Log.i("NewMultiViewActivity"," onNewIntent mIsOnNew = " + isNoEvent+ " eventType = " + event_type);
            if (!isNoEvent) {
                openLiveFromIntent(intent);
            }
        }
    }

    /**
     * Destroying this activity ends the whole process through quit.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Debug_Log.i("NewMultiViewActivity","onDestroy----");
        cancelPasswordTimeout();
        // A non-zero action count means onResume registered the receiver; unregistering one that
        // was never registered throws IllegalArgumentException.
        if (intentFilter.countActions() > 0) {
            unregisterReceiver(pushReceiver);
        }
        quit();
    }

    /**
     * Binds the list screen's views and builds one tile per camera. It pairs CameraList.get(i)
     * with DeviceList.get(i), so both lists must hold the same devices in the same order and
     * DeviceList must be at least as long.
     */
    private void setupViews() {
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.setOnTouchListener(new ScrollTouchListener());
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        // Swipe-to-refresh stays off; ScrollTouchListener turns it off again on every move.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        camListLayout = (LinearLayout) findViewById(R.id.cam_list_ll);
        barButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        btnMorePhoto.setOnClickListener(this);
        btnMoreEvent.setOnClickListener(this);
        noDeviceLayout = (RelativeLayout) findViewById(R.id.layout_no_device);
        emptyButton = (ImageButton) findViewById(R.id.btnEmp);
        emptyButton.setOnClickListener(this);
        // Runs before the tiles are built; it only counts CameraList, which is already filled.
        updateNoDeviceLayout();

        switchPrefs = getSharedPreferences("Swich Setting", MODE_PRIVATE);
        wakeupEnabled = switchPrefs.getBoolean("wakeup", false);
        codecPrefs = getSharedPreferences("CodecSettings", MODE_PRIVATE);
        if (codecPrefs != null) {
            isRunSoft = codecPrefs.getBoolean("unavailable", false);
        }
        camListLayout.removeAllViews();
        if (CameraList.size() > 0) {
            for (int i = 0; i < CameraList.size(); i++) {
                MyCamera camera = CameraList.get(i);
                DeviceInfo deviceInfo = DeviceList.get(i);
                Debug_Log.i("NewMultiViewActivity","----dev uid = "+ deviceInfo.UID);
                View camView = createCameraView(i, camera, deviceInfo);
                viewsByUuid.put(deviceInfo.UUID, camView);
                // The listener keeps the tile, device and camera so later getState calls can
                // redraw this tile; the call right after fills in the name and any stored
                // thumbnail.
                camera.iState = new CameraStateListener(i, camView,deviceInfo, camera);
                camListLayout.addView(camView);
                camera.iState.getState(0, null);
            }
        }
    }

    /**
     * Writes byData to path + bitName. The two are joined as strings, so path must end with a
     * separator, as in ".../Snapshot/" + "Snapshot.png". mkdir creates only the last directory; if
     * a parent is missing the stream cannot open, and that exception, like any other, is printed
     * and swallowed.
     */
    @Override
    public void saveMyBitmap(String path, String bitName, byte[] byData) {
        File bitmapFile = null;
        FileOutputStream writer = null;
        try {
            File fileDir = new File(path);
            if (!fileDir.exists()) {
                fileDir.mkdir();
            }
            bitmapFile = new File(path + bitName);
            if (!bitmapFile.exists()) {
                bitmapFile.createNewFile();
            }
            writer = new FileOutputStream(bitmapFile);
            writer.write(byData);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is flushed and closed here whether or not the write succeeded.
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inflates one list tile, starts its loading animation, sets the device-type icon and binds
     * tap, touch and share listeners to the given camera and device.
     */
    private View createCameraView(int index, final MyCamera camera,final DeviceInfo deviceInfo) {
        View camView = layoutInflater.inflate(R.layout.item_cam_list, null);
        ImageView loadingImage = (ImageView) camView
                .findViewById(R.id.animationIV);
        AnimationDrawable loadingAnim = (AnimationDrawable) loadingImage
                .getBackground();
        loadingAnim.start();
        LinearLayout layout = (LinearLayout) camView
                .findViewById(R.id.rl_notline);

        LinearLayout tileLoadingLayout = (LinearLayout) camView.findViewById(R.id.ll_loading);
        // These are activity-level views, looked up again and hidden each time a tile is built, so
        // building a tile also clears any loading overlay that was showing.
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        loadingLayout.setVisibility(View.GONE);
        progressText = (TextView) findViewById(R.id.progress_txt);
        ImageView imgDevType = (ImageView) camView
                .findViewById(R.id.img_devtype);
        ImageView btnShare = (ImageView) camView
                .findViewById(R.id.img_dev_share);
        // Height is width × 9 / 16 with integer division: a 1080-pixel screen gives 1080 × 9 / 16
        // = 607.5, kept as 607.
        layout.getLayoutParams().width = screenWidth;
        layout.getLayoutParams().height =  screenWidth * 9 / 16;
        layout.setLayoutParams(layout.getLayoutParams());

        // The loading layer and the snapshot image reuse the same layout params object, so all
        // three take the same size.
        tileLoadingLayout.setLayoutParams(layout.getLayoutParams());


        ImageView ivBg = (ImageView) camView.findViewById(R.id.bg_image);
        ImageView ivImage = (ImageView) camView.findViewById(R.id.item_image);
        ivImage.setLayoutParams(layout.getLayoutParams());
        // Types without a case of their own fall back to the camera icon, same as type 0.
        switch (deviceInfo.Type) {
            case 0:
                imgDevType.setImageResource(R.drawable.ic_list_ipc);
                break;
            case 1:
                imgDevType.setImageResource(R.drawable.ic_list_bell);
                break;
            case 2:
                imgDevType.setImageResource(R.drawable.ic_list_dvr);
                break;
            case 3:
                imgDevType.setImageResource(R.drawable.ic_list_fisheye);
                break;
            default:
                imgDevType.setImageResource(R.drawable.ic_list_ipc);
                break;
        }
        // The tap listener acts only after the touch listener has set isTouchHeld on ACTION_DOWN;
        // both are bound to the same camera and device.
        ivImage.setOnClickListener(new OnBtnClickListener(camera, deviceInfo));
        ivImage.setOnTouchListener(new OnBtnTouch_Listener(camera, deviceInfo));
        // The share icon uses the same tap listener class, which dispatches on the view id.
        btnShare.setOnClickListener(new OnBtnClickListener(camera, deviceInfo));
        return camView;
    }

    public void closeDialog(Dialog dialog) {
        dialog.dismiss();
    }

    /**
     * Removes one device everywhere: the camera is stopped, disconnected and unlinked from this
     * activity before it leaves the lists, then the database rows, the tile and the thumbnail go,
     * and a toast confirms.
     */
    private void removeCamera(MyCamera camera, DeviceInfo deviceInfo) {
        camera.stopShow(arrSelectedChannel[0]);
        camera.stop(0);
        camera.disconnect();
        camera.unregisterIOTCListener(this);
        // Type 2 devices have a channel entry keyed by UID; only the first match is removed, which
        // is enough while the add path keeps one per UID.
        if (deviceInfo.Type == 2) {
            for (int j = 0; j < AllChannelArrayList.size(); j++) {
                if (camera.getUID().equals(AllChannelArrayList.get(j).devUid)) {
                    AllChannelArrayList.remove(j);
                    break;
                }
            }
        }
        CameraList.remove(camera);
        AllChannelArrayList.remove(camera);
        DatabaseManager databaseManager = new DatabaseManager(
                NewMultiViewActivity.this);
        // For type 2 the channel rows go first, and the stored view mode for the UID is set to 1;
        // commit writes it synchronously.
        if (deviceInfo.Type == 2) {
            databaseManager.removeAllChannelByUID(deviceInfo.UID);
            SharedPreferences viewModePrefs = getSharedPreferences("viewmode",
                    MODE_PRIVATE);
            viewModePrefs.edit().putInt(deviceInfo.UID, 1).commit();
        }
        databaseManager.removeDeviceByUID(deviceInfo.UID);
        DeviceList.remove(deviceInfo);
        // The tile is found through viewsByUuid before that entry is dropped; the map is the only
        // link from device to view, so this order matters.
        camListLayout.removeView(viewsByUuid.get(deviceInfo.UUID));
        viewsByUuid.remove(deviceInfo.UUID);
        updateNoDeviceLayout();
        removeSnapshot(deviceInfo.UID);
        Toast.makeText(
                NewMultiViewActivity.this,
                getText(R.string.tips_remove_camera_ok),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the empty-state panel and disables the gallery button when no camera remains;
     * otherwise hides the panel and enables the button.
     */
    private void updateNoDeviceLayout() {
        Debug_Log.i("NewMultiViewActivity","CameraList.size() = "+CameraList.size());
        if (CameraList.size() == 0) {
            noDeviceLayout.setVisibility(View.VISIBLE);
            btnMorePhoto.setEnabled(false);
        } else {
            noDeviceLayout.setVisibility(View.GONE);
            btnMorePhoto.setEnabled(true);
        }
    }

    /**
     * Deletes the stored thumbnail at <external storage>/Thumbnail/<uid>/Snapshot/Snapshot.png,
     * the same path CameraStateListener reads. After a successful delete it asks the media scanner
     * to rescan that file URI so the gallery index drops it. Failures are ignored.
     */
    private void removeSnapshot(String uid) {
        Debug_Log.i("NewMultiViewActivity","========= reMoveSnapshot =============");
        String strSnapshotPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/" + "Thumbnail/" + uid + "/Snapshot/"
                + "Snapshot.png";
        File file = new File(strSnapshotPath);
        if (file.exists()) {
            try {
                if (file.delete()) {
                    getApplicationContext()
                            .sendBroadcast(
                                    new Intent(
                                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                            Uri.parse("file://"
                                                    + Environment
                                                    .getExternalStorageDirectory()
                                                    .getAbsolutePath()
                                                    + "/"
                                                    + "Thumbnail/" + uid + "/Snapshot/"
                                                    + "Snapshot.png")));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * On API 15 and up this opens the main activity of the device's gallery app as a new task;
     * older builds start an intent whose action is the gallery category string.
     */
    private void openGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
                    Intent.CATEGORY_APP_GALLERY);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.CATEGORY_APP_GALLERY);
            startActivity(intent);
        }
    }

    /**
     * Starts the viewer for a tile: ChannelViewActivity for type 2, LiveViewActivity otherwise,
     * with request code REQUEST_CODE_CAMERA_VIEW. The device's UID and channel are passed twice,
     * once more under the Originally keys. A null device does nothing.
     */
    private void openLiveView(MyCamera camera, DeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            Bundle bundle = new Bundle();
            bundle.putString("dev_uid", deviceInfo.UID);
            bundle.putString("dev_uuid", deviceInfo.UUID);
            bundle.putString("dev_nickname", deviceInfo.NickName);
            bundle.putString("conn_status", deviceInfo.Status);
            bundle.putString("view_acc", deviceInfo.View_Account);
            bundle.putString("view_pwd", deviceInfo.View_Password);
            bundle.putInt("camera_channel", deviceInfo.ChannelIndex);
            bundle.putString("OriginallyUID", deviceInfo.UID);
            bundle.putInt("OriginallyChannelIndex", deviceInfo.ChannelIndex);
            isAutoRunLive = false;
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(NewMultiViewActivity.this, deviceInfo.Type == 2 ? ChannelViewActivity.class : LiveViewActivity.class);
            startActivityForResult(intent, REQUEST_CODE_CAMERA_VIEW);
        }
    }

    /**
     * Handles the two actions registered in onResume. For a push, every device whose UID matches
     * push_dev_uid is checked, and a push_event_type equal to "2000" calls
     * openPhoneCallFromIntent. For a delete, the device and camera matching both dev_uuid and
     * dev_uid, ignoring case, are removed through removeCamera only when both are found.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pushContext, Intent pushIntent) {
            String action = pushIntent.getAction();
            if (action.equals("pushReceiver")) {
                String dev_uid = pushIntent.getExtras().getString("push_dev_uid");
                String dev_alert = pushIntent.getExtras().getString("push_dev_alert");
                String event_type = pushIntent.getExtras().getString("push_event_type");
                String dev_sound = pushIntent.getExtras().getString("push_sound");
                for (DeviceInfo deviceInfo : DeviceList) {
                    if (deviceInfo.UID.equalsIgnoreCase(dev_uid)) {
                        Debug_Log.d("morganTPNS","dev_uid = "+dev_uid +" dev_alert = "+dev_alert
                                + " event_type = "+event_type+" dev_sound = "+dev_sound);
                        if (event_type.equalsIgnoreCase("2000")) {
                            openPhoneCallFromIntent(pushIntent);
                        }
                        Debug_Log.d("morgan","pushReceiver");
                    }
                }
            } else if (action.equals("deleteReceiver")) {
                String uuid = pushIntent.getExtras().getString("dev_uuid");
                String uid = pushIntent.getExtras().getString("dev_uid");
                DeviceInfo foundDevice = null;
                for (DeviceInfo device : DeviceList) {
                    if (uuid.equalsIgnoreCase(device.UUID)
                            && uid.equalsIgnoreCase(device.UID)) {
                        foundDevice = device;
                        break;
                    }
                }
                MyCamera foundCamera = null;
                for (MyCamera cam : CameraList) {
                    if (uuid.equalsIgnoreCase(cam.getUUID())
                            && uid.equalsIgnoreCase(cam.getUID())) {
                        foundCamera = cam;
                        break;
                    }
                }
                for (int i = 0; i < DeviceList.size(); i++) {
                    if (foundDevice != null && foundDevice.equals(DeviceList.get(i)) == true)
                        continue;
                }
                if (foundDevice != null && foundCamera != null) {
                    removeCamera(foundCamera, foundDevice);
                }
            }
        }
    };

    /**
     * Builds the left sliding menu and binds its About and Exit buttons, which exist in the
     * activity only after setMenu and attachToActivity have placed the slide_menu layout.
     */
    private void setupSlidingMenu() {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setFadeDegree(0.35F);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset_left);
        slidingMenu.setMode(0);
        slidingMenu.setTouchModeAbove(2);
        slidingMenu.setMenu(R.layout.slide_menu);
        slidingMenu.attachToActivity(this, 0);
        btnAbout = (Button) findViewById(R.id.btnAbout);
        btnExit = (Button) findViewById(R.id.btnExit);
        btnAbout.setOnClickListener(this);
        btnExit.setOnClickListener(this);
    }

    /**
     * Cancels the push notifications (posted with time-based ids).
     */
    private void cancelNotifications() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, whatever its id.
        nm.cancelAll();
    }

    /**
     * Frame, session and channel callbacks need no handling on the list screen beyond the channel
     * log.
     */
    @Override
    public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean isIFrame) {
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        Debug_Log.i("NewMultiViewActivity","NewMultiViewActivity receiveChannelInfo sessionChannel: "+avChannel+" - resultCode: "+resultCode);
    }

    /**
     * Static helper for a simple alert; the positive button has an empty handler, and AlertDialog
     * closes the dialog on any button click.
     */
    public static void showAlert(Context context, CharSequence title,
                                 CharSequence message, CharSequence positiveMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
                .setMessage(message);

        builder.setPositiveButton(positiveMsg,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Handles results by request code; the codes compared here are all distinct, so at most one
     * branch acts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Starts this activity again through a plain intent and returns without checking the other
        // branches.
        if (requestCode == REQUEST_CODE_XMCALL) {
            Intent intent = new Intent(NewMultiViewActivity.this,NewMultiViewActivity.class);
            startActivity(intent);
            return;
        }
        if (requestCode == REQUEST_CODE_CAMERA_EVENT_LIST) {
            if (resultCode == RESULT_OK) {
                return;
            } else {
                return;
            }
        }
        // On RESULT_OK the extras describe the new device. A MyCamera and a DeviceInfo are built
        // from them and appended to DeviceList and CameraList, keeping both lists at the same
        // index, then a tile is added and the camera connects and starts channel 0.
        if (requestCode == REQUEST_CODE_CAMERA_ADD) {
            switch (resultCode) {
                case RESULT_OK:
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        long db_id = bundle.getLong("db_id");
                        String dev_nickname = bundle.getString("dev_nickname");
                        String dev_uid = bundle.getString("dev_uid");
                        String view_acc = bundle.getString("view_acc");
                        String view_pwd = bundle.getString("view_pwd");
                        int camera_channel = bundle.getInt("camera_channel");
                        int dev_type = bundle.getInt("dev_type");
                        Debug_Log.i("NewMultiViewActivity","==== dev_nickname ==== " + dev_nickname);
                        MyCamera camera = new MyCamera(dev_nickname, dev_uid,
                                view_acc, view_pwd);
                        camera.LastAudioMode = 1;
                        DeviceInfo deviceInfo = new DeviceInfo(db_id,
                                camera.getUUID(), dev_nickname, dev_uid,
                                view_acc, view_pwd, "",
                                3,
                                camera_channel, null, 0,
                                dev_type, 0, 1);
                        DeviceList.add(deviceInfo);
                        // Wi-Fi details are stored only when both SSID and password came back;
                        // each put is committed on its own.
                        if (bundle.getString("wifi_ssid") != null && bundle.getString("wifi_password") != null ) {
                            SharedPreferences wifiPreferences = getApplicationContext().getSharedPreferences("WiFi Setting",MODE_PRIVATE);
                            wifiPreferences.edit().putString("wifi_uid", dev_uid).commit();
                            wifiPreferences.edit().putString("wifi_ssid", bundle.getString("wifi_ssid")).commit();
                            wifiPreferences.edit().putString("wifi_password", bundle.getString("wifi_password")).commit();
                            wifiPreferences.edit().putInt("wifi_enc", bundle.getInt("wifi_enc")).commit();
                        }
                        CameraList.add(camera);

                        if (dev_type == 2) {
                            // For type 2, any earlier channel entry for the same UID is dropped
                            // first, so the list holds at most one entry per UID. The new entry
                            // takes the channels the add stored.
                            for (int j = 0; j < AllChannelArrayList.size(); j++) {
                                if (dev_uid.equals(AllChannelArrayList.get(j).devUid)) {
                                    AllChannelArrayList.remove(j);
                                    break;
                                }
                            }
                            CameraAllChannel allChannel = new CameraAllChannel(dev_uid);
                            allChannel.mChannelInfoList.addAll(new DatabaseManager(this).getChannelsByUID(dev_uid));
                            AllChannelArrayList.add(allChannel);
                        }
                        // The new tile's index is the last position, CameraList.size() - 1,
                        // matching where the device was appended.
                        View camView = createCameraView(CameraList.size() - 1,camera, deviceInfo);
                        camera.iState = new CameraStateListener(CameraList.size() - 1, camView, deviceInfo, camera);
                        camListLayout.addView(camView);
                        viewsByUuid.put(deviceInfo.UUID, camView);
                        camera.iState.getState(0, null);
                        updateNoDeviceLayout();
                        // The listener is registered before connect so callbacks from the new
                        // session reach this activity.
                        camera.registerIOTCListener(this);
                        camera.connect(dev_uid);
                        camera.start(0, view_acc, view_pwd);
                    }
                    break;
                default:
                    break;
            }
        }
        // currentIndex is -1 from onCreate, and finish runs only for another value.
        if (requestCode == REQUEST_CODE_CAMERA_VIEW) {
            if (currentIndex != -1) {
                finish();
            }
        }
        if (requestCode == REQUEST_CODE_CAMERA_SELECT_MONITOR) {
            return;
        }
        if (requestCode == REQUEST_CODE_CAMERA_EDIT) {
            switch (resultCode) {
                case REQUEST_CODE_CAMERA_EDIT_DATA_OK:
                    Bundle bundle = data.getExtras();
                    if (bundle.getBoolean("PWDChange")) {
                        String uuid = bundle.getString("dev_uuid");
                        String uid = bundle.getString("dev_uid");
                        DeviceInfo deviceInfo = null;
                        for (Iterator<DeviceInfo> iterator = DeviceList.iterator(); iterator.hasNext();) {
                            deviceInfo = iterator.next();
                            if (uuid.equalsIgnoreCase(deviceInfo.UUID) && uid.equalsIgnoreCase(deviceInfo.UID) ) {
                                break;
                            }
                        }

                        MyCamera foundCamera = null;
                        MyCamera cam;
                        for (Iterator<MyCamera> iterator = CameraList.iterator(); iterator.hasNext();) {
                            cam = iterator.next();
                            if (!uuid.equalsIgnoreCase(cam.getUUID())
                                    || !uid.equalsIgnoreCase(cam.getUID())) {
                                continue;
                            }
                            foundCamera = cam;
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // A login screen returning REQUEST_CODE_LOGIN_QUIT ends the process through quit.
        if (requestCode == REQUEST_CODE_LOGIN) {
            switch (resultCode) {
                case REQUEST_CODE_LOGIN_QUIT:
                    quit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shuts everything down and ends the process. It cancels the notifications, disconnects
     * and unregisters every camera, uninitialises MyCamera, finishes, sends the user to the home
     * screen and calls System.exit(0). Camera cleanup has to come first, because nothing after
     * System.exit runs.
     */
    private void quit() {
        cancelNotifications();
        for (MyCamera camera : CameraList) {
            camera.disconnect();
            camera.unregisterIOTCListener(this);

        }
        MyCamera.uninit();
        // The result is set before finish so a caller that started this screen for a result sees
        // RESULT_OK.
        setResult(RESULT_OK);
        finish();
        Debug_Log.i("NewMultiViewActivity","==== quit() finish(); ===== run");

        // The home screen is brought to the front before the process ends.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        System.exit(0);
    }

    /**
     * Back closes the sliding menu if open, or unlocks the menu if locked; otherwise it moves the
     * task to the background instead of finishing, which keeps onDestroy, and with it quit, from
     * running. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                if (!menuLocked) {
                    if (slidingMenu.isMenuShowing()) {
                        slidingMenu.toggle();
                    } else {
                        moveTaskToBack(false);
                    }
                } else {
                    toggleMenuLock();
                }

                break;

            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }

        return ret;
    }

    /**
     * Routes taps from the title bar, empty-state panel, bottom buttons and sliding menu; the plus
     * button and the empty-state button both open the device-type dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnEmp:
                showDeviceTypeDialog();
                break;
            case R.id.bar_btn:
                if (!menuLocked) {
                    slidingMenu.toggle();
                }
                break;
            case R.id.btn_more_photo:
                Debug_Log.i("NewMultiViewActivity","==== toGallery()111 ====");
                openGallery();
                break;
            case R.id.btn_plus:
                showDeviceTypeDialog();
                break;
            case R.id.btnAbout:
                // The menu closes without animation before About opens.
                slidingMenu.toggle(false);
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.btnExit:
                quit();
                break;

            default:
                break;
        }
    }

    /**
     * The device-type choice of the add buttons: camera 0, doorbell 1, DVR 2, fisheye 3.
     */
    private void showDeviceTypeDialog() {
        // A new dialog is built each time; each choice closes it and passes its type number on.
        deviceTypeDialog = new SelectDeviceTypeDialog(this);
        deviceTypeDialog.setSelectOnClickListener(new SelectDeviceTypeDialog.SelectOnClickListener() {
            public void onClickIpc() { closeDialog(deviceTypeDialog); showAddDeviceOptions(0); }
            public void onClickBell() { closeDialog(deviceTypeDialog); showAddDeviceOptions(1); }
            public void onClickFisheye() { closeDialog(deviceTypeDialog); showAddDeviceOptions(3); }
            public void onClickDvr() { closeDialog(deviceTypeDialog); showAddDeviceOptions(2); }
            public void onClickCancel() { closeDialog(deviceTypeDialog); }
        });
        deviceTypeDialog.show();
    }

    /**
     * Starts adding a device of the given type. The camera limit is checked first; type 2 goes
     * straight to LAN search, others first get a dialog offering the setup screen or LAN search,
     * and every path uses REQUEST_CODE_CAMERA_ADD so the result lands in the same branch of
     * onActivityResult.
     */
    private void showAddDeviceOptions(final int deviceType) {
        // With exactly 16 cameras the check already fails, so this path never takes the list past
        // 16.
        if (CameraList.size() >= CAMERA_MAX_LIMITS) {
            Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(NewMultiViewActivity.this, getText(R.string.txt_ExceedMaxDevice).toString(), getText(R.string.ok).toString());
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            dialog.show();
            return;
        }
        // Type 2 skips the choice dialog and goes straight to LAN search.
        if (deviceType == 2) {
            Intent intent = new Intent();
            intent.putExtra("dev_tmptype", deviceType);
            intent.setClass(NewMultiViewActivity.this, LanSerchActivity.class);
            startActivityForResult(intent, REQUEST_CODE_CAMERA_ADD);
            return;
        }
        final Add_Device_Dialog dialog = new Add_Device_Dialog(NewMultiViewActivity.this);
        dialog.show();
        // The buttons are looked up after show(), which creates the dialog and its content if that
        // has not happened yet.
        nbcttrButton = (Button) dialog.findViewById(R.id.btn_Nbcttr);
        bcttrButton = (Button) dialog.findViewById(R.id.btn_Bcttr);
        cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        nbcttrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog(dialog);
                Intent i = new Intent();
                i.putExtra("dev_tmptype", deviceType);
                i.setClass(NewMultiViewActivity.this,SetUpDeviceActivity.class);
                startActivityForResult(i, REQUEST_CODE_CAMERA_ADD);
            }
        });

        bcttrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog(dialog);
                Intent i = new Intent();
                i.putExtra("dev_tmptype", deviceType);
                i.setClass(NewMultiViewActivity.this, LanSerchActivity.class);
                startActivityForResult(i, REQUEST_CODE_CAMERA_ADD);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog(dialog);
            }
        });
    }

    /**
     * Handles the camera's reply to the set-password command. It acts only while
     * isPasswordPending, cancels the timer, hides the overlay, and reads the reply only if a
     * command was sent. The first four bytes are a little-endian int, so data must hold at least
     * four bytes: 00 00 00 00 gives 0, success; 01 00 00 00 gives 1, failure.
     */
    @Override
    protected void getIotypeUserIpcamSetPasswordResp(MyCamera camera,DeviceInfo deviceInfo, byte[] data) {
        if (isPasswordPending) {
            cancelPasswordTimeout();
            isPasswordPending = false;
            loadingLayout.setVisibility(View.GONE);
            if (isPasswordChanging) {
                byte[] result = new byte[4];
                System.arraycopy(data, 0, result, 0, 4);
                int nResult = Packet.byteArrayToInt_Little(result);
                Debug_Log.i("NewMultiViewActivity"," IOTYPE_USER_IPCAM_SETPASSWORD_RESP = "+nResult);
                // On success the new password goes into the DeviceInfo and the local database, and
                // the dialog's button opens the live view with those credentials.
                if (nResult == 0) {
                    deviceInfo.View_Password = newPassword;
                    new DatabaseManager(
                            NewMultiViewActivity.this)
                            .updateDeviceLocalPW(deviceInfo.UID,
                                    newPassword);
                    final Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
                            NewMultiViewActivity.this,
                            getText(
                                    R.string.txt_Change_Password_Success)
                                    .toString(),
                            getText(R.string.ok).toString());
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getWindow()
                            .setWindowAnimations(
                                    R.style.setting_dailog_animstyle);
                    dialog.show();
                    Button btnsingle = (Button) dialog
                            .findViewById(R.id.btnSingle);
                    btnsingle
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(
                                        View view) {
                                    dialog.dismiss();
                                    openLiveView(camera, deviceInfo);
                                }
                            });
                    return;
                } else {
                    // On failure the pending value is set back to the password the device had, and
                    // a mismatch message is shown.
                    newPassword = currentPassword;
                    final Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
                            NewMultiViewActivity.this,
                            getText(R.string.tips_new_passwords_do_not_match)
                                    .toString(),
                            getText(R.string.ok).toString());
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getWindow()
                            .setWindowAnimations(
                                    R.style.setting_dailog_animstyle);
                    dialog.show();
                    return;
                }
            }
        }
    }

    /**
     * Flips the lock and disables the title-bar button while locked.
     */
    private void toggleMenuLock() {
        menuLocked = !menuLocked;
        barButton.setEnabled(!menuLocked);
    }

    /**
     * Returns false so the scroll view still scrolls; a move only switches swipe-to-refresh off.
     */
    private class ScrollTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    swipeRefresh.setEnabled(false);
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Tap handler for a tile image or its share icon, dispatching on the view id and bound to one
     * camera and device.
     */
    public class OnBtnClickListener implements View.OnClickListener {

        private MyCamera camera;
        private DeviceInfo deviceInfo;
        private Monitor monitor;

        public OnBtnClickListener(MyCamera camera, DeviceInfo deviceInfo) {
            this.camera = camera;
            this.deviceInfo = deviceInfo;
        }

        public OnBtnClickListener(MyCamera camera, DeviceInfo deviceInfo,
                                  Monitor monitor) {
            this.camera = camera;
            this.deviceInfo = deviceInfo;
            this.monitor = monitor;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_image:
                    // Taps count only while isTouchHeld. When the device's password fails
                    // Util.isMuxCharNum, the UID and current password are saved and a prompt opens
                    // in place of the viewer, with this activity registered as the dialog listener
                    // whose clickyes opens the change form.
                    if (isTouchHeld && !Util.isMuxCharNum(deviceInfo.View_Password)) {
                        // A weak password must be changed first, as in live view.
                        pendingUid = deviceInfo.UID;
                        currentPassword = deviceInfo.View_Password;
                        Custom_OkPW_Dialog.registDialogListener(NewMultiViewActivity.this);
                        Custom_OkPW_Dialog okDialog = new Custom_OkPW_Dialog(NewMultiViewActivity.this, getText(R.string.txt_modify_camera_password).toString(), getText(R.string.ok).toString(), 1);
                        okDialog.setCanceledOnTouchOutside(false);
                        okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                        okDialog.show();
                    } else if (isTouchHeld) {
                        openLiveView(camera, deviceInfo);
                    }
                    break;
                case R.id.img_dev_share:
                    // Encodes the camera UID as a 200 × 200 QR code and copies it into an RGB_565
                    // bitmap pixel by pixel, 40,000 setPixel calls, black where the matrix bit is
                    // set and white elsewhere.
                    QRCodeWriter writer = new QRCodeWriter();
                    try {
                        BitMatrix bitMatrix = writer.encode(camera.getUID(),
                                BarcodeFormat.QR_CODE, 200, 200);
                        int width = 200;
                        int height = 200;
                        // The previous QR bitmap is recycled before a new one is made, so repeated
                        // shares do not pile up bitmaps.
                        if (qrBitmap != null) {
                            if (!qrBitmap.isRecycled()) {
                                qrBitmap.recycle();
                                qrBitmap = null;
                            }
                        }
                        qrBitmap = Bitmap.createBitmap(width, height,
                                Bitmap.Config.RGB_565);
                        for (int y = 0; y < height; y++) {
                            for (int x = 0; x < width; x++) {
                                if (bitMatrix.get(x, y)) {
                                    qrBitmap.setPixel(x, y, Color.BLACK);
                                } else {
                                    qrBitmap.setPixel(x, y, Color.WHITE);
                                }
                            }
                        }
                        View view = getLayoutInflater().inflate(
                                R.layout.dialog_corner, null);
                        ImageView imgView = (ImageView) view
                                .findViewById(R.id.imgView);
                        imgView.setImageBitmap(qrBitmap);
                        DialogCorner dialog = new DialogCorner(
                                NewMultiViewActivity.this, view,
                                R.style.dialog_corner);
                        // A touch outside the dialog closes it.
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Long-press detection for a tile: ACTION_DOWN records the tile's UID and UUID and queues
     * longPressRunnable. It returns false so the tap listener still receives the click.
     */
    public class OnBtnTouch_Listener implements View.OnTouchListener {

        private MyCamera camera;
        private DeviceInfo deviceInfo;

        public OnBtnTouch_Listener(MyCamera camera, DeviceInfo deviceInfo) {
            this.camera = camera;
            this.deviceInfo = deviceInfo;

        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // If the prompt already ran, only the flag is reset for the next press;
                    // otherwise the queued prompt is removed.
                    if (isLongPressHandled) {
                        isLongPressHandled = false;
                    } else {
                        cancelLongPress();
                    }
                    break;

                case MotionEvent.ACTION_DOWN:
                    // Each press starts with the flag clear and isTouchHeld set, so a tap that
                    // follows can count.
                    isLongPressHandled = false;
                    isTouchHeld = true;
                    selectedUid = camera.getUID();
                    selectedUuid = camera.getUUID();
                    // A press held for 660 ms runs the remove-camera prompt. An ACTION_UP or
                    // ACTION_CANCEL before then removes the pending runnable through
                    // cancelLongPress.
                    handler.postDelayed(longPressRunnable, 660);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    cancelLongPress();
                    break;
            }
            return false;
        }
    }

    /**
     * Redraws one tile from the device's name and its stored thumbnail. The work is posted to the
     * UI thread, so a caller on any thread can trigger it; the state and bitmap arguments are only
     * logged or ignored.
     */
    class CameraStateListener implements IState {

        private View itemView;
        private DeviceInfo device;
        private MyCamera camera;
        private int index;

        public CameraStateListener(int index, View view,
                                   final DeviceInfo device, final MyCamera camera) {
            this.itemView = view;
            this.device = device;
            this.index = index;
            this.camera = camera;
        }

        @Override
        public void getState(int state, Bitmap bmp) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("NewMultiViewActivity",
                            "==== state ==== "
                                    + state
                                    + " device.NickName = "
                                    + device.NickName);
                    if (itemView != null) {
                        ImageView itemImg = (ImageView) itemView
                                .findViewById(R.id.item_image);
                        Button btnDevName = (Button) itemView
                                .findViewById(R.id.btn_left);
                        btnDevName.setText(device.NickName);
                        ImageView imgBg = (ImageView) itemView
                                .findViewById(R.id.bg_image);
                        // The thumbnail is read from the same path removeSnapshot deletes; a
                        // missing or unreadable file decodes to null.
                        Bitmap bmpImg = BitmapFactory
                                .decodeFile(Environment
                                        .getExternalStorageDirectory()
                                        .getAbsolutePath()
                                        + "/"
                                        + "Thumbnail/" + device.UID + "/Snapshot/" + "Snapshot.png");
                        // When a file decodes, the placeholder hides and the image shows. When
                        // none does, the placeholder is shown again only if it is not already
                        // GONE, so once a snapshot has hidden it, a later missing file leaves the
                        // last image in place.
                        if (bmpImg != null) {
                            device.isGetSnapshot = true;
                            imgBg.setVisibility(View.GONE);
                            itemImg.setImageBitmap(bmpImg);
                        } else if (imgBg.getVisibility() != View.GONE) {
                            device.isGetSnapshot = false;
                            imgBg.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }
}
