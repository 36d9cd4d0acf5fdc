/*
 * Drives one device connection end to end. connect() runs a ConnectThread that opens the session,
 * and start() adds one AVChannel thread per channel. Each AVChannel waits on mLock until the
 * session is ready or has failed, then opens the channel, sends queued IO-control messages from a
 * sender thread and hands replies to the listeners. Media state per channel lives in a
 * MediaChannel. The video, sound and talk threads look up the channel's AV index on every pass, so
 * they can be started before the channel is up and keep waiting while it is down.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.tutk.liblocalrecorder.LocalRecorder;
import com.tutk.libmediaconvert.AudioConvert;
import com.tutk.libmediaconvert.AudioDecoder;
import com.tutk.libmediaconvert.AudioEncoder;
import com.tutk.libmediaconvert.VideoDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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

    /**
     * Size of the reusable receive buffer for one IO-control reply; each reply is copied out at
     * its returned length.
     */
    private static final int IOCTRL_BUF_SIZE = 4096;

    /**
     * Shared by all Camera objects. Because init and uninit are static synchronized, the SDK is
     * set up once per process until uninit runs.
     */
    private static boolean sInitialized = false;

    /**
     * Copy-on-write, so the notify loops on worker threads need no lock while listeners register
     * or unregister from other threads; each loop walks a snapshot.
     */
    private final CopyOnWriteArrayList<IRegisterIOTCListener> mIOTCListeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
    /**
     * Guards mConnectThread, mSID, mSessionOpen, mSessionReady, mSessionFailure, mAVChannels and
     * mIOCtrlQueues. It is also the monitor AVChannel threads wait on; notifyAll runs whenever the
     * session becomes ready, fails or is closed.
     */
    private final Object mLock = new Object();
    private final HashMap<Integer, AVChannel> mAVChannels = new HashMap<Integer, AVChannel>();
    /**
     * The queues outlive channels: disconnect empties them but keeps them, so a message sent
     * before start() is delivered once that channel connects.
     */
    private final HashMap<Integer, LinkedBlockingDeque<IOCtrlMsg>> mIOCtrlQueues = new HashMap<Integer, LinkedBlockingDeque<IOCtrlMsg>>();
    private final HashMap<Integer, IHardSnapshot> mHardSnapshots = new HashMap<Integer, IHardSnapshot>();
    private final HashMap<Integer, TextureView> mTextureViews = new HashMap<Integer, TextureView>();
    private final HashMap<Integer, Integer> mVideoCodecIds = new HashMap<Integer, Integer>();

    private ConnectThread mConnectThread = null;
    /**
     * -1 while no session is open. Only ConnectThread sets it, and disconnect resets it.
     */
    private volatile int mSID = -1;
    private volatile boolean mSessionOpen = false;
    /** Set once listeners were told the session is up; channels start only then. */
    private boolean mSessionReady = false;
    /** Result code of the last failed connect, 0 while none. */
    private int mSessionFailure = 0;

    private OnDecodeListener mOnDecodeListener = null;
    /**
     * Read and reset by monitor code through the public accessors. This class only sets the first
     * two in startShow and increments the received count.
     */
    private boolean mIsFirstFrame = true;
    private long mIpCamStartTime = System.currentTimeMillis();
    private int mDispFrmPreSec = 0;
    private int mRecvFrmPreSec = 0;

    /** True while a pinch zoom is going on in a monitor. */
    public boolean mZoom = false;

    /**
     * The last values seen by the connect, channel and send paths, written without locking for
     * debug display.
     */
    public int debugSID = -1;
    public int debugavIndex = -1;
    public int debugavIOType = 0;
    public int debugavIOret = 0;

    /**
     * Static synchronized, so two ConnectThreads cannot both call IOTC_Initialize.
     */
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
        // Initializes the SDK first, so a search works before any connect.
        init();
        return IOTCAPIs.IOTC_Lan_Search();
    }

    public boolean registerIOTCListener(IRegisterIOTCListener listener) {
        // Registering the same listener twice returns false, and the listener still gets each call
        // once.
        return mIOTCListeners.addIfAbsent(listener);
    }

    public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
        return mIOTCListeners.remove(listener);
    }

    public void registerHardSnapshot(IHardSnapshot snapshot, int channel) {
        // One snapshot source per channel; registering again for a channel replaces the earlier
        // one.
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
        // reset=true sets the count to 0; otherwise it adds one.
        mDispFrmPreSec = reset ? 0 : mDispFrmPreSec + 1;
    }

    public void increaseRecvFrmPreSec(boolean reset) {
        mRecvFrmPreSec = reset ? 0 : mRecvFrmPreSec + 1;
    }

    public int getVideoCodecId(int channel) {
        synchronized (mVideoCodecIds) {
            Integer id = mVideoCodecIds.get(channel);
            // 0 until the first video frame of the channel arrives.
            return id == null ? 0 : id;
        }
    }

    public int getMSID() {
        return mSID;
    }

    public boolean isSessionConnected() {
        // Both conditions must hold. ConnectThread sets them together, and disconnect resets them
        // together under mLock.
        return mSID >= 0 && mSessionOpen;
    }

    public boolean isChannelConnected(int channel) {
        synchronized (mLock) {
            AVChannel ch = mAVChannels.get(channel);
            // A channel counts as up only after avClientStart has returned an index; while the
            // channel waits or connects, mAVIndex is -1.
            return isSessionConnected() && ch != null && ch.mAVIndex >= 0;
        }
    }

    /** Opens the session in the background; ignored while a session is open or being opened. */
    public void connect(String uid) {
        synchronized (mLock) {
            // A failed connect leaves mSID at -1 and clears mConnectThread, so connect can be
            // called again. After a successful connect, disconnect must come first.
            if (mConnectThread != null || mSID >= 0) {
                return;
            }
            // Cleared here so that channels started after an earlier failure wait for this attempt
            // instead of failing at once.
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
            // Clearing mConnectThread makes a connect still in progress close its session when it
            // returns, because it no longer sees itself as current.
            mConnectThread = null;
            channels = new ArrayList<AVChannel>(mAVChannels.values());
            mAVChannels.clear();
            // Pending messages are dropped, but the queues stay, so a later start() on the same
            // channel number reuses them.
            for (LinkedBlockingDeque<IOCtrlMsg> queue : mIOCtrlQueues.values()) {
                queue.clear();
            }
            sid = mSID;
            mSID = -1;
            mSessionOpen = false;
            mSessionReady = false;
            // Wakes AVChannel threads waiting for the session; nothing they wait for has changed,
            // so they wait again until close() interrupts them.
            mLock.notifyAll();
        }
        // The channels are closed outside mLock, so the SDK calls in close() do not hold up
        // threads that need the lock.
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
            // One AVChannel per channel number: a second start is ignored until stop or disconnect
            // removes it. A channel that fails to open removes itself, so start can retry.
            if (mAVChannels.containsKey(channel)) {
                return;
            }
            // Started while holding mLock. The thread's first step takes mLock too, so it cannot
            // go ahead before its map entry exists.
            AVChannel ch = new AVChannel(channel, account, password, getQueue(channel));
            mAVChannels.put(channel, ch);
            ch.start();
        }
    }

    /** Closes AV channel `channel` and ends its video and audio. */
    public void stop(int channel) {
        // The media threads are stopped first. Their stop requests go into the queue and are sent
        // only if the sender takes them before close() ends it; otherwise they wait for the next
        // start of that channel.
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
            // The deque has no capacity bound, so offer always succeeds; messages for a channel
            // not yet started wait in its queue.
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

    /**
     * Callers hold mLock, because the map is a plain HashMap that disconnect iterates under the
     * same lock.
     */
    private LinkedBlockingDeque<IOCtrlMsg> getQueue(int channel) {
        LinkedBlockingDeque<IOCtrlMsg> queue = mIOCtrlQueues.get(channel);
        if (queue == null) {
            queue = new LinkedBlockingDeque<IOCtrlMsg>();
            mIOCtrlQueues.put(channel, queue);
        }
        return queue;
    }

    /**
     * Maps an IOTC connect error to a session code; any other negative value counts as connect
     * failed.
     */
    private static int sessionResult(int ret) {
        if (ret == IOTCAPIs.IOTC_ER_UNKNOWN_DEVICE) {
            return CONNECTION_STATE_UNKNOWN_DEVICE;
        }
        if (ret == IOTCAPIs.IOTC_ER_TIMEOUT) {
            return CONNECTION_STATE_TIMEOUT;
        }
        return CONNECTION_STATE_CONNECT_FAILED;
    }

    /**
     * Maps an avClientStart error to a channel code; a session closed under the channel is
     * reported as disconnected.
     */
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

    /**
     * Runs on the calling worker thread; each listener gets the receive call and then its debug
     * twin.
     */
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

    /**
     * A null payload becomes an empty array, so the sender never passes null to avSendIOCtrl.
     */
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
            // Blocks until the device answers or the SDK gives up. mLock is not held here, so
            // disconnect can run meanwhile.
            int sid = IOTCAPIs.IOTC_Connect_ByUID(mUID);
            synchronized (mLock) {
                // A disconnect during the attempt cleared mConnectThread. A session that opened
                // anyway is closed here so it does not stay open, and no listener hears of it.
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
            // Listeners hear CONNECTED before mSessionReady lets the waiting channels go on, so
            // the session report comes before any channel report.
            notifySessionInfo(sid >= 0 ? CONNECTION_STATE_CONNECTED : sessionResult(sid));
            synchronized (mLock) {
                if (sid < 0) {
                    // A failure wakes the channels, which report this same code for themselves and
                    // drop out of the map.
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
        /**
         * -1 until avClientStart succeeds. Media threads read it through avIndexOf, and close()
         * reads it too.
         */
        volatile int mAVIndex = -1;
        private volatile boolean mRunning = true;
        /**
         * The sender thread, set once the channel is up, so that close() can interrupt its poll.
         */
        private volatile Thread mSender = null;

        AVChannel(int channel, String account, String password, LinkedBlockingDeque<IOCtrlMsg> queue) {
            mChannel = channel;
            mAccount = account;
            mPassword = password;
            mQueue = queue;
        }

        void close() {
            // The interrupt ends a wait on mLock or the sender's poll; the receive loop sees
            // mRunning false within its 500 ms timeout.
            mRunning = false;
            interrupt();
            Thread sender = mSender;
            if (sender != null) {
                sender.interrupt();
            }
            // Reads the index once. If the thread is still inside avClientStart, this sees -1, and
            // run() stops the new index itself after seeing mRunning false.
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
                // Waits until the session is ready, a connect has failed, or close() was called;
                // spurious wakeups just loop.
                while (mRunning && !(mSessionReady && mSID >= 0) && mSessionFailure == 0) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt, such as the one close() sends, ends the thread without a
                        // report.
                        return;
                    }
                }
                if (!mRunning) {
                    return;
                }
                sid = mSID;
                failure = mSessionFailure;
                // No session means the wakeup came from a failure. The channel removes itself so
                // start can retry, then reports the session's failure code.
                if (sid < 0) {
                    mAVChannels.remove(mChannel);
                }
            }
            if (sid < 0) {
                notifyChannelInfo(mChannel, failure);
                return;
            }
            notifyChannelInfo(mChannel, CONNECTION_STATE_CONNECTING);
            // Blocks without mLock while the device checks the account and password.
            int avIndex = AVAPIs.avClientStart(sid, mAccount, mPassword, mChannel);
            debugavIndex = avIndex;
            synchronized (mLock) {
                // close() ran meanwhile and saw -1, so the new index is stopped here instead.
                if (!mRunning) {
                    if (avIndex >= 0) {
                        AVAPIs.avClientStop(avIndex);
                    }
                    return;
                }
                if (avIndex < 0) {
                    // A failed open removes the entry so start can retry; the code from
                    // channelResult goes to the listeners.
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
                        // A message taken after close() is put back at the head, so the order is
                        // kept for the next start of this channel number.
                        if (!mRunning) {
                            mQueue.offerFirst(msg);
                            return;
                        }
                        // Uses mAVIndex, which is fixed once the channel is up. The result reaches
                        // only the debug listeners, and a failed send is not retried.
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
                // The 500 ms timeout gives the loop a regular chance to see mRunning false.
                if (ret == AVAPIs.AV_ER_TIMEOUT) {
                    continue;
                }
                // Any other error while running means the link is gone; lostSession then closes
                // the whole session, not just this channel.
                if (ret < 0) {
                    if (mRunning) {
                        lostSession(sid);
                    }
                    break;
                }
                // Copied to an exact-size array because buf is reused for the next read.
                byte[] data = new byte[ret];
                System.arraycopy(buf, 0, data, 0, ret);
                // The subclass hook runs first, on this receive thread, before the listeners.
                onIOCtrlData(mChannel, ioType[0], data);
                for (IRegisterIOTCListener listener : mIOTCListeners) {
                    listener.receiveIOCtrlData(Camera.this, mChannel, ioType[0], data);
                }
            }
            // Also ends the sender when the loop stops on its own.
            sender.interrupt();
        }
    }

    /** The device side went away: everything is closed and reported as disconnected. */
    private void lostSession(int sid) {
        List<Integer> channels;
        synchronized (mLock) {
            // Ignores stale reports: if another channel has already handled the loss, or a new
            // session is open, mSID differs and nothing happens. The keys are taken before
            // disconnect clears the map, so every open channel gets its DISCONNECTED.
            if (mSID != sid) {
                return;
            }
            channels = new ArrayList<Integer>(mAVChannels.keySet());
        }
        // disconnect closes every AVChannel, including the calling thread's own; for that one,
        // close() only sets flags, interrupts and stops the index, so it does not block here.
        disconnect();
        notifySessionInfo(CONNECTION_STATE_DISCONNECTED);
        for (int channel : channels) {
            notifyChannelInfo(channel, CONNECTION_STATE_DISCONNECTED);
        }
    }

    // ---- video, audio, snapshot and recording ----

    private static final int VIDEO_BUF_SIZE = 1024 * 1024;
    private static final int AUDIO_BUF_SIZE = 4096;
    /**
     * Sound is always handled as 8 kHz 16-bit mono, in both directions.
     */
    private static final int AUDIO_SAMPLE_RATE = 8000;
    /** 40 ms of 8 kHz 16-bit mono sound per talk frame. */
    private static final int TALK_PCM_SIZE = 640;

    /**
     * Entries are created on first use by media() and never removed, so a channel's runSoft flag
     * and sound codec survive stop and restart.
     */
    private final HashMap<Integer, MediaChannel> mMediaChannels = new HashMap<Integer, MediaChannel>();
    private final CopyOnWriteArrayList<IRegisterVideoDataListener> mVideoDataListeners = new CopyOnWriteArrayList<IRegisterVideoDataListener>();
    private volatile CameraListener mCameraListener = null;
    /**
     * Guards mRecorder and the three fields after it. The video and audio threads take it for
     * every frame, so recording can start and stop while they run.
     */
    private final Object mRecordLock = new Object();
    private LocalRecorder mRecorder = null;
    private int mRecordChannel = -1;
    private boolean mRecordAudio = false;
    /**
     * Timestamp of the first recorded I-frame, -1 until then. Audio is not written before it, so a
     * recording always begins on a picture with its parameter sets.
     */
    private long mRecordStartTime = -1;

    /** Video, sound and talk state of one AV channel. */
    private class MediaChannel {
        final int channel;
        VideoThread video = null;
        AudioThread audio = null;
        TalkThread talk = null;
        volatile boolean playAudio = false;
        volatile boolean runSoft = false;
        /**
         * 0 means unknown. The sound thread sets it from frame headers, and callers can set it
         * through setAudioInputCodecId.
         */
        volatile int audioInputCodecId = 0;
        volatile int width = 0;
        volatile int height = 0;
        /**
         * Set only by the MJPEG drawing path; used for snapshots when no view can be read back.
         */
        volatile Bitmap lastBitmap = null;
        /**
         * Guarded by this MediaChannel's monitor; onVideoFrame and the video thread's exit both
         * lock it before touching the renderer.
         */
        VideoRenderer renderer = null;
        /**
         * frameNo and the stat counters are changed only by the video thread in onVideoFrame.
         */
        long frameNo = 0;
        long statStart = 0;
        int statFrames = 0;
        long statBytes = 0;
        int totalFrames = 0;
        int frameRate = 0;

        MediaChannel(int channel) {
            this.channel = channel;
        }
    }

    /**
     * Creates the entry on demand under the map's lock, so two threads asking for a new channel
     * get the same object.
     */
    private MediaChannel media(int channel) {
        synchronized (mMediaChannels) {
            MediaChannel m = mMediaChannels.get(channel);
            if (m == null) {
                m = new MediaChannel(channel);
                mMediaChannels.put(channel, m);
            }
            return m;
        }
    }

    /** AV index of the channel while it is up, else -1. */
    private int avIndexOf(int channel) {
        // Read under mLock so the lookup matches the map. The media loops call it on every pass,
        // which lets them follow channel restarts.
        synchronized (mLock) {
            AVChannel ch = mAVChannels.get(channel);
            return ch == null ? -1 : ch.mAVIndex;
        }
    }

    /**
     * The same 8 bytes as SMsgAVIoctrlChannelReq.
     */
    private static byte[] channelPayload(int channel) {
        byte[] payload = new byte[8];
        AVIOCTRLDEFs.putInt(payload, 0, channel);
        return payload;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it, so the caller's loop can still
            // see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Asks the device for the channel's video and hands every frame to the listeners and views. */
    public void startShow(int channel, boolean b1, boolean runSoft, boolean b2) {
        // Forwards only runSoft, and the device is asked to start the video.
        startShow(channel, runSoft, false, false, false, false, false);
    }

    /**
     * The first flag is the software decoding mode, kept for the channel until the next startShow. The last flag
     * set: the video is taken as it comes, the device is not asked to start it.
     */
    public void startShow(int channel, boolean runSoft, boolean b2, boolean b3, boolean b4, boolean b5, boolean withoutIOCtrl) {
        MediaChannel m = media(channel);
        m.runSoft = runSoft;
        synchronized (m) {
            // A running video thread is kept: a repeated call only updates runSoft and sends
            // VIDEOSTART again.
            if (m.video == null) {
                // Resets the first-frame flag and start time, which belong to the whole Camera
                // rather than to one channel.
                mIsFirstFrame = true;
                mIpCamStartTime = System.currentTimeMillis();
                m.video = new VideoThread(m);
                m.video.start();
            }
        }
        if (!withoutIOCtrl) {
            sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_VIDEOSTART, channelPayload(channel));
        }
    }

    public void stopShow(int channel) {
        MediaChannel m = media(channel);
        VideoThread video;
        synchronized (m) {
            // m.video is cleared under the lock before the thread is told to stop, so the ending
            // thread can tell whether a newer startShow has already taken over the renderer.
            video = m.video;
            m.video = null;
        }
        if (video != null) {
            video.mRunning = false;
            // VIDEOSTOP is sent only when a thread was running, so repeated stops send nothing.
            sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_VIDEOSTOP, channelPayload(channel));
        }
    }

    private class VideoThread extends Thread {
        private final MediaChannel mMedia;
        volatile boolean mRunning = true;

        VideoThread(MediaChannel media) {
            mMedia = media;
        }

        @Override
        public void run() {
            byte[] buf = new byte[VIDEO_BUF_SIZE];
            byte[] info = new byte[AVFrame.FRAMEINFO_SIZE];
            while (mRunning) {
                // Looked up on each pass: while the channel is not up, the loop backs off 100 ms
                // and tries again.
                int avIndex = avIndexOf(mMedia.channel);
                // Frame data and header go into fixed buffers reused on every pass; a non-negative
                // ret is the frame's length.
                int ret = avIndex < 0 ? AVAPIs.AV_ER_INVALID_INDEX : AVAPIs.avRecvFrameData(avIndex, buf, info, 500);
                if (ret == AVAPIs.AV_ER_TIMEOUT) {
                    continue;
                }
                if (ret < 0) {
                    pause(100);
                    continue;
                }
                // Rechecked so that a frame received after stopShow is dropped.
                if (mRunning) {
                    // Copies are made because buf and info are overwritten by the next read, while
                    // listeners and queues keep the frame.
                    onVideoFrame(mMedia, Arrays.copyOf(buf, ret), info.clone());
                }
            }
            synchronized (mMedia) {
                // Releases the decoder and surface only if no newer video thread exists; otherwise
                // that thread goes on using the renderer.
                if (mMedia.renderer != null && mMedia.video == null) {
                    mMedia.renderer.release();
                    mMedia.renderer = null;
                }
            }
        }
    }

    private void onVideoFrame(MediaChannel m, byte[] data, byte[] info) {
        int channel = m.channel;
        // Frame numbers keep counting from 1 across restarts of show, because frameNo lives in the
        // MediaChannel.
        AVFrame frame = new AVFrame(++m.frameNo, (byte) 0, info, data, data.length);
        int codecId = frame.getCodecId();
        // The codec is recorded on every frame so that startRecording can tell H.264 from HEVC
        // before it starts.
        synchronized (mVideoCodecIds) {
            mVideoCodecIds.put(channel, codecId);
        }
        m.width = frame.getVideoWidth();
        m.height = frame.getVideoHeight();
        // Counts into the Camera-wide per-second total; resetting is left to whoever reads it.
        increaseRecvFrmPreSec(false);

        // In software mode the listeners get the frame's size, and the software monitor (MediaCodecMonitor) alone
        // the frame to decode; in hardware mode every listener gets the frame.
        boolean queueForMonitor = false;
        for (IRegisterIOTCListener listener : mIOTCListeners) {
            boolean softMonitor = listener instanceof MediaCodecMonitor;
            if (m.runSoft) {
                listener.receiveFrameData(this, channel, m.width, m.height, frame.isIFrame());
            }
            if (!m.runSoft || softMonitor) {
                listener.receiveFrameDataForMediaCodec(this, channel, Arrays.copyOf(data, data.length), data.length,
                        (int) frame.getFrmNo(), info, frame.isIFrame(), codecId);
            }
            // The frame is queued once, however many soft monitors are registered.
            queueForMonitor |= softMonitor;
        }
        if (queueForMonitor) {
            MediaCodecMonitor.VideoFrameQueue.addLast(frame);
        }
        for (IRegisterVideoDataListener listener : mVideoDataListeners) {
            // The timestamp is passed in seconds: the header gives milliseconds and integer
            // division drops the rest, so 1500 ms becomes 1.
            listener.onReceiveVideoData(this, channel, data, info, frame.getTimeStamp() / 1000, frame.isIFrame());
        }

        TextureView view;
        synchronized (mTextureViews) {
            view = mTextureViews.get(channel);
        }
        synchronized (m) {
            // Draws only while the view's surface exists. When the view is missing or not yet
            // available, the decoder is released; a fresh one is built from a later I-frame once
            // the surface is back.
            if (view != null && view.isAvailable()) {
                if (m.renderer == null) {
                    m.renderer = new VideoRenderer(m);
                }
                m.renderer.render(view.getSurfaceTexture(), frame);
            } else if (m.renderer != null) {
                m.renderer.release();
                m.renderer = null;
            }
        }

        synchronized (mRecordLock) {
            if (mRecorder != null && mRecordChannel == channel) {
                // The recording begins on the first I-frame after startRecording: its timestamp
                // becomes time zero, and its parameter sets go to the recorder.
                if (mRecordStartTime < 0 && frame.isIFrame()) {
                    mRecordStartTime = frame.getTimeStamp();
                    byte[] parameterSets = parameterSets(data, codecId);
                    mRecorder.SetVideoParser(parameterSets, parameterSets.length);
                }
                if (mRecordStartTime >= 0) {
                    // Times are passed in microseconds relative to that first I-frame, so a frame
                    // 40 ms later is written at 40000.
                    mRecorder.WriteVideo(data, data.length, (int) ((frame.getTimeStamp() - mRecordStartTime) * 1000));
                }
            }
        }

        long now = System.currentTimeMillis();
        m.statFrames++;
        m.statBytes += data.length;
        m.totalFrames++;
        // The first frame only sets the window start. After at least a second has passed, rates
        // are computed over the real elapsed time, reported, and the window starts again.
        if (m.statStart == 0) {
            m.statStart = now;
        } else if (now - m.statStart >= 1000) {
            long elapsed = now - m.statStart;
            // For example, 31 frames and 64000 bytes in 1024 ms give 30 fps (31000/1024) and 500
            // kbit/s (512000/1024), since bits per millisecond equal kbit/s.
            m.frameRate = (int) (m.statFrames * 1000 / elapsed);
            long bitRate = m.statBytes * 8 / elapsed; // kbit/s
            for (IRegisterIOTCListener listener : mIOTCListeners) {
                // totalFrames counts every frame since this channel's first one and is never
                // reset.
                listener.receiveFrameInfo(this, channel, bitRate, m.frameRate, frame.getOnlineNum(), m.totalFrames, 0);
            }
            m.statStart = now;
            m.statFrames = 0;
            m.statBytes = 0;
        }
    }

    /** The NAL units in front of the first picture of an H.264 or HEVC I-frame (its parameter sets). */
    private static byte[] parameterSets(byte[] frame, int codecId) {
        // Scans for the 00 00 01 start code; byte i+3 is the first byte of the NAL header.
        for (int i = 0; i + 3 < frame.length; i++) {
            if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1) {
                // HEVC (codec 80) keeps the unit type in bits 1-6 of that byte and H.264 in bits
                // 0-4. HEVC types below 32 and H.264 types 1-5 are picture slices, so the
                // parameter-set units before them are passed over.
                int type = codecId == 80 ? (frame[i + 3] >> 1) & 0x3F : frame[i + 3] & 0x1F;
                boolean picture = codecId == 80 ? type < 32 : type >= 1 && type <= 5;
                if (picture) {
                    // A 4-byte start code 00 00 00 01 has its leading zero left out of the copy.
                    // For example, 20 bytes of parameter sets followed by 00 00 00 01 65 give
                    // exactly those 20 bytes.
                    int end = i > 0 && frame[i - 1] == 0 ? i - 1 : i;
                    return Arrays.copyOf(frame, end);
                }
            }
        }
        // Empty when no picture slice start code is found.
        return new byte[0];
    }

    /**
     * Draws the frames of a channel into the SurfaceTexture of the view set by setTextureView:
     * MJPEG through BitmapFactory, the other codecs through a MediaCodec decoder on that surface.
     */
    private class VideoRenderer {
        private final MediaChannel mMedia;
        private SurfaceTexture mTexture = null;
        private Surface mSurface = null;
        private MediaCodec mCodec = null;
        private int mCodecId = 0;
        private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();

        VideoRenderer(MediaChannel media) {
            mMedia = media;
        }

        void render(SurfaceTexture texture, AVFrame frame) {
            // A new surface or a new codec restarts decoding. Decoding can only begin on an
            // I-frame, so frames up to the next I-frame are dropped.
            if (texture != mTexture || frame.getCodecId() != mCodecId) {
                release();
                if (!frame.isIFrame()) {
                    return;
                }
                mTexture = texture;
                mCodecId = frame.getCodecId();
                mSurface = new Surface(texture);
                // When mime is null, no decoder is made and frames are dropped until the codec or
                // the surface changes.
                String mime = VideoDecoder.VideoCodec.getVideoCodec(mCodecId).getType();
                if (mCodecId != VideoDecoder.VideoCodec.VIDEO_CODEC_MJPEG.getValue() && mime != null) {
                    try {
                        mCodec = MediaCodec.createDecoderByType(mime);
                        // The size comes from the I-frame's header. Output goes straight to
                        // mSurface, so no decoded buffers are read back.
                        mCodec.configure(MediaFormat.createVideoFormat(mime, frame.getVideoWidth(), frame.getVideoHeight()), mSurface, null, 0);
                        mCodec.start();
                    } catch (Exception e) {
                        Log.e(TAG, "video decoder " + mime + ": " + e);
                        // On failure mCodec stays null while mTexture and mCodecId are set, so
                        // later frames of the same codec are dropped until the surface or codec
                        // changes.
                        mCodec = null;
                    }
                }
            }
            if (mCodecId == VideoDecoder.VideoCodec.VIDEO_CODEC_MJPEG.getValue()) {
                // Each MJPEG frame is a complete JPEG, so no decoder state is kept; frames that
                // cannot be decoded are skipped.
                Bitmap bitmap = BitmapFactory.decodeByteArray(frame.frmData, 0, frame.frmData.length);
                if (bitmap == null) {
                    return;
                }
                // Kept as the snapshot source when no view bitmap can be read.
                mMedia.lastBitmap = bitmap;
                try {
                    Canvas canvas = mSurface.lockCanvas(null);
                    // Stretched to the whole canvas; the aspect ratio is not kept.
                    canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                    mSurface.unlockCanvasAndPost(canvas);
                } catch (IllegalArgumentException | Surface.OutOfResourcesException e) {
                    Log.e(TAG, "draw: " + e);
                }
            } else if (mCodec != null) {
                try {
                    // Waits at most 10 ms (10000 µs) for an input buffer; if none is free, the
                    // frame is dropped.
                    int in = mCodec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        mCodec.getInputBuffer(in).put(frame.frmData);
                        // The presentation time is in microseconds, taken from the header's
                        // milliseconds.
                        mCodec.queueInputBuffer(in, 0, frame.frmData.length, frame.getTimeStamp() * 1000, 0);
                    }
                    int out;
                    // Drains all ready output without waiting and renders each buffer to the
                    // surface. A format change is skipped over and the loop goes on; any other
                    // negative code ends it.
                    while ((out = mCodec.dequeueOutputBuffer(mInfo, 0)) >= 0 || out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        if (out >= 0) {
                            mCodec.releaseOutputBuffer(out, true);
                        }
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "video decode: " + e);
                    // A codec error releases everything, so the next I-frame rebuilds the decoder.
                    release();
                }
            }
        }

        void release() {
            if (mCodec != null) {
                try {
                    mCodec.stop();
                } catch (IllegalStateException e) {
                    // already stopped
                }
                mCodec.release();
                mCodec = null;
            }
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
            // Clearing these forces the next render to rebuild from an I-frame.
            mTexture = null;
            mCodecId = 0;
        }
    }

    /** Receives the device's sound, decodes it in the device's codec and, when play is set, plays it. */
    public void startListening(int channel, boolean play) {
        MediaChannel m = media(channel);
        synchronized (m) {
            // Calling again changes play on a running thread. Sound is still received and decoded
            // while play is false; it is just not played.
            m.playAudio = play;
            if (m.audio == null) {
                m.audio = new AudioThread(m);
                m.audio.start();
            }
        }
        // Sent on every call, even when the thread was already running.
        sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART, channelPayload(channel));
    }

    public void stopListening(int channel) {
        MediaChannel m = media(channel);
        AudioThread audio;
        synchronized (m) {
            audio = m.audio;
            m.audio = null;
        }
        if (audio != null) {
            audio.mRunning = false;
            sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTOP, channelPayload(channel));
        }
    }

    private class AudioThread extends Thread {
        private final MediaChannel mMedia;
        volatile boolean mRunning = true;

        AudioThread(MediaChannel media) {
            mMedia = media;
        }

        @Override
        public void run() {
            byte[] buf = new byte[AUDIO_BUF_SIZE];
            byte[] pcm = new byte[AUDIO_BUF_SIZE * 2];
            byte[] info = new byte[AVFrame.FRAMEINFO_SIZE];
            AudioDecoder decoder = null;
            AudioTrack track = null;
            int decoderCodec = 0;
            while (mRunning) {
                int avIndex = avIndexOf(mMedia.channel);
                // Same pattern as the video loop: while the channel is down it backs off 100 ms.
                int ret = avIndex < 0 ? AVAPIs.AV_ER_INVALID_INDEX : AVAPIs.avRecvAudioData(avIndex, buf, info, 500);
                if (ret == AVAPIs.AV_ER_TIMEOUT) {
                    continue;
                }
                if (ret < 0) {
                    pause(100);
                    continue;
                }
                // buf is passed with ret as the size; only the header is read from this frame
                // object.
                AVFrame frame = new AVFrame(0, (byte) 0, info, buf, ret);
                int codecId = frame.getCodecId();
                // The decoder is rebuilt whenever the frame's codec changes, while the AudioTrack
                // is made once and kept.
                if (decoder == null || codecId != decoderCodec) {
                    if (decoder != null) {
                        decoder.release();
                    }
                    decoder = new AudioDecoder();
                    decoderCodec = codecId;
                    if (!decoder.create(AudioConvert.AudioCodec.getAudioCodec(codecId), AUDIO_SAMPLE_RATE,
                            AudioConvert.CHANNEL_FMT_MONO, AudioConvert.SAMPLE_FMT_16)) {
                        // An unsupported codec logs its id in hex, reports false and ends the
                        // thread.
                        Log.e(TAG, String.format("audio codec 0x%02X not supported", codecId));
                        decoder = null;
                        notifyStartListen(mMedia.channel, false);
                        break;
                    }
                    mMedia.audioInputCodecId = codecId;
                    if (track == null) {
                        // The buffer is at least AUDIO_BUF_SIZE bytes. retStartListen(true) is
                        // sent only once, when playback first starts.
                        int size = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        track = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, Math.max(size, AUDIO_BUF_SIZE), AudioTrack.MODE_STREAM);
                        track.play();
                        notifyStartListen(mMedia.channel, true);
                    }
                }
                synchronized (mRecordLock) {
                    // Audio is written still encoded, and only after the video's first I-frame has
                    // set the start time, using the same microsecond offsets as the video.
                    if (mRecorder != null && mRecordAudio && mRecordChannel == mMedia.channel && mRecordStartTime >= 0) {
                        mRecorder.WriteAudio(buf, ret, (int) ((frame.getTimeStamp() - mRecordStartTime) * 1000));
                    }
                }
                // decode writes into pcm, which is twice the input size, and returns the byte
                // count; 0 or less means there is nothing to play.
                int size = decoder.decode(buf, ret, pcm);
                if (size > 0 && mMedia.playAudio) {
                    track.write(pcm, 0, size);
                }
            }
            if (track != null) {
                track.stop();
                track.release();
            }
            if (decoder != null) {
                decoder.release();
            }
        }
    }

    private void notifyStartListen(int channel, boolean ok) {
        for (IRegisterIOTCListener listener : mIOTCListeners) {
            listener.retStartListen(this, channel, ok);
        }
    }

    /** Captures the microphone, encodes it in the device's codec and sends it to the device. */
    public void startSpeaking(int channel) {
        MediaChannel m = media(channel);
        synchronized (m) {
            // One talk thread per channel; a second call while one runs does nothing.
            if (m.talk != null) {
                return;
            }
            m.talk = new TalkThread(m);
            m.talk.start();
        }
    }

    public void stopSpeaking(int channel) {
        MediaChannel m = media(channel);
        TalkThread talk;
        synchronized (m) {
            talk = m.talk;
            m.talk = null;
        }
        if (talk != null) {
            // Only the flag is cleared. The thread finishes its current read, then stops the
            // microphone and sends SPEAKERSTOP itself.
            talk.mRunning = false;
        }
    }

    private class TalkThread extends Thread {
        private final MediaChannel mMedia;
        volatile boolean mRunning = true;

        TalkThread(MediaChannel media) {
            mMedia = media;
        }

        @Override
        public void run() {
            int channel = mMedia.channel;
            // The codec is fixed when talk starts; a later change of the device's sound codec does
            // not affect a running talk.
            int codecId = getAudioOutputCodecId(channel);
            AudioEncoder encoder = new AudioEncoder();
            if (!encoder.create(AudioConvert.AudioCodec.getAudioCodec(codecId), AUDIO_SAMPLE_RATE,
                    AudioConvert.CHANNEL_FMT_MONO, AudioConvert.SAMPLE_FMT_16)) {
                // Result codes: -99 means the encoder could not be made, and -1 below means no
                // channel or no microphone; otherwise the AV index is reported.
                notifyStartChannel(channel, -99);
                return;
            }
            int avIndex;
            // If stopSpeaking comes before the channel is up, avIndex stays negative and the
            // thread ends with -1.
            while ((avIndex = avIndexOf(channel)) < 0 && mRunning) {
                pause(100); // as the video and sound threads, it waits for the channel to be up
            }
            int size = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord recorder = avIndex < 0 ? null : new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, TALK_PCM_SIZE * 4));
            if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                encoder.release();
                if (recorder != null) {
                    recorder.release();
                }
                notifyStartChannel(channel, -1);
                return;
            }
            // SPEAKERSTART goes through the channel's IO-control queue, while the sound frames are
            // sent directly from this thread.
            sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTART, channelPayload(channel));
            recorder.startRecording();
            notifyStartChannel(channel, avIndex);
            byte[] pcm = new byte[TALK_PCM_SIZE];
            byte[] out = new byte[TALK_PCM_SIZE];
            while (mRunning) {
                // Blocks until up to 640 bytes (320 samples) of microphone sound are read.
                int read = recorder.read(pcm, 0, pcm.length);
                if (read <= 0) {
                    pause(20);
                    continue;
                }
                int length = encoder.encode(pcm, read, out);
                if (length > 0) {
                    // A fresh header for every frame: the codec, flags 0, the channel as camera
                    // index, no size, and the current time.
                    byte[] info = AVFrame.frameInfo(codecId, 0, channel, 0, 0, 0, System.currentTimeMillis());
                    // The index is looked up again for each frame, so after the channel goes down,
                    // -1 is passed.
                    AVAPIs.avSendAudioData(avIndexOf(channel), out, length, info);
                }
            }
            recorder.stop();
            recorder.release();
            encoder.release();
            sendIOCtrl(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTOP, channelPayload(channel));
        }
    }

    private void notifyStartChannel(int channel, int result) {
        for (IRegisterIOTCListener listener : mIOTCListeners) {
            listener.retStartChannel(this, channel, result);
        }
    }

    public void startAcousticEchoCanceler() {
    }

    public void stopAcousticEchoCanceler() {
    }

    /** The codec of the device's sound: from its frames, or as set from its audio-format reply. */
    public int getAudioInputCodecId(int channel) {
        return media(channel).audioInputCodecId;
    }

    public void setAudioInputCodecId(int channel, int codecId) {
        media(channel).audioInputCodecId = codecId;
    }

    /** Talk is sent in the device's codec, G.711 u-law while that is unknown. */
    public int getAudioOutputCodecId(int channel) {
        int codecId = getAudioInputCodecId(channel);
        // Before any sound frame or format reply the input codec is 0, so talk falls back to G.711
        // u-law.
        return codecId != 0 ? codecId : AudioConvert.AudioCodec.AUDIO_CODEC_G711U.getValue();
    }

    /** Records the first shown channel. */
    public boolean startRecording(String path, boolean withAudio) {
        // Falls back to channel 0 when no channel is showing; if several are showing, HashMap
        // order decides which one is picked.
        int channel = 0;
        synchronized (mMediaChannels) {
            for (MediaChannel m : mMediaChannels.values()) {
                if (m.video != null) {
                    channel = m.channel;
                    break;
                }
            }
        }
        return startRecording(path, withAudio, channel);
    }

    /** Records the H.264 or HEVC video (and, with withAudio, the sound) of the channel from its next I-frame. */
    public boolean startRecording(String path, boolean withAudio, int channel) {
        int codecId = getVideoCodecId(channel);
        // Only H.264 (78) and HEVC (80) can be recorded, and only after a frame of the channel has
        // shown which codec it uses.
        if (codecId != 78 && codecId != 80) {
            return false;
        }
        synchronized (mRecordLock) {
            // Only one recording at a time, across all channels.
            if (mRecorder != null) {
                return false;
            }
            LocalRecorder recorder = new LocalRecorder();
            try {
                recorder.Open(path, codecId == 80 ? LocalRecorder.VIDEO_TYPE_HEVC : LocalRecorder.VIDEO_TYPE_AVC);
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "recorder library: " + e);
                return false;
            }
            // Open is taken to have failed when no file exists at path afterwards.
            if (!new File(path).exists()) {
                return false;
            }
            MediaChannel m = media(channel);
            // Uses the frame rate measured over the last second, or 15 before any measurement
            // exists.
            recorder.SetVideoTrack(m.frameRate > 0 ? m.frameRate : 15, 0);
            if (withAudio) {
                recorder.SetAudioTrack(getAudioInputCodecId(channel), AUDIO_SAMPLE_RATE);
            }
            mRecorder = recorder;
            mRecordChannel = channel;
            mRecordAudio = withAudio;
            // -1 makes the video path wait for the next I-frame.
            mRecordStartTime = -1;
            return true;
        }
    }

    public void stopRecording() {
        synchronized (mRecordLock) {
            if (mRecorder != null) {
                // Closing under mRecordLock keeps the media threads from writing into a closed
                // recorder.
                mRecorder.Close();
                mRecorder = null;
                mRecordChannel = -1;
            }
        }
    }

    /** Writes the recording's thumbnail: the current picture, beside it with the extension png. */
    public void setThumbnailPath(String recordPath, Context context) {
        int channel;
        synchronized (mRecordLock) {
            channel = mRecordChannel;
        }
        // Replaces the extension after the last dot, so a.mp4 gives a.png. A path with no dot, or
        // whose only dot is its first character, gets .png appended.
        int dot = recordPath.lastIndexOf('.');
        snapshot(channel, (dot > 0 ? recordPath.substring(0, dot) : recordPath) + ".png");
    }

    /** The target of OnSnapshotComplete; null for none. */
    public void SetCameraListener(CameraListener listener) {
        mCameraListener = listener;
    }

    /** Saves the current picture in the background; OnSnapshotComplete follows when it is written. */
    public void setSnapshot(Context context, final int channel, final String path) {
        // Runs on a new thread so that PNG compression and file writing stay off the caller's
        // thread.
        new Thread() {
            @Override
            public void run() {
                setSnapshotByCurrentBitmap(null, channel, path);
            }
        }.start();
    }

    public boolean setSnapshotByCurrentBitmap(Context context, int channel, String path) {
        boolean ok = snapshot(channel, path);
        CameraListener listener = mCameraListener;
        // The listener is called only on success, on the thread that took the snapshot.
        if (ok && listener != null) {
            listener.OnSnapshotComplete();
        }
        return ok;
    }

    /** Through the channel's monitor when one is registered, else from the last picture (PNG). */
    private boolean snapshot(int channel, String path) {
        IHardSnapshot hard;
        synchronized (mHardSnapshots) {
            hard = mHardSnapshots.get(channel);
        }
        MediaChannel m = media(channel);
        // The registered monitor gets the first try, with the last frame size. If it fails or none
        // is registered, the last picture is saved as PNG.
        if (hard != null && hard.hardSnapshot(path, 0, m.width, m.height)) {
            return true;
        }
        Bitmap bitmap = getLastBitmap(channel);
        if (bitmap == null) {
            return false;
        }
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                // Returns compress's result, and the stream is closed either way; PNG is lossless,
                // so the quality value has no effect.
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "snapshot " + path + ": " + e);
            return false;
        }
    }

    /** The picture last drawn for the channel, or null. */
    public Bitmap getLastBitmap(int channel) {
        TextureView view;
        synchronized (mTextureViews) {
            view = mTextureViews.get(channel);
        }
        if (view != null && view.isAvailable()) {
            // A view that is available is read back directly. Otherwise the last MJPEG picture is
            // used, which stays null for other codecs.
            return view.getBitmap();
        }
        return media(channel).lastBitmap;
    }

    public void registerVideoDataListeners(IRegisterVideoDataListener listener) {
        // Registering the same listener twice has no effect.
        mVideoDataListeners.addIfAbsent(listener);
    }

    public void unregisterVideoDataListeners(IRegisterVideoDataListener listener) {
        mVideoDataListeners.remove(listener);
    }
}
