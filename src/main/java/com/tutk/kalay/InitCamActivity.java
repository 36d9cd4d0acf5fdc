/*
 * Rebuilds the app-wide device state every time the screen is created: the three static lists are
 * refilled from the database, then every camera is registered with this activity and connected.
 * Other screens find their camera and device by matching UUID and UID in these lists and register
 * themselves on the same MyCamera objects. For that reason index i of CameraList and index i of
 * DeviceList must always describe the same device. Of all IOCtrl replies only the set-password one
 * is acted on: it is matched to its DeviceInfo through the camera's index and passed to the
 * subclass hook.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.kalay.camera.MyCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the home screen. On create it loads every stored device into DeviceList and a MyCamera
 * per device into CameraList (same order), loads each DVR's channel rows into AllChannelArrayList,
 * then connects every camera with this activity as its listener. The set-password reply (819) is
 * handed to getIotypeUserIpcamSetPasswordResp on the UI thread.
 */
public abstract class InitCamActivity extends Activity implements IRegisterIOTCListener {

    /**
     * Index-aligned with DeviceList: both are appended together in loadDevicesFromDB, and
     * receiveIOCtrlData uses a camera's position here to find its DeviceInfo.
     */
    public static List<MyCamera> CameraList = new ArrayList<MyCamera>();
    public static List<DeviceInfo> DeviceList = new ArrayList<DeviceInfo>();
    /**
     * Holds entries only for type 2 devices, so its indexes do not line up with DeviceList.
     * Entries are looked up by devUid instead.
     */
    public static ArrayList<CameraAllChannel> AllChannelArrayList = new ArrayList<CameraAllChannel>();

    /**
     * 0, 3 and 4 mean the com.push.xinge service is used (AddDeviceActivity, SetWiFiActivity).
     */
    static int PUSH_TYPE = 0;
    static boolean s_cmd700_in_liveview = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists are static; the home screen's onDestroy ends the process, so a new home screen
        // starts from the database again.
        CameraList.clear();
        DeviceList.clear();
        AllChannelArrayList.clear();
        // Runs before the loop below, which reads both lists by the same index and so needs them
        // filled to the same size.
        loadDevicesFromDB();
        for (int i = 0; i < CameraList.size(); i++) {
            MyCamera camera = CameraList.get(i);
            DeviceInfo deviceInfo = DeviceList.get(i);
            // The listener is registered before connect and start, so replies for the session
            // opened here reach receiveIOCtrlData.
            camera.registerIOTCListener(this);
            camera.connect(deviceInfo.UID);
            // Channel 0 is started with the view account and password stored in the device row.
            camera.start(0, deviceInfo.View_Account, deviceInfo.View_Password);
        }
    }

    /**
     * The device rows in _id order (at most 16, the home screen's limit) and, for DVRs (type 2),
     * their channel rows.
     */
    private void loadDevicesFromDB() {
        DatabaseManager manager = new DatabaseManager(this);
        for (DeviceInfo deviceInfo : manager.getAllDevices()) {
            // The check runs before a row is added, so rows 17 and later are skipped. For example,
            // 20 stored rows give 16 devices, and the channel rows of the 4 skipped devices are
            // never read.
            if (DeviceList.size() >= 16) {
                break;
            }
            MyCamera camera = new MyCamera(deviceInfo.NickName, deviceInfo.UID,
                    deviceInfo.View_Account, deviceInfo.View_Password);
            camera.LastAudioMode = 1;
            // The UUID is copied from the camera, so both list entries carry the same key that
            // other screens match on.
            deviceInfo.UUID = camera.getUUID();
            DeviceList.add(deviceInfo);
            CameraList.add(camera);
            if (deviceInfo.Type == 2) {
                CameraAllChannel allChannel = new CameraAllChannel(deviceInfo.UID);
                // SelectChannelActivity takes this list object itself, so a MonitorIndex it sets
                // on a channel is seen here without reloading.
                allChannel.mChannelInfoList.addAll(manager.getChannelsByUID(deviceInfo.UID));
                AllChannelArrayList.add(allChannel);
            }
        }
    }

    /**
     * Called on the UI thread with the set-password reply (819) of a camera in CameraList.
     */
    protected void getIotypeUserIpcamSetPasswordResp(MyCamera camera, DeviceInfo deviceInfo, byte[] data) {
    }

    /**
     * Writes data to path + bitName (path ends with a separator).
     */
    public void saveMyBitmap(String path, String bitName, byte[] data) {
        // Failures are only printed, never thrown, so the caller cannot tell whether the file was
        // written. An existing file with the same name is overwritten, because the stream is not
        // opened in append mode.
        FileOutputStream writer = null;
        try {
            new File(path).mkdirs();
            writer = new FileOutputStream(new File(path + bitName));
            writer.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing happens in finally so the file is released even when the write throws.
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The text of an event type (device events and push event_type). isSearch is not used.
     */
    static String getEventType(Context context, int eventType, boolean isSearch) {
        int resId;
        // Any code not listed, for example 7 or 17, falls through to evttype_unknown.
        switch (eventType) {
            case 0:
                resId = R.string.evttype_all;
                break;
            case 1:
                resId = R.string.evttype_motion_detection;
                break;
            case 2:
                resId = R.string.evttype_video_lost;
                break;
            case 3:
                resId = R.string.evttype_io_alarm;
                break;
            case 4:
                resId = R.string.evttype_motion_pass;
                break;
            case 5:
                resId = R.string.evttype_video_resume;
                break;
            case 6:
                resId = R.string.evttype_io_resume;
                break;
            case 16:
                resId = R.string.evttype_express;
                break;
            case 2000:
                resId = R.string.evttype_doorbell;
                break;
            default:
                resId = R.string.evttype_unknown;
                break;
        }
        return context.getText(resId).toString();
    }

    @Override
    public void receiveIOCtrlData(final Camera camera, int avChannel, int avIOCtrlMsgType, final byte[] data) {
        // Every other IOCtrl type is dropped here without being looked at.
        if (avIOCtrlMsgType != 819) { // IOTYPE_USER_IPCAM_SETPASSWORD_RESP
            return;
        }
        DeviceInfo device = null;
        for (int i = 0; i < CameraList.size(); i++) {
            // This is an identity comparison. A camera that is not in CameraList leaves device
            // null, and its reply is dropped.
            if (CameraList.get(i) == camera) {
                device = DeviceList.get(i);
                break;
            }
        }
        if (device == null) {
            return;
        }
        // The final copy is needed so the anonymous Runnable can capture the device.
        final DeviceInfo deviceInfo = device;
        // The hook runs on the UI thread whichever thread delivered the reply, so subclasses may
        // touch views inside it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getIotypeUserIpcamSetPasswordResp((MyCamera) camera, deviceInfo, data);
            }
        });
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
