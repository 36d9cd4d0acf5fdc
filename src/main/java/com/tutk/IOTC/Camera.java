package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * One device: a session opened by connect(uid) and AV channels opened by start(). Results reach the
 * registered listeners off the UI thread: session/channel codes 1 connecting, 2 connected,
 * 3 disconnected, 4 unknown device, 5 wrong password, 6 timeout, 8 connect failed.
 */
public class Camera {

    private static final String TAG = "IOTCamera";

    private static final int CONNECTION_STATE_CONNECTING = 1;
    private static final int CONNECTION_STATE_CONNECTED = 2;
    private static final int CONNECTION_STATE_DISCONNECTED = 3;
    private static final int CONNECTION_STATE_UNKNOWN_DEVICE = 4;
    private static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
    private static final int CONNECTION_STATE_TIMEOUT = 6;
    private static final int CONNECTION_STATE_CONNECT_FAILED = 8;

    private static final int IOCTRL_BUF_SIZE = 4096;

    private static boolean sInitialized = false;

    private final CopyOnWriteArrayList<IRegisterIOTCListener> mIOTCListeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
    private final Object mLock = new Object();
    private final HashMap<Integer, AVChannel> mAVChannels = new HashMap<Integer, AVChannel>();
    private final HashMap<Integer, LinkedBlockingDeque<IOCtrlMsg>> mIOCtrlQueues = new HashMap<Integer, LinkedBlockingDeque<IOCtrlMsg>>();
    private final HashMap<Integer, IHardSnapshot> mHardSnapshots = new HashMap<Integer, IHardSnapshot>();
    private final HashMap<Integer, TextureView> mTextureViews = new HashMap<Integer, TextureView>();
    private final HashMap<Integer, Integer> mVideoCodecIds = new HashMap<Integer, Integer>();

    private ConnectThread mConnectThread = null;
    private volatile int mSID = -1;
    private volatile boolean mSessionOpen = false;
    /** Set once listeners were told the session is up; channels start only then. */
    private boolean mSessionReady = false;
    /** Result code of the last failed connect, 0 while none. */
    private int mSessionFailure = 0;

    private OnDecodeListener mOnDecodeListener = null;
    private boolean mIsFirstFrame = true;
    private long mIpCamStartTime = System.currentTimeMillis();
    private int mDispFrmPreSec = 0;
    private int mRecvFrmPreSec = 0;

    /** True while a pinch zoom is going on in a monitor. */
    public boolean mZoom = false;

    public int debugSID = -1;
    public int debugavIndex = -1;
    public int debugavIOType = 0;
    public int debugavIOret = 0;

    private static synchronized void init() {
        if (!sInitialized) {
            IOTCAPIs.IOTC_Initialize();
            sInitialized = true;
        }
    }

    /** Closes every session and shuts the SDK down. */
    public static synchronized void uninit() {
        if (sInitialized) {
            IOTCAPIs.IOTC_DeInitialize();
            sInitialized = false;
        }
    }

    /** Blocking search for devices on the LAN. */
    public static st_LanSearchInfo[] SearchLAN() {
        init();
        return IOTCAPIs.IOTC_Lan_Search();
    }

    public boolean registerIOTCListener(IRegisterIOTCListener listener) {
        return mIOTCListeners.addIfAbsent(listener);
    }

