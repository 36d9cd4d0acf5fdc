/*
 * Shows and edits the settings of one camera device, found in NewMultiViewActivity's shared
 * DeviceList and CameraList by the UUID and UID in the launching intent. When the camera's session
 * and channel 0 are connected, onCreate sends requests for the recording mode, motion detection,
 * Wi-Fi list and infrared lamp mode. The camera's listener callbacks wrap each reply in a Message
 * for the handler, which decodes the little-endian payloads and updates the views. Other settings
 * open sub-activities whose results come back through onActivityResult by request code. The
 * notification switch changes a push mapping and waits up to ten seconds for httpResponse, with
 * processing and notificationTimeout tracking the pending request.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.push.xinge.XGPush;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.DefaultCommand;
import com.tutk.kalay.camera.MyCamera;
import com.tutk.kalay.push.TPNSTask;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Registers itself as the camera's IOTC listener in onCreate, as the OK/Cancel dialog listener in
 * onResume, and as the TPNSTask response listener only when the notification switch is clicked.
 */
public class EditDeviceActivity extends Activity implements IRegisterIOTCListener, Custom_OkCancle_Dialog.OkCancelDialogListener, TPNSTask.ResponseListener
{

    private final static String  TAG                       = "EditDeviceActivity";

    private EditDeviceActivity   activity                  = null;

    private DeviceInfo           deviceInfo                = null;

    /**
     * Static, so other classes can reach it after this screen sets it. onCreate resets it to null
     * before searching CameraList, so it holds either the camera matching this screen's device or
     * null.
     */
    public static MyCamera       mCamera                   = null;                       // Camera for data connection

    private ImageView            deviceImage;

    private RelativeLayout       loadingLayout;

    private TextView             progressText;

    private LinearLayout         touchLayout;

    private LinearLayout         pwdLayout;

    private LinearLayout         recordingLayout;

    private LinearLayout         eventLayout;

    private LinearLayout         reconnectLayout;

    private LinearLayout         removeLayout;

    private RelativeLayout       comboLayout;

    private LinearLayout         ringtoneLayout;

    private LinearLayout         notificationLayout;

    private LinearLayout         lightLayout;

    private LinearLayout         wifiLayout;

    private LinearLayout         sdCardInfoLayout;

    private LinearLayout         timeSyncLayout;

    private LinearLayout         infoLayout;

    private LinearLayout         debugLayout;

    private TextView             syncText;

    private TextView             recordingText;

    private TextView             eventText;

    private TextView             changePwText;

    private TextView             recordingModeText;

    private TextView             infoTitleText;

    private TextView             ringtoneTitleText;

    private TextView             wifiText;

    private TextView             lightText;

    private Switch               debugSwitch;

    private Switch               notificationSwitch;

    private String               recordingModes[];

    private String               lightModes[];

    /**
     * The other sub-screens use the literal request codes 1, 2, 3 and 5, so this value must stay
     * different from them.
     */
    public static final int      REQUEST_CODE_LIGHT_MODE   = 6;

    /**
     * Set when a sub-screen reports a change that needs a new session; reconnectDevice acts only
     * while it is true.
     */
    private boolean              needReconnect             = false;

    /**
     * Stays -1 until a valid GETRECORD reply arrives, and is reset to -1 by requestRecordMode. The
     * recording screen receives this value as its starting mode, so that screen can get -1.
     */
    private int                  recordMode                = -1;

    /**
     * Stays -1 until the lamp reply or the light-mode screen sets it, and is passed as-is to
     * SetLightModeActivity.
     */
    private int                  lightMode                 = -1;

    private int                  sdCardStatus              = -1;

    /**
     * These four fields hold bytes 4 to 7 of the MOTION_PARAM reply, copied one byte each.
     */
    private byte                 motionParam0              = -1;

    private byte                 motionParam1              = -1;

    private byte                 motionParam2              = -1;

    private byte                 motionParam3              = -1;

    /**
     * Little-endian int read from bytes 8 to 11 of the same MOTION_PARAM reply.
     */
    private int                  motionValue               = -1;

    /**
     * Little-endian int at offset 4 of the GETMOTIONDETECT reply.
     */
    private int                  settingValue              = -1;

    private String               deviceUuid;

    private String               deviceUid;

    private String               viewPassword;

    private String               connStatus;

    /**
     * Static list that is cleared and refilled on every LISTWIFIAP reply, so entries from an
     * earlier scan never mix with the new one.
     */
    public static List<AVIOCTRLDEFs.SWifiAp> m_wifiList    = new ArrayList<AVIOCTRLDEFs.SWifiAp>();

    /**
     * Becomes true only in reconnectDevice. saveAndFinish then returns result code 5 so the caller
     * knows the password changed.
     */
    Boolean                      pwdChanged                = false;

    private boolean              unusedFlag                = false;

    /**
     * True from a notification switch click until httpResponse, notificationTimeout or
     * saveAndFinish settles the request. httpResponse ignores any reply that arrives while it is
     * false.
     */
    private boolean              processing                = false;

    /**
     * Kept as a field rather than a local so that the Runnable posted through runOnUiThread in
     * httpResponse can read it.
     */
    private String               resultMessage             = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = this;

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        ((TextView) findViewById(R.id.bar_text)).setText(getText(R.string.txtDeviceSetting));

