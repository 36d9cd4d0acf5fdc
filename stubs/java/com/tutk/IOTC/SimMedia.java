package com.tutk.IOTC;

import com.tutk.libmediaconvert.AudioConvert;
import com.tutk.libmediaconvert.AudioEncoder;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Media side of the device stand-in (SimDevice), a host simulated in this process: on request it
 * streams video and sound to an AV channel and takes the talk sound sent to it. Every frame
 * carries the frame-info header described in AVFrame.
 * - Video: 640x480 H.264 at 15 frames/s, one I-frame a second. The content is synthetic but
 *   shaped like the bitstream: Annex-B NAL units with start codes; each I-frame is an SPS and a
 *   PPS generated for the picture size, then an IDR slice; the other frames are one non-IDR slice.
 *   Slice data is filler. Timestamps are the host clock, or the event's time for a playback channel,
 *   which sends nothing once its playback is over.
 * - Sound: a 440 Hz tone, 8 kHz mono, encoded in the device's audio codec, 40 ms a frame.
 * - Talk: the frames received after SPEAKERSTART are kept on the channel (talk, at most 1 MB; talkCodec).
 */
class SimMedia {

    static final int WIDTH = 640;
    static final int HEIGHT = 480;
    static final int FPS = 15;
    static final int TONE_HZ = 440;
    static final int TONE_AMPLITUDE = 8000;
    static final int AUDIO_FRAME_SAMPLES = 320;
    private static final int CODEC_H264 = 78;

    private static final Timer sTimer = new Timer("SimMedia", true);

    /** Handles the media requests; false for any other type. */
    static boolean ioCtrl(SimDevice device, SimDevice.Channel ch, int type) {
        switch (type) {
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_VIDEOSTART:
                synchronized (ch) {
                    if (ch.videoTask == null) {
                        ch.videoTask = new VideoTask(device, ch);
                        sTimer.scheduleAtFixedRate(ch.videoTask, 0, 1000 / FPS);
                    }
                }
                return true;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_VIDEOSTOP:
                synchronized (ch) {
                    if (ch.videoTask != null) {
                        ch.videoTask.cancel();
                        ch.videoTask = null;
                    }
                }
                return true;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART:
                synchronized (ch) {
                    if (ch.audioTask == null) {
                        ch.audioTask = new AudioTask(device, ch);
                        sTimer.scheduleAtFixedRate(ch.audioTask, 0, AUDIO_FRAME_SAMPLES * 1000 / 8000);
                    }
                }
                return true;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTOP:
                synchronized (ch) {
                    if (ch.audioTask != null) {
                        ch.audioTask.cancel();
                        ch.audioTask = null;
                    }
                }
                return true;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTART:
                ch.speaker = true;
                return true;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTOP:
                ch.speaker = false;
                return true;
            default:
                return false;
        }
    }

    /** A talk frame from the client. */
    static void talk(SimDevice.Channel ch, byte[] frameInfo, byte[] data, int length) {
        if (ch.speaker) {
            synchronized (ch.talk) {
                if (ch.talk.size() > 1024 * 1024) {
                    ch.talk.reset();
                }
                ch.talkCodec = new AVFrame(0, (byte) 0, frameInfo, data, length).getCodecId();
                ch.talk.write(data, 0, length);
            }
        }
    }

    /**
     * Frame time: the host clock, or for the channel of a playback the event's time plus its position; -1 (no
     * frame) while the playback is paused, and on a playback channel once its playback is over.
     */
    private static long timestamp(SimDevice device, SimDevice.Channel ch, long frame, int perSecond) {
        SimDevice.Playback playback = device.playback(ch.session);
        if (playback != null && playback.channel == ch.channel) {
            return playback.paused ? -1 : playback.event.time + playback.position * 1000L + (frame % perSecond) * 1000L / perSecond;
        }
        return ch.channel < device.channelCount ? System.currentTimeMillis() : -1;
    }

    private static boolean ended(SimDevice.Channel ch, TimerTask task) {
        if (ch.closed || ch.session.closed) {
            task.cancel();
            return true;
        }
        return false;
    }

    private static class VideoTask extends TimerTask {
        private final SimDevice device;
        private final SimDevice.Channel ch;
        private long frame = 0;

        VideoTask(SimDevice device, SimDevice.Channel ch) {
            this.device = device;
            this.ch = ch;
        }

        @Override
        public void run() {
            if (ended(ch, this)) {
                return;
            }
            long time = timestamp(device, ch, frame, FPS);
            if (time < 0) {
                return;
            }
            boolean iFrame = frame % FPS == 0;
            byte[] data = accessUnit(frame, iFrame);
            byte[] info = AVFrame.frameInfo(CODEC_H264, iFrame ? AVFrame.FLAG_IFRAME : 0, ch.channel, 1, WIDTH, HEIGHT, time);
            ch.videoFrames.offer(new Object[]{info, data});
            frame++;
        }
    }

    private static class AudioTask extends TimerTask {
        private final SimDevice device;
        private final SimDevice.Channel ch;
        private final AudioEncoder encoder = new AudioEncoder();
        private final boolean ok;
        private long frame = 0;

