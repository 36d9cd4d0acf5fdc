/*
 * Simulates each camera from its properties entries and answers its requests in-process. load()
 * rebuilds the map keyed by upper-cased UID, so find() matches a UID regardless of case and
 * surrounding spaces, and each reload cancels the old devices' timers. Requests arrive through
 * ioCtrl, which is synchronized on the device and offers each one to SimMedia first; it then reads
 * the payload, checks the channel and the value range, changes the settings and queues a reply on
 * the requesting channel. A playback started by RECORD_PLAYCONTROL START gets channel number
 * channelCount, which servesChannel accepts only for that session. A one-second tick on the
 * device's daemon timer then advances the playback until it ends, is stopped or is replaced.
 */
package com.tutk.IOTC;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the cameras at the other end of the P2P link (a host, simulated in this process for
 * the IOTCAPIs/AVAPIs stand-ins). Written from the callers in this tree, not from any maker's SDK.
 * Devices are read from the properties file named by the system property "iotc.devices"
 * (default stubs/devices.properties, from the repository root or app/) when the SDK is initialised. Each device keeps its settings
 * and answers the IO-control requests of AVIOCTRLDEFs from them; a set changes what the next get
 * reports. The only message it sends unasked is RECORD_PLAYCONTROL END when a playback runs out.
 */
public class SimDevice {

    public static final String DEVICES_PROPERTY = "iotc.devices";
    public static final String DEFAULT_DEVICES_FILE = "stubs/devices.properties";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final Map<String, SimDevice> sDevices = new LinkedHashMap<String, SimDevice>();

