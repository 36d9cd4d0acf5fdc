/*
 * Plays back one recorded camera event. On creation it finds the matching camera in
 * NewMultiViewActivity.CameraList, registers itself and a video-data listener on it, asks the
 * device to start playback at the event time, and arms a five-second timeout. Camera callbacks are
 * turned into Messages for ioHandler. Its play-control handling opens the playback channel the
 * device returns, attaches the monitor view and requests record info for the seek bar. Frame
 * timestamps flow through seekHandler to move the progress display, and user seeks go back to the
 * device after a half-second debounce. The static mediaState, playChannel and the monitor
 * attachment are shared by these paths, and each layout rebuild rebinds the monitor.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IMonitor;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.IRegisterVideoDataListener;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.NewMediaCodecMonitor;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.DefaultCommand;
import com.tutk.kalay.camera.MyCamera;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The activity is itself the listener for camera and monitor callbacks. Callbacks that update
 * views hand work to ioHandler, seekHandler or runOnUiThread rather than touching views directly.
 */
public class PlaybackActivity extends SherlockActivity implements CameraListener, IRegisterIOTCListener, MediaCodecListener {

	// play states
	private static final int STATE_STOP = 0;
	private static final int STATE_PLAY = 1;
	private static final int STATE_PAUSE = 2;
	/**
	 * STATE_INIT means a start request is out and unanswered. Both the timeout and the PLAY_START
	 * reply act only while the state is STATE_INIT.
	 */
	private static final int STATE_INIT = 3;
	/**
	 * Set when the device reports the end of the recording. Because playChannel is reset to -1 at
	 * the same time, the next tap on play takes the fresh-start branch.
	 */
	private static final int STATE_END = 4;

	// play state
	private static int mediaState = STATE_STOP;

	// UI
	private ImageButton playPauseButton;
	private ProgressBar progressBar;
	/**
	 * Custom seek bar that can show a floating time dialog while the user drags.
	 */
	private VideoSeekBar seekBar;
	private FrameLayout progressLayout;
	/**
	 * Only one of the soft and hard monitor layouts is visible at a time, chosen by
	 * NewMultiViewActivity.isRunSoft in the view builders.
	 */
	private RelativeLayout softMonitorLayout;
	private RelativeLayout hardMonitorLayout;
	private LinearLayout seekProgressLayout;
	private ImageButton fullScreenButton;
	private ImageButton fullScreenHardButton;
	private TextView eventTypeText;
	private TextView eventTimeText;
	private TextView resolutionText;
	private TextView frameRateText;
	private TextView bitRateText;
	private TextView frameCountText;
	private TextView incompleteFrameCountText;
	private TextView seekText;

	// camera data
	private String devUuid;
	private String devUid;
	private String devNickname;

	private String viewAcc;
	private String viewPwd;

	private String eventUuid;
	/**
	 * Camera channel the event was recorded on. Every play-control and record IO-control request
	 * is addressed to it, while decoded video arrives on playChannel.
	 */
	private int cameraChannel;

	private int eventType;
	private AVIOCTRLDEFs.STimeDay eventTime;

	// Camera
	private IMonitor monitor = null;
	private MyCamera camera = null;
	/**
	 * AV channel returned in the device's PLAY_START reply, accepted only from 0 to 64. A value of
	 * -1 means no playback session is open. The play button, togglePlayPause, the stop paths and
	 * onDestroy all branch on it.
	 */
	private int playChannel = -1;
	private boolean listenEnabled = true;

	/**
	 * Set by the first Unavailable callback, so the display restart runs at most once per activity
	 * instance.
	 */
	private boolean unavailableHandled = false;
	/**
	 * Cleared while the user drags and while a seek is pending. While it is false, incoming
	 * timestamps only pin the bar to seekTarget. Updates resume once playback lands within 20
	 * seconds of the target, when resumeSeekRunnable fires after 10 seconds, or when the device
	 * rejects the seek.
	 */
	private boolean progressUpdateEnabled = true;

	/**
	 * Last position the user released the bar at, in the same seconds as currentTime.
	 */
	private int seekTarget = 0;

	// snapshot
	private String snapshotPath;

	private long videoSize = 0;
	/**
	 * Event start in whole seconds, derived in onCreate. Subtracting it from a frame timestamp
	 * gives the playback position shown on the bar.
	 */
	private long startTime = 0;
	private long lastTimestamp = 0;
	/**
	 * Recording length from the record-info reply. It stays 0 until that reply arrives, and seeks
	 * are ignored while it is 0.
	 */
	private int totalTime = 0;
	private int currentTime = 0;


	private final int shortSide = 720;
	private final int longSide = 1280;
	private int videoWidth;
	private int videoHeight;

