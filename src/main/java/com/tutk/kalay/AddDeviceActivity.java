/*
 * Collects a camera UID, view password and nickname, checks them, and proves them with a live
 * connection before the camera is saved. The check button runs checkInput and then startConnect,
 * which builds a MyCamera, registers this activity as its listener and arms a 20 s timeout. Camera
 * callbacks come in through receiveChannelInfo and receiveIOCtrlData, are turned into Handler
 * messages and handled on the main thread. There, success stores the device or opens
 * SetWiFiActivity, and failure shows a dialog. isSetting marks an attempt in flight and is shared
 * by the click handler, the timeout and the message handler.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.push.xinge.XGPush;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.kalay.camera.MyCamera;

import java.util.ArrayList;

public class AddDeviceActivity extends Activity implements View.OnClickListener, IRegisterIOTCListener,
        Custom_OkCancle_Dialog.OkCancelDialogListener, Custom_OkPW_Dialog.DialogListener {

    private EditText uidEditText;
    private EditText securityCodeEditText;
    private EditText nickNameEditText;
    private ImageButton seePwButton;
    private RelativeLayout loadingLayout;

    /**
     * The next three fields are refilled from the input fields by checkInput on every check press,
     * so later steps always use the values that were validated.
     */
    private String uid = "";
    private String viewPassword = "";
    private String nickname = "";
    private String wifiSsid;
    private String wifiPassword;
    private int devType = 0;

    private MyCamera camera = null;

    /**
     * Passed through unchanged as "wifi_enc" in both result bundles.
     */
    byte wifiEnc = 0x00;

    /**
     * The channel that startConnect opens with start(0, ...); callbacks for any other channel are
     * dropped.
     */
    private int avChannel = 0;

    /**
     * Set when the screen is opened with an "apuid" extra; it makes the check button ask the
     * router question before connecting.
     */
    public boolean isConRouter = false;
    /**
     * Set by ok() or cancel() from the router question; after a successful connection, true opens
     * WiFi setup and false saves directly.
     */
    public boolean isAPWiFi = false;
    public boolean isSeePW = false;
    /**
     * True from startConnect until the attempt ends; while true the check button does nothing, and
     * wrong-password or timeout dialogs are only shown while it is true.
     */
    private boolean isSetting = false;

    /**
     * Runs 20 s after startConnect unless cancelled first. The camera of the attempt is let go,
     * and clearing isSetting lets the check button start a new attempt.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (camera != null) {
                camera.disconnect();
                camera.unregisterIOTCListener(AddDeviceActivity.this);
            }
            isSetting = false;
            loadingLayout.setVisibility(View.GONE);
            Custom_Ok_Dialog customdialog = new Custom_Ok_Dialog(AddDeviceActivity.this,
                    getText(R.string.txtTimeout).toString(), getText(R.string.ok).toString());
            customdialog.setCanceledOnTouchOutside(false);
            customdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            customdialog.show();
        }
    };

    /**
     * Created without a Looper during construction on the main thread, so it runs there; the IOTC
     * callbacks only post messages into it and touch no views. Its "what" holds either a channel
     * result code or an IOCtrl type, so both kinds share this one switch.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message message) {
            // Read only by the connected case, which ignores a report for any channel but
            // avChannel.
            int msgChannel = message.getData().getInt("avChannel");

            switch (message.what) {
                case 1: // connecting
                    Debug_Log.i("AddDeviceActivity", " ==== CONNECTION_STATE_CONNECTING ====");
                    break;

                case 2: // connected
                    if (camera.isSessionConnected() && msgChannel == avChannel && camera.isChannelConnected(avChannel)) {
                        Debug_Log.i("AddDeviceActivity", " ==== CONNECTION_STATE_CONNECTED ====");
                        // Type-2 devices do not save yet: any old channel entry for this UID is
                        // swapped for a fresh one and the supported streams are requested. The
                        // device is stored when the reply reaches the GETSUPPORTSTREAM_RESP case.
                        // The timeout is cancelled here and the loading layout stays visible until
                        // then.
                        if (devType == 2) {
                            for (int i = 0; i < InitCamActivity.AllChannelArrayList.size(); i++) {
                                if (camera.getUID().equals(InitCamActivity.AllChannelArrayList.get(i).devUid)) {
                                    InitCamActivity.AllChannelArrayList.remove(i);
                                    break;
                                }
                            }
                            InitCamActivity.AllChannelArrayList.add(new CameraAllChannel(uid));
                            camera.commandGetSupportStremReq();
                            cancelTimeout();
                            isSetting = false;
                            break;
                        }
                        // isSetting is rechecked because a late connected report can arrive after
                        // the timeout or a failure has already ended the attempt; in that case
                        // nothing is saved.
                        if (isSetting) {
                            if (camera != null) {
                                camera.disconnect();
                                camera.unregisterIOTCListener(AddDeviceActivity.this);
                            }
                            // Without the router flow the argument is false, so the device is
                            // stored directly; with it, isAPWiFi decides whether WiFi setup opens
                            // first.
                            if (!isConRouter)
                                saveDevice(isConRouter);
                            else
                                saveDevice(isAPWiFi);
                        }
                        cancelTimeout();
                        isSetting = false;
                        loadingLayout.setVisibility(View.GONE);
                    }
                    break;

                case 5: // wrong password
                    Debug_Log.i("AddDeviceActivity", " ==== CONNECTION_STATE_WRONG_PASSWORD ==== mIsSetting = " + isSetting);
                    if (isSetting) {
                        Custom_Ok_Dialog customdialog = new Custom_Ok_Dialog(AddDeviceActivity.this,
                                getText(R.string.connstus_wrong_password).toString(), getText(R.string.ok).toString());
                        customdialog.setCanceledOnTouchOutside(false);
                        customdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                        customdialog.show();
                    }
                    if (camera != null) {
                        camera.disconnect();
                        camera.unregisterIOTCListener(AddDeviceActivity.this);
                    }
                    cancelTimeout();
                    isSetting = false;
                    loadingLayout.setVisibility(View.GONE);
                    break;

                // Reply to the request made in the type-2 connected branch. Each ChannelInfo in
                // the entry whose UID matches this camera is added to the database with -1 as the
                // last argument, and then the device is saved as in the plain connected case.
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP:
                    Debug_Log.i("AddDeviceActivity", "0x5b======IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP============ " );
                    ArrayList<ChannelInfo> channelInfoList = null;
                    DatabaseManager databaseManager = new DatabaseManager(AddDeviceActivity.this);
                    for (int i = 0; i < InitCamActivity.AllChannelArrayList.size(); i++) {
                        if (InitCamActivity.AllChannelArrayList.get(i).devUid.equals(camera.getUID())) {
                            channelInfoList = InitCamActivity.AllChannelArrayList.get(i).mChannelInfoList;
                            break;
                        }
                    }
                    for (ChannelInfo channelInfo : channelInfoList) {
                        databaseManager.addChannel(channelInfo.getUID(), channelInfo.getChannelName(), channelInfo.getChannelIndex(), -1);
                    }
                    if (camera != null) {
                        camera.disconnect();
                        camera.unregisterIOTCListener(AddDeviceActivity.this);
                    }
                    if (!isConRouter)
                        saveDevice(isConRouter);
                    else
                        saveDevice(isAPWiFi);
                    loadingLayout.setVisibility(View.GONE);
                    break;

                // Any other code from this camera ends the attempt. While an attempt is in flight
                // it shows the timeout message, but it does not disconnect the camera.
                default:
                    Debug_Log.i("AddDeviceActivity", " ==== CONNECTION_STATE ==== " + message.what);
                    if (isSetting) {
                        Custom_Ok_Dialog customdialog = new Custom_Ok_Dialog(AddDeviceActivity.this,
                                getText(R.string.txtTimeout).toString(), getText(R.string.ok).toString());
                        customdialog.setCanceledOnTouchOutside(false);
                        customdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                        customdialog.show();
                    }
                    cancelTimeout();
                    isSetting = false;
                    loadingLayout.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title bar supplies the check button that starts an attempt and the title
        // text.
        final ActionBar bar = getActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(R.layout.titlebar);

        // 設定 action bar 的 title
        ((TextView) findViewById(R.id.bar_text)).setText(getText(R.string.dialog_AddCamera));

        ImageButton checkButton = (ImageButton) findViewById(R.id.bar_right_imgBtn);
        checkButton.setBackgroundResource(R.drawable.btn_check);
        checkButton.setVisibility(View.VISIBLE);
        checkButton.setOnClickListener(this);

        setContentView(R.layout.add_device);
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        loadingLayout.setVisibility(View.GONE);
        Debug_Log.i("AddDeviceActivity", "isConRouter111 = " + isConRouter);
        isConRouter = false;
        // The keys are read in order, so a later key wins: an "apuid" overrides "SCAN_RESULT",
        // which overrides "uid". Only "apuid" turns on the router flow. A missing "dev_tmptype"
        // gives 0.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("uid")) {
                uid = bundle.getString("uid");
            }

            if(bundle.containsKey("SCAN_RESULT")){
                uid =  bundle.getString("SCAN_RESULT");
            }

            if (bundle.containsKey("apuid")) {
                uid = bundle.getString("apuid");
                isConRouter = true;
            }
            devType = bundle.getInt("dev_tmptype");
            Debug_Log.i("AddDeviceActivity", "DevType = " + devType);
        }

        uidEditText = (EditText) findViewById(R.id.edtUID);
        securityCodeEditText = (EditText) findViewById(R.id.edtSecurityCode);
        nickNameEditText = (EditText) findViewById(R.id.edtNickName);
        seePwButton = (ImageButton) findViewById(R.id.btn_addSetSeePW);
        seePwButton.setOnClickListener(this);
        // The nickname field is passed to Util.setEditTextInhibitInputSpace.
        Util.setEditTextInhibitInputSpace(nickNameEditText);
        uidEditText.setText(uid);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_right_imgBtn:
                // Ignored during an attempt, so a second tap cannot start a second camera or a
                // second timeout.
                if (!isSetting) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nickNameEditText.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(uidEditText.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(securityCodeEditText.getWindowToken(), 0);
                    if (!isConRouter) {
                        if (checkInput()) {
                            startConnect();
                        }
                    } else {
                        // In the router flow the connection starts only from the dialog's ok() or
                        // cancel(), after isAPWiFi is set.
                        if (checkInput()) {
                            Custom_OkCancle_Dialog.SetDialogListener(AddDeviceActivity.this);
                            Custom_OkCancle_Dialog customdialog = new Custom_OkCancle_Dialog(AddDeviceActivity.this,
                                    getText(R.string.txt_connect_router).toString(),
                                    getText(R.string.btnYes).toString(),
                                    getText(R.string.btnNo).toString());
                            customdialog.setCanceledOnTouchOutside(false);
                            customdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                            customdialog.show();
                        }
                    }
                }
                break;

            case R.id.btn_addSetSeePW:
                // The cursor position is saved and restored around the change of transformation
                // method, so the cursor stays where it was when the password is shown or hidden.
                int cursorPosition = securityCodeEditText.getSelectionStart();
                isSeePW = !isSeePW;
                if (isSeePW) {
                    securityCodeEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    seePwButton.setBackgroundResource(R.drawable.bt_see_n);
                } else {
                    securityCodeEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    seePwButton.setBackgroundResource(R.drawable.bt_see_h);
                }
                securityCodeEditText.setSelection(cursorPosition);
                break;
            default:
                break;
        }
    }

    /**
     * removeCallbacks drops the pending timeout if there is one and does nothing otherwise, so
     * every outcome can call it.
     */
    private void cancelTimeout() {
        if (timeoutRunnable != null) {
            messageHandler.removeCallbacks(timeoutRunnable);
        }
    }

    private void startConnect() {
        loadingLayout.setVisibility(View.VISIBLE);
        isSetting = true;
        // Any earlier timeout is removed before a new one is posted, so only one is ever pending;
        // 20000 ms is 20 s.
        cancelTimeout();
        messageHandler.postDelayed(timeoutRunnable, 20000);
        // 建立新的 MyCamera
        camera = new MyCamera(nickname, uid, "admin", viewPassword);
        if (camera != null) {
            Debug_Log.i("AddDeviceActivity", "==== mCamera.registerIOTCListener(this) =====");
            camera.registerIOTCListener(AddDeviceActivity.this);
            camera.connect(uid);
            camera.start(0, "admin", viewPassword);
        }
    }

    /**
     * Returns true only when the input can be tried. For example, a 19-character UID fails the
     * length check. A UID already in NewMultiViewActivity.CameraList, compared without case, fails
     * too and opens the dialog that leads to clickyes.
     */
    private boolean checkInput() {
        // The nickname is not trimmed, unlike the UID and password, so surrounding spaces in it
        // are kept.
        nickname = nickNameEditText.getText().toString();
        uid = uidEditText.getText().toString().trim();
        viewPassword = securityCodeEditText.getText().toString().trim();
        if (uid.length() == 0 || viewPassword.length() == 0 || nickname.length() == 0) {
            Custom_Ok_Dialog customdialog = new Custom_Ok_Dialog(AddDeviceActivity.this,
                    getText(R.string.tips_all_field_can_not_empty).toString(),
                    getText(R.string.ok).toString());
            customdialog.setCanceledOnTouchOutside(false);
            customdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            customdialog.show();
            return false;
        }
        if (uid.length() != 20) {
            Custom_Ok_Dialog customdialog = new Custom_Ok_Dialog(AddDeviceActivity.this,
                    getText(R.string.tips_dev_uid_character).toString(),
                    getText(R.string.ok).toString());
            customdialog.setCanceledOnTouchOutside(false);
            customdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            customdialog.show();
            return false;
        }
        // Pop an error message when the UID is already added.
        boolean duplicated = false;

        // The loop variable shadows the camera field; the field is not changed here.
        for (MyCamera camera : NewMultiViewActivity.CameraList) {
            if (uid.equalsIgnoreCase(camera.getUID())) {
                duplicated = true;
                break;
            }
        }

        if (duplicated) {
            Custom_OkPW_Dialog.registDialogListener(this);
            Custom_OkPW_Dialog customdialog = new Custom_OkPW_Dialog(AddDeviceActivity.this,
                    getText(R.string.txt_add_camera_duplicated).toString(),
                    getText(R.string.ok).toString());
            customdialog.setCanceledOnTouchOutside(false);
            customdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            customdialog.show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * setUpWifi true opens SetWiFiActivity with request code 0,
     * handled in onActivityResult. false stores the device and finishes with RESULT_OK, adding the
     * new row id as "db_id". Always returns true.
     */
    private boolean saveDevice(boolean setUpWifi) {

        // onActivityResult rebuilds these same keys for the WiFi path, so the two bundles must be
        // kept in step for whoever receives the result.
        Bundle extras = new Bundle();
        extras.putString("dev_nickname", nickname);
        extras.putString("dev_uid", uid);
        extras.putString("dev_name", "");
        extras.putString("dev_pwd", "");
        extras.putString("wifi_ssid", wifiSsid);
        extras.putString("wifi_password", wifiPassword);
        extras.putInt("wifi_enc", wifiEnc);
        extras.putString("view_acc", "admin");
        extras.putString("view_pwd", viewPassword);
        extras.putInt("video_quality", 0);
        extras.putInt("camera_channel", 0);
        extras.putInt("dev_type", devType);
        if (setUpWifi) {
            Intent intent = new Intent(this, SetWiFiActivity.class);
            intent.putExtras(extras);
            startActivityForResult(intent, 0);
            return true;
        } else {
            if (InitCamActivity.PUSH_TYPE == 0 || InitCamActivity.PUSH_TYPE == 3 || InitCamActivity.PUSH_TYPE == 4) { //若使用信鸽推播服务
                XGPush.mapping(AddDeviceActivity.this, uid);   //信鸽绑定UID推播
            }
            DatabaseManager databaseManager = new DatabaseManager(this);
            // The row id returned here is sent back under "db_id".
            long id = databaseManager.addDevice(nickname, uid, "", "", "admin", viewPassword, 3, 0, devType);
            extras.putLong("db_id", id);
            Toast.makeText(this, getText(R.string.tips_add_camera_ok).toString(), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtras(extras);
            setResult(RESULT_OK, intent);
            // 結束自己
            this.finish();
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is returned from without any handling. The other results, including code
        // 0 from saveDevice, go on to the result-code check.
        switch (requestCode) {
            case 2:
                return;
            default:
        }
        // Only RESULT_OK ends the screen; any other result leaves it open, so the user can press
        // check again.
        switch (resultCode) {
            case RESULT_OK:
                Bundle extras = data.getExtras();
                Bundle resultExtras = new Bundle();
                resultExtras.putString("dev_nickname", nickname);
                resultExtras.putString("dev_uid", uid);
                resultExtras.putString("dev_name", "");
                resultExtras.putString("dev_pwd", "");
                // The WiFi values and "db_id" are taken from the data SetWiFiActivity returns,
                // because the setUpWifi branch of saveDevice does not write the database itself.
                resultExtras.putString("wifi_ssid", extras.getString("ssid"));
                resultExtras.putString("wifi_password", extras.getString("ssidpw"));
                resultExtras.putInt("wifi_enc", wifiEnc);
                resultExtras.putString("view_acc", "admin");
                resultExtras.putString("view_pwd", viewPassword);
                resultExtras.putInt("video_quality", 0);
                resultExtras.putInt("camera_channel", 0);
                resultExtras.putInt("dev_type", devType);
                resultExtras.putLong("db_id", extras.getLong("db_id"));

                Debug_Log.i("AddDeviceActivity", "==== dev_nickname ==== " + nickname);

                Intent intent = new Intent();
                intent.putExtras(resultExtras);
                setResult(RESULT_OK, intent);
                // 結束自己
                this.finish();
                break;
        }
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean flag) {

    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int size, int frmNo, byte[] frmInfo, boolean isIFrame, int codecId) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate,
                                 int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    /**
     * Only this activity's camera on avChannel is forwarded, with the result code as the message's
     * "what".
     */
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        Debug_Log.i("AddDeviceActivity", "==== receiveChannelInfo ==== chanel = " + avChannel + ", resultCode = " + resultCode);
        if (camera == this.camera && avChannel == this.avChannel) {
            Bundle bundle = new Bundle();
            bundle.putInt("avChannel", avChannel);
            Message msg = messageHandler.obtainMessage();
            msg.what = resultCode;
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }

    }

    /**
     * Filtered only by camera. Its channel is still put in the bundle, and the IOCtrl type becomes
     * the message's "what".
     */
    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        Debug_Log.i("AddDeviceActivity", "==== receiveIOCtrlData ==== type = " + avIOCtrlMsgType);
        if (this.camera == camera) {
            Bundle bundle = new Bundle();
            bundle.putInt("avChannel", avChannel);
            Message msg = messageHandler.obtainMessage();
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void retStartChannel(Camera camera, int avChannel, int result) {

    }

    @Override
    public void retStartListen(Camera camera, int avChannel, Boolean ok) {

    }

    @Override
    public void debugSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void debugChannelInfo(Camera camera, int avChannel, int resultCode) {

    }

    @Override
    public void debugIOCtrlData(Camera camera, int avChannel, int ioType, int result, byte[] data) {

    }

    /**
     * Called from the duplicate-UID dialog; pos is not used, and the screen closes with
     * RESULT_QR_DUPLICATED and no extras.
     */
    @Override
    public void clickyes(int pos) {
        Intent intent = new Intent();
        setResult(NewMultiViewActivity.RESULT_QR_DUPLICATED, intent);
        // 結束自己
        this.finish();
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag and timeout keeps the runnable from touching views after destruction.
        // Disconnecting ends a pending attempt; unregistering stops further callbacks into this
        // activity.
        isSetting = false;
        cancelTimeout();
        if (camera != null) {
            Debug_Log.d("AddDeviceActivity", " ==== onDestroy ====");
            camera.disconnect();
            camera.unregisterIOTCListener(AddDeviceActivity.this);
        }
        super.onDestroy();
    }

    /**
     * Router question answered yes: the connection starts, and success then opens WiFi setup.
     */
    @Override
    public void ok() {
        isAPWiFi = true;
        startConnect();
    }

    @Override
    public void cancel() {
        isAPWiFi = false;
        startConnect();
    }
}