    /** (Re)reads the devices file: every device starts from its configured state. */
    static synchronized void load() {
        for (SimDevice device : sDevices.values()) {
            device.mTimer.cancel();
        }
        sDevices.clear();
        String path = System.getProperty(DEVICES_PROPERTY, DEFAULT_DEVICES_FILE);
        if (!new java.io.File(path).exists() && new java.io.File("../" + path).exists()) {
            path = "../" + path; // tests run in the app/ module folder
        }
        Properties p = new Properties();
        try {
            InputStream in = new FileInputStream(path);
            try {
                p.load(new java.io.InputStreamReader(in, UTF8));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return;
        }
        for (int n = 1; p.getProperty("dev." + n + ".uid") != null; n++) {
            SimDevice device = new SimDevice(p, "dev." + n + ".", n);
            sDevices.put(device.uid.toUpperCase(Locale.US), device);
        }
    }

    public static synchronized SimDevice find(String uid) {
        return uid == null ? null : sDevices.get(uid.trim().toUpperCase(Locale.US));
    }

    static synchronized List<SimDevice> all() {
        return new ArrayList<SimDevice>(sDevices.values());
    }

    /** One client session to this device. */
    public static class Session {
        public final int sid;
        public final SimDevice device;
        public final List<Channel> channels = new ArrayList<Channel>();
        volatile boolean closed = false;

        Session(int sid, SimDevice device) {
            this.sid = sid;
            this.device = device;
        }
    }

    /** One AV channel of a session: IO-control replies wait in ioReplies for avRecvIOCtrl. */
    public static class Channel {
        public final int avIndex;
        public final Session session;
        public final int channel;
        final LinkedBlockingQueue<Object[]> ioReplies = new LinkedBlockingQueue<Object[]>();
        volatile boolean closed = false;
        /** Media (SimMedia): frames waiting as {frame info, data}; the talk sound received, in talkCodec. */
        final LinkedBlockingQueue<Object[]> videoFrames = new LinkedBlockingQueue<Object[]>();
        final LinkedBlockingQueue<Object[]> audioFrames = new LinkedBlockingQueue<Object[]>();
        final java.io.ByteArrayOutputStream talk = new java.io.ByteArrayOutputStream();
        volatile int talkCodec = 0;
        java.util.TimerTask videoTask = null;
        java.util.TimerTask audioTask = null;
        volatile boolean speaker = false;

        Channel(int avIndex, Session session, int channel) {
            this.avIndex = avIndex;
            this.session = session;
            this.channel = channel;
        }

        void reply(int type, byte[] data) {
            ioReplies.offer(new Object[]{type, data});
        }

        /** Waits for the next reply; null on timeout. */
        Object[] next(int timeoutMs) throws InterruptedException {
            return ioReplies.poll(timeoutMs, TimeUnit.MILLISECONDS);
        }

        /** Drops buffered video and/or audio frames. */
        void clean(boolean video, boolean audio) {
            if (video) {
                videoFrames.clear();
            }
            if (audio) {
                audioFrames.clear();
            }
        }
    }

    static class WifiNet {
        String ssid;
        byte enctype;
        byte signal;
        String password;
    }

    static class Event {
        long time;
        int type;
        int status;
        int seconds;
    }

    /** A recorded event being played to a session on a channel the device granted. */
    public static class Playback {
        public final Event event;
        public final int channel;
        final Channel control;
        public volatile int position = 0;
        public volatile boolean paused = false;

        Playback(Event event, int channel, Channel control) {
            this.event = event;
            this.channel = channel;
            this.control = control;
        }
    }

    public final String uid;
    public final int type;
    public final int channelCount;
    final String account;
    String password;
    final boolean online;
    final String ip;
    final int port;
    final String model;
    final String vendor;
    final int version;
    final int audioCodec;
    int sdTotal;
    int sdFree;
    final List<WifiNet> wifi = new ArrayList<WifiNet>();
    String currentSsid;
    final List<Event> events = new ArrayList<Event>();
    public final int[] quality;
    public final int[] videoMode;
    /** The payload of the last PTZ command (control byte first). */
    public volatile byte[] lastPtz = null;
    final int[] recordMode;
    final int[] sensitivity;
    final String[] channelNames;
    int infrared = 0;
    int zoneOffsetSec = 0;
    boolean zoneSet = false;
    Session callAnsweredBy = null;
    final Map<Session, Playback> playbacks = new LinkedHashMap<Session, Playback>();
    private final Timer mTimer = new Timer(true);

    private SimDevice(Properties p, String k, int n) {
        uid = p.getProperty(k + "uid").trim();
        account = p.getProperty(k + "account", "admin");
        password = p.getProperty(k + "password", "");
        type = Integer.parseInt(p.getProperty(k + "type", "0"));
        channelCount = Integer.parseInt(p.getProperty(k + "channels", "1"));
        online = Boolean.parseBoolean(p.getProperty(k + "online", "true"));
        ip = p.getProperty(k + "ip", "127.0.0." + (n + 1));
        port = Integer.parseInt(p.getProperty(k + "port", String.valueOf(10000 + n)));
        model = p.getProperty(k + "model", "SIM");
        vendor = p.getProperty(k + "vendor", "SIM");
        version = Integer.decode(p.getProperty(k + "version", "1"));
        audioCodec = Integer.decode(p.getProperty(k + "audioCodec", "0x8A"));
        sdTotal = Integer.parseInt(p.getProperty(k + "sdTotalMB", "0"));
        sdFree = Integer.parseInt(p.getProperty(k + "sdFreeMB", "0"));
        for (String w : split(p.getProperty(k + "wifi", ""))) {
            String[] f = (w + ":::").split(":", -1);
            WifiNet net = new WifiNet();
            net.ssid = f[0];
            net.enctype = (byte) Integer.parseInt(f[1].isEmpty() ? "0" : f[1]);
            net.signal = (byte) Integer.parseInt(f[2].isEmpty() ? "0" : f[2]);
            net.password = f[3];
            wifi.add(net);
        }
        currentSsid = p.getProperty(k + "wifiCurrent");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        for (String e : split(p.getProperty(k + "events", ""))) {
            String[] f = e.split(":");
            Event event = new Event();
            try {
                event.time = format.parse(f[0]).getTime();
            } catch (ParseException ex) {
                continue;
            }
            event.type = Integer.parseInt(f[1]);
            event.seconds = Integer.parseInt(f[2]);
            event.status = f.length > 3 ? Integer.parseInt(f[3]) : 0;
            events.add(event);
        }
        quality = new int[channelCount];
        videoMode = new int[channelCount];
        recordMode = new int[channelCount];
        sensitivity = new int[channelCount];
        channelNames = new String[channelCount];
        for (int i = 0; i < channelCount; i++) {
            quality[i] = Integer.parseInt(p.getProperty(k + "quality", "3"));
            recordMode[i] = Integer.parseInt(p.getProperty(k + "recordMode", "0"));
            sensitivity[i] = Integer.parseInt(p.getProperty(k + "sensitivity", "50"));
            channelNames[i] = "CH" + (i + 1);
        }
        String[] names = split(p.getProperty(k + "channelNames", ""));
        for (int i = 0; i < names.length && i < channelCount; i++) {
            channelNames[i] = names[i];
        }
    }

    private static String[] split(String s) {
        return s.trim().isEmpty() ? new String[0] : s.trim().split("\\s*,\\s*");
    }

    /** The playback granted to the session, if any (for the media side). */
    public synchronized Playback playback(Session session) {
        return playbacks.get(session);
    }

    synchronized boolean checkLogin(String acc, String pwd) {
        return account.equals(acc) && password.equals(pwd);
    }

    synchronized boolean servesChannel(Session session, int channel) {
        Playback playback = playbacks.get(session);
        return (channel >= 0 && channel < channelCount) || (playback != null && playback.channel == channel);
    }

    synchronized void sessionClosed(Session session) {
        playbacks.remove(session);
        if (callAnsweredBy == session) {
            callAnsweredBy = null;
        }
    }

    private static int getInt(byte[] b, int offset) {
        return b.length >= offset + 4 ? Packet.byteArrayToInt_Little(b, offset) : 0;
    }

    private static String getString(byte[] b, int offset, int length) {
        if (b.length < offset + length) {
            return "";
        }
        int end = offset;
        while (end < offset + length && b[end] != 0) {
            end++;
        }
        return new String(b, offset, end - offset, UTF8);
    }

    private static AVIOCTRLDEFs.STimeDay getTime(byte[] b, int offset) {
        return new AVIOCTRLDEFs.STimeDay(b.length >= offset + 8 ? Arrays.copyOfRange(b, offset, offset + 8) : null);
    }

    private static byte[] ints(int... values) {
        byte[] b = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            AVIOCTRLDEFs.putInt(b, i * 4, values[i]);
        }
        return b;
    }

