/*
 * Records video and audio frames into a file through a native library that is loaded once, when
 * the class is first initialized. Open stores the native handle, and every later call passes that
 * same handle to its native counterpart, so Open comes before the setup, write and query calls,
 * and Close comes after them. Only the two write methods are synchronized.
 */
package com.tutk.liblocalrecorder;

public class LocalRecorder {
	
	public static final int VIDEO_TYPE_AVC = 1;
	public static final int VIDEO_TYPE_HEVC = 2;
	
	public LocalRecorder()
	{
		super();
	}

	static {
        try {  
            System.loadLibrary("LocalRecorder");
        }
        catch ( UnsatisfiedLinkError e ) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Holds 0 until Open assigns the value returned by nativeOpen.
	 */
	private long handle;
	
	private native long nativeOpen(int videoFormat, String filename);
	
	private native boolean nativeSetVideoParser(long handle, byte[] video_info, int length );
	
	private native boolean nativeSetVideoTrack(long handle, int video_fps, int usPTS );
	
	private native boolean nativeSetAudioTrack(long handle, int audio_format, int sample_rate );
	
	private native void nativeWriteVideo( long handle, byte[] frame_data, int length, int usPTS );
	
	private native void nativeWriteAudio( long handle, byte[] frame_data, int length, int usPTS );
	
	private native void nativeClose(long handle); 

	private native long nativeGetVideoTimeStamp(long handle);

	private native long nativeGetAudioTimeStamp(long handle);
	
	private native int nativeGetVideoDuration(long handle);
	
	public boolean SetVideoParser( byte[] video_info, int length )
	{
		return nativeSetVideoParser( handle, video_info, length );
	}
	
	public void SetVideoTrack( int video_fps, int usPTS )
	{
		nativeSetVideoTrack( handle, video_fps, usPTS );
		return;
	}
	
	public void SetAudioTrack( int audio_format, int sample_rate )
	{
		nativeSetAudioTrack( handle, audio_format, sample_rate);
	}
	
	/**
	 * Open's parameters are in the reverse order of nativeOpen's, so the format moves ahead of the
	 * filename here.
	 */
	public void Open(String filename, int videoFormat)
	{
		handle = nativeOpen(videoFormat, filename);
	}
	
	public void Close()
	{
		nativeClose(handle);
	}
	
	/**
	 * WriteVideo and WriteAudio lock on this recorder, so a video write and an audio write on the
	 * same instance never run at the same time.
	 */
	public synchronized void WriteVideo( byte[] frame_data, int length, int usPTS)
	{
		nativeWriteVideo( handle, frame_data, length, usPTS );
	}
	
	public synchronized void WriteAudio( byte[] frame_data, int length, int usPTS)
	{
		nativeWriteAudio( handle, frame_data, length, usPTS );
	}
	
	public long GetVideoTimeStamp()
	{
		return nativeGetVideoTimeStamp(handle);
	}
	
	public long GetAudioTimeStamp()
	{
		return nativeGetAudioTimeStamp(handle);
	}
	
	public int GetVideoDuration()
	{
		return nativeGetVideoDuration(handle);
	}
	
	
}
