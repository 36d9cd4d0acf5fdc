/*
 * Lets the user pick one of four motion-detection sensitivity levels for a camera and sends the
 * choice to it, returning the chosen row to the caller only after the camera confirms. onCreate
 * finds the camera and device entry by UUID and UID and registers as the camera's IOTC listener. A
 * row tap goes to applySensitivity, which shows a loading overlay, arms a 20-second timeout and
 * sends the request. The reply enters receiveIOCtrlData and is posted to handler, and
 * handleMessage clears the timeout and either finishes with RESULT_OK or shows a failure toast.
 * The waitingResponse flag, shared by the tap path, the timeout and the handler, lets a reply
 * count only while a request is outstanding.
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

public class SensitivityActivity extends Activity implements IRegisterIOTCListener{
	private MyCamera camera;
	private ListView listView;
	private String[] options;
	private int selectedIndex;
	private DeviceInfo deviceInfo;
	private RelativeLayout loadingLayout;

	/**
	 * Row index of the last request sent, returned as the sens extra on success; it is -1 until
	 * the first tap.
	 */
	private int pendingSensitivity = -1; 
	String devUuid = "";
	String devUid  = "";
	
	private final int lowLevel = 0;
	private final int midLowLevel = 1;
	private final int midHighLevel = 2;
	private final int highLevel = 3;

	/**
	 * True from sending a request until its reply, the timeout or onDestroy; replies that arrive
	 * while it is false are dropped.
	 */
	private boolean waitingResponse = false;

	/**
	 * Runs 20 seconds after a request that got no reply: it ends the wait, hides the overlay and
	 * shows an OK dialog that a tap outside cannot close, and the activity stays open for another
	 * try.
	 */
	private Runnable timeoutRunnable = new Runnable() {
	    @Override
	    public void run() {
	        waitingResponse = false;
	        loadingLayout.setVisibility(View.GONE);

	        Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(
	                SensitivityActivity.this,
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
        // bar_text lives in the custom action bar view set just above, so it is found before
        // setContentView.
        TextView tv = (TextView) findViewById(R.id.bar_text);
        tv.setText(getText(R.string.txtSens));
        setContentView(R.layout.time_zone_settings);
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        loadingLayout.setVisibility(View.GONE);
        // The intent must carry extras holding dev_uid and dev_uuid, since both are dereferenced
        // in the loops below; sens is the row checked first.
        Bundle bn = getIntent().getExtras();     
        devUid = bn.getString("dev_uid");
        devUuid = bn.getString("dev_uuid");
        selectedIndex = bn.getInt("sens");
        Debug_Log.i("SensitivityActivity", "devUID = " + devUid + " devUUID =" + devUuid + "mSelect = " + selectedIndex);
		// The first camera whose UUID and UID both match, ignoring case, is kept and subscribed
		// to; with no match, camera stays null and taps send nothing.
		for (MyCamera tmp : NewMultiViewActivity.CameraList) {
			if (devUuid.equalsIgnoreCase(tmp.getUUID()) && devUid.equalsIgnoreCase(tmp.getUID())) {
				camera = tmp;
				camera.registerIOTCListener(this);
				Debug_Log.i("SensitivityActivity", "mCamera.registerIOTCListener(this);");
				break;
			}
		}
		// deviceInfo supplies the channel index that the request is sent on.
		for (DeviceInfo tmp : NewMultiViewActivity.DeviceList) {
			if (devUuid.equalsIgnoreCase(tmp.UUID) && devUid.equalsIgnoreCase(tmp.UID)) {
				deviceInfo = tmp;
				break;
			}
		}
		// Rows come from this array; only positions 0 to 3 have a level in applySensitivity.
		options = getResources().getStringArray(R.array.motion_detection_ignore);
		listView = (ListView) this.findViewById(R.id.lvTimeZone);
		final NicnameAdapter adapter = new NicnameAdapter(this);
		listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The checkmark moves at once, before the camera confirms. A failed reply does not
				// move it back. Tapping the checked level sends nothing.
				if (position == selectedIndex) return;
				selectedIndex = position;
				adapter.notifyDataSetChanged();
				applySensitivity(position);
            }
            
        });    
	}
	/**
	 * Example: tapping row 2 sets pendingSensitivity to 2 and sends the value 75 on
	 * deviceInfo.ChannelIndex. A position above 3 leaves sens at -1, and a missing camera or
	 * device entry also skips the send, yet the overlay and the timeout are still armed, so only
	 * the timeout ends that wait.
	 */
	private void applySensitivity(int position) {
	    pendingSensitivity = position; 

	    loadingLayout.setVisibility(View.VISIBLE);
	    waitingResponse = true;

	    // Clearing first keeps at most one timeout pending when requests follow each other.
	    cancelTimeout();
	    handler.postDelayed(timeoutRunnable, 20000);

	    int sens = -1;
	    switch(position) {
	        case lowLevel: sens = 25; break;
	        case midLowLevel: sens = 50; break;
	        case midHighLevel: sens = 75; break;
	        case highLevel: sens = 100; break;
	    }
	    Debug_Log.i("SensitivityActivity","pos = "+ position +" sens = "+ sens);
	    if (sens >= 0 && camera != null && deviceInfo != null) {
	    	 Debug_Log.i("SensitivityActivity","sendIOCtrl IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ");
	        camera.commandSetMotionDetectReq(deviceInfo.ChannelIndex, sens);
	    }
	}
	

    /**
     * Lists the level names and puts the check image only on the row equal to selectedIndex, so
     * notifyDataSetChanged is enough to move the mark.
     */
    public class NicnameAdapter extends BaseAdapter {

    	   private LayoutInflater inflater;
           public NicnameAdapter(Context context) {
               inflater = LayoutInflater.from(context);
           }
           @Override
           public int getCount() {
               return options.length;
           }
           @Override
           public Object getItem(int position) {
               return options[position];
           }
           @Override
           public long getItemId(int position) {
               return -1;
           }
           @Override
           public View getView(int position, View convertView, ViewGroup parent) {
               ViewHolder holder;
               // Rows are reused: a new row is inflated once and its child views are cached in a
               // ViewHolder tag, which later reuses read back.
               if(convertView == null) {
                  
                   convertView = inflater.inflate(R.layout.item_settings_wifi, null);
                
                   holder = new ViewHolder();
                   holder.Nickname = (TextView)convertView.findViewById(R.id.txtName);
                   holder.imgCheck = (ImageView)convertView.findViewById(R.id.imgRight);
                   holder.split = (ImageView)convertView.findViewById(R.id.split);
                   convertView.setTag(holder);
               } else {
                   holder = (ViewHolder)convertView.getTag();
               }
               
               if(holder != null) {
                   holder.Nickname.setText(options[position]);  
                   
                   if (position == selectedIndex) {
                	   holder.imgCheck.setVisibility(View.VISIBLE);
                   } else {
                       holder.imgCheck.setVisibility(View.GONE);
                   }
                   
                   // The last row's divider gets zero margins; other rows keep the margins their
                   // layout params already hold.
                   if (position == getCount() - 1) {
                   	RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) holder.split.getLayoutParams();
                   	linearParams.setMargins(0, 0, 0, 0);
                    holder.split.setLayoutParams(linearParams); 
                   } else {
                   	RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) holder.split.getLayoutParams();
                    holder.split.setLayoutParams(linearParams); 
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

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
		// Events from other cameras are ignored. The reply is copied into a Message keyed by its
		// IOCTRL type, so handleMessage runs on the looper of the thread that created the
		// activity.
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
	
	private void cancelTimeout() {
	    if (timeoutRunnable != null) {
	        handler.removeCallbacks(timeoutRunnable);
	    }
	}
	private Handler handler=new Handler()
    {
		public void handleMessage(Message msg)
		{
			byte[] data = msg.getData().getByteArray("data");
			switch(msg.what)
			{    	
				// Only the motion-detect reply is handled; the guard drops it when no request is
				// waiting, for example after the timeout has already fired.
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP:
				{
				    if (!waitingResponse) break;
				    cancelTimeout();
				    waitingResponse = false;
				    
					loadingLayout.setVisibility(View.GONE);
					
					// The first four bytes are a little-endian result code: 00 00 00 00 gives 0,
					// which is success, and any other value, such as 01 00 00 00 giving 1, counts
					// as failure.
					byte[] res = new byte[4];
					System.arraycopy(data, 0, res, 0, 4);
					int result = Packet.byteArrayToInt_Little(res);
					Debug_Log.i("SensitivityActivity","==== IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP ==== result ="+result);
					if (result == 0){
						// On success the listener is removed before finishing, and the caller
						// receives the row index, not the 25 to 100 value.
						camera.unregisterIOTCListener(SensitivityActivity.this);
						
						Intent intent = new Intent();
						intent.putExtra("sens", pendingSensitivity);
					    setResult(RESULT_OK, intent);
						SensitivityActivity.this.finish();
						Toast.makeText(SensitivityActivity.this, getText(R.string.tips_edit_camera_success).toString(), Toast.LENGTH_SHORT).show();
					}else {
						// On failure only a toast appears; the activity stays open and still
						// registered, so the user can tap again.
						Toast.makeText(SensitivityActivity.this, getText(R.string.tips_edit_camera_fail).toString(), Toast.LENGTH_SHORT).show();
					}  
			        
				}
			}
		}
    };

	
	
	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {	
		
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}
	
	@Override
	public void receiveFrameData(Camera camera, int sessionChannel, int width, int height, boolean isKeyFrame) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount) {
		
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int sessionChannel,
			byte[] buf, int size, int frmNo, byte[] frmInfo, boolean isKeyFrame, int codecId) {
		
	}

	@Override
	public void retStartChannel(Camera camera, int sessionChannel, int result) {
		
	}

	@Override
	public void retStartListen(Camera camera, int sessionChannel, Boolean result) {
		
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
	
	
    /**
     * Back finishes without setResult, so the caller gets RESULT_CANCELED; returning false after
     * finish reports the key as unhandled.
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

    /**
     * Removing the pending timeout keeps its dialog from being shown on a finished activity, and
     * unregistering stops further replies from reaching this instance.
     */
    @Override
    protected void onDestroy() {
    	waitingResponse = false;
        cancelTimeout();
    	if(camera != null){
    		Debug_Log.d("SensitivityActivity"," ==== onDestroy ====");
    		camera.unregisterIOTCListener(this);
    	}
    	
        super.onDestroy();
    }
}
