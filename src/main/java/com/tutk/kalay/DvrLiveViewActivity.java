package com.tutk.kalay;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IMonitor;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.MonitorClickListener;
import com.tutk.IOTC.NewMediaCodecMonitor;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.St_SInfo;
import com.tutk.kalay.camera.MyCamera;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The activity is its own camera listener (session, channel, frame and IO-control callbacks),
 * hardware-decoder listener, monitor tap listener, password-dialog listener and channel-popup
 * listener, so every callback it receives lands in this one class.
 */
public class DvrLiveViewActivity extends SherlockActivity implements CameraListener, IRegisterIOTCListener, MediaCodecListener, MonitorClickListener, Custom_OkPW_Dialog.DialogListener, Custom_popupWindow.OnPopupWindowClickListener {
	/**
	 * reScaleMonitor sets the mode from the screen shape: PORTRAIT when height is at least width,
	 * otherwise one of the two landscape values depending on whether the surface was already wider
	 * than the screen. Many branches pick portrait or landscape drawables by testing it against
	 * PORTRAIT.
	 */
	enum FrameMode {
		PORTRAIT, LANDSCAPE_ROW_MAJOR, LANDSCAPE_COL_MAJOR
	}

	/**
	 * Static, so it is shared by every instance. makeRecordName overwrites it with the most recent
	 * recording file name each time a recording starts.
	 */
	private static String recordFileName;

	private ImageButton soundButton;
	private ImageButton speakerButton;
	private ImageButton recordButton;
	private ImageButton snapshotButton;
	private ImageButton qvgaButton;
	private ImageButton fullScreenButton;
	private ImageButton eventListButton;
	private ImageButton fullScreenHardButton;
	private ImageButton channelChange;
	private RelativeLayout onlineLayout;
	private TextView onlineText;
	private TextView sidText;
	private TextView cmdText;
	private TextView frameratioText;
	private TextView incompleteFrameCountText;
	private Context appContext;
	private RelativeLayout loadingLayout;
	private ImageView imageView;
	private ImageView bgImageView;
	private ImageView playImageView;
	private LinearLayout mLlytQuality;
	private LinearLayout mLytRecording;
	private Button maxQualityButton;
	private Button midQualityButton;
	private Button minQualityButton;
	private TextView mTvRecording;
	private TextView mTvRecordingTip;
	private RecordTimer mRecordTimer;
	private Button connectionStatusButton;
	private TextView resolutionText;
	private LinearLayout pnlCameraInfo;
	private TextView bpsShowText;
	private TextView onlineShowText;
	private TextView sidShowText;
	private TextView cmdShowText;
	private TextView frameRatioShowText;
	private TextView frameRatioShowSlashText;
	private TextView connModeText;
	private TextView codecText;
	private TextView resolutionText1;
	private TextView frameRateText;
	private TextView bpsText;
	private ThreadPoolProxy threadPool;
	private String devUid;
	private String devUuid;
	private String channelName;
	private String newChannelName;
	private RelativeLayout softMonitorLayout;
	private RelativeLayout hardMonitorLayout;
	private ProgressBar recordingProgressBar;
	private ProgressBar progressBar;
	private RelativeLayout toolbarLayout;
	private RelativeLayout mTitleLayout;
	private SharedPreferences prefs;
	private TextView titleText;
	private int videoWidth;
	private int videoHeight;
	private int miniVideoHeight;
	private int miniVideoWidth;
	private int monitorHeight;
	private String viewPassword = "";
	private String mPassword = "";
	private MyCamera myCamera = null;
	private DeviceInfo mDevice = null;
	private ChannelInfo mChannelInfo = null;
	private ArrayList<ChannelInfo> channelList = new ArrayList<>();
	private IMonitor softMonitor = null;
	private IMonitor hardMonitor = null;
	private boolean progressShowing = false;
	/**
	 * Read from the launching extras with 0 as the default; nothing in this class reads it
	 * afterwards.
	 */
	private int monitorIndex = -1;
	private int initChannel = -1;
	/**
	 * The AV channel that every camera call, monitor attach and callback filter on this screen is
	 * addressed by; only initFromBundle and btnChangeCh assign it.
	 */
	private int selectedChannel = 0;
	private int frameRate = 0;
	private long bitRate = 0;
	private int onlineNm = 0;
	private int videoFrameCount = 0;
	private int incompleteFrameCount = 0;
	private int customHeight = 0;
	private boolean bIsStartListening = false;
	private boolean bIsStartSpeaking = false;
	private boolean bIsPlayRecord = false;
	private boolean bQvgaPressed = false;
	private boolean bSwitchSpeaker = false;
	/**
	 * Set by startListeningWithUI before a listen request and cleared by the 96 message when the
	 * device confirms, so a late confirmation without a pending request is ignored.
	 */
	private boolean bIsListenPending = false;
	private boolean bIsInLive = false;
	private String connectionStatus = "";
	private String snapshotPath = null;
	private boolean isForeground = false;
	private boolean bIsReConnecting = false;
	/**
	 * Becomes true in initLiveUI when the first frame or a size change arrives, and false again in
	 * deinitLiveUI; it gates initLiveUI so its one-time work runs once per connection.
	 */
	private boolean bIsFirstConnected = false;
	/**
	 * True when the launch carries a non-empty event type (except type "2000" on a device of Type
	 * 1); it forces a disconnect and reconnect in initFromBundle.
	 */
	private boolean needConnect = false;
	private boolean bIsAutoAdjustBps = false;
	/**
	 * Becomes true once the hardware decoder reports a non-zero picture size, which stops the
	 * I-frame counting that can trigger the software fallback.
	 */
	private boolean bIsHWListener = false;
	private boolean bModeFullScreen = false;
	private String mEventType = "";
	private final int smallDimension = 720;
	private final int largeDimension = 1280;
	/**
	 * 1000 × 60 × 30 = 1,800,000 ms, so the "keep watching?" prompt in thirtyMinTimeoutTask
	 * appears thirty minutes after each time it is posted.
	 */
	private final int liveTimeoutMs = 1000 * 60 * 30;
	/**
	 * Counts I-frames that arrive while the hardware decoder still reports a 0×0 size;
	 * receiveFrameDataForMediaCodec calls Unavailable once the count is above 5.
	 */
	private int hwFrameCounter = 0;
	/**
	 * -1 until the device reports its stream setting or the user picks one; the MAX, MID and MIN
	 * buttons store 0x01, 0x03 and 0x05, the values that updateQualityTextColor highlights.
	 */
	private int videoQuality = -1;
	private String oldPassword = "";
	private String newPassword = "";
	private String mPassword2 = "";
	/**
	 * True only between sending a password change in clickyes and the reply; the SETPASSWORD_RESP
	 * case acts only while it is set.
	 */
	private boolean bIsConfirmToChangePW = false;
	/**
	 * reScaleMonitor fills these by casting the current monitor, so a monitor used with this
	 * screen must be a SurfaceView in software mode or a TextureView in hardware mode.
	 */
	private SurfaceView softSurface = null;
	private TextureView hardSurface = null;
	private FrameMode frameMode = FrameMode.PORTRAIT;

	/**
	 * Opens the channel list popup, sized by channelList and marking selectedChannel, and passes
	 * this activity as the popup's click listener; only the offsets differ between landscape
	 * (horizontal) and portrait (vertical).
	 */
	private View.OnClickListener popupWindowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Debug_Log.i("DvrLiveViewActivity", "items = " + channelList.size());
			LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(DvrLiveViewActivity.this).inflate(R.layout.popup_liveview_ch, null);
			PopupWindow clearPopupWindow = Custom_popupWindow.menuPopupWindowNewInstance(DvrLiveViewActivity.this, linearLayout, DvrLiveViewActivity.this, 2, channelList.size(), selectedChannel);