        setContentView(R.layout.edit_device);

        // Load parameters passed from calling activity
        Bundle extras = getIntent().getExtras();
        // getExtras() is used without a null check, and deviceUuid is dereferenced in both loops
        // below, so the caller must always pass these extras.
        deviceUuid = extras.getString("dev_uuid");
        deviceUid = extras.getString("dev_uid");
        viewPassword = extras.getString("view_pwd");
        connStatus = extras.getString("conn_status");

        // Get the device being setting in current activity
        for (DeviceInfo deviceInfo : NewMultiViewActivity.DeviceList) {
            // UUID and UID must both match, ignoring case. If no entry matches, deviceInfo stays
            // null.
            if (deviceUuid.equalsIgnoreCase(deviceInfo.UUID) && deviceUid.equalsIgnoreCase(deviceInfo.UID)) {
                this.deviceInfo = deviceInfo;
                break;
            }
        }

        // Get camera instance from NewMultiViewActivity
        mCamera = null;
        for (MyCamera camera : NewMultiViewActivity.CameraList) {
            if (deviceUuid.equalsIgnoreCase(camera.getUUID()) && deviceUid.equalsIgnoreCase(camera.getUID())) {
                mCamera = camera;
                // Registered here and unregistered in onDestroy and in saveAndFinish. The
                // callbacks below forward data only for this exact camera object.
                mCamera.registerIOTCListener(this);
                break;
            }
        }

        // Must run before the thumbnail code and the listener setup below, because both use the
        // views it looks up.
        initViews();

        // Show the device thumbnail
        if (deviceInfo != null) {
            // The thumbnail is read from <external storage>/Thumbnail/<UID>/Snapshot/Snapshot.png.
            File image = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + deviceInfo.UID
                    + "/Snapshot/Snapshot.png");

