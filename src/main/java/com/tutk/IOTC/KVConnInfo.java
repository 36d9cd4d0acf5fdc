package com.tutk.IOTC;

/**
 * Filled by the native KalayVpnAPIs.KalayVPN_GetConnInfo.
 */
public class KVConnInfo {
}
