/*
 * Wraps a native audio encoder: create stores a handle, encode turns PCM into coded bytes through
 * that handle, and release frees it. Each call is synchronized on the instance.
 */
package com.tutk.libmediaconvert;

import android.util.Log;

public class AudioEncoder extends AudioConvert {
	
	private long handle ;
	
	public synchronized final boolean create( AudioCodec out_codec,int sample_rate, int channels, int pcm_format )
	{
		// Logs the codec code as hex (AAC ADTS appears as 0x87) under the tag TTT.
		Log.d( "TTT", String.format( "create audio encoder : 0x%02X , %d ,%d , %d" ,  out_codec.getValue() , sample_rate, channels, pcm_format  ));
		handle = nativeCreateAudioEncoder( out_codec.getValue(), sample_rate, channels, pcm_format );
		return handle != 0;
	}
	
	public synchronized final void release( )
	{
		nativeReleaseAudioEncoder( handle );
	}
	
	public synchronized final int encode( byte[] in_pcm, int in_length, byte[] out_data )
	{
		return nativeEncodeAudio( handle, in_pcm, in_length, out_data );
	}

}
