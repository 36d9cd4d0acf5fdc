/*
 * Lets the user choose a light mode for one camera from a list and sends it as an infrared-lamp
 * request, closing with RESULT_OK only after the camera confirms. onCreate matches the camera by
 * UUID and UID and registers as its IOTC listener. A row tap shows a loading overlay, arms a
 * 20-second timeout, moves the checkmark and sends the request. Replies enter receiveIOCtrlData
 * and are posted to handler, and handleMessage ends the wait and either returns the mode or shows
 * a failure toast. The waitingResponse flag, shared by the tap, the timeout and the handler, lets
 * a reply count only while a request is outstanding.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.tutk.kalay.camera.DefaultCommand;
import com.tutk.kalay.camera.MyCamera;

public class SetLightModeActivity extends Activity implements IRegisterIOTCListener{
	private MyCamera camera;
	private ListView listView;
	private String[] modes;
	private int selectedMode;
	
    private boolean waitingResponse = false;
    private RelativeLayout loadingLayout;

    /**
     * Row index of the last request, returned as the mode extra on success.
     */
    private int pendingMode = -1;

    /**
     * Fires 20 seconds after an unanswered request: it ends the wait, hides the overlay and shows
     * an OK dialog that a tap outside cannot close, leaving the activity open.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            waitingResponse = false;
            loadingLayout.setVisibility(View.GONE);

            Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
                    SetLightModeActivity.this,
                    getText(R.string.txtTimeout).toString(),
                    getText(R.string.ok).toString()
            );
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
        tv.setText(getText(R.string.lightSetting));
        setContentView(R.layout.time_zone_settings);
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        loadingLayout.setVisibility(View.GONE);
        // uuid and uid must be present, because the matching loop dereferences both; mode defaults
        // to row 0 when it is absent.
        String uuid = getIntent().getStringExtra("dev_uuid");
        String uid  = getIntent().getStringExtra("dev_uid");
        selectedMode = getIntent().getIntExtra("mode", 0);
		modes = getResources().getStringArray(R.array.light_mode_cam);
		// The first camera that matches both ids, ignoring case, is kept and subscribed to; with
		// no match, camera stays null and taps do nothing at all.
		for (MyCamera tmp : NewMultiViewActivity.CameraList) {
			if(uuid.equalsIgnoreCase(tmp.getUUID()) && uid.equalsIgnoreCase(tmp.getUID())){
				camera = tmp;
				camera.registerIOTCListener(this);			
				break;
			}
		}
		listView = (ListView) this.findViewById(R.id.lvTimeZone);
		final NicnameAdapter adapter = new NicnameAdapter(this);
		listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row that is already checked, or having no camera, sends nothing and
                // shows no overlay.
                if (position != selectedMode && camera != null) {

                    loadingLayout.setVisibility(View.VISIBLE);
                    waitingResponse = true;

                    // Clearing first leaves at most one timeout pending for back-to-back taps.
                    cancelTimeout();
                    handler.postDelayed(timeoutRunnable, 20000);

                    pendingMode = position; 
                    // The checkmark moves before the camera answers and is not moved back on
                    // failure or timeout.
                    selectedMode = position;
                    adapter.notifyDataSetChanged();

                    // channel 0
                    camera.sendIOCtrl(0, 
                        AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETINFRARED_REQ, 
                        DefaultCommand.SMsgAVIoctrlSetInfraredLampReq.parseContent(position));
                }
            }
        });

	}

	public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {
		
	}
	@Override
	public void receiveFrameData(Camera camera, int sessionChannel,int width, int height, boolean isKeyFrame) {
		
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int sessionChannel,
			byte[] buf, int size, int frmNo, byte[] frmInfo, boolean isKeyFrame, int codecId) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate, 
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {

		// Only events from this activity's camera are forwarded, as a Message whose what is the
		// IOCTRL type, so handling runs on the handler's thread.
		if (this.camera == camera) {
    		Bundle bd=new Bundle();
    		bd.putInt("sessionChannel", sessionChannel);
    		bd.putByteArray("data", data);
    		Message msg=handler.obtainMessage();
    		msg.what=avIOCtrlMsgType;
    		msg.setData(bd);
    		handler.sendMessage(msg);
		}
	}
	
	private Handler handler=new Handler()
    {
		public void handleMessage(Message msg)
		{
			byte[] data = msg.getData().getByteArray("data");
			
			switch(msg.what)
			{
			// response to the infrared lamp request
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETINFRARED_RESP:
			{
                // Drops replies that arrive with no request outstanding, such as one that lands
                // after the timeout.
                if (!waitingResponse) break;

                cancelTimeout();
                waitingResponse = false;

                loadingLayout.setVisibility(View.GONE);
                // The reply starts with a four-byte little-endian result: 00 00 00 00 reads as 0
                // and means success, and any other value, for example 02 00 00 00 read as 2, is a
                // failure.
                byte[] res = new byte[4];
				System.arraycopy(data, 0, res, 0, 4);
				int result = Packet.byteArrayToInt_Little(res);
				Debug_Log.i("SetLightModeActivity","==== IOTYPE_USER_IPCAM_SETRECORD_RESP ==== result ="+result);
				if (result == 0)
                {
					// Unregistering before finish stops further replies from reaching this
					// instance, and the caller receives the row index as the mode extra.
					camera.unregisterIOTCListener(SetLightModeActivity.this);
					
					Intent intent = new Intent();
					intent.putExtra("mode", pendingMode);
					Log.d("TUTK_debug", "SetLightModeActivity   pos:"+pendingMode);
				    setResult(RESULT_OK, intent);
					SetLightModeActivity.this.finish();
					Toast.makeText(SetLightModeActivity.this, getText(R.string.tips_edit_camera_success).toString(), Toast.LENGTH_SHORT).show();
				}
				else
				{
					// On failure the activity stays open and registered, so another row can be
					// tried.
					Toast.makeText(SetLightModeActivity.this, getText(R.string.tips_edit_camera_fail).toString(), Toast.LENGTH_SHORT).show();
				}
				break;   
            }
            default:
                break;
			}
		}
    };

    public class NicnameAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public NicnameAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return modes.length;
        }

        public Object getItem(int position) {
            return modes[position];
        }

        public long getItemId(int position) {
            return -1;
        }

        /**
         * Inflates each row once and caches its views in a ViewHolder tag, which reused rows read
         * back. Only the row equal to selectedMode shows the check image, so notifyDataSetChanged
         * moves the mark.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.item_settings_wifi, null);
                holder = new ViewHolder();
                holder.Nickname = (TextView) convertView.findViewById(R.id.txtName);
                holder.imgCheck = (ImageView) convertView.findViewById(R.id.imgRight);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder != null) {
                holder.Nickname.setText(modes[position]);

                if (position == selectedMode) {
                    holder.imgCheck.setVisibility(View.VISIBLE);
                } else {
                    holder.imgCheck.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        public class ViewHolder {
            public TextView Nickname;
            public ImageView imgCheck;
            public ImageView split;
        }
    }
	
    /**
     * Back finishes without a result, so the caller sees RESULT_CANCELED; false is returned after
     * finish.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            	finish();
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
    
    private void cancelTimeout() {
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }
    
    /**
     * Clearing the flag and the pending timeout keeps the timeout dialog from appearing after the
     * activity is gone, and unregistering ends reply delivery.
     */
    @Override
    protected void onDestroy() {
        waitingResponse = false;
        cancelTimeout();
    	if(camera != null){
    		Debug_Log.d("SetLightModeActivity"," ==== onDestroy ====");
    		camera.unregisterIOTCListener(this);
    	}
        super.onDestroy();
    }

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}


	@Override
	public void retStartChannel(Camera camera, int sessionChannel, int resultCode) {
		
	}
	
	@Override
	public void retStartListen(Camera camera, int sessionChannel, Boolean resultCode) {
		
	}

	@Override
	public void debugChannelInfo(Camera camera, int sessionChannel, int resultCode) {
		
	}


	@Override
	public void debugIOCtrlData(Camera camera, int sessionChannel, int ioType, int result, byte[] data) {
		
	}


	@Override
	public void debugSessionInfo(Camera camera, int resultCode) {
		
	}
}