    public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
        return mIOTCListeners.remove(listener);
    }

    public void registerHardSnapshot(IHardSnapshot snapshot, int channel) {
        synchronized (mHardSnapshots) {
            mHardSnapshots.put(channel, snapshot);
        }
    }

    public void unregisterHardSnapshot(int channel) {
        synchronized (mHardSnapshots) {
            mHardSnapshots.remove(channel);
        }
    }

    /** The view into which the frames of the channel are drawn; channel < 0 is ignored. */
    public void setTextureView(TextureView view, int sessionId, int channel) {
        if (channel < 0) {
            return;
        }
        synchronized (mTextureViews) {
            mTextureViews.put(channel, view);
        }
    }

    public OnDecodeListener getOnDecodeListener() {
        return mOnDecodeListener;
    }

    public boolean getIsFirstFrame() {
        return mIsFirstFrame;
    }

    public void setIsFirstFrame(boolean isFirstFrame) {
        mIsFirstFrame = isFirstFrame;
    }

    public long getIpCamStartTime() {
        return mIpCamStartTime;
    }

    public void increaseDispFrmPreSec(boolean reset) {
        mDispFrmPreSec = reset ? 0 : mDispFrmPreSec + 1;
    }

    public void increaseRecvFrmPreSec(boolean reset) {
        mRecvFrmPreSec = reset ? 0 : mRecvFrmPreSec + 1;
    }

    public int getVideoCodecId(int channel) {
        synchronized (mVideoCodecIds) {
            Integer id = mVideoCodecIds.get(channel);
            return id == null ? 0 : id;
        }
    }

    public int getMSID() {
        return mSID;
    }

    public boolean isSessionConnected() {
        return mSID >= 0 && mSessionOpen;
    }

    public boolean isChannelConnected(int channel) {
        synchronized (mLock) {
            AVChannel ch = mAVChannels.get(channel);
            return isSessionConnected() && ch != null && ch.mAVIndex >= 0;
        }
    }

    /** Opens the session in the background; ignored while a session is open or being opened. */
    public void connect(String uid) {
        synchronized (mLock) {
            if (mConnectThread != null || mSID >= 0) {
                return;
            }
            mSessionFailure = 0;
            mConnectThread = new ConnectThread(uid);
            mConnectThread.start();
        }
    }

    /** Closes all channels and the session. */
    public void disconnect() {
        int sid;
        List<AVChannel> channels;
        synchronized (mLock) {
            mConnectThread = null;
            channels = new ArrayList<AVChannel>(mAVChannels.values());
            mAVChannels.clear();
            for (LinkedBlockingDeque<IOCtrlMsg> queue : mIOCtrlQueues.values()) {
                queue.clear();
            }
            sid = mSID;
            mSID = -1;
            mSessionOpen = false;
            mSessionReady = false;
            mLock.notifyAll();
        }
        for (AVChannel ch : channels) {
            ch.close();
        }
        if (sid >= 0) {
            IOTCAPIs.IOTC_Session_Close(sid);
        }
    }

    /** Opens AV channel `channel` once the session is up; the outcome comes as receiveChannelInfo. */
    public void start(int channel, String account, String password) {
        synchronized (mLock) {
            if (mAVChannels.containsKey(channel)) {
                return;
            }
            AVChannel ch = new AVChannel(channel, account, password, getQueue(channel));
            mAVChannels.put(channel, ch);
            ch.start();
        }
    }

    /** Closes AV channel `channel` and ends its video and audio. */
    public void stop(int channel) {
        stopShow(channel);
        stopListening(channel);
        stopSpeaking(channel);
        AVChannel ch;
        synchronized (mLock) {
            ch = mAVChannels.remove(channel);
        }
        if (ch != null) {
            ch.close();
        }
    }

    /** Queues one IO-control message; it is sent once the channel is up. Never blocks. */
    public void sendIOCtrl(int channel, int ioType, byte[] payload) {
        synchronized (mLock) {
            getQueue(channel).offer(new IOCtrlMsg(ioType, payload));
        }
    }

    /** Drops the IO-control messages of the channel not sent yet. */
    public void removeAllCmd(int channel) {
        synchronized (mLock) {
            getQueue(channel).clear();
        }
    }

    /** Sees every IO-control reply before the listeners. */
    protected void onIOCtrlData(int channel, int ioType, byte[] data) {
    }

    private LinkedBlockingDeque<IOCtrlMsg> getQueue(int channel) {
        LinkedBlockingDeque<IOCtrlMsg> queue = mIOCtrlQueues.get(channel);
        if (queue == null) {
            queue = new LinkedBlockingDeque<IOCtrlMsg>();
            mIOCtrlQueues.put(channel, queue);
        }
        return queue;
    }

    private static int sessionResult(int ret) {
        if (ret == IOTCAPIs.IOTC_ER_UNKNOWN_DEVICE) {
            return CONNECTION_STATE_UNKNOWN_DEVICE;
        }
        if (ret == IOTCAPIs.IOTC_ER_TIMEOUT) {
            return CONNECTION_STATE_TIMEOUT;
        }
        return CONNECTION_STATE_CONNECT_FAILED;
    }

    private static int channelResult(int ret) {
        if (ret == AVAPIs.AV_ER_WRONG_PASSWORD) {
            return CONNECTION_STATE_WRONG_PASSWORD;
        }
        if (ret == AVAPIs.AV_ER_TIMEOUT) {
            return CONNECTION_STATE_TIMEOUT;
        }
        if (ret == AVAPIs.AV_ER_SESSION_CLOSED) {
            return CONNECTION_STATE_DISCONNECTED;
        }
        return CONNECTION_STATE_CONNECT_FAILED;
    }

    private void notifySessionInfo(int code) {
        for (IRegisterIOTCListener listener : mIOTCListeners) {
            listener.receiveSessionInfo(this, code);
            listener.debugSessionInfo(this, code);
        }
    }

    private void notifyChannelInfo(int channel, int code) {
        for (IRegisterIOTCListener listener : mIOTCListeners) {
            listener.receiveChannelInfo(this, channel, code);
            listener.debugChannelInfo(this, channel, code);
        }
    }

    private static class IOCtrlMsg {
        final int type;
        final byte[] data;

        IOCtrlMsg(int type, byte[] data) {
            this.type = type;
            this.data = data == null ? new byte[0] : data;
        }
    }

    private class ConnectThread extends Thread {
        private final String mUID;

        ConnectThread(String uid) {
            mUID = uid;
        }

        @Override
        public void run() {
            init();
            notifySessionInfo(CONNECTION_STATE_CONNECTING);
            int sid = IOTCAPIs.IOTC_Connect_ByUID(mUID);
            synchronized (mLock) {
                if (mConnectThread != this) {
                    if (sid >= 0) {
                        IOTCAPIs.IOTC_Session_Close(sid);
                    }
                    return;
                }
                mConnectThread = null;
                if (sid >= 0) {
                    mSID = sid;
                    mSessionOpen = true;
                }
            }
            debugSID = sid;
            Log.i(TAG, "connect " + mUID + " -> " + sid);
            notifySessionInfo(sid >= 0 ? CONNECTION_STATE_CONNECTED : sessionResult(sid));
            synchronized (mLock) {
                if (sid < 0) {
                    mSessionFailure = sessionResult(sid);
                } else if (mSID == sid) {
                    mSessionReady = true;
                }
                mLock.notifyAll();
            }
        }
    }

    private class AVChannel extends Thread {
        private final int mChannel;
        private final String mAccount;
        private final String mPassword;
        private final LinkedBlockingDeque<IOCtrlMsg> mQueue;
        volatile int mAVIndex = -1;
        private volatile boolean mRunning = true;
        private volatile Thread mSender = null;

        AVChannel(int channel, String account, String password, LinkedBlockingDeque<IOCtrlMsg> queue) {
            mChannel = channel;
            mAccount = account;
            mPassword = password;
            mQueue = queue;
        }

        void close() {
            mRunning = false;
            interrupt();
            Thread sender = mSender;
            if (sender != null) {
                sender.interrupt();
            }
            int avIndex = mAVIndex;
            if (avIndex >= 0) {
                AVAPIs.avClientStop(avIndex);
            }
        }

        @Override
        public void run() {
            int sid;
            int failure;
            synchronized (mLock) {
                while (mRunning && !(mSessionReady && mSID >= 0) && mSessionFailure == 0) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!mRunning) {
                    return;
                }
                sid = mSID;
                failure = mSessionFailure;
                if (sid < 0) {
                    mAVChannels.remove(mChannel);
                }
            }
            if (sid < 0) {
                notifyChannelInfo(mChannel, failure);
                return;
            }
            notifyChannelInfo(mChannel, CONNECTION_STATE_CONNECTING);
            int avIndex = AVAPIs.avClientStart(sid, mAccount, mPassword, mChannel);
            debugavIndex = avIndex;
            synchronized (mLock) {
                if (!mRunning) {
                    if (avIndex >= 0) {
                        AVAPIs.avClientStop(avIndex);
                    }
                    return;
                }
                if (avIndex < 0) {
                    mAVChannels.remove(mChannel);
                } else {
                    mAVIndex = avIndex;
                }
            }
            Log.i(TAG, "start channel " + mChannel + " -> " + avIndex);
            if (avIndex < 0) {
                notifyChannelInfo(mChannel, channelResult(avIndex));
                return;
            }
            notifyChannelInfo(mChannel, CONNECTION_STATE_CONNECTED);

            Thread sender = new Thread() {
                @Override
                public void run() {
                    while (mRunning) {
                        IOCtrlMsg msg;
                        try {
                            msg = mQueue.poll(500, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            return;
                        }
                        if (msg == null) {
                            continue;
                        }
                        if (!mRunning) {
                            mQueue.offerFirst(msg);
                            return;
                        }
                        int ret = AVAPIs.avSendIOCtrl(mAVIndex, msg.type, msg.data);
                        debugavIOType = msg.type;
                        debugavIOret = ret;
                        for (IRegisterIOTCListener listener : mIOTCListeners) {
                            listener.debugIOCtrlData(Camera.this, mChannel, msg.type, ret, msg.data);
                        }
                    }
                }
            };
            mSender = sender;
            sender.start();

            int[] ioType = new int[1];
            byte[] buf = new byte[IOCTRL_BUF_SIZE];
            while (mRunning) {
                int ret = AVAPIs.avRecvIOCtrl(avIndex, ioType, buf, 500);
                if (ret == AVAPIs.AV_ER_TIMEOUT) {
                    continue;
                }
                if (ret < 0) {
                    if (mRunning) {
                        lostSession(sid);
                    }
                    break;
                }
                byte[] data = new byte[ret];
                System.arraycopy(buf, 0, data, 0, ret);
                onIOCtrlData(mChannel, ioType[0], data);
                for (IRegisterIOTCListener listener : mIOTCListeners) {
                    listener.receiveIOCtrlData(Camera.this, mChannel, ioType[0], data);
                }
            }
            sender.interrupt();
        }
    }

    /** The device side went away: everything is closed and reported as disconnected. */
    private void lostSession(int sid) {
        List<Integer> channels;
        synchronized (mLock) {
            if (mSID != sid) {
                return;
            }
            channels = new ArrayList<Integer>(mAVChannels.keySet());
        }
        disconnect();
        notifySessionInfo(CONNECTION_STATE_DISCONNECTED);
        for (int channel : channels) {
            notifyChannelInfo(channel, CONNECTION_STATE_DISCONNECTED);
        }
    }

    // ---- video, audio, snapshot and recording ----

    public void startShow(int channel, boolean b1, boolean runSoft, boolean b2) {
        // media
    }

    public void startShow(int channel, boolean b1, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6) {
        // media
    }

    public void stopShow(int channel) {
        // media
    }

    public void startListening(int channel, boolean play) {
        // media
    }

    public void stopListening(int channel) {
        // media
    }

    public void startSpeaking(int channel) {
        // media
    }

    public void stopSpeaking(int channel) {
        // media
    }

    public void startAcousticEchoCanceler() {
        // media
    }

    public void stopAcousticEchoCanceler() {
        // media
    }

    public int getAudioInputCodecId(int channel) {
        return 0; // media
    }

    public void setAudioInputCodecId(int channel, int codecId) {
        // media
    }

    public int getAudioOutputCodecId(int channel) {
        return 0; // media
    }

    public boolean startRecording(String path, boolean b) {
        return false; // media
    }

    public boolean startRecording(String path, boolean b, int channel) {
        return false; // media
    }

    public void stopRecording() {
        // media
    }

    public void setThumbnailPath(String recordPath, Context context) {
        // media
    }

    public void SetCameraListener(CameraListener listener) {
        // media
    }

    public void setSnapshot(Context context, int channel, String path) {
        // media
    }

    public boolean setSnapshotByCurrentBitmap(Context context, int channel, String path) {
        return false; // media
    }

    public Bitmap getLastBitmap(int channel) {
        return null; // media
    }

    public void registerVideoDataListeners(IRegisterVideoDataListener listener) {
        // media
    }

    public void unregisterVideoDataListeners(IRegisterVideoDataListener listener) {
        // media
    }
}
