/*
 * Wraps a native audio decoder: create stores a handle, decode turns coded bytes into PCM through
 * that handle, and release frees it. All three are synchronized on the instance.
 */
package com.tutk.libmediaconvert;

public class AudioDecoder extends AudioConvert{
		
	private long handle ;
	
	public synchronized final boolean create( AudioCodec in_codec,int sample_rate, int channels, int pcm_format )
	{
		handle = nativeCreateAudioDecoder( in_codec.getValue(), sample_rate, channels, pcm_format );
		return handle != 0;
	}
	
	public synchronized final void release( )
	{
		nativeReleaseAudioDecoder( handle );
	}
	
	public synchronized final int decode( byte[] in_data, int in_length, byte[] out_pcm )
	{
		return nativeDecodeAudio( handle, in_data, in_length, out_pcm );
	}
}
