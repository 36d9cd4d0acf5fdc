/*
 * Holds the shared audio constants and the AudioCodec enum, which maps each codec to the integer
 * code sent to native calls. AudioDecoder and AudioEncoder extend this class and pass getValue()
 * of their chosen codec on.
 */
package com.tutk.libmediaconvert;

public class AudioConvert extends MediaConvert {
	
	public static final int SAMPLE_RATE_8K = 8000;
	public static final int SAMPLE_RATE_16K = 16000;
	
	public static final int SAMPLE_FMT_8 = 0;
	public static final int SAMPLE_FMT_16 = 1;
	
	public static final int CHANNEL_FMT_MONO = 0;
	public static final int CHANNEL_FMT_STERO = 1;
	
	public enum AudioCodec {
		AUDIO_CODEC_NONE(0),
		AUDIO_CODEC_AAC_RAW(0x86),
		AUDIO_CODEC_AAC_ADTS(0x87),
		AUDIO_CODEC_AAC_LATM(0x88),
		AUDIO_CODEC_G711U(0x89),
		AUDIO_CODEC_G711A(0x8A),
		AUDIO_CODEC_ADPCM(0x8B),
		AUDIO_CODEC_PCM(0x8C),
		AUDIO_CODEC_SPEEX(0x8D),
		AUDIO_CODEC_MP3(0x8E),
		AUDIO_CODEC_G726(0x8F),
		;
		
		
		
		private int value;
		
		private AudioCodec(int v) {
			value = v;
		}

		public int getValue() {
			return value;
		}
		
		/**
		 * Compares v against each codec's code in turn. An unmatched value falls through to
		 * AUDIO_CODEC_NONE. For example, 0x8A gives AUDIO_CODEC_G711A, while 0x90 gives
		 * AUDIO_CODEC_NONE, just as 0 does.
		 */
		public static AudioCodec getAudioCodec(int v) {
			return v == AUDIO_CODEC_AAC_ADTS.getValue() 
					? AUDIO_CODEC_AAC_ADTS
					: ( v == AUDIO_CODEC_AAC_LATM.getValue()
						? AUDIO_CODEC_AAC_LATM
						: ( v == AUDIO_CODEC_AAC_RAW.getValue()
							? AUDIO_CODEC_AAC_RAW
							: ( v == AUDIO_CODEC_G711U.getValue()
								? AUDIO_CODEC_G711U
								: ( v == AUDIO_CODEC_G711A.getValue()
									? AUDIO_CODEC_G711A
									: ( v == AUDIO_CODEC_ADPCM.getValue()
										? AUDIO_CODEC_ADPCM
										: ( v == AUDIO_CODEC_PCM.getValue()
											? AUDIO_CODEC_PCM
											: ( v == AUDIO_CODEC_SPEEX.getValue()
												? AUDIO_CODEC_SPEEX
												: ( v == AUDIO_CODEC_MP3.getValue()
													? AUDIO_CODEC_MP3
													: ( v == AUDIO_CODEC_G726.getValue()
													? AUDIO_CODEC_G726
													: AUDIO_CODEC_NONE )))))))));
		}
	}
}
