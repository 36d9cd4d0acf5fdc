/*
 * Shows one page of a device's multi-channel grid, where each slot either plays a camera channel
 * in a Monitor or offers a button for adding one. newInstance packs the device UID, the page's
 * ChannelInfo list, the page index and the slot count into arguments. onCreate finds the matching
 * device and camera in NewMultiViewActivity's static lists and maps each channel to a page-local
 * slot. onCreateView inflates the grid for that slot count, and onResume binds the slots and
 * starts any channel that is not yet connected. Callers control playback through stopMonitor,
 * stopshowAll and startshowCurrentView, which hand the camera work to a small thread pool; tapping
 * a filled slot opens the live view, and tapping an empty one opens channel selection.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.OnPlaySuccessListener;
import com.tutk.kalay.camera.MyCamera;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as its own click and long-click listener for every slot, as the camera's IOTC listener, and
 * as each Monitor's play-success listener.
 */
public class ChannelFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, IRegisterIOTCListener, OnPlaySuccessListener {


    private final int maxChannelCount = 10;
    /**
     * Size of every per-slot array below; only the first viewCount entries are used, and the view
     * id tables cover slots 0 to 8.
     */
    private final int maxMonitorCount = 32;

    private MyCamera camera;
    private DeviceInfo deviceInfo;

    /**
     * Slots per page, taken from the arguments; it also picks the layout in inflateMonitorLayout
     * and bounds every slot loop.
     */
    private int viewCount = 0;
    /**
     * Together with viewCount, converts between a grid-wide MonitorIndex and a slot on this page.
     */
    private int pageIndex = 0;

    private ChannelViewActivity.MyMode viewMode = ChannelViewActivity.MyMode.VIEW_4;

    private TextView[] channelNameViews = new TextView[maxMonitorCount];
    private Monitor[] monitors = new Monitor[maxMonitorCount];
    private ImageView[] monitorImages = new ImageView[maxMonitorCount];
    /**
     * Indexed by page-local slot; a null entry marks an empty slot, and most methods check it
     * before touching the camera.
     */
    private ChannelInfo[] channelInfos = new ChannelInfo[maxMonitorCount];
    /**
     * Camera channel shown in each slot, filled in parallel with channelInfos; the entries for
     * empty slots stay 0.
     */
    private int[] channelIndexes = new int[maxMonitorCount];

    private View rootView;
    private ThreadPoolProxy threadPool;

    private ArrayList<Boolean> enabledFlags = new ArrayList<Boolean>();

    private ArrayList<Boolean> visibleFlags = new ArrayList<Boolean>();

    private Activity attachedActivity = null;

    private Rect[] monitorRects = new Rect[maxMonitorCount];


