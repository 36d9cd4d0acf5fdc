/*
 * Builds a lasting push-registration ID, gathers locale and model strings, and turns incoming push
 * events into Android notifications. The three show methods share the static RECENT_NOTIFY_IDS
 * list, which drops every second arrival of a serial number. Each then creates the same
 * high-importance channel and builds a notification that reopens NewMultiViewActivity with the
 * device UID in its extras. Each also checks NewMultiViewActivity.CameraList to quiet or skip
 * alerts for a camera being watched live. isForeground decides whether showNotification also
 * broadcasts the push to open screens, and the two database helpers look a UID up in the first 16
 * rows of the device table.
 */
package com.tutk.kalay.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.tutk.kalay.DatabaseManager;
import com.tutk.kalay.Debug_Log;
import com.tutk.kalay.NewMultiViewActivity;
import com.tutk.kalay.R;
import com.tutk.kalay.camera.MyCamera;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TPNSManager {
	/**
	 * Cached result of getUDID; null until the first call, after which every call returns this
	 * string without reading preferences.
	 */
	public static String PUSH_UDID = null;
	/**
	 * Name of the preference file where getUDID keeps the identifier under the key device_imei.
	 */
	public static final String PUSH_PRE_NAME="push_setting";
	public static final int TPNS_TYPE_REGISTER=0;
	public static final int TPNS_TYPE_MAPPING=1;
	public static final int TPNS_TYPE_UNMAPPING=2;
	public static final int TPNS_TYPE_SYNCMAPPING=3;
	
	public static final String BJ_PUSH_URL = "http://push-beijing.example:7379/tpns?";
	public static final String CHINA_PUSH = "https://push-china.example:7380/apns/apns.php?";
	public static final String FOREIGN_PUSH_NEO = "http://push-neo.example:80/apns/apns.php?";
	public static final String FOREIGN_PUSH = "https://push-global.example:7380/tpns?";
	public static String[] FOREIGN_PUSH_URL={FOREIGN_PUSH,FOREIGN_PUSH_NEO};
	private static final String LOG_TAG = TPNSManager.class.getSimpleName();
	/**
	 * Starts as FOREIGN_PUSH, the first entry of FOREIGN_PUSH_URL; it is public and not final, so
	 * other code may switch it.
	 */
	public static String URL = FOREIGN_PUSH;
    /**
     * Serial numbers already shown, shared by all three show methods. An unseen serial is added
     * and shown, and a repeat is removed and ignored, so a third arrival of the same serial shows
     * again. The 5 is only an initial capacity.
     */
    private static final ArrayList<Double> RECENT_NOTIFY_IDS = new ArrayList<Double>(5);

	public static String getUDID(Context context)
	{
		// Two cache levels: the static field first, then the preference file, so a new ID is only
		// built when both are empty.
		if(PUSH_UDID==null) {

			SharedPreferences sp = context.getSharedPreferences(PUSH_PRE_NAME, Context.MODE_PRIVATE);
            PUSH_UDID = sp.getString("device_imei", null);

			if(PUSH_UDID==null) {
				String serial = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					serial = Build.SERIAL;
				}
				if (serial == null || serial.equals("") || serial.equals(Build.UNKNOWN)) {
					// serial不存在时，使用8位随机数代替serial
					int nRandom = (int) (Math.random() * 1.0 + 1.0);
					nRandom += (int) (Math.random() * 10.0 + 1.0);
					nRandom += (int) (Math.random() * 100.0 + 1.0);
					nRandom += (int) (Math.random() * 1000.0 + 1.0);
					nRandom += (int) (Math.random() * 10000.0 + 1.0);
					nRandom += (int) (Math.random() * 100000.0 + 1.0);
					nRandom += (int) (Math.random() * 1000000.0 + 1.0);
					nRandom += (int) (Math.random() * 10000000.0 + 1.0);
					if (nRandom < 10000000)
						nRandom += 10000000;
					serial = String.valueOf(nRandom);
				}

				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				String strMacAdr = null;
				if (wm != null) {
					WifiInfo wi = wm.getConnectionInfo();
					if (wi != null) {
						strMacAdr = wi.getMacAddress();
					}
				}

				// Recent versions hide the address behind the same fixed value on every phone.
				if (strMacAdr == null || strMacAdr.equals("") || strMacAdr.equals("02:00:00:00:00:00")) {
					// 没有mac地址时使用当前时间
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
					// Formatting with colons lets the same replace(":", "") below reduce the
					// timestamp to 14 digits, enough for the split at index 6.
					long timeStamp = System.currentTimeMillis(); //获取当前时间戳
					strMacAdr = sdf.format(new Date(timeStamp));  //时间戳转换成时间

				}
				// Both halves are split and interleaved. For example, serial "12345678" with MAC
				// "AA:BB:CC:DD:EE:FF" gives "AN" + "AABBCC" + "5678" + "DDEEFF" + "1234".
				String[] strLeft = {serial.substring(0, 4), serial.substring(4)};
				String strRight = strMacAdr.replace(":", "");
				String[] macParts = {strRight.substring(0, 6), strRight.substring(6)};

				String strNew = "";
				strNew += "AN";
				strNew += macParts[0];
				strNew += strLeft[1];
				strNew += macParts[1];
				strNew += strLeft[0];
				PUSH_UDID = strNew;
				// apply writes in the background. The static field already holds the value, so
				// later calls in this process don't wait on the write.
				sp.edit().putString("device_imei", PUSH_UDID).apply();
			}
		}
	    return PUSH_UDID;
	}

	

	/**
	 * 获取手机使用的语言
	 */
	public static String getLanguage()
	{
		// Returns only the language code, such as "en", without the region.
		Locale locale = Locale.getDefault();       
		return locale.getLanguage();
	}

	/**
	 * 获取手机型号
	 */
	public static String get_model()
	{
		String phoneModel = Build.MODEL;
		// Each space becomes %20, so "Pixel 7" is returned as "Pixel%207".
		phoneModel = phoneModel.replace(" ", "%20");
		return phoneModel;
			
	}
	 


	/**
	 * Passes the event string on to the activity as well. It mutes sound and vibration only when
	 * the watched camera's live channel matches the channel coded in the event.
	 */
	public static void showNotificationDvr(Context context, String dev_uid, String alert, String event_type, String event, double serialNum)
	{
        // The argument is boxed to Double, so remove(Object) is chosen and the entry is removed by
        // value, not by index.
        if(RECENT_NOTIFY_IDS.contains(serialNum))
        {
            RECENT_NOTIFY_IDS.remove(serialNum);
            return;
        }
        RECENT_NOTIFY_IDS.add(serialNum);

		try
		{
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// 生成点击通知，pendingintent
			int notificationId = (int) System.currentTimeMillis();
			Bundle bundle = new Bundle();
	        bundle.putString("dev_uid", dev_uid);
	        bundle.putString("event_type", event_type);
	        bundle.putString("event", event);
	    	Intent notificationIntent = new Intent(context, NewMultiViewActivity.class);
	    	notificationIntent.putExtras(bundle);
	    	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	PendingIntent piMain = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	   
	    	//		构造一个消息
    	   //创建通知对象
    		   Notification.Builder builder = new Notification.Builder(context);
    		   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    			   String CHANNEL_ONE_ID = "PUSH_NOTIFY_ID";
                   String CHANNEL_ONE_NAME = "PUSH_NOTIFY_NAME";
                   NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                           CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
                   // Called for every notification; re-creating an existing channel with the same
                   // ID does not change the importance it already has.
                   nm.createNotificationChannel(notificationChannel);
                   builder.setChannelId(CHANNEL_ONE_ID);
               }
    		   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    		   {
    			   builder.setColor(0xFF2A3548);
    			   builder.setSmallIcon(R.drawable.ic_push_white_s)  
    		       .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_l));
    		   }
    		   else
    		   {
    			   builder.setSmallIcon(R.drawable.ic_launcher_s)  
    		       .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_l));
    		   }

    		   builder.setContentIntent(piMain)
		       .setTicker(alert)
		       .setAutoCancel(true)
		       .setContentTitle(context.getText(R.string.app_name))  
		       .setContentText(alert)
			   .setFullScreenIntent(null, true);

    		   Notification notifyDetails = builder.build();
        	   // DEFAULT_ALL asks for the default sound, vibration and lights; the loop below can
        	   // cut this to lights only.
        	   notifyDetails.defaults = Notification.DEFAULT_ALL;
			   int nEt = 0;
			   // The first two characters give a channel number: "03..." yields 3. A string of two
			   // or fewer characters leaves channel 0. Non-numeric leading characters throw
			   // NumberFormatException, and the catch then posts no notification at all.
			   if(event.length() > 2)
			   {
				   nEt = Integer.parseInt(event.substring(0,2));
			   }
			   // Only the first camera whose UID matches, ignoring case, is checked, and it is
			   // quieted only if it is live on the event's channel.
			   for(MyCamera camera : NewMultiViewActivity.CameraList)
			   {
				   Debug_Log.d(LOG_TAG, "uid = " + camera.mUID + " camera.bIsInLive = " + camera.bIsInLive);

				   if(camera.mUID.equalsIgnoreCase(dev_uid))
				   {
					   if(camera.bIsInLive) {
					   		if(camera.mInLiveChannel == nEt)
					   			notifyDetails.defaults = Notification.DEFAULT_LIGHTS ;
					   }
					   break;
				   }
			   }
			   // The foreground state is only logged here; this method posts whether or not the
			   // app is in front.
			   boolean isForeground = isForeground(context);
			Debug_Log.d(LOG_TAG,"mIsForeground = " + isForeground);
        	   
		    nm.notify(notificationId, notifyDetails);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	

	/**
	 * Plays the user-chosen tone. It skips the system notification when the app is in front for
	 * event type 2000 or when the device is being watched live, and otherwise posts it.
	 */
	public static void showNotification(Context context, String dev_uid, String alert, String event_type, double serialNum)
	{
        if(RECENT_NOTIFY_IDS.contains(serialNum))
        {
            RECENT_NOTIFY_IDS.remove(serialNum);
            return;
        }
        RECENT_NOTIFY_IDS.add(serialNum);
		//铃声设置
		SharedPreferences tt_sp=context.getSharedPreferences("tone_shpreference", Context.MODE_PRIVATE);
    	String sound = tt_sp.getString("sound", "");
    
	
		try
		{
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// 生成点击通知，pendingintent
			int notificationId = (int) System.currentTimeMillis();
			Bundle bundle = new Bundle();
	        bundle.putString("dev_uid", dev_uid);
	        bundle.putString("event_type", event_type);
	    	Intent notificationIntent = new Intent(context, NewMultiViewActivity.class);
	    	notificationIntent.putExtras(bundle);
	    	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	PendingIntent piMain = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	   
	    	//		构造一个消息
    	   //创建通知对象
    		   Notification.Builder builder = new Notification.Builder(context);
    		   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    			   String CHANNEL_ONE_ID = "PUSH_NOTIFY_ID";
				   String CHANNEL_ONE_NAME = "PUSH_NOTIFY_NAME";
				   NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
						   CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
				   nm.createNotificationChannel(notificationChannel);
				   builder.setChannelId(CHANNEL_ONE_ID);
    		   }
    		   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    		   {
    			   builder.setColor(0xFF2A3548);
    			   builder.setSmallIcon(R.drawable.ic_launcher_s)  
    		       .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_l));
    		   }
    		   else
    		   {
    			   builder.setSmallIcon(R.drawable.ic_launcher_s)  
    		       .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_l));
    		   }
    	   
		       builder.setContentIntent(piMain)
		       .setTicker(alert)
		       .setAutoCancel(true)
		       .setContentTitle(context.getText(R.string.app_name))  
		       .setContentText(alert)
			   .setFullScreenIntent(null, true);

		       Notification notifyDetails = builder.build();
        	   // The sound is set on the Notification itself; on Android 8 and later the channel's
        	   // sound setting is used instead.
        	   if(sound.equalsIgnoreCase("dingling.mp3"))
        	   {
        		   notifyDetails.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.dingling);
        	   }
        	   else if(sound.equalsIgnoreCase("ring01.mp3")) 
        	   {
    			   notifyDetails.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ring01);
			   }
        	   else if(sound.equalsIgnoreCase("ring02.mp3"))
        	   {
        		   notifyDetails.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ring02);
			   }
        	   else if(sound.equalsIgnoreCase("ring03.wav"))
        	   {
        		   notifyDetails.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ring03);
			   }
        	   else
        	   {
        		   notifyDetails.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.dingling);
			   }
			   // True only if the first camera whose UID matches, ignoring case, is live on any
			   // channel.
			   boolean isInlive = false;
			   for(MyCamera camera : NewMultiViewActivity.CameraList)
			   {
				   Debug_Log.d(LOG_TAG, "uid = " + camera.mUID + " camera.bIsInLive = " + camera.bIsInLive);

				   if(camera.mUID.equalsIgnoreCase(dev_uid))
				   {
					   if(camera.bIsInLive)
						   isInlive = true;
					   break;
				   }
			   }
			   // Three outcomes follow: in front with type "2000" posts nothing, a live device
			   // posts nothing, and anything else posts. A null event_type throws at the
			   // comparison, and the catch then skips both the notification and the broadcast.
			   boolean isForeground = isForeground(context);
			Debug_Log.d(LOG_TAG,"mIsForeground = " + isForeground);
			// 前台运行且事件类型为2000 则不弹通知栏
			if( isForeground && event_type.equals("2000"))
			{
				Debug_Log.d(LOG_TAG,"mIsForeground = " + isForeground + " et =2000");
			}
			else if(isInlive)
			{
				Debug_Log.d(LOG_TAG,"isInlive = " + isInlive);
			}
			else
				nm.notify(notificationId, notifyDetails);

			// 前台运行且不在直播时，广播推送信息给页面
			if(isForeground && !isInlive)
			{
				// Sent whether or not a notification was posted, so an open screen still learns of
				// type-2000 events. The shared bundle is reused, so the broadcast carries the UID
				// and type under both the plain and the push_ keys.
				Intent it  = new Intent("pushReceiver");
				bundle.putString("push_dev_uid",dev_uid);
				bundle.putString("push_dev_alert",alert);
				bundle.putString("push_event_type",event_type);
				bundle.putString("push_sound",sound);
				it.putExtras(bundle);
				context.sendBroadcast(it);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Works like showNotificationDvr, but any live stream of the matching camera cuts the alert to
	 * lights only, with no channel check. The large icon is ic_launcher.
	 */
	public static void showNotificationCam(Context context, String dev_uid, String alert, String event_type, double serialNum)
	{
		if(RECENT_NOTIFY_IDS.contains(serialNum))
		{
			RECENT_NOTIFY_IDS.remove(serialNum);
			return;
		}
		RECENT_NOTIFY_IDS.add(serialNum);
		try
		{
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// 生成点击通知，pendingIntent
			int notificationId = (int) System.currentTimeMillis();
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", dev_uid);
			bundle.putString("event_type", event_type);
			Intent notificationIntent = new Intent(context, NewMultiViewActivity.class);
			notificationIntent.putExtras(bundle);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent piMain = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			//		构造一个消息
			//创建通知对象
			Notification.Builder builder = new Notification.Builder(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String CHANNEL_ONE_ID = "PUSH_NOTIFY_ID";
				String CHANNEL_ONE_NAME = "PUSH_NOTIFY_NAME";
				NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
						CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
				nm.createNotificationChannel(notificationChannel);
				builder.setChannelId(CHANNEL_ONE_ID);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				builder.setColor(0xFF2A3548);
				builder.setSmallIcon(R.drawable.ic_launcher_s)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
			}
			else
			{
				builder.setSmallIcon(R.drawable.ic_launcher_s)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
			}

			builder.setContentIntent(piMain)
					.setTicker(alert)
					.setAutoCancel(true)
					.setContentTitle(context.getText(R.string.app_name))
					.setContentText(alert)
					.setFullScreenIntent(null, true);

			Notification notifyDetails = builder.build();
			notifyDetails.defaults = Notification.DEFAULT_ALL;

			for(MyCamera camera : NewMultiViewActivity.CameraList)
			{
				Debug_Log.d(LOG_TAG, "uid = " + camera.mUID + " camera.bIsInLive = " + camera.bIsInLive);

				if(camera.mUID.equalsIgnoreCase(dev_uid))
				{
					if(camera.bIsInLive) {
						notifyDetails.defaults = Notification.DEFAULT_LIGHTS ;

					}
					break;
				}
			}

			nm.notify(notificationId, notifyDetails);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Compares the package of the top activity in the most recent task with this app's package. A
	 * null context or an empty package name counts as background.
	 */
	public static boolean isForeground(Context context) {
		boolean isForeground;
		if (context != null) {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the top task is checked; with no task of this app it is in the background.
			List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
			if (runningTaskInfos.isEmpty()) return false;
			ComponentName currentComponent = runningTaskInfos.get(0).topActivity;
			String topPackageName = currentComponent.getPackageName();
			if (TextUtils.isEmpty(topPackageName) || !topPackageName.equals(context.getPackageName())) {
				isForeground = false;
			} else {
				isForeground = true;
			}
		} else {
			isForeground = false;
		}

		return isForeground;
	}

	/**
	 * Returns the dev_type of the row whose dev_uid matches, ignoring case, or 0 when none does.
	 * The LIMIT placed in orderBy means only the first 16 rows by _id are scanned, so a device
	 * beyond them also gives 0.
	 */
	public static int getDevType(Context context,String dev_uid){
		DatabaseManager mg = new DatabaseManager(context);
    	SQLiteDatabase db = mg.getReadableDatabase();
    	String[] columns = new String[] 
    			{ "_id", "dev_nickname", "dev_uid", "dev_name",
    		      "dev_pwd", "view_acc", "view_pwd", "event_notification", 
    		      "camera_channel", "snapshot", "ask_format_sdcard", "audioformat", "dev_type", "debug_mode", "notification_mode"};
    	String selection = null;
    	String[] selectionArgs = null;
    	String groupBy = null;
    	String having = null;
    	String orderBy = "_id LIMIT 16";
    	Cursor cursor = db.query("device", columns, selection, selectionArgs, groupBy, having, orderBy);
    	int dev_type = 0;
    	while(cursor.moveToNext())
    	{
    	   
    	    // Indexes follow the columns array: 2 is dev_uid and 12 is dev_type, so reordering
    	    // that array changes what is read.
    	    if (dev_uid.equalsIgnoreCase(cursor.getString(2)))
    	    {
    	    	dev_type = cursor.getInt(12);
    	        break;
    	    }
    	}
    	// Both cursor and database are closed before returning, since each call opens its own
    	// DatabaseManager.
    	cursor.close();
    	db.close();
    	
    	return dev_type;
    }


	 /**
	  * True when any of the first 16 rows by _id has a dev_uid equal to the argument, ignoring
	  * case, using the same 16-row limit as getDevType.
	  */
	 public static boolean isUIDExist(Context context,String dev_uid){
	    	DatabaseManager mg = new DatabaseManager(context);
	    	SQLiteDatabase db = mg.getReadableDatabase();
	    	String[] columns = new String[] 
	    			{ "_id", "dev_nickname", "dev_uid", "dev_name",
	    		      "dev_pwd", "view_acc", "view_pwd", "event_notification", 
	    		      "camera_channel", "snapshot", "ask_format_sdcard"};
	    	String selection = null;
	    	String[] selectionArgs = null;
	    	String groupBy = null;
	    	String having = null;
	    	String orderBy = "_id LIMIT 16";
	    	Cursor cursor = db.query("device", columns, selection, selectionArgs, groupBy, having, orderBy);
	    	 boolean isExist = false;
	    	while(cursor.moveToNext())
	    	{
	    	   
	    	    if (cursor.getString(2).equalsIgnoreCase(dev_uid))
	    	    {
	    	    	isExist = true;
	    	        break;
	    	    }
	    	}
	    	cursor.close();
	    	db.close();
	    	
	    	return isExist;
	    }

}