        AudioTask(SimDevice device, SimDevice.Channel ch) {
            this.device = device;
            this.ch = ch;
            ok = encoder.create(AudioConvert.AudioCodec.getAudioCodec(device.audioCodec), 8000,
                    AudioConvert.CHANNEL_FMT_MONO, AudioConvert.SAMPLE_FMT_16);
        }

        @Override
        public void run() {
            if (!ok || ended(ch, this)) {
                return;
            }
            long time = timestamp(device, ch, frame, 8000 / AUDIO_FRAME_SAMPLES);
            if (time < 0) {
                return;
            }
            byte[] pcm = tone(frame * AUDIO_FRAME_SAMPLES, AUDIO_FRAME_SAMPLES);
            byte[] out = new byte[pcm.length];
            int length = encoder.encode(pcm, pcm.length, out);
            byte[] data = new byte[length];
            System.arraycopy(out, 0, data, 0, length);
            ch.audioFrames.offer(new Object[]{AVFrame.frameInfo(device.audioCodec, 0, ch.channel, 1, 0, 0, time), data});
            frame++;
        }
    }

    /** count samples of the tone from sample number first, 16-bit little-endian. */
    static byte[] tone(long first, int count) {
        byte[] pcm = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            int s = (int) Math.round(TONE_AMPLITUDE * Math.sin(2 * Math.PI * TONE_HZ * (first + i) / 8000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** One access unit: SPS, PPS and IDR slice for an I-frame, else one non-IDR slice. */
    static byte[] accessUnit(long frame, boolean iFrame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (iFrame) {
            nal(out, 0x67, sps());
            nal(out, 0x68, pps());
        }
        nal(out, iFrame ? 0x65 : 0x41, slice(frame, iFrame));
        return out.toByteArray();
    }

    /** Baseline profile, level 3.0, frame_num and POC type 2, the picture size in macroblocks. */
    private static byte[] sps() {
        Bits b = new Bits();
        b.u(8, 66);          // profile_idc
        b.u(8, 0xC0);        // constraint flags
        b.u(8, 30);          // level_idc
        b.ue(0);             // seq_parameter_set_id
        b.ue(0);             // log2_max_frame_num_minus4
        b.ue(2);             // pic_order_cnt_type
        b.ue(1);             // max_num_ref_frames
        b.u(1, 0);           // gaps_in_frame_num_value_allowed_flag
        b.ue(WIDTH / 16 - 1);  // pic_width_in_mbs_minus1
        b.ue(HEIGHT / 16 - 1); // pic_height_in_map_units_minus1
        b.u(1, 1);           // frame_mbs_only_flag
        b.u(1, 1);           // direct_8x8_inference_flag
        b.u(1, 0);           // frame_cropping_flag
        b.u(1, 0);           // vui_parameters_present_flag
        return b.trailing();
    }

    private static byte[] pps() {
        Bits b = new Bits();
        b.ue(0);             // pic_parameter_set_id
        b.ue(0);             // seq_parameter_set_id
        b.u(1, 0);           // entropy_coding_mode_flag (CAVLC)
        b.u(1, 0);           // bottom_field_pic_order_in_frame_present_flag
        b.ue(0);             // num_slice_groups_minus1
        b.ue(0);             // num_ref_idx_l0_default_active_minus1
        b.ue(0);             // num_ref_idx_l1_default_active_minus1
        b.u(1, 0);           // weighted_pred_flag
        b.u(2, 0);           // weighted_bipred_idc
        b.se(0);             // pic_init_qp_minus26
        b.se(0);             // pic_init_qs_minus26
        b.se(0);             // chroma_qp_index_offset
        b.u(1, 1);           // deblocking_filter_control_present_flag
        b.u(1, 0);           // constrained_intra_pred_flag
        b.u(1, 0);           // redundant_pic_cnt_present_flag
        return b.trailing();
    }

    /** Slice header (first_mb 0, type I or P, frame_num) and filler data. */
    private static byte[] slice(long frame, boolean iFrame) {
        Bits b = new Bits();
        b.ue(0);                       // first_mb_in_slice
        b.ue(iFrame ? 7 : 5);          // slice_type (all I / all P)
        b.ue(0);                       // pic_parameter_set_id
        b.u(4, (int) (frame % FPS));   // frame_num
        int filler = iFrame ? 2000 : 400;
        for (int i = 0; i < filler; i++) {
            b.u(8, 0x80 | (int) ((frame * 31 + i * 7) & 0x7F));
        }
        return b.trailing();
    }

    /** Start code, NAL header, payload with emulation prevention bytes. */
    private static void nal(ByteArrayOutputStream out, int header, byte[] rbsp) {
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte v : rbsp) {
            if (zeros >= 2 && (v & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
    }

    /** MSB-first bit writer with Exp-Golomb codes. */
    private static class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current = 0;
        private int count = 0;

        void u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }

        void ue(int value) {
            int v = value + 1;
            int length = 32 - Integer.numberOfLeadingZeros(v);
            u(length - 1, 0);
            u(length, v);
        }

        void se(int value) {
            ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        /** rbsp_stop_one_bit and alignment. */
        byte[] trailing() {
            u(1, 1);
            while (count != 0) {
                u(1, 0);
            }
            return out.toByteArray();
        }
    }
}
