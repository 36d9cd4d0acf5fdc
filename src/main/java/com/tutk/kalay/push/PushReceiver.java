/*
 * Reads the push extras and drops the message unless TPNSManager still knows the UID. It then
 * picks a notification builder by TPNSManager.getDevType: 2 goes to the DVR builder along with the
 * event text, 1 goes to showNotification, and any other value goes to the camera builder.
 */
package com.tutk.kalay.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the pushes that the push service delivers for a mapped device UID and shows them as
 * notifications: DVRs with their event (channel), doorbells with the ring tone, other cameras
 * plainly. Pushes for a UID that is no longer in the device list are dropped.
 */
public class PushReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.tutk.kalay.push.MESSAGE";

	@Override
	public void onReceive(Context context, Intent intent) {
		String uid = intent.getStringExtra("dev_uid");
		if (uid == null || !TPNSManager.isUIDExist(context, uid))
			return;
		String alert = intent.getStringExtra("alert");
		String eventType = intent.getStringExtra("event_type");
		String event = intent.getStringExtra("event");
		double serial = Double.parseDouble(intent.getStringExtra("serial"));
		// A missing event type or event is passed on as "" so the builders always get non-null
		// text.
		if (eventType == null)
			eventType = "";
		switch (TPNSManager.getDevType(context, uid)) {
			case 2:
				TPNSManager.showNotificationDvr(context, uid, alert, eventType, event == null ? "" : event, serial);
				break;
			case 1:
				TPNSManager.showNotification(context, uid, alert, eventType, serial);
				break;
			default:
				TPNSManager.showNotificationCam(context, uid, alert, eventType, serial);
				break;
		}
	}
}
