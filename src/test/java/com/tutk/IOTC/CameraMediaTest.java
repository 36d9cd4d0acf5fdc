/*
 * Drives a connected Camera through video, listen, talk, snapshot and recording, with
 * Robolectric's codec, audio track and audio record shadows standing in for the hardware. Each
 * test starts with channel 0 already opened by setUp, and tearDown stops every stream before
 * disconnecting. Frames coming from the camera land in the Frames listener's queue, and whatever a
 * video monitor hands to a shadow decoder lands in decoded. Tests read both with five-second
 * polls, so a stalled pipeline fails on a null instead of hanging. Decoders have to be registered
 * before a monitor creates its codec, which is why addDecoder comes first in the tests that use
 * it.
 */
package com.tutk.IOTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.tutk.libmediaconvert.AudioConvert;
import com.tutk.libmediaconvert.AudioDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Video, listen, talk, snapshot and recording of Camera against the simulated camera SIMCAM…1A. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CameraMediaTest {

    /** Keeps the frames, listen and talk results. */
    static class Frames extends CameraTest.Recorder {
        /**
         * Filled from the camera's delivery thread and drained by the tests; unbounded, so frames
         * pile up while no test is reading them.
         */
        final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();

        @Override
        public void receiveFrameDataForMediaCodec(Camera c, int ch, byte[] b, int s, int n, byte[] i, boolean f, int id) {
            // The array has to be exactly the frame, with the size argument equal to its length,
            // so the tests can inspect it without trimming.
            assertEquals(s, b.length);
            frames.add(b);
        }

        /**
         * A Boolean joined to a string gives "listentrue" or "listenfalse", which is what the
         * listen test waits for.
         */
        @Override
        public void retStartListen(Camera c, int ch, Boolean ok) { events.add("listen" + ok); }

        /**
         * A negative result from starting the talk channel is recorded as "talkfalse", and zero or
         * more as "talktrue".
         */
        @Override
        public void retStartChannel(Camera c, int ch, int r) { events.add("talk" + (r >= 0)); }
    }

    /**
     * JUnit makes a new test instance for every test, so each test gets its own camera and
     * listener.
     */
    private final Camera camera = new Camera();
    private final Frames frames = new Frames();

    /**
     * The listener is registered before connect so that no session or channel event is missed;
     * "c0:2" is the event the channel tests treat as channel 0 connected, and await returns null
     * after five quiet seconds, which fails the assertion.
     */
    @Before
    public void setUp() throws Exception {
        camera.registerIOTCListener(frames);
        camera.connect(CameraTest.CAM);
        camera.start(0, "admin", "camera123");
        assertEquals("c0:2", frames.await("c0:2"));
    }

    /**
     * Streams are stopped before disconnect, and uninit is called on the class rather than on the
     * instance, so the next test connects from scratch.
     */
    @After
    public void tearDown() {
        camera.stopShow(0);
        camera.stopListening(0);
        camera.stopSpeaking(0);
        camera.disconnect();
        Camera.uninit();
    }

    /**
     * Checks for an H.264 Annex B start code 00 00 00 01 followed by a NAL header whose low five
     * bits give type 7, a sequence parameter set; for example a header byte of 0x67 gives 0x67 &
     * 0x1F = 7.
     */
    private static boolean isSpsFirst(byte[] au) {
        return au.length > 5 && au[0] == 0 && au[1] == 0 && au[2] == 0 && au[3] == 1 && (au[4] & 0x1F) == 7;
    }

    /** Compares 16-bit samples with the device's 440 Hz tone (G.711 keeps them within a few %). */
    private static void assertTone(byte[] pcm, int samples) {
        // The reference always starts at sample 0, so the tested PCM has to begin at the start of
        // the tone.
        byte[] tone = SimMedia.tone(0, samples);
        for (int i = 0; i < samples; i++) {
            int got = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            int want = (short) ((tone[2 * i] & 0xFF) | (tone[2 * i + 1] << 8));
            assertTrue("sample " + i + ": " + got + " vs " + want, Math.abs(got - want) <= 300);
        }
    }

    /**
     * Written by the shadow codec's processing thread and polled by the tests, so it has to be a
     * thread-safe queue.
     */
    private final LinkedBlockingQueue<byte[]> decoded = new LinkedBlockingQueue<byte[]>();

    /** An H.264 decoder that keeps what it is given. */
    private void addDecoder() {
        // Input and output buffers are 64 KiB each, and every input buffer is copied whole, so a
        // test sees exactly the bytes the monitor queued for decoding.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> {
            byte[] b = new byte[in.remaining()];
            in.get(b);
            decoded.add(b);
        }));
    }

    @Test
    public void framesReachListenerAndNewMediaCodecMonitor() throws Exception {
        addDecoder();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NewMediaCodecMonitor monitor = new NewMediaCodecMonitor(activity, null);
        // Robolectric never makes the surface available by itself.
        monitor.setSurfaceTexture(new SurfaceTexture(0));
        // The monitor's own listener is called the way the platform would call it, with a 640x480
        // surface.
        monitor.getSurfaceTextureListener().onSurfaceTextureAvailable(monitor.getSurfaceTexture(), 640, 480);
        monitor.attachCamera(camera, 0);

        camera.startShow(0, true, false, false);
        // A frame reaching the listener shows that the stream is running before anything is
        // asserted about the decoder.
        assertNotNull(frames.frames.poll(5, TimeUnit.SECONDS));
        assertEquals(78, camera.getVideoCodecId(0));
        // The first access unit decoded has to carry the parameter sets, so decoding begins at a
        // key frame rather than in the middle of a group.
        byte[] first = decoded.poll(5, TimeUnit.SECONDS);
        assertNotNull(first);
        assertTrue(isSpsFirst(first));
        monitor.deattachCamera();
    }

    @Test
    public void listeningPlaysTheDevicesG711SoundAsPcm() throws Exception {
        // Collects the PCM written to every AudioTrack. The listener runs on the playback thread,
        // so writes and the final read both lock the stream.
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener sink = (track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(sink);
        try {
            camera.startListening(0, true);
            assertEquals("listentrue", frames.await("listen"));
            // Waits at most 50 × 100 ms = 5 s for 1600 bytes, which is 800 16-bit samples, or 100
            // ms of sound at 8000 Hz.
            for (int i = 0; i < 50 && played.size() < 1600; i++) {
                Thread.sleep(100);
            }
            synchronized (played) {
                assertTone(played.toByteArray(), 800);
            }
            // The listen path also has to report the audio codec id it used.
            assertEquals(0x8A, camera.getAudioInputCodecId(0));
        } finally {
            // The audio data listener is registered on the shadow class, not on one track, so it
            // is removed even when an assertion fails, to keep it out of later tests.
            ShadowAudioTrack.removeAudioDataListener(sink);
        }
    }

    @Test
    public void talkingSendsTheMicrophoneEncodedToTheDevice() throws Exception {
        // A one-element array so the anonymous source can move it forward; each read continues the
        // tone where the last one stopped.
        final long[] sample = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // size is in bytes, so size / 2 16-bit samples are produced, and tone.length bytes
                // are reported as read.
                byte[] tone = SimMedia.tone(sample[0], size / 2);
                System.arraycopy(tone, 0, data, offset, tone.length);
                sample[0] += size / 2;
                try {
                    // A 20 ms pause per read makes the recording loop run at roughly a
                    // microphone's pace instead of spinning.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so that the code stopping the recording
                    // thread can still see it.
                    Thread.currentThread().interrupt();
                }
                return tone.length;
            }
        });
        camera.setAudioInputCodecId(0, 0x8A);
        camera.startSpeaking(0);
        assertEquals("talktrue", frames.await("talk"));
        // Looks up the device side of the session behind the camera's av index; its talk stream
        // collects the encoded bytes the device received.
        SimDevice.Channel ch = AVAPIs.channel(camera.debugavIndex);
        // At one byte per G.711 sample, 800 bytes are 800 samples; the wait is capped at 5 s, like
        // the listen test.
        for (int i = 0; i < 50 && ch.talk.size() < 800; i++) {
            Thread.sleep(100);
        }
        // Talking is stopped before the bytes are copied, and the copy is still made under the
        // stream's lock in case a last write is under way.
        camera.stopSpeaking(0);
        assertEquals(0x8A, ch.talkCodec);
        byte[] received;
        synchronized (ch.talk) {
            received = ch.talk.toByteArray();
        }
        AudioDecoder decoder = new AudioDecoder();
        assertTrue(decoder.create(AudioConvert.AudioCodec.AUDIO_CODEC_G711A, 8000, AudioConvert.CHANNEL_FMT_MONO, AudioConvert.SAMPLE_FMT_16));
        // G.711 turns each 8-bit code into one 16-bit sample, so the PCM needs two bytes per
        // received byte.
        byte[] pcm = new byte[received.length * 2];
        decoder.decode(received, received.length, pcm);
        // The microphone source began at sample 0, so the decoded sound has to match the tone from
        // its start.
        assertTone(pcm, 800);
    }

    @Test
    public void monitorGetsTheFramesDecodedAndTakesTheSnapshot() throws Exception {
        addDecoder();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Monitor monitor = new Monitor(activity);
        monitor.setSurfaceTexture(new SurfaceTexture(0));
        monitor.attachCamera(camera, 0);
        // Unlike NewMediaCodecMonitor, this monitor needs only the surface texture set before
        // frames arrive.
        camera.startShow(0, true, true, false);
        byte[] first = decoded.poll(5, TimeUnit.SECONDS);
        assertNotNull(first);
        assertTrue(isSpsFirst(first));

        final CountDownLatch done = new CountDownLatch(1);
        // The countdown runs when the snapshot is finished, and the test waits on the latch for up
        // to five seconds.
        camera.SetCameraListener(done::countDown);
        File file = new File(activity.getFilesDir(), "snap.png");
        camera.setSnapshot(activity, 0, file.getPath());
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // A non-empty file shows that the snapshot was written, not only announced.
        assertTrue(file.length() > 0);
    }

    @Test
    public void recordingWritesTheFramesFromAnIFrame() throws Exception {
        camera.startShow(0, true, false, false);
        byte[] frame;
        // Skips ahead until a frame that does not start with an SPS, or until a five-second poll
        // comes back empty, so that recording starts in the middle of a group of pictures.
        while ((frame = frames.frames.poll(5, TimeUnit.SECONDS)) != null && isSpsFirst(frame)) {
        }
        File file = File.createTempFile("camera-media-test", ".mp4");
        assertTrue(camera.startRecording(file.getPath(), false, 0));
        // Clearing drops frames that arrived before recording began, so the next loop waits for a
        // key frame that came after startRecording.
        frames.frames.clear();
        while ((frame = frames.frames.poll(5, TimeUnit.SECONDS)) != null && !isSpsFirst(frame)) {
        }
        // Three more frames make sure the file gets several video records after the key frame.
        for (int i = 0; i < 3; i++) {
            assertNotNull(frames.frames.poll(5, TimeUnit.SECONDS));
        }
        camera.stopRecording();

        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            // The file opens with a 24-byte header, which begins with the four ASCII letters LRV1
            // followed by a codec byte.
            byte[] header = new byte[24];
            in.readFully(header);
            assertEquals("LRV1", new String(header, 0, 4, "US-ASCII"));
            assertEquals(1, header[4]); // AVC
            int videoRecords = 0;
            byte[] firstVideo = null;
            // Each record is a one-byte type, a little-endian 32-bit length (readInt reads
            // big-endian, hence reverseBytes), an eight-byte value that is skipped, and then
            // length bytes of data.
            while (in.getFilePointer() < in.length()) {
                int type = in.read();
                int length = Integer.reverseBytes(in.readInt());
                in.readLong();
                byte[] data = new byte[length];
                in.readFully(data);
                // The post-increment makes this true only for the first 'V' record, while it still
                // counts every video record.
                if (type == 'V' && videoRecords++ == 0) {
                    firstVideo = data;
                }
            }
            assertTrue(videoRecords >= 3);
            // Although recording began mid-group, the first stored video record has to start with
            // an SPS, so the recorder waits for a key frame before it writes video.
            assertTrue(isSpsFirst(firstVideo));
        } finally {
            in.close();
            file.delete();
        }
    }

    /** A touch event with a pointer at each x (y 100). */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        // The pointer ids are 0, 1 and so on, the down and event times are 0, the x and y
        // precision are 1, and the remaining fields are 0.
        return MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void monitorsClickOnATapBeforeACameraIsAttachedButNotOnACancelOrAPinch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Puts pointer index 1 into the action's index bits, so that ACTION_POINTER_DOWN | second
        // means a second finger coming down.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (View monitor : new View[] {new Monitor(activity), new NewMediaCodecMonitor(activity, null),
                new MediaCodecMonitor(activity, null), new MediaCodecMonitor_MPEG4(activity, null)}) {
            final int[] clicks = {0};
            ((IMonitor) monitor).SetOnMonitorClickListener(() -> clicks[0]++);
            View.OnTouchListener listener = (View.OnTouchListener) monitor;
            MotionEvent[] events = {touch(MotionEvent.ACTION_DOWN, 100), touch(MotionEvent.ACTION_UP, 100),
                    // a scrolling parent takes the gesture
                    touch(MotionEvent.ACTION_DOWN, 100), touch(MotionEvent.ACTION_CANCEL, 100),
                    // a pinch, the first finger still
                    touch(MotionEvent.ACTION_DOWN, 100), touch(MotionEvent.ACTION_POINTER_DOWN | second, 100, 300),
                    touch(MotionEvent.ACTION_MOVE, 100, 600), touch(MotionEvent.ACTION_POINTER_UP | second, 100, 600),
                    touch(MotionEvent.ACTION_UP, 100)};
            for (MotionEvent event : events) {
                listener.onTouch(monitor, event);
            }
            // Out of the three gestures, only the plain down/up tap may count as a click; the
            // class name in the message shows which monitor failed.
            assertEquals(monitor.getClass().getSimpleName(), 1, clicks[0]);
        }
    }

    @Test
    public void resetCodecReturnsWithoutADecoderAndAfterOneFailedToStart() throws Exception {
        // This AVC decoder throws whenever it is configured. No MPEG-4 decoder is registered in
        // this test, so the MPEG-4 monitor has none at all.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512, 512, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalArgumentException("unsupported format");
            }
        }));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IMonitor avc = new MediaCodecMonitor(activity, null);
        MediaCodecMonitor_MPEG4 mpeg4 = new MediaCodecMonitor_MPEG4(activity, null);
        // Each monitor is reset twice, which checks that a reset after a failed one also returns.
        for (IMonitor monitor : new IMonitor[] {avc, avc, mpeg4, mpeg4}) {
            // resetCodec runs on a daemon thread that is joined for at most 5 s, so a reset that
            // blocks fails the assertion and does not keep the JVM running.
            Thread reset = new Thread(monitor::resetCodec);
            reset.setDaemon(true);
            reset.start();
            reset.join(5000);
            assertFalse(reset.isAlive());
        }
        mpeg4.surfaceDestroyed(mpeg4.getHolder());
    }

    @Test
    public void aFrameTooLargeForTheCodecIsDroppedAndTheNextOneDecoded() throws Exception {
        for (String mime : new String[] {"video/avc", "video/mp4v-es"}) {
            // Input buffers of only 512 bytes, and each decode records just the size of its input.
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> decoded.add(new byte[in.remaining()])));
        }
        // The same key-frame info is used for every frame below, so only the payload size differs
        // between them.
        byte[] info = AVFrame.frameInfo(78, AVFrame.FLAG_IFRAME, 0, 0, 640, 480, 0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // MPEG-4 on a surface made anew, as when the app comes back from the background
        MediaCodecMonitor_MPEG4 mpeg4 = new MediaCodecMonitor_MPEG4(activity, null);
        SurfaceHolder holder = mpeg4.getHolder();
        mpeg4.surfaceChanged(holder, 0, 640, 480);
        mpeg4.surfaceDestroyed(holder);
        mpeg4.surfaceChanged(holder, 0, 640, 480);
        // The 600-byte frame does not fit the 512-byte input buffer; the first decode has to come
        // from the 100-byte frame that follows, which shows the large one was dropped and decoding
        // went on.
        MediaCodecMonitor_MPEG4.VideoFrameQueue.addLast(new AVFrame(1, (byte) 0, info, new byte[600], 600));
        MediaCodecMonitor_MPEG4.VideoFrameQueue.addLast(new AVFrame(2, (byte) 0, info, new byte[100], 100));
        assertEquals(100, decoded.poll(5, TimeUnit.SECONDS).length);
        mpeg4.surfaceDestroyed(holder);

        MediaCodecMonitor soft = new MediaCodecMonitor(activity, null);
        soft.attachCamera(camera, 0);
        // The frame queue belongs to the class, so it is emptied to leave only the frames given
        // below.
        soft.cleanFrameQueue();
        soft.surfaceChanged(soft.getHolder(), 0, 640, 480);
        // A frame is handed to the monitor through the listener method as the camera would deliver
        // it, before the two frames are queued directly.
        soft.receiveFrameDataForMediaCodec(camera, 0, new byte[600], 600, 1, info, true, 78);
        MediaCodecMonitor.VideoFrameQueue.addLast(new AVFrame(1, (byte) 0, info, new byte[600], 600));
        MediaCodecMonitor.VideoFrameQueue.addLast(new AVFrame(2, (byte) 0, info, new byte[100], 100));
        assertEquals(100, decoded.poll(5, TimeUnit.SECONDS).length);
        soft.surfaceDestroyed(soft.getHolder());

        NewMediaCodecMonitor hard = new NewMediaCodecMonitor(activity, null);
        hard.setSurfaceTexture(new SurfaceTexture(0));
        hard.getSurfaceTextureListener().onSurfaceTextureAvailable(hard.getSurfaceTexture(), 640, 480);
        hard.attachCamera(camera, 0);
        // This monitor takes frames only through the listener call, which gets frame numbers 1 and
        // 2 and the same 600/100-byte sizes.
        hard.receiveFrameDataForMediaCodec(camera, 0, new byte[600], 600, 1, info, true, 78);
        hard.receiveFrameDataForMediaCodec(camera, 0, new byte[100], 100, 2, info, true, 78);
        assertEquals(100, decoded.poll(5, TimeUnit.SECONDS).length);
        hard.deattachCamera();
    }
}