    private int selectedIndex = 0;
    /**
     * The five id tables are parallel: entry i in each is the view for slot i in whichever grid
     * layout was inflated.
     */
    private int[] channelNameIds = new int[]{R.id.channel_name0, R.id.channel_name1, R.id.channel_name2, R.id.channel_name3, R.id.channel_name4, R.id.channel_name5, R.id.channel_name6, R.id.channel_name7, R.id.channel_name8,};
    private int[] monitorIds = new int[]{R.id.mv_monitor_0, R.id.mv_monitor_1, R.id.mv_monitor_2, R.id.mv_monitor_3, R.id.mv_monitor_4, R.id.mv_monitor_5, R.id.mv_monitor_6, R.id.mv_monitor_7, R.id.mv_monitor_8,};
    private int[] imageIds = new int[]{R.id.image_0, R.id.image_1, R.id.image_2, R.id.image_3, R.id.image_4, R.id.image_5, R.id.image_6, R.id.image_7, R.id.image_8,};
    private int[] addButtonIds = new int[]{R.id.btn_monitor_place_1, R.id.btn_monitor_place_2, R.id.btn_monitor_place_3, R.id.btn_monitor_place_4, R.id.btn_monitor_place_5, R.id.btn_monitor_place_6, R.id.btn_monitor_place_7, R.id.btn_monitor_place_8, R.id.btn_monitor_place_9};
    private int[] newImageIds = new int[]{R.id.img_new_0, R.id.img_new_1, R.id.img_new_2, R.id.img_new_3, R.id.img_new_4, R.id.img_new_5, R.id.img_new_6, R.id.img_new_7, R.id.img_new_8,};

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; it
     * also runs delayedShowRunnable. Message code 10 is the connection check that bindMonitors
     * schedules after starting a channel.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 10) {
                // arg1 carries the slot, and the channel is read from channelIndexes when the
                // message is handled, not when it was sent.
                final int index = msg.arg1;
                final int avIndex = channelIndexes[index];

                // getActivity() is null once the fragment is detached, and then the check is
                // dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a channel that is still unconnected after the delay is detached
                            // and stopped; a channel that connected in time is left playing.
                            if (camera != null && !camera.isChannelConnected(avIndex)) {
                                if (monitors[index] != null) {
                                    monitors[index].deattachCamera();
                                    camera.stopShow(avIndex);
                                }
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Only the device UID, the channel list, the page index and the slot count go into the
     * arguments; mCamera and mode are not stored, and onCreate looks the camera up again by UID.
     */
    public static ChannelFragment newInstance(MyCamera mCamera,
                                              DeviceInfo device, ArrayList<ChannelInfo> channelInfos,
                                              int pageIndex, int viewCount, ChannelViewActivity.MyMode mode) {
        ChannelFragment fragment = new ChannelFragment();

        Bundle args = new Bundle();
        args.putString("uid", device.UID);
        args.putParcelableArrayList("list", channelInfos);
        args.putInt("page", pageIndex);
        args.putInt("count", viewCount);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept in a field, but the rest of the class uses getActivity().
        attachedActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, and the listener registered below, across
        // configuration changes, so this method runs once while onCreateView and onResume rebuild
        // the views.
        setRetainInstance(true);

        String uid = null;
        ArrayList<ChannelInfo> list = null;

        Bundle args = getArguments();
        if (args != null) {
            uid = args.getString("uid");
            list = args.getParcelableArrayList("list");
            pageIndex = args.getInt("page");
            viewCount = args.getInt("count");
        }

        // The UID comparison ignores case, and the first match wins; if nothing matches,
        // deviceInfo stays null.
        for (DeviceInfo device : NewMultiViewActivity.DeviceList) {
            if (uid.equalsIgnoreCase(device.UID)) {
                deviceInfo = device;
                break;
            }
        }

        for (MyCamera cam : NewMultiViewActivity.CameraList) {
            if (uid.equalsIgnoreCase(cam.getUID())) {
                camera = cam;
                // Registers this fragment for the camera's callbacks until onDestroy; every
                // callback below is empty.
                camera.registerIOTCListener(this);
                Log.i("AAA", "ChannelFragment: registerIOTCListener");
                break;
            }
        }
        // The list must hold only this page's entries: with viewCount 4 and page 1, MonitorIndex 6
        // becomes slot 6 - 4*1 = 2, while an entry from page 0 would give a negative index and
        // throw.
        for (ChannelInfo data : list) {
            int index = data.MonitorIndex - viewCount * pageIndex;
            channelInfos[index] = data;
            channelIndexes[index] = data.ChannelIndex;
            Log.i("ChannelFragment", "Size = " + list.size() + "，ChannelIndex = " + data.ChannelIndex + "，MonitorIndex = " + data.MonitorIndex + "，ViewCount = " + viewCount + "，page = " + pageIndex + "，index = " + index);
        }

        // Work submitted here by stopMonitor, stopshowAll and delayedShowRunnable keeps camera
        // start and stop calls off the caller's thread.
        threadPool = new ThreadPoolProxy(2, 3, 10000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept in a field because bindMonitors and hideEmptyMonitor look up slot views in it
        // later.
        rootView = inflateMonitorLayout(viewCount, inflater, container);
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.i("ChannelFragment", "onResume");
        // Binding on every resume reattaches the camera after the user returns from the live view
        // or channel selection; bindMonitors first detaches any monitor that is still bound.
        bindMonitors(rootView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // camera stays null when no camera in the static list matched the UID.
        if (camera != null) {
            camera.unregisterIOTCListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        Debug_Log.i("VT", "v.getId() = " + v.getId());
        // Add buttons are numbered from 1 and monitors from 0, so btn_monitor_place_1 and
        // mv_monitor_0 both belong to slot 0.
        switch (v.getId()) {
            case R.id.btn_monitor_place_1:
                startSelectChannel(0);
                break;
            case R.id.mv_monitor_0:
                openLiveView(0);
                break;
            case R.id.btn_monitor_place_2:
                startSelectChannel(1);
                break;
            case R.id.mv_monitor_1:
                openLiveView(1);
                break;
            case R.id.btn_monitor_place_3:
                startSelectChannel(2);
                break;
            case R.id.mv_monitor_2:
                openLiveView(2);
                break;
            case R.id.btn_monitor_place_4:
                startSelectChannel(3);
                break;
            case R.id.mv_monitor_3:
                openLiveView(3);
                break;
            case R.id.btn_monitor_place_5:
                startSelectChannel(4);
                break;
            case R.id.mv_monitor_4:
                openLiveView(4);
                break;
            case R.id.btn_monitor_place_6:
                startSelectChannel(5);
                break;
            case R.id.mv_monitor_5:
                openLiveView(5);
                break;
            case R.id.btn_monitor_place_7:
                startSelectChannel(6);
                break;
            case R.id.mv_monitor_6:
                openLiveView(6);
                break;
            case R.id.btn_monitor_place_8:
                startSelectChannel(7);
                break;
            case R.id.mv_monitor_7:
                openLiveView(7);
                break;
            case R.id.btn_monitor_place_9:
                startSelectChannel(8);
                break;
            case R.id.mv_monitor_8:
                openLiveView(8);
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed, so no long-click action is defined.
        return false;
    }

    /**
     * For each slot on the page, drops the old monitor binding, fetches the slot's views and wires
     * the listeners. A filled slot gets its last frame as a placeholder, its name and a fresh
     * camera attachment, while an empty slot is hidden and shows the add button.
     */
    private void bindMonitors(View rootView) {

        for (int i = 0; i < viewCount; i++) {
            if (monitors[i] != null) {
                monitors[i].deattachCamera();
            }

            // The inflated layout must contain the ids of every slot below viewCount; any count
            // other than 2, 4, 6 or 9 falls back to the four-slot layout.
            monitors[i] = (Monitor) rootView.findViewById(monitorIds[i]);
            monitorImages[i] = (ImageView) rootView.findViewById(imageIds[i]);
            monitors[i].setOnClickListener(this);
            monitors[i].setOnLongClickListener(this);
            monitors[i].setOnPlaySuccessListener(this);

            channelNameViews[i] = (TextView) rootView.findViewById(channelNameIds[i]);

            if (channelInfos[i] != null) {

                if (monitors[i] != null && camera != null) {
                    // The camera's last frame for this channel is shown behind the monitor until
                    // onSuccess hides the image once playback begins.
                    Bitmap lastBitmap = camera.getLastBitmap(channelInfos[i].ChannelIndex);
                    if (lastBitmap != null) {
                        monitorImages[i].setBackground(new BitmapDrawable(getResources(), lastBitmap));
                    }
                    channelNameViews[i].setText(channelInfos[i].getChannelName());
                    channelNameViews[i].setVisibility(View.VISIBLE);

                    // Equals channelInfos[i].ChannelIndex, because onCreate fills both arrays from
                    // the same entry.
                    int channel = channelIndexes[i];
                    monitors[i].setPTZ(false);
                    monitors[i].setPTZ(false);
                    monitors[i].setMaxZoom(3.0f);
                    monitors[i].mEnableDither = camera.mEnableDither;
                    monitors[i].attachCamera(camera, channel);
                    Log.i("ChannelFragment", "ChannelIndex = " + channelInfos[i].ChannelIndex + "，MonitorIndex = " + i + "，MonitorId = " + monitors[i].getId() + "，SelectedChannel = " + channel + "，ViewCount = " + viewCount);

                    // An unconnected channel is started with the device's view credentials, and
                    // handler code 10 checks it 5000 ms later, stopping it if it still has no
                    // connection.
                    if (!camera.isChannelConnected(channel)) {
                        camera.start(channel, deviceInfo.View_Account, deviceInfo.View_Password);
                        Message msg = handler.obtainMessage(10);
                        msg.arg1 = i;
                        handler.sendMessageDelayed(msg, 5000);
                    }

                    final Monitor m = monitors[i];
                    // Posting through runOnUiThread also works when the caller is already on the
                    // main thread, where the runnable runs at once.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else {
                channelNameViews[i].setVisibility(View.GONE);
                final Monitor m = monitors[i];
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m.setVisibility(View.GONE);
                    }
                });
            }
            // The add button exists for every slot; hideEmptyMonitor changes it only when the slot
            // is empty.
            final ImageButton button = (ImageButton) rootView.findViewById(addButtonIds[i]);
            final int index = i;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    button.setOnClickListener(ChannelFragment.this);
                    hideEmptyMonitor(index);
                }
            });
        }
    }

    /**
     * Does nothing for a filled slot; for an empty one it hides the monitor, the name and the
     * badge view, and gives the add button its add-device image.
     */
    private void hideEmptyMonitor(int i) {
        if (channelInfos[i] == null) {
            if (monitors[i] != null) {

                monitors[i].setVisibility(View.GONE);

            }

            if (channelNameViews[i] != null) {
                channelNameViews[i].setVisibility(View.GONE);
            } else {
                // Covers a call before bindMonitors has cached the name view for this slot.
                channelNameViews[i] = (TextView) rootView.findViewById(channelNameIds[i]);
                channelNameViews[i].setVisibility(View.GONE);
            }

            ImageButton mAddChannelButton = (ImageButton) rootView.findViewById(addButtonIds[i]);
            if (mAddChannelButton != null) {
                mAddChannelButton.setImageResource(R.drawable.btn_add_dvr_device_switch);
            }

            ImageView mNewImageView = (ImageView) rootView.findViewById(newImageIds[i]);
            if (mNewImageView != null) {
                mNewImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the grid layout by slot count; only 2, 4, 6 and 9 have their own layouts, and any
     * other count gets the four-slot one.
     */
    private View inflateMonitorLayout(int count, LayoutInflater inflater, ViewGroup container) {

        View rootView = null;

        switch (count) {

            case 2:
                rootView = inflater.inflate(
                        R.layout.multi_monitor_2, container, false);
                break;

            case 4:
                rootView = inflater.inflate(
                        R.layout.multi_monitor_4, container, false);
                break;

            case 6:
                rootView = inflater.inflate(
                        R.layout.multi_monitor_6, container, false);
                break;

            case 9:
                rootView = inflater.inflate(
                        R.layout.multi_monitor_9, container, false);
                break;

            default:
                rootView = inflater.inflate(
                        R.layout.multi_monitor_4, container, false);
                break;
        }

        return rootView;
    }

    /**
     * Builds Thumbnail/<UID>/CH<channel+1>/Snapshot under external storage, so channel 0 goes to
     * CH1, and also creates Thumbnail/<UID>/Snapshot. It then asks the camera to write its current
     * frame there as Snapshot.png.
     */
    public void saveSnapshot(int channel) {
        File FileFolder_Thumbnail;
        File FileFolder_Id;
        File FileFolder_Snapshot;
        File FileFolder_Channel;
        File FileFolder_ChannelSnapshot;


        FileFolder_Thumbnail = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/");
        FileFolder_Id = new File(FileFolder_Thumbnail.getAbsolutePath() + File.separator + camera.getUID());
        FileFolder_Snapshot = new File(FileFolder_Id.getAbsolutePath() + File.separator + "Snapshot");
        FileFolder_Channel = new File(FileFolder_Id.getAbsolutePath() + File.separator + "CH" + (channel + 1));
        FileFolder_ChannelSnapshot = new File(FileFolder_Channel.getAbsolutePath() + File.separator + "Snapshot");

        // mkdir creates only one level, so each parent is created before its children; its false
        // result is ignored, and so is a SecurityException.
        if (!FileFolder_Thumbnail.exists()) {
            try {
                FileFolder_Thumbnail.mkdir();
            } catch (SecurityException se) {
            }
        }
        if (!FileFolder_Id.exists()) {
            try {
                FileFolder_Id.mkdir();
            } catch (SecurityException se) {
            }
        }

        if (!FileFolder_Channel.exists()) {
            try {
                FileFolder_Channel.mkdir();
            } catch (SecurityException se) {
            }
        }
        if (!FileFolder_Snapshot.exists()) {
            try {
                FileFolder_Snapshot.mkdir();
            } catch (SecurityException se) {
            }
        }
        if (!FileFolder_ChannelSnapshot.exists()) {
            try {
                FileFolder_ChannelSnapshot.mkdir();
            } catch (SecurityException se) {
            }
        }

        String picfile = FileFolder_ChannelSnapshot.getAbsoluteFile() + File.separator + "Snapshot.png";
        camera.setSnapshotByCurrentBitmap(getActivity(), channel, picfile);

        Debug_Log.i("channelfrg", "==== StopShowSnapshot setSnapshot ==== mViewCount = " + viewCount + "  mSelectedChannel = " + channel);

    }

    /**
     * Only detaches the monitors of filled slots on a pool thread, without calling stopShow,
     * unlike stopshowAll.
     */
    public void stopMonitor() {
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                if (camera != null) {
                    for (int i = 0; i < viewCount; i++) {

                        if (channelInfos[i] != null) {
                            monitors[i].deattachCamera();
                            Log.i("AAA", "onpause: stop mnSelChannel=" + channelIndexes[i]);
                        }
                    }
                }
            }
        });
    }

    public void stopshowAll() {
        // threadPool is created in onCreate, so a call that comes before it does nothing.
        if(threadPool != null) {
            threadPool.submit(new Runnable() {
                @Override
                public void run() {
                    if (camera != null) {
                        for (int i = 0; i < viewCount; i++) {
                            // Empty slots are skipped, so channel 0 from their default
                            // channelIndexes entries is never stopped by mistake.
                            if (channelInfos[i] == null)
                                continue;
                            if (monitors[i] != null && channelIndexes != null) {
                                camera.stopShow(channelIndexes[i]);
                                monitors[i].deattachCamera();
                                Log.i("toco ", "stopshowAll: stop mnSelChannel=" + channelIndexes[i]);
                            }
                        }
                    } else {
                        Log.i("toco ", "stopshowAll: mCamera==null");
                    }
                }

            });
        }
    }


    /**
     * When the handler runs this, it hands a pool task that reattaches and restarts every filled
     * slot, but only while the camera session is connected; otherwise nothing starts.
     */
    private Runnable delayedShowRunnable = new Runnable() {
        @Override
        public void run() {
            threadPool.submit(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < viewCount; i++) {
                        if (camera != null && channelInfos[i] != null && camera.isSessionConnected()) {
                            monitors[i].attachCamera(camera, channelIndexes[i]);
                            Log.i("toco ", "startShow: mnSelChannelID:" + channelIndexes[i]);
                            camera.startShow(channelIndexes[i], true, true, false, false, true, false);
                        }
                    }
                }
            });
        }
    };

    /**
     * Removing any pending start first debounces the calls: several calls within a second lead to
     * one start, 1000 ms after the last call.
     */
    public void startshowCurrentView() {
        removeDelayedShow();
        handler.postDelayed(delayedShowRunnable, 1000);
    }

    /**
     * Cancels only a start still waiting in the handler; a task already given to the pool keeps
     * running.
     */
    public void removeDelayedShow() {

        if (delayedShowRunnable != null) {
            Debug_Log.i("AAA", "==== reMoveDelayRunIframe ====");
            handler.removeCallbacks(delayedShowRunnable);
        }
    }

    /**
     * slot is a position on this page, not a grid-wide position. Empty slots are ignored.
     */
    public void deleteOneMonitor(int slot) {

        // Stops and detaches the slot but leaves channelInfos[slot] set, so later binds and stops
        // still treat the slot as filled.
        if (channelInfos[slot] == null)
            return;
        if (camera != null) {
            if (channelInfos[slot] != null) {
                camera.stopShow(channelInfos[slot].getChannelIndex());
                Log.i("AAA", "deleteOneMonitor: stopshow(" + channelInfos[slot].getChannelIndex() + ")");
                if (monitors[slot] != null)
                    monitors[slot].deattachCamera();
            }
        }
    }

    /**
     * The snapshot is taken first, while the monitor still has a current frame, because
     * stopshowAll stops the channels on a pool thread.
     */
    private void openLiveView(int monitorIndex) {
        if (channelInfos[monitorIndex] != null) {
            Log.i("ChannelFragment", "index = " + monitorIndex + "，SelChannelID = " + channelIndexes[monitorIndex]);
            saveSnapshot(channelIndexes[monitorIndex]);
            stopshowAll();


            Bundle bundle = new Bundle();
            bundle.putString("dev_uid", deviceInfo.UID);
            bundle.putString("dev_uuid", deviceInfo.UUID);
            bundle.putString("dev_nickname", deviceInfo.NickName);
            // The connection status is always the connected string, whatever the channel's real
            // state.
            bundle.putString("conn_status", getString(R.string.connstus_connected));
            bundle.putString("view_acc", deviceInfo.View_Account);
            bundle.putString("view_pwd", deviceInfo.View_Password);
            bundle.putInt("camera_channel", channelIndexes[monitorIndex]);
            bundle.putInt("MonitorIndex", monitorIndex);


            bundle.putString("OriginallyUID", deviceInfo.UID);
            bundle.putInt("OriginallyChannelIndex", channelIndexes[monitorIndex]);

            Intent it = new Intent();
            it.putExtras(bundle);

            it.setClass(getActivity(), DvrLiveViewActivity.class);
            // Started through the activity, so request code 1 returns to the activity's
            // onActivityResult and not to this fragment.
            getActivity().startActivityForResult(it, 1);
        }
    }

    /**
     * Only an empty slot opens channel selection, and it passes the grid-wide index, the reverse
     * of onCreate's mapping: page 1, viewCount 4, slot 2 gives 6.
     */
    private void startSelectChannel(int index) {

        if (channelInfos[index] == null) {

            int avIndex = pageIndex * viewCount + index;
            Log.i("AAA", "addChannel: index=" + avIndex);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("dev_uid", deviceInfo.UID);
            bundle.putInt("MonitorIndex", pageIndex * viewCount + index);
            bundle.putString("dev_nickname", deviceInfo.NickName);
            intent.putExtras(bundle);

            intent.setClass(getActivity(), SelectChannelActivity.class);
            // The fragment's own startActivityForResult sends the result with request code 0 back
            // to this fragment.
            startActivityForResult(intent, 0);
        }
    }


    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNum, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int size, int frmNo, byte[] frmInfo, boolean isIFrame, int codecId) {

    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean flag) {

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

    @Override
    public void retStartChannel(Camera camera, int channel, int nResult) {

    }

    @Override
    public void retStartListen(Camera camera, int sessionChannel, Boolean bListening) {

    }

    /**
     * Called when a Monitor starts playing a channel; it finds the first slot showing that channel
     * and hides its placeholder image on the UI thread so the video shows.
     */
    @Override
    public void onSuccess(int avindex) {

        for (int i = 0; i < channelInfos.length; i++) {
            ChannelInfo channelInfo = channelInfos[i];
            if (channelInfo == null) {
                continue;
            }
            if (channelInfo.ChannelIndex == avindex) {
                final ImageView imageView = monitorImages[i];

                // An image that is already hidden is left alone, so repeated success calls do no
                // extra UI work.
                if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("zed_test", "receiveFrameData: avindex = " + avindex + " mImageViews == " + imageView.getId());
                                imageView.setVisibility(View.GONE);
                            }
                        });
                    }
                }
                // Only the first slot with a matching channel is handled, even if the same channel
                // sits in another slot.
                break;
            }
        }
    }

}
