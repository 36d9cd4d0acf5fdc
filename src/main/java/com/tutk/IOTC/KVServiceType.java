package com.tutk.IOTC;

/**
 * getValue returns a fixed code, not ordinal(), so reordering the constants keeps the codes
 * unchanged.
 */
public enum KVServiceType {

	KV_SERVICE_TCP(0), 		/*!< Map TCP connection */
	KV_SERVICE_UDP(1), 		/*!< Map UDP connection */
	KV_SERVICE_FTP(2),
	KV_SERVICE_RTSP(3);

	private int value;
	private KVServiceType(int value) {
		this.value = value;
	}
	public int getValue() {
		return value;
	}
}