			Configuration mConfiguration = getResources().getConfiguration();
			if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				clearPopupWindow.showAsDropDown(v, getResources().getDimensionPixelSize(R.dimen.bubble_ch_offset_w_land), 0);
			} else if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
				clearPopupWindow.showAsDropDown(v, 0, getResources().getDimensionPixelSize(R.dimen.bubble_ch_offset_w));
			}

		}
	};

	/**
	 * Runs on the thread that created the activity once the pool thread reports a successful
	 * startRecording. A fresh RecordTimer is started each time because a finished Thread cannot be
	 * restarted.
	 */
	private Handler handlerRecordResult = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			recordingProgressBar.setVisibility(View.GONE);
			mLytRecording.setVisibility(View.VISIBLE);
			mRecordTimer = new RecordTimer();
			mRecordTimer.start();
		}
	};

	/**
	 * Bound to the views in setupLandscapeLayout. It mirrors portraitClickListener with landscape
	 * drawables, renames through the tvTitle view, and has no cases for the online overlay or the
	 * event list.
	 */
	private View.OnClickListener landscapeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_FullScreen:
			case R.id.btn_FullScreen_Hard:
				runOnUiThread(new Runnable() {
					public void run() {
						// The check keeps a repeated tap from requesting landscape again when it
						// is already requested; the new layout follows from the resulting
						// configuration change.
						if (DvrLiveViewActivity.this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
							DvrLiveViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
					}
				});
				break;
			case R.id.btnMAX:
				// Only the request is sent here; the buttons are re-coloured when
				// SETSTREAMCTRL_RESP reports 0 for the stored videoQuality.
				videoQuality = 0x01;
				btnChangeQuality(videoQuality);
				hideOverlayTips();
				break;
			case R.id.btnMID:
				videoQuality = 0x03;
				btnChangeQuality(videoQuality);
				hideOverlayTips();
				break;
			case R.id.btnMIN:
				videoQuality = 0x05;
				btnChangeQuality(videoQuality);
				hideOverlayTips();
				break;
			case R.id.tvTitle:
				// Only the request is sent from this dialog; the title, mChannelInfo and the
				// stored channel list change when the device answers with SET_CHANNELNAME_RESP,
				// which reads newChannelName.
				if (mDevice != null) {
					// Modify channel name
					final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(DvrLiveViewActivity.this, R.style.HoloAlertDialog)).create();
					dlg.setIcon(android.R.drawable.ic_menu_more);
					LayoutInflater inflater = dlg.getLayoutInflater();
					View view = inflater.inflate(R.layout.modify_dev_name, null);
					dlg.setView(view);

					TextView titleTip = (TextView) view.findViewById(R.id.txt_titiletip);
					titleTip.setText(DvrLiveViewActivity.this.getText(R.string.txtChannelName));
					final EditText edname = (EditText) view.findViewById(R.id.edtText);
					Button btnOK = (Button) view.findViewById(R.id.btnOK);
					Button btnCancel = (Button) view.findViewById(R.id.btnCancel);

					btnOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Stored in a field rather than a local so the later
							// SET_CHANNELNAME_RESP case can apply the same text.
							newChannelName = edname.getText().toString();
							if (newChannelName.length() == 0) {
								final Custom_Ok_Dialog mOkDialog = new Custom_Ok_Dialog(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.tips_all_field_can_not_empty).toString(), DvrLiveViewActivity.this.getText(R.string.ok).toString());

								mOkDialog.setCanceledOnTouchOutside(false);
								mOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
								mOkDialog.show();
								if (!edname.isFocused()) {
									edname.requestFocus();
									mOkDialog.dismiss();
								}
							} else {
								// The comparison ignores case, so changing only the letter case of
								// the current name (for example "Front" to "FRONT") sends nothing
								// and just closes the dialog.
								if (!newChannelName.equalsIgnoreCase(channelName)) {
									myCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_CHANNELNAME_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetChannelNameReq.parseContent(selectedChannel, newChannelName));
								}
								dlg.dismiss();
							}
						}
					});
					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dlg.dismiss();
						}
					});
					dlg.show();
				}
				break;
			// The button stays disabled while a listen request is pending; on the start path
			// startListeningWithUI keeps it disabled until the 96 reply or the 5 s timeout
			// re-enables it.
			case R.id.btn_sound:
				hideOverlayTips();
				soundButton.setEnabled(false);
				if (bIsStartListening) {
					myCamera.stopListening(selectedChannel);
					bIsStartListening = false;

					// DVR
					if (mDevice.Type == 2) {
						// On a device of Type 2, listening and talking are kept exclusive, so
						// stopping or starting one also stops the other and resets its flag and
						// icon.
						myCamera.stopSpeaking(selectedChannel);
						bIsStartSpeaking = false;
					}

					soundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
					soundButton.setEnabled(true);
				} else {
					if (mDevice.Type == 2) {
						bIsStartSpeaking = false;
						myCamera.stopSpeaking(selectedChannel);
						speakerButton.setBackgroundResource(R.drawable.btn_land_call_on_switch);
					}

					// The flag is set before the request; the 96 reply sets the pressed icon, and
					// delayStartListenTask clears it again if no confirmation comes within 5 s.
					bIsStartListening = true;
					startListeningWithUI(myCamera, selectedChannel, bIsStartListening);
				}
				break;
			case R.id.btn_speaker:
				hideOverlayTips();
				speakerButton.setEnabled(false);

				// Toggles two-way talk. The button is disabled first and re-enabled either here on
				// the stop path or by the 97 message once the speak channel has answered.
				if (bIsStartSpeaking) {
					recordingProgressBar.setVisibility(View.GONE);

					if (mDevice.Type == 2) {
						bIsStartListening = false;
						myCamera.stopListening(selectedChannel);
						removeStartListenInfoDelayRun();
						soundButton.setEnabled(true);
					}

					bIsStartSpeaking = false;
					bSwitchSpeaker = false;
					myCamera.stopSpeaking(selectedChannel);

					speakerButton.setBackgroundResource(R.drawable.btn_land_call_on_switch);
					speakerButton.setEnabled(true);
				} else if (Util.isHasPermission(appContext)) {
					// The spinner shown here is hidden by the 97 message when retStartChannel
					// reports a result.
					recordingProgressBar.setVisibility(View.VISIBLE);

					if (mDevice.Type == 2) {
						bIsStartListening = false;
						myCamera.stopListening(selectedChannel);
						removeStartListenInfoDelayRun();
						soundButton.setEnabled(true);
						soundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
					}

					// bSwitchSpeaker marks a start that is still waiting for its 97 reply, so a
					// layout rebuild in the meantime does not call startSpeaking a second time
					// (the setup methods test bIsStartSpeaking && !bSwitchSpeaker).
					bIsStartSpeaking = true;
					bSwitchSpeaker = true;
					// stopSpeaking runs before startSpeaking so any earlier speak session on this
					// channel is ended before a new one is opened.
					myCamera.stopSpeaking(selectedChannel);
					myCamera.startSpeaking(selectedChannel);
				} else {
					Toast.makeText(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.txt_permission), Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.button_recording:
				hideOverlayTips();

				// The same button toggles recording. Stopping goes through stopRecordingUI, which
				// hands the camera call to the pool thread.
				if (bIsPlayRecord) {
					Log.i("toco", "   deInitiRecord  -0  ");
					stopRecordingUI();
				} else {
					Log.i("toco", "   startRecording  -0  ");
					// getFreeSpaceMb returns -1 below API 18, so recording is refused there as
					// well as whenever 300 MB or less is free.
					if (getFreeSpaceMb() > 300) {
						recordingProgressBar.setVisibility(View.VISIBLE);

						// Recording is accepted only for the two codec ids 78 and 80; any other id
						// hides the spinner and shows the format tip without changing the
						// recording state.
						if (myCamera.getVideoCodecId(selectedChannel) != 78 && myCamera.getVideoCodecId(selectedChannel) != 80) {
							recordingProgressBar.setVisibility(View.GONE);
							Toast.makeText(appContext, R.string.recording_tips_format, Toast.LENGTH_SHORT).show();
							break;
						}
						// Snapshot and quality changes are disabled for as long as bIsPlayRecord
						// is true; stopRecordingUI or the failure path turns them back on.
						snapshotButton.setEnabled(false);
						qvgaButton.setEnabled(false);
						bIsPlayRecord = true;

						// Passes the current listening flag as the second argument, so the audio
						// channel is opened for the recording whether or not the user is
						// listening.
						myCamera.startListening(selectedChannel, bIsStartListening);

						recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
						// Builds Record/<uid>/CH<n> under external storage, with a 1-based folder
						// number: selectedChannel 0 becomes CH1.
						File storage = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Record/");
						File deviceFolder = new File(storage.getAbsolutePath() + File.separator + devUid);
						File channelFolder = new File(deviceFolder.getAbsolutePath() + File.separator + "CH" + (selectedChannel + 1));
						// mkdir makes one level only, so the parents are created first in this
						// order; a false return from mkdir is not checked.
						if (!storage.exists()) {
							try {
								storage.mkdir();
							} catch (SecurityException se) {
							}
						}
						if (!deviceFolder.exists()) {
							try {
								deviceFolder.mkdir();
							} catch (SecurityException se) {
							}
						}
						if (!channelFolder.exists()) {
							try {
								channelFolder.mkdir();
							} catch (SecurityException se) {
							}
						}
						final String pathName = makeRecordName();
						final String recordFile = channelFolder.getAbsolutePath() + File.separator + pathName;
						// The snapshot path reuses the record name with "mp4" replaced by "png",
						// for example "..._090503.mp4" becomes "..._090503.png" in the same
						// folder.
						snapshotPath = channelFolder.getAbsolutePath() + File.separator + pathName.replace("mp4", "png");

						Log.i("toco", "   startRecording  -1  ");
						// Recording starts on a pool thread. On success the camera listener is
						// cleared and the timer is started through handlerRecordResult; on failure
						// the controls are reset.
						threadPool.submit(new Runnable() {
							// startRecording runs on the pool so the click returns at once;
							// recordFile is final, so the path the worker uses cannot change after
							// the click.
							@Override
							public void run() {
								if (myCamera != null && myCamera.startRecording(recordFile, true, selectedChannel)) {
									Log.i("toco", "   startRecording  -2  ");
									myCamera.SetCameraListener(null);
									myCamera.setThumbnailPath(recordFile, appContext);
									handlerRecordResult.sendEmptyMessage(0);
								} else {
									runOnUiThread(new Runnable() {
										public void run() {
											stopRecordingUI();
										}
									});
								}
							}
						});
					} else {
						Toast.makeText(appContext, R.string.recording_tips_size, Toast.LENGTH_SHORT).show();
					}

				}
				break;
			case R.id.button_snapshot:
				hideOverlayTips();

				// With external storage not mounted the tap does nothing beyond hiding the
				// overlays.
				if (isSdCardMounted()) {

					// Snapshots go to Snapshot/<uid>/CH<n>/<yyyyMMdd_HHmmss>.png, with each folder
					// created parent first as for recordings.
					File storage = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/");
					File deviceFolder = new File(storage.getAbsolutePath() + File.separator + devUid);
					File channelFolder = new File(deviceFolder.getAbsolutePath() + File.separator + "CH" + (selectedChannel + 1));
					if (!storage.exists()) {
						try {
							storage.mkdir();
						} catch (SecurityException se) {
						}
					}
					if (!deviceFolder.exists()) {
						try {
							deviceFolder.mkdir();
						} catch (SecurityException se) {
						}
					}
					if (!channelFolder.exists()) {
						try {
							channelFolder.mkdir();
						} catch (SecurityException se) {
						}
					}
					snapshotPath = channelFolder.getAbsolutePath() + File.separator + makeSnapshotName();

					if (myCamera != null) {
						// Registering this activity lets OnSnapshotComplete report the saved file
						// after the media scan. A true return already sends message 98, so the
						// "snapshot ok" tip can be shown twice.
						myCamera.SetCameraListener(DvrLiveViewActivity.this);
						if (myCamera.setSnapshotByCurrentBitmap(appContext, selectedChannel, snapshotPath)) {
							uiHandler.sendEmptyMessage(98);
						}
					}
				}
				break;
			case R.id.button_QVGA:
				// The second tap closes the quality panel and cancels its auto-hide. The first tap
				// hides both toolbars, shows the panel and schedules qvgaHideTipsRunnable to close
				// it after 2000 ms.
				if (bQvgaPressed) {
					hideOverlayTips();

					qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
					bQvgaPressed = false;
					removeQvgaHideTipsInfoDelayRun();
				} else {
					// Clearing bModeFullScreen here keeps OnClick in step: the next tap on the
					// monitor shows the bars again.
					bModeFullScreen = false;
					if (toolbarLayout != null) {
						Animation animation = AnimationUtils.loadAnimation(DvrLiveViewActivity.this, R.anim.bottombar_slide_hide);
						toolbarLayout.startAnimation(animation);
						toolbarLayout.setVisibility(View.INVISIBLE);
					}

					if (mTitleLayout != null) {
						Animation animation = AnimationUtils.loadAnimation(DvrLiveViewActivity.this, R.anim.topbar_slide_hide);
						mTitleLayout.startAnimation(animation);
						mTitleLayout.setVisibility(View.GONE);
					}
					hideOverlayTips();
					showQuality();

					qvgaButton.setBackgroundResource(R.drawable.btn_lv_qvga_h);
					bQvgaPressed = true;

					removeQvgaHideTipsInfoDelayRun();
					uiHandler.postDelayed(qvgaHideTipsRunnable, 2000);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Bound to the views in setupPortraitLayout. Besides the shared buttons it handles the online
	 * overlay (start or reconnect), the event list and renaming through the action-bar title.
	 */
	private View.OnClickListener portraitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_FullScreen:
			case R.id.btn_FullScreen_Hard:
				runOnUiThread(new Runnable() {
					public void run() {
						if (DvrLiveViewActivity.this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
							DvrLiveViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
					}
				});
				break;
			case R.id.btnMAX:
				videoQuality = 0x01;
				btnChangeQuality(videoQuality);
				hideOverlayTips();
				break;
			case R.id.btnMID:
				videoQuality = 0x03;
				btnChangeQuality(videoQuality);
				hideOverlayTips();
				break;
			case R.id.btnMIN:
				videoQuality = 0x05;
				btnChangeQuality(videoQuality);
				hideOverlayTips();
				break;
			case R.id.rl_online:
				// Taps are ignored while connecting; connectionStatus is compared with the
				// localized status strings, so it must hold one of those texts for a branch to
				// match.
				if (connectionStatusButton != null && !DvrLiveViewActivity.this.getText(R.string.connstus_connecting).toString().equals(connectionStatus)) {

					boolean connected = true;
					if (DvrLiveViewActivity.this.getText(R.string.connstus_connected).toString().equals(connectionStatus)) {
						connected = true;
					} else if (DvrLiveViewActivity.this.getText(R.string.connstus_wrong_password).toString().equals(connectionStatus)) {
						connected = false;
					} else {
						connected = false;
					}
					// When connected, the overlay tap starts playback: both monitors are detached,
					// the thirty-minute prompt is re-armed, and the attach is posted with 0 delay
					// so it runs after this click has finished.
					if (connected) {
						progressBar.setVisibility(View.VISIBLE);
						onlineLayout.setVisibility(View.VISIBLE);
						playImageView.setVisibility(View.GONE);
						if (softMonitor != null) {
							softMonitor.deattachCamera();
						}
						if (hardMonitor != null) {
							hardMonitor.deattachCamera();
						}
						removeThirtyMinTimeoutInfoDelayRun();
						uiHandler.postDelayed(thirtyMinTimeoutTask, liveTimeoutMs);
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// A weak stored password (as in LiveViewActivity) asks for a new one first.
								if (!Util.isMuxCharNum(mDevice.View_Password) || mDevice.View_Password.length() < 8 || mDevice.View_Password.length() > 20) {
									// Saved so clickyes can check the "old password" the user
									// types against the password stored for the device.
									oldPassword = mDevice.View_Password;
									Custom_OkPW_Dialog.registDialogListener(DvrLiveViewActivity.this);
									Custom_OkPW_Dialog okDialog = new Custom_OkPW_Dialog(DvrLiveViewActivity.this, getText(R.string.txt_modify_camera_password).toString(), getText(R.string.ok).toString(), 1);
									okDialog.setCanceledOnTouchOutside(false);
									okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
									okDialog.show();
								} else if (NewMultiViewActivity.isRunSoft) {
									// startShow runs before attachCamera in both branches, and the
									// monitor used matches the decoder flag passed to startShow.
									myCamera.startShow(selectedChannel, true, NewMultiViewActivity.isRunSoft, false);
									softMonitor.attachCamera(myCamera, selectedChannel);
								} else {
									myCamera.startShow(selectedChannel, true, NewMultiViewActivity.isRunSoft, false);
									hardMonitor.attachCamera(myCamera, selectedChannel);
								}
							}
						}, 0);
					} else {
						// With a wrong-password status the tap asks for the password, saves it to
						// the database and reconnects; any other status disconnects and reconnects
						// on the next loop pass.
						if (DvrLiveViewActivity.this.getText(R.string.connstus_wrong_password).toString().equals(connectionStatus)) {
							final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(DvrLiveViewActivity.this, R.style.HoloAlertDialog)).create();
							dlg.setIcon(android.R.drawable.ic_menu_more);
							View view = dlg.getLayoutInflater().inflate(R.layout.modify_dev_password, null);
							dlg.setView(view);
							TextView txtTitiletip = (TextView) view.findViewById(R.id.txt_titiletip);
							txtTitiletip.setText(DvrLiveViewActivity.this.getText(R.string.txt_input_password));
							final EditText edtText = (EditText) view.findViewById(R.id.edtText);
							Button btnOK = (Button) view.findViewById(R.id.btnOK);
							Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
							btnOK.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String password = edtText.getText().toString();
									// The typed text is saved unchecked, including an empty
									// string, and passed to updateDeviceInfoByDBID with two of its
									// fields as empty strings.
									mDevice.View_Password = password;
									DatabaseManager dbManager = new DatabaseManager(DvrLiveViewActivity.this);
									dbManager.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName, "", "", mDevice.View_Account, mDevice.View_Password, mDevice.EventNotification, mDevice.ChannelIndex);
									myCamera.disconnect();
									myCamera.connect(mDevice.UID);
									dlg.dismiss();
								}
							});
							btnCancel.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dlg.dismiss();
								}
							});
							dlg.show();
						} else if (myCamera != null) {
							// Disconnecting and detaching here, then connecting in a posted
							// runnable, lets the detach finish before the new connect begins.
							myCamera.disconnect();
							if (softMonitor != null) {
								softMonitor.deattachCamera();
							}
							if (hardMonitor != null) {
								hardMonitor.deattachCamera();
							}
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {

									myCamera.disconnect();
									myCamera.connect(devUid);

								}
							}, 0);
						}
					}
				}
				break;
			case R.id.btn_sound:
				hideOverlayTips();
				// Unlike the landscape handler, this path does not disable the button itself;
				// startListeningWithUI disables it when listening starts.
				if (bIsStartListening) {
					myCamera.stopListening(selectedChannel);
					bIsStartListening = false;

					// DVR
					if (mDevice.Type == 2) {
						myCamera.stopSpeaking(selectedChannel);
						bIsStartSpeaking = false;
					}

					soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
				} else {
					if (mDevice.Type == 2) {
						bIsStartSpeaking = false;
						myCamera.stopSpeaking(selectedChannel);
						speakerButton.setBackgroundResource(R.drawable.btn_call_on_switch);
					}

					bIsStartListening = true;
					startListeningWithUI(myCamera, selectedChannel, bIsStartListening);
				}
				break;
			case R.id.btn_speaker:
				hideOverlayTips();
				// Mirrors the landscape talk toggle with portrait drawables. On the stop path for
				// a device of Type 2 it stops listening but does not cancel the listen timeout.
				speakerButton.setEnabled(false);

				if (bIsStartSpeaking) {
					recordingProgressBar.setVisibility(View.GONE);

					if (mDevice.Type == 2) {
						bIsStartListening = false;
						myCamera.stopListening(selectedChannel);
					}

					bIsStartSpeaking = false;
					bSwitchSpeaker = false;
					myCamera.stopSpeaking(selectedChannel);

					speakerButton.setBackgroundResource(R.drawable.btn_call_on_switch);
					speakerButton.setEnabled(true);
				} else if (Util.isHasPermission(appContext)) {
					recordingProgressBar.setVisibility(View.VISIBLE);

					if (mDevice.Type == 2) {
						bIsStartListening = false;
						myCamera.stopListening(selectedChannel);
						removeStartListenInfoDelayRun();
						soundButton.setEnabled(true);
						soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
					}

					bIsStartSpeaking = true;
					bSwitchSpeaker = true;
					myCamera.stopSpeaking(selectedChannel);
					myCamera.startSpeaking(selectedChannel);
				} else {
					Toast.makeText(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.txt_permission), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btn_eventlist:
				// Passes the device identity, credentials, current status, channel and type to
				// EventListActivity. Request code 3 is not one that onActivityResult acts on.
				Bundle listExtras = new Bundle();
				listExtras.putString("dev_uid", mDevice.UID);
				listExtras.putString("dev_uuid", mDevice.UUID);
				listExtras.putString("dev_nickname", mDevice.NickName);
				listExtras.putString("conn_status", connectionStatus);
				listExtras.putString("view_acc", mDevice.View_Account);
				listExtras.putString("view_pwd", mDevice.View_Password);
				listExtras.putInt("camera_channel", selectedChannel);
				listExtras.putInt("dev_type", mDevice.Type);

				Intent it = new Intent();
				it.putExtras(listExtras);
				it.setClass(DvrLiveViewActivity.this, EventListActivity.class);
				startActivityForResult(it, 3);
				break;
			case R.id.button_recording:
				hideOverlayTips();

				// Same flow as the landscape recording handler, except that on failure the
				// controls are reset inline and an edit-failure toast is shown instead of calling
				// stopRecordingUI.
				if (bIsPlayRecord) {
					stopRecordingUI();
					Log.i("toco", "   deInitiRecord  -0  ");
				} else {
					Log.i("toco", "   startRecording  -0  ");
					if (getFreeSpaceMb() > 300) {
						recordingProgressBar.setVisibility(View.VISIBLE);

						if (myCamera.getVideoCodecId(selectedChannel) != 78 && myCamera.getVideoCodecId(selectedChannel) != 80) {
							recordingProgressBar.setVisibility(View.GONE);
							Toast.makeText(appContext, R.string.recording_tips_format, Toast.LENGTH_SHORT).show();
							break;
						}
						snapshotButton.setEnabled(false);
						qvgaButton.setEnabled(false);
						bIsPlayRecord = true;

						myCamera.startListening(selectedChannel, bIsStartListening);

						recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
						File storage = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Record/");
						File deviceFolder = new File(storage.getAbsolutePath() + File.separator + devUid);
						File channelFolder = new File(deviceFolder.getAbsolutePath() + File.separator + "CH" + (selectedChannel + 1));
						if (!storage.exists()) {
							try {
								storage.mkdir();
							} catch (SecurityException se) {
							}
						}
						if (!deviceFolder.exists()) {
							try {
								deviceFolder.mkdir();
							} catch (SecurityException se) {
							}
						}
						if (!channelFolder.exists()) {
							try {
								channelFolder.mkdir();
							} catch (SecurityException se) {
							}
						}
						final String pathName = makeRecordName();
						final String recordFile = channelFolder.getAbsolutePath() + File.separator + pathName;
						snapshotPath = channelFolder.getAbsolutePath() + File.separator + pathName.replace("mp4", "png");

						threadPool.submit(new Runnable() {
							@Override
							public void run() {
								if (myCamera != null && myCamera.startRecording(recordFile, true, selectedChannel)) {
									myCamera.SetCameraListener(null);
									myCamera.setThumbnailPath(recordFile, appContext);
									handlerRecordResult.sendEmptyMessage(0);
								} else {
									// The reset runs on the main thread because the failure is
									// detected on the pool thread, and view changes must happen on
									// the main thread.
									runOnUiThread(new Runnable() {
										public void run() {
											if (frameMode == FrameMode.PORTRAIT) {
												recordButton.setBackgroundResource(R.drawable.btn_recording_switch_start);
											} else {
												recordButton.setBackgroundResource(R.drawable.btn_land_recording_switch_start);
											}
											bIsPlayRecord = false;
											recordingProgressBar.setVisibility(View.GONE);
											snapshotButton.setEnabled(true);
											qvgaButton.setEnabled(true);
											mLytRecording.setVisibility(View.GONE);
											Toast.makeText(appContext, R.string.tips_edit_camera_fail, Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						});
					} else {
						Toast.makeText(appContext, R.string.recording_tips_size, Toast.LENGTH_SHORT).show();
					}

				}
				break;
			case R.id.button_snapshot:
				hideOverlayTips();

				if (isSdCardMounted()) {

					File storage = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/");
					File deviceFolder = new File(storage.getAbsolutePath() + File.separator + devUid);
					File channelFolder = new File(deviceFolder.getAbsolutePath() + File.separator + "CH" + (selectedChannel + 1));
					if (!storage.exists()) {
						try {
							storage.mkdir();
						} catch (SecurityException se) {
						}
					}
					if (!deviceFolder.exists()) {
						try {
							deviceFolder.mkdir();
						} catch (SecurityException se) {
						}
					}
					if (!channelFolder.exists()) {
						try {
							channelFolder.mkdir();
						} catch (SecurityException se) {
						}
					}
					snapshotPath = channelFolder.getAbsolutePath() + File.separator + makeSnapshotName();

					if (myCamera != null) {
						myCamera.SetCameraListener(DvrLiveViewActivity.this);
						if (myCamera.setSnapshotByCurrentBitmap(appContext, selectedChannel, snapshotPath)) {
							uiHandler.sendEmptyMessage(98);
						}
					}
				}
				break;
			case R.id.button_QVGA:
				if (bQvgaPressed) {
					hideOverlayTips();

					qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
					bQvgaPressed = false;
					removeQvgaHideTipsInfoDelayRun();
				} else {
					hideOverlayTips();
					showQuality();

					qvgaButton.setBackgroundResource(R.drawable.btn_lv_qvga_h);
					bQvgaPressed = true;

					removeQvgaHideTipsInfoDelayRun();
					uiHandler.postDelayed(qvgaHideTipsRunnable, 2000);
				}
				break;
			// Portrait rename goes through the action-bar title view; the dialog logic is the same
			// as the landscape tvTitle case.
			case R.id.bar_text:
				if (mDevice != null) {
					// Modify channel name
					final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(DvrLiveViewActivity.this, R.style.HoloAlertDialog)).create();
					dlg.setIcon(android.R.drawable.ic_menu_more);
					LayoutInflater inflater = dlg.getLayoutInflater();
					View view = inflater.inflate(R.layout.modify_dev_name, null);
					dlg.setView(view);

					TextView titleTip = (TextView) view.findViewById(R.id.txt_titiletip);
					titleTip.setText(DvrLiveViewActivity.this.getText(R.string.txtChannelName));
					final EditText edname = (EditText) view.findViewById(R.id.edtText);
					Button btnOK = (Button) view.findViewById(R.id.btnOK);
					Button btnCancel = (Button) view.findViewById(R.id.btnCancel);

					btnOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							newChannelName = edname.getText().toString();
							if (newChannelName.length() == 0) {
								final Custom_Ok_Dialog mOkDialog = new Custom_Ok_Dialog(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.tips_all_field_can_not_empty).toString(), DvrLiveViewActivity.this.getText(R.string.ok).toString());

								mOkDialog.setCanceledOnTouchOutside(false);
								mOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
								mOkDialog.show();
								if (!edname.isFocused()) {
									edname.requestFocus();
									mOkDialog.dismiss();
								}
							} else {
								if (!newChannelName.equalsIgnoreCase(channelName)) {
									myCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_CHANNELNAME_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetChannelNameReq.parseContent(selectedChannel, newChannelName));
								}
								dlg.dismiss();
							}
						}
					});
					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dlg.dismiss();
						}
					});
					dlg.show();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Every camera callback ends up here on the main thread. Codes 1–8 are session or channel
	 * results, 95 debug info, 96 the listen result, 97 the speak-channel result, 98 the snapshot
	 * tip, and 99 frame statistics; IOTYPE values are IO-control replies.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Messages from receiveSessionInfo and the debug callbacks carry an empty or no
			// bundle, so avChannel reads 0 and byteArray is null for them.
			Bundle bundle = msg.getData();
			int avChannel = bundle.getInt("avChannel");
			byte[] byteArray = bundle.getByteArray("data");
			// "ret" is only put by retStartChannel; other messages read the -1 default.
			int res = bundle.getInt("ret", -1);
			Boolean bRet = bundle.getBoolean("listenRet", false);
			// Filled only by IOTC_Session_Check in the debug branch of code 99; other cases never
			// read it.
			St_SInfo stSInfo = new St_SInfo();
			switch (msg.what) {
			// Logged as the connecting state. The UI is reset first, but the status text is left
			// as it is when both the session and the selected channel already report connected.
			case 1:
				Debug_Log.i("DvrLiveViewActivity", "==== CONNECTION_STATE_CONNECTING run ==== ");
				deinitLiveUI();

				if (myCamera.isSessionConnected() && myCamera.isChannelConnected(selectedChannel)) {
					break;
				}
				connectionStatus = DvrLiveViewActivity.this.getText(R.string.connstus_connecting).toString();
				if (connectionStatusButton != null) {
					connectionStatusButton.setText(connectionStatus);
					connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
				}
				setLiveBgUI(connectionStatus);
				break;

			case 2:
				// Logged as the connected state, which ends the 500 ms connect retry loop.
				removeConnectRunnable();
				Debug_Log.i("DvrLiveViewActivity", "==== CONNECTION_STATE_CONNECTED run ==== isAutoRunLive = " + NewMultiViewActivity.isAutoRunLive);

				// A session-level report has avChannel 0, so with selectedChannel 2 it fails this
				// test and the branch below starts the channels; the later channel report with
				// avChannel 2 then passes here.
				if (myCamera.isSessionConnected() && avChannel == selectedChannel && myCamera.isChannelConnected(selectedChannel)) {

					synAudioFormat();

					connectionStatus = DvrLiveViewActivity.this.getText(R.string.connstus_connected).toString();
					if (connectionStatusButton != null) {
						connectionStatusButton.setText(connectionStatus);
						connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_online);
					}
					// With auto-run set, playback starts directly instead of waiting for a tap on
					// the overlay; the flag is cleared first so a repeated connected report does
					// not restart playback.
					if (NewMultiViewActivity.isAutoRunLive) {

						NewMultiViewActivity.isAutoRunLive = false;

						Debug_Log.i("DvrLiveViewActivity", "CONNECTION_STATE_CONNECTED-----> isAutoRunLive = " + NewMultiViewActivity.isAutoRunLive);
						onlineLayout.setVisibility(View.GONE);

						if (softMonitor != null) {
							softMonitor.deattachCamera();
						}
						if (hardMonitor != null) {
							hardMonitor.deattachCamera();
						}

						removeThirtyMinTimeoutInfoDelayRun();
						uiHandler.postDelayed(thirtyMinTimeoutTask, liveTimeoutMs);
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (NewMultiViewActivity.isRunSoft) {
									myCamera.startShow(selectedChannel, true, NewMultiViewActivity.isRunSoft, false);
									softMonitor.attachCamera(myCamera, selectedChannel);
								} else {
									myCamera.startShow(selectedChannel, true, NewMultiViewActivity.isRunSoft, false);
									hardMonitor.attachCamera(myCamera, selectedChannel);
								}

							}
						}, 0);
					} else {
						setLiveBgUI(connectionStatus);
					}
				} else if (myCamera.isSessionConnected()) {
					// Channel 0 is started first when it is not up, then the selected channel is
					// started with the stored account and password.
					if (!myCamera.isChannelConnected(0)) {
						myCamera.start(0, mDevice.View_Account, mDevice.View_Password);
					}
					myCamera.start(selectedChannel, mDevice.View_Account, mDevice.View_Password);
				}

				break;

			// Codes 3, 4, 6 and 8 all show the disconnected status; only code 5 shows the
			// wrong-password status, which the overlay tap handles by asking for a password.
			case 3:
				deinitLiveUI();
				connectionStatus = DvrLiveViewActivity.this.getText(R.string.connstus_disconnect).toString();
				if (connectionStatusButton != null) {
					connectionStatusButton.setText(connectionStatus);
					connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
				}
				setLiveBgUI(connectionStatus);
				break;

			case 4:
				deinitLiveUI();
				connectionStatus = DvrLiveViewActivity.this.getText(R.string.connstus_disconnect).toString();
				if (connectionStatusButton != null) {
					connectionStatusButton.setText(connectionStatus);
					connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
				}
				setLiveBgUI(connectionStatus);
				break;

			case 5:
				deinitLiveUI();
				connectionStatus = DvrLiveViewActivity.this.getText(R.string.connstus_wrong_password).toString();
				if (connectionStatusButton != null) {
					connectionStatusButton.setText(connectionStatus);
					connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
				}
				setLiveBgUI(connectionStatus);
				break;

			case 6:
				deinitLiveUI();
				connectionStatus = DvrLiveViewActivity.this.getText(R.string.connstus_disconnect).toString();
				if (connectionStatusButton != null) {
					connectionStatusButton.setText(connectionStatus);
					connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
				}
				setLiveBgUI(connectionStatus);
				break;

			case 8:
				deinitLiveUI();
				connectionStatus = DvrLiveViewActivity.this.getText(R.string.connstus_disconnect).toString();
				if (connectionStatusButton != null) {
					connectionStatusButton.setText(connectionStatus);
					connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
				}
				setLiveBgUI(connectionStatus);
				break;

			// Refreshes only the SID/index and command/result debug readouts, and only when
			// Debug_Log.isDebug is on.
			case 95:
				if (Debug_Log.isDebug) {
					if (sidText != null) {
						sidText.setText(String.valueOf(myCamera.debugSID) + "," + String.valueOf(myCamera.debugavIndex) + "  ");
					}
					if (cmdText != null) {
						cmdText.setText(String.valueOf(myCamera.debugavIOType) + "," + String.valueOf(myCamera.debugavIOret) + "  ");
					}
				}
				break;

			case 96:
				Debug_Log.i("DvrLiveViewActivity", "==== START_LISTEN_RET run ==== starListenRet = " + bRet);
				// A failed reply (false) is ignored, so the 5 s delayStartListenTask later resets
				// the button and shows the no-audio tip.
				if (bIsListenPending && bRet) {
					bIsListenPending = false;
					recordingProgressBar.setVisibility(View.GONE);
					soundButton.setEnabled(true);
					removeStartListenInfoDelayRun();
					if (frameMode == FrameMode.PORTRAIT) {
						soundButton.setBackgroundResource(R.drawable.btn_tb_sound_h);
					} else {
						soundButton.setBackgroundResource(R.drawable.btn_lv_sound_s_h);
					}
					bIsStartListening = true;
				}
				break;

			case 97:
				Debug_Log.i("DvrLiveViewActivity", "==== START_CHANNEL_RET run ==== starChannelRet = " + res);
				recordingProgressBar.setVisibility(View.GONE);
				speakerButton.setEnabled(true);
				// A negative result means the speak channel did not open: talk is turned off, and
				// the tip reads the format message for -99 and the create-channel failure for any
				// other negative value.
				if (res < 0) {
					bIsStartSpeaking = false;
					if (frameMode == FrameMode.PORTRAIT) {
						speakerButton.setBackgroundResource(R.drawable.btn_call_on_switch);
					} else {
						speakerButton.setBackgroundResource(R.drawable.btn_land_call_on_switch);
					}
					if (res == -99) {
						mTvRecordingTip.setText(DvrLiveViewActivity.this.getText(R.string.recording_tips_format));
					} else {
						mTvRecordingTip.setText(DvrLiveViewActivity.this.getText(R.string.tips_failed_create_channel));
					}
					mTvRecordingTip.setVisibility(View.VISIBLE);
					removeHideTipsInfoDelayRun();
					uiHandler.postDelayed(hideTipsRunnable, 2000);
					break;
				}
				if (frameMode == FrameMode.PORTRAIT) {
					speakerButton.setBackgroundResource(R.drawable.btn_lv_talking_h);
				} else {
					speakerButton.setBackgroundResource(R.drawable.btn_lv_talking_s_h);
				}
				bSwitchSpeaker = false;
				bIsStartSpeaking = true;
				break;

			// Shows the snapshot-saved tip and hides it again after 2000 ms, cancelling any
			// earlier pending hide so the full 2 s applies.
			case 98:
				mTvRecordingTip.setText(DvrLiveViewActivity.this.getText(R.string.tips_snapshot_ok));
				mTvRecordingTip.setVisibility(View.VISIBLE);
				removeHideTipsInfoDelayRun();
				uiHandler.postDelayed(hideTipsRunnable, 2000);
				break;

			case 99:
				if (Debug_Log.isDebug) {
					// In debug builds the full statistics panel is shown; otherwise only the
					// resolution line, and only after the first frame has set videoWidth and
					// videoHeight.
					IOTCAPIs.IOTC_Session_Check(myCamera.getMSID(), stSInfo);
					resolutionText1.setVisibility(View.GONE);
					pnlCameraInfo.setVisibility(View.VISIBLE);
					if (bIsFirstConnected && resolutionText != null) {
						resolutionText.setText(String.valueOf(videoWidth) + "x" + String.valueOf(videoHeight) + "  ");
					}
					if (frameRateText != null) {
						frameRateText.setText(String.valueOf(frameRate) + "  ");
					}
					if (bpsText != null) {
						bpsText.setText(String.valueOf(bitRate) + "Kbps");
					}
					if (onlineText != null) {
						onlineText.setText(String.valueOf(onlineNm) + "  ");
					}
					if (sidText != null) {
						sidText.setText(String.valueOf(myCamera.debugSID) + "," + String.valueOf(myCamera.debugavIndex) + "  ");
					}
					if (cmdText != null) {
						cmdText.setText(String.valueOf(myCamera.debugavIOType) + "," + String.valueOf(myCamera.debugavIOret) + "  ");
					}
					if (frameratioText != null) {
						frameratioText.setText(String.valueOf(videoFrameCount) + "  ");
					}
					if (incompleteFrameCountText != null) {
						incompleteFrameCountText.setText(String.valueOf(incompleteFrameCount) + "  ");
					}
					if (connModeText != null) {
						connModeText.setText(getConnectionModeText(myCamera != null ? (int) stSInfo.Mode : -1) + " C: " + IOTCAPIs.IOTC_Get_Nat_Type() + ", D: " + stSInfo.NatType + ",R" + myCamera.getbResend() + "   ");
					}
					if (codecText != null) {
						codecText.setText(NewMultiViewActivity.isRunSoft ? " SW" : " HW");
					}
					break;
				}
				resolutionText1.setVisibility(View.VISIBLE);
				pnlCameraInfo.setVisibility(View.GONE);
				if (bIsFirstConnected && resolutionText1 != null) {
					resolutionText1.setText(String.valueOf(videoWidth) + "x" + String.valueOf(videoHeight) + "   ");
				}
				break;

			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP: {
				// The first 4 bytes hold a little-endian result. A result of 0 means the device
				// accepted the request, and only then are the buttons re-coloured for the
				// videoQuality the user picked.
				byte[] bytes = new byte[4];
				System.arraycopy(byteArray, 0, bytes, 0, 4);
				int ret = Packet.byteArrayToInt_Little(bytes);
				Debug_Log.i("DvrLiveViewActivity", " IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP ret = " + ret);
				if (ret == 0) {
					updateQualityTextColor(videoQuality);
				}
				break;
			}

			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP: {
				// Byte 4 of the reply holds the current quality, which replaces videoQuality so
				// later layout rebuilds highlight the same button.
				byte quality = byteArray[4];
				Debug_Log.i("DvrLiveViewActivity", " IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP videoQuality = " + quality);
				videoQuality = quality;
				updateQualityTextColor(quality);
				break;
			}

			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP: {
				// The reply holds two little-endian ints, the channel at offset 0 and the format
				// at offset 4. The format is stored on the device and in the database, then pushed
				// to the camera through synAudioFormat.
				int ch = Packet.byteArrayToInt_Little(byteArray, 0);
				int audioformat = Packet.byteArrayToInt_Little(byteArray, 4);
				Debug_Log.i("DvrLiveViewActivity", "==== setAudioInputCodecId ==== ch = " + ch + " audioformat = " + audioformat + " sample = " + byteArray[8]);
				mDevice.AudioFormat = audioformat;
				DatabaseManager dbManager = new DatabaseManager(DvrLiveViewActivity.this);
				dbManager.updateDeviceAudioFormat(myCamera.getUID(), audioformat);
				synAudioFormat();
				break;
			}

			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP:
				// The 20 s dialog timeout is cancelled and the loading layer hidden for any reply,
				// but the result is applied only while a change from clickyes is pending.
				removeDialogTimeout();
				loadingLayout.setVisibility(View.GONE);
				if (bIsConfirmToChangePW) {
					byte[] bytes = new byte[4];
					System.arraycopy(byteArray, 0, bytes, 0, 4);
					int ret = Packet.byteArrayToInt_Little(bytes);
					Debug_Log.i("DvrLiveViewActivity", " IOTYPE_USER_IPCAM_SETPASSWORD_RESP = " + ret);
					// On success the new password is stored, the camera reconnects with it, and
					// the OK button sets auto-run and clicks the overlay so playback starts once
					// connected.
					if (ret == 0) {

						mDevice.View_Password = newPassword;
						DatabaseManager dbManager = new DatabaseManager(DvrLiveViewActivity.this);
						dbManager.updateDeviceLocalPW(mDevice.UID, newPassword);
						myCamera.disconnect();
						myCamera.connect(mDevice.UID);

						final Custom_Ok_Dialog mOkDialog = new Custom_Ok_Dialog(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.txt_Change_Password_Success).toString(), DvrLiveViewActivity.this.getText(R.string.ok).toString());
						mOkDialog.setCanceledOnTouchOutside(false);
						mOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
						mOkDialog.show();

						Button btnOk = (Button) mOkDialog.findViewById(R.id.btnSingle);
						btnOk.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mOkDialog.dismiss();

								NewMultiViewActivity.isAutoRunLive = true;
								Debug_Log.i("DvrLiveViewActivity", "btnOk.setOnClickListener-----> isAutoRunLive = " + NewMultiViewActivity.isAutoRunLive);
								onlineLayout.performClick();
							}
						});
					} else {
						// On a failed change, newPassword falls back to the password held before
						// the change.
						newPassword = oldPassword;
						final Custom_Ok_Dialog mOkDialog = new Custom_Ok_Dialog(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.tips_new_passwords_do_not_match).toString(), DvrLiveViewActivity.this.getText(R.string.ok).toString());
						mOkDialog.setCanceledOnTouchOutside(false);
						mOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
						mOkDialog.show();
					}
				}
				break;

			// Applies the name from the rename dialog to the title and mChannelInfo, then updates
			// and saves the first channelList entry whose ChannelIndex matches selectedChannel.
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_CHANNELNAME_RESP:
				channelName = newChannelName;
				titleText.setText(channelName);
				mChannelInfo.setChannelName(channelName);
				for (int i = 0; i < channelList.size(); i++) {
					if (channelList.get(i).ChannelIndex == selectedChannel) {
						channelList.get(i).ChannelName = channelName;
						final DatabaseManager dbManager = new DatabaseManager(DvrLiveViewActivity.this);
						dbManager.updateChannelInfoByUID(devUid, channelList.get(i).ChannelIndex, channelList.get(i).MonitorIndex, channelList.get(i).ChannelName);
						break;
					}
				}
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Shows a timeout toast and leaves the screen; removeIframeInfoDelayRun cancels it once a
	 * frame arrives or an event launch begins.
	 */
	private Runnable iframeTimeoutTask = new Runnable() {
		@Override
		public void run() {
			Debug_Log.i("DvrLiveViewActivity", "==== delayRunIframe Run ====");
			Toast.makeText(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.txtTimeout).toString(), Toast.LENGTH_SHORT).show();
			liveExit(1);
		}
	};

	/**
	 * Thirty minutes after being posted, asks whether to keep watching. The right button restarts
	 * the stream and re-arms the prompt; the left one leaves through liveExit(0).
	 */
	private Runnable thirtyMinTimeoutTask = new Runnable() {

		@Override
		public void run() {
			Debug_Log.i("DvrLiveViewActivity", "==== delayRun30Min Run ====");

			final Custom_Dialog_Edit exitDialog = new Custom_Dialog_Edit(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.txtliveview).toString(), DvrLiveViewActivity.this.getText(R.string.btnNo).toString(), DvrLiveViewActivity.this.getText(R.string.btnYes).toString(), false);
			exitDialog.setOn_button_click_Listener(new Custom_Dialog_Edit.On_button_click_listener() {

				@Override
				public void right_click() {
					exitDialog.dismiss();

					if (myCamera != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								myCamera.stopShow(selectedChannel);
								if (NewMultiViewActivity.isRunSoft) {
									myCamera.startShow(selectedChannel, true, NewMultiViewActivity.isRunSoft, false);
									softMonitor.setMonitorBackgroundColor(Color.WHITE);
									softMonitor.attachCamera(myCamera, selectedChannel);
								} else {
									myCamera.startShow(selectedChannel, true, NewMultiViewActivity.isRunSoft, false);
									hardMonitor.attachCamera(myCamera, selectedChannel);
								}
							}
						});
					}
					// Re-posting from inside the callback repeats the prompt every thirty minutes
					// for as long as the user keeps answering with the right button.
					uiHandler.postDelayed(thirtyMinTimeoutTask, liveTimeoutMs);
				}

				@Override
				public void left_click() {
					exitDialog.dismiss();
					DvrLiveViewActivity.this.liveExit(0);
				}
			});
			exitDialog.show();

		}
	};

	/**
	 * Posted 2000 ms after a tip is shown. Callers remove any pending copy first, so the newest
	 * tip gets a full two seconds.
	 */
	private Runnable hideTipsRunnable = new Runnable() {
		@Override
		public void run() {
			Debug_Log.i("DvrLiveViewActivity", "==== delayRun Run ====");

			DvrLiveViewActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mTvRecordingTip.setVisibility(View.GONE);
				}
			});
		}
	};

	/**
	 * Posted by startListeningWithUI for 5 s later. If no successful 96 reply removes it first,
	 * listening is stopped, the button reset and the no-audio tip shown.
	 */
	private Runnable delayStartListenTask = new Runnable() {
		@Override
		public void run() {
			Debug_Log.i("DvrLiveViewActivity", "==== delayRunStartListen Run ====");

			bIsStartListening = false;
			myCamera.stopListening(selectedChannel);
			if (frameMode == FrameMode.PORTRAIT) {
				soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
			} else {
				soundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
			}
			soundButton.setEnabled(true);
			recordingProgressBar.setVisibility(View.GONE);
			mTvRecordingTip.setText(DvrLiveViewActivity.this.getText(R.string.txt_no_audio));
			mTvRecordingTip.setVisibility(View.VISIBLE);
			removeHideTipsInfoDelayRun();
			uiHandler.postDelayed(hideTipsRunnable, 2000);
		}
	};

	private Runnable qvgaHideTipsRunnable = new Runnable() {
		@Override
		public void run() {
			Debug_Log.i("DvrLiveViewActivity", "==== delayRunQVGA Run ====");

			DvrLiveViewActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checks bQvgaPressed so that a panel already closed by a tap is not closed a
					// second time and its icon is not reset again.
					if (bQvgaPressed) {
						mLlytQuality.setVisibility(View.GONE);
						qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
						bQvgaPressed = false;
					}
				}
			});
		}
	};

	// Retries the connection every 500 ms until the session reports connected or the screen pauses;
	// onResume starts it again while the session is down
	private Runnable connectRunnable = new Runnable() {
		@Override
		public void run() {
			Debug_Log.i("DvrLiveViewActivity", "==== delayRunConnect Run ====");

			myCamera.connect(devUid);
			uiHandler.postDelayed(this, 500);
		}
	};

	/**
	 * Posted for 20 s when a password change is sent; if SETPASSWORD_RESP does not cancel it
	 * first, the loading layer is hidden and a timeout dialog is shown.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Debug_Log.i("DvrLiveViewActivity", "==== delayRunDlg Run ====");

			progressShowing = false;
			DvrLiveViewActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					loadingLayout.setVisibility(View.GONE);
				}
			});

			final Custom_Ok_Dialog timeOutDialog = new Custom_Ok_Dialog(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.txtTimeout).toString(), DvrLiveViewActivity.this.getText(R.string.ok).toString());

			timeOutDialog.setCanceledOnTouchOutside(false);
			timeOutDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			timeOutDialog.show();
		}
	};

	@Override
	public void OnSnapshotComplete() {
		// Adds the saved image to the media store, then shows the snapshot-saved tip through
		// message 98. snapshotPath must already be set, as the snapshot and recording handlers do.
		MediaScannerConnection.scanFile(this, new String[] { snapshotPath.toString() }, new String[] { "image/*" }, new MediaScannerConnection.OnScanCompletedListener() {
			public void onScanCompleted(String path, Uri uri) {
				Debug_Log.i("ExternalStorage", "Scanned " + path + ":");
				Debug_Log.i("ExternalStorage", "-> uri=" + uri);

				Message m = uiHandler.obtainMessage();
				m.what = 98;

				uiHandler.sendMessage(m);
			}
		});
	}

	/**
	 * Opened from the weak-password dialog. The checks run in this order: all fields filled, old
	 * password matches (ignoring case), new equals confirm, new differs from old, new is 6–20
	 * characters and passes Util.isMuxCharNum. Only then is the change sent.
	 */
	@Override
	public void clickyes(int selectIndex) {
		Debug_Log.i("DvrLiveViewActivity", "==== clickyes ====");

		bIsConfirmToChangePW = false;
		final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(DvrLiveViewActivity.this, R.style.HoloAlertDialog)).create();
		dialog.setIcon(android.R.drawable.ic_menu_more);
		LayoutInflater inflater = dialog.getLayoutInflater();
		View view = inflater.inflate(R.layout.modify_security_code, null);
		dialog.setView(view);
		dialog.setCanceledOnTouchOutside(false);

		final EditText edtOldPasswordView = (EditText) view.findViewById(R.id.edtOldPassword);
		final EditText edtNewPasswordView = (EditText) view.findViewById(R.id.edtNewPassword);
		final EditText edtConfirmPasswordView = (EditText) view.findViewById(R.id.edtConfirmPassword);
		final Button btnOK = (Button) view.findViewById(R.id.btnOK);
		final Button btnCancel = (Button) view.findViewById(R.id.btnCancel);

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingLayout.setVisibility(View.VISIBLE);

				// The timeout is started before validation, so each failing branch below must
				// remove it again, as each one does.
				removeDialogTimeout();
				uiHandler.postDelayed(timeoutRunnable, 20000);

				// These locals shadow the oldPassword and newPassword fields; the fields are
				// reached through DvrLiveViewActivity.this.
				String oldPassword = edtOldPasswordView.getText().toString();
				String newPassword = edtNewPasswordView.getText().toString();
				String confirmPassword = edtConfirmPasswordView.getText().toString();

				Debug_Log.i("DvrLiveViewActivity", "==== CheckPw easy password ====");
				if (oldPassword.length() == 0 || newPassword.length() == 0 || confirmPassword.length() == 0) {

					removeDialogTimeout();
					loadingLayout.setVisibility(View.GONE);
					dialog.dismiss();
					final Custom_OkPW_Dialog mOkDialog = new Custom_OkPW_Dialog(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.tips_all_field_can_not_empty).toString(), DvrLiveViewActivity.this.getText(R.string.ok).toString());
					mOkDialog.setCanceledOnTouchOutside(false);
					mOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					mOkDialog.show();

				} else if (!oldPassword.equalsIgnoreCase(DvrLiveViewActivity.this.oldPassword)) {

					// The comparison with the stored password ignores case, so "Abc123" is
					// accepted for a stored "abc123".
					removeDialogTimeout();
					loadingLayout.setVisibility(View.GONE);
					dialog.dismiss();
					final Custom_OkPW_Dialog mOkDialog = new Custom_OkPW_Dialog(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.tips_old_password_is_wrong).toString(), DvrLiveViewActivity.this.getText(R.string.ok).toString());
					mOkDialog.setCanceledOnTouchOutside(false);
					mOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					mOkDialog.show();
				} else if (!newPassword.equals(confirmPassword)) {

					removeDialogTimeout();
					loadingLayout.setVisibility(View.GONE);
					dialog.dismiss();

					final Custom_OkPW_Dialog mOkDialog = new Custom_OkPW_Dialog(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.tips_new_passwords_do_not_match).toString(), DvrLiveViewActivity.this.getText(R.string.ok).toString());
					mOkDialog.setCanceledOnTouchOutside(false);
					mOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					mOkDialog.show();
				} else if (oldPassword.equalsIgnoreCase(confirmPassword)) {

					// Compares the old password with the confirmation ignoring case; equality with
					// newPassword is already guaranteed here, so an unchanged password is
					// rejected.
					removeDialogTimeout();
					loadingLayout.setVisibility(View.GONE);
					dialog.dismiss();

					final Custom_OkPW_Dialog mOkDialog = new Custom_OkPW_Dialog(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.tips_old_password_is_sametonewpwd).toString(), DvrLiveViewActivity.this.getText(R.string.ok).toString());
					mOkDialog.setCanceledOnTouchOutside(false);
					mOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					mOkDialog.show();

				} else if ((newPassword.length() < 6) || (newPassword.length() > 20) || !Util.isMuxCharNum(newPassword)) {
					// For example "ab12" fails on length (4 < 6), and a 21-character value fails
					// the upper bound of 20.
					removeDialogTimeout();
					loadingLayout.setVisibility(View.GONE);
					dialog.dismiss();

					final Custom_OkPW_Dialog mOkDialog = new Custom_OkPW_Dialog(DvrLiveViewActivity.this, DvrLiveViewActivity.this.getText(R.string.txt_Change_Password).toString(), DvrLiveViewActivity.this.getText(R.string.ok).toString());
					mOkDialog.setCanceledOnTouchOutside(false);
					mOkDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					mOkDialog.show();
				} else {
					if (myCamera != null) {
						myCamera.commandSetPasswordWithOld(oldPassword, newPassword);
						// Stored in the field so that the SETPASSWORD_RESP case can save and
						// reconnect with it once the device accepts.
						DvrLiveViewActivity.this.newPassword = newPassword;
						bIsConfirmToChangePW = true;
						Debug_Log.i("DvrLiveViewActivity", "==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ ====");
					}
					dialog.dismiss();
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes the whole live screen, not only the dialog.
				finish();
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * Everything for the old channel is stopped before selectedChannel changes, because each of
	 * these calls is addressed by selectedChannel.
	 */
	@Override
	public void btnChangeCh(int selectChannel) {
		// Called with the channel picked in the popup; the monitors are detached first so neither
		// keeps drawing the old channel's frames.
		if (softMonitor != null) {
			softMonitor.deattachCamera();
		}
		if (hardMonitor != null) {
			hardMonitor.deattachCamera();
		}
		myCamera.stopShow(selectedChannel);
		myCamera.stopListening(selectedChannel);
		myCamera.stopSpeaking(selectedChannel);
		deinitLiveUI();
		onlineLayout.setVisibility(View.GONE);
		// Blocks the calling thread for 500 ms between stopping the old channel and starting the
		// new one.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

		System.out.println("OnSpinStreamItemSelected: " + selectChannel);

		selectedChannel = selectChannel;
		// If no entry matches, mChannelInfo and channelName keep the previous channel's values.
		for (int i = 0; i < channelList.size(); i++) {
			if (selectedChannel == channelList.get(i).ChannelIndex) {
				System.out.println("111mSelectedChannel =: " + selectedChannel);
				mChannelInfo = channelList.get(i);
				channelName = mChannelInfo.getChannelName();
				break;
			}
		}

		// The new channel is started with the stored credentials only when it is not already
		// connected; a running listen session is carried over to it.
		if (!myCamera.isChannelConnected(selectedChannel)) {
			myCamera.start(selectedChannel, mDevice.View_Account, mDevice.View_Password);
		}
		if (bIsStartListening) {
			startListeningWithUI(myCamera, selectedChannel, bIsStartListening);
		}

		// Posted with 0 delay so it runs after this callback. Setting auto-run makes the rebuilt
		// layout hide the overlay, and rebuilding the layout attaches the monitor to the new
		// channel.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				NewMultiViewActivity.isAutoRunLive = true;
				Debug_Log.i("DvrLiveViewActivity", "btnChangeCh-----> isAutoRunLive = " + NewMultiViewActivity.isAutoRunLive);
				myCamera.startShow(selectedChannel, true, NewMultiViewActivity.isRunSoft, false);
				Configuration configuration = getResources().getConfiguration();
				if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setupLandscapeLayout(NewMultiViewActivity.isRunSoft);

				} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
					setupPortraitLayout(NewMultiViewActivity.isRunSoft);
				}

			}
		}, 0);

	}

	/**
	 * Left empty: this screen does not use the add-monitor or photo callbacks of the popup
	 * listener.
	 */
	@Override
	public void btnAddMonitor(HashMap<Integer, Boolean> Items, int index) {
	}

	@Override
	public void btnPhoto(int btnphoto) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Debug_Log.i("DvrLiveViewActivity", "==== onCreate run ====");

		Bundle extras = getIntent().getExtras();
		initFromBundle(extras);
		// The pool is created after initFromBundle, so anything that submits to threadPool must
		// run after onCreate returns.
		threadPool = new ThreadPoolProxy(2, 3, 10000);

	}

	/**
	 * Shared by onCreate and event intents in onNewIntent. It picks the camera, device and channel
	 * list for the extras, decides whether to reconnect, and builds the portrait layout.
	 */
	private void initFromBundle(Bundle extras) {
		// Keeps the screen on and hides the status bar for as long as the live view is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		appContext = this;
		isForeground = true;
		devUid = extras.getString("dev_uid");
		devUuid = extras.getString("dev_uuid");
		viewPassword = extras.getString("view_pwd");
		connectionStatus = extras.getString("conn_status");
		selectedChannel = extras.getInt("camera_channel");
		// selectedChannel and initChannel read the same key; only initChannel has an explicit
		// default of 0.
		initChannel = extras.getInt("camera_channel", 0);
		monitorIndex = extras.getInt("MonitorIndex", 0);
		mEventType = extras.getString("event_type", "");
		Debug_Log.i("DvrLiveViewActivity", "eventType = " + mEventType);

		// The camera is matched on both UID and UUID ignoring case. It is marked as in live view
		// on the selected channel and registered as a listener, which is repeated below.
		for (MyCamera camera : InitCamActivity.CameraList) {
			if (devUid.equalsIgnoreCase(camera.getUID()) && devUuid.equalsIgnoreCase(camera.getUUID())) {
				myCamera = camera;
				myCamera.bIsInLive = true;
				myCamera.mInLiveChannel = selectedChannel;
				myCamera.registerIOTCListener(this);
				break;
			}
		}

		for (DeviceInfo info : NewMultiViewActivity.DeviceList) {
			if (devUid.equalsIgnoreCase(info.UID) && devUuid.equalsIgnoreCase(info.UUID)) {
				mDevice = info;
				break;
			}
		}

		for (int i = 0; i < InitCamActivity.AllChannelArrayList.size(); i++) {
			if (InitCamActivity.AllChannelArrayList.get(i).devUid.equals(devUid)) {
				// channelList now refers to the shared list in InitCamActivity, so renames applied
				// through it are seen by every screen using that list.
				channelList = InitCamActivity.AllChannelArrayList.get(i).mChannelInfoList;
				for (int j = 0; j < channelList.size(); j++) {
					if (selectedChannel == channelList.get(j).ChannelIndex) {
						mChannelInfo = channelList.get(j);
						Log.i("DvrLiveViewActivity", "mSelectedChannel =: " + selectedChannel);
						break;
					}
				}
				break;
			}
		}

		// Event type "2000" on a device of Type 1 pre-enables listening and talking; any other
		// non-empty event forces a reconnect; an empty event type leaves the current connection in
		// place.
		if (mEventType.equalsIgnoreCase("2000")) {
			if (mDevice.Type == 1) {
				bIsStartListening = true;
				bIsStartSpeaking = true;
			} else {
				removeIframeInfoDelayRun();
				needConnect = true;
			}
		} else if (mEventType.equalsIgnoreCase("")) {
			needConnect = false;
		} else {
			removeIframeInfoDelayRun();
			needConnect = true;
		}
		Debug_Log.i("DvrLiveViewActivity", "mDevice.Type == DEVICE_TYEP_DVR-----> mDevice.Type " + mDevice.Type);

		// For a device of Type 2, auto-run is set so playback starts as soon as the channel
		// reports connected.
		if (mDevice.Type == 2) {
			NewMultiViewActivity.isAutoRunLive = true;
			Debug_Log.i("DvrLiveViewActivity", "mDevice.Type == DEVICE_TYEP_DVR-----> isAutoRunLive = " + NewMultiViewActivity.isAutoRunLive);
		}
		if (myCamera != null) {
			Debug_Log.i("DvrLiveViewActivity", "==== myCamera != null ====");
			myCamera.registerIOTCListener(this);

			// A reconnect is forced when the session is down, an event asked for it, or no status
			// was passed; the first connect attempt runs 500 ms after the disconnect.
			if (!myCamera.isSessionConnected() || needConnect || "".equals(connectionStatus)) {
				Debug_Log.i("DvrLiveViewActivity", "==== ! myCamera.isSessionConnected() ====");
				myCamera.disconnect();
				uiHandler.postDelayed(connectRunnable, 500);
			}
			synAudioFormat();
		}
		// Requires that a channel entry matching selectedChannel was found above.
		channelName = mChannelInfo.getChannelName();

		// Called on the main thread from onCreate, runOnUiThread runs the setup immediately, so
		// the views exist before onCreate returns.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setupPortraitLayout(NewMultiViewActivity.isRunSoft);
			}
		});

	}

	/**
	 * Pushes the audio format stored for the device to the camera's input codec for the selected
	 * channel, and does so only when the two differ.
	 */
	private void synAudioFormat() {
		if (mDevice.AudioFormat != myCamera.getAudioInputCodecId(selectedChannel)) {
			Debug_Log.i("DvrLiveViewActivity", "==== initAudioFormat ====  myCamera.getAudioInputCodecId = " + myCamera.getAudioInputCodecId(selectedChannel) + " AudioFormat = " + mDevice.AudioFormat);
			myCamera.setAudioInputCodecId(selectedChannel, mDevice.AudioFormat);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final Bundle extras = intent.getExtras();
		// Extras may be absent, in which case the event type becomes empty and the screen is not
		// re-initialized.
		mEventType = extras != null ? extras.getString("event_type", "") : "";
		Boolean isEmptyEvent = "".equalsIgnoreCase(mEventType);
		Debug_Log.i("DvrLiveViewActivity", " onNewIntent mIsOnNew = " + isEmptyEvent + " eventType = " + mEventType);

		if (extras != null && !isEmptyEvent) {
			initFromIntent(intent);
		}
	}

	private void initFromIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		Debug_Log.i("jordanTPNS", "eventToLive");
		if (bundle != null) {
			initFromBundle(bundle);
		}
	}

	/**
	 * The file path is built by plain concatenation, so path needs a trailing separator: "/x/y/" +
	 * "a.png" gives "/x/y/a.png", while "/x/y" would give "/x/ya.png". Only the last folder level
	 * is created.
	 */
	public void saveMyBitmap(String path, String bitName, byte[] data) {
		FileOutputStream fOut = null;
		File f1;
		File f;
		try {
			f = new File(path);
			if (!f.exists()) {
				f.mkdir();
			}
			f1 = new File(path + bitName);
			if (!f1.exists()) {
				f1.createNewFile();
			}
			fOut = new FileOutputStream(f1);

			fOut.write(data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fOut != null) {
				try {
					fOut.flush();
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Called from frame callbacks on decoder threads, which is why view changes go through
	 * runOnUiThread. The bIsFirstConnected gate makes the rest run once per connection.
	 */
	public void initLiveUI() {
		if (!bIsFirstConnected) {
			bIsFirstConnected = true;
			if (!NewMultiViewActivity.isRunSoft) {
				hwFrameCounter = 0;
			}
			NewMultiViewActivity.isAutoRunLive = false;
			Debug_Log.i("DvrLiveViewActivity", "initLiveUI-----> isAutoRunLive = " + NewMultiViewActivity.isAutoRunLive);
			removeIframeInfoDelayRun();
			hideProgress();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onlineLayout.setVisibility(View.GONE);
					recordButton.setEnabled(true);
					soundButton.setEnabled(true);
					speakerButton.setEnabled(true);
					snapshotButton.setEnabled(true);
					qvgaButton.setEnabled(true);
					eventListButton.setEnabled(true);
				}
			});
			// Asks the device for its audio output format and stream quality; the replies arrive
			// as IO-control messages and are handled in uiHandler.
			myCamera.commandGetAudioOutFormatWithChannel(selectedChannel);
			myCamera.commandGetQVGAWithChannel(selectedChannel);
		}
	}

	/**
	 * The whole reset runs on the main thread. stopRecordingUI only acts while bIsPlayRecord is
	 * still true, so it is called before the flags are cleared.
	 */
	public void deinitLiveUI() {
		Debug_Log.i("DvrLiveViewActivity", "==== deinitLiveUI ====isWaitForFirstI:" + bIsFirstConnected);
		DvrLiveViewActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (bIsFirstConnected) {
					NewMultiViewActivity.isAutoRunLive = false;
					bIsFirstConnected = false;
					Debug_Log.i("DvrLiveViewActivity", "deinitLiveUI-----> isAutoRunLive = " + NewMultiViewActivity.isAutoRunLive);

				}
				hideProgress();
				recordingProgressBar.setVisibility(View.GONE);
				if (frameMode != FrameMode.PORTRAIT) {
					soundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
					speakerButton.setBackgroundResource(R.drawable.btn_land_call_on_switch);
					snapshotButton.setBackgroundResource(R.drawable.btn_land_snapshot_off_switch);
					qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
				} else {
					soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
					speakerButton.setBackgroundResource(R.drawable.btn_call_on_switch);
					snapshotButton.setBackgroundResource(R.drawable.btn_snapshot_off_switch);
					qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
				}

				stopRecordingUI();
				recordButton.setEnabled(false);
				soundButton.setEnabled(false);
				speakerButton.setEnabled(false);
				snapshotButton.setEnabled(false);
				qvgaButton.setEnabled(false);
				fullScreenHardButton.setEnabled(false);
				eventListButton.setEnabled(false);
				bIsStartListening = false;
				bIsStartSpeaking = false;
				bIsPlayRecord = false;
				bQvgaPressed = false;
				bSwitchSpeaker = false;
				onlineLayout.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * Chooses the overlay for the status string. Connecting shows the spinner. Connected shows a
	 * play icon over the channel's last thumbnail when one exists and can be decoded. Wrong
	 * password and all other statuses show the background with their own icon.
	 */
	public void setLiveBgUI(String connectionStatus) {
		Debug_Log.i("DvrLiveViewActivity", "==== setLiveBgUI ====");
		if (connectionStatus != null) {
			if (DvrLiveViewActivity.this.getText(R.string.connstus_connecting).toString().equals(connectionStatus)) {
				progressBar.setVisibility(View.VISIBLE);
				onlineLayout.setVisibility(View.VISIBLE);
				playImageView.setVisibility(View.GONE);
			} else if (DvrLiveViewActivity.this.getText(R.string.connstus_connected).toString().equals(connectionStatus)) {
				eventListButton.setEnabled(true);
				onlineLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				playImageView.setImageResource(R.drawable.btn_play);
				playImageView.setVisibility(View.VISIBLE);
				// The thumbnail path is Thumbnail/<UID>/CH<n>/Snapshot/Snapshot.png with a 1-based
				// channel number; isGetSnapshot records whether it decoded.
				File snapImg = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + mDevice.UID + "/CH" + (selectedChannel + 1) + "/Snapshot/Snapshot.png");
				if (snapImg.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(snapImg.getAbsolutePath());
					if (bitmap != null) {
						mDevice.isGetSnapshot = true;
						imageView.setImageBitmap(bitmap);
						imageView.setVisibility(View.VISIBLE);
						bgImageView.setVisibility(View.GONE);
						Debug_Log.i("DvrLiveViewActivity", "==== imageView.setImageBitmap(bitmap); ====");
					} else {
						mDevice.isGetSnapshot = false;
						imageView.setVisibility(View.GONE);
						bgImageView.setVisibility(View.VISIBLE);
					}
				} else {
					mDevice.isGetSnapshot = false;
					imageView.setVisibility(View.GONE);
					bgImageView.setVisibility(View.VISIBLE);
				}
			} else if (DvrLiveViewActivity.this.getText(R.string.connstus_wrong_password).toString().equals(connectionStatus)) {
				onlineLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
				bgImageView.setVisibility(View.VISIBLE);
				playImageView.setImageResource(R.drawable.btn_add_device_unknow);
				playImageView.setVisibility(View.VISIBLE);
			} else {
				onlineLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
				bgImageView.setVisibility(View.VISIBLE);
				playImageView.setImageResource(R.drawable.btn_add_device_refresh);
				playImageView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void receiveFrameData(final Camera camera, int avChannel, int videoWidthLocal, int videoHeightLocal, boolean arrive) {

		// Frames are counted only while this screen is live and only for this camera's selected
		// channel.
		if (bIsInLive && myCamera == camera && avChannel == selectedChannel) {

			if (arrive) {
				initLiveUI();
			}

			// A size change, for example 640×360 to 1280×720, stores the new size and refits the
			// surface; initLiveUI does nothing after the first call of a connection.
			if (videoWidthLocal != videoWidth || videoHeightLocal != videoHeight) {
				initLiveUI();
				this.videoWidth = videoWidthLocal;
				this.videoHeight = videoHeightLocal;
				reScaleMonitor();

				Debug_Log.i("DvrLiveViewActivity", "==== receiveFrameData(Camera camera, int i, Bitmap bitmap) ==== mVideoWidth = " + videoWidth + " mVideoHeight = " + videoHeight);
			}
		}
	}

	@Override
	public void receiveFrameDataForMediaCodec(final Camera camera, int avChannel, byte[] buf, int length, int frmNo, byte[] frmInfo, boolean isIframe, int codecId) {

		if (bIsInLive) {
			Debug_Log.i("DvrLiveViewActivity", "==== receiveFrameDataForMediaCodec ==== mVideoWidth = " + videoWidth);
			// Only applies when the hardware monitor is a NewMediaCodecMonitor, whose decoded size
			// is compared with the stored size.
			if (hardMonitor != null && hardMonitor.getClass().equals(NewMediaCodecMonitor.class)) {
				if ((videoWidth != ((NewMediaCodecMonitor) hardMonitor).getVideoWidth() || videoHeight != ((NewMediaCodecMonitor) hardMonitor).getVideoHeight())) {
					initLiveUI();
					this.videoWidth = ((NewMediaCodecMonitor) hardMonitor).getVideoWidth();
					this.videoHeight = ((NewMediaCodecMonitor) hardMonitor).getVideoHeight();
					reScaleMonitor();
				}
				// The full-screen button follows whether the hardware decoder has reported a
				// non-zero size.
				if (!(videoWidth == 0 && videoHeight == 0)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fullScreenHardButton.setEnabled(true);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fullScreenHardButton.setEnabled(false);
						}
					});

				}
				// Worked case: the counter is tested before it is incremented, so after six
				// zero-size I-frames it holds 6 and the next zero-size frame calls Unavailable;
				// later calls do nothing once isRunSoft is true.
				if (bIsFirstConnected && !bIsHWListener) {
					if (videoWidth == 0 && videoHeight == 0) {
						// Fall back to software decoding when the hardware decoder yields no picture
						if (hwFrameCounter > 5) {
							Debug_Log.i("DvrLiveViewActivity", "==== checkForHw >5 Run ====");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Unavailable();
								}
							});
						}
						if (isIframe) {
							hwFrameCounter++;
						}
					} else {
						// A non-zero size proves the hardware decoder works, so counting stops for
						// the rest of this listener's life.
						bIsHWListener = true;
						hwFrameCounter = 0;
					}
				}

				if (isIframe) {
					initLiveUI();
				}

			}
		}
	}

	/**
	 * Copies the statistics into fields for the 99 handler, which reads them on the main thread.
	 */
	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int videoFrameCount, int incompleteFrameCount) {
		if (myCamera == camera && avChannel == selectedChannel) {
			this.frameRate = frameRate;
			this.bitRate = bitRate;
			this.onlineNm = onlineNm;
			this.videoFrameCount = videoFrameCount;
			this.incompleteFrameCount = incompleteFrameCount;

			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			Message msg = uiHandler.obtainMessage();
			msg.what = 99;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * The session result code becomes the message code directly, with an empty bundle, so
	 * avChannel reads 0 in uiHandler.
	 */
	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		Debug_Log.i("DvrLiveViewActivity", "==== receiveSessionInfo ==== stat = " + resultCode);
		if (myCamera == camera) {
			Bundle bundle = new Bundle();
			Message msg = uiHandler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Results for any channel other than the selected one are dropped.
	 */
	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		Debug_Log.i("DvrLiveViewActivity", "==== receiveChannelInfo ==== chanel = " + avChannel);
		if (camera == myCamera && avChannel == selectedChannel) {
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			Message msg = uiHandler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {

		Debug_Log.i("DvrLiveViewActivity", "==== receiveIOCtrlData ==== type = " + avIOCtrlMsgType);
		if (myCamera == camera) {

			// Every reply from this camera hides the progress spinner, whatever its type;
			// uiHandler then dispatches on the type.
			hideProgress();
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			bundle.putByteArray("data", data);
			Message msg = uiHandler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Forwards the speak-channel result as message 97 with the result stored under "ret".
	 */
	@Override
	public void retStartChannel(Camera camera, int avIndex, int res) {
		Debug_Log.i("DvrLiveViewActivity", "==== retStartChannel ==== ret = " + res);

		if (myCamera == camera) {

			Bundle bundle = new Bundle();
			bundle.putInt("ret", res);
			Message msg = uiHandler.obtainMessage();
			msg.what = 97;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Forwards the listen result as message 96 with the result stored under "listenRet".
	 */
	@Override
	public void retStartListen(Camera camera, int avIndex, Boolean res) {
		Debug_Log.i("DvrLiveViewActivity", "==== retStartListen ==== ret = " + res);

		if (myCamera == camera) {

			Bundle bundle = new Bundle();
			bundle.putBoolean("listenRet", res);
			Message msg = uiHandler.obtainMessage();
			msg.what = 96;
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * All three debug callbacks only trigger a refresh of the debug readouts through message 95.
	 */
	@Override
	public void debugSessionInfo(Camera camera, int resultCode) {
		if (myCamera == camera) {

			Message msg = uiHandler.obtainMessage();
			msg.what = 95;
			uiHandler.sendMessage(msg);
		}
	}

	@Override
	public void debugChannelInfo(Camera camera, int avIndex, int resultCode) {

		if (myCamera == camera) {

			Message msg = uiHandler.obtainMessage();
			msg.what = 95;
			uiHandler.sendMessage(msg);
		}
	}

	@Override
	public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int res, byte[] data) {

		if (myCamera == camera) {

			Message msg = uiHandler.obtainMessage();
			msg.what = 95;
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Switches from hardware to software decoding and saves that choice under "unavailable" in the
	 * CodecSettings preferences. The stream is stopped and, 1000 ms later, restarted and rebuilt
	 * for the current orientation. It does nothing when software decoding is already on.
	 */
	@Override
	public void Unavailable() {
		Debug_Log.i("DvrLiveViewActivity", "==== Unavailable() return ==== type = " + NewMultiViewActivity.isRunSoft);
		if (!NewMultiViewActivity.isRunSoft) {

			NewMultiViewActivity.isAutoRunLive = true;
			Debug_Log.i("DvrLiveViewActivity", "Unavailable-----> isAutoRunLive = " + NewMultiViewActivity.isAutoRunLive);
			NewMultiViewActivity.isRunSoft = true;
			prefs = getSharedPreferences("CodecSettings", Context.MODE_PRIVATE);
			if (prefs != null) {
				prefs.edit().putBoolean("unavailable", NewMultiViewActivity.isRunSoft).commit();
			}
			if (softMonitor != null) {
				softMonitor.deattachCamera();
			}
			if (hardMonitor != null) {
				hardMonitor.deattachCamera();
			}

			// The thirty-minute prompt is re-armed because switching decoders counts as a fresh
			// viewing session here.
			removeThirtyMinTimeoutInfoDelayRun();
			uiHandler.postDelayed(thirtyMinTimeoutTask, liveTimeoutMs);
			Configuration configuration = getResources().getConfiguration();
			if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {

				DvrLiveViewActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						if (myCamera != null) {
							myCamera.stopShow(selectedChannel);
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									myCamera.startShow(selectedChannel, true, NewMultiViewActivity.isRunSoft, false);
									setupPortraitLayout(NewMultiViewActivity.isRunSoft);
								}
							}, 1000);
						}
					}
				});
			} else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {

				DvrLiveViewActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						if (myCamera != null) {
							myCamera.stopShow(selectedChannel);
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									myCamera.startShow(selectedChannel, true, NewMultiViewActivity.isRunSoft, false);
									setupLandscapeLayout(NewMultiViewActivity.isRunSoft);
								}
							}, 1000);
						}
					}
				});
			}
		}
	}

	/**
	 * The monitor signals that it can draw, so the loading spinner is hidden.
	 */
	@Override
	public void monitorIsReady() {
		hideProgress();
	}

	/**
	 * At zoom 1 the surface is refitted to the video so it returns to the size set by
	 * reScaleMonitor.
	 */
	@Override
	public void zoomSurface(float zoom) {

		if (zoom == 1f) {
			reScaleMonitor();
		}

	}

	/**
	 * In landscape a tap on the video toggles the top and bottom bars with slide animations and
	 * closes the quality panel; in portrait taps are ignored.
	 */
	@Override
	public void OnClick() {
		if (frameMode != FrameMode.PORTRAIT) {
			if (bModeFullScreen) {

				bModeFullScreen = false;
				if (toolbarLayout != null) {
					Animation animation = AnimationUtils.loadAnimation(DvrLiveViewActivity.this, R.anim.bottombar_slide_hide);
					toolbarLayout.startAnimation(animation);
					toolbarLayout.setVisibility(View.INVISIBLE);
				}

				if (mTitleLayout != null) {
					Animation animation = AnimationUtils.loadAnimation(DvrLiveViewActivity.this, R.anim.topbar_slide_hide);
					mTitleLayout.startAnimation(animation);
					mTitleLayout.setVisibility(View.GONE);
				}

			} else {
				bModeFullScreen = true;
				if (toolbarLayout != null) {
					Animation animation = AnimationUtils.loadAnimation(DvrLiveViewActivity.this, R.anim.bottombar_slide_show);
					toolbarLayout.startAnimation(animation);
					toolbarLayout.setVisibility(View.VISIBLE);
				}

				if (mTitleLayout != null) {
					Animation animation = AnimationUtils.loadAnimation(DvrLiveViewActivity.this, R.anim.topbar_slide_show);
					mTitleLayout.startAnimation(animation);
					mTitleLayout.setVisibility(View.VISIBLE);
				}

			}
			mLlytQuality.setVisibility(View.GONE);
			qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
			bQvgaPressed = false;
		}
	}

	/**
	 * Replaces the content view, so the view fields found here point at landscape views. Fields
	 * not looked up here, such as recordingProgressBar and onlineLayout, keep their references
	 * from the last portrait setup.
	 */
	private void setupLandscapeLayout(boolean type) {
		Debug_Log.i("DvrLiveViewActivity", "==== setupViewInLandscapeLayout run ==== type = " + NewMultiViewActivity.isRunSoft);
		// The custom title bar is set but hidden; landscape uses the in-layout title bar, which
		// OnClick shows and hides.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);

		actionBar.hide();

		setContentView(R.layout.dvr_live_view_landscape);

		softMonitorLayout = (RelativeLayout) findViewById(R.id.softMonitorLayout);
		hardMonitorLayout = (RelativeLayout) findViewById(R.id.hardMonitorLayout);
		toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar_layout);

		bModeFullScreen = false;
		toolbarLayout.setVisibility(View.INVISIBLE);

		mTitleLayout = (RelativeLayout) findViewById(R.id.layoutTitleBar);
		mTitleLayout.setVisibility(View.GONE);

		titleText = (TextView) findViewById(R.id.tvTitle);
		titleText.setText(channelName);

		channelChange = ((ImageButton) DvrLiveViewActivity.this.findViewById(R.id.btn_right_imgBtn));
		channelChange.setBackgroundResource(R.drawable.btn_live_channel_switch);
		channelChange.setVisibility(View.VISIBLE);
		channelChange.setOnClickListener(popupWindowClickListener);

		soundButton = (ImageButton) findViewById(R.id.btn_sound);
		speakerButton = (ImageButton) findViewById(R.id.btn_speaker);
		recordButton = (ImageButton) findViewById(R.id.button_recording);
		snapshotButton = (ImageButton) findViewById(R.id.button_snapshot);
		qvgaButton = (ImageButton) findViewById(R.id.button_QVGA);
		mLlytQuality = (LinearLayout) findViewById(R.id.video_quality_Layout);
		mLytRecording = (LinearLayout) findViewById(R.id.layoutRecording);
		maxQualityButton = (Button) findViewById(R.id.btnMAX);
		midQualityButton = (Button) findViewById(R.id.btnMID);
		minQualityButton = (Button) findViewById(R.id.btnMIN);

		mTvRecordingTip = (TextView) findViewById(R.id.recording_tip);
		mTvRecording = (TextView) findViewById(R.id.tvRecording);

		soundButton.setOnClickListener(landscapeClickListener);
		speakerButton.setOnClickListener(landscapeClickListener);
		recordButton.setOnClickListener(landscapeClickListener);
		snapshotButton.setOnClickListener(landscapeClickListener);
		qvgaButton.setOnClickListener(landscapeClickListener);
		maxQualityButton.setOnClickListener(landscapeClickListener);
		midQualityButton.setOnClickListener(landscapeClickListener);
		minQualityButton.setOnClickListener(landscapeClickListener);

		titleText.setOnClickListener(landscapeClickListener);

		// Restores the recording state on the new views when recording continues across a
		// rotation.
		if (bIsPlayRecord) {
			mLytRecording.setVisibility(View.VISIBLE);
			recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
			snapshotButton.setEnabled(false);
			qvgaButton.setEnabled(false);
		}

		// Talk is restarted on the new layout only when it is on and no start is still waiting for
		// its 97 reply.
		if (bIsStartSpeaking && !bSwitchSpeaker) {
			if (myCamera != null) {
				myCamera.startSpeaking(selectedChannel);
				speakerButton.setBackgroundResource(R.drawable.btn_lv_talking_s_h);
			}
		} else {
			recordingProgressBar.setVisibility(View.GONE);
			speakerButton.setBackgroundResource(R.drawable.btn_land_call_on_switch);
		}

		if (bIsStartListening && myCamera != null) {
			startListeningWithUI(myCamera, selectedChannel, bIsStartListening);
		}

		if (videoQuality != -1) {
			updateQualityTextColor(videoQuality);
		}

		// type is the isRunSoft value: false means the hardware monitor, which also gets the
		// decoder listener so receiveFrameDataForMediaCodec is called.
		if (!type) {
			hwFrameCounter = 0;
			hardMonitor = (IMonitor) findViewById(R.id.hardMonitor);
			hardMonitor.SetOnMonitorClickListener(this);
			hardMonitor.setMaxZoom(10.0f);
			hardMonitor.enableDither(myCamera.mEnableDither);
			hardMonitor.attachCamera(myCamera, selectedChannel);
			softMonitorLayout.setVisibility(View.GONE);
			hardMonitorLayout.setVisibility(View.VISIBLE);
			hardMonitor.SetOnMonitorClickListener(this);
			hardMonitor.setMediaCodecListener(this);
		} else {
			softMonitor = (IMonitor) findViewById(R.id.softMonitor);
			softMonitor.setMaxZoom(10.0f);
			softMonitor.enableDither(myCamera.mEnableDither);
			softMonitor.setMonitorBackgroundColor(Color.WHITE);
			softMonitor.attachCamera(myCamera, selectedChannel);
			softMonitor.SetOnMonitorClickListener(this);
			softMonitorLayout.setVisibility(View.VISIBLE);
			hardMonitorLayout.setVisibility(View.GONE);
		}
		// Fits the new surface right away when the video size is already known.
		reScaleMonitor();

	}

	/**
	 * The action-bar custom view is set first because the title and channel button are looked up
	 * in it before setContentView replaces the content.
	 */
	private void setupPortraitLayout(boolean type) {
		Debug_Log.i("DvrLiveViewActivity", "==== setupViewInPortraitLayout run ==== type = " + NewMultiViewActivity.isRunSoft);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);

		actionBar.show();
		titleText = (TextView) findViewById(R.id.bar_text);
		titleText.setText(channelName);

		channelChange = ((ImageButton) DvrLiveViewActivity.this.findViewById(R.id.bar_right_imgBtn));
		channelChange.setBackgroundResource(R.drawable.btn_live_channel_switch);
		channelChange.setVisibility(View.VISIBLE);
		channelChange.setOnClickListener(popupWindowClickListener);

		setContentView(R.layout.dvr_live_view_portrait);

		loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
		onlineLayout = (RelativeLayout) findViewById(R.id.rl_online);
		imageView = (ImageView) findViewById(R.id.item_first_image);
		bgImageView = (ImageView) findViewById(R.id.item_bg_image);
		playImageView = (ImageView) findViewById(R.id.play_img);
		// With auto-run set the overlay starts hidden, since playback begins without a tap.
		if (NewMultiViewActivity.isAutoRunLive) {
			onlineLayout.setVisibility(View.GONE);
		} else {
			onlineLayout.setVisibility(View.VISIBLE);
		}

		// hideProgress leaves the spinner as it is unless it is visible and a frame has arrived,
		// after which progressShowing is set to true.
		progressBar = ((ProgressBar) this.findViewById(R.id.s_progressBar));
		hideProgress();
		progressShowing = true;

		softMonitorLayout = (RelativeLayout) findViewById(R.id.softMonitorLayout);
		hardMonitorLayout = (RelativeLayout) findViewById(R.id.hardMonitorLayout);

		recordingProgressBar = ((ProgressBar) this.findViewById(R.id.recodingprogressBar));

		soundButton = (ImageButton) findViewById(R.id.btn_sound);
		speakerButton = (ImageButton) findViewById(R.id.btn_speaker);
		recordButton = (ImageButton) findViewById(R.id.button_recording);
		snapshotButton = (ImageButton) findViewById(R.id.button_snapshot);
		qvgaButton = (ImageButton) findViewById(R.id.button_QVGA);
		fullScreenButton = (ImageButton) findViewById(R.id.btn_FullScreen);
		fullScreenHardButton = (ImageButton) findViewById(R.id.btn_FullScreen_Hard);
		eventListButton = (ImageButton) findViewById(R.id.btn_eventlist);
		mLlytQuality = (LinearLayout) findViewById(R.id.video_quality_Layout);
		mLytRecording = (LinearLayout) findViewById(R.id.layoutRecording);
		maxQualityButton = (Button) findViewById(R.id.btnMAX);
		midQualityButton = (Button) findViewById(R.id.btnMID);
		minQualityButton = (Button) findViewById(R.id.btnMIN);

		mTvRecordingTip = (TextView) findViewById(R.id.recording_tip);
		mTvRecording = (TextView) findViewById(R.id.tvRecording);

		// The status button mirrors connectionStatus: green for connected, its own style for wrong
		// password, and the connecting style for connecting and any other status.
		connectionStatusButton = (Button) findViewById(R.id.btn_ConnectionStatus);
		connectionStatusButton.bringToFront();
		resolutionText = (TextView) findViewById(R.id.txtResolution);
		resolutionText1 = (TextView) findViewById(R.id.txtResolution1);
		pnlCameraInfo = (LinearLayout) findViewById(R.id.pnlCameraInfo);
		pnlCameraInfo.setVisibility(View.GONE);
		bpsShowText = (TextView) findViewById(R.id.txtShowBPS);
		onlineShowText = (TextView) findViewById(R.id.txtShowOnlineNumber);
		sidShowText = (TextView) findViewById(R.id.txtShowSID);
		cmdShowText = (TextView) findViewById(R.id.txtShowCMD);
		frameRatioShowText = (TextView) findViewById(R.id.txtShowFrameRatio);
		frameRatioShowSlashText = (TextView) findViewById(R.id.txtFrameCountSlash);
		connModeText = (TextView) findViewById(R.id.txtConnectionMode);
		codecText = (TextView) findViewById(R.id.txtCodec);

		resolutionText = (TextView) findViewById(R.id.txtResolution);
		frameRateText = (TextView) findViewById(R.id.txtFrameRate);
		bpsText = (TextView) findViewById(R.id.txtBitRate);
		onlineText = (TextView) findViewById(R.id.txtOnlineNumber);
		sidText = (TextView) findViewById(R.id.txtSID);
		cmdText = (TextView) findViewById(R.id.txtCMD);
		frameratioText = (TextView) findViewById(R.id.txtFrameCount);
		incompleteFrameCountText = (TextView) findViewById(R.id.txtIncompleteFrameCount);
		connModeText.setText("");

		// Until the first frame of a connection arrives the action buttons stay disabled;
		// initLiveUI enables them.
		if (!bIsFirstConnected) {
			recordButton.setEnabled(false);
			soundButton.setEnabled(false);
			speakerButton.setEnabled(false);
			snapshotButton.setEnabled(false);
			qvgaButton.setEnabled(false);
			eventListButton.setEnabled(false);
		}

		soundButton.setOnClickListener(portraitClickListener);
		speakerButton.setOnClickListener(portraitClickListener);
		recordButton.setOnClickListener(portraitClickListener);
		snapshotButton.setOnClickListener(portraitClickListener);
		qvgaButton.setOnClickListener(portraitClickListener);
		fullScreenButton.setOnClickListener(portraitClickListener);
		fullScreenHardButton.setOnClickListener(portraitClickListener);
		eventListButton.setOnClickListener(portraitClickListener);
		maxQualityButton.setOnClickListener(portraitClickListener);
		midQualityButton.setOnClickListener(portraitClickListener);
		minQualityButton.setOnClickListener(portraitClickListener);

		titleText.setOnClickListener(portraitClickListener);

		onlineLayout.setOnClickListener(portraitClickListener);

		if (connectionStatusButton != null) {
			if (DvrLiveViewActivity.this.getText(R.string.connstus_connecting).toString().equals(connectionStatus)) {
				connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
			} else if (DvrLiveViewActivity.this.getText(R.string.connstus_connected).toString().equals(connectionStatus)) {
				connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_online);
			} else if (DvrLiveViewActivity.this.getText(R.string.connstus_wrong_password).toString().equals(connectionStatus)) {
				connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_wrongpw);
			} else {
				connectionStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
			}
		}
		connectionStatusButton.setText(connectionStatus);

		if (bIsPlayRecord) {
			mLytRecording.setVisibility(View.VISIBLE);
			recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
			snapshotButton.setEnabled(false);
			qvgaButton.setEnabled(false);
		}
		if (bIsStartSpeaking && !bSwitchSpeaker) {
			if (myCamera != null) {
				myCamera.startSpeaking(selectedChannel);
				speakerButton.setBackgroundResource(R.drawable.btn_lv_talking_h);
			}
		} else {
			recordingProgressBar.setVisibility(View.GONE);
			speakerButton.setBackgroundResource(R.drawable.btn_call_on_switch);
		}

		if (bIsStartListening && myCamera != null) {
			startListeningWithUI(myCamera, selectedChannel, bIsStartListening);
		}

		if (videoQuality != -1) {
			updateQualityTextColor(videoQuality);
		}

		if (!type) {
			hwFrameCounter = 0;
			hardMonitor = (IMonitor) findViewById(R.id.hardMonitor);
			hardMonitor.setMediaCodecListener(this);
			hardMonitor.SetOnMonitorClickListener(this);
			hardMonitor.setMaxZoom(10.0f);
			hardMonitor.enableDither(myCamera.mEnableDither);
			hardMonitor.attachCamera(myCamera, selectedChannel);
			softMonitorLayout.setVisibility(View.GONE);
			hardMonitorLayout.setVisibility(View.VISIBLE);
			// The hardware monitor's frame queue is cleared so frames queued before the rebuild
			// are not decoded on the new surface.
			hardMonitor.cleanFrameQueue();
		} else {
			softMonitor = (IMonitor) findViewById(R.id.softMonitor);
			softMonitor.SetOnMonitorClickListener(this);
			softMonitor.setMaxZoom(10.0f);
			softMonitor.enableDither(myCamera.mEnableDither);
			softMonitor.setMonitorBackgroundColor(Color.WHITE);
			softMonitor.attachCamera(myCamera, selectedChannel);
			softMonitorLayout.setVisibility(View.VISIBLE);
			hardMonitorLayout.setVisibility(View.GONE);
		}
		reScaleMonitor();

	}

	/**
	 * Fits the active surface to the video. Worked portrait case with a 1080-wide screen and
	 * 1280×720 video: the fitted height is 1080×720/1280 = 607.5. If the monitor area is 700 tall,
	 * the surface is 1080×607; if it is 500, it is 888×500. Nothing happens until both video
	 * dimensions are non-zero.
	 */
	private void reScaleMonitor() {
		if (videoHeight != 0 && videoWidth != 0) {
			Display display = getWindowManager().getDefaultDisplay();
			Point screenSize = new Point();
			display.getSize(screenSize);
			int screenHeight = screenSize.y;
			int screenWidth = screenSize.x;

			if (NewMultiViewActivity.isRunSoft) {
				softSurface = (SurfaceView) softMonitor;
			} else {
				hardSurface = (TextureView) hardMonitor;
			}
			// By operator precedence this reads isRunSoft ? softSurface != null : (hardSurface !=
			// null && hardMonitorLayout != null).
			if (NewMultiViewActivity.isRunSoft ? softSurface != null : hardSurface != null && hardMonitorLayout != null) {
				Debug_Log.i("DvrLiveViewActivity", "==== reScaleMonitor run ==== screenHeight = " + screenHeight + " screenWidth = " + screenWidth);

				if (screenHeight >= screenWidth) {
					frameMode = FrameMode.PORTRAIT;
					// While the layout has not been measured (height 0), the previous
					// monitorHeight is kept.
					if (NewMultiViewActivity.isRunSoft ? softMonitorLayout.getMeasuredHeight() != 0 : hardMonitorLayout.getMeasuredHeight() != 0) {
						monitorHeight = NewMultiViewActivity.isRunSoft ? softMonitorLayout.getMeasuredHeight() : hardMonitorLayout.getMeasuredHeight();
					}
					if (monitorHeight > ((float) (screenWidth * videoHeight)) / videoWidth) {
						if (NewMultiViewActivity.isRunSoft) {
							softSurface.getLayoutParams().width = screenWidth;
							softSurface.getLayoutParams().height = (int) (((float) (screenWidth * videoHeight)) / videoWidth);
						} else {
							hardSurface.getLayoutParams().width = screenWidth;
							hardSurface.getLayoutParams().height = (int) (((float) (screenWidth * videoHeight)) / videoWidth);
						}
					} else {
						if (NewMultiViewActivity.isRunSoft) {
							softSurface.getLayoutParams().width = (int) (((float) (monitorHeight * videoWidth)) / videoHeight);
							softSurface.getLayoutParams().height = monitorHeight;
						} else {
							hardSurface.getLayoutParams().width = (int) (((float) (monitorHeight * videoWidth)) / videoHeight);
							hardSurface.getLayoutParams().height = monitorHeight;
						}
					}
				} else {
					// In landscape the surface fills the screen; the mode records whether it was
					// wider than the screen before resizing.
					if (NewMultiViewActivity.isRunSoft) {
						if (softSurface.getLayoutParams().width > screenWidth) {
							frameMode = FrameMode.LANDSCAPE_COL_MAJOR;
							softSurface.getLayoutParams().width = screenWidth;
							softSurface.getLayoutParams().height = screenHeight;
						} else {
							frameMode = FrameMode.LANDSCAPE_ROW_MAJOR;
							softSurface.getLayoutParams().width = screenWidth;
							softSurface.getLayoutParams().height = screenHeight;
						}

					} else {
						if (hardSurface.getLayoutParams().width > screenWidth) {
							frameMode = FrameMode.LANDSCAPE_COL_MAJOR;
							hardSurface.getLayoutParams().width = screenWidth;
							hardSurface.getLayoutParams().height = screenHeight;
						} else {
							frameMode = FrameMode.LANDSCAPE_ROW_MAJOR;
							hardSurface.getLayoutParams().width = screenWidth;
							hardSurface.getLayoutParams().height = screenHeight;
						}
					}
				}
				// The fitted size is kept in miniVideoWidth and miniVideoHeight for later use.
				if (NewMultiViewActivity.isRunSoft) {
					miniVideoHeight = softSurface.getLayoutParams().height;
					miniVideoWidth = softSurface.getLayoutParams().width;
				} else {
					miniVideoHeight = hardSurface.getLayoutParams().height;
					miniVideoWidth = hardSurface.getLayoutParams().width;
				}
				Debug_Log.i("DvrLiveViewActivity", "==== mMiniVideoHeight ==== " + miniVideoHeight + " ==== mMiniVideoWidth ==== " + miniVideoWidth + " mFrameMode = " + frameMode);
				// Applying the params through setLayoutParams requests a new layout, and it is
				// done on the main thread because this method is also reached from decoder
				// callbacks.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (NewMultiViewActivity.isRunSoft) {
							softSurface.setLayoutParams(softSurface.getLayoutParams());
						} else {
							hardSurface.setLayoutParams(hardSurface.getLayoutParams());
						}
					}
				});

			}
		}
	}

	/**
	 * Returns true only when the external storage state is exactly MEDIA_MOUNTED; a read-only
	 * mount returns false.
	 */
	private static boolean isSdCardMounted() {

		boolean isMount = false;

		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			isMount = true;
		}

		return isMount;
	}

	/**
	 * Stores the last audio mode on the camera for the next live view: 1 when listening (even if
	 * also talking), 2 when only talking, 0 otherwise. It then returns RESULT_OK and finishes.
	 */
	private void liveExit(int nType) {
		Debug_Log.i("DvrLiveViewActivity", "==== onKeyDown KEYCODE_BACK myCamera = " + myCamera);
		hideProgress();
		if (myCamera != null) {
			myCamera.bIsInLive = false;
			if (bIsStartListening) {
				myCamera.LastAudioMode = 1;
			} else if (bIsStartSpeaking) {
				myCamera.LastAudioMode = 2;
			} else {
				myCamera.LastAudioMode = 0;
			}
		}

		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Builds yyyyMMdd_HHmmss.png with two-digit padding; for 9:05:03 the time part is "090503".
	 * Names only reach second resolution, so two snapshots in the same second share a path.
	 */
	private static String makeSnapshotName() {
		Calendar c = Calendar.getInstance();
		int nYear = c.get(Calendar.YEAR);
		int nMonth = c.get(Calendar.MONTH) + 1;
		int nDay = c.get(Calendar.DAY_OF_MONTH);

		int nHour = c.get(Calendar.HOUR_OF_DAY);
		int nMin = c.get(Calendar.MINUTE);
		int nSec = c.get(Calendar.SECOND);

		StringBuffer sb = new StringBuffer();
		sb.append(nYear);

		if (nMonth < 10) {
			sb.append('0');
		}
		sb.append(nMonth);

		if (nDay < 10) {
			sb.append('0');
		}
		sb.append(nDay);
		sb.append('_');

		if (nHour < 10) {
			sb.append('0');
		}
		sb.append(nHour);

		if (nMin < 10) {
			sb.append('0');
		}
		sb.append(nMin);

		if (nSec < 10) {
			sb.append('0');
		}
		sb.append(nSec);
		sb.append(".png");

		return sb.toString();
	}

	/**
	 * Same timestamp format as makeSnapshotName with ".mp4", and also stores the name in the
	 * static recordFileName.
	 */
	private static String makeRecordName() {
		Calendar c = Calendar.getInstance();
		int nYear = c.get(Calendar.YEAR);
		int nMonth = c.get(Calendar.MONTH) + 1;
		int nDay = c.get(Calendar.DAY_OF_MONTH);

		int nHour = c.get(Calendar.HOUR_OF_DAY);
		int nMin = c.get(Calendar.MINUTE);
		int nSec = c.get(Calendar.SECOND);
		c.get(Calendar.MILLISECOND);

		StringBuffer sb = new StringBuffer();
		sb.append(nYear);

		if (nMonth < 10) {
			sb.append('0');
		}
		sb.append(nMonth);

		if (nDay < 10) {
			sb.append('0');
		}
		sb.append(nDay);
		sb.append('_');

		if (nHour < 10) {
			sb.append('0');
		}
		sb.append(nHour);

		if (nMin < 10) {
			sb.append('0');
		}
		sb.append(nMin);

		if (nSec < 10) {
			sb.append('0');
		}
		sb.append(nSec);
		sb.append(".mp4");
		recordFileName = sb.toString();
		return sb.toString();
	}

	public void btnChangeQuality(final int qualityChannel) {
		// Quality can only be changed after a frame has set videoWidth; before that the tap only
		// closes the overlays.
		if (videoWidth != 0) {

			if (myCamera != null) {
				// The argument is the quality value (1, 3 or 5), sent as a byte for the selected
				// channel.
				myCamera.commandSetStreamReq(selectedChannel, (byte) qualityChannel);
				DvrLiveViewActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						myCamera.stopShow(selectedChannel);
					}
				});
			}

			if (softMonitor != null) {
				softMonitor.deattachCamera();
			}
			if (hardMonitor != null) {
				hardMonitor.deattachCamera();
			}
			// The stream is restarted and the monitor re-attached 500 ms later, giving the device
			// time to switch streams.
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					if (NewMultiViewActivity.isRunSoft) {
						myCamera.startShow(selectedChannel, true, NewMultiViewActivity.isRunSoft, false);
						softMonitor.setMonitorBackgroundColor(Color.WHITE);
						softMonitor.attachCamera(myCamera, selectedChannel);
						softMonitor.SetOnMonitorClickListener(DvrLiveViewActivity.this);
					} else {
						myCamera.startShow(selectedChannel, true, NewMultiViewActivity.isRunSoft, false);
						hardMonitor.attachCamera(myCamera, selectedChannel);
						hardMonitor.SetOnMonitorClickListener(DvrLiveViewActivity.this);
					}
				}
			}, 500);

		}
	}

	private void showQuality() {
		mLlytQuality.setVisibility(View.VISIBLE);
	}

	/**
	 * Closes the quality panel, the spinner and the tip, and resets the quality icon for the
	 * current frame mode.
	 */
	private void hideOverlayTips() {
		if (frameMode == FrameMode.PORTRAIT) {

			recordingProgressBar.setVisibility(View.GONE);
			mLlytQuality.setVisibility(View.GONE);
			mTvRecordingTip.setVisibility(View.GONE);
			qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);

			bQvgaPressed = false;
		} else {
			recordingProgressBar.setVisibility(View.GONE);
			mLlytQuality.setVisibility(View.GONE);
			mTvRecordingTip.setVisibility(View.GONE);
			qvgaButton.setBackgroundResource(R.drawable.btn_land_qvga_switch);
			bQvgaPressed = false;
		}
	}

	/**
	 * Example: 100,000 free blocks of 4096 bytes is 409,600,000 bytes; ÷1024 gives 400,000, and
	 * ÷1024 gives 390 MB after integer division. Below API 18 it returns -1.
	 */
	private long getFreeSpaceMb() {
		long retSpace = -1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSizeLong();
			retSpace = stat.getAvailableBlocksLong() * blockSize / 1024 / 1024;
		}
		return retSpace;
	}

	/**
	 * On rotation the channel popup is closed, both monitors are detached, and the layout for the
	 * new orientation is rebuilt, which attaches the monitor again.
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		Debug_Log.i("DvrLiveViewActivity", "==== onConfigurationChanged run ====");
		Custom_popupWindow.clearWindow();
		if (softMonitor != null) {
			softMonitor.deattachCamera();
		}
		if (hardMonitor != null) {
			hardMonitor.deattachCamera();
		}
		Configuration mConfiguration = getResources().getConfiguration();
		if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setupLandscapeLayout(NewMultiViewActivity.isRunSoft);
		} else if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setupPortraitLayout(NewMultiViewActivity.isRunSoft);
		}

	}

	/**
	 * 0x01 highlights MAX, 0x03 MID, and 0x05 MIN. Any other value, such as a reply byte of 0,
	 * also highlights MIN.
	 */
	private void updateQualityTextColor(int nStream) {
		switch (nStream) {
		case 0x01:
			midQualityButton.setTextColor(getResources().getColor(R.color.white));
			minQualityButton.setTextColor(getResources().getColor(R.color.white));
			maxQualityButton.setTextColor(getResources().getColor(R.color.bg_hightlight));
			break;
		case 0x03:
			midQualityButton.setTextColor(getResources().getColor(R.color.bg_hightlight));
			minQualityButton.setTextColor(getResources().getColor(R.color.white));
			maxQualityButton.setTextColor(getResources().getColor(R.color.white));
			break;
		case 0x05:
			midQualityButton.setTextColor(getResources().getColor(R.color.white));
			minQualityButton.setTextColor(getResources().getColor(R.color.bg_hightlight));
			maxQualityButton.setTextColor(getResources().getColor(R.color.white));
			break;
		default:
			midQualityButton.setTextColor(getResources().getColor(R.color.white));
			minQualityButton.setTextColor(getResources().getColor(R.color.bg_hightlight));
			maxQualityButton.setTextColor(getResources().getColor(R.color.white));
			break;
		}
	}

	/**
	 * Maps the session mode to a label: 0 p2p, 1 relay, 2 LAN, and anything else, including the -1
	 * used without a camera, to "none".
	 */
	private String getConnectionModeText(int nMode) {
		switch (nMode) {
		case 0:
			return DvrLiveViewActivity.this.getText(R.string.connmode_p2p).toString();
		case 1:
			return DvrLiveViewActivity.this.getText(R.string.connmode_relay).toString();
		case 2:
			return DvrLiveViewActivity.this.getText(R.string.connmode_lan).toString();
		default:
			return DvrLiveViewActivity.this.getText(R.string.connmode_none).toString();
		}
	}

	private void stopRecordingUI() {
		// Does nothing unless a recording is running, so it can be called from deinitLiveUI,
		// onPause and the timer without checking first.
		if (bIsPlayRecord) {
			if (frameMode == FrameMode.PORTRAIT) {
				recordButton.setBackgroundResource(R.drawable.btn_recording_switch_start);
			} else {
				recordButton.setBackgroundResource(R.drawable.btn_land_recording_switch_start);
			}
			recordingProgressBar.setVisibility(View.GONE);
			snapshotButton.setEnabled(true);
			qvgaButton.setEnabled(true);
			mLytRecording.setVisibility(View.GONE);
			// stopRecording runs on the pool so finishing the file does not block the main thread;
			// any exception is only printed.
			threadPool.submit(new Runnable() {
				public void run() {

					try {
						myCamera.stopRecording();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			// The timer is stopped here and a new one is created on the next successful start.
			if (mRecordTimer != null)
				mRecordTimer.stopTimer();
			bIsPlayRecord = false;
			mTvRecordingTip.setText(DvrLiveViewActivity.this.getText(R.string.live_record_end));
			mTvRecordingTip.setVisibility(View.VISIBLE);
			removeHideTipsInfoDelayRun();
			uiHandler.postDelayed(hideTipsRunnable, 2000);
		}
	}

	/**
	 * Copies in 1 KB chunks. FileOutputStream truncates an existing target, so the destination is
	 * overwritten; errors are only printed.
	 */
	void copyFile(String oldPath, String newPath) {
		InputStream inStream = null;
		OutputStream outStream = null;
		File oldFile = new File(oldPath);
		File newFile = new File(newPath);

		try {
			inStream = new FileInputStream(oldFile);
			outStream = new FileOutputStream(newFile);
			byte[] buffer = new byte[1024];
			int length;

			while ((length = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, length);
			}
			inStream.close();
			outStream.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * bIsListenPending is set before the request so that the 96 reply is accepted. The
	 * button stays disabled until that reply or the 5 s timer.
	 */
	public void startListeningWithUI(MyCamera camera, int channel, boolean isStartListening) {
		// Starts a listen request and shows the spinner with the button disabled. A successful 96
		// reply clears the pending state; otherwise delayStartListenTask resets everything 5 s
		// later.
		bIsListenPending = true;
		camera.startListening(channel, isStartListening);
		recordingProgressBar.setVisibility(View.VISIBLE);
		soundButton.setEnabled(false);
		uiHandler.postDelayed(delayStartListenTask, 5000);
	}

	@Override
	protected void onPause() {

		super.onPause();
		// All pending timers and the connect loop stop while the screen is not visible; onResume
		// starts them again as needed.
		removeThirtyMinTimeoutInfoDelayRun();
		removeIframeInfoDelayRun();
		removeConnectRunnable();

		isForeground = false;

		if (myCamera != null) {
			// The channel's thumbnail is copied to the device-level
			// Thumbnail/<UID>/Snapshot/Snapshot.png when it exists.
			String bgStorage = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + mDevice.UID + "/Snapshot/Snapshot.png";
			String snapStorage = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + mDevice.UID + "/CH" + (selectedChannel + 1) + "/Snapshot/Snapshot.png";

			File snapImg = new File(snapStorage);
			if (snapImg.exists()) {
				copyFile(snapStorage, bgStorage);
			}

			// stopShow runs on the pool thread while the rest of onPause continues.
			threadPool.submit(new Runnable() {

				@Override
				public void run() {
					Debug_Log.i("DvrLiveViewActivity", "LiveView 0x2ff, onPause----->stopShow()");
					myCamera.stopShow(selectedChannel);
					Debug_Log.i("DvrLiveViewActivity", "LiveView 0x2ff, onPause----->stopShow()111");
				}
			});
			Debug_Log.i("DvrLiveViewActivity", "LiveView 0x2ff, onPause----->stopShow()222");

			myCamera.bIsInLive = false;

			// After unregistering, no further camera callbacks reach uiHandler until onResume
			// registers again.
			myCamera.unregisterIOTCListener(this);
			myCamera.stopSpeaking(selectedChannel);
			myCamera.stopListening(selectedChannel);
		}

		// An active recording is finished before the flags are cleared, since stopRecordingUI only
		// acts while bIsPlayRecord is true.
		if (bIsPlayRecord) {
			stopRecordingUI();
		}
		if (softMonitor != null) {
			softMonitor.deattachCamera();
		}
		if (hardMonitor != null) {
			hardMonitor.deattachCamera();
		}
		bIsStartListening = false;
		bIsStartSpeaking = false;
		bIsPlayRecord = false;
		bSwitchSpeaker = false;

		// Clearing auto-run makes onResume show the overlay unless something sets the flag again
		// first, such as the back key in landscape.
		NewMultiViewActivity.isAutoRunLive = false;
		Debug_Log.i("DvrLiveViewActivity", "LiveView  onPause-----> isAutoRunLive = " + NewMultiViewActivity.isAutoRunLive);

		// Leaving while in landscape requests sensor portrait so the screen comes back upright.
		if (frameMode != FrameMode.PORTRAIT) {
			runOnUiThread(new Runnable() {
				public void run() {
					DvrLiveViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
			});
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The UI is reset first and then rebuilt from connectionStatus; the connect loop restarts
		// only when the session is down.
		myCamera.bIsInLive = true;

		deinitLiveUI();
		setLiveBgUI(connectionStatus);
		bIsInLive = true;
		if (myCamera != null) {
			myCamera.registerIOTCListener(this);
			removeConnectRunnable();
			if (!myCamera.isSessionConnected()) {
				uiHandler.postDelayed(connectRunnable, 500);
			}

			Debug_Log.i("DvrLiveViewActivity", "LiveView 0x1ff, onResume----->startShow() isAutoRunLive = " + NewMultiViewActivity.isAutoRunLive);
			// With auto-run set, playback starts without a tap. The startShow variant without IO
			// control is used once when NewMultiViewActivity.mStartShowWithoutIOCtrl is set, and
			// the flag is then cleared.
			if (NewMultiViewActivity.isAutoRunLive) {
				// An event of type "2000" on a device of Type 1 turns listening and talking back
				// on, since onPause cleared both flags.
				if (mEventType.equalsIgnoreCase("2000") && mDevice.Type == 1) {
					bIsStartListening = true;
					bIsStartSpeaking = true;
				}
				removeThirtyMinTimeoutInfoDelayRun();
				uiHandler.postDelayed(thirtyMinTimeoutTask, liveTimeoutMs);
				onlineLayout.setVisibility(View.GONE);
				if (isForeground && NewMultiViewActivity.mStartShowWithoutIOCtrl) {
					myCamera.startShow(selectedChannel, NewMultiViewActivity.isRunSoft, false, false, false, false, true);
					Debug_Log.i("DvrLiveViewActivity", "LiveView 0x1ff, onResume-----memory>startShow()");
					NewMultiViewActivity.mStartShowWithoutIOCtrl = false;
				} else {
					Debug_Log.i("DvrLiveViewActivity", "LiveView 0x1ff, onResume----->startShow()");
					myCamera.startShow(selectedChannel, true, NewMultiViewActivity.isRunSoft, false);
				}
			} else {
				onlineLayout.setVisibility(View.VISIBLE);
			}

			// Listening restarts the same way in either orientation; with listening off, the
			// portrait sound icon is set.
			if (bIsStartListening && frameMode == FrameMode.PORTRAIT) {
				startListeningWithUI(myCamera, selectedChannel, bIsStartListening);
			} else if (bIsStartListening && frameMode != FrameMode.PORTRAIT) {
				startListeningWithUI(myCamera, selectedChannel, bIsStartListening);
			} else {
				soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
			}

			// bSwitchSpeaker marks the restart as pending until the 97 reply, so a layout rebuild
			// before then does not start talking again.
			if (bIsStartSpeaking && frameMode == FrameMode.PORTRAIT) {
				bSwitchSpeaker = true;
				myCamera.startSpeaking(selectedChannel);
				speakerButton.setBackgroundResource(R.drawable.btn_lv_talking_h);
			} else if (bIsStartSpeaking && frameMode != FrameMode.PORTRAIT) {
				bSwitchSpeaker = true;
				myCamera.startSpeaking(selectedChannel);
			} else {
				speakerButton.setBackgroundResource(R.drawable.btn_call_on_switch);
			}

		}
		// The monitor for the current decoder mode is attached last, after playback and audio have
		// been requested.
		if (NewMultiViewActivity.isRunSoft) {
			softMonitor.attachCamera(myCamera, selectedChannel);
		} else {
			hardMonitor.attachCamera(myCamera, selectedChannel);
		}

	}

	/**
	 * Cancels the thirty-minute prompt and unregisters from the camera so no callbacks reach this
	 * destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		removeThirtyMinTimeoutInfoDelayRun();
		if (myCamera != null) {
			Debug_Log.d("DvrLiveViewActivity", " ==== onDestroy ====");
			myCamera.unregisterIOTCListener(this);
		}
		super.onDestroy();
	}

	/**
	 * Each remove helper cancels every pending post of its runnable on uiHandler; the null checks
	 * only guard fields that are set at construction.
	 */
	private void removeIframeInfoDelayRun() {

		if (iframeTimeoutTask != null) {
			Debug_Log.i("DvrLiveViewActivity", "==== reMoveDelayRunIframe ====");
			uiHandler.removeCallbacks(iframeTimeoutTask);
		}
	}

	private void removeThirtyMinTimeoutInfoDelayRun() {

		if (thirtyMinTimeoutTask != null) {
			Debug_Log.i("DvrLiveViewActivity", "==== reMoveDelayRun30Min ====");
			uiHandler.removeCallbacks(thirtyMinTimeoutTask);
		}
	}

	private void removeHideTipsInfoDelayRun() {

		if (hideTipsRunnable != null) {
			Debug_Log.i("DvrLiveViewActivity", "==== reMoveDelayRun ====");
			uiHandler.removeCallbacks(hideTipsRunnable);
		}
	}

	private void removeStartListenInfoDelayRun() {

		if (delayStartListenTask != null) {
			Debug_Log.i("DvrLiveViewActivity", "==== delayRunStartListen ====");
			uiHandler.removeCallbacks(delayStartListenTask);
		}
	}

	private void removeQvgaHideTipsInfoDelayRun() {

		if (qvgaHideTipsRunnable != null) {
			Debug_Log.i("DvrLiveViewActivity", "==== reMoveDelayRunQVGA ====");
			uiHandler.removeCallbacks(qvgaHideTipsRunnable);
		}
	}

	private void removeConnectRunnable() {

		if (connectRunnable != null) {
			Debug_Log.i("DvrLiveViewActivity", "==== reMoveDelayRunConnect ====");
			uiHandler.removeCallbacks(connectRunnable);
		}
	}

	private void removeDialogTimeout() {

		if (timeoutRunnable != null) {
			Debug_Log.i("DvrLiveViewActivity", "==== reMoveDelayRunDlg ====");
			uiHandler.removeCallbacks(timeoutRunnable);
		}
	}

	/**
	 * progressShowing is cleared every time, but the spinner is hidden only when it is visible and
	 * a frame has already arrived for this connection.
	 */
	private void hideProgress() {
		Debug_Log.i("DvrLiveViewActivity", "==== reMoveprogress ====");
		progressShowing = false;

		if (progressBar != null && progressBar.getVisibility() == View.VISIBLE && bIsFirstConnected) {

			DvrLiveViewActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
				}
			});
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		Debug_Log.i("DvrLiveViewActivity", "==== onKeyDown ====");
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Debug_Log.i("DvrLiveViewActivity", "==== onKeyDown KEYCODE_BACK====");

			// In landscape, back rotates to portrait and sets auto-run so playback continues; it
			// breaks out without calling super, so the activity stays open.
			if (frameMode != FrameMode.PORTRAIT) {
				Debug_Log.i("DvrLiveViewActivity", "==== onKeyDown SCREEN_ORIENTATION_SENSOR_PORTRAIT====");
				DvrLiveViewActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						DvrLiveViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
						NewMultiViewActivity.isAutoRunLive = true;
						Debug_Log.i("DvrLiveViewActivity", "onKeyDown-----> isAutoRunLive = " + NewMultiViewActivity.isAutoRunLive);
					}

				});
				break;
			}
			// In portrait, back cancels the I-frame timeout, records the audio mode through
			// liveExit(0), and falls through to the default handling.
			if (frameMode == FrameMode.PORTRAIT) {
				Debug_Log.i("DvrLiveViewActivity", "==== onKeyDown quit====");
				removeIframeInfoDelayRun();
				liveExit(0);
			}
			// falls through to the default handling
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 2 is acted on, and result code 1 from it closes this screen as well.
		if (requestCode == 2) {
			switch (resultCode) {
			case 1:
				finish();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Updates the mm:ss recording label about once a second and stops the recording once 180,000
	 * ms have been counted.
	 */
	private class RecordTimer extends Thread {
		String timeStr;
		long nowTime = 0L;
		long oldTime = 0L;
		long diffTime = 0L;
		/**
		 * volatile because stopTimer sets it on the main thread while run reads it in its loop.
		 */
		public volatile boolean running = false;
		Time time = new Time();

		public RecordTimer() {
		}

		public void stopTimer() {
			running = false;
		}

		@Override
		public void run() {
			running = true;
			while (running) {
				nowTime = System.currentTimeMillis();
				// Example: oldTime starts at 0, so the first pass sees a huge gap and adds 0.
				// Ticks 1003 ms and 1002 ms later add those amounts, giving 2005 ms, shown as
				// 00:02. Any gap of 2000 ms or more adds nothing.
				if (nowTime - oldTime >= 1000) {
					if (nowTime - oldTime >= 2000) {
						diffTime += 0;
					} else {
						diffTime += nowTime - oldTime;
					}

					time.set(diffTime);
					timeStr = time.format("%M:%S");
					// The label update and the three-minute check run on the main thread because
					// they touch views and recording state.
					DvrLiveViewActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mTvRecording.setText(timeStr);
							// Recording stops automatically after three minutes
							if (diffTime >= 180000 && bIsPlayRecord) {
								stopRecordingUI();
							}
						}
					});
					// oldTime moves only when a tick is taken, so the loop keeps checking until at
					// least 1000 ms have passed.
					oldTime = nowTime;
				}
			}
		}
	}

}
