/*
 * Maps each configuration option to the fixed int code that getValue returns.
 */
package com.tutk.IOTC;

public enum KVConfigType {
	KV_CONFIG_TUNNEL_BUF_SIZE(0),
	KV_CONFIG_MAX_STREAM_SNDBUF(1);
	private int value;
	private KVConfigType(int value) {
		this.value = value;
	}
	public int getValue() {
		return value;
	}
}
