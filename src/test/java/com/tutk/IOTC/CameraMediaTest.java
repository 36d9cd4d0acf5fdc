package com.tutk.IOTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;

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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Video, listen, talk, snapshot and recording of Camera against the simulated camera SIMCAM…1A. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CameraMediaTest {

    /** Keeps the frames, listen and talk results. */
    static class Frames extends CameraTest.Recorder {
        final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();

        @Override
        public void receiveFrameDataForMediaCodec(Camera c, int ch, byte[] b, int s, int n, byte[] i, boolean f, int id) {
            assertEquals(s, b.length);
            frames.add(b);
        }

        @Override
        public void retStartListen(Camera c, int ch, Boolean ok) { events.add("listen" + ok); }

        @Override
        public void retStartChannel(Camera c, int ch, int r) { events.add("talk" + (r >= 0)); }
    }

    private final Camera camera = new Camera();
    private final Frames frames = new Frames();

    @Before
    public void setUp() throws Exception {
        camera.registerIOTCListener(frames);
        camera.connect(CameraTest.CAM);
        camera.start(0, "admin", "camera123");
        assertEquals("c0:2", frames.await("c0:2"));
    }

    @After
    public void tearDown() {
        camera.stopShow(0);
        camera.stopListening(0);
        camera.stopSpeaking(0);
        camera.disconnect();
        Camera.uninit();
    }

    private static boolean isSpsFirst(byte[] au) {
        return au.length > 5 && au[0] == 0 && au[1] == 0 && au[2] == 0 && au[3] == 1 && (au[4] & 0x1F) == 7;
    }

    /** Compares 16-bit samples with the device's 440 Hz tone (G.711 keeps them within a few %). */
    private static void assertTone(byte[] pcm, int samples) {
        byte[] tone = SimMedia.tone(0, samples);
        for (int i = 0; i < samples; i++) {
            int got = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            int want = (short) ((tone[2 * i] & 0xFF) | (tone[2 * i + 1] << 8));
            assertTrue("sample " + i + ": " + got + " vs " + want, Math.abs(got - want) <= 300);
        }
    }

    private final LinkedBlockingQueue<byte[]> decoded = new LinkedBlockingQueue<byte[]>();

    /** An H.264 decoder that keeps what it is given. */
    private void addDecoder() {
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
        monitor.getSurfaceTextureListener().onSurfaceTextureAvailable(monitor.getSurfaceTexture(), 640, 480);
        monitor.attachCamera(camera, 0);

        camera.startShow(0, true, false, false);
        assertNotNull(frames.frames.poll(5, TimeUnit.SECONDS));
        assertEquals(78, camera.getVideoCodecId(0));
        byte[] first = decoded.poll(5, TimeUnit.SECONDS);
        assertNotNull(first);
        assertTrue(isSpsFirst(first));
        monitor.deattachCamera();
    }

    @Test
    public void listeningPlaysTheDevicesG711SoundAsPcm() throws Exception {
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
            for (int i = 0; i < 50 && played.size() < 1600; i++) {
                Thread.sleep(100);
            }
            synchronized (played) {
                assertTone(played.toByteArray(), 800);
            }
            assertEquals(0x8A, camera.getAudioInputCodecId(0));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(sink);
        }
    }

    @Test
    public void talkingSendsTheMicrophoneEncodedToTheDevice() throws Exception {
        final long[] sample = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                byte[] tone = SimMedia.tone(sample[0], size / 2);
                System.arraycopy(tone, 0, data, offset, tone.length);
                sample[0] += size / 2;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return tone.length;
            }
        });
        camera.setAudioInputCodecId(0, 0x8A);
        camera.startSpeaking(0);
        assertEquals("talktrue", frames.await("talk"));
        SimDevice.Channel ch = AVAPIs.channel(camera.debugavIndex);
        for (int i = 0; i < 50 && ch.talk.size() < 800; i++) {
            Thread.sleep(100);
        }
        camera.stopSpeaking(0);
        assertEquals(0x8A, ch.talkCodec);
        byte[] received;
        synchronized (ch.talk) {
            received = ch.talk.toByteArray();
        }
        AudioDecoder decoder = new AudioDecoder();
        assertTrue(decoder.create(AudioConvert.AudioCodec.AUDIO_CODEC_G711A, 8000, AudioConvert.CHANNEL_FMT_MONO, AudioConvert.SAMPLE_FMT_16));
        byte[] pcm = new byte[received.length * 2];
        decoder.decode(received, received.length, pcm);
        assertTone(pcm, 800);
    }

    @Test
    public void monitorGetsTheFramesDecodedAndTakesTheSnapshot() throws Exception {
        addDecoder();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Monitor monitor = new Monitor(activity);
        monitor.setSurfaceTexture(new SurfaceTexture(0));
        monitor.attachCamera(camera, 0);
        camera.startShow(0, true, true, false);
        byte[] first = decoded.poll(5, TimeUnit.SECONDS);
        assertNotNull(first);
        assertTrue(isSpsFirst(first));

        final CountDownLatch done = new CountDownLatch(1);
        camera.SetCameraListener(done::countDown);
        File file = new File(activity.getFilesDir(), "snap.png");
        camera.setSnapshot(activity, 0, file.getPath());
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(file.length() > 0);
    }

    @Test
    public void recordingWritesTheFramesFromAnIFrame() throws Exception {
        camera.startShow(0, true, false, false);
        byte[] frame;
        while ((frame = frames.frames.poll(5, TimeUnit.SECONDS)) != null && isSpsFirst(frame)) {
        }
        File file = File.createTempFile("camera-media-test", ".mp4");
        assertTrue(camera.startRecording(file.getPath(), false, 0));
        frames.frames.clear();
        while ((frame = frames.frames.poll(5, TimeUnit.SECONDS)) != null && !isSpsFirst(frame)) {
        }
        for (int i = 0; i < 3; i++) {
            assertNotNull(frames.frames.poll(5, TimeUnit.SECONDS));
        }
        camera.stopRecording();

        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            byte[] header = new byte[24];
            in.readFully(header);
            assertEquals("LRV1", new String(header, 0, 4, "US-ASCII"));
            assertEquals(1, header[4]); // AVC
            int videoRecords = 0;
            byte[] firstVideo = null;
            while (in.getFilePointer() < in.length()) {
                int type = in.read();
                int length = Integer.reverseBytes(in.readInt());
                in.readLong();
                byte[] data = new byte[length];
                in.readFully(data);
                if (type == 'V' && videoRecords++ == 0) {
                    firstVideo = data;
                }
            }
            assertTrue(videoRecords >= 3);
            assertTrue(isSpsFirst(firstVideo));
        } finally {
            in.close();
            file.delete();
        }
    }
}
