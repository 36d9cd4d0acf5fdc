/*
 * Serves every AV call from in-process SimDevice channels with no network in between: avSendIOCtrl
 * runs the device's handler at once on the caller's thread, the handler queues its replies on the
 * channel, and avRecvIOCtrl and the frame receives poll those per-channel queues with the given
 * timeout.
 */
package com.tutk.IOTC;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device SDK's native AV library (AV channels over an IOTC session, IO control).
 * Written from the callers in this tree, not from any maker's SDK: the other end is the
 * SimDevice of the session, simulated in this process.
 */
public class AVAPIs {

    /**
     * These numbers belong to this stub; the SDK's AV error codes lie in the -20000 range, so
     * callers should compare against the names, never against literal values.
     */
    public static final int AV_ER_NoERROR = 0;
    public static final int AV_ER_WRONG_PASSWORD = -20;
    public static final int AV_ER_TIMEOUT = -21;
    /** The session is gone (closed by either side). */
    public static final int AV_ER_SESSION_CLOSED = -22;
    /** No such AV channel open on this side. */
    public static final int AV_ER_INVALID_INDEX = -23;
    /** The device does not serve that channel number. */
    public static final int AV_ER_NO_CHANNEL = -24;

    private static final Map<Integer, SimDevice.Channel> sChannels = new HashMap<Integer, SimDevice.Channel>();
    private static int sNextIndex = 0;

    /** Opens AV channel `channel` of the session; returns its index (>= 0) or an AV_ER_ code. */
    public static int avClientStart(int sid, String account, String password, int channel) {
        SimDevice.Session session = IOTCAPIs.session(sid);
        if (session == null || session.closed) {
            return AV_ER_SESSION_CLOSED;
        }
        if (!session.device.checkLogin(account, password)) {
            return AV_ER_WRONG_PASSWORD;
        }
        if (!session.device.servesChannel(session, channel)) {
            return AV_ER_NO_CHANNEL;
        }
        synchronized (AVAPIs.class) {
            int avIndex = sNextIndex++;
            SimDevice.Channel ch = new SimDevice.Channel(avIndex, session, channel);
            sChannels.put(avIndex, ch);
            synchronized (session.channels) {
                session.channels.add(ch);
            }
            return avIndex;
        }
    }

    public static void avClientStop(int avIndex) {
        SimDevice.Channel ch;
        synchronized (AVAPIs.class) {
            ch = sChannels.remove(avIndex);
        }
        if (ch != null) {
            ch.closed = true;
            synchronized (ch.session.channels) {
                ch.session.channels.remove(ch);
            }
        }
    }

    /** Hands one request to the device; it answers on the same channel. */
    public static int avSendIOCtrl(int avIndex, int ioType, byte[] data) {
        SimDevice.Channel ch = channel(avIndex);
        if (ch == null) {
            return AV_ER_INVALID_INDEX;
        }
        if (ch.session.closed) {
            return AV_ER_SESSION_CLOSED;
        }
        ch.session.device.ioCtrl(ch, ioType, data == null ? new byte[0] : data);
        return AV_ER_NoERROR;
    }

    /** Waits up to timeoutMs for the next message of the device; returns its length, type in ioType[0]. */
    public static int avRecvIOCtrl(int avIndex, int[] ioType, byte[] buf, int timeoutMs) {
        SimDevice.Channel ch = channel(avIndex);
        if (ch == null) {
            return AV_ER_INVALID_INDEX;
        }
        Object[] msg;
        try {
            msg = ch.next(timeoutMs);
        } catch (InterruptedException e) {
            return AV_ER_TIMEOUT;
        }
        int error = failure(ch, msg);
        if (error != AV_ER_NoERROR) {
            return error;
        }
        byte[] data = (byte[]) msg[1];
        ioType[0] = (Integer) msg[0];
        System.arraycopy(data, 0, buf, 0, Math.min(data.length, buf.length));
        return Math.min(data.length, buf.length);
    }