	/**
	 * Argument array shared with timeBuilder across formatTime calls, so formatTime must not run
	 * on two threads at once. Every caller shown runs on the main thread.
	 */
	private final Object[] timeArgs = new Object[3];
	private ScheduledExecutorService executor = null;

	/**
	 * Starts true and is never set back after the first disconnect toast. A burst of session
	 * errors therefore shows only one toast.
	 */
	private boolean disconnectNotified = true;
	private final int timeoutMillis = 10000;

	/**
	 * Shared by both full-screen buttons. It only requests landscape; the layout switch happens in
	 * the configuration-change path, which rebuilds the landscape view.
	 */
	private View.OnClickListener fullScreenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			});
		}
	};

	private View.OnClickListener playPauseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button stays disabled until ioHandler receives a RECORD_PLAYCONTROL reply and
			// re-enables it. This prevents repeated taps from stacking requests.
			playPauseButton.setEnabled(false);
			// No open channel covers a fresh, stopped or ended playback. It sends a new start
			// request, enters STATE_INIT and arms the same five-second timeout as onCreate.
			if (playChannel < 0) {
				if (camera != null) {
					camera.commandRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, eventTime.toByteArray());
					mediaState = STATE_INIT;
					ioHandler.postDelayed(timeoutRunnable, 5000);
				}
			}
			else if (mediaState == STATE_PLAY || mediaState == STATE_INIT) {
				// Playing or awaiting start: only the pause request is sent. mediaState changes
				// later, when the PAUSE reply reaches togglePlayPause.
				if (camera != null)
					camera.commandRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE, 0, eventTime.toByteArray());
			}
			else {
				// Channel open but paused: sends START again and restarts listening, display and
				// monitor attachment. The START reply then finds mediaState still PAUSE and calls
				// togglePlayPause, which moves it to PLAY.
				if (camera != null) {
					camera.commandRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, eventTime.toByteArray());
					camera.startListening(playChannel, listenEnabled);
					camera.startShow(playChannel, false, NewMultiViewActivity.isRunSoft, false);
					if (monitor != null) {
						monitor.enableDither(camera.mEnableDither);
						monitor.attachCamera(camera, playChannel);
						monitor.setMediaCodecListener(PlaybackActivity.this);
					}
				}
			}
		}
	};

	// resets the state when the device did not answer the play request in time
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// popup error
			Debug_Log.i("PlaybackActivity", "==== delayRun Run ====");
			runOnUiThread(new Runnable() {
				public void run() {
					// Acts only while no channel was assigned and the start is still pending. If a
					// PLAY_START reply already set playChannel, this does nothing.
					if (playChannel < 0) {
						if (mediaState == STATE_INIT) {
							mediaState = STATE_STOP;
							Toast.makeText(PlaybackActivity.this, getText(R.string.tips_play_record_timeout), Toast.LENGTH_SHORT).show();
							if (playPauseButton != null)
								playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
						}
					}
				}
			});
		}
	};

	private boolean seeking = false;
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// While the user drags, the dialog shows the target time, for example 00:01:30 for
			// progress 90. Programmatic updates arrive with seeking false and hide it.
			if (seeking) {
				PlaybackActivity.this.seekBar.showSeekDialog(formatTime(progress));
			}
			else
				PlaybackActivity.this.seekBar.hideSeekDialog();
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Suspends live progress so incoming timestamps do not move the thumb under the user's
			// finger.
			seeking = true;
			progressUpdateEnabled = false;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// A seek is only possible once totalTime is known from the record-info reply.
			if (totalTime > 0) {
				Message msg = Message.obtain();
				msg.what = MSG_PROGRESS_SEEKTO;
				msg.arg1 = seekBar.getProgress();

				seekTarget = seekBar.getProgress();

				// Any queued seek is dropped before the new one is queued. Releasing at 30 and
				// then at 90 within 500 ms sends only 90 to the device.
				seekHandler.removeMessages(MSG_PROGRESS_SEEKTO);
				seekHandler.sendMessageDelayed(msg, 500);

				seeking = false;

			}
		}
	};

	/**
	 * Play progress time
	 */
	private StringBuilder timeBuilder = new StringBuilder();
	private Formatter timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
	/**
	 * MSG_PROGRESS_SEEKTO carries the target seconds in arg1. MSG_PROGRESS_SET carries a frame
	 * timestamp as a Long in obj.
	 */
	private final int MSG_PROGRESS_SEEKTO = 101;
	private final int MSG_PROGRESS_SET = 102;
	private final int MSG_UNUSED = 103;
	/**
	 * Fallback that restores live progress when playback never reaches the seek target.
	 */
	private Runnable resumeSeekRunnable = new Runnable() {
        @Override
        public void run() {
        	progressUpdateEnabled = true;
        }
    };

	/**
	 * Created with the no-argument Handler constructor while the activity is built, so it runs on
	 * the main thread's looper and may update the seek views directly.
	 */
	private Handler seekHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS_SEEKTO:

				if (camera != null)
				{
					Log.e("playbackActy", "PROGRESS_SEEKTO----progressTime--msg.arg1:" + msg.arg1);
					Log.e("playbackActy", "PROGRESS_SEEKTO----makeTimeString.msg.arg1:" + formatTime(msg.arg1));
					// Sends the target offset with the event time on cameraChannel. The device
					// answers with SET_RECORD_PROGRESS_RESP, handled in ioHandler.
					camera.sendIOCtrl(cameraChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_REQ, DefaultCommand.SMsgAVIoctrlSetRecordProgessReq.parseContent(cameraChannel, eventTime.toByteArray(), msg.arg1));
					 ioHandler.removeCallbacks(resumeSeekRunnable);
					 // Restarts the 10-second fallback so only the latest seek's timer is pending.
					 ioHandler.postDelayed(resumeSeekRunnable, 10000);//10秒钟跳转超时
				}
				break;
			case MSG_PROGRESS_SET:
				// Timestamps are dropped entirely while the user is still dragging.
				if(!seeking && seekBar != null)
				{
					long  currentTimestamp = (Long) msg.obj;
					// Frames stamped before the event start are ignored, which keeps currentTime
					// non-negative.
					if (currentTimestamp >= startTime)
					{
						currentTime = (int)(currentTimestamp - startTime);
						Log.e("playbackActy", "PROGRESS_SET----makeTimeString:" + formatTime(currentTime));
						if (!progressUpdateEnabled)
						{
							// Example: with seekTarget 120, positions 101 to 139 count as arrived
							// and re-enable live updates. Any other position holds the bar at 120.
							if (currentTime > seekTarget - 20 && currentTime < seekTarget + 20)
							{
								ioHandler.removeCallbacks(resumeSeekRunnable);
								progressUpdateEnabled = true;
							}
							else
							{
								// Keeps the thumb at the target and skips the time text until
								// playback catches up.
								seekBar.setProgress(seekTarget); 
								break;
							}
						}
						seekText.setText(formatTime(currentTime) + "/" + formatTime(totalTime));
						seekBar.setProgress(currentTime);
					}
				}
				break;
			default:
				break;
			}
		}
	};


	/**
	 * Registered on the camera in onCreate and removed in onDestroy. It only forwards each frame's
	 * timestamp to seekHandler, which does the view work on the main thread.
	 */
	private IRegisterVideoDataListener videoDataListener = new IRegisterVideoDataListener()
	{
	    @Override
	    public void onReceiveVideoData(Camera camera, int avChannel, byte[] data, byte[] bFrameInfo, long timestamp, boolean b) {
	    	
	        Log.e("playbackActy", "onTimestamp----timestamp:" + timestamp);
			Message msg = Message.obtain();
			msg.what = MSG_PROGRESS_SET;
			msg.obj = timestamp;
			seekHandler.sendMessage(msg);
	    }
	};

	/**
	 * Main-thread dispatcher for messages forwarded by the camera callbacks. msg.what is either a
	 * session result code, the internal code 99 for frame statistics, or an IO-control message
	 * type. Payload bytes, when present, sit under the "data" key.
	 */
	private Handler ioHandler = new Handler() {
		@Override
	    public void handleMessage(Message msg) {
	        // This is null for session and frame-statistics messages, whose bundles carry no
	        // "data" entry. The cases that read data belong to IO-control messages.
	        byte[] data = msg.getData().getByteArray("data");
	        switch (msg.what) {
			// Any of these session result codes shows the disconnect toast, at most once per
			// activity.
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
			{
				if (disconnectNotified) {
					disconnectNotified = false;
					Toast.makeText(PlaybackActivity.this, getString(R.string.connstus_disconnect), Toast.LENGTH_SHORT).show();
				}
	        } break;
	        // Sent by receiveFrameInfo. Only the resolution recorded by the frame callbacks is
	        // displayed. resolutionText is null in landscape, so nothing is drawn there.
	        case 99: {
	            if (resolutionText != null)
	                resolutionText.setText(String.valueOf(videoWidth) + "x" + String.valueOf(videoHeight));
	        } break;
	        case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP: {
	            // Reply layout: a little-endian command at byte 0 and a little-endian result at
	            // byte 4.
	            int command = Packet.byteArrayToInt_Little(data, 0);
	            int result = Packet.byteArrayToInt_Little(data, 4);
	            Log.i("PlaybackActivity", "command = " + command + "----result = " + result + "------mMediaState = " + mediaState);
	            if (playPauseButton != null)
	                playPauseButton.setEnabled(true);
	            switch (command) {
	            case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START:
	                Log.i("PlaybackActivity", "AVIOCTRL_RECORD_PLAY_START");
	                // Only a pending start opens a session, with the result used as the playback
	                // channel. A START reply while paused is the answer to a resume tap and just
	                // flips the state back to PLAY.
	                if (mediaState == STATE_INIT) {
	                    if (result >= 0 && result <= 64) {
	                        playChannel = result;
	                        mediaState = STATE_PLAY;
	                        if (camera != null) {
	                            // The channel is started with the view credentials before
	                            // listening and display begin. The record-info request follows
	                            // once the monitor is bound.
	                            camera.start(playChannel, viewAcc, viewPwd);
	                            camera.startListening(playChannel, listenEnabled);
	                            camera.startShow(playChannel, false, NewMultiViewActivity.isRunSoft, false);

	                            monitor.enableDither(camera.mEnableDither);
	                            //最后一个attach
	                            monitor.attachCamera(camera, playChannel);
	                            monitor.setMediaCodecListener(PlaybackActivity.this);

								// This requests recording info for the event. The reply handled
								// under IOTYPE_USER_IPCAM_GET_RECORD_INFO_RESP fills in the total time and the seek bar.
								camera.sendIOCtrl(cameraChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_RECORD_INFO_REQ, DefaultCommand.SMsgAVIoctrlGetRecordReq.parseContent(cameraChannel, eventTime.toByteArray()));
	                        }
	                        if (playPauseButton != null)
	                            playPauseButton.setBackgroundResource(R.drawable.btn_pause);
	                    }
	                    else
	                        Toast.makeText(PlaybackActivity.this, getText(R.string.tips_play_record_failed), Toast.LENGTH_SHORT).show();
	                }
	                else if (mediaState == STATE_PAUSE)
	                    togglePlayPause();
	                break;
	            case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE:
	            	Log.i("PlaybackActivity", "AVIOCTRL_RECORD_PLAY_PAUSE");
	                // A PAUSE reply only flips the local state. Going to PAUSE stops listening and
	                // detaches the monitor; coming back to PLAY reattaches them.
	                togglePlayPause();
					break;
	        case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP:
	                System.out.println("AVIOCTRL_RECORD_PLAY_STOP");
	                // A STOP reply tears down listening, display, channel and monitor if a channel
	                // is open. It then always resets to STATE_STOP with the play icon.
	                if (playChannel >= 0) {
	                    if (camera != null) {
	                        camera.stopListening(playChannel);
	                        camera.stopShow(playChannel);
	                        camera.stop(playChannel);
	                        if (monitor != null) {
	                            monitor.deattachCamera();
	                        }
	                    }
	                }
	                playChannel = -1;
	                mediaState = STATE_STOP;
	                if (playPauseButton != null)
	                    playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
	                break;
	            case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END:
	            	/**
	            	 * 录像播放结束，停止操作
	            	 *
	            	 */
	                System.out.println("AVIOCTRL_RECORD_PLAY_END = " + playChannel);
	                // The end-of-recording reply stops the channel locally and asks the device to
	                // STOP. That STOP reply later arrives with playChannel already -1, so it only
	                // turns STATE_END into STATE_STOP.
	                if (playChannel >= 0) {
	                    if (camera != null) {
	                        camera.stop(playChannel);
	                        if (monitor != null) {
	                            monitor.deattachCamera();
	                        }
	                        camera.commandRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0, eventTime.toByteArray());
	                    }
	                }

	                Toast.makeText(PlaybackActivity.this, getText(R.string.tips_play_record_end), Toast.LENGTH_LONG).show();
	                if (frameRateText != null)
	                    frameRateText.setText("0");
	                if (bitRateText != null)
	                    bitRateText.setText("0kb");
	                playChannel = -1;
	                mediaState = STATE_END;
	                if (playPauseButton != null)
	                    playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
	            break;
	            }
	            break;
	        } 
	        case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_RECORD_INFO_RESP:
	        	// Reply to the record-info request sent after PLAY_START. It holds the
	        	// little-endian total length at byte 0 and the file size at byte 4. The bar range
	        	// becomes 0 to totalTime and the seek row becomes visible.
	        	if (data != null && seekProgressLayout != null)
	        	{
	        		seekProgressLayout.setVisibility(View.VISIBLE);
	        		totalTime = Packet.byteArrayToInt_Little(data, 0);
	        		videoSize = Packet.byteArrayToInt_Little(data, 4);
	        		Log.e("playbackActy", "videoTotalTime:" + totalTime);
	        		Log.e("playbackActy", "videoSize:" + videoSize);
	        		Log.e("playbackActy", "videoTotalTime--:" + formatTime(totalTime));
	        		seekBar.setMax(totalTime);
	        		seekText.setText(formatTime(currentTime) + "/" + formatTime(totalTime));
	        	}
	        	break;
	        case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_RESP:
	        	Log.e("playbackActy", "IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_RESP--data[0]:" + data[0]);
	        	// A zero in byte 0 means the device accepted the seek. The AV client buffers of
	        	// playChannel are then flushed so frames from the old position are dropped.
	        	// Otherwise live progress resumes at once and a toast is shown.
	        	if (data[0] == 0) 
	        	{
	        		  AVAPIs.avClientCleanBuf(playChannel);
	                  AVAPIs.avClientCleanVideoBuf(playChannel);
	                  AVAPIs.avClientCleanAudioBuf(playChannel);
				}
	        	else
	        	{
	        		progressUpdateEnabled = true;
	        		Toast.makeText(PlaybackActivity.this, "跳转失败", Toast.LENGTH_LONG).show();
	        	}
	        	break;
	        }
	        super.handleMessage(msg);
	    }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback_portrait);

		Bundle bundle = getIntent().getExtras();
		// Missing extras fall back to empty strings and -1. With no bundle at all, eventTime stays
		// null.
		devUuid = bundle != null ? bundle.getString("dev_uuid") : "";
		devUid = bundle != null? bundle.getString("dev_uid"):"";
		devNickname = bundle != null ? bundle.getString("dev_nickname") : "";
		cameraChannel = bundle != null ? bundle.getInt("camera_channel") : -1;
		viewAcc = bundle != null ? bundle.getString("view_acc") : "";
		viewPwd = bundle != null ? bundle.getString("view_pwd") : "";

		eventType = bundle != null ? bundle.getInt("event_type") : -1;
		eventUuid = bundle != null ? bundle.getString("event_uuid") : null;
		eventTime = bundle != null ? new AVIOCTRLDEFs.STimeDay(bundle.getByteArray("event_time2")) : null;
		if (eventTime != null) {
			String eventTimestamp = String.valueOf(eventTime.getTimeInMillis());
			// Drops the last three digits of the millisecond time. For example, 86400500 becomes
			// 86400 seconds.
			startTime = Long.valueOf(eventTimestamp.substring(0, eventTimestamp.length()-3));
		}

		// Finds the shared camera by case-insensitive UUID and registers this activity on it. With
		// no match, camera stays null and no playback is requested.
		for (MyCamera camera_each : NewMultiViewActivity.CameraList) {
			if (devUuid.equalsIgnoreCase(camera_each.getUUID())) {
				camera = camera_each;
				camera.registerIOTCListener(this);
				camera.SetCameraListener(this);
				camera.registerVideoDataListeners(videoDataListener);
				camera.resetEventCount();
				break;
			}
		}

		WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowService.getDefaultDisplay();
		// Rotations 0 and 180 build the portrait layout; the others build landscape.
		int rotation = display.getOrientation();
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
			initPortraitView(NewMultiViewActivity.isRunSoft);
		else
			initLandscapeView(NewMultiViewActivity.isRunSoft);

		if (camera != null) {
			camera.commandRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, eventTime.toByteArray());
			camera.registerVideoDataListeners(videoDataListener);
			mediaState = STATE_INIT;
			ioHandler.postDelayed(timeoutRunnable, 5000);
		}

		// The snapshot file goes in app storage, named by UID, channel and the event's local time.
		// onPause writes the current frame there, and finishWithResult returns the path.
		if (camera != null)
			snapshotPath = getFilesDir().toString() + "/" + camera.getUID() + "_" + cameraChannel + "_" + eventTime.getLocalTime2() + ".png";
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the pending timeout so it cannot post a toast after destruction.
		cancelTimeout();

		if (monitor != null) {
			monitor.deattachCamera();
		}

		if (camera != null) {
			Debug_Log.d("PlaybackActivity", " ==== onDestroy ====");
			Log.d("toco", "unregisterIOTCListener");
			camera.unregisterIOTCListener(PlaybackActivity.this);
			camera.unregisterVideoDataListeners(videoDataListener);
			// An open channel is stopped locally and the device is told to stop. Its reply is not
			// processed because the IOTC listener was unregistered just above.
			if (playChannel >= 0) {
				Debug_Log.i("PlaybackActivity", "==== quit stop====");
				camera.stop(playChannel);
				camera.commandRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0, eventTime.toByteArray());
				playChannel = -1;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (camera != null) {
			Log.i("PlaybackActivity", "截图-通道：" + playChannel + "，路径：" + snapshotPath + ", isRunSoft: " + NewMultiViewActivity.isRunSoft);
			// Captures the current frame to snapshotPath each time the activity pauses, whether or
			// not a channel is open.
			camera.setSnapshotByCurrentBitmap(this, playChannel, snapshotPath);

			// Only while playing does it request a device pause and release listening, display and
			// monitor. The PAUSE reply then moves mediaState to PAUSE through togglePlayPause, so
			// the next tap takes the resume branch.
			if (mediaState == STATE_PLAY) {
				if (camera != null) {
					camera.commandRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE, 0, eventTime.toByteArray());
					if (playPauseButton != null)
						playPauseButton.setBackgroundResource(R.drawable.btn_pause);
				}
				camera.stopListening(playChannel);
				camera.stopShow(playChannel);
				if (monitor != null)
					monitor.deattachCamera();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Detached before the rebuild, because both view builders look up a new monitor view and
		// decide for themselves whether to attach it.
		if(monitor != null)
			monitor.deattachCamera();

		Configuration cfg = getResources().getConfiguration();
	    if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	initLandscapeView(NewMultiViewActivity.isRunSoft);
	    } else if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	initPortraitView(NewMultiViewActivity.isRunSoft);
	    }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in landscape returns to portrait without calling super, so the activity stays open.
		// Back in portrait sets the result and finishes, and super still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Configuration cfg = getResources().getConfiguration();
			if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Debug_Log.i("PlaybackActivity", "==== onKeyDown SCREEN_ORIENTATION_SENSOR_PORTRAIT====");
				runOnUiThread(new Runnable() {
					public void run() {
						PlaybackActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					}
				});
				return false;
			}
			else if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
				Debug_Log.i("PlaybackActivity", "==== onKeyDown quit====");
				finishWithResult();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void cancelTimeout() {
		if (timeoutRunnable != null) {
			Debug_Log.i("PlaybackActivity", "==== reMoveDelayRun ====");
			ioHandler.removeCallbacks(timeoutRunnable);
		}
	}

	/**
	 * Rebuilds the portrait layout, re-fetches every view field, restores the title bar and binds
	 * the visible monitor. It is called from onCreate, orientation changes and the Unavailable
	 * restart.
	 */
	private void initPortraitView(final boolean isRunSoft) {

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		ActionBar actionBar = getActionBar();
		actionBar.show();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		TextView barText = (TextView) findViewById(R.id.bar_text);
		barText.setText(getText(R.string.dialog_Playback));

		// Replaces whichever layout is showing, so the view fields are always looked up afresh
		// after this call.
		setContentView(R.layout.playback_portrait);
		eventTypeText = (TextView) findViewById(R.id.txtEventType);
		eventTimeText = (TextView) findViewById(R.id.txtEventTime);
		resolutionText = (TextView) findViewById(R.id.txtResolution);
		frameRateText = (TextView) findViewById(R.id.txtFrameRate);
		bitRateText = (TextView) findViewById(R.id.txtBitRate);
		seekText = (TextView) findViewById(R.id.text_seek);
		frameCountText = (TextView) findViewById(R.id.txtFrameCount);
		incompleteFrameCountText = (TextView) findViewById(R.id.txtIncompleteFrameCount);

		playPauseButton = (ImageButton) findViewById(R.id.btn_playpause);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		seekProgressLayout = (LinearLayout) findViewById(R.id.layout_seek_progress);
		progressLayout = (FrameLayout) findViewById(R.id.layout_progress);
		seekBar = (VideoSeekBar) findViewById(R.id.seek_progress);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

		playPauseButton.setOnClickListener(playPauseClickListener);
		playPauseButton.setBackgroundResource(R.drawable.btn_pause);
		eventTypeText.setText(NewMultiViewActivity.getEventType(PlaybackActivity.this, eventType, false));
		eventTimeText.setText(eventTime.getLocalTime());
		fullScreenButton = (ImageButton) findViewById(R.id.btn_FullScreen);
		fullScreenButton.setOnClickListener(fullScreenClickListener);
		fullScreenHardButton = (ImageButton) findViewById(R.id.btn_FullScreen_Hard);
		fullScreenHardButton.setOnClickListener(fullScreenClickListener);

		softMonitorLayout = (RelativeLayout) findViewById(R.id.layoutSoftMonitor);
		hardMonitorLayout = (RelativeLayout) findViewById(R.id.layoutHardMonitor);

		Log.i("PlaybackActivity", isRunSoft ? "软解" : "硬解");

		// The monitor field always points at the visible decoder view: soft when isRunSoft is
		// true, hardware otherwise.
		if(isRunSoft){
			softMonitorLayout.setVisibility(View.VISIBLE);
			hardMonitorLayout.setVisibility(View.GONE);

			monitor = (IMonitor) findViewById(R.id.softMonitor);
		}else{
			softMonitorLayout.setVisibility(View.GONE);
			hardMonitorLayout.setVisibility(View.VISIBLE);

			monitor = (IMonitor) findViewById(R.id.hardMonitor);
		}

		// Attaches whenever a camera exists, even before a channel is assigned, when playChannel
		// is still -1.
		if (camera != null) {
			monitor.enableDither(camera.mEnableDither);
			//最后一个attach
			monitor.attachCamera(camera, playChannel);
			monitor.setMediaCodecListener(this);
		}

		// The icon follows the shared state: pause while starting or playing, play otherwise.
		if (mediaState == STATE_INIT || mediaState == STATE_PLAY)
			playPauseButton.setBackgroundResource(R.drawable.btn_pause);
		else
			playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
	}

	/**
	 * Builds the landscape layout with the action bar hidden. It only finds the monitor and
	 * progress views.
	 */
	private void initLandscapeView(final boolean isRunSoft) {

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		setContentView(R.layout.playback_landscape);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		// These text fields are nulled so that handlers null-checking them skip updates while
		// landscape is showing.
		eventTypeText = null;
		eventTimeText = null;
		resolutionText = null;
		frameRateText = null;
		bitRateText = null;
		frameCountText = null;
		incompleteFrameCountText = null;

		softMonitorLayout = (RelativeLayout) findViewById(R.id.layoutSoftMonitor);
		hardMonitorLayout = (RelativeLayout) findViewById(R.id.layoutHardMonitor);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		if(isRunSoft){
			softMonitorLayout.setVisibility(View.VISIBLE);
			hardMonitorLayout.setVisibility(View.GONE);

			monitor = (IMonitor) findViewById(R.id.softMonitor);
		}else{
			softMonitorLayout.setVisibility(View.GONE);
			hardMonitorLayout.setVisibility(View.VISIBLE);

			monitor = (IMonitor) findViewById(R.id.hardMonitor);
		}
        // Unlike portrait, the monitor is attached only once a playback channel is open.
        if (playChannel >= 0) {
            monitor.enableDither(camera.mEnableDither);
            monitor.attachCamera(camera, playChannel);
            monitor.setMediaCodecListener(this);
        }
	}

	/**
	 * Formats seconds as HH:MM:SS using the shared builder and formatter. Example: 3725 gives
	 * hours 1, minutes 125/60 = 2, seconds 125%60 = 5, so 01:02:05.
	 */
	private String formatTime(int time) {
        timeBuilder.setLength(0);
        timeArgs[0] = time / 3600;
        timeArgs[1] = time % 3600 / 60;
        timeArgs[2] = time % 3600 % 60 % 60;
        return timeFormatter.format("%1$02d:%2$02d:%3$02d", timeArgs).toString().trim();
    }


	/**
	 * Returns the event's identity, the device ids and the snapshot path to the caller with
	 * RESULT_OK.
	 */
	private void finishWithResult() {
		Bundle bundle = new Bundle();
		bundle.putInt("event_type", eventType);
		bundle.putByteArray("event_time2", eventTime.toByteArray());
		bundle.putString("event_uuid", eventUuid);
		bundle.putString("file_path", snapshotPath);
        bundle.putString("dev_uuid", devUuid);
        bundle.putString("dev_uid", devUid);

		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Replaces any file at dstPath with bmp encoded as PNG; the quality value 100 has no effect
	 * for PNG. Exceptions from file creation, flush and close are caught and ignored.
	 */
	public void saveMyBitmap(String dstPath, Bitmap bmp) {
		File f = new File(dstPath);
		try {
			if (f.exists())
				f.delete();
			f.createNewFile();
		} catch (IOException e) {
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
		}
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
		}
		try {
			fOut.close();
		} catch (IOException e) {
		}
	}

	/**
	 * IRegisterIOTCListener
	 */
	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		// Forwards only events from this activity's camera. The result code itself becomes
		// msg.what, with an empty bundle.
		if (PlaybackActivity.this.camera == camera) {
			Bundle bd = new Bundle();
			Message msg = ioHandler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bd);
			ioHandler.sendMessage(msg);
		}
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		Debug_Log.i("PlaybackActivity", "==== receiveChannelInfo "
				+ "==== chanel = " + avChannel + " resultCode = " + resultCode);
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount) {
		// Only statistics for this camera's playback channel reach ioHandler as message 99.
		if ((PlaybackActivity.this.camera == camera)
				&& (avChannel == playChannel)) {
			Bundle bd = new Bundle();
			bd.putInt("sessionChannel", avChannel);
			bd.putInt("videoFPS", frameRate);
			bd.putLong("videoBPS", bitRate);
			bd.putInt("frameCount", frameCount);
			bd.putInt("inCompleteFrameCount", incompleteFrameCount);
			Message msg = ioHandler.obtainMessage();
			msg.what = 99;
			msg.setData(bd);
			ioHandler.sendMessage(msg);
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Every IO-control message from this camera is forwarded. ioHandler picks out the types it
		// handles and ignores the rest.
		if (PlaybackActivity.this.camera == camera) {
			Bundle bd = new Bundle();
			bd.putInt("sessionChannel", avChannel);
			bd.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bd);
			ioHandler.sendMessage(msg);
		}
	}

	@Override
	public void retStartChannel(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void retStartListen(Camera camera, int avChannel, Boolean isListen) {
	}

	@Override
	public void debugSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void debugChannelInfo(Camera camera, int avChannel, int resultCode) {
		Debug_Log.i("PlaybackActivity", "==== debugChannelInfo "
				+ "==== chanel = " + avChannel + " resultCode = " + resultCode);
	}

	@Override
	public void debugIOCtrlData(Camera camera, int avChannel,
			int avIOCtrlMsgType, int result, byte[] data) {
	}

	/**
	 * Flips between PLAY and PAUSE in response to device replies, and only while a channel is
	 * open. Pausing stops listening and detaches the monitor. Resuming restarts listening with
	 * true rather than listenEnabled, then reattaches with dither settings.
	 */
	private void togglePlayPause() {
		if(playChannel >= 0)
	    {
			if (camera != null) {

		    	if(mediaState == STATE_PAUSE){
		    		mediaState = STATE_PLAY;

		    		if(playPauseButton != null)
		    			playPauseButton.setBackgroundResource(R.drawable.btn_pause);
		    	}else if(mediaState == STATE_PLAY){
		    		mediaState = STATE_PAUSE;

		    		if(playPauseButton != null)
		    			playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
		    	}
		        if(monitor != null)
		        {
		        	if(mediaState == STATE_PAUSE){
		        		camera.stopListening(playChannel);
		                monitor.deattachCamera();
		        	}else{
		        		camera.startListening(playChannel, true);
		        		monitor.enableDither(camera.mEnableDither);
		                monitor.attachCamera(camera, playChannel);
		        	}
				}
			}
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean bIFrame) {
		Debug_Log.i("AAAA", "avChannel=" + avChannel + "------mPlay="
				+ playChannel);
		// Records the resolution of playback-channel frames and ignores zero sizes. The next
		// message 99 in ioHandler displays it.
		if ((PlaybackActivity.this.camera == camera && avChannel == playChannel) && width != 0 && height != 0){
			videoWidth = width;
			videoHeight = height;
		}
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId) {
		// For the hardware monitor the size comes from the decoder. The exact class comparison
		// means a subclass of NewMediaCodecMonitor is not read.
		if(monitor != null) {
			if (monitor.getClass().equals(NewMediaCodecMonitor.class)) {
				videoWidth = ((NewMediaCodecMonitor) monitor).getVideoWidth();
				videoHeight = ((NewMediaCodecMonitor) monitor).getVideoHeight();
			}
		}
	}

	@Override
	public void Unavailable() {
		// The first report detaches the monitor. On the UI thread it stops the display, then one
		// second later restarts it and rebuilds the current orientation's layout, which rebinds a
		// monitor.
		if (!unavailableHandled) {
			unavailableHandled = true;
			if (monitor != null) {
				monitor.deattachCamera();
			}
			Configuration cfg = getResources().getConfiguration();
			if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (camera != null) {
							camera.stopShow(playChannel);
							ioHandler.postDelayed(new Runnable() {
								public void run() {
									camera.startShow(playChannel, true, NewMultiViewActivity.isRunSoft, false);
									initPortraitView(NewMultiViewActivity.isRunSoft);
								}
							}, 1000);
						}
					}
				});
			}
			else if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE){
				runOnUiThread(new Runnable() {
					public void run() {
						if (camera != null) {
							camera.stopShow(playChannel);
							ioHandler.postDelayed(new Runnable() {
								public void run() {
									camera.startShow(playChannel, true, NewMultiViewActivity.isRunSoft, false);
									initLandscapeView(NewMultiViewActivity.isRunSoft);
								}
							}, 1000);
						}
					}
				});
			}
		}
	}

	@Override
	public void monitorIsReady() {
		// Hides the loading spinner on the UI thread once the monitor reports it can draw.
		if (progressBar != null) {
		runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });}
	}

	@Override
	public void OnSnapshotComplete() {

	}

	@Override
	public void zoomSurface(final float ratio) {

	}
}
