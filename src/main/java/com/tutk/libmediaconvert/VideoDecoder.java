/*
 * Wraps a native video decoder. The VideoCodec enum pairs each codec's integer code with a MIME
 * type string, and the ColorFormat enum picks the output pixel layout. The create methods store
 * the native handle, decode feeds coded data through it, and release frees it; all of them lock
 * the instance.
 */
package com.tutk.libmediaconvert;

public class VideoDecoder {
	
	public static final int DECODE_MAX_WIDTH = 1920;
	public static final int DECODE_MAX_HEIGHT = 1088;
	
	public enum VideoCodec {
		VIDEO_CODEC_NONE(0,null),
		VIDEO_CODEC_MPEG4(0x4C,"video/mp4v-es"),
		VIDEO_CODEC_H263(0x4D,"video/3gpp"),
		VIDEO_CODEC_H264(0x4E,"video/avc"),
		VIDEO_CODEC_MJPEG(0x4F,"video/mjpeg"),
		VIDEO_CODEC_HEVC(0x50, "video/hevc"),	
		;
		
		private int value;
		
		private String type;
		
		private VideoCodec(int v, String str) {
			value = v;
			type = str;
		}

		public String getType() {
			return type;
		}

		public int getValue() {
			return value;
		}
		
		/**
		 * Checks each codec code in order; any other value, 0 included, returns VIDEO_CODEC_NONE.
		 * For example, 0x50 gives VIDEO_CODEC_HEVC.
		 */
		public static VideoCodec getVideoCodec(int v) {
			return v == VIDEO_CODEC_MPEG4.getValue() 
					? VIDEO_CODEC_MPEG4 
					: ( v == VIDEO_CODEC_H263.getValue()
						? VIDEO_CODEC_H263 
						: ( v == VIDEO_CODEC_H264.getValue()
							? VIDEO_CODEC_H264
							: ( v == VIDEO_CODEC_MJPEG.getValue()
								? VIDEO_CODEC_MJPEG
								: ( v == VIDEO_CODEC_HEVC.getValue()
									? VIDEO_CODEC_HEVC
									: VIDEO_CODEC_NONE ))));
		}
	}
	
	public enum ColorFormat {
		YUV420P,
		RGB565,
		ARGB8888,
		RGBA8888,
		;

	}
	
	private long handle ;
	
	public synchronized final boolean create(VideoCodec codec,ColorFormat format) {
		// The color format is sent as its ordinal, so reordering ColorFormat's constants would
		// change the code passed to native.
		handle = MediaConvert.nativeCreateVideoDecoder(codec.getValue(), format.ordinal());
		return handle != 0;
	}
	
	/**
	 * Defaults to RGB565, which is ordinal 1.
	 */
	public synchronized final boolean create(VideoCodec codec) {
		create(codec, ColorFormat.RGB565);
		return handle != 0;
	}

	public synchronized final void release( )
	{
		MediaConvert.nativeReleaseVideoDecoder( handle );
	}
	
	public synchronized final boolean decode( byte[] in_data,
			int in_length, byte[] out_argb, int[] out_size,
			int bufferd_count ) {
		// Returns true only when the native result is positive.
		return MediaConvert.nativeDecodeVideo(handle, in_data, in_length, out_argb, out_size, bufferd_count) > 0;
	}
	
}
