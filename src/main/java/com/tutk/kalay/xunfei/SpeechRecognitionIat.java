/*
 * Runs continuous iFlytek cloud dictation of Mandarin speech and turns recognized words into
 * camera pan and tilt commands on an IPCamPTZ callback, confirming each with a short spoken reply.
 * startRecognize creates a recognizer, applies setParam and starts listening. Each end of speech,
 * and each error while not stopped, starts listening again, so the session loops until
 * stopRecognize sets stopped. A direction word moves the camera and, after a delay, starts the
 * spoken reply. onSpeakBegin destroys the recognizer so the reply is not heard, and onCompleted
 * builds a new one through startRecognize unless stopped.
 */
package com.tutk.kalay.xunfei;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvent;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;

public class SpeechRecognitionIat 
{
	private Activity activity;
	/**
	 * Replaced by startRecognize on every start, and destroyed by onSpeakBegin and stopRecognize,
	 * so this reference can point to a destroyed engine.
	 */
	private SpeechRecognizer recognizer;
	private SpeechSynthesizer synthesizer;
	private Toast toast;
	private SharedPreferences preferences;
	private String tag = "SpeechRecognition";
	/**
	 * Applied as ENGINE_TYPE for the recognizer in setParam; the synthesizer is set to TYPE_CLOUD
	 * separately.
	 */
	private String engineType = "cloud";
    /**
     * Set by setIPCamPTZ and null until then.
     */
    private IPCamPTZ ptzControl = null;
    /**
     * Return code of the latest startListening call; any value other than SUCCESS shows a toast.
     */
    int resultCode;

    /**
     * Implemented by the host: volume for a meter, recognized text, one movement per direction
     * word, start(false) before a spoken reply and start(true) after it, and over() on stop.
     */
    public interface IPCamPTZ
    {
    	public void onVolumeChanged(int volume, byte[] data);
    	public void onResult(String result);
    	public void left();
    	public void right();
    	public void up();
    	public void down();
    	public void start(boolean pause);
    	public void over();
    }
    
	/**
	 * The handler field is initialised with the instance, and a no-argument Handler needs a Looper
	 * on the current thread, so construct this on such a thread, normally the UI thread.
	 */
	public SpeechRecognitionIat(Activity activity)
	{
		this.activity = activity;
		this.initEngines();
	}
	
	/**
	 * Registers the app id with SpeechUtility before either engine is created. Both engines report
	 * to initListener. startRecognize replaces the recognizer created here.
	 */
	private void initEngines()
	{
		// 应用程序初始化
		StringBuilder param = new StringBuilder();
		String appId = "YOUR_APP_ID";
		param.append("appid=" + appId);
		SpeechUtility.createUtility(activity, param.toString());
		this.toast = Toast.makeText(activity, "", Toast.LENGTH_SHORT);
		this.recognizer = SpeechRecognizer.createRecognizer(activity, this.initListener);
		this.preferences = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
		this.synthesizer = SpeechSynthesizer.createSynthesizer(activity, this.initListener);
	}

	/**
	 * Shared by the recognizer and the synthesizer. Any code other than SUCCESS only shows a toast
	 * and is logged, with no retry.
	 */
	private InitListener initListener  = new InitListener()
	{
		@Override
		public void onInit(int code)
		{
			Log.d(tag, "SpeechRecognizer init() code = " + code);
			if(code != ErrorCode.SUCCESS)
			{
				showToast("初始化失败,错误码："+code);
				Log.d(tag, "初始化失败,错误码："+code);
			}	
		}
	};

