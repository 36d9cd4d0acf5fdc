/*
 * Checks the Camera session and channel lifecycle, queued IO control requests and LAN search
 * against the simulated devices. Recorder turns each callback into a short string in a blocking
 * queue and keeps IO control payloads in a second queue, so a test can wait for an event and then
 * read its data. Callbacks arrive on Camera's own threads, so tests always wait with five-second
 * polls. tearDown disconnects and calls the class-wide uninit after every test, so no session
 * carries over.
 */
package com.tutk.IOTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Camera against the simulated devices of stubs/devices.properties. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CameraTest {

    /**
     * The 20-character UID of the simulated camera, which the LAN search lists first and the other
     * test classes reuse.
     */
    static final String CAM = "SIMCAM0000000000001A";

    /** Records callbacks as strings: "s<code>", "c<ch>:<code>", "io<type>". */
    public static class Recorder implements IRegisterIOTCListener {
        /**
         * Filled by the callbacks on Camera's threads and drained by next and await in the order
         * things happened.
         */
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
        /**
         * Every "io" event adds exactly one payload here, so the n-th "io" event read goes with
         * the n-th reply taken.
         */
        public final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();

        public String next() throws InterruptedException {
            // Returns null when nothing arrives within five seconds.
            return events.poll(5, TimeUnit.SECONDS);
        }

        /** Waits for the first event starting with prefix and returns it. */
        public String await(String prefix) throws InterruptedException {
            String e;
            // Events before the match are thrown away, so a later await cannot see them.
            while ((e = next()) != null && !e.startsWith(prefix)) {
            }
            return e;
        }

        /**
         * Callbacks with no event stay empty; subclasses override the ones they need.
         */
        public void receiveFrameData(Camera c, int ch, int w, int h, boolean f) {}
        public void receiveFrameDataForMediaCodec(Camera c, int ch, byte[] b, int s, int n, byte[] i, boolean f, int id) {}
        public void receiveFrameInfo(Camera c, int ch, long b, int r, int o, int n, int i) {}
        public void receiveSessionInfo(Camera c, int code) { events.add("s" + code); }
        public void receiveChannelInfo(Camera c, int ch, int code) { events.add("c" + ch + ":" + code); }
        public void receiveIOCtrlData(Camera c, int ch, int type, byte[] data) { events.add("io" + type); replies.add(data); }
        public void retStartChannel(Camera c, int ch, int r) {}
        public void retStartListen(Camera c, int ch, Boolean ok) {}
        public void debugSessionInfo(Camera c, int code) {}
        public void debugChannelInfo(Camera c, int ch, int code) {}
        public void debugIOCtrlData(Camera c, int ch, int t, int r, byte[] d) {}
    }

    private final Camera camera = new Camera();
    private final Recorder recorder = new Recorder();

    @After
    public void tearDown() {
        camera.disconnect();
        Camera.uninit();
    }

    @Test
    public void connectAndStartOpenSessionAndChannel() throws Exception {
        camera.registerIOTCListener(recorder);
        camera.connect(CAM);
        camera.start(0, "admin", "camera123");
        // Code 2 comes with the connected state that is asserted below, first for the session and
        // then for channel 0.
        assertEquals("s2", recorder.await("s2"));
        assertEquals("c0:2", recorder.await("c0:2"));
        assertTrue(camera.isSessionConnected());
        assertTrue(camera.isChannelConnected(0));

        // stop closes only the channel; the session remains until disconnect.
        camera.stop(0);
        assertFalse(camera.isChannelConnected(0));
        camera.disconnect();
        assertFalse(camera.isSessionConnected());
    }

    @Test
    public void wrongPasswordGives5() throws Exception {
        camera.registerIOTCListener(recorder);
        camera.connect(CAM);
        camera.start(0, "admin", "nope");
        // Here code 5 is the channel's answer to a wrong password, and the channel stays closed.
        assertEquals("c0:5", recorder.await("c0:5"));
        assertFalse(camera.isChannelConnected(0));
    }

    @Test
    public void unknownUidGives4() throws Exception {
        camera.registerIOTCListener(recorder);
        camera.connect("NOSUCHDEVICE00000000");
        // An unknown UID ends the session attempt with code 4.
        assertEquals("s4", recorder.await("s4"));
        assertFalse(camera.isSessionConnected());
    }

    @Test
    public void requestsQueuedBeforeConnectReachDeviceAndSetChangesGet() throws Exception {
        camera.registerIOTCListener(recorder);
        // Both requests are made before any connection; they are kept and sent in order once
        // channel 0 starts.
        camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte) 5));
        camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlChannelReq.parseContent(0));
        camera.connect(CAM);
        camera.start(0, "admin", "camera123");
        assertEquals("io801", recorder.await("io"));
        // The set reply starts with a little-endian int that is 0 here.
        assertEquals(0, Packet.byteArrayToInt_Little(recorder.replies.take(), 0));
        assertEquals("io803", recorder.await("io"));
        // Byte 4 of the get reply holds the 5 set just before, so the set was applied before the
        // get ran.
        assertEquals(5, recorder.replies.take()[4]);
    }

    @Test
    public void listenerRegisteredTwiceIsCalledOnce() throws Exception {
        camera.registerIOTCListener(recorder);
        // The second registration of the same listener has to be ignored, or every event below
        // would be counted twice.
        camera.registerIOTCListener(recorder);
        camera.connect(CAM);
        camera.start(0, "admin", "camera123");
        camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlChannelReq.parseContent(0));
        camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, new byte[4]);
        List<String> seen = new ArrayList<String>();
        String e;
        // Collects everything up to the reply to the device-info request; that request was sent
        // last, so the earlier events have arrived by then.
        while ((e = recorder.next()) != null && !e.equals("io817")) {
            seen.add(e);
        }
        assertEquals("io817", e);
        assertEquals(1, java.util.Collections.frequency(seen, "s2"));
        assertEquals(1, java.util.Collections.frequency(seen, "c0:2"));
        assertEquals(1, java.util.Collections.frequency(seen, "io803"));
    }

    @Test
    public void searchLanListsConfiguredDevices() {
        st_LanSearchInfo[] found = Camera.SearchLAN();
        assertEquals(5, found.length);
        assertEquals(CAM, new String(found[0].UID).trim());
        // trim also removes the NUL padding of the fixed-size byte fields, since it strips every
        // character at or below a space.
        assertTrue(new String(found[0].IP).trim().startsWith("127.0.0."));
    }
}
