/*
 * Sends a router's SSID and password to a camera and stores the device once the camera accepts
 * them. It uses its own MyCamera, built from the extras and not taken from InitCamActivity's
 * lists, so it connects and disconnects that camera itself. Session status, channel status and the
 * set-Wi-Fi reply all go into one handler as message.what. isSetting, set by sendWiFiSetting and
 * cleared by stopSetting, decides whether any of them still counts. The 20 s timeout also ends the
 * attempt, so only the first outcome takes effect.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.push.xinge.XGPush;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

import java.nio.charset.Charset;

/**
 * Router mode of AddDeviceActivity: sends the router's SSID and password that the user types to
 * the camera. When the camera accepts them the device is stored as AddDeviceActivity's direct path
 * does, and "ssid", "ssidpw" and "db_id" go back to it.
 */
public class SetWiFiActivity extends Activity implements IRegisterIOTCListener {

    private EditText ssidEditText;
    private EditText passwordEditText;
    private RelativeLayout loadingLayout;

    /**
     * Filled by AddDeviceActivity: dev_uid, dev_nickname, view_acc, view_pwd, wifi_enc and
     * dev_type are read from it.
     */
    private Bundle deviceExtras;
    /**
     * Created on the first send and reused on retries. onDestroy disconnects it because nothing
     * else holds it.
     */
    private MyCamera camera = null;
    /**
     * Holds the last SSID sent, so saveDevice returns the value the camera accepted and not a
     * later edit in the field.
     */
    private String ssid = "";
    private String password = "";
    /**
     * Gates both the OK button and the handler; false means no attempt is running.
     */
    private boolean isSetting = false;

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The attempt is ended first, so a reply that arrives after the dialog is ignored.
            stopSetting();
            showMessage(getText(R.string.txtTimeout).toString());
        }
    };

    /**
     * what is a channel result code from receiveChannelInfo or the IOCtrl type of the reply.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message message) {
            // Status messages and replies that arrive after the attempt has ended are dropped.
            if (!isSetting) {
                return;
            }
            switch (message.what) {
                case 835: // IOTYPE_USER_IPCAM_SETWIFI_RESP
                    byte[] data = message.getData().getByteArray("data");
                    stopSetting();
                    // The reply must hold at least four bytes and its int must be 0. A null or
                    // shorter array counts as failure rather than being read.
                    if (data != null && data.length >= 4 && Packet.byteArrayToInt_Little(data) == 0) {
                        saveDevice();
                    } else {
                        showMessage(getText(R.string.txt_set_wifi_failed).toString());
                    }
                    break;
                // Status codes share message.what with IOCtrl type 835; the codes handled here do
                // not collide with it.
                case 5: // wrong password
                    stopSetting();
                    showMessage(getText(R.string.connstus_wrong_password).toString());
                    break;
                case 3: // disconnected
                case 4: // unknown device
                case 6: // timeout
                case 8: // connect failed
                    stopSetting();
                    showMessage(getText(R.string.connstus_disconnect).toString());
                    break;
                // Any other code leaves the attempt running until the reply or the timeout.
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(R.layout.titlebar);
        ((TextView) findViewById(R.id.bar_text)).setText(getText(R.string.txt_set_wifi));
        setContentView(R.layout.set_wifi_activity);

        deviceExtras = getIntent().getExtras();
        ssidEditText = (EditText) findViewById(R.id.edtWiFiSSID);
        passwordEditText = (EditText) findViewById(R.id.edtWiFiPassword);
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        loadingLayout.setVisibility(View.GONE);
        Button okButton = (Button) findViewById(R.id.btnWiFiOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSetting) {
                    return;
                }
                ssid = ssidEditText.getText().toString();
                password = passwordEditText.getText().toString();
                // Only the SSID is required; an empty password is sent as zero bytes.
                if (ssid.length() == 0) {
                    showMessage(getText(R.string.tips_all_field_can_not_empty).toString());
                    return;
                }
                sendWiFiSetting();
            }
        });
    }

    /**
     * Connects to the camera on channel 0 and sends the set-Wi-Fi request; the request waits in
     * the camera's queue until the channel is up. 20 s for the reply.
     */
    private void sendWiFiSetting() {
        loadingLayout.setVisibility(View.VISIBLE);
        isSetting = true;
        // Removing any earlier timeout first keeps exactly one pending, even on a retry after a
        // failure.
        messageHandler.removeCallbacks(timeoutRunnable);
        messageHandler.postDelayed(timeoutRunnable, 20000);
        String uid = deviceExtras.getString("dev_uid");
        String viewAcc = deviceExtras.getString("view_acc");
        String viewPwd = deviceExtras.getString("view_pwd");
        if (camera == null) {
            camera = new MyCamera(deviceExtras.getString("dev_nickname"), uid, viewAcc, viewPwd);
            // Registration happens only when the camera is created, so a retry does not add a
            // second listener.
            camera.registerIOTCListener(this);
        }
        // On a retry whose session is still connected, the request is sent without connecting
        // again.
        if (!camera.isSessionConnected()) {
            camera.connect(uid);
            camera.start(0, viewAcc, viewPwd);
        }
        // Text is encoded as UTF-8, so a non-ASCII SSID takes more than one byte per character;
        // "é", for example, takes 2.
        Charset utf8 = Charset.forName("UTF-8");
        // mode 1: the camera joins the router as a station; enctype as AddDeviceActivity gives it.
        camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ,
                AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(utf8),
                        password.getBytes(utf8), (byte) 1, (byte) deviceExtras.getInt("wifi_enc")));
    }

    private void stopSetting() {
        isSetting = false;
        messageHandler.removeCallbacks(timeoutRunnable);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Stores the device as AddDeviceActivity's direct path does and returns its row id.
     */
    private void saveDevice() {
        String uid = deviceExtras.getString("dev_uid");
        if (InitCamActivity.PUSH_TYPE == 0 || InitCamActivity.PUSH_TYPE == 3 || InitCamActivity.PUSH_TYPE == 4) {
            XGPush.mapping(SetWiFiActivity.this, uid);
        }
        DatabaseManager databaseManager = new DatabaseManager(this);
        // The row id returned here goes back to AddDeviceActivity as db_id.
        long id = databaseManager.addDevice(deviceExtras.getString("dev_nickname"), uid, "", "",
                deviceExtras.getString("view_acc"), deviceExtras.getString("view_pwd"), 3, 0,
                deviceExtras.getInt("dev_type"));
        Toast.makeText(this, getText(R.string.tips_add_camera_ok).toString(), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.putExtra("ssid", ssid);
        intent.putExtra("ssidpw", password);
        intent.putExtra("db_id", id);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showMessage(String text) {
        Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(SetWiFiActivity.this, text,
                getText(R.string.ok).toString());
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        isSetting = false;
        // Removes a pending timeout so it cannot show a dialog on a finished screen.
        messageHandler.removeCallbacks(timeoutRunnable);
        if (camera != null) {
            camera.unregisterIOTCListener(this);
            // The camera belongs to this screen alone, so its connection is closed here as well as
            // unregistered.
            camera.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        // Only channel 0, the channel the request is sent on, can end the attempt.
        if (camera == this.camera && avChannel == 0) {
            messageHandler.obtainMessage(resultCode).sendToTarget();
        }
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        if (camera == this.camera) {
            // Session status has no channel, so every code from this camera is forwarded to the
            // handler.
            messageHandler.obtainMessage(resultCode).sendToTarget();
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Only the set-Wi-Fi reply is forwarded; its type is the 835 the handler checks for.
        if (camera == this.camera && avIOCtrlMsgType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            Message msg = messageHandler.obtainMessage(avIOCtrlMsgType);
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean flag) {
    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int size, int frmNo, byte[] frmInfo, boolean isIFrame, int codecId) {
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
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
    public void debugIOCtrlData(Camera camera, int avChannel, int ioType, int size, byte[] data) {
    }
}
