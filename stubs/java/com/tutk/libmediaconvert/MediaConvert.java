package com.tutk.libmediaconvert;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native codec library behind AudioDecoder, AudioEncoder and VideoDecoder, which
 * can't be had. Plain Java: G.711 u-law, G.711 A-law and 16-bit PCM are encoded and decoded for
 * real (8 or 16 kHz, mono, 16-bit samples, little-endian); every other audio codec, every other
 * sample format and every video codec is refused with handle 0.
 */
public class MediaConvert {

    private static final Map<Long, Integer> audioCodecs = new HashMap<Long, Integer>();
    private static long nextHandle = 1;

    static long nativeCreateVideoDecoder(int codecId, int colorFormat) {
        return 0;
    }

    static void nativeReleaseVideoDecoder(long handle) {
    }

    static int nativeDecodeVideo(long handle, byte[] in, int length, byte[] out, int[] outSize, int bufferedCount) {
        return -1;
    }

    static long nativeCreateAudioDecoder(int codec, int sampleRate, int channels, int pcmFormat) {
        return createAudio(codec, sampleRate, channels, pcmFormat);
    }

    static void nativeReleaseAudioDecoder(long handle) {
        releaseAudio(handle);
    }

    /**
     * Decodes length bytes into 16-bit PCM; returns the PCM byte count, or -1.
     */
    static int nativeDecodeAudio(long handle, byte[] in, int length, byte[] out) {
        Integer codec = codecOf(handle);
        if (codec == null) {
            return -1;
        }
        if (codec == AudioConvert.AudioCodec.AUDIO_CODEC_PCM.getValue()) {
            int n = Math.min(length, out.length) & ~1;
            System.arraycopy(in, 0, out, 0, n);
            return n;
        }
        int n = Math.min(length, out.length / 2);
        boolean ulaw = codec == AudioConvert.AudioCodec.AUDIO_CODEC_G711U.getValue();
        for (int i = 0; i < n; i++) {
            int sample = ulaw ? ulawToLinear(in[i]) : alawToLinear(in[i]);
            out[2 * i] = (byte) sample;
            out[2 * i + 1] = (byte) (sample >> 8);
        }
        return 2 * n;
    }

    static long nativeCreateAudioEncoder(int codec, int sampleRate, int channels, int pcmFormat) {
        return createAudio(codec, sampleRate, channels, pcmFormat);
    }

    static void nativeReleaseAudioEncoder(long handle) {
        releaseAudio(handle);
    }

    /**
     * Encodes length bytes of 16-bit PCM; returns the encoded byte count, or -1.
     */
    static int nativeEncodeAudio(long handle, byte[] in, int length, byte[] out) {
        Integer codec = codecOf(handle);
        if (codec == null) {
            return -1;
        }
        if (codec == AudioConvert.AudioCodec.AUDIO_CODEC_PCM.getValue()) {
            int n = Math.min(length, out.length) & ~1;
            System.arraycopy(in, 0, out, 0, n);
            return n;
        }
        int n = Math.min(length / 2, out.length);
        boolean ulaw = codec == AudioConvert.AudioCodec.AUDIO_CODEC_G711U.getValue();
        for (int i = 0; i < n; i++) {
            int sample = (short) ((in[2 * i] & 0xFF) | (in[2 * i + 1] << 8));
            out[i] = ulaw ? linearToUlaw(sample) : linearToAlaw(sample);
        }
        return n;
    }

    private static synchronized long createAudio(int codec, int sampleRate, int channels, int pcmFormat) {
        boolean known = codec == AudioConvert.AudioCodec.AUDIO_CODEC_G711U.getValue()
                || codec == AudioConvert.AudioCodec.AUDIO_CODEC_G711A.getValue()
                || codec == AudioConvert.AudioCodec.AUDIO_CODEC_PCM.getValue();
        if (!known || channels != AudioConvert.CHANNEL_FMT_MONO || pcmFormat != AudioConvert.SAMPLE_FMT_16
                || (sampleRate != AudioConvert.SAMPLE_RATE_8K && sampleRate != AudioConvert.SAMPLE_RATE_16K)) {
            return 0;
        }
        long handle = nextHandle++;
        audioCodecs.put(handle, codec);
        return handle;
    }

    private static synchronized void releaseAudio(long handle) {
        audioCodecs.remove(handle);
    }

    private static synchronized Integer codecOf(long handle) {
        return audioCodecs.get(handle);
    }

    // G.711 u-law: bias 0x84, segment = position of the highest set bit above bit 7.
    private static byte linearToUlaw(int sample) {
        int sign = 0;
        if (sample < 0) {
            sample = -sample;
            sign = 0x80;
        }
        if (sample > 32635) {
            sample = 32635;
        }
        sample += 0x84;
        int segment = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && segment > 0; mask >>= 1) {
            segment--;
        }
        int mantissa = (sample >> (segment + 3)) & 0x0F;
        return (byte) ~(sign | (segment << 4) | mantissa);
    }

    private static int ulawToLinear(byte code) {
        int u = ~code & 0xFF;
        int segment = (u >> 4) & 0x07;
        int sample = ((((u & 0x0F) << 3) + 0x84) << segment) - 0x84;
        return (u & 0x80) != 0 ? -sample : sample;
    }

    // G.711 A-law: 13-bit magnitude, even bits inverted (xor 0x55).
    private static byte linearToAlaw(int sample) {
        int sign = 0x80;
        if (sample < 0) {
            sample = -sample - 1;
            sign = 0;
        }
        if (sample > 32767) {
            sample = 32767;
        }
        int code;
        if (sample < 256) {
            code = sample >> 4;
        } else {
            int segment = 1;
            for (int v = sample >> 8; v > 1; v >>= 1) {
                segment++;
            }
            code = (segment << 4) | ((sample >> (segment + 3)) & 0x0F);
        }
        return (byte) ((sign | code) ^ 0x55);
    }

    private static int alawToLinear(byte code) {
        int a = (code ^ 0x55) & 0xFF;
        int segment = (a >> 4) & 0x07;
        int sample = (a & 0x0F) << 4;
        if (segment == 0) {
            sample += 8;
        } else {
            sample = (sample + 0x108) << (segment - 1);
        }
        return (a & 0x80) != 0 ? sample : -sample;
    }
}
