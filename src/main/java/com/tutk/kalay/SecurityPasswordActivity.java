/*
 * Finds the shared MyCamera and DeviceInfo in InitCamActivity's lists using the dev_uuid and
 * dev_uid extras. It checks the three fields and sends the old and new password to the device.
 * Sending sets waitingResponse and disables OK; either the reply or the 20 s timeout clears both,
 * so at most one request is pending. receiveIOCtrlData only forwards replies into the handler,
 * keyed by IOCtrl type. The handler was created on the main thread, so all view and result work
 * runs there.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

/**
 * Changes the device password with the modify_security_code form and the checks of
 * LiveViewActivity's form. When the device accepts (reply 819, result 0) the new password is stored
 * in the database and returned as "new".
 */
public class SecurityPasswordActivity extends Activity implements IRegisterIOTCListener {
	private final static String TAG = "SecurityPasswordActivity";

	private MyCamera camera;
	private DeviceInfo deviceInfo;
	private EditText edtOldPW;
	private EditText edtNewPW;
	private EditText edtConPW;
	private Button btnOK;
	private String newPassword;
	/**
	 * This is the gate for the handler: a reply counts only while this is true. It is cleared by
	 * the reply, by the timeout and by onDestroy.
	 */
	private boolean waitingResponse = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.titlebar);
		TextView tv = (TextView) findViewById(R.id.bar_text);
		tv.setText(getText(R.string.title_security_password));
		setContentView(R.layout.modify_security_code);

		String uuid = getIntent().getStringExtra("dev_uuid");
		String uid = getIntent().getStringExtra("dev_uid");
		for (MyCamera tmp : InitCamActivity.CameraList) {
			// Both keys must match, ignoring case. If nothing matches, camera stays null and OK
			// never sends anything.
			if (uuid.equalsIgnoreCase(tmp.getUUID()) && uid.equalsIgnoreCase(tmp.getUID())) {
				camera = tmp;
				camera.registerIOTCListener(this);
				break;
			}
		}
		// If no row matches, deviceInfo stays null and every entry is rejected as a wrong old
		// password.
		for (DeviceInfo tmp : InitCamActivity.DeviceList) {
			if (uuid.equalsIgnoreCase(tmp.UUID) && uid.equalsIgnoreCase(tmp.UID)) {
				deviceInfo = tmp;
				break;
			}
		}

		edtOldPW = (EditText) findViewById(R.id.edtOldPassword);
		edtNewPW = (EditText) findViewById(R.id.edtNewPassword);
		edtConPW = (EditText) findViewById(R.id.edtConfirmPassword);
		btnOK = (Button) findViewById(R.id.btnOK);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldPwd = edtOldPW.getText().toString();
				String newPwd = edtNewPW.getText().toString();
				String confirmPwd = edtConPW.getText().toString();
				// Same checks, order and messages as LiveViewActivity's form.
				if (oldPwd.length() == 0 || newPwd.length() == 0 || confirmPwd.length() == 0) {
					showMessage(R.string.tips_all_field_can_not_empty);
				} else if (deviceInfo == null || !oldPwd.equalsIgnoreCase(deviceInfo.View_Password)) {
					showMessage(R.string.tips_old_password_is_wrong);
				} else if (!newPwd.equals(confirmPwd)) {
					showMessage(R.string.tips_new_passwords_do_not_match);
				} else if (oldPwd.equalsIgnoreCase(confirmPwd)) {
					showMessage(R.string.tips_old_password_is_sametonewpwd);
				} else if (newPwd.length() < 8 || newPwd.length() > 20 || !Util.isMuxCharNum(newPwd)) {
					showMessage(R.string.txt_Change_Password);
				} else if (camera != null) {
					// The reply carries no password, so the value is kept here for the handler to
					// store and return.
					newPassword = newPwd;
					waitingResponse = true;
					btnOK.setEnabled(false);
					// The timeout is armed before the command goes out, so even a reply that comes
					// back at once finds a callback to cancel.
					handler.postDelayed(timeoutRunnable, 20000);
					camera.commandSetPasswordWithOld(oldPwd, newPwd);
					Debug_Log.i(TAG, "==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ ====");
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void showMessage(int textId) {
		Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(this, getText(textId).toString(), getText(R.string.ok).toString());
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
		dialog.show();
	}

	/** Fires 20 s after a request with no reply; a late reply is then ignored. */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// OK is enabled again so the user can retry. A reply that arrives later finds
			// waitingResponse false and is ignored.
			waitingResponse = false;
			btnOK.setEnabled(true);
			showMessage(R.string.txtTimeout);
		}
	};

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
		// Other screens register on the same shared cameras, so replies from any other camera are
		// filtered out here.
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
			case 819: { // IOTYPE_USER_IPCAM_SETPASSWORD_RESP
				// Replies that arrive after the timeout, or when no request is out, change
				// nothing.
				if (!waitingResponse) break;
				handler.removeCallbacks(timeoutRunnable);
				waitingResponse = false;
				btnOK.setEnabled(true);
				// The first four bytes, read little-endian, are the result code; 0 means the
				// device accepted the change.
				int result = Packet.byteArrayToInt_Little(data, 0);
				Debug_Log.i(TAG, " IOTYPE_USER_IPCAM_SETPASSWORD_RESP = " + result);
				if (result == 0) {
					// Only the database row is updated. The in-memory DeviceInfo keeps the old
					// value, and the caller gets the new one through the "new" extra.
					new DatabaseManager(SecurityPasswordActivity.this).updateDeviceLocalPW(deviceInfo.UID, newPassword);
					camera.unregisterIOTCListener(SecurityPasswordActivity.this);
					Intent intent = new Intent();
					intent.putExtra("new", newPassword);
					setResult(RESULT_OK, intent);
					finish();
					Toast.makeText(SecurityPasswordActivity.this, getText(R.string.txt_Change_Password_Success).toString(), Toast.LENGTH_SHORT).show();
				} else {
					// On failure the screen stays open with OK enabled again, so the user can try
					// again.
					showMessage(R.string.tips_edit_camera_fail);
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
		waitingResponse = false;
		// Removes a pending timeout so it cannot run against a finished screen. Unregistering
		// stops the shared camera from calling this activity.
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