    /** Waits up to timeoutMs for the next video frame; returns its length, its frame-info header (AVFrame) in frameInfo. */
    public static int avRecvFrameData(int avIndex, byte[] buf, byte[] frameInfo, int timeoutMs) {
        SimDevice.Channel ch = channel(avIndex);
        return ch == null ? AV_ER_INVALID_INDEX : recvFrame(ch, ch.videoFrames, buf, frameInfo, timeoutMs);
    }

    /** Waits up to timeoutMs for the next audio frame; as avRecvFrameData. */
    public static int avRecvAudioData(int avIndex, byte[] buf, byte[] frameInfo, int timeoutMs) {
        SimDevice.Channel ch = channel(avIndex);
        return ch == null ? AV_ER_INVALID_INDEX : recvFrame(ch, ch.audioFrames, buf, frameInfo, timeoutMs);
    }

    /** Hands one talk frame (length bytes of data, with its frame-info header) to the device. */
    public static int avSendAudioData(int avIndex, byte[] data, int length, byte[] frameInfo) {
        SimDevice.Channel ch = channel(avIndex);
        if (ch == null) {
            return AV_ER_INVALID_INDEX;
        }
        if (ch.session.closed) {
            return AV_ER_SESSION_CLOSED;
        }
        SimMedia.talk(ch, frameInfo, data, length);
        return AV_ER_NoERROR;
    }

    /** What a receive that got message (null: none in time) answers when it is no success. */
    private static int failure(SimDevice.Channel ch, Object message) {
        if (ch.session.closed) {
            return AV_ER_SESSION_CLOSED;
        }
        if (ch.closed) {
            return AV_ER_INVALID_INDEX;
        }
        return message == null ? AV_ER_TIMEOUT : AV_ER_NoERROR;
    }

    private static int recvFrame(SimDevice.Channel ch, java.util.concurrent.BlockingQueue<Object[]> queue, byte[] buf, byte[] frameInfo, int timeoutMs) {
        Object[] frame;
        try {
            frame = queue.poll(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return AV_ER_TIMEOUT;
        }
        int error = failure(ch, frame);
        if (error != AV_ER_NoERROR) {
            return error;
        }
        byte[] info = (byte[]) frame[0];
        byte[] data = (byte[]) frame[1];
        System.arraycopy(info, 0, frameInfo, 0, Math.min(info.length, frameInfo.length));
        System.arraycopy(data, 0, buf, 0, Math.min(data.length, buf.length));
        return Math.min(data.length, buf.length);
    }

    /**
     * The clean calls take the AV channel number (PlaybackActivity passes the channel the device
     * granted) and drop the buffered frames of every open channel with that number.
     */
    public static int avClientCleanBuf(int channel) {
        // The SDK's clean calls take the AV index returned by avClientStart and clear only that
        // one channel, unlike the channel-number match used here.
        return clean(channel, true, true);
    }

    public static int avClientCleanVideoBuf(int channel) {
        return clean(channel, true, false);
    }

    public static int avClientCleanAudioBuf(int channel) {
        return clean(channel, false, true);
    }

    private static int clean(int channel, boolean video, boolean audio) {
        SimDevice.Channel[] all;
        synchronized (AVAPIs.class) {
            all = sChannels.values().toArray(new SimDevice.Channel[0]);
        }
        for (SimDevice.Channel ch : all) {
            if (ch.channel == channel) {
                ch.clean(video, audio);
            }
        }
        return AV_ER_NoERROR;
    }

    static synchronized SimDevice.Channel channel(int avIndex) {
        return sChannels.get(avIndex);
    }

    /** Called when a session closes: its channels end. */
    static void sessionClosed(SimDevice.Session session) {
        SimDevice.Channel[] channels;
        synchronized (session.channels) {
            channels = session.channels.toArray(new SimDevice.Channel[0]);
        }
        for (SimDevice.Channel ch : channels) {
            ch.closed = true;
        }
    }
}
