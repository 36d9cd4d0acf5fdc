/*
 * Two byte fields, written by native code and read by the app.
 */
package com.tutk.IOTC;

/**
 * Session information filled by IOTCAPIs.IOTC_Session_Check.
 */
public class St_SInfo {
    /** 0 P2P, 1 relay, 2 LAN. */
    public byte Mode;
    public byte NatType;
}