    private boolean validChannel(int ch) {
        return ch >= 0 && ch < channelCount;
    }

    private Event findEvent(AVIOCTRLDEFs.STimeDay time) {
        long seconds = time.getTimeInMillis() / 1000;
        for (Event event : events) {
            if (event.time / 1000 == seconds) {
                return event;
            }
        }
        return null;
    }

    /** Handles one request that arrived on channel `from`; replies are queued on it. */
    synchronized void ioCtrl(Channel from, int type, byte[] d) {
        Session session = from.session;
        int ch = getInt(d, 0);
        byte[] r;
        if (SimMedia.ioCtrl(this, from, type)) {
            return;
        }
        switch (type) {
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND:
                lastPtz = d;
                return;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETRECORD_REQ: {
                int mode = getInt(d, 4);
                boolean ok = validChannel(ch) && mode >= 0 && mode <= 2;
                if (ok) {
                    recordMode[ch] = mode;
                }
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETRECORD_RESP, ints(ch, ok ? 0 : -1));
                return;
            }
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_REQ:
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_RESP, ints(ch, validChannel(ch) ? recordMode[ch] : -1));
                return;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ: {
                long start = getTime(d, 4).getTimeInMillis();
                long end = getTime(d, 12).getTimeInMillis();
                int eventType = d.length > 20 ? d[20] & 0xFF : 0;
                List<Event> found = new ArrayList<Event>();
                for (Event event : events) {
                    if (event.time >= start && event.time <= end && (eventType == 0 || eventType == event.type)) {
                        found.add(event);
                    }
                }
                int perReply = 50;
                int index = 0;
                do {
                    int count = Math.min(perReply, found.size() - index * perReply);
                    r = new byte[12 + count * 12];
                    AVIOCTRLDEFs.putInt(r, 0, ch);
                    AVIOCTRLDEFs.putInt(r, 4, found.size());
                    r[8] = (byte) index;
                    r[9] = (byte) ((index + 1) * perReply >= found.size() ? 1 : 0);
                    r[10] = (byte) count;
                    for (int i = 0; i < count; i++) {
                        Event event = found.get(index * perReply + i);
                        System.arraycopy(AVIOCTRLDEFs.STimeDay.fromMillis(event.time), 0, r, 12 + i * 12, 8);
                        r[12 + i * 12 + 8] = (byte) event.type;
                        r[12 + i * 12 + 9] = (byte) event.status;
                    }
                    from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_RESP, r);
                    index++;
                } while (index * perReply < found.size());
                return;
            }
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL: {
                int command = getInt(d, 4);
                int result = playControl(from, command, getTime(d, 12));
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP, ints(command, result));
                return;
            }
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ: {
                int q = d.length > 4 ? d[4] : 0;
                boolean ok = validChannel(ch) && q >= 1 && q <= 5;
                if (ok) {
                    quality[ch] = q;
                }
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP, ints(ok ? 0 : -1, 0));
                return;
            }
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ:
                r = ints(ch, 0);
                r[4] = (byte) (validChannel(ch) ? quality[ch] : 0);
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP, r);
                return;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ: {
                int value = getInt(d, 4);
                boolean ok = validChannel(ch) && value >= 0 && value <= 100;
                if (ok) {
                    sensitivity[ch] = value;
                }
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP, ints(ok ? 0 : -1, 0));
                return;
            }
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ:
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP, ints(ch, validChannel(ch) ? sensitivity[ch] : -1));
                return;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ:
                r = new byte[4 + channelCount * 36];
                AVIOCTRLDEFs.putInt(r, 0, channelCount);
                for (int i = 0; i < channelCount; i++) {
                    AVIOCTRLDEFs.putInt(r, 4 + i * 36, i);
                    AVIOCTRLDEFs.putString(r, 8 + i * 36, 32, channelNames[i]);
                }
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP, r);
                return;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ:
                r = ints(ch, audioCodec, 0);
                r[8] = 0; // 8 kHz
                r[9] = 1; // 16 bit
                r[10] = 0; // mono
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP, r);
                return;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ:
                r = new byte[48];
                AVIOCTRLDEFs.putString(r, 0, 16, model);
                AVIOCTRLDEFs.putString(r, 16, 16, vendor);
                AVIOCTRLDEFs.putInt(r, 32, version);
                AVIOCTRLDEFs.putInt(r, 36, channelCount);
                AVIOCTRLDEFs.putInt(r, 40, sdTotal);
                AVIOCTRLDEFs.putInt(r, 44, sdFree);
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP, r);
                return;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ: {
                String oldPassword = getString(d, 0, 32);
                String newPassword = getString(d, 32, 32);
                boolean ok = password.equals(oldPassword) && !newPassword.isEmpty();
                if (ok) {
                    password = newPassword;
                }
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP, ints(ok ? 0 : -1, 0));
                return;
            }
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_RECORD_INFO_REQ: {
                Event event = findEvent(getTime(d, 4));
                int seconds = event == null ? 0 : event.seconds;
                // recorded at 512 kbit/s
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_RECORD_INFO_RESP, ints(seconds, seconds * 64 * 1024));
                return;
            }
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_REQ: {
                int seconds = getInt(d, 12);
                Playback playback = playbacks.get(session);
                Event event = findEvent(getTime(d, 4));
                boolean ok = playback != null && playback.event == event && seconds >= 0 && seconds < event.seconds;
                if (ok) {
                    playback.position = seconds;
                }
                r = ints(0, seconds);
                r[0] = (byte) (ok ? 0 : 1);
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_RESP, r);
                return;
            }
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ:
                r = new byte[4 + wifi.size() * 36];
                AVIOCTRLDEFs.putInt(r, 0, wifi.size());
                for (int i = 0; i < wifi.size(); i++) {
                    WifiNet net = wifi.get(i);
                    int b = 4 + i * 36;
                    boolean current = net.ssid.equals(currentSsid);
                    AVIOCTRLDEFs.putString(r, b, 32, net.ssid);
                    r[b + 32] = net.enctype;
                    r[b + 33] = net.signal;
                    r[b + 34] = (byte) (current ? 1 : 0);
                    r[b + 35] = (byte) (current ? 1 : 0);
                }
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP, r);
                return;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ: {
                String ssid = getString(d, 0, 32);
                String pwd = getString(d, 32, 32);
                int result = -1;
                for (WifiNet net : wifi) {
                    if (net.ssid.equals(ssid) && net.password.equals(pwd)) {
                        currentSsid = ssid;
                        result = 0;
                    }
                }
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP, ints(result, 0));
                return;
            }
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_VIDEOMODE_REQ: {
                int mode = d.length > 4 ? d[4] : -1;
                boolean ok = validChannel(ch) && mode >= 0 && mode <= 3;
                if (ok) {
                    videoMode[ch] = mode;
                }
                r = ints(ch, 0);
                r[4] = (byte) (ok ? 0 : 1);
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_VIDEOMODE_RESP, r);
                return;
            }
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_VIDEOMODE_REQ:
                r = ints(ch, 0);
                r[4] = (byte) (validChannel(ch) ? videoMode[ch] : 0);
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_VIDEOMODE_RESP, r);
                return;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ: {
                boolean ok = sdTotal > 0;
                if (ok) {
                    sdFree = sdTotal;
                    events.clear();
                }
                r = ints(ch, 0);
                r[4] = (byte) (ok ? 0 : 1);
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP, r);
                return;
            }
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ:
                r = new byte[268];
                AVIOCTRLDEFs.putInt(r, 0, ch);
                AVIOCTRLDEFs.putInt(r, 4, zoneSet ? 1 : 0);
                AVIOCTRLDEFs.putInt(r, 8, zoneOffsetSec);
                int minutes = Math.abs(zoneOffsetSec) / 60;
                AVIOCTRLDEFs.putString(r, 12, 256, String.format(Locale.US, "GMT%s%02d:%02d",
                        zoneOffsetSec < 0 ? "-" : "+", minutes / 60, minutes % 60));
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP, r);
                return;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_CHANNELNAME_REQ: {
                String name = getString(d, 4, 32);
                boolean ok = validChannel(ch);
                if (ok) {
                    channelNames[ch] = name;
                }
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_CHANNELNAME_RESP, ints(ok ? 0 : -1, ch));
                return;
            }
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_CALL_REQ: {
                boolean elsewhere = callAnsweredBy != null && callAnsweredBy != session && !callAnsweredBy.closed;
                if (!elsewhere) {
                    callAnsweredBy = session;
                }
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_CALL_RESP, new byte[]{0, (byte) (elsewhere ? 1 : 0), 0, 0});
                return;
            }
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETINFRARED_REQ: {
                int mode = getInt(d, 0);
                boolean ok = mode >= 0 && mode <= 2;
                if (ok) {
                    infrared = mode;
                }
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETINFRARED_RESP, ints(ok ? 0 : -1, infrared));
                return;
            }
            case AVIOCTRLDEFs.IOTYPE_YUNJIA_GET_INFRAREDLAMP_REQ:
                from.reply(AVIOCTRLDEFs.IOTYPE_YUNJIA_GET_INFRAREDLAMP_RESP, ints(0, infrared));
                return;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_TIME_SYNC_REQ: {
                // The clock is the host's; a sync sets the zone when its flag is 1.
                boolean ok = getInt(d, 4) >= 1 && getInt(d, 4) <= 12;
                if (ok && getInt(d, 24) == 1) {
                    zoneOffsetSec = getInt(d, 28);
                    zoneSet = true;
                }
                from.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_TIME_SYNC_RESP, new byte[]{(byte) (ok ? 0 : 1), 0, 0, 0});
                return;
            }
            default:
                // unknown requests get no answer
        }
    }

    private int playControl(Channel from, int command, AVIOCTRLDEFs.STimeDay time) {
        Session session = from.session;
        Playback playback = playbacks.get(session);
        switch (command) {
            case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START: {
                Event event = findEvent(time);
                if (event == null) {
                    return -1;
                }
                if (playback != null && playback.event == event) {
                    playback.paused = false;
                    return playback.channel;
                }
                final Playback started = new Playback(event, channelCount, from);
                playbacks.put(session, started);
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!tick(started)) {
                            cancel();
                        }
                    }
                }, 1000, 1000);
                return started.channel;
            }
            case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE:
                if (playback == null) {
                    return -1;
                }
                playback.paused = !playback.paused;
                return 0;
            case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP:
                playbacks.remove(session);
                return 0;
            default:
                return -1;
        }
    }

    /** Advances a playback by one second; at its end the client is told with END. False once it is over. */
    private synchronized boolean tick(Playback playback) {
        if (playbacks.get(playback.control.session) != playback) {
            return false;
        }
        if (!playback.paused) {
            playback.position++;
        }
        if (playback.position >= playback.event.seconds) {
            playbacks.remove(playback.control.session);
            playback.control.reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP,
                    ints(AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END, 0));
            return false;
        }
        return true;
    }
}
