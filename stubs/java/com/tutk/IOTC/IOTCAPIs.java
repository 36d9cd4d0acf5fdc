/*
 * Keeps sessions as SimDevice.Session objects in a static map under rising ids, so
 * IOTC_Connect_ByUID answers at once and an offline device gives IOTC_ER_TIMEOUT without the wait
 * that the SDK's connect spends. The error numbers here also belong to this stub, not to the SDK.
 */
package com.tutk.IOTC;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device SDK's native IOTC library (sessions to devices by UID, LAN search).
 * Written from the callers in this tree, not from any maker's SDK: the devices at the other end are
 * the SimDevice objects simulated in this process (see SimDevice and stubs/devices.properties).
 */
public class IOTCAPIs {

    public static final int IOTC_ER_NoERROR = 0;
    /** No device with that UID. */
    public static final int IOTC_ER_UNKNOWN_DEVICE = -1;
    /** The device does not answer (offline). */
    public static final int IOTC_ER_TIMEOUT = -2;
    public static final int IOTC_ER_INVALID_SID = -3;
    public static final int IOTC_ER_NOT_INITIALIZED = -4;

    private static final Map<Integer, SimDevice.Session> sSessions = new HashMap<Integer, SimDevice.Session>();
    private static boolean sInitialized = false;
    private static int sNextSid = 0;

    /** Starts the library; the simulated devices are (re)read from their settings file. */
    public static synchronized int IOTC_Initialize() {
        // A repeated call returns IOTC_ER_NoERROR here; the SDK answers a second initialise with
        // IOTC_ER_ALREADY_INITIALIZED.
        if (!sInitialized) {
            SimDevice.load();
            sInitialized = true;
        }
        return IOTC_ER_NoERROR;
    }

    /** Closes every session and stops the library. */
    public static synchronized void IOTC_DeInitialize() {
        for (SimDevice.Session session : sSessions.values().toArray(new SimDevice.Session[0])) {
            IOTC_Session_Close(session.sid);
        }
        sInitialized = false;
    }

    /** Opens a session to the device; returns its session id (>= 0) or an IOTC_ER_ code. */
    public static int IOTC_Connect_ByUID(String uid) {
        SimDevice device;
        synchronized (IOTCAPIs.class) {
            if (!sInitialized) {
                return IOTC_ER_NOT_INITIALIZED;
            }
            device = SimDevice.find(uid);
        }
        if (device == null) {
            return IOTC_ER_UNKNOWN_DEVICE;
        }
        if (!device.online) {
            return IOTC_ER_TIMEOUT;
        }
        synchronized (IOTCAPIs.class) {
            SimDevice.Session session = new SimDevice.Session(sNextSid++, device);
            sSessions.put(session.sid, session);
            return session.sid;
        }
    }

    public static void IOTC_Session_Close(int sid) {
        SimDevice.Session session;
        synchronized (IOTCAPIs.class) {
            session = sSessions.remove(sid);
        }
        if (session == null) {
            return;
        }
        session.closed = true;
        AVAPIs.sessionClosed(session);
        session.device.sessionClosed(session);
    }

    /** Fills info for an open session: Mode 2 (LAN: all devices are on loopback), NatType 0. */
    public static int IOTC_Session_Check(int sid, St_SInfo info) {
        if (session(sid) == null) {
            return IOTC_ER_INVALID_SID;
        }
        info.Mode = 2;
        info.NatType = 0;
        return IOTC_ER_NoERROR;
    }

    /** NAT type of this side: none on loopback. */
    public static int IOTC_Get_Nat_Type() {
        return 0;
    }

    /** The online devices, with the loopback addresses of the settings file. */
    public static st_LanSearchInfo[] IOTC_Lan_Search() {
        List<SimDevice> devices = SimDevice.all();
        int count = 0;
        for (SimDevice device : devices) {
            if (device.online) {
                count++;
            }
        }
        st_LanSearchInfo[] result = new st_LanSearchInfo[count];
        int i = 0;
        for (SimDevice device : devices) {
            if (device.online) {
                st_LanSearchInfo info = new st_LanSearchInfo();
                info.UID = padded(device.uid, 21);
                info.IP = padded(device.ip, 47);
                info.port = device.port;
                result[i++] = info;
            }
        }
        return result;
    }

    private static byte[] padded(String s, int length) {
        byte[] b = new byte[length];
        byte[] src = s.getBytes(Charset.forName("US-ASCII"));
        System.arraycopy(src, 0, b, 0, Math.min(src.length, length - 1));
        return b;
    }

    static synchronized SimDevice.Session session(int sid) {
        return sSessions.get(sid);
    }
}