            // If the file exists but decoding returns null, the view keeps its layout default. The
            // gray logo is set only when the file is absent.
            if (image != null && image.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                if (bitmap != null) {
                    Debug_Log.i(TAG, "mCamera3.iState.getState(ATTACH_IMAGE, bitmap);");
                    deviceImage.setBackground(new BitmapDrawable(bitmap));
                }
            }
            else {
                deviceImage.setImageResource(R.drawable.ic_logo_gray);
            }
        }

        // Requests go out only when both the session and channel 0 report connected. Otherwise no
        // request is sent and the reply-driven fields keep -1.
        if (mCamera != null && mCamera.isSessionConnected() && mCamera.isChannelConnected(0)) {
            setSettingsEnabled(true);
            // The four requests are sent back to back. Each reply has its own case in the handler,
            // so they can arrive in any order.
            requestRecordMode(); // get recording mode // IOTYPE_USER_IPCAM_GETRECORD_REQ
            requestMotionDetect();
            // checkWifiSupport has no null check of its own, so it relies on the mCamera check
            // above.
            checkWifiSupport();
            requestLightMode(); // IOTYPE_YUNJIA_GET_INFRAREDLAMP_REQ
        }

        // Set OnClickListener
        pwdLayout.setOnClickListener(passwordClickListener);

        recordingLayout.setOnClickListener(recordingClickListener);

        lightLayout.setOnClickListener(lightClickListener);

        wifiLayout.setOnClickListener(wifiClickListener);

        eventLayout.setOnClickListener(eventClickListener);

        infoLayout.setOnClickListener(infoClickListener);

        ringtoneLayout.setOnClickListener(ringtoneClickListener);

        removeLayout.setOnClickListener(removeClickListener);

        sdCardInfoLayout.setOnClickListener(sdCardClickListener);

        timeSyncLayout.setOnClickListener(timeSyncClickListener);

        // Tapping the background area hides the soft keyboard.
        touchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                InputMethodManager imm = (InputMethodManager) EditDeviceActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(touchLayout.getWindowToken(), 0);
            }
        });

        // Keeps the keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void initViews()
    {
        deviceImage = (ImageView) findViewById(R.id.imgDev);
        touchLayout = (LinearLayout) findViewById(R.id.touch_layout);
        pwdLayout = (LinearLayout) findViewById(R.id.layoutPwd);
        recordingLayout = (LinearLayout) findViewById(R.id.layoutRecording);
        eventLayout = (LinearLayout) findViewById(R.id.layoutEvent);
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        progressText = (TextView) findViewById(R.id.progress_txt);
        reconnectLayout = (LinearLayout) findViewById(R.id.layoutReconnect);
        removeLayout = (LinearLayout) findViewById(R.id.layoutRemove);
        comboLayout = (RelativeLayout) findViewById(R.id.layoutCombo);
        ringtoneLayout = (LinearLayout) findViewById(R.id.layoutRingtone);

        // Type 1 devices show the ringtone row and, further down, use the doorphone recording-mode
        // list. Every other type hides the row and uses the camera list.
        if (deviceInfo.Type == 1) {
            ringtoneLayout.setVisibility(View.VISIBLE);
        }
        else {
            ringtoneLayout.setVisibility(View.GONE);
        }

        notificationLayout = (LinearLayout) findViewById(R.id.layoutNotification);

        lightLayout = (LinearLayout) findViewById(R.id.layoutLight);
        wifiLayout = (LinearLayout) findViewById(R.id.layoutWiFi);
        timeSyncLayout = (LinearLayout) findViewById(R.id.layoutTimeSync);
        sdCardInfoLayout = (LinearLayout) findViewById(R.id.layoutSDCardInfo);
        infoLayout = (LinearLayout) findViewById(R.id.layoutInfo);
        debugLayout = (LinearLayout) findViewById(R.id.layoutDebug);
        syncText = (TextView) findViewById(R.id.text_sync);
        recordingText = (TextView) findViewById(R.id.tvRecording);
        eventText = (TextView) findViewById(R.id.tvEvent);
        changePwText = (TextView) findViewById(R.id.tvChangePw);
        recordingModeText = (TextView) findViewById(R.id.tvRecordingMode);
        infoTitleText = (TextView) findViewById(R.id.tvInfoTitle);
        ringtoneTitleText = (TextView) findViewById(R.id.tvRingtoneTitle);
        wifiText = (TextView) findViewById(R.id.text_wifi);
        lightText = (TextView) findViewById(R.id.txtDevLight);
        debugSwitch = (Switch) findViewById(R.id.swDebugMode);
        notificationSwitch = (Switch) findViewById(R.id.swNotificationMode);
        // The switch starts from the global Debug_Log.isDebug flag, not from this device's
        // DebugMode.
        debugSwitch.setChecked(Debug_Log.isDebug);
        debugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                Debug_Log.i(TAG, " onCheckedChanged ====" + isChecked);
                // A change sets the device's DebugMode, the global log flag and the database row
                // at once, with no round trip to the device.
                if (isChecked)
                    deviceInfo.DebugMode = 1;
                else
                    deviceInfo.DebugMode = 0;

                Debug_Log.isDebug = isChecked;
                DatabaseManager db = new DatabaseManager(EditDeviceActivity.this);
                db.updateDeviceModeByDBID(deviceInfo.DBID, deviceInfo.UID, deviceInfo.DebugMode, deviceInfo.NotificationMode);
            }
        });

        // The initial switch state comes from the stored NotificationMode, where 1 means checked.
        if (deviceInfo.NotificationMode == 1)
            notificationSwitch.setChecked(true);
        else
            notificationSwitch.setChecked(false);

        // A click listener is used rather than a checked-change listener, so the setChecked calls
        // in httpResponse and notificationTimeout do not start another request.
        notificationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Cancels any earlier timeout before arming a new 10000 ms one, so only the latest
                // click can time out.
                if( notificationTimeout != null ) {
                    handler.removeCallbacks(notificationTimeout);
                }
                handler.postDelayed(notificationTimeout, 10000);

                processing = true;
                loadingLayout.setVisibility(View.VISIBLE);
                progressText.setText(getText(R.string.txt_processing));

                // The push server's reply comes back through httpResponse.
                TPNSTask.registResponseListener(EditDeviceActivity.this);
                // The stored mode flips before the server answers. Example: with mode 1, a click
                // unchecks the switch, sets mode 0 and unmaps. On success the unchecked switch
                // gives 0. On failure it gives 1, and the switch is turned back on.
                if (deviceInfo.NotificationMode == 1) {
                    deviceInfo.NotificationMode = 0;
                    XGPush.unmapping(EditDeviceActivity.this, deviceInfo.UID);

                }
                else {
                    deviceInfo.NotificationMode = 1;
                    XGPush.mapping(EditDeviceActivity.this, deviceInfo.UID);
                }
            }
        });

        reconnectLayout.setEnabled(true);

        // Load recording mode array
        if (deviceInfo.Type == 1) {
            // Both arrays are indexed directly by mode values from the device reply and from the
            // sub-screens.
            recordingModes = getResources().getStringArray(R.array.recording_mode_doorphone);
        }
        else {
            recordingModes = getResources().getStringArray(R.array.recording_mode_cam);
        }
        lightModes = getResources().getStringArray(R.array.light_mode_cam);
    }

    /**
     * Only opens a confirmation dialog. The removal itself happens in ok(), which is called back
     * because onResume registers this activity with Custom_OkCancle_Dialog.
     */
    private View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Show confirm dialog
            Custom_OkCancle_Dialog backDialog = new Custom_OkCancle_Dialog(EditDeviceActivity.this, getText(
                    R.string.tips_remove_camera_confirm).toString());

            backDialog.setCanceledOnTouchOutside(true);
            backDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            backDialog.show();
        }
    };

    /**
     * Request code 1. A RESULT_OK carrying the new password leads to a reconnect in
     * onActivityResult.
     */
    private View.OnClickListener passwordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(EditDeviceActivity.this, SecurityPasswordActivity.class);
            intent.putExtra("dev_uuid", deviceInfo.UUID);
            intent.putExtra("dev_uid", deviceInfo.UID);
            startActivityForResult(intent, 1);
        }
    };

    /**
     * Request code 2. recordMode is passed as it stands, so it is -1 if the device has not
     * answered yet.
     */
    private View.OnClickListener recordingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(EditDeviceActivity.this, SetRecModeActivity.class);
            intent.putExtra("dev_uuid", deviceInfo.UUID);
            intent.putExtra("dev_uid", deviceInfo.UID);
            intent.putExtra("mode", recordMode);
            startActivityForResult(intent, 2);
        }
    };

    /**
     * The lamp reply maps 0, 1 and other values to auto, on and off. The result of this screen is
     * instead used as an index into lightModes.
     */
    private View.OnClickListener lightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(EditDeviceActivity.this, SetLightModeActivity.class);
            intent.putExtra("dev_uuid", deviceInfo.UUID);
            intent.putExtra("dev_uid", deviceInfo.UID);
            intent.putExtra("mode", lightMode);
            startActivityForResult(intent, REQUEST_CODE_LIGHT_MODE);
        }
    };

    /**
     * Passes whatever text the Wi-Fi row shows, which can be the retrieving or none message rather
     * than an SSID. Request code 5 returns the chosen ssid.
     */
    private View.OnClickListener wifiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("wifi_ssid", wifiText.getText().toString());
            intent.putExtras(bundle);
            intent.setClass(EditDeviceActivity.this, ChooseWifiActivity.class);
            startActivityForResult(intent, 5);
        }
    };

    /**
     * Request code 3. A RESULT_OK marks needReconnect and asks the device for its motion detection
     * setting again.
     */
    private View.OnClickListener eventClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(EditDeviceActivity.this, EventSettingsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("dev_uuid", deviceInfo.UUID);
            bundle.putString("dev_uid", deviceInfo.UID);
            intent.putExtras(bundle);
            startActivityForResult(intent, 3);
        }
    };

    /**
     * Opened with startActivity, so no result comes back here. The same holds for the SD card and
     * ringtone rows.
     */
    private View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(EditDeviceActivity.this, DeviceInfoActivity.class);
            intent.putExtra("dev_uuid", deviceInfo.UUID);
            intent.putExtra("dev_uid", deviceInfo.UID);
            startActivity(intent);
        }
    };

    private View.OnClickListener sdCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(EditDeviceActivity.this, SDCardInfoActivity.class);
            intent.putExtra("dev_uuid", deviceInfo.UUID);
            intent.putExtra("dev_uid", deviceInfo.UID);
            startActivity(intent);
        }
    };

    private View.OnClickListener timeSyncClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // The 10 s failure timeout is armed before the request is sent. Only a TIME_SYNC_RESP
            // with result byte 0 cancels it, so any other result still ends with the failed text.
            handler.postDelayed(timeSyncTimeout, 10000);
            syncText.setText(getResources()
                    .getString(R.string.txtTimeSyncing));

            // 绑定当前时间
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int sec = calendar.get(Calendar.SECOND);

            // Offset of the default time zone at this moment, including daylight saving, converted
            // to seconds. Example: UTC+8 gives 28800000 ms / 1000 = 28800.
            int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;

            Log.i(TAG, "时间同步，年：" + year + "，月：" + month + "，日：" + day + "，时：" + hour + "，分：" + minute + "，秒：" + sec + "，Offset：" + offset);

             // The reply comes back to the handler as IOTYPE_USER_IPCAM_TIME_SYNC_RESP.
             mCamera.commandSetTimeSyncReq(year, month, day, hour, minute, sec, 1, offset);
        }
    };

    private View.OnClickListener ringtoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(EditDeviceActivity.this, ToneListActity.class);
            intent.putExtra("dev_uuid", deviceInfo.UUID);
            intent.putExtra("dev_uid", deviceInfo.UID);
            startActivity(intent);
        }
    };

    /**
     * Posted on the handler, so it runs on the main thread and can set the text directly. It only
     * fires if cancelTimeSyncTimeout has not removed it.
     */
    private Runnable timeSyncTimeout = new Runnable() {
        @Override
        public void run()
        {
            syncText.setText(getResources()
                    .getString(R.string.txtTimeSyncFailed));
        }
    };

    /**
     * Created during field setup on the main thread, so handleMessage runs there and can update
     * views. msg.what is the IO-control type, and the payload is the data byte array in the
     * bundle.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");
            bundle.getInt("sessionChannel");

            switch (msg.what) {
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_TIME_SYNC_RESP:

                    // The first byte of the reply is the result, and only 0 counts as success.
                    byte timeSyncRet = data[0];
                    Log.i(TAG, "时间同步结果：" + timeSyncRet);
                    if (timeSyncRet == 0) {
                        cancelTimeSyncTimeout();
                        syncText.setText(getResources()
                                .getString(R.string.txtTimeSyncSucceed));
                    }

                    break;

                case AVIOCTRLDEFs.IOTYPE_YUNJIA_GET_INFRAREDLAMP_RESP:

                    // Reply layout: a little-endian int result at offset 0 and the mode at offset
                    // 4. The mode is read only when the result is 0. Example: mode 1 shows txtOn,
                    // and mode 2 or any other value shows txtOff.
                    int lightResult = Packet.byteArrayToInt_Little(data, 0);
                    if (lightResult == 0) {
                        lightMode = Packet.byteArrayToInt_Little(data, 4);
                        if (lightMode == 0) {
                            lightText.setText(getString(R.string.txtAuto));
                        }
                        else if (lightMode == 1) {
                            lightText.setText(getString(R.string.txtOn));
                        }
                        else {
                            lightText.setText(getString(R.string.txtOff));
                        }
                    }

                    Debug_Log.i(TAG, "IOTYPE_YUNJIA_GET_INFRAREDLAMP_RESP    res:" + lightResult + "   mLightType:" + lightMode);

                    break;

                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_MOTION_PARAM_RESP:

                    // The payload must hold at least 12 bytes: bytes 4 to 7 are copied one by one,
                    // then bytes 8 to 11 are read as a little-endian int. Any such reply enables
                    // the event row.
                    byte[] value = new byte[4];
                    motionParam0 = data[4];
                    motionParam1 = data[5];
                    motionParam2 = data[6];
                    motionParam3 = data[7];
                    System.arraycopy(data, 8, value, 0, 4);
                    motionValue = Packet.byteArrayToInt_Little(value, 0);

                    eventLayout.setEnabled(true);

                    break;

                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_RESP:

                    // The mode is the int at offset 4. Only 0 to 2 are shown, because they index
                    // recordingModes. Any other value leaves the text blank and recordMode at -1,
                    // as set by requestRecordMode.
                    int recMode = Packet.byteArrayToInt_Little(data, 4);
                    Debug_Log.i(TAG, "==== IOTYPE_USER_IPCAM_GETRECORD_RESP ==== " + recMode);
                    if (recMode >= 0 && recMode <= 2) {
                        recordingText.setText(recordingModes[recMode]);
                        recordMode = recMode;
                    }

                    break;

                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP:

                    settingValue = Packet.byteArrayToInt_Little(data, 4);

                    eventLayout.setEnabled(true);

                    break;

                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP:

                    // The audio format goes into deviceInfo and into the database row keyed by the
                    // camera's UID.
                    int channel = Packet.byteArrayToInt_Little(data, 0);
                    int audioFormat = Packet.byteArrayToInt_Little(data, 4);
                    Debug_Log.i(TAG, "==== setAudioInputCodecId ==== ch = " + channel + " audioformat = " + audioFormat);
                    deviceInfo.AudioFormat = audioFormat;
                    new DatabaseManager(EditDeviceActivity.this).updateDeviceAudioFormat(mCamera.getUID(), audioFormat);

                    break;

                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP:

                    // Payload: a little-endian AP count at offset 0, then fixed-size SWifiAp
                    // records from offset 4. Each record starts with a 32-byte SSID, followed by
                    // enctype, signal, status and mode bytes.
                    int apCount = Packet.byteArrayToInt_Little(data, 0);
                    int wifiSize = AVIOCTRLDEFs.SWifiAp.getTotalSize();
                    boolean setWifiName = false;

                    m_wifiList.clear();

                    // 40 bytes is the 4-byte count plus the 36 bytes read from one record. If this
                    // check fails, the row keeps the retrieving text set by requestWifiList.
                    if (apCount > 0 && data.length >= 40) {
                        for (int i = 0; i < apCount; i++) {
                            // Stops when the next record's 36 read bytes would pass the end, so a
                            // count larger than the payload is cut short. Example: with a record
                            // size of 36 and 100 bytes, records 0 and 1 end at 40 and 76, and
                            // record 2 would end at 112, so the loop stops.
                            if (i * wifiSize + 4 + 36 > data.length) {
                                break;
                            }

                            byte[] ssid = new byte[32];
                            System.arraycopy(data, i * wifiSize + 4, ssid, 0, ssid.length);

                            byte enctype = data[i * wifiSize + 4 + 32];
                            byte signal = data[i * wifiSize + 4 + 33];
                            byte status = data[i * wifiSize + 4 + 34];
                            byte mode = data[i * wifiSize + 4 + 35];

                            m_wifiList.add(new AVIOCTRLDEFs.SWifiAp(ssid, enctype, signal, status, mode));

                            // A mode of 1 to 4 marks an AP shown as connected. Its SSID is read up
                            // to the first zero byte by getString. If several records match, the
                            // last one wins.
                            if (mode >= 1 && mode <= 4) {
                                wifiText.setText(getString(ssid));
                                wifiText.setTextColor(Color.WHITE);
                                setWifiName = true;
                            }
                        }

                        // Shows "none" only when at least one record was parsed and none was
                        // marked as connected.
                        if (setWifiName == false) {
                            wifiText.setText(getText(R.string.none));
                            wifiText.setTextColor(Color.WHITE);
                        }

                    }

                    // The row is re-enabled after every LISTWIFIAP reply, even an empty one.
                    wifiLayout.setEnabled(true);

                    break;

                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP:
                    //get Time zone response & check
                    Debug_Log.i(TAG, "回来命令IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP");
                    // Reply layout: channel int at offset 0, valid flag at 4, offset at 8, then a
                    // zero-terminated 256-byte zone name, so the payload must hold at least 268
                    // bytes. These values are only logged, and no view changes.
                    byte[] zoneNameBytes = new byte[256];
                    int zoneChannel, zoneValid;
                    byte[] offsetBytes = new byte[4];
                    byte[] validBytes = new byte[4];
                    byte[] channelBytes = new byte[4];
                    System.arraycopy(data, 0, channelBytes, 0, 4);
                    zoneChannel = Packet.byteArrayToInt_Little(channelBytes);
                    System.arraycopy(data, 4, validBytes, 0, 4);
                    zoneValid = Packet.byteArrayToInt_Little(validBytes);
                    System.arraycopy(data, 8, offsetBytes, 0, 4);
                    int zoneOffset = Packet.byteArrayToInt_Little(offsetBytes);
                    System.arraycopy(data, 12, zoneNameBytes, 0, 256);
                    try {
                        Debug_Log.i(TAG, "回来命令IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP第一个：" + zoneChannel + "第二个：" + zoneValid + "第三个：" + zoneOffset + "第四个："
                                + new String(getTimeZoneString(zoneNameBytes), 0, getTimeZoneString(zoneNameBytes).length, "utf-8") + "第五个："
                                + mCamera.getTimeZone(0));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The zone name is decoded only when the valid flag is 1, and is only logged.
                    if (zoneValid == 1) {
                        String zoneName = null;
                        try {
                            zoneName = new String(getTimeZoneString(zoneNameBytes), 0, getTimeZoneString(zoneNameBytes).length, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        Debug_Log.i(TAG, "-------------------------str = " + zoneName);
                    }

                    break;

                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP:
                    // The SD card status is the little-endian int at offset 40 of the device info
                    // reply.
                    sdCardStatus = Packet.byteArrayToInt_Little(data, 40);
                    if (sdCardStatus >= 0 && mCamera != null && mCamera.getSDCardFormatSupported(0)) {

                    }

                    break;
            }
        }
    };

    /**
     * Runs 10 s after a switch click with no server reply. It ends processing, hides the spinner,
     * sets the mode opposite to the switch position (checked gives 0), shows a failure dialog and
     * moves the switch back. Unlike httpResponse, it writes nothing to the database.
     */
    private Runnable notificationTimeout = new Runnable() {
        @Override
        public void run()
        {
            processing = false;
            loadingLayout.setVisibility(View.GONE);

            // Reset notification mode
            if (notificationSwitch.isChecked()) {
                deviceInfo.NotificationMode = 0;
            }
            else {
                deviceInfo.NotificationMode = 1;
            }

            Custom_Ok_Dialog backDialog = new Custom_Ok_Dialog(EditDeviceActivity.this,
                    getText(R.string.tips_edit_camera_fail).toString(), getText(R.string.ok).toString());
            backDialog.setCanceledOnTouchOutside(false);
            backDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            backDialog.show();

            // This Runnable is already on the main thread through the handler, so runOnUiThread
            // runs it at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if (deviceInfo.NotificationMode == 1) {
                        notificationSwitch.setChecked(true);
                    }
                    else {
                        notificationSwitch.setChecked(false);
                    }
                }
            });
        }
    };

    @Override
    protected void onResume()
    {
        super.onResume();

        // Re-set on every resume, so ok() and cancel() come back to this screen again after
        // another screen has been shown.
        Custom_OkCancle_Dialog.SetDialogListener(this);
    }

    @Override
    protected void onDestroy()
    {
        // Stops the camera from posting replies to a handler whose views are going away. The
        // pending notification timeout is also removed.
        if (mCamera != null) {
            mCamera.unregisterIOTCListener(EditDeviceActivity.this);
        }
        handler.removeCallbacks(notificationTimeout);
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first stores the result and finishes through saveAndFinish, and the event still
        // goes on to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                saveAndFinish();
                break;

            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("TUTK_toco", "onActivityResult   requestCode:" + requestCode + "  resultCode:" + resultCode);
        // Request code 0 reads need_reconnect from the result bundle, so data must be non-null for
        // RESULT_OK and other codes alike.
        if (requestCode == 0) {
            Bundle bundle = data.getExtras();
            switch (resultCode) {
                case RESULT_OK:
                    needReconnect = bundle.getBoolean("need_reconnect");
                    break;
                default:
                    break;
            }
        }
        else if (requestCode == 1) { // Change password result
            switch (resultCode) {
                case RESULT_OK:
                    // The new password is stored only in deviceInfo. reconnectDevice(2) then
                    // restarts the camera with it and sets pwdChanged.
                    String pwd = data.getStringExtra("new");
                    needReconnect = true;
                    deviceInfo.View_Password = pwd;

                    reconnectDevice(2);
                    break;

                default:
                    break;
            }
        }
        else if (requestCode == 2) { // Recording mode result
            if (resultCode == RESULT_OK) {
                // The mode defaults to 0 and indexes recordingModes directly, so the sub-screen
                // must return a valid index.
                recordMode = data.getIntExtra("mode", 0);
                recordingText.setText(recordingModes[recordMode]);
            }
        }
        else if (requestCode == REQUEST_CODE_LIGHT_MODE) { // light mode result
            if (resultCode == RESULT_OK) {
                // The mode defaults to 0 and indexes lightModes directly.
                lightMode = data.getIntExtra("mode", 0);
                Log.d("TUTK_toco", "onActivityResult   mLightType:" + lightMode);
                lightText.setText(lightModes[lightMode]);
            }
        }
        else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                needReconnect = true;

                // Posted with zero delay, so the motion-detect request is sent after
                // onActivityResult returns rather than inside it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        requestMotionDetect();
                    }
                }, 0);
            }
        }
        else if (requestCode == 5 && resultCode == RESULT_OK) {
            // Shows the SSID returned by ChooseWifiActivity without asking the device for a new
            // list.
            String ssid = data.getStringExtra("ssid");
            wifiText.setText(ssid);
        }
    }

    // Timesync timeout
    private void cancelTimeSyncTimeout()
    {
        // Removes only the pending failure Runnable, and does nothing when none is pending.
        if (timeSyncTimeout != null) {
            handler.removeCallbacks(timeSyncTimeout);
        }
    }

    /**
     * Unregisters first, so no more replies reach the handler while the screen finishes. A pending
     * notification request is dropped: its timeout is removed, the mode is set opposite to the
     * switch position, and nothing is written to the database.
     */
    private void saveAndFinish()
    {
        if (mCamera != null) {
            mCamera.unregisterIOTCListener(EditDeviceActivity.this);
        }

        if (processing) {
            if( notificationTimeout != null ) {
                handler.removeCallbacks( notificationTimeout );
            }

            // Reset notification mode
            if (notificationSwitch.isChecked()) {
                deviceInfo.NotificationMode = 0;
            }
            else {
                deviceInfo.NotificationMode = 1;
            }

            processing = false;
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("dev_uuid", deviceUuid);
        bundle.putString("dev_uid", deviceUid);
        // Result code 5 means the password was changed and a reconnect was started. Otherwise
        // RESULT_CANCELED is used. The bundle carries the device ids in both cases.
        bundle.putBoolean("PWDChange", pwdChanged);
        intent.putExtras(bundle);

        if (pwdChanged) {
            setResult(5, intent);
        }
        else {
            setResult(RESULT_CANCELED, intent);
        }

        finish();
    }

    /**
     * Only session value 2 is handled. It acts only when needReconnect is true, which
     * onActivityResult sets just before calling it.
     */
    private void reconnectDevice(int session)
    {
        switch (session) {
            case 2:

                if (needReconnect) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (mCamera != null) {
                                // Order: set the new password, stop channel 0, drop the session,
                                // reconnect by UID, then start channel 0 with the stored account
                                // and the new password.
                                mCamera.setPassword(deviceInfo.View_Password);
                                mCamera.stop(0);
                                mCamera.disconnect();
                                mCamera.connect(deviceInfo.UID);
                                mCamera.start(0, deviceInfo.View_Account, deviceInfo.View_Password);
                            }
                        }
                    }, 0);

                    // Set at once, before the posted reconnect has run.
                    pwdChanged = true;
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineCount, int frameCount, int incompleteFrameCount)
    {

    }

    /**
     * Forwards the session result code as msg.what with only requestDevice in the bundle. Unlike
     * the callbacks below, it does not compare the camera with mCamera.
     */
    @Override
    public void receiveSessionInfo(Camera camera, int resultCode)
    {
        Bundle bundle = new Bundle();
        MyCamera myCamera = (MyCamera) camera;
        bundle.putString("requestDevice", myCamera.getUUID());

        Message msg = handler.obtainMessage();
        msg.what = resultCode;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode)
    {
        // Forwards the result only for this screen's camera, adding the AV channel to the bundle.
        if (mCamera == camera) {
            MyCamera myCamera = (MyCamera) camera;
            Bundle bundle = new Bundle();
            bundle.putString("requestDevice", myCamera.getUUID());
            bundle.putInt("sessionChannel", avChannel);

            Message msg = handler.obtainMessage();
            msg.what = resultCode;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean flag)
    {

    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int size, int frmNo, byte[] frmInfo, boolean isIFrame, int codecId)
    {

    }

    @Override
    public void retStartListen(Camera camera, int avChannel, Boolean ok)
    {

    }

    @Override
    public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data)
    {
        // Only mCamera's replies are forwarded. The raw payload goes into the bundle, and the
        // message type becomes msg.what, which handleMessage switches on.
        if (mCamera == camera) {

            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", sessionChannel);
            bundle.putByteArray("data", data);

            Message msg = handler.obtainMessage();
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            handler.sendMessage(msg);

        }
    }

    @Override
    public void retStartChannel(Camera camera, int avChannel, int result)
    {

    }

    @Override
    public void debugSessionInfo(Camera camera, int resultCode)
    {

    }

    @Override
    public void debugChannelInfo(Camera camera, int avChannel, int resultCode)
    {

    }

    @Override
    public void debugIOCtrlData(Camera camera, int avChannel, int ioType, int result, byte[] data)
    {

    }

    /**
     * Returns the bytes before the first zero byte. Example: {'U','T','C',0,...} gives a 3-byte
     * array.
     */
    public byte[] getTimeZoneString(byte[] bytes)
    {
        int i;
        for (i = 0; i < bytes.length; i++) {
            if (bytes[i] == '\0') {
                break;
            }
        }
        // No terminator found: return an empty array
        if (i >= bytes.length) {
            i = 0;
        }
        byte[] result = new byte[i];
        System.arraycopy(bytes, 0, result, 0, i);
        return result;

    }

    private void requestLightMode()
    {

        if (mCamera != null) {
            // Sends the lamp request on channel 0 with a payload built by
            // DefaultCommand.SMsgAVIoctrlGetRecordReq.parseContent(0). The reply is handled under
            // IOTYPE_YUNJIA_GET_INFRAREDLAMP_RESP.
            mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_YUNJIA_GET_INFRAREDLAMP_REQ,
            DefaultCommand.SMsgAVIoctrlGetRecordReq.parseContent(0));
        }
    }

    private void requestRecordMode()
    {
        // Clears the shown mode and sets recordMode to -1 before asking, so an old value never
        // shows if the reply is out of range or never comes.
        recordingText.setText("");
        recordMode = -1;

        if (mCamera != null) {
            mCamera.commandGetRecordMode();
        }
    }

    private void requestMotionDetect()
    {
        if (mCamera != null) {
            // The GETMOTIONDETECT reply stores settingValue and enables the event row.
            mCamera.commandGetMotionDetect();
        }
    }

    private void checkWifiSupport()
    {
        // The Wi-Fi row becomes visible and a scan is requested only when the camera reports Wi-Fi
        // setting support on channel 0.
        if (mCamera.getWiFiSettingSupported(0)) {
            wifiLayout.setVisibility(View.VISIBLE);
            requestWifiList();
        }
    }

    private void requestWifiList()
    {
        // The row is disabled and shows grey retrieving text until the LISTWIFIAP reply re-enables
        // it.
        wifiText.setText(getText(R.string.tips_wifi_retrieving));
        wifiText.setTextColor(getResources().getColor(R.color.settings_gray));
        wifiLayout.setEnabled(false);


        if (mCamera != null) {
            mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
        }
    }

    private void setSettingsEnabled( Boolean enabled )
    {
        Debug_Log.i(TAG, "setEnabledSettingView = " + enabled);

        // The four rows and their labels are switched together, and onCreate calls this only with
        // true.
        if (enabled) {
            pwdLayout.setEnabled(true);
            recordingLayout.setEnabled(true);
            eventLayout.setEnabled(true);
            infoLayout.setEnabled(true);

            changePwText.setEnabled(true);
            recordingModeText.setEnabled(true);
            recordingText.setEnabled(true);
            eventText.setEnabled(true);
            infoTitleText.setEnabled(true);
        }
        else {
            pwdLayout.setEnabled(false);
            recordingLayout.setEnabled(false);
            eventLayout.setEnabled(false);
            infoLayout.setEnabled(false);

            changePwText.setEnabled(false);
            recordingModeText.setEnabled(false);
            recordingText.setEnabled(false);
            eventText.setEnabled(false);
            infoTitleText.setEnabled(false);
        }
    }

    @Override
    public void ok()
    {
        // Confirms removal: broadcasts a deleteReceiver intent with the device ids, returns result
        // code 1 with that same intent, and finishes. The camera listener is unregistered later in
        // onDestroy.
        Bundle bundle = new Bundle();
        bundle.putString("dev_uuid", deviceInfo.UUID);
        bundle.putString("dev_uid", deviceInfo.UID);
        final Intent intent = new Intent("deleteReceiver");
        intent.putExtras(bundle);
        this.sendBroadcast(intent);


        setResult(1, intent);

        finish();
    }

    @Override
    public void cancel()
    {

    }

    @Override
    public void httpResponse(final String response)
    {
        // Replies that arrive after the screen starts finishing are ignored.
        if (isFinishing()) {
            return;
        }

        // The timeout is removed even when processing is false, so a late reply also cancels it.
        if( notificationTimeout != null ) {
            handler.removeCallbacks( notificationTimeout );
        }

        if( processing ) {
            processing = false;

            // Success needs a non-empty body containing both "Success" and "200". Example: a body
            // with "Success" but no "200" counts as failure.
            if (!TextUtils.isEmpty(response) && response.contains("Success") && response.contains("200")) {
                resultMessage = getString(R.string.tips_edit_camera_success);
                // On success the mode follows the switch. On failure it takes the opposite value,
                // and the setChecked below moves the switch back, undoing the click.
                if (notificationSwitch.isChecked()) {
                    deviceInfo.NotificationMode = 1;
                }
                else {
                    deviceInfo.NotificationMode = 0;
                }
            }
            else {
                resultMessage = getString(R.string.tips_edit_camera_fail);
                if (notificationSwitch.isChecked()) {
                    deviceInfo.NotificationMode = 0;
                }
                else {
                    deviceInfo.NotificationMode = 1;
                }
            }

            progressText.setText(resultMessage);
            if (deviceInfo.NotificationMode == 1) {
                notificationSwitch.setChecked(true);
            }
            else {
                notificationSwitch.setChecked(false);
            }

            // Stores the final notification mode in the database, together with the current
            // DebugMode.
            DatabaseManager db = new DatabaseManager(EditDeviceActivity.this);
            db.updateDeviceModeByDBID(deviceInfo.DBID, deviceInfo.UID, deviceInfo.DebugMode, deviceInfo.NotificationMode);

            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // The spinner is hidden and the toast shown through runOnUiThread, using the
                    // message kept in resultMessage.
                    loadingLayout.setVisibility(View.GONE);

                    Toast.makeText(EditDeviceActivity.this, resultMessage, Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }
    }

    /**
     * Decodes the bytes up to the first zero, or the whole array if there is none, as UTF-8. It is
     * used for the fixed 32-byte SSID. Its byte[] parameter keeps it apart from Activity's
     * getString(int).
     */
    public static String getString(byte[] array)
    {
        int i = 0;
        while (i < array.length) {
            if (array[i] == 0)
                break;
            i++;
        }
        return new String(array, 0, i, Charset.forName("UTF-8"));
    }
}
