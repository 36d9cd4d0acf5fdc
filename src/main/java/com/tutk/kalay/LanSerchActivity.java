/*
 * Shows cameras found by a LAN search and lets the user add one, or enter a UID by QR scan or by
 * hand. onCreate wires the buttons and starts a background SearchLAN call whose results fill
 * searchResults. Message 100 to the handler then runs setupList on the UI thread, which attaches
 * the adapter and the refresh and row-click listeners. Rows whose UID already appears in
 * NewMultiViewActivity.CameraList (compared ignoring case) are drawn disabled and do not open the
 * add screen. A child activity's result is handed back to this activity's caller, and then this
 * screen finishes.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;
import com.tutk.kalay.camera.MyCamera;

import java.util.ArrayList;
import java.util.List;

public class LanSerchActivity extends Activity{
	private ListView listView;
	private ImageButton refreshButton;
	/**
	 * Shared by the search threads, the adapter and the row-click listener. The adapter reads it
	 * by position, so it is filled before the adapter exists, and later changes happen on the UI
	 * thread followed by notifyDataSetChanged.
	 */
	private List<LanDevice> searchResults = new ArrayList<LanSerchActivity.LanDevice>();
	private SearchResultListAdapter adapter;
	private ImageButton backButton = null;
	private ImageButton qrCodeButton = null;
	private ImageButton manualButton = null;

	/**
	 * Holds the row whose UID is already in NewMultiViewActivity.CameraList, and isEnabled uses it
	 * to block clicks. It is -1 until such a row is drawn (again after a refresh), and only the last
	 * matching row drawn is kept.
	 */
	private int existingPosition = -1;

	/**
	 * These codes are passed to startActivityForResult, but onActivityResult does not branch on
	 * the request code, so every child's result is handled the same way.
	 */
	public static final int REQUEST_CODE_GETUID_BY_SCAN_BARCODE = 0;
	public static final int REQUEST_CODE_GETUID_BY_MANUAL = 1;
	public static final int REQUEST_IMAGE = 2;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lan_serch_activity);
		listView = (ListView)findViewById(R.id.lv);

		backButton = (ImageButton) findViewById(R.id.btn_back);
		qrCodeButton = (ImageButton) findViewById(R.id.btn_QRCode);
		manualButton = (ImageButton) findViewById(R.id.btn_manual);


		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LanSerchActivity.this.finish();
			}
		});

		qrCodeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Below Android M no runtime permission is asked. Only Util.cameraIsCanUse decides
				// whether the scanner opens; otherwise a toast is shown.
				if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.M){
					if(Util.cameraIsCanUse()){
						Intent intent = new Intent();
						// dev_tmptype is read from this activity's own Intent, with 0 when it is
						// absent, and is passed unchanged to the child.
						int dev_tmptype = getIntent().getIntExtra("dev_tmptype", 0);
						intent.putExtra("dev_tmptype", dev_tmptype);
						intent.setClass(LanSerchActivity.this,
								qr_codeActivity.class);
						startActivityForResult(intent,
								REQUEST_CODE_GETUID_BY_SCAN_BARCODE);
					}else{
						Toast.makeText(LanSerchActivity.this,getText(R.string.txt_permission),Toast.LENGTH_SHORT).show();
					}
					return;
				}
				// From M on, verifyCameraPermissions must return true first; when it returns
				// false, this tap does nothing further.
				if(Util.verifyCameraPermissions(LanSerchActivity.this)){
					if(Util.cameraIsCanUse()){
						Intent intent = new Intent();
						int dev_tmptype = getIntent().getIntExtra("dev_tmptype", 0);
						intent.putExtra("dev_tmptype", dev_tmptype);
						intent.setClass(LanSerchActivity.this,
								qr_codeActivity.class);
						startActivityForResult(intent,
								REQUEST_CODE_GETUID_BY_SCAN_BARCODE);


					}else{
						Toast.makeText(LanSerchActivity.this,getText(R.string.txt_permission),Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		manualButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				int dev_tmptype = getIntent().getIntExtra("dev_tmptype", 0);
				intent.putExtra("dev_tmptype", dev_tmptype);
				intent.setClass(LanSerchActivity.this, AddDeviceActivity.class);
				startActivityForResult(intent, REQUEST_CODE_GETUID_BY_MANUAL);
			}
		});

		// The first search runs on its own thread and writes searchResults before any adapter
		// exists. Message 100 then builds the list, so an empty result still shows an empty list
		// with working buttons.
		new Thread(new Runnable() {
			public void run() {
				searchResults.clear();
				st_LanSearchInfo[] searchInfos = Camera.SearchLAN();
				if (searchInfos != null && searchInfos.length > 0) {
					for(st_LanSearchInfo info : searchInfos) {
						// UID and IP arrive as byte arrays, and trim strips NUL and space padding
						// from both ends. The port is passed in, but LanDevice does not keep it.
						LanDevice device = new LanDevice(
								new String(info.UID).trim(),
								new String(info.IP).trim(),
								info.port
								);
						searchResults.add(device);
					}
				}
				handler.obtainMessage(100).sendToTarget();
			}
		}).start();
	}
	private void setupList() {
		adapter = new SearchResultListAdapter();
		listView.setAdapter(adapter);
		refreshButton = (ImageButton) findViewById(R.id.btn_refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so that taps during a search cannot start overlapping searches. It is
				// enabled again one second after the new results are shown.
				refreshButton.setEnabled(false);
				// Like the first search, this one runs off the UI thread; the list is changed on the
				// UI thread once it returns.
				new Thread(new Runnable() {
					public void run() {
						final st_LanSearchInfo[] searchInfos = Camera.SearchLAN();
						handler.post(new Runnable() {
							public void run() {
								searchResults.clear();
								// Reset because positions change with the new results; getView
								// sets it again as matching rows are drawn.
								existingPosition = -1;
								if (searchInfos != null && searchInfos.length > 0) {
									for(st_LanSearchInfo info : searchInfos) {
										LanDevice device = new LanDevice(
												new String(info.UID).trim(),
												new String(info.IP).trim(),
												info.port
												);
										searchResults.add(device);
									}
								}
								adapter.notifyDataSetChanged();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										refreshButton.setEnabled(true);
									}
								}, 1000);
							}
						});
					}
				}).start();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The UID is checked again at click time because isEnabled blocks only the single
				// row held in existingPosition. Clicking any other matching row only writes a log
				// line.
				LanDevice device = searchResults.get(position);
				boolean isUidInList = false;
				for (MyCamera camera : NewMultiViewActivity.CameraList) {
					if (device.uid.equalsIgnoreCase(camera.getUID())) {
						isUidInList = true;
						break;
					}
				}
				if (isUidInList) {
					Debug_Log.i("AAA", "onItemOnclick, 已存在  uid:" + device.uid); 
				} else {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("uid", device.uid);
					int dev_tmptype = getIntent().getIntExtra(
							"dev_tmptype", 0);
					bundle.putInt("dev_tmptype", dev_tmptype);
					Debug_Log
							.i("AAA", "onItemOnclick" + device.uid);
					intent.putExtras(bundle);
					intent.setClass(LanSerchActivity.this,
							AddDeviceActivity.class);
					// 101 is none of the named request codes, but onActivityResult treats all
					// codes alike.
					startActivityForResult(intent,
							101);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_QR_DUPLICATED from any child is passed on with an empty Intent, and this screen
		// closes.
		if (resultCode == NewMultiViewActivity.RESULT_QR_DUPLICATED) {
			Intent intent = new Intent();
			setResult(NewMultiViewActivity.RESULT_QR_DUPLICATED, intent);
			finish();
			return;
		}
		// When a child finishes without setting a result Intent, data is null and this screen
		// stays open.
		if (data == null) {
			return;
		}
		// Otherwise the child's extras are copied to the caller with RESULT_OK, whatever
		// resultCode the child sent, and this screen closes.
		Bundle bundle = data.getExtras();
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Only uid and ip are stored; the constructor's port argument is dropped.
	 */
	private class LanDevice {
		public String uid;
		public String ip;
		public LanDevice(String uid, String ip, int port) {
			this.uid = uid;
			this.ip = ip;
		}
	}

	/**
	 * Reads searchResults directly, so changes show only after notifyDataSetChanged; each item id
	 * is its position.
	 */
	private class SearchResultListAdapter extends BaseAdapter {
		public SearchResultListAdapter() {
		}

		public int getCount() {
			return searchResults.size();
		}

		public Object getItem(int position) {
			return searchResults.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		/**
		 * Returning false for the stored row makes ListView skip the item click listener for it.
		 */
		public boolean isEnabled(int position) {
			if (position == existingPosition) {
				return false;
			}

			return super.isEnabled(position);
		}

		/**
		 * The list recycles row views, so text and enabled state are set on every call; the else
		 * branch re-enables a reused row that was disabled for an earlier device.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LanDevice device = (LanDevice) getItem(position);
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(
						LanSerchActivity.this.getApplicationContext(),
						R.layout.search_device_result, null);
				holder = new ViewHolder();
				holder.uid = (TextView) convertView.findViewById(R.id.uid);
				holder.ip = (TextView) convertView.findViewById(R.id.ip);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.uid.setText(device.uid);
			holder.ip.setText(device.ip);

			// CameraList is scanned on every draw, so a camera added elsewhere changes a row's
			// look the next time that row is drawn.
			boolean isUidInList = false;
			for (MyCamera camera : NewMultiViewActivity.CameraList) {
				if (device.uid.equalsIgnoreCase(camera.getUID())) {
					isUidInList = true;
					break;
				}
			}
			if (isUidInList) {
				existingPosition = position;
				holder.uid.setEnabled(false);
				holder.ip.setEnabled(false);
			} else {
				holder.uid.setEnabled(true);
				holder.ip.setEnabled(true);
			}

			return convertView;
		}

		public final class ViewHolder {
			public TextView uid;
			public TextView ip;
		}
	}

	/**
	 * Built during construction on the UI thread, so handleMessage and the runnables posted from
	 * the refresh thread run on the UI thread; only message 100 is acted on.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 100) {
				setupList();
			}
		}
	};
}
