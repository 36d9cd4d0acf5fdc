/*
 * Shows the recording modes as a checked list and sends one set-record request per tap. The
 * request goes to the MyCamera shared through InitCamActivity, found by UUID and UID. The row
 * index is both the mode sent and the value returned, so the order of the string array must follow
 * the device's mode numbers. waitingResponse, pendingMode and a 20 s timeout tie each tap to its
 * reply. The handler, created on the main thread, clears the wait and either finishes with the
 * result or shows a failure toast.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

/**
 * Recording mode of one device: the modes of recording_mode_doorphone (doorbell) or
 * recording_mode_cam, the current "mode" checked. A pick is sent with the set-record request and,
 * once the device accepts it, returned as "mode".
 */
public class SetRecModeActivity extends Activity implements IRegisterIOTCListener {
	private MyCamera camera;
	private DeviceInfo deviceInfo;
	private ListView listView;
	private String[] modes;
	/**
	 * An index into modes, used only for the check mark and to skip taps on the current mode. It
	 * is never updated here, because success finishes the screen.
	 */
	private int selectedMode;

	/**
	 * Allows only one request at a time. Taps are ignored while it is true.
	 */
	private boolean waitingResponse = false;
	private RelativeLayout loadingLayout;

	/**
	 * The reply carries only channel and result, so the mode that was sent is remembered here and
	 * returned on success.
	 */
	private int pendingMode = -1;

	/** Fires 20 s after a request with no reply; a late reply is then ignored. */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			waitingResponse = false;
			// selectedMode is left as it was, so the same row can be tapped again after a timeout.
			loadingLayout.setVisibility(View.GONE);

			Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(SetRecModeActivity.this,
					getText(R.string.txtTimeout).toString(), getText(R.string.ok).toString());
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			dialog.show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.titlebar);
		TextView tv = (TextView) findViewById(R.id.bar_text);
		tv.setText(getText(R.string.title_rec_mode));
		setContentView(R.layout.time_zone_settings);
		loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
		loadingLayout.setVisibility(View.GONE);
		String uuid = getIntent().getStringExtra("dev_uuid");
		String uid = getIntent().getStringExtra("dev_uid");
		// -1 (mode not read from the device yet) checks no row.
		selectedMode = getIntent().getIntExtra("mode", -1);
		for (MyCamera tmp : InitCamActivity.CameraList) {
			if (uuid.equalsIgnoreCase(tmp.getUUID()) && uid.equalsIgnoreCase(tmp.getUID())) {
				camera = tmp;
				camera.registerIOTCListener(this);
				break;
			}
		}
		for (DeviceInfo tmp : InitCamActivity.DeviceList) {
			if (uuid.equalsIgnoreCase(tmp.UUID) && uid.equalsIgnoreCase(tmp.UID)) {
				deviceInfo = tmp;
				break;
			}
		}
		// Same choice as EditDeviceActivity, so the returned index names the same mode there.
		if (deviceInfo != null && deviceInfo.Type == 1) {
			modes = getResources().getStringArray(R.array.recording_mode_doorphone);
		} else {
			modes = getResources().getStringArray(R.array.recording_mode_cam);
		}
		listView = (ListView) this.findViewById(R.id.lvTimeZone);
		final ModeAdapter adapter = new ModeAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The current mode, a tap while a request is out, or no camera send nothing.
				if (position != selectedMode && !waitingResponse && camera != null) {
					loadingLayout.setVisibility(View.VISIBLE);
					waitingResponse = true;
					// Clears any leftover timeout so exactly one is pending for this request.
					cancelTimeout();
					handler.postDelayed(timeoutRunnable, 20000);
					pendingMode = position;
					// The request goes on channel 0 with the row index as the mode; for example,
					// tapping the third row sends 2.
					camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETRECORD_REQ,
							AVIOCTRLDEFs.SMsgAVIoctrlSetRecordReq.parseContent(0, position));
				}
			}
		});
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
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETRECORD_RESP: {
				// Replies after a timeout, or when no request is out, are ignored.
				if (!waitingResponse) break;
				cancelTimeout();
				waitingResponse = false;
				loadingLayout.setVisibility(View.GONE);
				// int@0 channel, int@4 result (0 = accepted).
				int result = Packet.byteArrayToInt_Little(data, 4);
				Debug_Log.i("SetRecModeActivity", "==== IOTYPE_USER_IPCAM_SETRECORD_RESP ==== result =" + result);
				if (result == 0) {
					camera.unregisterIOTCListener(SetRecModeActivity.this);
					Intent intent = new Intent();
					// pendingMode is returned rather than selectedMode, which still holds the mode
					// from before the tap.
					intent.putExtra("mode", pendingMode);
					setResult(RESULT_OK, intent);
					SetRecModeActivity.this.finish();
					Toast.makeText(SetRecModeActivity.this, getText(R.string.tips_edit_camera_success).toString(), Toast.LENGTH_SHORT).show();
				} else {
					// The screen stays open and the check mark stays on the previous mode, so
					// another tap can retry.
					Toast.makeText(SetRecModeActivity.this, getText(R.string.tips_edit_camera_fail).toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	public class ModeAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public ModeAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// There is one row per string in the array chosen in onCreate.
			return modes.length;
		}

		public Object getItem(int arg0) {
			return modes[arg0];
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_settings_wifi, null);
			}
			TextView name = (TextView) convertView.findViewById(R.id.txtName);
			ImageView imgCheck = (ImageView) convertView.findViewById(R.id.imgRight);
			name.setText(modes[position]);
			// Only the row equal to selectedMode is checked; with -1 no row is checked.
			imgCheck.setVisibility(position == selectedMode ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}

	/**
	 * The Back key only finishes the screen; any request still out is dropped when onDestroy
	 * clears the wait and removes the timeout.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Finishing without setResult gives the caller RESULT_CANCELED.
			finish();
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	private void cancelTimeout() {
		handler.removeCallbacks(timeoutRunnable);
	}

	@Override
	protected void onDestroy() {
		waitingResponse = false;
		// Removes a pending timeout so it cannot show a dialog on a finished screen, then stops
		// the shared camera from calling this activity.
		cancelTimeout();
		if (camera != null) {
			camera.unregisterIOTCListener(this);
		}
		super.onDestroy();
	}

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
