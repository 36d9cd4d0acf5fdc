/*
 * Lists the access points EditDeviceActivity collected and check-marks the one named by the
 * "wifi_ssid" extra. Picking one opens a password dialog. OK sends the set-Wi-Fi request, shows
 * the loading layer and arms a timeout. Camera replies arrive through the listener on another
 * thread and reach handler as messages. waitingResponse ties the steps together: it blocks new
 * picks while a request is out, and a reply that comes after the timeout, or with no request sent,
 * counts for nothing.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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

import java.util.List;

/**
 * Access points the camera of EditDeviceActivity reported (its static m_wifiList, reply 833). A
 * pick asks for the password and sends both to EditDeviceActivity.mCamera with the set-Wi-Fi
 * request; once the camera accepts, the SSID is returned as "ssid".
 */
public class ChooseWifiActivity extends Activity implements IRegisterIOTCListener {
	/**
	 * Borrowed from EditDeviceActivity; when it is null, list clicks do nothing.
	 */
	private MyCamera camera;
	/**
	 * The list object EditDeviceActivity holds; the adapter reads it on every call.
	 */
	private List<AVIOCTRLDEFs.SWifiAp> wifiList;
	private ListView listView;
	/**
	 * SSID to check-mark; null marks none.
	 */
	private String currentSsid;
	/**
	 * SSID of the request in flight, returned to the caller on success.
	 */
	private String pendingSsid;

	/**
	 * True from sending a request until its reply, the timeout or onDestroy. It is written and
	 * read only on the main thread.
	 */
	private boolean waitingResponse = false;
	private RelativeLayout loadingLayout;

	/** Fires 20 s after a request with no reply; a late reply is then ignored. */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			waitingResponse = false;
			loadingLayout.setVisibility(View.GONE);

			Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(ChooseWifiActivity.this,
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
		tv.setText(getText(R.string.title_choose_wifi));
		// The time-zone layout is reused: lvTimeZone holds the access points, and layout_loading
		// covers them while a request is out.
		setContentView(R.layout.time_zone_settings);
		loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
		loadingLayout.setVisibility(View.GONE);

		Bundle bn = getIntent().getExtras();
		currentSsid = bn != null ? bn.getString("wifi_ssid") : null;
		wifiList = EditDeviceActivity.m_wifiList;
		camera = EditDeviceActivity.mCamera;
		if (camera != null) {
			// Registered here and unregistered on success and in onDestroy.
			camera.registerIOTCListener(this);
		}

		listView = (ListView) findViewById(R.id.lvTimeZone);
		listView.setAdapter(new WifiAdapter(this));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A second pick is ignored while a request is waiting.
				if (!waitingResponse && camera != null) {
					showPasswordDialog(wifiList.get(position));
				}
			}
		});
	}

	private void showPasswordDialog(final AVIOCTRLDEFs.SWifiAp ap) {
		// This string is what the dialog shows and what the caller gets back; the request itself
		// carries ap.ssid's raw bytes.
		final String ssid = EditDeviceActivity.getString(ap.ssid);
		final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.HoloAlertDialog)).create();
		dialog.setIcon(android.R.drawable.ic_menu_more);
		dialog.setTitle(ssid);
		View layout = dialog.getLayoutInflater().inflate(R.layout.modify_dev_password, null);
		dialog.setView(layout);
		TextView txt_titiletip = (TextView) layout.findViewById(R.id.txt_titiletip);
		txt_titiletip.setText(getText(R.string.txt_input_password));
		final EditText edtText = (EditText) layout.findViewById(R.id.edtText);
		Button btnOK = (Button) layout.findViewById(R.id.btnOK);
		Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An open network takes an empty password.
				byte[] password = edtText.getText().toString().getBytes();
				// getBytes uses the platform's default charset for the password.
				dialog.dismiss();

				loadingLayout.setVisibility(View.VISIBLE);
				waitingResponse = true;
				// Removing any earlier timeout first leaves exactly one pending, due 20 s after
				// this send.
				cancelTimeout();
				handler.postDelayed(timeoutRunnable, 20000);
				// Stored before sending, because the success reply reads it.
				pendingSsid = ssid;
				// Mode and encryption type are copied from the scanned entry, so only the password
				// comes from the user.
				camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ,
						AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ap.ssid, password, ap.mode, ap.enctype));
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel sends nothing and leaves waitingResponse unchanged.
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
		// Calls come from the camera's thread. The reply is copied into a message so handler deals
		// with it on the main thread, and replies from other cameras are dropped.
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

	/**
	 * Built while the activity is constructed on the main thread, so its messages and the timeout
	 * run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");

			switch (msg.what) {
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP: {
				// A reply with no request waiting, including one after the timeout fired, is
				// ignored.
				if (!waitingResponse) break;
				cancelTimeout();
				waitingResponse = false;
				loadingLayout.setVisibility(View.GONE);
				// int@0 result (0 = accepted).
				int result = Packet.byteArrayToInt_Little(data, 0);
				Debug_Log.i("ChooseWifiActivity", "==== IOTYPE_USER_IPCAM_SETWIFI_RESP ==== result =" + result);
				// On success, the listener is removed so no later reply reaches the closing
				// screen. setResult precedes finish so the caller receives "ssid". On failure the
				// screen stays, and the user may pick again.
				if (result == 0) {
					camera.unregisterIOTCListener(ChooseWifiActivity.this);
					Intent intent = new Intent();
					intent.putExtra("ssid", pendingSsid);
					setResult(RESULT_OK, intent);
					ChooseWifiActivity.this.finish();
					Toast.makeText(ChooseWifiActivity.this, getText(R.string.tips_edit_camera_success).toString(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ChooseWifiActivity.this, getText(R.string.tips_edit_camera_fail).toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Every call reads wifiList, so the rows follow the list's current contents.
	 */
	public class WifiAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public WifiAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return wifiList.size();
		}

		public Object getItem(int arg0) {
			return wifiList.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; only the name and the check mark are rewritten.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_settings_wifi, null);
			}
			TextView name = (TextView) convertView.findViewById(R.id.txtName);
			ImageView imgCheck = (ImageView) convertView.findViewById(R.id.imgRight);
			String ssid = EditDeviceActivity.getString(wifiList.get(position).ssid);
			name.setText(ssid);
			// A null currentSsid never equals a row's SSID, so no check shows.
			imgCheck.setVisibility(ssid.equals(currentSsid) ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}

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

	/**
	 * Does nothing when no timeout is pending.
	 */
	private void cancelTimeout() {
		handler.removeCallbacks(timeoutRunnable);
	}

	@Override
	protected void onDestroy() {
		// The timeout is removed so its dialog never opens over a destroyed activity, and the
		// listener is removed so the camera stops calling in.
		waitingResponse = false;
		cancelTimeout();
		if (camera != null) {
			camera.unregisterIOTCListener(this);
		}
		super.onDestroy();
	}

	/**
	 * The remaining callbacks exist for the interface; this screen acts on IO-control replies
	 * only.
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
