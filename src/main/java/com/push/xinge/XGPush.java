/*
 * Both calls start a TPNSTask in the background and return at once. They differ only in the
 * TPNSManager type they pass, and the uid goes through unchanged.
 */
package com.push.xinge;

import android.content.Context;

import com.tutk.kalay.push.TPNSManager;
import com.tutk.kalay.push.TPNSTask;

/**
 * Binds a device UID to this phone on the push server, or unbinds it. The server's reply goes
 * to the TPNSTask listener.
 */
public class XGPush {

	public static void mapping(Context context, String uid) {
		new TPNSTask(context, TPNSManager.TPNS_TYPE_MAPPING, uid).start();
	}

	public static void unmapping(Context context, String uid) {
		new TPNSTask(context, TPNSManager.TPNS_TYPE_UNMAPPING, uid).start();
	}
}
