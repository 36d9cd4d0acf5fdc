/*
 * Shows an incoming-call screen for a camera push event and either opens live view or closes.
 * initFromIntent reads the device identity and ringtone name from the intent extras and starts a
 * looping ringtone. It then finds the matching camera and device in InitCamActivity's shared
 * lists, shows a circular snapshot and reconnects the camera. Answering sends a call request and
 * waits 10 s for the call response, while declining or 30 s without action closes the screen.
 * Camera listener callbacks are repackaged as Messages for handler, so connStatus changes and UI
 * work run on the UI thread. bindViews must run before initFromIntent, because the latter writes
 * to bgImage and callText.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.kalay.camera.MyCamera;

import java.io.File;

// 模拟来电界面
public class PhoneCallActivity extends Activity implements IRegisterIOTCListener
{
	/**
	 * Filled from the intent extras in initFromIntent. connStatus is later rewritten by handler as
	 * connection messages arrive, and it decides whether answering forces a reconnect.
	 */
	private String devUid, devUuid, viewPwd = "", emptyText = "", connStatus = "", eventType = "", pushSound = "";
	/**
	 * Channel from the intent. receiveChannelInfo drops callbacks for any other channel, and the
	 * connected check in handler compares against it.
	 */
	private int cameraChannel = 0;
	
	TextView 				callText;			// 响铃信息
	private ImageButton 	ringOnButton,
							ringOffButton;		// 接/拒 响铃
	private RelativeLayout  loadingLayout;		// 启动等待
	private MyCamera        camera = null; 		// TUTK
	ImageView               bgImage;            // 头像
    private DeviceInfo 		device = null; 		// TUTK
    private boolean			ringing = false;	// 响铃标记
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.activity_call);
		
		// 半分钟无应答，接听程序自动关闭
		scheduleAutoFinish();
		
		// Views are bound first because initFromIntent sets the image and nickname on them.
		bindViews();
		initFromIntent();
	}
	
	private void scheduleAutoFinish() {
		// 30,000 ms. cancelFinishTimer removes it when the user answers, and onDestroy removes it
		// so it cannot close an activity that is already gone.
		handler.postDelayed(finishRunnable, 1000 * 30);
	}
	
	private void initFromIntent() {
		Bundle bundle = getIntent().getExtras();
		devUid		= bundle.getString("dev_uid");
		devUuid		= bundle.getString("dev_uuid");
		viewPwd		= bundle.getString("view_pwd");
		connStatus  = bundle.getString("conn_status");
		cameraChannel = bundle.getInt("camera_channel");
		eventType	= bundle.getString("event_type");
		pushSound	= bundle.getString("push_sound");
		
		// The ringtone starts before the camera lookup, so it plays even when no camera matches.
		// Answer, decline, timeout, a someone-responded reply or onDestroy stop it.
		playRingtone(pushSound);
		
		// Both UID and UUID must match, case-insensitively, and the first match wins. bIsOnCall
		// marks the shared camera object as busy with this call until rejectCall, onPause or
		// onDestroy clears it.
		for (final MyCamera mCamera : InitCamActivity.CameraList)
		{
			if (devUid.equalsIgnoreCase(mCamera.getUID()) && devUuid.equalsIgnoreCase(mCamera.getUUID()))
			{
				camera = mCamera;
				camera.bIsOnCall = true;
				Debug_Log.i("PhoneCallActivity", "==== myCamera.bIsInLive = true; ====");
				camera.registerIOTCListener(this);
				break;
			}
		}
		
		// The device record supplies the nickname, view account, password and channel index used
		// later, matched the same way as the camera.
		for (DeviceInfo dev : InitCamActivity.DeviceList)
		{
			if (devUid.equalsIgnoreCase(dev.UID) && devUuid.equalsIgnoreCase(dev.UUID))
			{
				device = dev;
				break;
			}
		}
		
		// 设备快照缩略图路径
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + device.UID + "/" + "Snapshot" + "/Snapshot.png");
		if (file.exists())
		{
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (bitmap != null)
			{
				Debug_Log.i("PhoneCallActivity", "mCamera3.iState.getState(ATTACH_IMAGE, bitmap);");
				bgImage.setVisibility(View.VISIBLE);
				bgImage.setImageBitmap(toCircle(bitmap));
			}
		}
		else
		{
			bgImage.setVisibility(View.VISIBLE);
			bgImage.setImageResource(R.drawable.ic_push_default_logo);
		}
		
		callText.setText(device.NickName);
		
		// Runs on every open, whatever conn_status the intent carried.
		reconnectCamera();
	}

	/**
	 * Rebuilds the session from scratch: disconnect, re-register, connect by UID, start channel 0
	 * with the device's view credentials, then ask for the audio-out format on channel 0. When no
	 * camera matched, it only logs.
	 */
	private void reconnectCamera()
	{
		if (null != camera)
		{
			Debug_Log.i("PhoneCallActivity", "==== myCamera != null ====");
			camera.registerIOTCListener(this);
			Debug_Log.i("PhoneCallActivity", "==== ! myCamera.isSessionConnected() ====");
			camera.disconnect();
			camera.unregisterIOTCListener(this);
			camera.registerIOTCListener(this);
			camera.connect(devUid);

			// Credentials come from the matched DeviceInfo, not from the view_pwd extra.
			camera.start(0, device.View_Account, device.View_Password);
			/**
			 * Set channel to get audio out format
			 */
			camera.commandGetAudioOutFormatWithChannel(0);
		}
		Debug_Log.i("PhoneCallActivity", "==== reconnect ====");
	}
	
	
	/**
	 * The loading overlay is hidden and the background image made invisible until initFromIntent
	 * decides what to show. Both buttons share one listener that switches on the view id.
	 */
	private void bindViews()
	{
		bgImage = (ImageView)findViewById(R.id.bg_callimage);
		callText = (TextView) findViewById(R.id.txt_call);
		ringOnButton = (ImageButton) findViewById(R.id.ibt_ringon);
		ringOffButton = (ImageButton) findViewById(R.id.ibt_ringoff);
		loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
		
		loadingLayout.setVisibility(View.GONE);
		bgImage.setVisibility(View.INVISIBLE);
		
		ringOnButton.setOnClickListener(buttonClickListener);
		ringOffButton.setOnClickListener(buttonClickListener);
	}
	
	/**
	 * Answer stops the ringtone, shows the loading overlay, reconnects unless already connected,
	 * swaps the 30 s auto-close for a 10 s answer timeout, then sends the call request. The reply
	 * arrives in handler as the call response type, which cancels the timeout.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ibt_ringon://接听
				ToneListActity.stopPlayRingtong();
				ringing = true;
				loadingLayout.setVisibility(View.VISIBLE);
				// The comparison is against the localized connected string. A null extra, or any
				// other text such as the connecting string, triggers reconnectCamera.
				if (null == connStatus || !connStatus.equalsIgnoreCase(getString(R.string.connstus_connected)))
				{
					reconnectCamera();
				}
				// The 30 s timer is removed before the 10 s one is posted, so from here on only
				// the answer timeout or a call response can close the screen.
				cancelFinishTimer();
				handler.postDelayed(timeoutRunnable, 1000 * 10);
				camera.commandCallReq();
				break;
			case R.id.ibt_ringoff://拒绝
				ToneListActity.stopPlayRingtong();
				rejectCall();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Names compared case-insensitively with the push_sound extra to choose a bundled raw
	 * resource.
	 */
	Uri ringtoneUri;
	private String dinglingRingFile = "dingling.mp3";
	private String ring01File = "ring01.mp3";
	private String ring02File = "ring02.mp3";
	private String ring03File = "ring03.wav";
	/**
	 * Maps the pushed sound name to a raw resource and builds an android.resource URI from the
	 * package name and resource id. An unrecognized name, e.g. "chime.mp3", falls back to
	 * dingling. The URI is kept in ringtoneUri and passed to the shared looping player.
	 */
	private void playRingtone(String pushSound) 
	{
		if (pushSound.equalsIgnoreCase(dinglingRingFile)) 
		{
			ringtoneUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.dingling);
		}
		else if (pushSound.equalsIgnoreCase(ring01File))
		{
			ringtoneUri = Uri.parse("android.resource://" +getApplicationContext().getPackageName() + "/" + R.raw.ring_01);
		}
		else if (pushSound.equalsIgnoreCase(ring02File))
		{
			ringtoneUri = Uri.parse("android.resource://" +getApplicationContext().getPackageName() + "/" + R.raw.ring_02);
		}
		else if (pushSound.equalsIgnoreCase(ring03File))
		{
			ringtoneUri = Uri.parse("android.resource://" +getApplicationContext().getPackageName() + "/" + R.raw.ring_03);
		}
		else 
		{
			ringtoneUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.dingling);
		}
		
		ToneListActity.playRingtoneLoop(this, ringtoneUri);
	}
	
	/**
	 * Produces a 600x600 circular image. The input is scaled to 600x600 without keeping its aspect
	 * ratio. A filled circle of radius 300 centred at (300,300) is drawn on a transparent
	 * ARGB_8888 bitmap. The snapshot is then drawn with SRC_IN, so only pixels inside the circle
	 * remain and the corners stay transparent.
	 */
	private Bitmap toCircle(Bitmap bitmap)
    {
        Bitmap scale = Bitmap.createScaledBitmap(bitmap, 600, 600, true);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap output = Bitmap.createBitmap(600,600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawCircle(300,300, 300, paint);


        // reset also clears the anti-alias flag, so the bitmap is drawn with a plain paint
        // carrying only the transfer mode.
        paint.reset();

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scale, 0, 0, paint);

        return output;
    }
	
	/**
	 * Hands off to LiveViewActivity with the device's identity, credentials and channel index from
	 * the device record, plus isAnswer=true. isAutoRunLive is set before the start, and this
	 * screen finishes so Back does not return to it.
	 */
	private void startLiveView()
	{
		Bundle bundle = new Bundle();
        Intent intent = new Intent();
        bundle.putString("dev_uid", device.UID);
        bundle.putString("dev_uuid", device.UUID);
        bundle.putString("dev_nickname", device.NickName);
        bundle.putString("conn_status", connStatus);
        bundle.putString("view_acc", device.View_Account);
        bundle.putString("view_pwd", device.View_Password);
        bundle.putInt("camera_channel", device.ChannelIndex);
        bundle.putString("event_type", eventType);
        bundle.putBoolean("isAnswer", true);
        NewMultiViewActivity.isAutoRunLive = true;
        Debug_Log.d("jordanTPNS", "startActivity TO LiveViewActivity dev_uid = " + device.UID + " event_type = " + eventType);
        intent.putExtras(bundle);
        intent.setClass(PhoneCallActivity.this, LiveViewActivity.class);
        startActivity(intent);
        finish();
	}
	
	/**
	 * Clears the camera's on-call flag and the shared s_cmd700_in_liveview flag, reports RESULT_OK
	 * to any caller and closes. No command is sent to the camera.
	 */
	private void rejectCall()
	{
		if (null != camera)
		{
			camera.bIsOnCall = false;
			InitCamActivity.s_cmd700_in_liveview = false;
		}
		setResult(Activity.RESULT_OK, new Intent());
        finish();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Drops the on-call flag whenever this screen leaves the foreground, e.g. when
		// startLiveView opens live view.
		camera.bIsOnCall = false;
	}
	
	@Override
	protected void onDestroy()
	{	
		// Stops the ringtone and removes both pending runnables so neither fires after
		// destruction. Unregistering the listener stops further messages from being posted to
		// handler.
		ToneListActity.stopPlayRingtong();
		cancelFinishTimer();
		cancelTimeoutTimer();
		
		if (camera != null)
		{
			camera.bIsOnCall = false;
			camera.unregisterIOTCListener(this);
		}
		super.onDestroy();
	}
	
	@Override
	public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean isIFrame) {

	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int size, int frmNo, byte[] frmInfo, boolean isIFrame, int codecId) {

	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		// Only this camera's session result codes are forwarded. The bundle is empty, so handler
		// reads avChannel as 0 and data as null.
		Debug_Log.i("PhoneCallActivity", "==== receiveSessionInfo ==== stat = " + resultCode);
		
		if (this.camera == camera)
		{
			Bundle bundle = new Bundle();
			Message message = handler.obtainMessage();
			message.what = resultCode;
			message.setData(bundle);
			handler.sendMessage(message);
		}
		
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		Debug_Log.i("PhoneCallActivity", "==== receiveChannelInfo ==== chanel = " + avChannel);
		// Channel states are forwarded only for this camera and the configured channel, with the
		// channel carried in the bundle.
		if (camera == this.camera && avChannel == this.cameraChannel)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			Message message = handler.obtainMessage();
			message.what = resultCode;
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	@Override
	public void debugSessionInfo(Camera camera, int infoNumber) {

	}

	@Override
	public void debugChannelInfo(Camera camera, int avChannel, int infoNumber) {

	}

	@Override
	public void debugIOCtrlData(Camera camera, int avChannel, int ioType, int result, byte[] data) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Every IO-control message from this camera is forwarded with its channel and payload.
		// message.what becomes the IO type and shares one switch in handler with the connection
		// state codes.
		Debug_Log.i("PhoneCallActivity", "==== receiveIOCtrlData ==== type = " + avIOCtrlMsgType);
		if (this.camera == camera)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			bundle.putByteArray("data", data);
			Message message = handler.obtainMessage();
			message.what = avIOCtrlMsgType;
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	
	/**
	 * Single dispatch point on the UI thread for session states, channel states and IO-control
	 * types, all keyed by msg.what. A missing bundle key gives channel 0 and null bytes.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			int channel = bundle.getInt("avChannel");
			byte[] bytes = bundle.getByteArray("data");
			
			switch (msg.what)
			{
			case 1:// CONNECTION_STATE_CONNECTING
				Debug_Log.i("PhoneCallActivity", "==== CONNECTION_STATE_CONNECTING run ==== ");
				// Sets connecting only while the session or the configured channel is not yet up,
				// so a late connecting callback cannot overwrite a connected status.
				if (!camera.isSessionConnected() || !camera.isChannelConnected(cameraChannel))
				{
					connStatus = getText(R.string.connstus_connecting).toString();
				}
				break;
			case 8:// CONNECTION_STATE_CONNECT_FAILED
				Debug_Log.i("PhoneCallActivity", "==== CONNECTION_STATE_CONNECT_FAILED run ==== ");
				connStatus = getText(R.string.connstus_disconnect).toString();
				break;
			case 2:// CONNECTION_STATE_CONNECTED
				Debug_Log.i("PhoneCallActivity", "==== CONNECTION_STATE_CONNECTED run ==== ");
				// Requires the session up, the message's channel equal to cameraChannel, and that
				// channel connected. A session-level message has channel 0, so it only counts when
				// cameraChannel is 0.
				if (camera.isSessionConnected() && channel == cameraChannel && camera.isChannelConnected(cameraChannel))
				{
					connStatus = getText(R.string.connstus_connected).toString();
				}
				break;
			case 3:// CONNECTION_STATE_DISCONNECTED
				Debug_Log.i("PhoneCallActivity", "==== CONNECTION_STATE_DISCONNECTED run ==== ");
				connStatus = getText(R.string.connstus_disconnect).toString();
				break;
			case 4:// CONNECTION_STATE_UNKNOWN_DEVICE
				Debug_Log.i("PhoneCallActivity", "==== CONNECTION_STATE_UNKNOWN_DEVICE run ==== ");
				connStatus = getText(R.string.connstus_disconnect).toString();
				break;
			case 6:// CONNECTION_STATE_TIMEOUT
				Debug_Log.i("PhoneCallActivity", "==== CONNECTION_STATE_TIMEOUT run ==== ");
				connStatus = getText(R.string.connstus_disconnect).toString();
			break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_CALL_RESP:// 门铃呼叫应答
                // The answer timeout is removed first. Payload byte 1 is the call state: 1 closes
                // the screen with a toast, and any other value goes on to live view.
                cancelTimeoutTimer();
                byte state = bytes[1];
                Log.i("PhoneCallActivity", "--接听门铃呼叫--" + state);
                if (state == 1)//有人响应了
                {
                    Toast.makeText(PhoneCallActivity.this, getText(R.string.txt_SomeoneResponded).toString(), Toast.LENGTH_SHORT).show();
                    ToneListActity.stopPlayRingtong();
                    PhoneCallActivity.this.finish();
                }
                else
                {
                	startLiveView();
                }
            break;
			default:
				break;
			}
		}
	};
	
	@Override
    public void retStartChannel(Camera camera, int avChannel, int avRet) {

    }

    @Override
    public void retStartListen(Camera camera, int avChannel, Boolean ok) {

    }
	
	
    
  //响铃30秒后自动关闭该程序
  	private Runnable finishRunnable = new Runnable() {
  		@Override
  		public void run() {
  			// Auto-close path when nobody acts within 30 s, using the mainfadein and splashfadeout
  			// animations.
  			PhoneCallActivity.this.finish();
  			overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
  		}
  	};
  	
  	//无应答
  	private Runnable timeoutRunnable = new Runnable() {
  		@Override
  		public void run() {
  			// Fires 10 s after answering if no call response arrived. It resets ringing, hides the
  			// overlay, shows a timeout toast, stops the ringtone and closes.
  			ringing = false;
  			loadingLayout.setVisibility(View.GONE);
  			Toast.makeText(PhoneCallActivity.this, getText(R.string.txtTimeout).toString(), Toast.LENGTH_SHORT).show();
  			ToneListActity.stopPlayRingtong();
  			PhoneCallActivity.this.finish();
  		}
  	};
  	
  	/**
  	 * removeCallbacks does nothing when the runnable is not queued, so both cancel helpers can be
  	 * called from any path, including onDestroy.
  	 */
  	private void cancelFinishTimer() {
  		if (finishRunnable != null) {
  			handler.removeCallbacks(finishRunnable);
  		}
  	}
  	
  	private void cancelTimeoutTimer(){
        if(timeoutRunnable != null){
            handler.removeCallbacks(timeoutRunnable);
        }
    }
}
