/*
 * Decodes a camera's video frames with a hardware MediaCodec decoder onto this SurfaceView's own
 * surface, and turns touch gestures into pan, zoom and camera pan/tilt commands. Once
 * surfaceChanged marks the surface ready, the first receiveFrameDataForMediaCodec call picks a
 * MIME type from the codec ID and starts a DecoderThread. That thread pulls frames from the static
 * VideoFrameQueue, drops them until an I-frame, paces them by timestamp, renders each output
 * buffer and reports through decodeListener and codecListener. resetCodec and surfaceDestroyed
 * stop the thread, and resetLock with bEnd lets resetCodec wait for it to finish. onTouch feeds
 * the gesture detector, where a fling sends pan/tilt commands, and handles click, drag and pinch
 * itself.
 */
package com.tutk.IOTC;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.tutk.Logger.Glog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("NewApi")
public class MediaCodecMonitor extends SurfaceView  implements GestureDetector.OnGestureListener, SurfaceHolder.Callback,
														View.OnTouchListener, IMonitor, IRegisterIOTCListener ,Zoom_Listener
{
	/**
	 * Static copy of decodedCount, refreshed by the decoder thread and by getDecodedCount so that
	 * code without a monitor instance can read it.
	 */
	public static long mDecodeCount_temp = 0;
	int videoWidth = 0;
	int videoHeight =0;
	
	private final String  mimeAvc = "video/avc";
	private final String  mimeMp4v = "video/mp4v-es";
	private final String  mimeHevc = "video/hevc";
	private String codecMime = "video/avc";
	
	private int surfaceWidth =0;
	private int surfaceHeight =0;
	
	private boolean          surfaceChangePending = false;
	
	private GestureDetector gestureDetector;
	private boolean useGestureListener	= false;
	
	private Camera 			camera 		= null;
	private int avIndex = -1;
	
	private float              maxZoom          = 2.0f;
	private int              touchMode        = 0;
	private float              pinchDistance    = 0.0f;
	private PointF              scratchPoint     = new PointF();
	private long             lastUpdateTime;
	private DecoderThread	 decodeThread =null;
	/**
	 * Static, so every monitor instance and the decoder thread share one queue; only the decoder
	 * thread removes frames from it, apart from the clears in resetCodec and cleanFrameQueue.
	 */
	public static AVFrameQueue   VideoFrameQueue  = new AVFrameQueue();
	/**
	 * Stall limits in milliseconds, checked at the top of each decoder loop pass. The input limit
	 * always applies; the output limit applies only until the first frame has been rendered.
	 */
	private static int 			inputStallLimitMs = 5000;
	private static int 			outputStallLimitMs = 7000;
	
	/**
	 * Written on the decoder thread and read from callers of getDecodedCount on other threads,
	 * hence volatile.
	 */
	private volatile long	 decodedCount	= 0;
	private boolean		surfaceReady = false;
	AVFrame  currentFrame;
	
	private final ReentrantLock 	frameLock = new ReentrantLock();

	private  InputStream        inputStream = null;
	private Object              resetLock = new Object();
	public static int drawFPS = 0;
	public static int keepFPS = 0;
	public MediaCodecMonitor(Context context, AttributeSet attrs)
    {
		super(context, attrs);
        getHolder().addCallback(this);
        // Applied to the static queue, so the setting affects every instance.
        VideoFrameQueue.setKeepFram(150);
        gestureDetector = new GestureDetector(this);
        setOnTouchListener(this);
		setLongClickable(true);
    }
	
	/**
	 * Static, so the surface seen by resetCodec and by new decoder threads is the one from the
	 * most recent surfaceChanged on any instance.
	 */
	private static Surface surface=null; 
	
    /**
     * The surface reference is refreshed on every call, but the size is recorded only on the first
     * change after the surface becomes ready again, or when callSurfaceChange has set
     * surfaceChangePending. That recorded size is the 1x base that pinch zoom scales from.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { 
    	 surface = holder.getSurface();
    	 
    	 if(!surfaceReady || surfaceChangePending)
      	 {
      	 	 surface = holder.getSurface();
         	 surfaceWidth = width;
             surfaceHeight = height;
           
             if(surfaceChangePending)
             {
            	 surfaceChangePending = false;
             }
      	 }
    	 surfaceReady = true;
    } 
    public void surfaceCreated(SurfaceHolder holder) { 
    } 
  
	@Override
    public void surfaceDestroyed(SurfaceHolder holder) { 
        // Only signals the thread to stop; it does not wait for it. Clearing surfaceReady keeps
        // receiveFrameDataForMediaCodec from starting a new decoder until the surface changes
        // again.
        if(decodeThread != null)
        {
        	decodeThread.stopDecoding();
        	decodeThread = null;
        }
        surfaceReady = false;
    } 
	
    public int getVideoWidth() { 
    	return videoWidth;
    } 
	public int getVideoHeight() { 
		return videoHeight; 
    } 

    @Override
    public void attachCamera(Camera camera, int avChannel) {
    	this.camera = camera;
    	this.camera.registerIOTCListener(this);
    	this.avIndex = avChannel;
    }

	@Override
    public void deattachCamera() {
    	// Dropping decodeListener here lets the next attached camera supply its own listener
    	// through receiveFrameDataForMediaCodec.
    	this.avIndex = -1;
    	if(this.camera != null)
    		this.camera.unregisterIOTCListener(this);
        this.decodeListener = null;
    }

    @Override
    public void snapshot(String filePath) {	}
	
    public void setOnGestureListener(GestureDetector gesture)
    {
    	// A non-null detector replaces the built-in one and makes onTouch skip its own click, drag
    	// and pinch handling. Null restores that handling but keeps whichever detector is current.
    	if(gesture != null)
        {
	    	this.gestureDetector = gesture;
	        useGestureListener = true;
        }
	    else
	    {
	    	useGestureListener = false;
	    }
    }
    public long getDecodedCount()
	{
		// Also refreshes the static mirror, so reading the count through the instance keeps
		// mDecodeCount_temp current.
		mDecodeCount_temp = decodedCount;
		return	decodedCount;
	}
    public void setInputStream(InputStream inputStream)
	{
		this.inputStream = inputStream;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY)
	{
		// Flings are ignored while zoomed in or mid-pinch, so a drag or pinch on an enlarged
		// picture never moves the camera. The method always returns false.
		if ((zoomScale > 1) || (touchMode == 2))
		{
			return false;
		}
		else
		{			
			System.out.println("velocityX: " + Math.abs(velocityX) + ", velocityY: " + Math.abs(velocityY));
			// Horizontal movement is tested first: a diagonal swipe longer than 100 px on both
			// axes sends only the horizontal command. Each direction sends a different first byte
			// in the pan/tilt payload.
			if((startEvent.getX() - endEvent.getX() ) > 100 && Math.abs(velocityX) > 0)
			{
				if((camera != null) && (avIndex>=0))
				{
					camera.sendIOCtrl(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 6, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte)0));
				}
			}
			else if((endEvent.getX() - startEvent.getX() ) > 100 && Math.abs(velocityX) > 0)
			{
				if((camera != null) && (avIndex>=0))
				{
					camera.sendIOCtrl(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 3, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte)0));
				}
			}
			else if((startEvent.getY() - endEvent.getY()) > 100 && Math.abs(velocityY) > 0)
			{
				if((camera != null) && (avIndex>=0))
				{
					camera.sendIOCtrl(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 2, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte)0));
				}
			}
			else if((endEvent.getY() - startEvent.getY()) > 100 && Math.abs(velocityY) > 0)
			{
				if((camera != null) && (avIndex>=0))
				{
					camera.sendIOCtrl(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 1, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte)0));
				}
			}
			// Posted whether or not any direction matched: 1500 ms later a command with first byte
			// 0 is sent, if a camera is still attached with a valid channel. The Handler is bound
			// to the calling thread's looper.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if((camera != null) && (avIndex>=0))
					{
						camera.sendIOCtrl(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 0, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte)0));
					}
				}
			}, 1500);
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
			int frameCount, int incompleteFrameCount) {
	}
	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}
	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data){
	}
	@Override
	public void retStartChannel(Camera camera, int avChannel, int result) {
	}
	@Override
	public void retStartListen(Camera camera, int avChannel, Boolean isListenSucc) {
	}
	@Override
	public void debugSessionInfo(Camera camera, int resultCode) {
	}
	@Override
	public void debugChannelInfo(Camera camera, int avChannel, int resultCode) {
	}
	@Override
	public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int result, byte[] data) {
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, int bmpWidth,int bmpHeight, boolean isIFrame) {
	}
	
	/**
	 * The buf, length and frame number arguments are not read here; the decoder thread takes its
	 * frames from VideoFrameQueue. This callback only starts the decoder and picks up the camera's
	 * decode listener.
	 */
	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel,
			byte[] buf, int length, int frmNo,byte[] frmInfo, boolean isIFrame,int codecId)
	{
		// 79: MJPEG, not decodable by MediaCodec
		if(codecId == 79)
        {
        	if(codecListener != null) {codecListener.Unavailable();}
            return;
        }
        else
        {
        	// The MIME type is chosen only when a decoder is being created, so a codec ID change
        	// while a thread is running takes effect only after resetCodec or a surface restart.
        	// Codec ID 76 selects MPEG-4, 80 selects HEVC and every other ID selects AVC.
        	if((decodeThread == null) && surfaceReady)
		    {
		    	switch (codecId)
		        {
		            case 76:
		                codecMime = mimeMp4v;
		                break;
		            case 80:
		                codecMime = mimeHevc;
		                break;
		            default:
		                codecMime = mimeAvc;
		        }
		    	decodeThread = new DecoderThread(surface);
	        	decodeThread.start();
		    }
	        
	        // The camera's listener is adopted only while none is set, so it stays until
	        // deattachCamera clears it, even if the camera later returns a different one.
	        synchronized(this)
	        {
	        	if(camera != null)
	        	{
	        		OnDecodeListener listener = camera.getOnDecodeListener();
					if(listener != null)
					{
						if(decodeListener == null)
							decodeListener = listener;
					}
	        	}
	        }
        }
	}
    /**
     * Reads the whole stream in 128 KiB chunks into memory and copies it into a direct buffer.
     * After the put, the buffer's position is at its end. An empty stream yields a zero-capacity
     * buffer.
     */
    static ByteBuffer readStreamToBuffer(InputStream in) throws IOException 
    {
    	int bufSize = 128*1024;
        byte[] tempBuffer = new byte[bufSize];
        int numRead = 0; 
        ByteArrayOutputStream bos = new ByteArrayOutputStream(bufSize);
        while ((numRead = in.read(tempBuffer)) != -1)
        {
            bos.write(tempBuffer,0,numRead);
        }
        byte[] data = bos.toByteArray();
        ByteBuffer rstBuf = ByteBuffer.allocateDirect(data.length);
        rstBuf.put(data);
        return rstBuf;
    }

    @Override
	public void resetCodec()
    {
    	// Stops the running decoder, waits for it to release its codec, empties the frame queue
    	// and starts a new decoder with the current static surface and codecMime.
    	if(decodeThread != null)
    	{
    		decodeThread.stopDecoding();
    	}
    	
    	synchronized( resetLock )
		{
			try
			{
				// Blocks until the running decoder thread has stopped, released its codec and
				// called notifyAll. Without a decoder thread, or once it has ended, it does not wait.
				while( decodeThread != null && !decodeThread.bEnd )
					resetLock.wait();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
    	
    	// Frames queued for the old decoder are discarded; since run sets waitIFrame, the new
    	// decoder also skips everything until the next I-frame.
    	VideoFrameQueue.removeAll();
    	decodeThread = new DecoderThread(surface);
    	decodeThread.start();
    	
    }

    @Override
    public void enableDither(boolean enable) {
    }

    @Override
    public void setMaxZoom(float zoom) {
    	this.maxZoom = zoom;
    }
    
    private OnDecodeListener 	decodeListener 	= null;

    
	/**
	 * Owns one MediaCodec from creation to release. bEnd is set under resetLock on every exit
	 * path, including both setup failures, so resetCodec never waits on a thread that has already
	 * returned.
	 */
	private class DecoderThread extends Thread
	{
		private Surface outputSurface;
		MediaCodec 				codec;
		/**
		 * Only the initial configure size; the real picture size is read from the decoder's output
		 * format into videoWidth and videoHeight.
		 */
		private int 			formatWidth = 3072;
		private int 			formatHeight = 1536;
		long base_timestamp = 0;
		long base_system_time = 0;
		long play_delay = 0;
		long last_timestamp = 0;
		long wait_counter = 0;
		
		/**
		 * Each stall is the milliseconds since its base. The base starts at 0, so the first
		 * measurement is a full epoch time; that exceeds 10000, which resets the stall to 0 and
		 * sets the base to now. Later stalls then count from that moment.
		 */
		long inputStall = 0;
		long inputStallStart = 0;
		long inputStallBase = 0;
		
		long outputStall = 0;
		long outputStallStart = 0;
		long outputStallBase = 0;
		long lastSec = 0;
		
		/**
		 * bRun is written by other threads through stopDecoding and read each loop pass. bEnd is
		 * set and read under resetLock.
		 */
		volatile boolean bRun = false;
		boolean bWait = false;
		boolean bEnd = false;
		boolean waitIFrame = false;
		boolean hasNotifyMediacodecOk = false;
		
		long timestampLimit = 0xFFFFFFF;
		long lastTimestamp1 = 0;
		long lastTimestamp2 = 0;
		
		public DecoderThread(Surface outputSurface)
		{
			this.outputSurface = outputSurface;
			this.bRun = true;
		}
		/**
		 * Only clears the flag; the loop exits at its next check, then stops and releases the
		 * codec.
		 */
		public void stopDecoding()
		{
			bRun = false;
		}
		/**
		 * Loop order per pass: stall check, take or keep a frame, I-frame gate, queue input and
		 * pace, then poll for and render output. An empty queue takes the idle branch instead.
		 */
		public void run() 
		{
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			ByteBuffer[] codecInputBuffers = null;
			ByteBuffer inputBuf=null;
			// Every new thread, including one started by resetCodec, drops frames until an I-frame
			// arrives.
			waitIFrame = true;
			if(inputStream != null)
			{
				try
				{
					inputBuf = readStreamToBuffer(inputStream);
				}
				catch (IOException e)
				{
					Glog.I("TestTool", "IOException");
				}
			}
			Glog.I("TestTool", "create Video Format");
			MediaFormat format = MediaFormat.createVideoFormat(codecMime, formatWidth, formatHeight);
			Glog.D("TestTool",  "Try InitHardwareDecoder.(MediaCodec with codec ID " + codecMime + ".)");
			
			try
			{
				codec = MediaCodec.createDecoderByType(codecMime);
				Glog.D("TestTool",  "Try InitHardwareDecoder.(Done)");
			}
			catch (IOException e)
			{
				e.printStackTrace();
				Glog.D("TestTool","Thread:" + getName() + ",'Try InitHardwareDecoder.' IOException:" + e );
				if(codecListener != null) {codecListener.Unavailable();}
				// Setup failure still sets bEnd and notifies, so a waiting resetCodec wakes up.
				synchronized( resetLock )
				{
					bEnd = true;
					resetLock.notifyAll();
				}
				return;
			}
			
			try
			{	
				Glog.D("TestTool","Try configure and start decoder.");
				codec.configure(format, outputSurface, null, 0);
				codec.start();
				Glog.D("TestTool","Try configure and start decoder.(Done)");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Glog.D("TestTool","Thread:" + getName() + ",'Try configure and start decoder.' Exception:" + e);
				if(codecListener != null) {codecListener.Unavailable();}
				codec.release();
				synchronized( resetLock )
				{
					bEnd = true;
					resetLock.notifyAll();
				}
				return;
			}
			
			if( (codec != null))
			{
				codecInputBuffers = codec.getInputBuffers();
			}
			else
			{
				//serious problem,please ensure the codec can  be used!
				bRun = false;
				if(codecListener != null) {codecListener.Unavailable();}
			}
			
			while ( bRun == true)
			{
				// With no codecListener set, the limits are never enforced and the loop keeps
				// running. When they fire, both counters are cleared and the loop ends after the
				// current pass.
				if( ( (inputStall > inputStallLimitMs) 
						|| ((outputStall > outputStallLimitMs) && !firstFrameFlag)
						) && (codecListener != null))
				{
					Glog.E("TestTool", "Can not use media codec!!");
					Glog.D("TestTool", "Can not use media codec!");
					codecListener.Unavailable();
					bRun = false;
					inputStall = 0;
					outputStall = 0;
				}
				if( VideoFrameQueue.getCount() > 0 )
				{
					// inputBufferFlag is set when the previous pass got no input buffer, so the
					// same currentFrame is retried instead of a new one being taken from the
					// queue.
					if( inputBufferFlag == false)
					{ 
						currentFrame = VideoFrameQueue.removeHead();
					}
					if( currentFrame != null )
					{
						
						// Skipped frames are reported as not decoded. continue also skips output
						// polling, so buffers already queued are not drained until an I-frame is
						// accepted.
						if( currentFrame != null && waitIFrame == true) 
						{
							if(	currentFrame.isIFrame() == false )
							{
								// drop frames until the first I-frame arrives
								if(decodeListener != null)
								{
									decodeListener.onDecodeResult( (int)currentFrame.getFrmNo(), currentFrame.getTimeStamp(), false, true, currentFrame.isIFrame(), false );
								}	
								
								continue;
							}
							else
							{
								waitIFrame = false;
							}
						}					
						try {	
					        if( inputStream == null && currentFrame != null )
					        { 
					        	// A timeout of 0 makes this non-blocking; a negative index means
					        	// no buffer is free right now.
					        	int inputBufIndex = codec.dequeueInputBuffer(0);
					        	if (inputBufIndex >= 0)
					        	{ 
					        		inputStall = 0;
					        		inputStallBase = 0;
					        		inputBufferFlag = false;
					        		ByteBuffer inputBuffer = codecInputBuffers[inputBufIndex]; 
					        		inputBuffer.clear();
					        		inputBuffer.put(currentFrame.frmData); 
					        		// The presentation time is passed as 0; display timing comes
					        		// from the sleep below instead.
					        		codec.queueInputBuffer(inputBufIndex, 0, currentFrame.frmData.length, 0, 0);
					        		
					        		// Pacing maps stream time onto wall-clock time from a base
					        		// pair. Example: base_system_time 10000, base_timestamp 500,
					        		// frame timestamp 800, now 10200 gives a delay of 10000 + 300
					        		// - 10200 = 100, so the thread sleeps 100 ms. A negative delay
					        		// means the frame is late and is not delayed.
					        		if(currentFrame!= null && base_timestamp != 0 && base_system_time != 0)
									{
										long current_system_time = System.currentTimeMillis();
										 play_delay = base_system_time + (currentFrame.getTimeStamp() - base_timestamp) - current_system_time;
										
										if(play_delay >= 0)
										{
											// A forward jump of more than 1000 ms from the
											// previous frame re-anchors the base to this frame. A
											// delay above 1000 computed before the reset is cut to
											// 16 ms.
											if((currentFrame.getTimeStamp() - last_timestamp) > 1000)
											{
												//reset
												base_timestamp = currentFrame.getTimeStamp();
												base_system_time = current_system_time;
												Glog.I("IOTCamera", "RESET base timestamp");
												//force set delay to reduce the waiting time
												if(play_delay > 1000)
													play_delay = 16;
											}
											
											// Caps any one sleep at one second, so a far-future
											// timestamp cannot hold up the decoder for long.
											if(play_delay > 1000)
												play_delay = 1000;
											
											try
							                {
								                Thread.sleep(play_delay);
							                }
							                catch (Exception e){}
										}
										last_timestamp = currentFrame.getTimeStamp();
									}
					
									// The first frame after start, or after the idle branch
									// cleared the base, becomes the new anchor and is not delayed.
									if(base_timestamp == 0 || base_system_time == 0)
									{
										base_timestamp = currentFrame.getTimeStamp();
										base_system_time = System.currentTimeMillis();
										last_timestamp = base_timestamp;
									}
					        	}
								else
								{
									Glog.I("TestTool", "input buffer not available " + inputStall);
									// The frame stays in currentFrame and the flag makes the next
									// pass retry it.
									inputBufferFlag = true;
									
									// Example: after the first stall resets the base to T, a stall
									// still present at T + 6000 gives inputStall 6000, above the
									// 5000 limit, so the next pass declares the decoder
									// unavailable if a codecListener is set. A stall above 10000
									// ms starts a new window.
									inputStallStart = System.currentTimeMillis(); 	
									inputStall = inputStallStart - inputStallBase;
									if(inputStall > 10000) 
									{
										inputStall = 0;
										inputStallBase = inputStallStart;
									}
									if(decodeListener != null)
									{
										decodeListener.onDecodeResult((int)currentFrame.getFrmNo(), 
												currentFrame.getTimeStamp(), false, false, 
												currentFrame.isIFrame(), false);
									}
								}
					        }
					        else if( inputStream != null )
							{
								// In stream mode, a frame is queued only when the stream was read
								// into inputBuf and the queue still holds more frames. What gets
								// queued is currentFrame's data.
								int inputBufIndex = codec.dequeueInputBuffer(0);
								if (inputBufIndex >= 0)
								{
					        		if(inputBuf != null && VideoFrameQueue.getCount() > 0 )
					        		{
					        			ByteBuffer inputBuffer = codecInputBuffers[inputBufIndex]; 
						        		inputBuffer.clear();
						        		inputBuffer.put(currentFrame.frmData); 
						        		codec.queueInputBuffer(inputBufIndex, 0, currentFrame.frmData.length, 0, 0);
					        		}
								}
							}
				        } catch (Exception e) {
				        	Glog.I("TestTool", "dequeueInputBuffer err" );
				        	// A frame that fails to queue is dropped, not retried.
				        	inputBufferFlag = false;
				        	
				        	// Exceptions during input count toward the input stall the same way a
				        	// missing buffer does.
				        	inputStallStart = System.currentTimeMillis(); 	
							inputStall = inputStallStart - inputStallBase;
							if(inputStall > 10000) 
							{
								inputStall = 0;
								inputStallBase = inputStallStart;
							}
							
				        	
				        	if(decodeListener != null)
							{
								decodeListener.onDecodeResult((int)currentFrame.getFrmNo(), 
										currentFrame.getTimeStamp(), false, false, 
										currentFrame.isIFrame(), false);
							}
				        }
						try
						{
							// Output is polled after every input attempt, including when no input
							// buffer was free.
							int res = codec.dequeueOutputBuffer(info, 0);
							
							if(res == MediaCodec.INFO_TRY_AGAIN_LATER)
							{
								// Up to 5 more non-blocking polls with a 50 ms sleep after each
								// miss, so a pass can wait up to about 250 ms for output.
								for (int i = 0; i < 5; i++)
								{
									res = codec.dequeueOutputBuffer(info, 0);
									
									Glog.I("TestTool","dequeueOutputBuffer: outputBufferIndex " + res);
									
									if (res >= 0)
									{
										break;
									}
									Thread.sleep(50);
								}
							}
							
							// One result is reported per pass, tagged with the current input frame
							// even though the output may belong to an earlier one; success means
							// any buffer index was obtained.
							if(decodeListener != null)
							{
								decodeListener.onDecodeResult( (int)currentFrame.getFrmNo(), currentFrame.getTimeStamp(), (res >= 0), false, currentFrame.isIFrame(), false );
							}
							
							// Size is read from the output format on each rendered frame. The
							// first success notifies monitorIsReady once, and setting
							// firstFrameFlag turns off the output stall limit.
							if (res >= 0)
							{
								MediaFormat outputFormat = codec.getOutputFormat();
								videoWidth = outputFormat.getInteger("width");
								videoHeight = outputFormat.getInteger("height");
								
								if( (hasNotifyMediacodecOk == false) && (codecListener != null) )
								{
									codecListener.monitorIsReady();
									hasNotifyMediacodecOk = true;
								}
								
								outputStall = 0;
								firstFrameFlag = true;
								
								//output about decode OPS per second
								long curTime = System.currentTimeMillis();
								// A one-second window: when at least 1000 ms have passed, the
								// count from the ended window goes into keepFPS and drawFPS
								// restarts. The frame being rendered now counts toward the new
								// window.
								if(curTime - lastDecodeTime >= 1000)
								{
									lastDecodeTime = curTime;
									keepFPS = drawFPS;
									drawFPS = 0;
								}
								
								// These log lines time the first rendered frame from the camera's
								// start time and then clear the camera's first-frame flag, so they
								// run once per flag reset.
								if(camera.getIsFirstFrame())
									Glog.D("TestTool","Try releaseOutputBuffer.");
								// true renders the buffer to the configured surface as it is
								// released.
								codec.releaseOutputBuffer(res, true);
								if(camera.getIsFirstFrame())
								{
									Glog.D("TestTool","Try releaseOutputBuffer.(Done)\n" +
											"Decode first frame(hardware):" + (System.currentTimeMillis() - camera.getIpCamStartTime())/1000.0f + " s." );
									camera.setIsFirstFrame(false);
								}
								
								drawFPS++;			
								decodedCount++;
								mDecodeCount_temp = decodedCount;
								if( camera != null )
								{
									camera.increaseDispFrmPreSec(false);
								}
								// Once more than 60 s have passed since lastSec, both camera
								// counters are called with true. lastSec starts at 0, so this also
								// happens on the first rendered frame.
								long curSec = System.currentTimeMillis();
								if (curSec - lastSec > 60 * 1000)
								{
									if (camera != null)
									{
										camera.increaseDispFrmPreSec(true);
										camera.increaseRecvFrmPreSec(true);
									}
									lastSec = curSec;
								}
								
							}
							else if (res == MediaCodec.INFO_TRY_AGAIN_LATER)
							{
								Glog.I("TestTool","no output from decoder available " + outputStall);
								
								// Measured with the same base-and-window scheme as the input
								// stall, against the 7000 ms limit.
								outputStallStart = System.currentTimeMillis(); 	
								outputStall = outputStallStart - outputStallBase;
								if(outputStall > 10000) 
								{
									outputStall = 0;
									outputStallBase = outputStallStart;
								}
								
							}
							else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
							{
								Glog.I("TestTool","decoder output buffers changed");
							}
							else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
							{
								// The new size is stored right away, before any frame in that
								// format has been rendered.
								MediaFormat newFormat = codec.getOutputFormat();
								videoWidth = newFormat.getInteger("width");
								videoHeight = newFormat.getInteger("height");
								
								Glog.I("TestTool","decoder output format changed: " + "w:"+videoWidth+",h:"+videoHeight+"  =>" + newFormat);
							}
							else if (res < 0)
							{
								Glog.E("TestTool","unexpected result from decoder.dequeueOutputBuffer: " + res);
							}
						}
						catch(IllegalStateException ex)
						{
							if(decodeListener != null)
							{
								decodeListener.onDecodeResult( (int)currentFrame.getFrmNo(), currentFrame.getTimeStamp(), false, false, currentFrame.isIFrame(), false );
							}
						} 
						catch(Exception e)
						{
							if(decodeListener != null)
							{
								decodeListener.onDecodeResult( (int)currentFrame.getFrmNo(), currentFrame.getTimeStamp(), false, false, currentFrame.isIFrame(), false );
							}
						}
					}
				}
				else
				{
					// While the queue is empty, each 4 ms idle pass clears the pacing base, so
					// playback after a gap re-anchors on its next frame instead of sleeping to
					// catch up.
					try {
						Thread.sleep(4);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					//when decoding is stop,sleep has some rounds,reset for second time play
					base_timestamp = 0; 
					base_system_time = 0;
					wait_counter = 0;
				}
			}
			//
			//stop mediacodec
			//
			try
			{
				// If stopping or releasing throws, the error is only logged and bEnd is still
				// signalled below.
				codec.stop();
				codec.release();
				codec = null;
			}catch (Exception e)
			{
				Glog.E("TestTool", "decoder stop/release ERROR!");
				e.printStackTrace();
			}
			
			// Wakes resetCodec, which waits on resetLock until bEnd is true.
			synchronized( resetLock)
			{
				bEnd = true;
				resetLock.notifyAll();
			}
			
			System.out.println("===ThreadRender exit===");
		}
		
	}
	
	/**
	 * Euclidean distance between pointers 0 and 1; the event must carry at least two pointers.
	 */
	@SuppressLint("FloatMath")
	private float getPinchDistance(MotionEvent event) 
	{
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
	/**
	 * touchDownPoint is set only on ACTION_DOWN, so drag movement is measured from the original
	 * touch and not from the last move. zoomScale is the current enlargement, kept between 1 and
	 * maxZoom.
	 */
	private PointF      touchDownPoint   = new PointF();
	private PointF        lastTouchPoint   = new PointF();
	private float  zoomScale = 1.0f;
	private boolean inputBufferFlag=false;
	private boolean firstFrameFlag=false;   // use to decide outputStall or not
	private boolean setMaxZoomListenerFlag = false;
	
	/**
	 * Always returns true, so every touch sequence is consumed. touchMode 1 means dragging a
	 * zoomed picture and 2 means pinching.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		boolean bRet = true;
		
		// The detector sees every event, even when useGestureListener bypasses the handling below,
		// so flings still reach onFling.
		gestureDetector.onTouchEvent(event);
		
		if(!useGestureListener)
		{
			switch( event.getAction() & MotionEvent.ACTION_MASK )
			{
				// Dragging is armed only when already zoomed past 1x; at 1x only the down point is
				// recorded for the click test.
				case MotionEvent.ACTION_DOWN:
				{
					clickFlag = true;
					if (zoomScale > 1)
					{
						touchDownPoint.set(event.getX(), event.getY());
						touchMode = 1;
					}else{
						touchDownPoint.set(event.getX(), event.getY());
					}
					break;
				}


				// A click fires only if no move passed the 20 px threshold and no pinch resized
				// the view. A pinch that set camera.mZoom also triggers the static zoom listener
				// once.
				case MotionEvent.ACTION_UP:
				{
					if(clickFlag){
						clickFlag = false;
						if(clickListener != null)
						{
							clickListener.OnClick();
						} 	
					}
					if(camera != null && camera.mZoom)
					{
						if (zoomClickListener!=null)
							zoomClickListener.OnClick_Zoom();
						camera.mZoom = false;
					}
					break;
				}

				
				// Lifting one finger of a pinch can fire a click if no pinch resize or large move
				// cleared clickFlag. Pinch mode ends only when the scale is back at exactly 1.
				case MotionEvent.ACTION_POINTER_UP:
				{
					if(clickFlag){
						clickFlag = false;
						if(clickListener != null)
						{
							clickListener.OnClick();
						} 	
					}
					if (zoomScale == 1.0 )
					{
						touchMode = 0;
					}
					break;
				}

				// Pinch mode starts only when the fingers are more than 10 px apart; this also
				// re-arms clickFlag.
				case MotionEvent.ACTION_POINTER_DOWN:
				{
					float dist = getPinchDistance(event);
					clickFlag = true;
					if (dist > 10f)
					{
						touchMode = 2;
						pinchDistance = dist;
						Glog.D("MediaCodecMonitor", touchMode + "");
						System.out.println("Action_Pointer_Down -> origDist(" + pinchDistance + ")");
						break;
					}
					break;
				}
				
				case MotionEvent.ACTION_MOVE:
				{
					PointF currentPoint = new PointF();
					currentPoint.set(event.getX(), event.getY());
					// Moving more than 20 px on either axis from the down point cancels the
					// pending click.
					int delX = (int)currentPoint.x - (int)touchDownPoint.x;
					int delY = (int)currentPoint.y - (int)touchDownPoint.y;
					if(Math.abs(delX) > 20 || Math.abs(delY) > 20)
						clickFlag = false;
					if (touchMode == 1)
					{
						// lastUpdateTime is set only by pinch resizing, so this 33 ms check
						// measures time since the last resize and not since the last drag.
						if (System.currentTimeMillis() - lastUpdateTime < 33)
						{
							break;
						}
						LinearLayout parentLinearLayout = (LinearLayout)this.getParent();
						
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)this.getLayoutParams();

						int screenWidth = parentLinearLayout.getWidth();
						int screenHeight = parentLinearLayout.getHeight();
						int monitorWidth = this.getWidth();
						int monitorHeight = this.getHeight();
						// The parent is assumed to be a LinearLayout. When the picture is wider
						// than the parent, the margin moves with the finger, but a move that would
						// open a gap at the left or right edge instead shifts by the current edge
						// offset.
						if (monitorWidth <= screenWidth)
						{
							layoutParams.leftMargin = 0;
						}
						else
						{
							int movement = (int)(event.getX() - touchDownPoint.x);
							if ((getLeft() + movement) > 0)
							{
								layoutParams.leftMargin = layoutParams.leftMargin + Math.abs(getLeft());
							}
							else if ((getRight() + movement) < screenWidth)
							{
								layoutParams.leftMargin = layoutParams.leftMargin + (screenWidth - getRight());
							}
							else
							{
								layoutParams.leftMargin = layoutParams.leftMargin + movement;
							}
						}

						// The vertical axis follows the same rule as the horizontal one, against
						// the parent's height.
						if (monitorHeight <= screenHeight)
						{
							layoutParams.topMargin = 0;
						}
						else
						{
							int movement = (int)(event.getY() - touchDownPoint.y);
							if ((getTop() + movement) > 0)
							{
								layoutParams.topMargin = layoutParams.topMargin + Math.abs(getTop());
							}
							else if ((getBottom() + movement) < screenHeight)
							{
								layoutParams.topMargin = layoutParams.topMargin + (screenHeight - getBottom());
							}
							else
							{
								layoutParams.topMargin = layoutParams.topMargin + movement;
							}
						}
						this.setLayoutParams(layoutParams);
					}
					else if (touchMode == 2)
					{
						if (System.currentTimeMillis() - lastUpdateTime < 33)
						{
							break;
						}
						// A pinch that has dropped to one pointer is not measured, since
						// getPinchDistance needs two.
						if(event.getPointerCount() == 1)
							break;
						float dist = getPinchDistance(event);
						// Zoom is relative to the previous move, not the pinch start. Example:
						// pinchDistance 200, now 300 gives 1.5; a zoomScale of 1.2 becomes 1.8,
						// and pinchDistance becomes 300 for the next step.
						float zoom = dist / pinchDistance;
						if(camera != null)
							camera.mZoom = true;
						clickFlag = false;
						zoomScale = zoomScale * zoom;
						pinchDistance = dist;
								
						// When clamped to maxZoom, this event makes no layout change and
						// lastUpdateTime is not refreshed.
						if (zoomScale > maxZoom)
						{
							zoomScale = maxZoom;
						}
						else if (zoomScale < 1)
						{
							zoomScale = 1;
							LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)this.getLayoutParams();
							int w = (int) (surfaceWidth * zoomScale);
							int h = (int) (surfaceHeight * zoomScale);
							layoutParams.width = w;
							layoutParams.height = h;
							layoutParams.setMargins(0, 0, 0, 0);
							this.setLayoutParams(layoutParams);
							System.out.println("newDist(" + dist + ") / origDist(" + pinchDistance + ") = zoom scale(" + zoomScale + ")");
							lastUpdateTime = System.currentTimeMillis();
							if( codecListener != null )
							{
								codecListener.zoomSurface(zoomScale);
							}
						}
						else
						{
							// The view is resized to the recorded surface size times the scale,
							// with margins reset. Example: 1080 x 608 at 1.5 gives 1620 x 912.
							LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)this.getLayoutParams();
							int w = (int) (surfaceWidth * zoomScale);
							int h = (int) (surfaceHeight * zoomScale);
							layoutParams.width = w;
							layoutParams.height = h;
							layoutParams.setMargins(0, 0, 0, 0);
							this.setLayoutParams(layoutParams);
							System.out.println("newDist(" + dist + ") / origDist(" + pinchDistance + ") = zoom scale(" + zoomScale + ")");
							lastUpdateTime = System.currentTimeMillis();
							if( codecListener != null )
							{
								codecListener.zoomSurface(zoomScale);
							}
						}

						
					} else	{
						break;
					}
					break;
				}
			}
		}

		return bRet;		
	}
	/**
	 * Static, so the last listener set on any instance receives zoom clicks from all of them.
	 */
	private static Zoom_Listener zoomClickListener = null;
	public void SetClickListener(Zoom_Listener listener)
	{
		zoomClickListener = listener;
	}

	private long lastDecodeTime = 0;
	private MonitorClickListener clickListener = null;
	private MediaCodecListener codecListener 	= null;
	private boolean clickFlag =false;
	/**
	 * Clears the static queue shared by every instance.
	 */
	public void cleanFrameQueue()
	{
        VideoFrameQueue.removeAll();
	}
	public void SetOnMonitorClickListener(MonitorClickListener listener) 
	{
		clickListener = listener;
	}

	public void OnClick_Zoom()
	{
	}
	public void setMediaCodecListener(MediaCodecListener listener)
	{
		codecListener = listener;
	}
	public void setMonitorBackgroundColor(int color) {
	}
	
	/**
	 * Makes the next surfaceChanged record the new surface size even though the surface is already
	 * ready.
	 */
	public void callSurfaceChange(){
		surfaceChangePending = true;
	}

	/**
	 * Forwards to onTouch so a scrolling container can hand touches to this view.
	 */
	public void HorizontalScrollTouch(View v, MotionEvent event){
		onTouch(v, event);
	}

}
