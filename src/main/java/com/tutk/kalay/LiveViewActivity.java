/*
 * Shows the live video of one camera channel and drives its controls: listening, two-way talk,
 * recording, snapshots, stream quality, picture flip modes, PTZ moves from speech recognition,
 * renaming and password change. onCreate reads the device and channel from the intent, picks the
 * shared MyCamera and DeviceInfo entries, reconnects when needed and builds the portrait layout;
 * rotation rebuilds the portrait or landscape layout into the same view fields. Camera callbacks
 * pack their data into a Bundle and send it to uiHandler, whose what code is a session or channel
 * result, an internal code from 95 to 99, or an IOCtrl type. Video is drawn by a software or a
 * hardware monitor chosen by the shared NewMultiViewActivity.isRunSoft flag, and Unavailable moves
 * to software when the hardware path reports no picture size. Delayed runnables on uiHandler carry
 * the listen, password, quality-panel, tip and 30-minute session timeouts.
 */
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
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.tutk.kalay.xunfei.SpeechRecognitionIat;
import com.tutk.kalay.xunfei.VoiceLineView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class LiveViewActivity extends SherlockActivity implements CameraListener, IRegisterIOTCListener, MediaCodecListener, MonitorClickListener, Custom_OkPW_Dialog.DialogListener {
    private String TAG = "LiveViewActivity";
    /**
     * Set by buildRecordFileName to the last recording name it built. Being static, it is shared
     * by every instance of this activity rather than held per screen.
     */
    private static String strTempFileName;
    private ImageButton btnSound, btnSpeaker, btnRecording, btnSnapshot;
    private ImageButton btnQVGA, btnFullscreen, btnEventList, btnFullscreenHard, btnSetting;
    /**
     * Flip buttons bound in both layouts. Their clicks send a video mode worked out from
     * videoMode, and they are disabled while a recording runs so the mode cannot change mid-file.
     */
    private ImageButton btn_land_up_down, btn_land_left_right;
    private RelativeLayout onlineLayout;
    private ImageView snapshotImg, bgImg, play_img;
    private TextView txtSID, txtCMD, txtFrameCount, txtIncompleteFrameCount;
    private LinearLayout layout_speech;
    private VoiceLineView iconSpeech;
    private ImageView speechCancel;
    private TextView text_speech;
    private Context appContext;
    private RelativeLayout loadingView;
    private LinearLayout video_quality_Layout, layoutRecording;
    private Button btnMAX, btnMID, btnMIN;
    private TextView tvRecording, recording_tip;
    /**
     * Built anew by recordingHandler each time a recording starts and stopped by stopRecordUI; a
     * stopped timer is not reused, since its elapsed count would carry over.
     */
    private RecordTimer recordTimer;
    private Button btnConnectionStatus;
    private TextView debug_txtResolution;
    private LinearLayout pnlCameraInfo;
    private TextView txtShowFPS, txtShowBPS, txtShowOnlineNumber, txtShowSID;
    private TextView txtShowCMD, txtShowFrameRatio, txtFrameCountSlash;
    private TextView txtConnectionMode, txtCodec;
    private TextView txtResolution, txtFrameRate, txtBitRate, txtOnlineNumber;
    /**
     * Pool created in onCreate with arguments 2, 3 and 10000; startRecording and stopRecording are
     * submitted here so file work stays off the main thread.
     */
    private ThreadPoolProxy threadPool;
    /**
     * mUID and mUUID come from the intent extras and must both match, ignoring case, for
     * initFromBundle to pick a camera and a DeviceInfo entry.
     */
    private String mUID;
    private String mUUID;
    private RelativeLayout softMonitorLayout, hardMonitorLayout;
    private ProgressBar recordingProgressBar;
    private ProgressBar progressBar;
    private RelativeLayout toolbar_layout, titlebarLayout;
    private SharedPreferences settings;
    private TextView tvTitleName;
    /**
     * Last known video size, 0 until a frame or the hardware decoder reports one.
     * updateMonitorLayout does nothing while either value is 0, and btnChangeQuality does nothing
     * while both are 0.
     */
    private int mCurrentVideoWidth;
    private int mCurrentVideoHeight;
    /**
     * Size that updateMonitorLayout last gave the monitor view, kept after each layout pass.
     */
    private int mMiniVideoHeight;
    private int mMiniVideoWidth;
    /**
     * Measured height of the monitor container in portrait. It keeps its previous value when the
     * container reports a measured height of 0, which happens before the first layout pass.
     */
    private int monitorHeight;
    private String mViewPassword = "";
    private String strName = "";
    /**
     * Shared entry from InitCamActivity.CameraList matched in initFromBundle. Every camera
     * callback compares its camera argument against this reference by identity, so events from
     * other cameras are dropped.
     */
    private MyCamera mCamera = null;
    /**
     * Shared entry from NewMultiViewActivity.DeviceList. Changes to NickName, View_Password,
     * AudioFormat and isGetSnapshot are made on this shared object, and the first three are also
     * written through DatabaseManager.
     */
    private DeviceInfo mDeviceInfo = null;
    /**
     * Only the monitor matching isRunSoft is attached at a time; the other keeps whatever
     * reference the last layout build gave it, so code touching both must null-check each.
     */
    private IMonitor mSoftMonitor = null;
    private IMonitor mHardMonitor = null;
    /**
     * mScreenType and mOriginalDevCh are copied from the MonitorIndex and camera_channel extras in
     * initFromBundle.
     */
    private int mScreenType = -1;
    private int mOriginalDevCh = -1;
    /**
     * AV channel used by every show, audio, snapshot and recording call, and the channel that
     * frame and channel callbacks must match. Channel 0 gives folder names ending in CH1.
     */
    private int mDevCh = 0;
    /**
     * Statistics from receiveFrameInfo, shown by the 99 message in the debug panel.
     */
    private int mFrameRate = 0;
    private long mBitRate = 0L;
    private int mOnlineNm = 0;
    private int mFrameCount = 0;
    private int mIncompleteFrameCount = 0;
    /**
     * Frames counted since the previous report, e.g. a previous total of 1500 and a new one of
     * 1530 give 30.
     */
    private int mFrameDiff = 0;
    /**
     * mListening and mSpeaking hold what the user asked for and are reported back to the camera as
     * LastAudioMode on exit. They are cleared by deinitLiveUI and onPause.
     */
    private boolean mListening = false;
    private boolean mSpeaking = false;
    private boolean mRecording = false;
    private boolean mQVGA = false;
    /**
     * Set in onResume; frame callbacks are ignored before it, so frames arriving during setup
     * cannot start the live UI early.
     */
    private boolean mStartShow = false;
    /**
     * mStartSpeaking marks a talk request waiting for its 97 result and mStartListening a listen
     * request waiting for its 96 result; the layout builders restart talk only when mSpeaking is
     * set and no request is pending.
     */
    private boolean mStartSpeaking = false;
    private boolean mStartListening = false;
    /**
     * When true, the 98 snapshot-finished message closes the activity instead of showing the saved
     * tip. Both snapshot buttons set it to false before taking a picture.
     */
    private boolean finishForSnapshot = false;
    /**
     * Localized text of the connection status. State is compared by text equality with the
     * connstus_* resource strings, so it must always be set from those same strings.
     */
    private String strConnectionState = "";
    /**
     * Speed byte placed in every PTZ command sent by mIPCamPTZ.
     */
    private final int ptzSpeedValue = 38;
    /**
     * Target of the latest snapshot, or the png thumbnail path built from a recording name.
     * OnSnapshotComplete hands it to the media scanner.
     */
    private String snapshotPath = null;
    /**
     * True from initFromBundle until onPause; onResume uses it together with
     * mStartShowWithoutIOCtrl to pick the startShow variant.
     */
    private boolean mShow = false;
    /**
     * Set by initLiveUI on the first usable frame and cleared by deinitLiveUI. It gates
     * hideLoading, the hardware-decoder check and the resolution label.
     */
    private boolean mIsLiveReady = false;
    /**
     * True for any non-empty event type, except event type 2000 on a Type 1 device, where it keeps
     * its earlier value. When true, initFromBundle forces a reconnect.
     */
    private boolean mIsFromEvent = false;
    /**
     * Set once the hardware monitor reports a nonzero size, after which
     * receiveFrameDataForMediaCodec stops counting frames toward the fallback to software
     * decoding.
     */
    private boolean hardInitReady = false;
    /**
     * In landscape this is true while the title and tool bars are shown; OnClick flips it each
     * time the monitor is tapped.
     */
    private boolean mIsMinimize = false;
    private String mEventType = "";
    /**
     * Delay of delayRun30Min in milliseconds: 1,800,000 / 1000 / 60 = 30 minutes.
     */
    private final int liveTimeout = 1800000;
    /**
     * Counts I-frames seen while the hardware monitor still reports a zero size; reset to 0
     * whenever a hardware monitor is set up.
     */
    private int noFrameCount = 0;
    /**
     * Stream quality, -1 until chosen or reported. The buttons use 1 for MAX, 3 for MID and 5 for
     * MIN, and GETSTREAMCTRL_RESP overwrites it with the camera's value.
     */
    private int mVideoQuality = -1;
    /**
     * userOldPW holds the stored view password at the time the change-password dialog opened;
     * userNewPW the value sent to the camera, restored to the old one when the camera rejects it.
     */
    private String userOldPW = "";
    private String userNewPW = "";
    /**
     * Set only after a set-password request is really sent; SETPASSWORD_RESP reads the result only
     * while it is true.
     */
    private boolean userPW_Flag = false;
    /**
     * When true, the password-strength prompt before live video is skipped in both places that
     * check it.
     */
    private boolean mbPassword = false;
    private SurfaceView softMonitorView = null;
    private TextureView hardMonitorView = null;
    /**
     * Last mode reported by GET_VIDEOMODE_RESP, 0 until then. The flip buttons read it to decide
     * which mode to request next.
     */
    private int videoMode = 0;
    /**
     * Worked out in updateMonitorLayout from the screen shape, not from the configuration; it
     * chooses between portrait and landscape drawables throughout the class.
     */
    private FrameMode mFrameMode = FrameMode.PORTRAIT;
    private boolean isSpeechShowing = false;
    /**
     * Created on the first long press of the talk button and reused afterwards, with mIPCamPTZ as
     * its command sink.
     */
    private SpeechRecognitionIat speechRecognitionIat = null;

    /**
     * Long press on the talk button, bound only in the portrait layout. It ends any running talk
     * the same way the talk button does, then opens the speech panel and starts recognition, whose
     * commands reach mIPCamPTZ.
     */
    private View.OnLongClickListener startSpeByLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (mSpeaking) {
                recordingProgressBar.setVisibility(View.GONE);
                // On Type 0 devices listening is dropped together with talk, matching the talk-off
                // path of the click listeners.
                if (mDeviceInfo.Type == 0) {
                    mListening = false;
                    mCamera.stopListening(mDevCh);
                }
                mSpeaking = false;
                mStartSpeaking = false;
                mCamera.stopSpeaking(mDevCh);
                btnSpeaker.setBackgroundResource(R.drawable.btn_call_on_switch);
                btnSpeaker.setEnabled(true);
            }
            if (null == speechRecognitionIat) {
                speechRecognitionIat = new SpeechRecognitionIat(LiveViewActivity.this);
                speechRecognitionIat.setIPCamPTZ(mIPCamPTZ);
            }
            resetSpeechInput();
            return true;
        }
    };

    // Each PTZ command is sent once more after 100 ms
    private SpeechRecognitionIat.IPCamPTZ mIPCamPTZ = new SpeechRecognitionIat.IPCamPTZ() {
        @Override
        public void left() {
            // Nothing is sent without a camera or when the stored ChannelIndex is negative; PTZ
            // commands go to DeviceInfo.ChannelIndex rather than mDevCh.
            if (mCamera != null && mDeviceInfo.ChannelIndex >= 0) {
                Log.d("SpeechRecognition", "  AVIOCTRL_PTZ_LEFT");
                // The first byte selects the direction: 3 here, 6 in right, 1 in up and 2 in
                // down.
                mCamera.sendIOCtrl(mDeviceInfo.ChannelIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 3, (byte) ptzSpeedValue, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                // The repeat is posted on uiHandler, so it runs on the main thread 100 ms later
                // and reads mCamera and ChannelIndex again at that moment.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCamera.sendIOCtrl(mDeviceInfo.ChannelIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 3, (byte) ptzSpeedValue, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                    }
                }, 100L);
            }
        }

        @Override
        public void right() {
            // Same pattern as left with direction byte 6.
            if (mCamera != null && mDeviceInfo.ChannelIndex >= 0) {
                Log.d("SpeechRecognition", "  AVIOCTRL_PTZ_RIGHT");
                mCamera.sendIOCtrl(mDeviceInfo.ChannelIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 6, (byte) ptzSpeedValue, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCamera.sendIOCtrl(mDeviceInfo.ChannelIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 6, (byte) ptzSpeedValue, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                    }
                }, 100L);
            }
        }

        @Override
        public void up() {
            // Same pattern as left with direction byte 1.
            if (mCamera != null && mDeviceInfo.ChannelIndex >= 0) {
                Log.d("SpeechRecognition", "  AVIOCTRL_PTZ_UP");
                mCamera.sendIOCtrl(mDeviceInfo.ChannelIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 1, (byte) ptzSpeedValue, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCamera.sendIOCtrl(mDeviceInfo.ChannelIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 1, (byte) ptzSpeedValue, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                    }
                }, 100L);
            }
        }

        @Override
        public void down() {
            // Same pattern as left with direction byte 2.
            if (mCamera != null && mDeviceInfo.ChannelIndex >= 0) {
                Log.d("SpeechRecognition", "    AVIOCTRL_PTZ_DOWN ");
                mCamera.sendIOCtrl(mDeviceInfo.ChannelIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 2, (byte) ptzSpeedValue, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCamera.sendIOCtrl(mDeviceInfo.ChannelIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 2, (byte) ptzSpeedValue, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                    }
                }, 100L);
            }
        }

        @Override
        public void over() {
            // Called when recognition ends. Posted to the UI thread so it can be called from any
            // thread; it hides the speech panel, clears the recognized text and re-enables the
            // main buttons.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layout_speech.setVisibility(View.GONE);
                    if (text_speech != null) {
                        text_speech.setText("");
                    }
                    btnRecording.setEnabled(true);
                    btnSound.setEnabled(true);
                    btnSpeaker.setEnabled(true);
                    btnSnapshot.setEnabled(true);
                    btnQVGA.setEnabled(true);
                    btnFullscreenHard.setEnabled(true);
                    btnEventList.setEnabled(true);
                    btnSetting.setEnabled(true);
                }
            });
        }

        @Override
        public void start(boolean started) {
            // When recognition starts and listening is on, listening is restarted, and on type 0
            // devices talking is stopped first. When recognition ends, listening is stopped but
            // mListening stays true.
            if (started) {
                if (mListening) {
                    if (mDeviceInfo.Type == 0) {
                        mSpeaking = false;
                        mCamera.stopSpeaking(mDevCh);
                        btnSpeaker.setBackgroundResource(R.drawable.btn_call_on_switch);
                    }
                    // startListeningWithUI also arms the 5-second listen timeout, so if no
                    // positive 96 result arrives, delayRunStartListen turns listening off again.
                    startListeningWithUI(mCamera, mDevCh, mListening);
                }
            } else if (mListening) {
                mCamera.stopListening(mDevCh);
            }
        }

        @Override
        public void onResult(final String result) {
            // Recognized text is shown in the speech panel; the UI thread post lets the recognizer
            // call from any thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (text_speech != null) {
                        text_speech.setText(result);
                    }
                }
            });
        }

        @Override
        public void onVolumeChanged(final int volume, byte[] data) {
            // Only the volume is passed on, to animate the VoiceLineView; the sample buffer is not
            // read.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iconSpeech.setVolume(volume);
                }
            });
        }
    };

    /**
     * A Handler built with the no-argument constructor binds to the looper of the thread creating
     * it; as a field it is created on the main thread, so the pool thread's success message is
     * handled there and can touch views.
     */
    private Handler recordingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Hides the spinner shown when recording was requested, shows the elapsed-time bar and
            // starts a fresh timer thread for it.
            recordingProgressBar.setVisibility(View.GONE);
            layoutRecording.setVisibility(View.VISIBLE);
            recordTimer = new RecordTimer();
            recordTimer.start();
        }
    };

    /**
     * Click handler of the landscape layout, bound by setupLandscapeLayout. portraitClickListener
     * covers the portrait layout and adds the connect panel, event list, title and settings
     * buttons.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_FullScreen:
                case R.id.btn_FullScreen_Hard:
                    // Only requests landscape; the layout is rebuilt when the resulting
                    // configuration change reaches onConfigurationChanged.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        }
                    });
                    break;
                // MAX, MID and MIN map to stream values 1, 3 and 5. btnChangeQuality sends it and
                // restarts the show; the highlight moves only when SETSTREAMCTRL_RESP reports 0.
                case R.id.btnMAX:
                    mVideoQuality = 1;
                    btnChangeQuality(mVideoQuality);
                    resetControls();
                    break;
                case R.id.btnMID:
                    mVideoQuality = 3;
                    btnChangeQuality(mVideoQuality);
                    resetControls();
                    break;
                case R.id.btnMIN:
                    mVideoQuality = 5;
                    btnChangeQuality(mVideoQuality);
                    resetControls();
                    break;
                // Renames the device. An empty name shows a tip; a name that equals the current
                // one ignoring case is not saved; any other name updates the title, the shared
                // DeviceInfo and the database row found by DBID.
                case R.id.tvTitle: {
                    if (mDeviceInfo != null) {
                        final AlertDialog mNickname_dialog = new AlertDialog.Builder(new ContextThemeWrapper(LiveViewActivity.this,
                                R.style.HoloAlertDialog)).create();
                        mNickname_dialog.setIcon(android.R.drawable.ic_menu_more);
                        View layout = mNickname_dialog.getLayoutInflater().inflate(R.layout.modify_dev_name, null);
                        mNickname_dialog.setView(layout);
                        TextView txt_titiletip = (TextView) layout.findViewById(R.id.txt_titiletip);
                        txt_titiletip.setText(getText(R.string.txtName));
                        final EditText edtText = (EditText) layout.findViewById(R.id.edtText);
                        Button btnOK = (Button) layout.findViewById(R.id.btnOK);
                        Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);

                        btnOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String text = edtText.getText().toString();
                                if (text.length() == 0) {
                                    Custom_Ok_Dialog okDialog = new Custom_Ok_Dialog(LiveViewActivity.this,
                                            getText(R.string.tips_all_field_can_not_empty)
                                                    .toString(), getText(R.string.ok).toString());
                                    okDialog.setCanceledOnTouchOutside(false);
                                    okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                                    okDialog.show();
                                    // When the field lacks focus the tip is dismissed at once and
                                    // focus returns to the field, so the tip only stays up while
                                    // the field already had focus.
                                    if (!edtText.isFocused()) {
                                        edtText.requestFocus();
                                        okDialog.dismiss();
                                    }
                                } else {
                                    if (!text.equalsIgnoreCase(mDeviceInfo.NickName)) {
                                        tvTitleName.setText(text);
                                        mDeviceInfo.NickName = text;
                                        new DatabaseManager(LiveViewActivity.this).updateDeviceInfoByDBID(mDeviceInfo.DBID, mDeviceInfo.UID, mDeviceInfo.NickName, "",
                                                "", mDeviceInfo.View_Account, mDeviceInfo.View_Password, mDeviceInfo.EventNotification, mDeviceInfo.ChannelIndex);
                                    }
                                    mNickname_dialog.dismiss();
                                }
                            }
                        });
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mNickname_dialog.dismiss();
                            }
                        });
                        mNickname_dialog.show();
                    }
                    break;
                }
                // Toggles listening. Switching off on a Type 0 device also ends talk; switching on
                // ends talk first on Type 0 devices, so on those devices this path does not leave
                // both running.
                case R.id.btn_sound:
                    resetControls();
                    if (mListening) {
                        mCamera.stopListening(mDevCh);
                        mListening = false;
                        if (mDeviceInfo.Type == 0) {
                            mCamera.stopSpeaking(mDevCh);
                            mSpeaking = false;
                        }
                        btnSound.setBackgroundResource(R.drawable.btn_land_sound_switch);
                    } else {
                        if (mDeviceInfo.Type == 0) {
                            mSpeaking = false;
                            mCamera.stopSpeaking(mDevCh);
                            btnSpeaker.setBackgroundResource(R.drawable.btn_land_call_on_switch);
                        }
                        mListening = true;
                        // mListening is set before the camera answers; the 96 message confirms it,
                        // or the 5-second timeout clears it and shows the no-audio tip.
                        startListeningWithUI(mCamera, mDevCh, mListening);
                    }
                    break;
                // Toggles two-way talk. On API 23 and above nothing happens until
                // Util.verifyMicrophonePermissions returns true.
                case R.id.btn_speaker:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Util.verifyMicrophonePermissions(LiveViewActivity.this)) {
                            break;
                        }
                    }
                    resetControls();
                    // The button stays disabled until the 97 result re-enables it, except on the
                    // stop path, which re-enables it at once.
                    btnSpeaker.setEnabled(false);
                    if (mSpeaking) {
                        recordingProgressBar.setVisibility(View.GONE);
                        if (mDeviceInfo.Type == 0) {
                            mListening = false;
                            mCamera.stopListening(mDevCh);
                        }
                        mSpeaking = false;
                        mStartSpeaking = false;
                        mCamera.stopSpeaking(mDevCh);
                        btnSpeaker.setBackgroundResource(R.drawable.btn_land_call_on_switch);
                        btnSpeaker.setEnabled(true);
                    } else {
                        // On Type 0 devices listening is stopped and its pending timeout cancelled
                        // before talk starts; the spinner stays until the 97 result arrives
                        // through retStartChannel.
                        if (Util.isHasPermission(appContext)) {
                            recordingProgressBar.setVisibility(View.VISIBLE);
                            if (mDeviceInfo.Type == 0) {
                                mListening = false;
                                mCamera.stopListening(mDevCh);
                                cancelListenTimeout();
                                btnSound.setEnabled(true);
                                btnSound.setBackgroundResource(R.drawable.btn_land_sound_switch);
                            }
                            mSpeaking = true;
                            mStartSpeaking = true;
                            mCamera.stopSpeaking(mDevCh);
                            mCamera.startSpeaking(mDevCh);
                            break;
                        } else {
                            Toast.makeText(LiveViewActivity.this, getText(R.string.txt_permission), Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        }
                    }
                    break;
                // Starts or stops recording. Starting needs more than 300 MB free, and
                // getFreeSpaceMb returns -1 below API 18, so those devices always get the size
                // tip. A video codec id other than 78 or 80 gets the format tip.
                case R.id.button_recording:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Util.verifyStoragePermissions(LiveViewActivity.this)) {
                            break;
                        }
                    }
                    resetControls();
                    if (!mRecording) {
                        if (getFreeSpaceMb() > 300) {
                            recordingProgressBar.setVisibility(View.VISIBLE);
                            if (mCamera.getVideoCodecId(mDevCh) != 78 && mCamera.getVideoCodecId(mDevCh) != 80) {
                                recordingProgressBar.setVisibility(View.GONE);
                                Toast.makeText(appContext, R.string.recording_tips_format, Toast.LENGTH_SHORT).show();
                            } else {
                                btnSnapshot.setEnabled(false);
                                btnQVGA.setEnabled(false);
                                btn_land_up_down.setEnabled(false);
                                btn_land_left_right.setEnabled(false);

                                // mRecording is set before the pool thread calls startRecording,
                                // so a second tap in between already takes the stop path through
                                // stopRecordUI.
                                mRecording = true;
                                mCamera.startListening(mDevCh, mListening);
                                btnRecording.setBackgroundResource(R.drawable.btn_lv_record_stop);

                                // Builds Record/<UID>/CH<n> under external storage, n being mDevCh
                                // + 1. Each level is created with one mkdir in parent-first order,
                                // and a SecurityException there is ignored.
                                File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Record/");
                                File sub = new File(folder.getAbsolutePath() + File.separator + mUID);
                                File subSub = new File(sub.getAbsolutePath() + File.separator + "CH" + (mDevCh + 1));
                                if (!folder.exists()) {
                                    try {
                                        folder.mkdir();
                                    } catch (SecurityException secx) {
                                    }
                                }
                                if (!sub.exists()) {
                                    try {
                                        sub.mkdir();
                                    } catch (SecurityException secx) {
                                    }
                                }
                                if (!subSub.exists()) {
                                    try {
                                        subSub.mkdir();
                                    } catch (SecurityException secx) {
                                    }
                                }
                                String strRecFileName = buildRecordFileName();
                                final String recordPath = subSub.getAbsolutePath() + File.separator + strRecFileName;
                                // The thumbnail path swaps mp4 for png in the name, e.g. a name
                                // ending _090507.mp4 becomes _090507.png in the same folder.
                                snapshotPath = subSub.getAbsolutePath() + File.separator + strRecFileName.replace("mp4", "png");
                                threadPool.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        // startRecording runs off the UI thread. Only on success
                                        // is the camera listener cleared, the thumbnail path set
                                        // and the timer started through recordingHandler; a
                                        // failure resets the controls.
                                        if (mCamera != null && mCamera.startRecording(recordPath, true)) {
                                            mCamera.SetCameraListener(null);
                                            mCamera.setThumbnailPath(recordPath, appContext);
                                            recordingHandler.sendEmptyMessage(0);
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    stopRecordUI();
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        } else {
                            Toast.makeText(appContext, R.string.recording_tips_size, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        stopRecordUI();
                    }
                    break;
                // Snapshots go to Snapshot/<UID>/CH<n> with a time-stamped name. Registering this
                // activity as CameraListener lets OnSnapshotComplete run once the camera has
                // written the file; nothing happens when external storage is not mounted.
                case R.id.button_snapshot:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Util.verifyStoragePermissions(LiveViewActivity.this)) {
                            break;
                        }
                    }
                    resetControls();
                    if (isSdCardMounted()) {
                        finishForSnapshot = false;
                        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/");
                        File sub = new File(folder.getAbsolutePath() + File.separator + mUID);
                        File subSub = new File(sub.getAbsolutePath() + File.separator + "CH" + (mDevCh + 1));
                        if (!folder.exists()) {
                            try {
                                folder.mkdir();
                            } catch (SecurityException secx) {
                            }
                        }
                        if (!sub.exists()) {
                            try {
                                sub.mkdir();
                            } catch (SecurityException secx) {
                            }
                        }
                        if (!subSub.exists()) {
                            try {
                                subSub.mkdir();
                            } catch (SecurityException secx) {
                            }
                        }
                        snapshotPath = subSub.getAbsolutePath() + File.separator + buildSnapshotFileName();
                        if (mCamera != null) {
                            mCamera.SetCameraListener(LiveViewActivity.this);
                            mCamera.setSnapshot(appContext, mDevCh, snapshotPath);
                        }
                    }
                    break;
                // Closing the panel just restores the button. Opening it in landscape also slides
                // the title and tool bars out and records them as hidden in mIsMinimize;
                // delayRunQVGA closes the panel after 2 seconds.
                case R.id.button_QVGA:
                    if (mQVGA) {
                        resetControls();
                        btnQVGA.setBackgroundResource(R.drawable.btn_land_qvga_switch);
                        mQVGA = false;
                        cancelQvgaHide();
                    } else {
                        mIsMinimize = false;
                        if (toolbar_layout != null) {
                            toolbar_layout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.bottombar_slide_hide));
                            toolbar_layout.setVisibility(View.INVISIBLE);
                        }
                        if (titlebarLayout != null) {
                            titlebarLayout.startAnimation(AnimationUtils.loadAnimation(LiveViewActivity.this, R.anim.topbar_slide_hide));
                            titlebarLayout.setVisibility(View.GONE);
                        }
                        resetControls();
                        showQualityLayout();
                        btnQVGA.setBackgroundResource(R.drawable.btn_lv_qvga_h);
                        mQVGA = true;

                        cancelQvgaHide();
                        uiHandler.postDelayed(delayRunQVGA, 2 * 1000);
                    }
                    break;

                // Vertical flip worked out from the last reported videoMode: 0 and 1 swap, 2 and 3
                // swap, e.g. mode 2 sends 3. Any other mode sends 0. videoMode updates only after
                // SET_VIDEOMODE_RESP triggers a fresh query.
                case R.id.button_up_down: {
                    if (mCamera != null) {
                        byte type = 0;
                        switch (videoMode) {
                            case 0:
                                type = 1;
                                break;
                            case 1:
                                type = 0;
                                break;
                            case 2:
                                type = 3;
                                break;
                            case 3:
                                type = 2;
                                break;
                        }
                        Log.i(TAG, "设置模式-上下：" + type);
                        mCamera.commandSetVideoModeReq(mDevCh, type);
                    }
                    break;
                }
                // Horizontal flip: 0 sends 2, 1 sends 3 and 3 sends 1. Mode 2 matches no case and
                // sends the initial 0, as does any other value.
                case R.id.button_left_right: {
                    if (mCamera != null) {
                        byte type = 0;
                        switch (videoMode) {
                            case 0:
                                type = 2;
                                break;
                            case 1:
                                type = 3;
                                break;
                            case 3:
                                type = 1;
                                break;
                        }
                        Log.i(TAG, "设置模式-左右：" + type);
                        mCamera.commandSetVideoModeReq(mDevCh, type);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Click handler of the portrait layout. It repeats the landscape cases with portrait drawables
     * and adds the connect panel, the event list, the title bar text and the settings button.
     */
    private View.OnClickListener portraitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_FullScreen:
                case R.id.btn_FullScreen_Hard:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        }
                    });
                    break;
                case R.id.btnMAX:
                    mVideoQuality = 1;
                    btnChangeQuality(mVideoQuality);
                    resetControls();
                    break;
                case R.id.btnMID:
                    mVideoQuality = 3;
                    btnChangeQuality(mVideoQuality);
                    resetControls();
                    break;
                case R.id.btnMIN:
                    mVideoQuality = 5;
                    btnChangeQuality(mVideoQuality);
                    resetControls();
                    break;
                // Tapping the connect panel acts on the current status text: ignored while
                // connecting; when connected it starts live video; with a wrong password it asks
                // for a new one; in any other state it reconnects.
                case R.id.rl_online: {
                    if (null != btnConnectionStatus && !getText(R.string.connstus_connecting).toString().equals(strConnectionState)) {
                        if (getText(R.string.connstus_connected).toString().equals(strConnectionState)) {
                            if (null != mSoftMonitor)
                                mSoftMonitor.deattachCamera();
                            if (null != mHardMonitor)
                                mHardMonitor.deattachCamera();

                            // Restarts the 30-minute session timer so each new live session gets
                            // the full period.
                            cancelSessionTimeout();
                            uiHandler.postDelayed(delayRun30Min, liveTimeout);
                            Log.i(TAG, "==== check mDevice.View_Password ====");
                            // Posted with zero delay, so the check runs on a later pass of the
                            // main loop after this click returns.
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Live starts only if the view password passes
                                    // Util.isMuxCharNum and has 8 to 20 characters; e.g. a
                                    // 6-character password opens the change-password dialog
                                    // instead, unless mbPassword is set.
                                    if (!mbPassword && (!Util.isMuxCharNum(mDeviceInfo.View_Password) || mDeviceInfo.View_Password.length() < 8 || mDeviceInfo.View_Password.length() > 20)) {
                                        userOldPW = mDeviceInfo.View_Password;
                                        Custom_OkPW_Dialog.registDialogListener(LiveViewActivity.this);
                                        Custom_OkPW_Dialog okDialog = new Custom_OkPW_Dialog(LiveViewActivity.this, getText(R.string.txt_modify_camera_password).toString(), getText(R.string.ok).toString(), 1);
                                        okDialog.setCanceledOnTouchOutside(false);
                                        okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                                        okDialog.show();
                                    } else {
                                        progressBar.setVisibility(View.VISIBLE);
                                        onlineLayout.setVisibility(View.VISIBLE);
                                        play_img.setVisibility(View.GONE);
                                        // Both branches make the same startShow call; only the
                                        // attached monitor differs, chosen by isRunSoft.
                                        if (NewMultiViewActivity.isRunSoft) {
                                            mCamera.startShow(mDevCh, true, NewMultiViewActivity.isRunSoft, false);
                                            mSoftMonitor.attachCamera(mCamera, mDevCh);
                                        } else {
                                            mCamera.startShow(mDevCh, true, NewMultiViewActivity.isRunSoft, false);
                                            mHardMonitor.attachCamera(mCamera, mDevCh);
                                        }
                                    }
                                }
                            }, 0L);

                        } else if (getText(R.string.connstus_wrong_password).toString().equals(strConnectionState)) {
                            final AlertDialog mPassword_dialog = new AlertDialog.Builder(new ContextThemeWrapper(LiveViewActivity.this,
                                    R.style.HoloAlertDialog)).create();
                            mPassword_dialog.setIcon(android.R.drawable.ic_menu_more);
                            View layout = mPassword_dialog.getLayoutInflater().inflate(R.layout.modify_dev_password, null);
                            mPassword_dialog.setView(layout);
                            TextView txt_titiletip = (TextView) layout.findViewById(R.id.txt_titiletip);
                            txt_titiletip.setText(getText(R.string.txt_input_password));
                            final EditText edtText = (EditText) layout.findViewById(R.id.edtText);
                            Button btnOK = (Button) layout.findViewById(R.id.btnOK);
                            Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);

                            btnOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String text = edtText.getText().toString();
                                    if (TextUtils.isEmpty(text)) {
                                        Toast.makeText(LiveViewActivity.this, getString(R.string.txt_input_password), Toast.LENGTH_SHORT).show();
                                    } else {
                                        mDeviceInfo.View_Password = text;
                                        new DatabaseManager(LiveViewActivity.this).updateDeviceInfoByDBID(mDeviceInfo.DBID, mDeviceInfo.UID, mDeviceInfo.NickName, "",
                                                "", mDeviceInfo.View_Account, mDeviceInfo.View_Password, mDeviceInfo.EventNotification, mDeviceInfo.ChannelIndex);
                                        mCamera.disconnect();
                                        mCamera.connect(mDeviceInfo.UID);
                                        mPassword_dialog.dismiss();
                                    }
                                }
                            });
                            btnCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mPassword_dialog.dismiss();
                                }
                            });
                            mPassword_dialog.show();
                        } else {
                            // Any other status reconnects: disconnect now, detach both monitors,
                            // then disconnect and connect again on the next pass of the main loop.
                            if (null != mCamera) {
                                mCamera.disconnect();
                                if (null != mSoftMonitor)
                                    mSoftMonitor.deattachCamera();
                                if (null != mHardMonitor)
                                    mHardMonitor.deattachCamera();
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCamera.disconnect();
                                        mCamera.connect(mUID);
                                    }
                                }, 0L);
                            }
                        }
                    }
                    break;
                }
                // Same listening toggle as the landscape handler, with portrait drawables.
                case R.id.btn_sound:
                    resetControls();
                    if (mListening) {
                        mCamera.stopListening(mDevCh);
                        mListening = false;
                        if (mDeviceInfo.Type == 0) {
                            mCamera.stopSpeaking(mDevCh);
                            mSpeaking = false;
                        }
                        btnSound.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                    } else {
                        if (mDeviceInfo.Type == 0) {
                            mSpeaking = false;
                            mCamera.stopSpeaking(mDevCh);
                            btnSpeaker.setBackgroundResource(R.drawable.btn_call_on_switch);
                        }
                        mListening = true;
                        startListeningWithUI(mCamera, mDevCh, mListening);
                    }
                    break;
                // Same talk toggle as the landscape handler, with portrait drawables.
                case R.id.btn_speaker:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Util.verifyMicrophonePermissions(LiveViewActivity.this)) {
                            break;
                        }
                    }
                    resetControls();
                    btnSpeaker.setEnabled(false);
                    if (mSpeaking) {
                        recordingProgressBar.setVisibility(View.GONE);
                        if (mDeviceInfo.Type == 0) {
                            mListening = false;
                            mCamera.stopListening(mDevCh);
                        }
                        mSpeaking = false;
                        mStartSpeaking = false;
                        mCamera.stopSpeaking(mDevCh);
                        btnSpeaker.setBackgroundResource(R.drawable.btn_call_on_switch);
                        btnSpeaker.setEnabled(true);
                    } else {
                        if (Util.isHasPermission(appContext)) {
                            recordingProgressBar.setVisibility(View.VISIBLE);
                            if (mDeviceInfo.Type == 0) {
                                mListening = false;
                                mCamera.stopListening(mDevCh);
                                cancelListenTimeout();
                                btnSound.setEnabled(true);
                                btnSound.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                            }

                            mSpeaking = true;
                            mStartSpeaking = true;
                            mCamera.stopSpeaking(mDevCh);
                            mCamera.startSpeaking(mDevCh);

                            break;
                        } else {
                            Toast.makeText(LiveViewActivity.this, getText(R.string.txt_permission), Toast.LENGTH_SHORT)
                                    .show();

                            break;
                        }
                    }
                    break;
                // Opens EventListActivity with request code 3, passing channel 0 whatever mDevCh
                // is, and the current status text as the connection status.
                case R.id.btn_eventlist: {
                    Bundle bundle = new Bundle();
                    bundle.putString("dev_uid", mDeviceInfo.UID);
                    bundle.putString("dev_uuid", mDeviceInfo.UUID);
                    bundle.putString("dev_nickname", mDeviceInfo.NickName);
                    bundle.putString("conn_status", strConnectionState);
                    bundle.putString("view_acc", mDeviceInfo.View_Account);
                    bundle.putString("view_pwd", mDeviceInfo.View_Password);
                    bundle.putInt("camera_channel", 0);

                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(LiveViewActivity.this, EventListActivity.class);
                    LiveViewActivity.this.startActivityForResult(intent, 3);
                    break;
                }
                // Same recording flow as the landscape handler: permission, free space and codec
                // checks, folder creation and a pool-thread start.
                case R.id.button_recording:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Util.verifyStoragePermissions(LiveViewActivity.this)) {
                            break;
                        }
                    }
                    resetControls();
                    if (!mRecording) {
                        if (getFreeSpaceMb() > 300) {
                            recordingProgressBar.setVisibility(View.VISIBLE);
                            if (mCamera.getVideoCodecId(mDevCh) != 78 && mCamera.getVideoCodecId(mDevCh) != 80) {
                                recordingProgressBar.setVisibility(View.GONE);
                                Toast.makeText(appContext, R.string.recording_tips_format, Toast.LENGTH_SHORT).show();
                            } else {
                                btnSnapshot.setEnabled(false);
                                btnQVGA.setEnabled(false);
                                btn_land_up_down.setEnabled(false);
                                btn_land_left_right.setEnabled(false);

                                mRecording = true;
                                mCamera.startListening(mDevCh, mListening);
                                btnRecording.setBackgroundResource(R.drawable.btn_lv_record_stop);

                                File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Record/");
                                File sub = new File(folder.getAbsolutePath() + File.separator + mUID);
                                File subSub = new File(sub.getAbsolutePath() + File.separator + "CH" + (mDevCh + 1));
                                if (!folder.exists()) {
                                    try {
                                        folder.mkdir();
                                    } catch (SecurityException secx) {
                                    }
                                }
                                if (!sub.exists()) {
                                    try {
                                        sub.mkdir();
                                    } catch (SecurityException secx) {
                                    }
                                }
                                if (!subSub.exists()) {
                                    try {
                                        subSub.mkdir();
                                    } catch (SecurityException secx) {
                                    }
                                }
                                String strRecFileName = buildRecordFileName();
                                final String recordPath = subSub.getAbsolutePath() + File.separator + strRecFileName;
                                snapshotPath = subSub.getAbsolutePath() + File.separator + strRecFileName.replace("mp4", "png");
                                threadPool.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mCamera != null && mCamera.startRecording(recordPath, true)) {
                                            mCamera.SetCameraListener(null);
                                            mCamera.setThumbnailPath(recordPath, appContext);
                                            recordingHandler.sendEmptyMessage(0);
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    stopRecordUI();
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        } else {
                            Toast.makeText(appContext, R.string.recording_tips_size, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        stopRecordUI();
                    }
                    break;
                // Same snapshot flow as the landscape handler.
                case R.id.button_snapshot:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Util.verifyStoragePermissions(LiveViewActivity.this)) {
                            break;
                        }
                    }
                    resetControls();
                    if (isSdCardMounted()) {
                        finishForSnapshot = false;
                        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/");
                        File sub = new File(folder.getAbsolutePath() + File.separator + mUID);
                        File subSub = new File(sub.getAbsolutePath() + File.separator + "CH" + (mDevCh + 1));
                        if (!folder.exists()) {
                            try {
                                folder.mkdir();
                            } catch (SecurityException secx) {
                            }
                        }
                        if (!sub.exists()) {
                            try {
                                sub.mkdir();
                            } catch (SecurityException secx) {
                            }
                        }
                        if (!subSub.exists()) {
                            try {
                                subSub.mkdir();
                            } catch (SecurityException secx) {
                            }
                        }
                        snapshotPath = subSub.getAbsolutePath() + File.separator + buildSnapshotFileName();
                        if (mCamera != null) {
                            mCamera.SetCameraListener(LiveViewActivity.this);
                            mCamera.setSnapshot(appContext, mDevCh, snapshotPath);
                        }
                    }
                    break;
                // Unlike the landscape handler, opening the quality panel here leaves the bars in
                // place; it still closes itself after 2 seconds.
                case R.id.button_QVGA:
                    if (mQVGA) {
                        resetControls();
                        btnQVGA.setBackgroundResource(R.drawable.btn_qvga_switch);
                        mQVGA = false;
                        cancelQvgaHide();
                    } else {
                        resetControls();
                        showQualityLayout();
                        btnQVGA.setBackgroundResource(R.drawable.btn_lv_qvga_h);
                        mQVGA = true;

                        cancelQvgaHide();
                        uiHandler.postDelayed(delayRunQVGA, 2 * 1000);
                    }
                    break;

                // Same vertical flip mapping as the landscape handler.
                case R.id.button_up_down: {
                    if (mCamera != null) {
                        byte type = 0;
                        switch (videoMode) {
                            case 0:
                                type = 1;
                                break;
                            case 1:
                                type = 0;
                                break;
                            case 2:
                                type = 3;
                                break;
                            case 3:
                                type = 2;
                                break;
                        }
                        Log.i(TAG, "设置模式-上下：" + type);
                        mCamera.commandSetVideoModeReq(mDevCh, type);
                    }
                    break;
                }
                // Same horizontal flip mapping as the landscape handler.
                case R.id.button_left_right: {
                    if (mCamera != null) {
                        byte type = 0;
                        switch (videoMode) {
                            case 0:
                                type = 2;
                                break;
                            case 1:
                                type = 3;
                                break;
                            case 3:
                                type = 1;
                                break;
                        }
                        Log.i(TAG, "设置模式-左右：" + type);
                        mCamera.commandSetVideoModeReq(mDevCh, type);
                    }
                    break;
                }
                // Same rename dialog as the landscape title, reached from the action bar title
                // text.
                case R.id.bar_text:
                    if (mDeviceInfo != null) {
                        final AlertDialog mNickname_dialog = new AlertDialog.Builder(new ContextThemeWrapper(LiveViewActivity.this,
                                R.style.HoloAlertDialog)).create();
                        mNickname_dialog.setIcon(android.R.drawable.ic_menu_more);
                        View layout = mNickname_dialog.getLayoutInflater().inflate(R.layout.modify_dev_name, null);
                        mNickname_dialog.setView(layout);
                        TextView txt_titiletip = (TextView) layout.findViewById(R.id.txt_titiletip);
                        txt_titiletip.setText(getText(R.string.txtName));
                        final EditText edtText = (EditText) layout.findViewById(R.id.edtText);
                        Button btnOK = (Button) layout.findViewById(R.id.btnOK);
                        Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);

                        btnOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String text = edtText.getText().toString();
                                if (text.length() == 0) {
                                    Custom_Ok_Dialog okDialog = new Custom_Ok_Dialog(LiveViewActivity.this,
                                            getText(R.string.tips_all_field_can_not_empty)
                                                    .toString(), getText(R.string.ok).toString());
                                    okDialog.setCanceledOnTouchOutside(false);
                                    okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                                    okDialog.show();
                                    if (!edtText.isFocused()) {
                                        edtText.requestFocus();
                                        okDialog.dismiss();
                                    }
                                } else {
                                    if (!text.equalsIgnoreCase(mDeviceInfo.NickName)) {
                                        tvTitleName.setText(text);
                                        mDeviceInfo.NickName = text;
                                        new DatabaseManager(LiveViewActivity.this).updateDeviceInfoByDBID(mDeviceInfo.DBID, mDeviceInfo.UID, mDeviceInfo.NickName, "",
                                                "", mDeviceInfo.View_Account, mDeviceInfo.View_Password, mDeviceInfo.EventNotification, mDeviceInfo.ChannelIndex);
                                    }
                                    mNickname_dialog.dismiss();
                                }
                            }
                        });
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mNickname_dialog.dismiss();
                            }
                        });
                        mNickname_dialog.show();
                    }
                    break;
                // Opens EditDeviceActivity with request code 2; a result code of 1 from it
                // finishes this activity in onActivityResult. It passes DeviceInfo.Status and
                // ChannelIndex, where the event list passes the status text and 0.
                case R.id.bar_right_imgBtn: {
                    Bundle bundle = new Bundle();
                    bundle.putString("dev_uid", mDeviceInfo.UID);
                    bundle.putString("dev_uuid", mDeviceInfo.UUID);
                    bundle.putString("dev_nickname", mDeviceInfo.NickName);
                    bundle.putString("conn_status", mDeviceInfo.Status);
                    bundle.putString("view_acc", mDeviceInfo.View_Account);
                    bundle.putString("view_pwd", mDeviceInfo.View_Password);
                    bundle.putInt("camera_channel", mDeviceInfo.ChannelIndex);

                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(LiveViewActivity.this, EditDeviceActivity.class);
                    LiveViewActivity.this.startActivityForResult(intent, 2);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Main-thread dispatcher for every camera callback and timer. Absent Bundle keys read as 0 for
     * avChannel, null for data, -1 for ret and false for listenRet, so each case reads only the
     * keys its sender puts. Session codes, codes 95 to 99 and IOCtrl types share the what field.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int avChannel = bundle.getInt("avChannel");
            byte[] data = bundle.getByteArray("data");
            int ret = bundle.getInt("ret", -1);
            boolean startListenRet = bundle.getBoolean("listenRet", false);
            // Filled by IOTC_Session_Check only in the debug branch of the 99 message.
            St_SInfo stSInfo = new St_SInfo();

            switch (msg.what) {
                // Logged as the connecting state. The live UI is torn down first; if the session
                // and this channel are already connected, the status text is left unchanged.
                case 1: {
                    Debug_Log.i(TAG, "==== CONNECTION_STATE_CONNECTING run ==== ");
                    deinitLiveUI();
                    if (mCamera.isSessionConnected() && mCamera.isChannelConnected(mDevCh))
                        break;
                    strConnectionState = getText(R.string.connstus_connecting).toString();
                    if (null != btnConnectionStatus) {
                        btnConnectionStatus.setText(strConnectionState);
                        btnConnectionStatus.setBackgroundResource(R.drawable.btn_corners_connecting);
                    }
                    setLiveBgUI(strConnectionState);
                    break;
                }
                case 2: {
                    Debug_Log.i(TAG, "==== CONNECTION_STATE_CONNECTED run ==== isAutoRunLive = " + NewMultiViewActivity.isAutoRunLive);
                    // Session callbacks carry no avChannel, which reads as 0, so with mDevCh 0
                    // they pass this test too. When only the session is up, channel 0 is started
                    // with the stored view account and password.
                    if (mCamera.isSessionConnected() && avChannel == mDevCh && mCamera.isChannelConnected(mDevCh)) {
                        syncAudioFormat();
                        strConnectionState = getText(R.string.connstus_connected).toString();
                        if (null != btnConnectionStatus) {
                            btnConnectionStatus.setText(strConnectionState);
                            btnConnectionStatus.setBackgroundResource(R.drawable.btn_corners_online);
                        }
                        // isAutoRunLive is consumed here: cleared before live starts, so later
                        // connected messages only redraw the background.
                        if (NewMultiViewActivity.isAutoRunLive) {
                            NewMultiViewActivity.isAutoRunLive = false;
                            onlineLayout.setVisibility(View.GONE);

                            if (null != mSoftMonitor)
                                mSoftMonitor.deattachCamera();
                            if (null != mHardMonitor)
                                mHardMonitor.deattachCamera();

                            cancelSessionTimeout();
                            uiHandler.postDelayed(delayRun30Min, liveTimeout);
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Here the password is checked with Util.isMuxCharNum alone,
                                    // without the 8-to-20 length bound used when the connect panel
                                    // is tapped.
                                    if (!mbPassword && !Util.isMuxCharNum(mDeviceInfo.View_Password)) {
                                        userOldPW = mDeviceInfo.View_Password;
                                        Custom_OkPW_Dialog.registDialogListener(LiveViewActivity.this);
                                        Custom_OkPW_Dialog okDialog = new Custom_OkPW_Dialog(LiveViewActivity.this, getText(R.string.txt_modify_camera_password).toString(), getText(R.string.ok).toString(), 1);
                                        okDialog.setCanceledOnTouchOutside(false);
                                        okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                                        okDialog.show();
                                    } else if (NewMultiViewActivity.isRunSoft) {
                                        mCamera.startShow(mDevCh, true, NewMultiViewActivity.isRunSoft, false);
                                        mSoftMonitor.attachCamera(mCamera, mDevCh);
                                    } else {
                                        mCamera.startShow(mDevCh, true, NewMultiViewActivity.isRunSoft, false);
                                        mHardMonitor.attachCamera(mCamera, mDevCh);
                                    }
                                }
                            }, 0L);
                        } else {
                            setLiveBgUI(strConnectionState);
                        }
                    } else {
                        if (mCamera.isSessionConnected())
                            mCamera.start(0, mDeviceInfo.View_Account, mDeviceInfo.View_Password);
                    }
                    break;
                }
                // Codes 3, 4, 6 and 8 all tear the live UI down and show the disconnected status.
                case 3:
                case 4:
                case 6:
                case 8: {
                    deinitLiveUI();
                    strConnectionState = getText(R.string.connstus_disconnect).toString();
                    if (null != btnConnectionStatus) {
                        btnConnectionStatus.setText(strConnectionState);
                        btnConnectionStatus.setBackgroundResource(R.drawable.btn_corners_connecting);
                    }
                    setLiveBgUI(strConnectionState);
                    break;
                }
                // Shows the wrong-password status; a tap on the connect panel then opens the
                // password dialog.
                case 5: {
                    deinitLiveUI();
                    strConnectionState = getText(R.string.connstus_wrong_password).toString();
                    if (null != btnConnectionStatus) {
                        btnConnectionStatus.setText(strConnectionState);
                        btnConnectionStatus.setBackgroundResource(R.drawable.btn_corners_connecting);
                    }
                    setLiveBgUI(strConnectionState);
                    break;
                }
                // Reconnects after 500 ms; the disconnect comes first so connect starts from a
                // closed session.
                case 10: {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCamera.disconnect();
                            mCamera.connect(mUID);
                        }
                    }, 500L);
                    break;
                }
                // Refreshes the debug session and command labels, only while debug mode is on.
                case 95: {
                    if (Debug_Log.isDebug) {
                        if (txtSID != null) {
                            txtSID.setText(String.valueOf(mCamera.debugSID) + "," + String.valueOf(mCamera.debugavIndex) + "  ");
                        }
                        if (txtCMD != null) {
                            txtCMD.setText(String.valueOf(mCamera.debugavIOType) + "," + String.valueOf(mCamera.debugavIOret) + "  ");
                        }
                    }
                    break;
                }
                // Listening is confirmed only if a start was pending and the result is true. A
                // false result leaves the 5-second timeout armed, so delayRunStartListen later
                // turns listening off and shows the no-audio tip.
                case 96: {
                    Debug_Log.i(TAG, "==== START_LISTEN_RET run ==== starListenRet = " + startListenRet);
                    if (mStartListening && startListenRet) {
                        mStartListening = false;
                        recordingProgressBar.setVisibility(View.GONE);
                        btnSound.setEnabled(true);

                        cancelListenTimeout();
                        if (mFrameMode == FrameMode.PORTRAIT) {
                            btnSound.setBackgroundResource(R.drawable.btn_tb_sound_h);
                        } else {
                            btnSound.setBackgroundResource(R.drawable.btn_lv_sound_s_h);
                        }
                        mListening = true;
                    }
                    break;
                }
                // Result of a talk start. A negative ret ends talk and shows a tip for 2 seconds:
                // -99 shows the recording_tips_format text, any other negative the channel-failure
                // text; zero or more shows the talking drawable.
                case 97: {
                    Debug_Log.i(TAG, "==== START_CHANNEL_RET run ==== starChannelRet = " + ret);
                    recordingProgressBar.setVisibility(View.GONE);
                    btnSpeaker.setEnabled(true);

                    if (ret < 0) {
                        mSpeaking = false;
                        if (mFrameMode == FrameMode.PORTRAIT) {
                            btnSpeaker.setBackgroundResource(R.drawable.btn_call_on_switch);
                        } else {
                            btnSpeaker.setBackgroundResource(R.drawable.btn_land_call_on_switch);
                        }
                        if (ret == -99) {
                            recording_tip.setText(getText(R.string.recording_tips_format));
                        } else {
                            recording_tip.setText(getText(R.string.tips_failed_create_channel));
                        }

                        recording_tip.setVisibility(View.VISIBLE);
                        cancelHideTip();
                        uiHandler.postDelayed(delayRun, 2000L);
                    } else {
                        if (mFrameMode == FrameMode.PORTRAIT) {
                            btnSpeaker.setBackgroundResource(R.drawable.btn_lv_talking_h);
                        } else {
                            btnSpeaker.setBackgroundResource(R.drawable.btn_lv_talking_s_h);
                        }
                        mStartSpeaking = false;
                        mSpeaking = true;
                    }
                    break;
                }
                // Sent after the media scanner has indexed a snapshot; either closes the activity
                // or shows the saved tip for 2 seconds.
                case 98: {
                    if (finishForSnapshot) {
                        cancelFinish();
                        LiveViewActivity.this.finish();
                    } else {
                        recording_tip.setText(getText(R.string.tips_snapshot_ok));
                        recording_tip.setVisibility(View.VISIBLE);
                        cancelHideTip();
                        uiHandler.postDelayed(delayRun, 2000L);
                    }
                    break;
                }
                // With debug on, the panel shows rate, bitrate, viewers, session ids, frame counts
                // and connection mode, and the break skips the normal label. The label text
                // depends only on mVideoQuality: 1 high, 3 medium, 5 low, anything else medium,
                // each prefixed with 1080.
                case 99: {
                    Debug_Log.i(TAG, "\n==== txtResolution : " + mCurrentVideoWidth + "x" + mCurrentVideoHeight + "\n==== AudioInputCodecId audioformat : "
                            + String.format("AIN : 0x%02X", mCamera.getAudioInputCodecId(mDevCh))
                            + "\n==== AudioOutputCodecId " + String.format("AOUT : 0x%02X", mCamera.getAudioOutputCodecId(mDevCh))
                            + "\n==== VideoCodecId run ==== " + String.format("VOUT : 0x%02X", mCamera.getVideoCodecId(mDevCh)));

                    if (Debug_Log.isDebug) {
                        IOTCAPIs.IOTC_Session_Check(mCamera.getMSID(), stSInfo);
                        txtResolution.setVisibility(View.GONE);
                        pnlCameraInfo.setVisibility(View.VISIBLE);
                        if (mIsLiveReady && null != debug_txtResolution) {
                            if (mVideoQuality == 1) {
                                debug_txtResolution.setText("1080" + getString(R.string.txt_high));
                            } else if (mVideoQuality == 3) {
                                debug_txtResolution.setText("1080" + getString(R.string.txt_medium));
                            } else if (mVideoQuality == 5) {
                                debug_txtResolution.setText("1080" + getString(R.string.txt_low));
                            } else {
                                debug_txtResolution.setText("1080" + getString(R.string.txt_medium));
                            }
                        }

                        if (null != txtFrameRate) {
                            txtFrameRate.setText(String.valueOf(mFrameRate) + "  ");
                        }

                        if (null != txtBitRate) {
                            txtBitRate.setText(String.valueOf(mBitRate) + "Kbps");
                        }

                        if (null != txtOnlineNumber) {
                            txtOnlineNumber.setText(String.valueOf(mOnlineNm) + "  ");
                        }

                        if (null != txtSID) {
                            txtSID.setText(String.valueOf(mCamera.debugSID) + "," + String.valueOf(mCamera.debugavIndex) + "  ");
                        }

                        if (null != txtCMD) {
                            txtCMD.setText(String.valueOf(mCamera.debugavIOType) + "," + String.valueOf(mCamera.debugavIOret) + "  ");
                        }

                        if (null != txtFrameCount) {
                            txtFrameCount.setText(String.valueOf(mFrameCount) + "  ");
                        }

                        if (null != txtIncompleteFrameCount) {
                            txtIncompleteFrameCount.setText(String.valueOf(mIncompleteFrameCount) + "  ");
                        }

                        if (null != txtConnectionMode) {
                            // Mode comes from stSInfo filled just above; -1 is passed only when
                            // mCamera is null, and connectionModeLabel shows it as none.
                            txtConnectionMode.setText(connectionModeLabel(mCamera != null ? stSInfo.Mode : -1) + " C: " + IOTCAPIs.IOTC_Get_Nat_Type()
                                    + ", D: " + stSInfo.NatType + ",R" + mCamera.getbResend() + "   ");
                        }

                        if (null != txtCodec) {
                            txtCodec.setText(NewMultiViewActivity.isRunSoft ? " SW" : " HW");
                        }
                        break;
                    }
                    txtResolution.setVisibility(View.VISIBLE);
                    pnlCameraInfo.setVisibility(View.GONE);
                    // Without a known video size the label is hidden rather than showing a quality
                    // for a stream that has not drawn yet.
                    if (mIsLiveReady && null != txtResolution) {
                        if (mCurrentVideoWidth != 0 && mCurrentVideoHeight != 0) {
                            if (mVideoQuality == 1) {
                                txtResolution.setText("1080" + getString(R.string.txt_high));
                            } else if (mVideoQuality == 3) {
                                txtResolution.setText("1080" + getString(R.string.txt_medium));
                            } else if (mVideoQuality == 5) {
                                txtResolution.setText("1080" + getString(R.string.txt_low));
                            } else {
                                txtResolution.setText("1080" + getString(R.string.txt_medium));
                            }
                        } else {
                            txtResolution.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                // The first four bytes of data, read with Packet.byteArrayToInt_Little, are the
                // result; only 0 moves the highlight to mVideoQuality.
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP: {
                    byte[] resultBytes = new byte[4];
                    System.arraycopy(data, 0, resultBytes, 0, 4);
                    int result = Packet.byteArrayToInt_Little(resultBytes);
                    Debug_Log.i(TAG, " IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP ret = " + result);
                    if (result == 0) {
                        updateQualityColors(mVideoQuality);
                    }
                    break;
                }
                // Byte 4 of data is the camera's current quality; storing it lets later layout
                // rebuilds keep the same highlight.
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP: {
                    byte quality = data[4];
                    Debug_Log.i(TAG, " IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP videoQuality = " + quality);
                    mVideoQuality = quality;
                    updateQualityColors(quality);
                    break;
                }
                // Channel at offset 0 and format at offset 4 are read as little-endian ints, and
                // byte 8 is only logged. The format is saved to DeviceInfo and the database, then
                // pushed to the camera by syncAudioFormat.
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP: {
                    int ch = Packet.byteArrayToInt_Little(data, 0);
                    int audioformat = Packet.byteArrayToInt_Little(data, 4);
                    Log.i(TAG, "==== setAudioInputCodecId ==== ch = " + ch + " audioformat = " + audioformat + " sample = " + data[8]);
                    mDeviceInfo.AudioFormat = audioformat;
                    new DatabaseManager(LiveViewActivity.this).updateDeviceAudioFormat(mCamera.getUID(), audioformat);
                    syncAudioFormat();
                    break;
                }
                // The loading view and 20-second timeout are cleared for any response; the result
                // is read only when this screen sent the request (userPW_Flag).
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP: {
                    cancelPasswordTimeout();
                    loadingView.setVisibility(View.GONE);
                    if (userPW_Flag) {
                        byte[] resultBytes = new byte[4];
                        System.arraycopy(data, 0, resultBytes, 0, 4);
                        int result = Packet.byteArrayToInt_Little(resultBytes);
                        Debug_Log.i(TAG, " IOTYPE_USER_IPCAM_SETPASSWORD_RESP = " + result);
                        if (result == 0) {
                            // On success the new password is saved locally and the camera
                            // reconnects so the session uses it.
                            mDeviceInfo.View_Password = userNewPW;
                            new DatabaseManager(LiveViewActivity.this).updateDeviceLocalPW(mDeviceInfo.UID, userNewPW);
                            mCamera.disconnect();
                            mCamera.connect(mDeviceInfo.UID);
                            final Custom_Ok_Dialog resultDialog = new Custom_Ok_Dialog(LiveViewActivity.this, getText(R.string.txt_Change_Password_Success).toString(), getText(R.string.ok).toString());
                            resultDialog.setCanceledOnTouchOutside(false);
                            resultDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                            resultDialog.show();
                            Button btnSingle = (Button) resultDialog.findViewById(R.id.btnSingle);
                            btnSingle.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    resultDialog.dismiss();
                                    // Setting isAutoRunLive lets the next connected message start
                                    // live; the simulated tap on the panel starts it at once if
                                    // the status is already connected.
                                    NewMultiViewActivity.isAutoRunLive = true;
                                    onlineLayout.performClick();
                                }
                            });
                            break;
                        }
                        // Any nonzero result restores userNewPW to the old password and shows the
                        // tip text.
                        userNewPW = userOldPW;
                        Custom_Ok_Dialog okDialog = new Custom_Ok_Dialog(LiveViewActivity.this, getText(R.string.tips_new_passwords_do_not_match).toString(), getText(R.string.ok).toString());
                        okDialog.setCanceledOnTouchOutside(false);
                        okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                        okDialog.show();
                    }
                    break;
                }
                // Byte 4 equal to 0 means the mode was set; the current mode is then queried so
                // videoMode follows the camera.
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_VIDEOMODE_RESP: {
                    if (data[4] == 0 && null != mCamera) {
                        mCamera.commandGetVideoModeReq(mDevCh);
                        Log.i(TAG, "设置视频模式成功，准备获取");
                    }
                    break;
                }
                // Byte 4 of data is the mode the flip buttons start from next time.
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_VIDEOMODE_RESP: {
                    byte mode = data[4];
                    videoMode = mode;
                    Log.i(TAG, "获取设置值：" + mode);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Shows a timeout toast and leaves live with code 1, which finishes the activity;
     * cancelIframeTimeout removes it.
     */
    private Runnable delayRunIframe = new Runnable() {
        @Override
        public void run() {
            Debug_Log.i(TAG, "==== delayRunIframe Run ====");
            Toast.makeText(LiveViewActivity.this, getText(R.string.txtTimeout).toString(), Toast.LENGTH_SHORT).show();
            exitLive(1);
        }
    };

    /**
     * Fires after 30 minutes of live video and asks whether to go on. The right button restarts
     * the show on a fresh monitor attachment; the left one leaves live.
     */
    private Runnable delayRun30Min = new Runnable() {
        @Override
        public void run() {
            Debug_Log.i(TAG, "==== delayRun30Min Run ====");
            final Custom_Dialog_Edit mSetDialog = new Custom_Dialog_Edit(LiveViewActivity.this,
                    getText(R.string.txtliveview).toString(), getText(R.string.btnNo).toString(),
                    getText(R.string.btnYes).toString(), false);
            mSetDialog.setOn_button_click_Listener(new Custom_Dialog_Edit.On_button_click_listener() {

                @Override
                public void right_click() {
                    mSetDialog.dismiss();
                    if (mCamera != null) {
                        if (mSoftMonitor != null)
                            mSoftMonitor.deattachCamera();
                        if (mHardMonitor != null)
                            mHardMonitor.deattachCamera();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCamera.stopShow(mDevCh);
                                if (NewMultiViewActivity.isRunSoft) {
                                    mCamera.startShow(mDevCh, true, NewMultiViewActivity.isRunSoft, false);
                                    mSoftMonitor.setMonitorBackgroundColor(Color.WHITE);
                                    mSoftMonitor.attachCamera(mCamera, mDevCh);
                                } else {
                                    mCamera.startShow(mDevCh, true, NewMultiViewActivity.isRunSoft, false);
                                    mHardMonitor.attachCamera(mCamera, mDevCh);
                                }
                            }
                        });
                    }
                    // Rescheduled from inside itself, so live continues in 30-minute periods for
                    // as long as the right button is chosen.
                    uiHandler.postDelayed(delayRun30Min, liveTimeout);
                }

                @Override
                public void left_click() {
                    mSetDialog.dismiss();
                    exitLive(0);
                }
            });
            mSetDialog.show();
        }
    };

    /**
     * Hides the tip text. Every tip posts it with a 2-second delay after cancelHideTip, so only
     * the latest tip's timer is pending.
     */
    private Runnable delayRun = new Runnable() {
        @Override
        public void run() {
            Debug_Log.i(TAG, "==== delayRun Run ====");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recording_tip.setVisibility(View.GONE);
                }
            });
        }
    };

    /**
     * Armed for 5 seconds by startListeningWithUI and cancelled by a positive 96 result; when it
     * fires, listening is turned off, the button restored and the no-audio tip shown.
     */
    private Runnable delayRunStartListen = new Runnable() {
        @Override
        public void run() {
            Debug_Log.i(TAG, "==== delayRunStartListen Run ====");
            mListening = false;
            mCamera.stopListening(mDevCh);
            if (mFrameMode == FrameMode.PORTRAIT) {
                btnSound.setBackgroundResource(R.drawable.btn_tb_sound_switch);
            } else {
                btnSound.setBackgroundResource(R.drawable.btn_land_sound_switch);
            }
            btnSound.setEnabled(true);
            recordingProgressBar.setVisibility(View.GONE);

            recording_tip.setText(getText(R.string.txt_no_audio));
            recording_tip.setVisibility(View.VISIBLE);
            cancelHideTip();
            uiHandler.postDelayed(delayRun, 2000L);
        }
    };

    /**
     * Closes the quality panel 2 seconds after it opens, unless it was already closed; the
     * portrait drawable is used whatever the orientation.
     */
    private Runnable delayRunQVGA = new Runnable() {
        @Override
        public void run() {
            Debug_Log.i(TAG, "==== delayRunQVGA Run ====");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mQVGA) {
                        video_quality_Layout.setVisibility(View.GONE);
                        btnQVGA.setBackgroundResource(R.drawable.btn_qvga_switch);
                        mQVGA = false;
                    }
                }
            });
        }
    };

    /**
     * Fires 20 seconds after a password change is submitted without a response; it hides the
     * spinners and shows a timeout dialog.
     */
    private Runnable delayRunDlg = new Runnable() {
        @Override
        public void run() {
            Debug_Log.i(TAG, "==== delayRunDlg Run ====");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                }
            });

            Custom_Ok_Dialog okDialog = new Custom_Ok_Dialog(LiveViewActivity.this, getText(R.string.txtTimeout).toString(), getText(R.string.ok).toString());
            okDialog.setCanceledOnTouchOutside(false);
            okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            okDialog.show();
        }
    };

    /**
     * Finishes the activity; cancelFinish removes it from uiHandler before a snapshot-driven
     * finish.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Called back after setSnapshot writes the file. The media scanner indexes it first, and its
     * callback then sends the 98 message so the tip shows only after the file is visible to other
     * apps.
     */
    @Override
    public void OnSnapshotComplete() {
        MediaScannerConnection.scanFile(this, new String[]{snapshotPath.toString()}, new String[]{"image/*"}, new MediaScannerConnection.OnScanCompletedListener() {

            @Override
            public void onScanCompleted(String path, Uri uri) {
                Debug_Log.i("ExternalStorage", "Scanned " + path + ":");
                Debug_Log.i("ExternalStorage", "-> uri=" + uri);
                Message msg = uiHandler.obtainMessage();
                msg.what = 98;
                uiHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Called from the password-strength prompt; -10 means do nothing. Otherwise the
     * change-password dialog opens with old, new and confirm fields.
     */
    @Override
    public void clickyes(int which) {
        if (which != -10) {
            Debug_Log.i(TAG, "==== clickyes ====");
            userPW_Flag = false;
            final AlertDialog pw_dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.HoloAlertDialog)).create();
            pw_dialog.setIcon(android.R.drawable.ic_menu_more);
            View content = pw_dialog.getLayoutInflater().inflate(R.layout.modify_security_code, null);
            pw_dialog.setView(content);
            pw_dialog.setCanceledOnTouchOutside(false);
            final EditText edtOldPW = (EditText) content.findViewById(R.id.edtOldPassword);
            final EditText edtNewPW = (EditText) content.findViewById(R.id.edtNewPassword);
            final EditText edtConPW = (EditText) content.findViewById(R.id.edtConfirmPassword);
            Button btnOK = (Button) content.findViewById(R.id.btnOK);
            Button btnCancel = (Button) content.findViewById(R.id.btnCancel);

            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadingView.setVisibility(View.VISIBLE);
                    cancelPasswordTimeout();
                    // The 20-second timeout is armed before validation; each rejecting branch
                    // cancels it, and a sent request keeps it until SETPASSWORD_RESP cancels it.
                    uiHandler.postDelayed(delayRunDlg, 20000L);
                    String oldPwd = edtOldPW.getText().toString();
                    String newPwd = edtNewPW.getText().toString();
                    String confirmPwd = edtConPW.getText().toString();
                    Debug_Log.i(TAG, "==== CheckPw easy password ====");
                    if (oldPwd.length() == 0 || newPwd.length() == 0 || confirmPwd.length() == 0) {
                        cancelPasswordTimeout();
                        loadingView.setVisibility(View.GONE);
                        pw_dialog.dismiss();
                        Custom_OkPW_Dialog okDialog = new Custom_OkPW_Dialog(LiveViewActivity.this, getText(R.string.tips_all_field_can_not_empty).toString(), getText(R.string.ok).toString());
                        okDialog.setCanceledOnTouchOutside(false);
                        okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                        okDialog.show();
                    } else if (!oldPwd.equalsIgnoreCase(userOldPW)) {
                        cancelPasswordTimeout();
                        loadingView.setVisibility(View.GONE);
                        pw_dialog.dismiss();
                        Custom_OkPW_Dialog okDialog = new Custom_OkPW_Dialog(LiveViewActivity.this, getText(R.string.tips_old_password_is_wrong).toString(), getText(R.string.ok).toString());
                        okDialog.setCanceledOnTouchOutside(false);
                        okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                        okDialog.show();
                    } else if (!newPwd.equals(confirmPwd)) {
                        cancelPasswordTimeout();
                        loadingView.setVisibility(View.GONE);
                        pw_dialog.dismiss();
                        Custom_OkPW_Dialog okDialog = new Custom_OkPW_Dialog(LiveViewActivity.this, getText(R.string.tips_new_passwords_do_not_match).toString(), getText(R.string.ok).toString());
                        okDialog.setCanceledOnTouchOutside(false);
                        okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                        okDialog.show();
                    } else if (oldPwd.equalsIgnoreCase(confirmPwd)) {
                        cancelPasswordTimeout();
                        loadingView.setVisibility(View.GONE);
                        pw_dialog.dismiss();
                        Custom_OkPW_Dialog okDialog = new Custom_OkPW_Dialog(LiveViewActivity.this, getText(R.string.tips_old_password_is_sametonewpwd).toString(), getText(R.string.ok).toString());
                        okDialog.setCanceledOnTouchOutside(false);
                        okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                        okDialog.show();
                    } else {
                        // Length must be 8 to 20, e.g. a 7-character or a 21-character entry is
                        // refused, and Util.isMuxCharNum must accept it.
                        if (newPwd.length() < 8 || newPwd.length() > 20 || !Util.isMuxCharNum(newPwd)) {
                            cancelPasswordTimeout();
                            loadingView.setVisibility(View.GONE);
                            pw_dialog.dismiss();
                            Custom_OkPW_Dialog okDialog = new Custom_OkPW_Dialog(LiveViewActivity.this, getText(R.string.txt_Change_Password).toString(), getText(R.string.ok).toString());
                            okDialog.setCanceledOnTouchOutside(false);
                            okDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                            okDialog.show();
                        } else {
                            if (mCamera != null) {
                                // The flag is set only after the request leaves, so a response is
                                // trusted only for a request this dialog made.
                                mCamera.commandSetPasswordWithOld(oldPwd, newPwd);
                                userNewPW = newPwd;
                                userPW_Flag = true;
                                Debug_Log.i(TAG, "==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ ====");
                            }
                            pw_dialog.dismiss();
                        }
                    }
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling closes the activity as well as the dialog, so live is not shown
                    // without a password change.
                    finish();
                    pw_dialog.dismiss();
                }
            });
            pw_dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug_Log.i(TAG, "==== onCreate run ====");
        // Everything in the intent is read here; onNewIntent runs the same setup again for event
        // launches.
        initFromBundle(this.getIntent().getExtras());
        // Created after initFromBundle, so it exists before any recording or stop request can be
        // submitted.
        threadPool = new ThreadPoolProxy(2, 3, 10000);
    }

    private void initFromBundle(Bundle bundle) {
        // Keeps the screen on and full screen for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        appContext = this;
        mShow = true;

        mUID = bundle.getString("dev_uid");
        mUUID = bundle.getString("dev_uuid");
        mViewPassword = bundle.getString("view_pwd");
        strConnectionState = bundle.getString("conn_status");
        mDevCh = bundle.getInt("camera_channel");
        mOriginalDevCh = bundle.getInt("camera_channel");
        mScreenType = bundle.getInt("MonitorIndex");
        mEventType = bundle.getString("event_type", "");

        Debug_Log.i(TAG, "eventType = " + mEventType);

        // Picks the camera whose UID and UUID both match ignoring case; with no match mCamera
        // stays as it was.
        for (MyCamera cam : InitCamActivity.CameraList) {
            if (mUID.equalsIgnoreCase(cam.getUID()) && mUUID.equalsIgnoreCase(cam.getUUID())) {
                mCamera = cam;
                mCamera.bIsInLive = true;
                mCamera.registerIOTCListener(this);
                break;
            }
        }
        // The device must be present in DeviceList; the lines below read mDeviceInfo directly.
        for (DeviceInfo dev : NewMultiViewActivity.DeviceList) {
            if (mUID.equalsIgnoreCase(dev.UID) && mUUID.equalsIgnoreCase(dev.UUID)) {
                mDeviceInfo = dev;
                break;
            }
        }
        // The device's DebugMode switches the shared Debug_Log flag, which also selects the debug
        // panel in the 99 message.
        if (mDeviceInfo.DebugMode == 1) {
            Debug_Log.isDebug = true;
        } else {
            Debug_Log.isDebug = false;
        }

        // Event type 2000 on a Type 1 device starts with listening and talk requested; any other
        // non-empty event type marks the launch as coming from an event.
        if (mEventType.equalsIgnoreCase("2000")) {
            if (mDeviceInfo.Type == 1) {
                mListening = true;
                mSpeaking = true;
            } else {
                cancelIframeTimeout();
                mIsFromEvent = true;
            }
        } else if (mEventType.equalsIgnoreCase("")) {
            mIsFromEvent = false;
        } else {
            cancelIframeTimeout();
            mIsFromEvent = true;
        }

        Log.i(TAG, "==== myCamera != null ====" + mDeviceInfo.View_Account);
        if (mCamera != null) {
            if (mDeviceInfo.Type == 1) {
                mCamera.startAcousticEchoCanceler();
            }

            mCamera.registerIOTCListener(this);
            mCamera.removeAllCmd(mDevCh);
            // Reconnects when the session is down, when launched from an event, or when no status
            // text was passed.
            if (!mCamera.isSessionConnected() || mIsFromEvent || "".equals(strConnectionState)) {
                Debug_Log.i(TAG, "==== ! myCamera.isSessionConnected() ====");
                mCamera.disconnect();
                mCamera.connect(mUID);
            }
            syncAudioFormat();
        }
        // setupPortraitLayout needs the main thread; from onCreate this call runs immediately
        // because onCreate already runs there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupPortraitLayout(NewMultiViewActivity.isRunSoft);
            }
        });
    }

    /**
     * Pushes the stored audio input format to the camera only when it differs from the camera's
     * current one, so repeated calls are cheap.
     */
    private void syncAudioFormat() {
        if (mDeviceInfo.AudioFormat != mCamera.getAudioInputCodecId(mDevCh)) {
            Debug_Log.i(TAG, "==== initAudioFormat ====  myCamera.getAudioInputCodecId = " + mCamera.getAudioInputCodecId(mDevCh) + " AudioFormat = " + mDeviceInfo.AudioFormat);
            mCamera.setAudioInputCodecId(mDevCh, mDeviceInfo.AudioFormat);
        }
    }

    /**
     * Only an intent whose extras carry a non-empty event_type re-runs the setup; an empty or
     * absent type keeps the current session.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        mEventType = bundle != null ? bundle.getString("event_type", "") : "";
        boolean isOnNew = "".equalsIgnoreCase(mEventType);
        Debug_Log.i(TAG, " onNewIntent mIsOnNew = " + isOnNew + " eventType = " + mEventType);
        if (bundle != null && !isOnNew) {
            handleNewIntent(intent);
        }
    }

    private void handleNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        Debug_Log.i("martinTPNS", "eventToLive");
        if (bundle != null) {
            initFromBundle(bundle);
        }
    }

    /**
     * Writes data to dirPath + fileName joined without a separator, so dirPath needs a trailing
     * one, e.g. /a/b/ and x.png give /a/b/x.png. Only the last directory level is created; errors
     * are printed and the stream is flushed and closed in finally.
     */
    public void saveMyBitmap(String dirPath, String fileName, byte[] data) {
        FileOutputStream fOut = null;
        try {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdir();
            }
            File file = new File(dirPath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            fOut = new FileOutputStream(file);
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
     * Runs once per live session: the first usable frame enables the controls, hides the spinner
     * and asks the camera for its audio output format and quality. Later calls return at once
     * until deinitLiveUI clears mIsLiveReady.
     */
    public void initLiveUI() {
        if (!mIsLiveReady) {
            mIsLiveReady = true;
            if (!NewMultiViewActivity.isRunSoft) {
                noFrameCount = 0;
            }
            NewMultiViewActivity.isAutoRunLive = false;
            cancelIframeTimeout();
            hideLoading();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onlineLayout.setVisibility(View.GONE);

                    btnRecording.setEnabled(true);
                    btnSound.setEnabled(true);
                    btnSpeaker.setEnabled(true);
                    btnSnapshot.setEnabled(true);

                    btnQVGA.setEnabled(true);
                    btnEventList.setEnabled(true);
                    btnSetting.setEnabled(true);
                    btn_land_up_down.setEnabled(true);
                    btn_land_left_right.setEnabled(true);
                }
            });
            // Audio output format is requested for channel 0, while the quality request uses
            // DeviceInfo.ChannelIndex.
            mCamera.commandGetAudioOutFormatWithChannel(0);
            mCamera.commandGetQVGAWithChannel(mDeviceInfo.ChannelIndex);
        }
    }

    /**
     * Puts the screen back to its not-live state: panels hidden, drawables reset for the current
     * mode, controls disabled and audio, talk, recording and quality flags cleared. Called from
     * the main thread it runs at once.
     */
    public void deinitLiveUI() {
        Debug_Log.i(TAG, "==== deinitLiveUI ====");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsLiveReady) {
                    NewMultiViewActivity.isAutoRunLive = false;
                    mIsLiveReady = false;
                }

                hideSpeechLayout();
                hideLoading();

                recordingProgressBar.setVisibility(View.GONE);

                if (mFrameMode != FrameMode.PORTRAIT) {
                    btnSound.setBackgroundResource(R.drawable.btn_land_sound_switch);
                    btnSpeaker.setBackgroundResource(R.drawable.btn_land_call_on_switch);
                    btnSnapshot.setBackgroundResource(R.drawable.btn_land_snapshot_off_switch);
                    btnQVGA.setBackgroundResource(R.drawable.btn_land_qvga_switch);
                    btn_land_up_down.setBackgroundResource(R.drawable.btn_land_up_down_switch);
                    btn_land_left_right.setBackgroundResource(R.drawable.btn_land_left_right_switch);
                } else {
                    btnSound.setBackgroundResource(R.drawable.btn_tb_sound_switch);
                    btnSpeaker.setBackgroundResource(R.drawable.btn_call_on_switch);
                    btnSnapshot.setBackgroundResource(R.drawable.btn_snapshot_off_switch);
                    btnQVGA.setBackgroundResource(R.drawable.btn_qvga_switch);
                    btn_land_up_down.setBackgroundResource(R.drawable.btn_up_down_switch);
                    btn_land_left_right.setBackgroundResource(R.drawable.btn_left_right_switch);
                }
                // stopRecordUI runs before mRecording is cleared below, so an active recording is
                // stopped rather than just forgotten.
                stopRecordUI();
                btnRecording.setEnabled(false);
                btnSound.setEnabled(false);
                btnSpeaker.setEnabled(false);
                btnSnapshot.setEnabled(false);

                btnQVGA.setEnabled(false);
                btnFullscreenHard.setEnabled(false);
                btnEventList.setEnabled(false);
                btnSetting.setEnabled(false);
                btn_land_up_down.setEnabled(false);
                btn_land_left_right.setEnabled(false);
                mListening = false;
                mSpeaking = false;
                mRecording = false;
                mQVGA = false;
                mStartSpeaking = false;
                onlineLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Draws the panel over the monitor for a status text: spinner while connecting, play icon and
     * the last thumbnail when connected, an unknown-device icon for a wrong password and a refresh
     * icon otherwise. A null status changes nothing.
     */
    public void setLiveBgUI(String status) {
        Debug_Log.i(TAG, "==== setLiveBgUI ====");
        if (status != null) {
            if (getText(R.string.connstus_connecting).toString().equals(status)) {
                progressBar.setVisibility(View.VISIBLE);
                onlineLayout.setVisibility(View.VISIBLE);
                play_img.setVisibility(View.GONE);
            } else if (getText(R.string.connstus_connected).toString().equals(status)) {
                btnEventList.setEnabled(true);
                btnSetting.setEnabled(true);
                onlineLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                play_img.setImageResource(R.drawable.btn_play);
                play_img.setVisibility(View.VISIBLE);

                // This is the thumbnail path onPause writes, so the panel shows the last frame of
                // the previous live session.
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/Thumbnail/" + mDeviceInfo.UID + "/Snapshot/Snapshot.png");
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (bitmap != null) {
                        mDeviceInfo.isGetSnapshot = true;
                        snapshotImg.setImageBitmap(bitmap);
                        snapshotImg.setVisibility(View.VISIBLE);
                        bgImg.setVisibility(View.GONE);
                        Debug_Log.i(TAG, "==== imageView.setImageBitmap(bitmap); ====");
                    } else {
                        mDeviceInfo.isGetSnapshot = false;
                        snapshotImg.setVisibility(View.GONE);
                        bgImg.setVisibility(View.VISIBLE);
                    }
                } else {
                    mDeviceInfo.isGetSnapshot = false;
                    snapshotImg.setVisibility(View.GONE);
                    bgImg.setVisibility(View.VISIBLE);
                }
            } else if (getText(R.string.connstus_wrong_password).toString().equals(status)) {
                onlineLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                snapshotImg.setVisibility(View.GONE);
                bgImg.setVisibility(View.VISIBLE);
                play_img.setImageResource(R.drawable.btn_add_device_unknow);
                play_img.setVisibility(View.VISIBLE);
            } else {
                onlineLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                snapshotImg.setVisibility(View.GONE);
                bgImg.setVisibility(View.VISIBLE);
                play_img.setImageResource(R.drawable.btn_add_device_refresh);
                play_img.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, int videoWidth, int videoHeight, boolean isIFrame) {
        // Frames are ignored until onResume sets mStartShow, and frames from other cameras or
        // channels are always ignored. An I-frame starts the live UI, and a size change also
        // re-lays out the monitor.
        if (mStartShow && mCamera == camera && avChannel == mDevCh) {
            if (isIFrame) {
                initLiveUI();
            }
            // The stored size starts at 0, so the first sized frame takes this branch; initLiveUI
            // returns at once after its first call.
            if (videoWidth != mCurrentVideoWidth || videoHeight != mCurrentVideoHeight) {
                initLiveUI();
                mCurrentVideoWidth = videoWidth;
                mCurrentVideoHeight = videoHeight;
                updateMonitorLayout();
                Debug_Log.i(TAG, "==== receiveFrameData(Camera camera, int i, Bitmap bitmap) ==== mVideoWidth = " + mCurrentVideoWidth
                        + " mVideoHeight = " + mCurrentVideoHeight);
            }
        }
    }

    /**
     * Acts only after onResume and only when the hard monitor is exactly NewMediaCodecMonitor,
     * since getClass().equals excludes subclasses. The size comes from the monitor, not the frame,
     * and it does not compare camera or channel.
     */
    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int size, int frmNo, byte[] frmInfo, boolean isIFrame, int codecId) {
        if (mStartShow) {
            Debug_Log.i(TAG, "==== receiveFrameDataForMediaCodec ==== mVideoWidth = " + mCurrentVideoWidth + " VideoCodecId = " + camera.getVideoCodecId(mDevCh));
            if (null != mHardMonitor && mHardMonitor.getClass().equals(NewMediaCodecMonitor.class)) {

                if (mCurrentVideoWidth != ((NewMediaCodecMonitor) mHardMonitor).getVideoWidth() || mCurrentVideoHeight != ((NewMediaCodecMonitor) mHardMonitor).getVideoHeight()) {
                    initLiveUI();
                    mCurrentVideoWidth = ((NewMediaCodecMonitor) mHardMonitor).getVideoWidth();
                    mCurrentVideoHeight = ((NewMediaCodecMonitor) mHardMonitor).getVideoHeight();
                    updateMonitorLayout();
                }
                // Full screen is offered only once the decoder reports a size, since
                // updateMonitorLayout needs one.
                if (mCurrentVideoWidth != 0 && mCurrentVideoHeight != 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnFullscreenHard.setEnabled(true);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnFullscreenHard.setEnabled(false);
                        }
                    });
                }
                // Hardware decoding is judged only once live is ready. If the width is still 0
                // after more than 5 I-frames, Unavailable switches to software decoding.
                // Unavailable does nothing further once isRunSoft is true, so repeated posts
                // change nothing.
                if (mIsLiveReady && !hardInitReady) {
                    if (mCurrentVideoWidth != 0 && mCurrentVideoHeight != 0) {
                        hardInitReady = true;
                        noFrameCount = 0;
                    } else {
                        // noFrameCount is compared before it is increased, so after six I-frames
                        // it reads 6 and every following frame of any kind posts Unavailable until
                        // a size appears.
                        if (noFrameCount > 5) {
                            Debug_Log.i(TAG, "==== checkForHw >5 Run ====");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Unavailable();
                                }
                            });
                        }

                        if (isIFrame) {
                            noFrameCount++;
                        }
                    }
                }
                if (isIFrame) {
                    initLiveUI();
                }
            }
        }
    }

    /**
     * Saves the camera's statistics and sends message 99 to redraw the labels; callbacks for other
     * cameras or channels are dropped.
     */
    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameAllCount, int incompleteFrameCount) {
        if (mCamera == camera && avChannel == mDevCh) {
            // Uses the previous mFrameCount, so it must run before that field is overwritten.
            mFrameDiff = frameAllCount - mFrameCount;
            mFrameRate = frameRate;
            mBitRate = bitRate;
            mOnlineNm = onlineNm;
            mFrameCount = frameAllCount;
            mIncompleteFrameCount = incompleteFrameCount;
            Bundle bundle = new Bundle();
            bundle.putInt("avChannel", avChannel);
            Message msg = uiHandler.obtainMessage();
            msg.what = 99;
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Forwards the session result as the what code with an empty Bundle, so the handler reads
     * avChannel as 0.
     */
    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        Log.i(TAG, "==== receiveSessionInfo ==== stat = " + resultCode);
        if (mCamera == camera) {
            Bundle bundle = new Bundle();
            Message msg = uiHandler.obtainMessage();
            msg.what = resultCode;
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Forwards the channel result as the what code, only for this camera and mDevCh.
     */
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        Debug_Log.i(TAG, "==== receiveChannelInfo ==== chanel = " + avChannel);
        if (camera == mCamera && avChannel == mDevCh) {
            Bundle bundle = new Bundle();
            bundle.putInt("avChannel", avChannel);
            Message msg = uiHandler.obtainMessage();
            msg.what = resultCode;
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Forwards a control response with its type as the what code; channel and payload travel in
     * the Bundle. The spinner is hidden first if live is ready.
     */
    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        Debug_Log.i(TAG, "==== receiveIOCtrlData ==== type = " + avIOCtrlMsgType);
        if (mCamera == camera) {
            hideLoading();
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
     * Forwards the talk start result as message 97 with the result under ret.
     */
    @Override
    public void retStartChannel(Camera camera, int avChannel, int getChannelResult) {
        Debug_Log.i(TAG, "==== retStartChannel ==== ret = " + getChannelResult);
        if (mCamera == camera) {
            Bundle bundle = new Bundle();
            bundle.putInt("ret", getChannelResult);
            Message msg = uiHandler.obtainMessage();
            msg.what = 97;
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Forwards the listen start result as message 96 with the result under listenRet.
     */
    @Override
    public void retStartListen(Camera camera, int avChannel, Boolean startListenRet) {
        Debug_Log.i(TAG, "==== retStartListen ==== ret = " + startListenRet);
        if (mCamera == camera) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("listenRet", startListenRet);
            Message msg = uiHandler.obtainMessage();
            msg.what = 96;
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * The three debug callbacks all send message 95, which redraws the debug labels from the
     * camera's own fields.
     */
    @Override
    public void debugSessionInfo(Camera camera, int resultCode) {
        Debug_Log.i(TAG, "==== debugSessionInfo ==== stat = " + resultCode);
        if (mCamera == camera) {
            Message msg = uiHandler.obtainMessage();
            msg.what = 95;
            uiHandler.sendMessage(msg);
        }
    }

    @Override
    public void debugChannelInfo(Camera camera, int avChannel, int channelResult) {
        if (mCamera == camera) {
            Message msg = uiHandler.obtainMessage();
            msg.what = 95;
            uiHandler.sendMessage(msg);
        }
    }

    @Override
    public void debugIOCtrlData(Camera camera, int avChannel, int ioType, int ioResult, byte[] data) {
        if (mCamera == camera) {
            Message msg = uiHandler.obtainMessage();
            msg.what = 95;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Falls back to software decoding once; after isRunSoft becomes true later calls do nothing.
     * The choice is saved under unavailable in the CodecSettings preferences, and the show
     * restarts after 1 second with the layout for the current orientation.
     */
    @Override
    public void Unavailable() {
        Debug_Log.i(TAG, "==== Unavailable() isRunSoft = " + NewMultiViewActivity.isRunSoft);
        if (!NewMultiViewActivity.isRunSoft) {
            // isAutoRunLive is set so the next connected message starts live without a tap.
            NewMultiViewActivity.isAutoRunLive = true;
            NewMultiViewActivity.isRunSoft = true;

            settings = getSharedPreferences("CodecSettings", Context.MODE_PRIVATE);
            if (settings != null) {
                settings.edit()
                        .putBoolean("unavailable", NewMultiViewActivity.isRunSoft)
                        .commit();
            }
            if (mSoftMonitor != null)
                mSoftMonitor.deattachCamera();
            if (mHardMonitor != null)
                mHardMonitor.deattachCamera();

            // Restarts the 30-minute timer because the show restarts below.
            cancelSessionTimeout();
            uiHandler.postDelayed(delayRun30Min, liveTimeout);

            Configuration config = getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCamera != null) {
                            mCamera.stopShow(mDevCh);
                            // The 1-second delay separates stopShow from the new startShow; the
                            // layout rebuild then attaches the software monitor.
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mCamera.startShow(mDevCh, true, NewMultiViewActivity.isRunSoft, false);
                                    setupPortraitLayout(NewMultiViewActivity.isRunSoft);
                                }
                            }, 1000L);
                        }
                    }
                });
            } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCamera != null) {
                            mCamera.stopShow(mDevCh);
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mCamera.startShow(mDevCh, true, NewMultiViewActivity.isRunSoft, false);
                                    setupLandscapeLayout(NewMultiViewActivity.isRunSoft);
                                }
                            }, 1000L);
                        }
                    }
                });
            }
        }
    }

    /**
     * The monitor is drawing, so the spinner is hidden, if live is ready.
     */
    @Override
    public void monitorIsReady() {
        hideLoading();
    }

    /**
     * At zoom 1.0 the monitor is resized back to the aspect-fitted layout.
     */
    @Override
    public void zoomSurface(float scale) {
        if (scale == 1.0F) {
            updateMonitorLayout();
        }
    }

    /**
     * Tap on the monitor. Only in landscape it slides the title and tool bars in or out, flipping
     * mIsMinimize, and always closes the quality panel.
     */
    @Override
    public void OnClick() {
        if (mFrameMode != FrameMode.PORTRAIT) {
            if (mIsMinimize) {
                mIsMinimize = false;
                if (toolbar_layout != null) {
                    toolbar_layout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_slide_hide));
                    toolbar_layout.setVisibility(View.INVISIBLE);
                }
                if (titlebarLayout != null) {
                    titlebarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_slide_hide));
                    titlebarLayout.setVisibility(View.GONE);
                }
            } else {
                mIsMinimize = true;
                if (toolbar_layout != null) {
                    toolbar_layout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_slide_show));
                    toolbar_layout.setVisibility(View.VISIBLE);
                }
                if (titlebarLayout != null) {
                    titlebarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_slide_show));
                    titlebarLayout.setVisibility(View.VISIBLE);
                }
            }
            video_quality_Layout.setVisibility(View.GONE);
            btnQVGA.setBackgroundResource(R.drawable.btn_land_qvga_switch);
            mQVGA = false;
        }
    }

    /**
     * Builds the landscape screen: hidden action bar, the landscape content view and listeners
     * from clickListener. Controls not looked up here keep the references from the last portrait
     * build, and audio, talk, recording and quality states are restored onto the new views.
     */
    private void setupLandscapeLayout(boolean isRunSoft) {
        Debug_Log.i(TAG, "==== setupViewInLandscapeLayout run ==== type = " + NewMultiViewActivity.isRunSoft);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        actionBar.hide();
        // setContentView replaces the whole view tree, so every view field used in landscape must
        // be looked up again below.
        setContentView(R.layout.live_view_landscape);

        softMonitorLayout = (RelativeLayout) findViewById(R.id.softMonitorLayout);
        hardMonitorLayout = (RelativeLayout) findViewById(R.id.hardMonitorLayout);
        toolbar_layout = (RelativeLayout) findViewById(R.id.toolbar_layout);
        mIsMinimize = false;
        // Bars start hidden with mIsMinimize false, matching the first tap in OnClick that shows
        // them.
        toolbar_layout.setVisibility(View.INVISIBLE);
        titlebarLayout = (RelativeLayout) findViewById(R.id.layoutTitleBar);
        titlebarLayout.setVisibility(View.GONE);

        tvTitleName = (TextView) findViewById(R.id.tvTitle);
        tvTitleName.setText(mDeviceInfo.NickName);

        btnSound = (ImageButton) findViewById(R.id.btn_sound);
        btnSpeaker = (ImageButton) findViewById(R.id.btn_speaker);
        btnRecording = (ImageButton) findViewById(R.id.button_recording);
        btnSnapshot = (ImageButton) findViewById(R.id.button_snapshot);
        btnQVGA = (ImageButton) findViewById(R.id.button_QVGA);
        btn_land_up_down = (ImageButton) findViewById(R.id.button_up_down);
        btn_land_left_right = (ImageButton) findViewById(R.id.button_left_right);

        video_quality_Layout = (LinearLayout) findViewById(R.id.video_quality_Layout);
        layoutRecording = (LinearLayout) findViewById(R.id.layoutRecording);
        btnMAX = (Button) findViewById(R.id.btnMAX);
        btnMID = (Button) findViewById(R.id.btnMID);
        btnMIN = (Button) findViewById(R.id.btnMIN);

        recording_tip = (TextView) findViewById(R.id.recording_tip);
        tvRecording = (TextView) findViewById(R.id.tvRecording);

        btnSound.setOnClickListener(clickListener);
        btnSpeaker.setOnClickListener(clickListener);
        btnRecording.setOnClickListener(clickListener);
        btnSnapshot.setOnClickListener(clickListener);
        btnQVGA.setOnClickListener(clickListener);
        btn_land_up_down.setOnClickListener(clickListener);
        btn_land_left_right.setOnClickListener(clickListener);

        btnMAX.setOnClickListener(clickListener);
        btnMID.setOnClickListener(clickListener);
        btnMIN.setOnClickListener(clickListener);

        tvTitleName.setOnClickListener(clickListener);

        if (mRecording) {
            layoutRecording.setVisibility(View.VISIBLE);
            btnRecording.setBackgroundResource(R.drawable.btn_lv_record_stop);
            btnSnapshot.setEnabled(false);
            btnQVGA.setEnabled(false);
            btn_land_up_down.setEnabled(false);
            btn_land_left_right.setEnabled(false);
        }

        // Talk that was running before the rebuild is started again; with no running talk, or one
        // still waiting for its result, the idle drawable is shown.
        if (mSpeaking && !mStartSpeaking) {
            if (mCamera != null) {
                mCamera.startSpeaking(mDevCh);
                btnSpeaker.setBackgroundResource(R.drawable.btn_lv_talking_s_h);
            }
        } else {
            recordingProgressBar.setVisibility(View.GONE);
            btnSpeaker.setBackgroundResource(R.drawable.btn_land_call_on_switch);
        }

        if (mListening && mCamera != null) {
            startListeningWithUI(mCamera, mDevCh, mListening);
        }

        if (mVideoQuality != -1) {
            updateQualityColors(mVideoQuality);
        }

        // Only the monitor matching isRunSoft is looked up and attached; the other layout is
        // hidden.
        if (!isRunSoft) {
            noFrameCount = 0;
            mHardMonitor = (IMonitor) findViewById(R.id.hardMonitor);
            mHardMonitor.SetOnMonitorClickListener(this);
            mHardMonitor.setMaxZoom(10.0F);
            mHardMonitor.enableDither(mCamera.mEnableDither);
            mHardMonitor.attachCamera(mCamera, mDevCh);
            softMonitorLayout.setVisibility(View.GONE);
            hardMonitorLayout.setVisibility(View.VISIBLE);
            mHardMonitor.SetOnMonitorClickListener(this);
            mHardMonitor.setMediaCodecListener(this);
        } else {
            mSoftMonitor = (IMonitor) findViewById(R.id.softMonitor);
            mSoftMonitor.setMaxZoom(10.0F);
            mSoftMonitor.enableDither(mCamera.mEnableDither);
            mSoftMonitor.setMonitorBackgroundColor(Color.WHITE);
            mSoftMonitor.attachCamera(mCamera, mDevCh);
            mSoftMonitor.SetOnMonitorClickListener(this);
            softMonitorLayout.setVisibility(View.VISIBLE);
            hardMonitorLayout.setVisibility(View.GONE);
        }
        updateMonitorLayout();
    }

    /**
     * Shows the speech panel and starts recognition; speechRecognitionIat must already exist,
     * which the long-press handler ensures.
     */
    private void resetSpeechInput() {
        isSpeechShowing = true;
        layout_speech.setVisibility(View.VISIBLE);
        speechRecognitionIat.startRecognize();
    }

    /**
     * Stops recognition only if the panel was showing, then hides the panel whatever its state.
     */
    private void hideSpeechLayout() {
        if (layout_speech.getVisibility() == View.VISIBLE && speechRecognitionIat != null) {
            speechRecognitionIat.stopRecognize();
        }
        isSpeechShowing = false;
        layout_speech.setVisibility(View.GONE);
    }

    /**
     * Builds the portrait screen: custom action bar with title and settings button, the portrait
     * content view, all debug labels and the speech panel. Controls stay disabled until live is
     * ready, then audio, talk, recording and quality states are restored and the chosen monitor
     * attached.
     */
    private void setupPortraitLayout(boolean isRunSoft) {
        Debug_Log.i(TAG, "==== setupViewInPortraitLayout run ==== type = " + NewMultiViewActivity.isRunSoft);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        actionBar.show();

        // The title and settings button live in the action bar's custom view, so they are found
        // before setContentView replaces the content.
        tvTitleName = (TextView) findViewById(R.id.bar_text);
        tvTitleName.setText(mDeviceInfo.NickName);

        btnSetting = (ImageButton) findViewById(R.id.bar_right_imgBtn);
        btnSetting.setBackgroundResource(R.drawable.btn_seting_switch);
        btnSetting.setVisibility(View.VISIBLE);
        btnSetting.setOnClickListener(portraitClickListener);

        setContentView(R.layout.live_view_portrait);

        loadingView = (RelativeLayout) findViewById(R.id.layout_loading);
        onlineLayout = (RelativeLayout) findViewById(R.id.rl_online);
        snapshotImg = (ImageView) findViewById(R.id.item_first_image);
        bgImg = (ImageView) findViewById(R.id.item_bg_image);
        play_img = (ImageView) findViewById(R.id.play_img);

        // With isAutoRunLive set the connect panel is hidden because live will start without a
        // tap.
        if (NewMultiViewActivity.isAutoRunLive) {
            onlineLayout.setVisibility(View.GONE);
        } else {
            onlineLayout.setVisibility(View.VISIBLE);
        }

        progressBar = (ProgressBar) findViewById(R.id.s_progressBar);
        // Hides the spinner only when live is already ready; otherwise it keeps showing.
        hideLoading();

        softMonitorLayout = (RelativeLayout) findViewById(R.id.softMonitorLayout);
        hardMonitorLayout = (RelativeLayout) findViewById(R.id.hardMonitorLayout);
        recordingProgressBar = (ProgressBar) findViewById(R.id.recodingprogressBar);
        btnSound = (ImageButton) findViewById(R.id.btn_sound);
        btnSpeaker = (ImageButton) findViewById(R.id.btn_speaker);
        btnRecording = (ImageButton) findViewById(R.id.button_recording);
        btnSnapshot = (ImageButton) findViewById(R.id.button_snapshot);
        btnQVGA = (ImageButton) findViewById(R.id.button_QVGA);
        btn_land_up_down = (ImageButton) findViewById(R.id.button_up_down);
        btn_land_left_right = (ImageButton) findViewById(R.id.button_left_right);
        btnFullscreen = (ImageButton) findViewById(R.id.btn_FullScreen);
        btnFullscreenHard = (ImageButton) findViewById(R.id.btn_FullScreen_Hard);
        btnEventList = (ImageButton) findViewById(R.id.btn_eventlist);
        video_quality_Layout = (LinearLayout) findViewById(R.id.video_quality_Layout);
        layoutRecording = (LinearLayout) findViewById(R.id.layoutRecording);

        btnMAX = (Button) findViewById(R.id.btnMAX);
        btnMID = (Button) findViewById(R.id.btnMID);
        btnMIN = (Button) findViewById(R.id.btnMIN);

        recording_tip = (TextView) findViewById(R.id.recording_tip);
        tvRecording = (TextView) findViewById(R.id.tvRecording);
        btnConnectionStatus = (Button) findViewById(R.id.btn_ConnectionStatus);
        btnConnectionStatus.bringToFront();
        debug_txtResolution = (TextView) findViewById(R.id.txtResolution);
        txtResolution = (TextView) findViewById(R.id.txtResolution1);
        pnlCameraInfo = (LinearLayout) findViewById(R.id.pnlCameraInfo);
        pnlCameraInfo.setVisibility(View.GONE);

        txtShowFPS = (TextView) findViewById(R.id.txtShowFPS);
        txtShowBPS = (TextView) findViewById(R.id.txtShowBPS);
        txtShowOnlineNumber = (TextView) findViewById(R.id.txtShowOnlineNumber);
        txtShowSID = (TextView) findViewById(R.id.txtShowSID);
        txtShowCMD = (TextView) findViewById(R.id.txtShowCMD);
        txtShowFrameRatio = (TextView) findViewById(R.id.txtShowFrameRatio);
        txtFrameCountSlash = (TextView) findViewById(R.id.txtFrameCountSlash);
        txtConnectionMode = (TextView) findViewById(R.id.txtConnectionMode);
        txtCodec = (TextView) findViewById(R.id.txtCodec);
        debug_txtResolution = (TextView) findViewById(R.id.txtResolution);
        txtFrameRate = (TextView) findViewById(R.id.txtFrameRate);
        txtBitRate = (TextView) findViewById(R.id.txtBitRate);
        txtOnlineNumber = (TextView) findViewById(R.id.txtOnlineNumber);
        txtSID = (TextView) findViewById(R.id.txtSID);
        txtCMD = (TextView) findViewById(R.id.txtCMD);
        txtFrameCount = (TextView) findViewById(R.id.txtFrameCount);
        txtIncompleteFrameCount = (TextView) findViewById(R.id.txtIncompleteFrameCount);
        txtConnectionMode.setText("");

        layout_speech = (LinearLayout) findViewById(R.id.layout_speech);
        speechCancel = (ImageView) findViewById(R.id.speech_cancel);
        speechCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSpeechLayout();
            }
        });
        iconSpeech = (VoiceLineView) findViewById(R.id.icon_speech);
        text_speech = (TextView) findViewById(R.id.text_speech);

        // Buttons are disabled until initLiveUI enables them on the first usable frame.
        if (!mIsLiveReady) {
            btnRecording.setEnabled(false);
            btnSound.setEnabled(false);
            btnSpeaker.setEnabled(false);
            btnSnapshot.setEnabled(false);
            btnQVGA.setEnabled(false);
            btnEventList.setEnabled(false);
            btnSetting.setEnabled(false);
            btn_land_up_down.setEnabled(false);
            btn_land_left_right.setEnabled(false);
        }

        btnSound.setOnClickListener(portraitClickListener);
        btnSpeaker.setOnClickListener(portraitClickListener);
        // Long press on the talk button opens speech recognition; it is bound only in portrait.
        btnSpeaker.setOnLongClickListener(startSpeByLong);
        btnRecording.setOnClickListener(portraitClickListener);
        btnSnapshot.setOnClickListener(portraitClickListener);
        btnQVGA.setOnClickListener(portraitClickListener);
        btn_land_up_down.setOnClickListener(portraitClickListener);
        btn_land_left_right.setOnClickListener(portraitClickListener);
        btnFullscreen.setOnClickListener(portraitClickListener);
        btnFullscreenHard.setOnClickListener(portraitClickListener);
        btnEventList.setOnClickListener(portraitClickListener);
        btnMAX.setOnClickListener(portraitClickListener);
        btnMID.setOnClickListener(portraitClickListener);
        btnMIN.setOnClickListener(portraitClickListener);
        tvTitleName.setOnClickListener(portraitClickListener);
        onlineLayout.setOnClickListener(portraitClickListener);

        // Status colour follows the same text comparison as setLiveBgUI: connecting, connected and
        // wrong password each have a drawable, anything else uses the connecting one.
        if (null != btnConnectionStatus) {
            if (getText(R.string.connstus_connecting).toString().equals(strConnectionState)) {
                btnConnectionStatus.setBackgroundResource(R.drawable.btn_corners_connecting);
            } else if (getText(R.string.connstus_connected).toString().equals(strConnectionState)) {
                btnConnectionStatus.setBackgroundResource(R.drawable.btn_corners_online);
            } else if (getText(R.string.connstus_wrong_password).toString().equals(strConnectionState)) {
                btnConnectionStatus.setBackgroundResource(R.drawable.btn_corners_wrongpw);
            } else {
                btnConnectionStatus.setBackgroundResource(R.drawable.btn_corners_connecting);
            }
        }
        btnConnectionStatus.setText(strConnectionState);

        if (mRecording) {
            layoutRecording.setVisibility(View.VISIBLE);
            btnRecording.setBackgroundResource(R.drawable.btn_lv_record_stop);
            btnSnapshot.setEnabled(false);
            btnQVGA.setEnabled(false);
            btn_land_up_down.setEnabled(false);
            btn_land_left_right.setEnabled(false);
        }

        if (mSpeaking && !mStartSpeaking) {
            if (mCamera != null) {
                mCamera.startSpeaking(mDevCh);
                btnSpeaker.setBackgroundResource(R.drawable.btn_lv_talking_h);
            }
        } else {
            recordingProgressBar.setVisibility(View.GONE);
            btnSpeaker.setBackgroundResource(R.drawable.btn_call_on_switch);
        }

        if (mListening && mCamera != null) {
            startListeningWithUI(mCamera, mDevCh, mListening);
        }

        if (mVideoQuality != -1) {
            updateQualityColors(mVideoQuality);
        }

        // cleanFrameQueue is called after attaching the hardware monitor in portrait; noFrameCount
        // restarts so the fallback count begins again for this monitor.
        if (!isRunSoft) {
            noFrameCount = 0;
            mHardMonitor = (IMonitor) findViewById(R.id.hardMonitor);
            mHardMonitor.setMediaCodecListener(this);
            mHardMonitor.SetOnMonitorClickListener(this);
            mHardMonitor.setMaxZoom(10.0F);
            mHardMonitor.enableDither(mCamera.mEnableDither);
            mHardMonitor.attachCamera(mCamera, mDevCh);
            softMonitorLayout.setVisibility(View.GONE);
            hardMonitorLayout.setVisibility(View.VISIBLE);
            mHardMonitor.cleanFrameQueue();
        } else {
            mSoftMonitor = (IMonitor) findViewById(R.id.softMonitor);
            mSoftMonitor.SetOnMonitorClickListener(this);
            mSoftMonitor.setMaxZoom(10.0F);
            mSoftMonitor.enableDither(mCamera.mEnableDither);
            mSoftMonitor.setMonitorBackgroundColor(Color.WHITE);
            mSoftMonitor.attachCamera(mCamera, mDevCh);
            softMonitorLayout.setVisibility(View.VISIBLE);
            hardMonitorLayout.setVisibility(View.GONE);
        }
        updateMonitorLayout();
    }

    // Fits the monitor view to the video's aspect ratio and the screen
    private void updateMonitorLayout() {
        // Runs only once a video size is known. The monitors must be SurfaceView and TextureView
        // subclasses for the casts below.
        if (mCurrentVideoHeight != 0 && mCurrentVideoWidth != 0) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            int screenHeight = size.y;
            if (NewMultiViewActivity.isRunSoft) {
                softMonitorView = (SurfaceView) mSoftMonitor;
            } else {
                hardMonitorView = (TextureView) mHardMonitor;
            }
            // Parsed as isRunSoft ? soft view != null : (hard view != null && hard layout !=
            // null), since && binds tighter than ?:.
            if (NewMultiViewActivity.isRunSoft ? softMonitorView != null : hardMonitorView != null && hardMonitorLayout != null) {
                Debug_Log.i(TAG, "==== reScaleMonitor run ==== screenHeight = " + screenHeight + " screenWidth = " + screenWidth);
                // A tall screen fits the video in the container: a 1080-wide screen and 1920x1080
                // video give 1080 * 1080 / 1920 = 607.5, so with a container 800 high the view
                // becomes 1080 by 607; with one 500 high it becomes 500 * 1920 / 1080 = 888 by
                // 500.
                if (screenHeight >= screenWidth) {
                    mFrameMode = FrameMode.PORTRAIT;
                    if (NewMultiViewActivity.isRunSoft) {
                        if (softMonitorLayout.getMeasuredHeight() != 0) {
                            monitorHeight = softMonitorLayout.getMeasuredHeight();
                        }
                    } else if (hardMonitorLayout.getMeasuredHeight() != 0) {
                        monitorHeight = hardMonitorLayout.getMeasuredHeight();
                    }
                    // The products are int before the cast to float, so the result is truncated
                    // only at the final int cast.
                    if (monitorHeight > (float) (mCurrentVideoHeight * screenWidth) / mCurrentVideoWidth) {
                        if (NewMultiViewActivity.isRunSoft) {
                            softMonitorView.getLayoutParams().width = screenWidth;
                            softMonitorView.getLayoutParams().height = (int) ((float) (mCurrentVideoHeight * screenWidth) / mCurrentVideoWidth);
                        } else {
                            hardMonitorView.getLayoutParams().width = screenWidth;
                            hardMonitorView.getLayoutParams().height = (int) ((float) (mCurrentVideoHeight * screenWidth) / mCurrentVideoWidth);
                        }
                    } else if (NewMultiViewActivity.isRunSoft) {
                        softMonitorView.getLayoutParams().width = (int) ((float) (monitorHeight * mCurrentVideoWidth) / mCurrentVideoHeight);
                        softMonitorView.getLayoutParams().height = monitorHeight;
                    } else {
                        hardMonitorView.getLayoutParams().width = (int) ((float) (monitorHeight * mCurrentVideoWidth) / mCurrentVideoHeight);
                        hardMonitorView.getLayoutParams().height = monitorHeight;
                    }
                } else if (NewMultiViewActivity.isRunSoft) {
                    if (softMonitorView.getLayoutParams().width > screenWidth) {
                        mFrameMode = FrameMode.LANDSCAPE_COL_MAJOR;
                        softMonitorView.getLayoutParams().width = screenWidth;
                        softMonitorView.getLayoutParams().height = screenHeight;
                    } else {
                        mFrameMode = FrameMode.LANDSCAPE_ROW_MAJOR;
                        softMonitorView.getLayoutParams().width = screenWidth;
                        softMonitorView.getLayoutParams().height = screenHeight;
                    }
                } else if (hardMonitorView.getLayoutParams().width > screenWidth) {
                    mFrameMode = FrameMode.LANDSCAPE_COL_MAJOR;
                    hardMonitorView.getLayoutParams().width = screenWidth;
                    hardMonitorView.getLayoutParams().height = screenHeight;
                } else {
                    mFrameMode = FrameMode.LANDSCAPE_ROW_MAJOR;
                    hardMonitorView.getLayoutParams().width = screenWidth;
                    hardMonitorView.getLayoutParams().height = screenHeight;
                }

                // Records the size just given to the view as the mini size.
                if (NewMultiViewActivity.isRunSoft) {
                    mMiniVideoHeight = softMonitorView.getLayoutParams().height;
                    mMiniVideoWidth = softMonitorView.getLayoutParams().width;
                } else {
                    mMiniVideoHeight = hardMonitorView.getLayoutParams().height;
                    mMiniVideoWidth = hardMonitorView.getLayoutParams().width;
                }

                Debug_Log.i(TAG, "==== mMiniVideoHeight ==== " + mMiniVideoHeight + " ==== mMiniVideoWidth ==== " + mMiniVideoWidth + " mFrameMode = " + mFrameMode);

                final boolean isRunSoft = NewMultiViewActivity.isRunSoft; // Unavailable may switch it before this runs
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isRunSoft) {
                            softMonitorView.setLayoutParams(softMonitorView.getLayoutParams());
                        } else {
                            hardMonitorView.setLayoutParams(hardMonitorView.getLayoutParams());
                        }
                    }
                });
            }
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Leaves live: tells the camera it is no longer shown, saves the audio mode for next time and
     * stops any recording. Listening takes precedence over talk, giving LastAudioMode 1, then 2
     * for talk and 0 for neither.
     */
    private void exitLive(int returnCode) {
        Debug_Log.i(TAG, "==== onKeyDown KEYCODE_BACK myCamera = " + mCamera);

        hideLoading();
        if (mCamera != null) {
            mCamera.bIsInLive = false;
            if (mListening) {
                mCamera.LastAudioMode = 1;
            } else if (mSpeaking) {
                mCamera.LastAudioMode = 2;
            } else {
                mCamera.LastAudioMode = 0;
            }
            mCamera.stopRecording();
        }
        // Any code other than 2 finishes the activity; the callers here pass 0 or 1.
        if (2 != returnCode) {
            finish();
        }
    }

    /**
     * Builds yyyyMMdd_HHmmss.png from the current local time, padding each field below 10 with a
     * zero, e.g. hour 9, minute 5 and second 7 give _090507. Two snapshots in the same second get
     * the same name.
     */
    private static String buildSnapshotFileName() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        StringBuffer sb = new StringBuffer();
        sb.append(year);
        if (month < 10) {
            sb.append('0');
        }
        sb.append(month);
        if (day < 10) {
            sb.append('0');
        }
        sb.append(day);
        sb.append('_');
        if (hour < 10) {
            sb.append('0');
        }
        sb.append(hour);
        if (minute < 10) {
            sb.append('0');
        }
        sb.append(minute);
        if (second < 10) {
            sb.append('0');
        }
        sb.append(second);
        sb.append(".png");
        return sb.toString();
    }

    /**
     * Same time-stamped pattern with .mp4, also stored in strTempFileName. The recording code
     * swaps mp4 for png in it to name the thumbnail.
     */
    private static String buildRecordFileName() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        StringBuffer sb = new StringBuffer();
        sb.append(year);
        if (month < 10) {
            sb.append('0');
        }
        sb.append(month);
        if (day < 10) {
            sb.append('0');
        }
        sb.append(day);
        sb.append('_');
        if (hour < 10) {
            sb.append('0');
        }
        sb.append(hour);
        if (minute < 10) {
            sb.append('0');
        }
        sb.append(minute);
        if (second < 10) {
            sb.append('0');
        }
        sb.append(second);
        sb.append(".mp4");

        strTempFileName = sb.toString();
        return sb.toString();
    }

    /**
     * Asks the camera for the new quality, stops the show and detaches both monitors, then
     * restarts the show after 500 ms on the monitor matching isRunSoft. It does nothing before any
     * video size is known.
     */
    public void btnChangeQuality(int videoQuality) {
        if (mCurrentVideoWidth != 0 || mCurrentVideoHeight != 0) {
            if (mCamera != null) {
                mCamera.commandSetStreamReq(mDevCh, (byte) videoQuality);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCamera.stopShow(mDevCh);
                    }
                });
            }
            if (mSoftMonitor != null)
                mSoftMonitor.deattachCamera();
            if (mHardMonitor != null)
                mHardMonitor.deattachCamera();

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (NewMultiViewActivity.isRunSoft) {
                        mCamera.startShow(mDevCh, true, NewMultiViewActivity.isRunSoft, false);
                        mSoftMonitor.setMonitorBackgroundColor(Color.WHITE);
                        mSoftMonitor.attachCamera(mCamera, mDevCh);
                        mSoftMonitor.SetOnMonitorClickListener(LiveViewActivity.this);
                    } else {
                        mCamera.startShow(mDevCh, true, NewMultiViewActivity.isRunSoft, false);
                        mHardMonitor.attachCamera(mCamera, mDevCh);
                        mHardMonitor.SetOnMonitorClickListener(LiveViewActivity.this);
                    }
                }
            }, 500L);
        }
    }

    private void showQualityLayout() {
        video_quality_Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the quality panel, spinner and tip, and puts the quality button back to its idle
     * drawable for the current frame mode.
     */
    private void resetControls() {
        if (mFrameMode == FrameMode.PORTRAIT) {
            recordingProgressBar.setVisibility(View.GONE);
            video_quality_Layout.setVisibility(View.GONE);
            recording_tip.setVisibility(View.GONE);
            btnQVGA.setBackgroundResource(R.drawable.btn_qvga_switch);
            mQVGA = false;
        } else {
            recordingProgressBar.setVisibility(View.GONE);
            video_quality_Layout.setVisibility(View.GONE);
            recording_tip.setVisibility(View.GONE);
            btnQVGA.setBackgroundResource(R.drawable.btn_land_qvga_switch);
            mQVGA = false;
        }
    }

    /**
     * Free space in MB, truncated: 4096-byte blocks times 100,000 free blocks give 409,600,000 /
     * 1024 / 1024 = 390. Below API 18 it returns -1, which the recording check treats as too
     * little space.
     */
    private long getFreeSpaceMb() {
        long sdCardFreeSpace = -1L;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            File external = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(external.getPath());
            sdCardFreeSpace = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong() / 1024L / 1024L;
        }
        return sdCardFreeSpace;
    }

    /**
     * Rotation is handled here: both monitors are detached, the speech panel closed and the screen
     * rebuilt for the new orientation, which attaches the right monitor again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Debug_Log.i(TAG, "==== onConfigurationChanged run ====");
        if (mSoftMonitor != null)
            mSoftMonitor.deattachCamera();
        if (mHardMonitor != null)
            mHardMonitor.deattachCamera();
        Configuration config = getResources().getConfiguration();
        if (isSpeechShowing) {
            hideSpeechLayout();
        }
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupLandscapeLayout(NewMultiViewActivity.isRunSoft);
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setupPortraitLayout(NewMultiViewActivity.isRunSoft);
        }
    }

    /**
     * Highlights the button for a quality: 1 MAX, 3 MID, 5 MIN. Any other value, including -1,
     * highlights MIN the same way as 5.
     */
    private void updateQualityColors(int quality) {
        switch (quality) {
            case 1:
                btnMID.setTextColor(getResources().getColor(R.color.white));
                btnMIN.setTextColor(getResources().getColor(R.color.white));
                btnMAX.setTextColor(getResources().getColor(R.color.bg_hightlight));
                break;
            case 3:
                btnMID.setTextColor(getResources().getColor(R.color.bg_hightlight));
                btnMIN.setTextColor(getResources().getColor(R.color.white));
                btnMAX.setTextColor(getResources().getColor(R.color.white));
                break;
            case 5:
                btnMID.setTextColor(getResources().getColor(R.color.white));
                btnMIN.setTextColor(getResources().getColor(R.color.bg_hightlight));
                btnMAX.setTextColor(getResources().getColor(R.color.white));
                break;
            default:
                btnMID.setTextColor(getResources().getColor(R.color.white));
                btnMIN.setTextColor(getResources().getColor(R.color.bg_hightlight));
                btnMAX.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }

    /**
     * Mode codes compared against St_SInfo.Mode from IOTC_Session_Check.
     */
    private static final int CONNECTION_MODE_P2P = 0;
    private static final int CONNECTION_MODE_RLY = 1;
    private static final int CONNECTION_MODE_LAN = 2;

    /**
     * 0, 1 and 2 map to the P2P, relay and LAN labels; any other value, including -1, maps to the
     * none label.
     */
    private String connectionModeLabel(int modeCode) {
        if (modeCode == CONNECTION_MODE_P2P)
            return getText(R.string.connmode_p2p).toString();
        if (modeCode == CONNECTION_MODE_RLY)
            return getText(R.string.connmode_relay).toString();
        if (modeCode == CONNECTION_MODE_LAN)
            return getText(R.string.connmode_lan).toString();
        return getText(R.string.connmode_none).toString();
    }

    /**
     * Ends a recording: restores the button and the controls disabled while recording, stops the
     * file on the pool thread, stops the timer and shows the end tip for 2 seconds. It does
     * nothing when no recording is running, so repeated calls are harmless.
     */
    public void stopRecordUI() {
        if (mRecording) {
            if (mFrameMode == FrameMode.PORTRAIT) {
                btnRecording.setBackgroundResource(R.drawable.btn_recording_switch_start);
            } else {
                btnRecording.setBackgroundResource(R.drawable.btn_land_recording_switch_start);
            }
            recordingProgressBar.setVisibility(View.GONE);
            btnSnapshot.setEnabled(true);
            btnQVGA.setEnabled(true);
            btn_land_up_down.setEnabled(true);
            btn_land_left_right.setEnabled(true);
            layoutRecording.setVisibility(View.GONE);
            threadPool.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCamera.stopRecording();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            if (null != recordTimer) {
                recordTimer.stopTimer();
            }
            mRecording = false;
            recording_tip.setText(getText(R.string.live_record_end));
            recording_tip.setVisibility(View.VISIBLE);
            cancelHideTip();
            uiHandler.postDelayed(delayRun, 2000L);
        }
    }

    /**
     * Starts listening and waits for the 96 result: the spinner shows, the sound button is
     * disabled and the 5-second timeout is armed. The listening flag is left to the caller.
     */
    public void startListeningWithUI(MyCamera myCamera, int Channel_ID, boolean listening) {
        mStartListening = true;
        myCamera.startListening(Channel_ID, listening);
        recordingProgressBar.setVisibility(View.VISIBLE);
        btnSound.setEnabled(false);
        uiHandler.postDelayed(delayRunStartListen, 5000L);
    }

    /**
     * Saves a thumbnail of the current frame to Thumbnail/<UID>/Snapshot/Snapshot.png for
     * setLiveBgUI, then releases the camera: monitors detached, echo cancelling stopped on Type 1
     * devices, listener removed and talk, listening and show stopped. Audio and recording flags
     * are cleared and landscape is set back to portrait.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "--暂停--");
        cancelSessionTimeout();
        cancelIframeTimeout();
        mShow = false;
        if (mCamera != null) {
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/");
            File sub = new File(folder.getAbsolutePath() + File.separator + mCamera.getUID());
            File subSub = new File(sub.getAbsolutePath() + File.separator + "Snapshot");
            if (!folder.exists()) {
                try {
                    folder.mkdir();
                } catch (SecurityException secx) {
                }
            }
            if (!sub.exists()) {
                try {
                    sub.mkdir();
                } catch (SecurityException secx) {
                }
            }
            if (!subSub.exists()) {
                try {
                    subSub.mkdir();
                } catch (SecurityException secx) {
                }
            }
            // The name is fixed, so each pause overwrites the previous thumbnail for this device.
            String snapPath = subSub.getAbsoluteFile() + File.separator + "Snapshot.png";
            boolean result = mCamera.setSnapshotByCurrentBitmap(appContext, mDevCh, snapPath);
            Log.i(TAG, "截图, 解码方式：" + NewMultiViewActivity.isRunSoft + ", 是否成功：" + result);

            if (mSoftMonitor != null)
                mSoftMonitor.deattachCamera();
            if (mHardMonitor != null)
                mHardMonitor.deattachCamera();
            mCamera.bIsInLive = false;
            if (mDeviceInfo.Type == 1) {
                mCamera.stopAcousticEchoCanceler();
            }
            mCamera.unregisterIOTCListener(this);
            mCamera.stopSpeaking(mDevCh);
            mCamera.stopListening(mDevCh);
            mCamera.stopShow(mDevCh);
            hideSpeechLayout();
        }
        if (mRecording) {
            stopRecordUI();
        }
        if (null != mSoftMonitor)
            mSoftMonitor.deattachCamera();
        if (null != mHardMonitor)
            mHardMonitor.deattachCamera();
        mListening = false;
        mSpeaking = false;
        mRecording = false;
        mStartSpeaking = false;
        NewMultiViewActivity.isAutoRunLive = false;
        // Requests portrait so the activity comes back in the portrait layout.
        if (mFrameMode != FrameMode.PORTRAIT) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            });
        }
    }

    /**
     * Reattaches the camera when the screen returns. deinitLiveUI runs at once here on the main
     * thread and clears mListening and mSpeaking, so audio restarts below only happen when the
     * auto-run event path sets them again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mCamera.bIsInLive = true;
        deinitLiveUI();
        setLiveBgUI(strConnectionState);
        mStartShow = true;
        if (mCamera != null) {
            mCamera.registerIOTCListener(this);
            Debug_Log.i(TAG, "LiveView 0x1ff, onResume----->startShow() isAutoRunLive = " + NewMultiViewActivity.isAutoRunLive);
            // With auto-run the show starts without a tap and the connect panel is hidden;
            // otherwise the panel waits for a tap.
            if (NewMultiViewActivity.isAutoRunLive) {
                if (mEventType.equalsIgnoreCase("2000") && mDeviceInfo.Type == 1) {
                    mListening = true;
                    mSpeaking = true;
                }
                cancelSessionTimeout();
                uiHandler.postDelayed(delayRun30Min, liveTimeout);
                onlineLayout.setVisibility(View.GONE);
                // The first startShow variant is used once after mStartShowWithoutIOCtrl is set,
                // then the flag is cleared so later resumes use the usual call.
                if (mShow && NewMultiViewActivity.mStartShowWithoutIOCtrl) {
                    mCamera.startShow(mDevCh, NewMultiViewActivity.isRunSoft, false, false, false, false, true);
                    NewMultiViewActivity.mStartShowWithoutIOCtrl = false;
                } else {
                    Debug_Log.i(TAG, "LiveView 0x1ff, onResume----->startShow()");
                    mCamera.startShow(mDevCh, true, NewMultiViewActivity.isRunSoft, false);
                }
            } else {
                onlineLayout.setVisibility(View.VISIBLE);
            }
            if (mListening && mFrameMode == FrameMode.PORTRAIT) {
                startListeningWithUI(mCamera, mDevCh, mListening);
            } else if (mListening && mFrameMode != FrameMode.PORTRAIT) {
                startListeningWithUI(mCamera, mDevCh, mListening);
            } else {
                btnSound.setBackgroundResource(R.drawable.btn_tb_sound_switch);
            }
            if (mSpeaking && mFrameMode == FrameMode.PORTRAIT) {
                mStartSpeaking = true;
                mCamera.startSpeaking(mDevCh);
                btnSpeaker.setBackgroundResource(R.drawable.btn_lv_talking_h);
            } else if (mSpeaking && mFrameMode != FrameMode.PORTRAIT) {
                mStartSpeaking = true;
                mCamera.startSpeaking(mDevCh);
            } else {
                btnSpeaker.setBackgroundResource(R.drawable.btn_call_on_switch);
            }
        }
        // The monitor is attached last, after the camera listener is registered and the show
        // requested.
        if (NewMultiViewActivity.isRunSoft) {
            mSoftMonitor.attachCamera(mCamera, mDevCh);
        } else {
            mHardMonitor.attachCamera(mCamera, mDevCh);
        }
    }

    /**
     * Cancels the session timer and closes the camera connection before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        cancelSessionTimeout();
        if (mCamera != null) {
            mCamera.disconnect();
            mCamera.unregisterIOTCListener(this);
        }
        super.onDestroy();
    }

    /**
     * The helpers below each remove one runnable from uiHandler, so its pending delay is dropped;
     * removing one not posted is harmless.
     */
    private void cancelIframeTimeout() {
        if (delayRunIframe != null) {
            Debug_Log.i(TAG, "==== reMoveDelayRunIframe ====");
            uiHandler.removeCallbacks(delayRunIframe);
        }
    }

    private void cancelSessionTimeout() {
        if (delayRun30Min != null) {
            Debug_Log.i(TAG, "==== reMoveDelayRun30Min ====");
            uiHandler.removeCallbacks(delayRun30Min);
        }
    }

    private void cancelHideTip() {
        if (delayRun != null) {
            Debug_Log.i(TAG, "==== reMoveDelayRun ====");
            uiHandler.removeCallbacks(delayRun);
        }
    }

    private void cancelListenTimeout() {
        if (delayRunStartListen != null) {
            Debug_Log.i(TAG, "==== delayRunStartListen ====");
            uiHandler.removeCallbacks(delayRunStartListen);
        }
    }

    private void cancelQvgaHide() {
        if (delayRunQVGA != null) {
            Debug_Log.i(TAG, "==== reMoveDelayRunQVGA ====");
            uiHandler.removeCallbacks(delayRunQVGA);
        }
    }

    private void cancelPasswordTimeout() {
        if (delayRunDlg != null) {
            Debug_Log.i(TAG, "==== reMoveDelayRunDlg ====");
            uiHandler.removeCallbacks(delayRunDlg);
        }
    }

    /**
     * Hides the spinner only when it is visible and live is ready, posting to the UI thread since
     * camera callbacks call it too.
     */
    private void hideLoading() {
        Debug_Log.i(TAG, "==== reMoveprogress ====");
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE && mIsLiveReady) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Back in landscape only requests portrait and returns false without calling super, so the
     * activity stays; isAutoRunLive is set so live resumes. Back in portrait leaves live and then
     * falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnFlag = false;

        Debug_Log.i(TAG, "==== onKeyDown ====");
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Debug_Log.i(TAG, "==== onKeyDown KEYCODE_BACK====");
                if (mFrameMode != FrameMode.PORTRAIT) {
                    Debug_Log.i(TAG, "==== onKeyDown SCREEN_ORIENTATION_SENSOR_PORTRAIT====");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            NewMultiViewActivity.isAutoRunLive = true;
                        }
                    });
                    break;
                }
                if (mFrameMode == FrameMode.PORTRAIT) {
                    Debug_Log.i(TAG, "==== onKeyDown quit====");
                    cancelIframeTimeout();
                    exitLive(0);
                }
                // falls through to the default handling
            default:
                returnFlag = super.onKeyDown(keyCode, event);
                break;
        }
        return returnFlag;
    }

    private void cancelFinish() {
        if (null != finishRunnable) {
            uiHandler.removeCallbacks(finishRunnable);
        }
    }

    /**
     * The condition reduces to requestCode 2, from the settings screen; its result code 1 finishes
     * this activity, any other code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode != 3 || resultCode != RESULT_OK) && requestCode == 2) {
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
     * Thread that counts recording time and shows it as minutes:seconds, ending the recording at 3
     * minutes. It spins between ticks until stopTimer clears isRunning.
     */
    private class RecordTimer extends Thread {
        String strCountTime;
        long rightNow = 0L;
        long currentInterval = 0L;
        long countTime = 0L;
        public volatile boolean isRunning = false;
        Time appTime = new Time();

        public void stopTimer() {
            isRunning = false;
        }

        @Override
        public void run() {
            isRunning = true;
            while (isRunning) {
                rightNow = System.currentTimeMillis();
                // The first pass sees the gap from 0, which is 2 seconds or more, so it adds
                // nothing and just sets the reference time; each later tick adds the real gap,
                // e.g. 1003 ms, and a gap of 2 seconds or more adds nothing.
                if (rightNow - currentInterval >= 1000L) {
                    if (rightNow - currentInterval >= 2000L) {
                        countTime += 0L;
                    } else {
                        countTime += rightNow - currentInterval;
                    }

                    // Time formats minutes and seconds of that instant, e.g. 65,000 ms shows 01:05
                    // in a time zone offset by whole hours.
                    appTime.set(countTime);
                    strCountTime = appTime.format("%M:%S");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvRecording.setText(strCountTime);
                            // 180,000 ms is 3 minutes; the mRecording check keeps a stale tick
                            // from stopping a recording that has already ended.
                            if (countTime >= 180000L && mRecording) {
                                stopRecordUI();
                            }
                        }
                    });

                    currentInterval = rightNow;
                }
            }
        }
    }

    /**
     * Set by updateMonitorLayout from the screen shape; PORTRAIT picks portrait drawables, and the
     * two landscape values differ only by whether the view was wider than the screen before the
     * layout pass.
     */
    enum FrameMode {
        PORTRAIT,
        LANDSCAPE_ROW_MAJOR,
        LANDSCAPE_COL_MAJOR
    }
}
