/*
 * Finds the camera picked by the dev_uuid and dev_uid extras in InitCamActivity.CameraList,
 * registers for its replies, asks it for device info and fills four text rows from the reply. The
 * listener callback forwards each reply as a message to a Handler, keyed by message type, and only
 * type 817 is decoded there. A 10-second timeout runnable shows a dialog unless a full reply
 * removes it first. onDestroy cancels that runnable and unregisters the listener, so the order is
 * register, request, then unregister.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

/**
 * Device information of one camera from reply 817 to commandGetDeviceInfo(): model (16 bytes,
 * NUL-terminated, @0), firmware version (int@32, one byte per dotted part, high byte first), total
 * and free storage in MB (int@40, int@44; -1 or 0 total = no card).
 */
public class DeviceInfoActivity extends Activity implements IRegisterIOTCListener {
	private MyCamera camera;
	private RelativeLayout loadingLayout;
	private TextView modelText;
	private TextView versionText;
	private TextView totalText;
	private TextView freeText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.titlebar);
		TextView tv = (TextView) findViewById(R.id.bar_text);
		tv.setText(getText(R.string.title_device_info));
		setContentView(R.layout.device_info);
		loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
		modelText = (TextView) findViewById(R.id.txtDevModel);
		versionText = (TextView) findViewById(R.id.txtDevVersion);
		totalText = (TextView) findViewById(R.id.txtDevTotal);
		freeText = (TextView) findViewById(R.id.txtDevFree);

		String uuid = getIntent().getStringExtra("dev_uuid");
		String uid = getIntent().getStringExtra("dev_uid");
		// Both UUID and UID must match, case-insensitively, and the first match wins. If nothing
		// matches, camera stays null and no request is ever sent.
		for (MyCamera tmp : InitCamActivity.CameraList) {
			if (uuid.equalsIgnoreCase(tmp.getUUID()) && uid.equalsIgnoreCase(tmp.getUID())) {
				camera = tmp;
				camera.registerIOTCListener(this);
				break;
			}
		}

		// Loading is hidden first and shown only when a camera was found, so an unknown device
		// never shows a spinner that no reply could clear.
		loadingLayout.setVisibility(View.GONE);
		if (camera != null) {
			loadingLayout.setVisibility(View.VISIBLE);
			// The timeout is armed before the request, so even an immediate reply finds a runnable
			// to remove.
			handler.postDelayed(timeoutRunnable, 10000);
			camera.commandGetDeviceInfo();
		}
	}

	/**
	 * This runs through handler when no usable 817 reply came within 10 s. It only hides loading
	 * and shows an OK dialog; the request is not sent again.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			loadingLayout.setVisibility(View.GONE);
			Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(DeviceInfoActivity.this,
					getText(R.string.txtTimeout).toString(), getText(R.string.ok).toString());
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			dialog.show();
		}
	};

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
		// This reference comparison forwards replies only from this screen's own camera object.
		if (this.camera == camera) {
			Bundle bd = new Bundle();
			bd.putInt("sessionChannel", sessionChannel);
			bd.putByteArray("data", data);
			// The message type becomes msg.what so handleMessage can switch on it. The payload
			// travels in a Bundle so that all view updates happen inside handleMessage.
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
			case 817: { // device info reply
				// A reply shorter than 48 bytes is ignored and leaves the timeout armed, because
				// the storage fields end at byte 47.
				if (data == null || data.length < 48) break;
				handler.removeCallbacks(timeoutRunnable);
				loadingLayout.setVisibility(View.GONE);

				// The length stops at the first NUL or at 16, so a model that fills all 16 bytes
				// is still read without running into the next field.
				int modelLength = 0;
				while (modelLength < 16 && data[modelLength] != 0) modelLength++;
				modelText.setText(new String(data, 0, modelLength));
				// Example: bytes 04 03 02 01 at offset 32, read little-endian, give 0x01020304,
				// which is shown as 1.2.3.4.
				int version = Packet.byteArrayToInt_Little(data, 32);
				versionText.setText(((version >> 24) & 0xff) + "." + ((version >> 16) & 0xff) + "."
						+ ((version >> 8) & 0xff) + "." + (version & 0xff));
				int totalMb = Packet.byteArrayToInt_Little(data, 40);
				int freeMb = Packet.byteArrayToInt_Little(data, 44);
				// Zero and any negative total both count as no card, and in that case the free
				// value is not shown either.
				if (totalMb <= 0) {
					totalText.setText(getText(R.string.txtNoSDCard));
					freeText.setText(getText(R.string.txtNoSDCard));
				} else {
					totalText.setText(totalMb + " MB");
					freeText.setText(freeMb + " MB");
				}
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Removing the runnable keeps the timeout dialog from appearing after the screen is gone.
		// Unregistering stops further replies from reaching handler.
		handler.removeCallbacks(timeoutRunnable);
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
