/*
 * Holds one LAN search result: raw UID and IP bytes plus a port.
 */
package com.tutk.IOTC;

/**
 * One device found by a LAN search; UID and IP are NUL-padded ASCII.
 */
public class st_LanSearchInfo {
    public byte[] UID;
    public byte[] IP;
    public int port;
}
