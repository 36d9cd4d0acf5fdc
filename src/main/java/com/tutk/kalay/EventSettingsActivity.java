/*
 * Looks up the device from the dev_uid and dev_uuid extras in InitCamActivity.CameraList,
 * registers for its replies and asks for its motion-detection setting, showing loading with a
 * 20-second timeout. Either reply type is reduced to a percent, and showSensitivity maps that
 * percent to a list position and text and enables the row. The row passes the current position to
 * SensitivityActivity, whose result updates the text and sets changed. The back key then reports
 * changed to the caller as the result code.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

/**
 * Event settings of one device: its motion-detection sensitivity (replies 807/1057 to
 * commandGetMotionDetect). The row opens SensitivityActivity; the screen returns RESULT_OK when the
 * sensitivity was changed there.
 */
public class EventSettingsActivity extends Activity implements IRegisterIOTCListener {
	private MyCamera camera;
	private String devUuid = "";
	private String devUid = "";
	private String[] options;
	/** List position in motion_detection_ignore (0..3 = 25/50/75/100 %), -1 = off or unknown. */
	private int sensPosition = -1;
	/**
	 * This is set by any OK result from SensitivityActivity, even one that keeps the same
	 * position, and it decides the result the back key reports.
	 */
	private boolean changed = false;

	private RelativeLayout loadingLayout;
	private LinearLayout sensLayout;
	private TextView sensText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.titlebar);
		TextView tv = (TextView) findViewById(R.id.bar_text);
		tv.setText(getText(R.string.title_event_settings));
		setContentView(R.layout.event_settings);
		loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
		sensLayout = (LinearLayout) findViewById(R.id.layoutSens);
		sensText = (TextView) findViewById(R.id.tvSens);
		options = getResources().getStringArray(R.array.motion_detection_ignore);

		Bundle bn = getIntent().getExtras();
		devUid = bn.getString("dev_uid");
		devUuid = bn.getString("dev_uuid");
		for (MyCamera tmp : InitCamActivity.CameraList) {
			if (devUuid.equalsIgnoreCase(tmp.getUUID()) && devUid.equalsIgnoreCase(tmp.getUID())) {
				camera = tmp;
				camera.registerIOTCListener(this);
				break;
			}
		}

		sensLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EventSettingsActivity.this, SensitivityActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("dev_uid", devUid);
				bundle.putString("dev_uuid", devUuid);
				bundle.putInt("sens", sensPosition);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
			}
		});

		// The row opens once the device has told its setting.
		sensLayout.setEnabled(false);
		// Loading shows only when a camera was found. Without a camera, the row stays disabled
		// because no reply can ever enable it.
		loadingLayout.setVisibility(View.GONE);
		if (camera != null) {
			loadingLayout.setVisibility(View.VISIBLE);
			// The timeout is armed before the request, so an immediate reply can still cancel it.
			handler.postDelayed(timeoutRunnable, 20000);
			camera.commandGetMotionDetect();
		}
	}

	/**
	 * This hides loading and shows an OK dialog. The row stays disabled, so the setting cannot be
	 * opened after a timeout.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			loadingLayout.setVisibility(View.GONE);
			Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(EventSettingsActivity.this,
					getText(R.string.txtTimeout).toString(), getText(R.string.ok).toString());
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			dialog.show();
		}
	};

	/** Shows a sensitivity in percent: 0 is off, 1..25 the first option, ... 76..100 the fourth. */
	private void showSensitivity(int percent) {
		// Any motion-detection reply cancels the timeout, so a timely reply keeps the dialog from
		// showing.
		handler.removeCallbacks(timeoutRunnable);
		loadingLayout.setVisibility(View.GONE);
		if (percent <= 0) {
			sensPosition = -1;
			sensText.setText(getText(R.string.txtOff));
		} else {
			// Example: 50 gives 49/25 = 1, the second option, and 100 gives 99/25 = 3. A value
			// above 100, such as 150, gives 149/25 = 5, which Math.min caps to the last index.
			sensPosition = Math.min(options.length - 1, (percent - 1) / 25);
			sensText.setText(options[sensPosition]);
		}
		sensLayout.setEnabled(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If the extra is missing, the old position is kept. A position out of range leaves the
		// text unchanged but still marks the screen as changed.
		if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
			sensPosition = data.getIntExtra("sens", sensPosition);
			if (sensPosition >= 0 && sensPosition < options.length) {
				sensText.setText(options[sensPosition]);
			}
			changed = true;
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
		if (this.camera == camera) {
			Bundle bd = new Bundle();
			bd.putInt("sessionChannel", sessionChannel);
			bd.putByteArray("data", data);
			Message msg = handler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bd);
			handler.sendMessage(msg);
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");

			switch (msg.what) {
			case 807: // motion detection reply: int@4 sensitivity in percent
				// This reads bytes 4..7 little-endian, so the reply must be at least 8 bytes long.
				showSensitivity(Packet.byteArrayToInt_Little(data, 4));
				break;
			case 1057: // motion detection reply: bytes 4..7 parameters, int@8 sensitivity in percent
				// This reads bytes 8..11 little-endian, so this reply must be at least 12 bytes
				// long.
				showSensitivity(Packet.byteArrayToInt_Little(data, 8));
				break;
			default:
				break;
			}
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The result is set before finish so that the caller receives it. RESULT_OK means
			// SensitivityActivity returned a choice at least once.
			setResult(changed ? RESULT_OK : RESULT_CANCELED);
			finish();
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		// This cancels a pending timeout dialog and stops replies from reaching handler once the
		// screen is gone.
		handler.removeCallbacks(timeoutRunnable);
		if (camera != null) {
			camera.unregisterIOTCListener(this);
		}
		super.onDestroy();
	}

	/**
	 * This screen does not use the remaining listener callbacks.
	 */
	@Override
	public void receiveFrameData(Camera camera, int sessionChannel, int bit, int arg1, boolean isKeyFrame) {
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int sessionChannel, byte[] buf, int arg0, int arg1, byte[] arg2, boolean arg3, int arg4) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {
	}

	@Override
	public void retStartChannel(Camera camera, int sessionChannel, int resultCode) {
	}

	@Override
	public void retStartListen(Camera camera, int sessionChannel, Boolean resultCode) {
	}

	@Override
	public void debugSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void debugChannelInfo(Camera camera, int sessionChannel, int resultCode) {
	}

	@Override
	public void debugIOCtrlData(Camera camera, int sessionChannel, int resultCode, int arg2, byte[] data) {
	}
}