	private SynthesizerListener synthesizerListener = new SynthesizerListener() 
	{
		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
			}
		@Override
		public void onCompleted(SpeechError error) 
		{
			// stopped is set by stopRecognize, so after 结束 or 退出 the confirmation finishes without
			// listening again. onSpeakBegin destroyed the recognizer, so startRecognize makes a new one.
			if(!SpeechRecognitionIat.this.stopped)
				startRecognize();
			// Tells the host that the spoken reply has ended.
			SpeechRecognitionIat.this.ptzControl.start(true);
		}
		@Override
		public void onEvent(int eventType, int param1, int param2, Bundle extras) {
			}
		@Override
		public void onSpeakBegin() 
		{
			// Destroys the recognizer as the reply starts, so the synthesized speech is not taken
			// as a command; onCompleted recreates it.
			if (null != recognizer)
			{
				recognizer.stopListening();
				recognizer.cancel();
				recognizer.destroy();
			}	
		}
		@Override
		public void onSpeakPaused() {
			}
		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
			}
		@Override
		public void onSpeakResumed() {
			}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler();
    /**
     * Delay in milliseconds between moving the camera and speaking the reply.
     */
    private final int postDelay = 500;
    /**
     * Set by stopRecognize and cleared by startRecognize. onError and onCompleted read it to
     * decide whether to listen again.
     */
    private boolean stopped = false;
    
	private RecognizerListener recognizerListener = new RecognizerListener() 
    {
			@Override
			public void onVolumeChanged(int volume, byte[] data) 
			{
				if(SpeechRecognitionIat.this.ptzControl != null)
					SpeechRecognitionIat.this.ptzControl.onVolumeChanged(volume, data);
			}
			
			@Override
			public void onResult(RecognizerResult results, boolean isLast) 
			{
				if (null != results) 
				{
					Log.d(tag, "recognizer result：" + results.getResultString());
					// Keywords are tested in the order 左, 右, 上, 下, 结束, 退出, and only the first
					// match acts, so a result containing both 左 and 上 moves left only.
					String text = JsonParser.parseIatResult(results.getResultString());
					Log.d(tag, "recognizer text：" + text);
					if(SpeechRecognitionIat.this.ptzControl != null)
						SpeechRecognitionIat.this.ptzControl.onResult(text);
					
					if(text.indexOf("左") != -1)
					{
						Log.d(tag, " mAsr.left()");
						if(SpeechRecognitionIat.this.ptzControl != null)
						{
							SpeechRecognitionIat.this.ptzControl.left();
							SpeechRecognitionIat.this.ptzControl.start(false);
							// The reply waits postDelay (500 ms). If stopRecognize runs within
							// that time it removes this Runnable, so the reply never plays.
							handler.postDelayed(new Runnable() 
							{
	                            @Override
	                            public void run() 
	                            {
	                            	synthesizer.startSpeaking("好的", synthesizerListener);
	                            }
	                        }, postDelay);
						}
					}
					else if(text.indexOf("右") != -1)
					{
						Log.d(tag, " mAsr.right()");
						if(SpeechRecognitionIat.this.ptzControl != null)
						{
							SpeechRecognitionIat.this.ptzControl.right();
							SpeechRecognitionIat.this.ptzControl.start(false);
							handler.postDelayed(new Runnable() 
							{
	                            @Override
	                            public void run() 
	                            {
	                            	synthesizer.startSpeaking("好的", synthesizerListener);
	                            }
	                        }, postDelay);
						}
					}
					else if(text.indexOf("上") != -1)
					{
						Log.d(tag, " mAsr.up()");
						if(SpeechRecognitionIat.this.ptzControl != null)
						{
							SpeechRecognitionIat.this.ptzControl.up();
							SpeechRecognitionIat.this.ptzControl.start(false);
							handler.postDelayed(new Runnable() 
							{
	                            @Override
	                            public void run() 
	                            {
	                            	synthesizer.startSpeaking("好的", synthesizerListener);
	                            }
	                        }, postDelay);
						}
					}
					else if(text.indexOf("下") != -1)
					{
						Log.d(tag, " mAsr.down()");
						if(SpeechRecognitionIat.this.ptzControl != null)
						{
							SpeechRecognitionIat.this.ptzControl.down();
							SpeechRecognitionIat.this.ptzControl.start(false);
							handler.postDelayed(new Runnable() 
							{
	                            @Override
	                            public void run() 
	                            {
	                            	synthesizer.startSpeaking("好的", synthesizerListener);
	                            }
	                        }, postDelay);
						}
					}
					else if(text.indexOf("结束") != -1)
					{
						Log.d(tag, " mAsr.down()");
						// stopRecognize runs first so stopped is already true when onCompleted
						// fires, and listening does not resume. The reply is spoken at once rather
						// than through the handler.
						SpeechRecognitionIat.this.stopRecognize();
						showToast("结束");
						SpeechRecognitionIat.this.ptzControl.start(false);
						synthesizer.startSpeaking("好的", synthesizerListener);
					}
					else if(text.indexOf("退出") != -1)
					{
						Log.d(tag, " mAsr.down()");
						SpeechRecognitionIat.this.stopRecognize();
						showToast("退出");
						SpeechRecognitionIat.this.ptzControl.start(false);
						synthesizer.startSpeaking("好的", synthesizerListener);
					}
						
				}
				else 
				{
					Log.d(tag, "recognizer result : null");
				}
			}
			
			@Override
			public void onError(SpeechError error) {
				// A session ended by an error (no speech in time, network) listens again, as after
				// speech.
				if(!SpeechRecognitionIat.this.stopped)
					SpeechRecognitionIat.this.recognizer.startListening(SpeechRecognitionIat.this.recognizerListener);
			}
			
			@Override
			public void onEndOfSpeech() {
				Log.d(tag, "onEndOfSpeech ");
				// Starts listening again on the same recognizer as soon as speech ends, which
				// keeps dictation continuous between commands.
				SpeechRecognitionIat.this.recognizer.startListening(SpeechRecognitionIat.this.recognizerListener);
			}
			
			@Override
			public void onBeginOfSpeech() {
			}
			
			@Override
			public void onEvent(int eventType, int param1, int param2, Bundle extras)
			{
				// The session id is only logged.
				if (SpeechEvent.EVENT_SESSION_ID == eventType) 
				{
					String sid = extras.getString(SpeechEvent.KEY_EVENT_SESSION_ID);
					Log.d(tag, "session id =" + sid);
				}
			}
	};
	
	/**
	 * Posts to the UI thread so callbacks on any thread can show text. The single Toast is reused,
	 * so new text replaces the text shown.
	 */
	private void showToast(final String str)
	{
		this.activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				toast.setText(str);
	            toast.show();
			}
			
		});
	}
	
	public void setIPCamPTZ(IPCamPTZ ptz)
	{
		this.ptzControl = ptz;
	}
	
	/**
	 * Setting PARAMS to null first clears earlier values, so every later setting must follow it.
	 * VAD_BOS and VAD_EOS come from preferences with a default of 10000, and ASR_PTT defaults to
	 * 0. Audio of each session is saved as wav under msc/iat.wav on external storage. The
	 * synthesizer voice, speed 50 and volume 80 are also set here, before any reply is spoken.
	 */
	public void setParam() 
	{
		// 清空参数
		this.recognizer.setParameter(SpeechConstant.PARAMS, null);
		// 设置听写引擎
		this.recognizer.setParameter(SpeechConstant.ENGINE_TYPE, this.engineType);
		// 设置返回结果格式
		this.recognizer.setParameter(SpeechConstant.RESULT_TYPE, "json");

		// 设置语言
		this.recognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
		// 设置语言区域
		this.recognizer.setParameter(SpeechConstant.ACCENT, "mandarin");

		// 设置语音前端点
		this.recognizer.setParameter(SpeechConstant.VAD_BOS, this.preferences.getString("iat_vadbos_preference", "10000"));

		// 设置语音后端点
		this.recognizer.setParameter(SpeechConstant.VAD_EOS, this.preferences.getString("iat_vadeos_preference", "10000"));

		// 设置标点符号
		this.recognizer.setParameter(SpeechConstant.ASR_PTT, this.preferences.getString("iat_punc_preference", "0"));
		
		// 设置音频保存格式和路径
		this.recognizer.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");
		this.recognizer.setParameter(SpeechConstant.ASR_AUDIO_PATH, Environment.getExternalStorageDirectory()+"/msc/iat.wav");
		
    	// 设置音频合成
    	// 设置发音人
    	this.synthesizer.setParameter(SpeechConstant.VOICE_NAME, "xiaoyan");
    	// 设置音速
    	this.synthesizer.setParameter(SpeechConstant.SPEED, "50");
    	// 设置音量
    	this.synthesizer.setParameter(SpeechConstant.VOLUME, "80");
    	// 设置引擎
    	this.synthesizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
	}
	
	public void startRecognize()
	{
		// Cleared first, so the callbacks of the new session may loop again.
		this.stopped = false;
		// The recognizer in use, or a new one once stopRecognize or a confirmation destroyed it.
		this.recognizer = SpeechRecognizer.createRecognizer(activity, this.initListener);
		this.setParam();
		this.resultCode = recognizer.startListening(this.recognizerListener);
		if (this.resultCode != ErrorCode.SUCCESS)
		{
			showToast("听写失败,错误码："+this.resultCode);
        }
	}
	
	/**
	 * Stops the loop, drops the confirmations not yet spoken and destroys the recognizer; over()
	 * fires only when a callback is set.
	 */
	public void stopRecognize()
	{
		this.stopped = true;
		// Passing null removes every pending Runnable and message, including replies not yet
		// spoken.
		this.handler.removeCallbacksAndMessages(null);
		if( null != this.recognizer )
        {
			this.recognizer.stopListening();
			this.recognizer.cancel();
			this.recognizer.destroy();
        }
		if(SpeechRecognitionIat.this.ptzControl != null)
			SpeechRecognitionIat.this.ptzControl.over();
	}
}
