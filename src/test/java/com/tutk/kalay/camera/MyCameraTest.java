/*
 * Drives MyCamera against devices reached through the IOTC layer and records every status and IO
 * reply in a CameraTest.Recorder. Each test opens a camera, sends one command and waits on the
 * recorder for the event it expects.
 */
package com.tutk.kalay.camera;

import static org.junit.Assert.assertEquals;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraTest;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.CameraAllChannel;
import com.tutk.kalay.ChannelInfo;
import com.tutk.kalay.InitCamActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** MyCamera's requests against the simulated devices of stubs/devices.properties. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MyCameraTest {

    private MyCamera camera;
    private final CameraTest.Recorder recorder = new CameraTest.Recorder();

    /**
     * Connects, starts channel 0 as admin and returns only once the recorder has seen c0:2, the
     * status the later commands rely on.
     */
    private void open(String uid, String password) throws InterruptedException {
        camera = new MyCamera("cam", uid, "admin", password);
        camera.registerIOTCListener(recorder);
        camera.connect(uid);
        camera.start(0, "admin", password);
        assertEquals("c0:2", recorder.await("c0:2"));
    }

    @After
    public void tearDown() {
        camera.disconnect();
        Camera.uninit();
        // AllChannelArrayList is static, so it is emptied here; otherwise an entry from one test
        // would be element 0 in the next.
        InitCamActivity.AllChannelArrayList.clear();
    }

    @Test
    public void newPasswordIsNeededAfterChange() throws Exception {
        open("SIMCAM0000000000001A", "camera123");
        camera.commandSetPasswordWithOld("camera123", "changed99");
        assertEquals("io819", recorder.await("io"));
        // The reply taken next from recorder.replies must decode to 0 through
        // Packet.byteArrayToInt_Little.
        assertEquals(0, Packet.byteArrayToInt_Little(recorder.replies.take()));
        camera.disconnect();
        camera.connect(camera.getUID());
        // A fresh session with the old password must now end in c0:5, and one with the new
        // password in c0:2.
        camera.start(0, "admin", "camera123");
        assertEquals("c0:5", recorder.await("c0:5"));
        camera.start(0, "admin", "changed99");
        assertEquals("c0:2", recorder.await("c0:2"));
    }

    @Test
    public void supportStreamReplyFillsChannelList() throws Exception {
        // The test expects the reply to fill this entry, which it reads back as element 0, so the
        // entry must exist before the command.
        InitCamActivity.AllChannelArrayList.add(new CameraAllChannel("SIMDVR0000000000003C"));
        open("SIMDVR0000000000003C", "dvr123456");
        camera.commandGetSupportStremReq();
        assertEquals("io809", recorder.await("io"));
        List<ChannelInfo> channels = InitCamActivity.AllChannelArrayList.get(0).mChannelInfoList;
        assertEquals(4, channels.size());
        assertEquals(2, channels.get(2).getChannelIndex());
        assertEquals("Garage", channels.get(2).getChannelName());
    }
}
