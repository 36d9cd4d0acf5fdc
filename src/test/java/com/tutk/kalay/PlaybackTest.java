/*
 * Drives the app under Robolectric from a stored device through the home tile, live view and event
 * list into PlaybackActivity, then checks playback against the simulated camera. openEventList and
 * play leave the event list, the playback intent, the controller and the activity in shared
 * fields; tests read them, and tearDown uses them to destroy playback before AppStart.stop. Played
 * time is read from the seek text through second(), not from internal state. Because the device
 * answers and sends frames in its own time, the tests wait on conditions instead of checking right
 * after a click. showOnScreen supplies the surface and H.264 decoder that Robolectric lacks.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.NewMediaCodecMonitor;
import com.tutk.IOTC.SimDevice;
import com.tutk.kalay.camera.MyCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * From the home tile through live view and its event list into playback of the simulated camera's
 * recorded events (SIMCAM…1A: motion 60 s, I/O alarm 30 s, motion 45 s).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {

    /**
     * The event list from openEventList; play reads from it the playback intent it started.
     */
    private EventListActivity list;
    /**
     * Kept so tests can check its extras and can hand it back to the list as the request in
     * receiveResult.
     */
    private Intent playbackIntent;
    /**
     * Stays null until play or a test builds playback, and tearDown skips destroying when it is
     * null.
     */
    private ActivityController<PlaybackActivity> controller;
    private PlaybackActivity playback;

    @After
    public void tearDown() {
        // Skips a playback the test has already destroyed, as leavingHandsTheSnapshotBackToTheList
        // does.
        if (controller != null && !playback.isDestroyed()) {
            controller.pause().stop().destroy(); // leaves playback as the app does: its channel's threads end
        }
        // Runs only after playback is destroyed, so the app is stopped with no playback screen
        // left open.
        AppStart.stop();
    }

    /** Home tile, live view, its event-list button; the list once it holds the camera's 3 events. */
    private ListView openEventList() throws Exception {
        // Stores one device with the camera's UID and password before the app starts, so the home
        // screen's first tile is this camera.
        new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Front", HomeScreenTest.CAM, "", "", "admin", "camera123", 3, 0, 0);
        NewMultiViewActivity home = AppStart.start();
        HomeScreenTest.tap(HomeScreenTest.tile(home, 0).findViewById(R.id.item_image));
        // Robolectric records started activities without launching them, so live view is built by
        // hand from the intent the tile tap started.
        ActivityController<LiveViewActivity> live = Robolectric.buildActivity(LiveViewActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        live.get().findViewById(R.id.btn_eventlist).performClick();
        // The event list is started for a result, so its intent is taken from live view's recorded
        // starts for result.
        list = Robolectric.buildActivity(EventListActivity.class, shadowOf(live.get()).getNextStartedActivityForResult().intent).setup().get();
        // Live view is paused and stopped because the list now covers it.
        live.pause().stop();
        final ListView events = (ListView) list.findViewById(R.id.lstEventList);
        // The list fills only after the device answers; 3 is the number of recorded events on the
        // simulated camera.
        AppStart.waitFor(() -> events.getAdapter().getCount() == 3);
        return events;
    }

    /** Picks an event and waits until the channel the device granted plays it. */
    private void play(ListView events, int position) throws Exception {
        // A null view is passed, with the position used as the row id too.
        events.performItemClick(null, position, position);
        playbackIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(PlaybackActivity.class, playbackIntent).setup();
        playback = controller.get();
        // second() returns -1 until the text parses and 0 at the very start, so playback counts as
        // running once a played second above 0 is shown.
        AppStart.waitFor(() -> second() > 0);
    }

    /** The played second shown as "HH:MM:SS/HH:MM:SS". */
    private int second() {
        // Splitting "00:01:05/00:00:30" on ':' and '/' gives six parts; only the first three, the
        // played time, are used: 0*3600 + 1*60 + 5 = 65.
        String[] t = ((TextView) playback.findViewById(R.id.text_seek)).getText().toString().split("[:/]");
        // Text with fewer than three parts, such as an empty field before playback starts, gives
        // -1.
        return t.length < 3 ? -1 : Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    private void seekTo(int second) {
        SeekBar bar = (SeekBar) playback.findViewById(R.id.seek_progress);
        // The listener is told about start and stop of tracking around setProgress, as a drag
        // would do, so the activity handles a finished seek; progress is in seconds.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(second);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // Runs the main-looper tasks due within 500 ms so the seek is handled before the test goes
        // on.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The screen's video surface and an H.264 decoder (Robolectric has neither by itself). */
    private NewMediaCodecMonitor showOnScreen() {
        // The fake decoder has 64 KiB input and output buffers, and its codec marks each input
        // buffer fully read by moving its position to the limit.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> in.position(in.limit())));
        NewMediaCodecMonitor monitor = (NewMediaCodecMonitor) playback.findViewById(R.id.hardMonitor);
        // Robolectric never makes the surface available by itself, so the monitor gets a
        // SurfaceTexture and its listener is told it is ready at 640x480.
        monitor.setSurfaceTexture(new SurfaceTexture(0));
        monitor.getSurfaceTextureListener().onSurfaceTextureAvailable(monitor.getSurfaceTexture(), 640, 480);
        return monitor;
    }

    @Test
    public void eventListShowsTimeAndTypeAndAPickOpensPlayback() throws Exception {
        ListView events = openEventList();
        View row = events.getAdapter().getView(1, null, events);
        // Row 1 is the second recorded event, the I/O alarm.
        assertEquals(list.getString(R.string.evttype_io_alarm), ((TextView) row.findViewById(R.id.txtEventItemType)).getText().toString());
        assertEquals("2024/01/05 12:00:00", ((TextView) row.findViewById(R.id.txtEventItemTime)).getText().toString());
        play(events, 1);
        // The intent carries the picked event's type and its time as STimeDay bytes, which decode
        // to the same local time the row shows.
        assertEquals(3, playbackIntent.getIntExtra("event_type", -1));
        assertEquals("2024/01/05 12:00:00", new AVIOCTRLDEFs.STimeDay(playbackIntent.getByteArrayExtra("event_time2")).getLocalTime());
    }

    @Test
    public void playbackRunsOnTheGrantedChannelWithTheRecordLength() throws Exception {
        play(openEventList(), 1);
        assertEquals(View.VISIBLE, playback.findViewById(R.id.layout_seek_progress).getVisibility());
        // The bar's max is the record length in seconds: 30 for the I/O alarm event.
        assertEquals(30, ((SeekBar) playback.findViewById(R.id.seek_progress)).getMax());
        assertTrue(((TextView) playback.findViewById(R.id.text_seek)).getText().toString().endsWith("/00:00:30"));
    }

    @Test
    public void playbackOpensForACameraNoLongerListedAndPlaysOpenedInLandscape() throws Exception {
        // Row 0 is picked here only to get a playback intent; its playback is built below.
        openEventList().performItemClick(null, 0, 0);
        playbackIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        // This playback targets a UUID ("gone") that no listed device has; it only has to get
        // through setup, and since it is not kept in controller, tearDown leaves it alone.
        Robolectric.buildActivity(PlaybackActivity.class, new Intent(playbackIntent).putExtra("dev_uuid", "gone")).setup();
        // the landscape layout has no play button or seek bar
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Built after the rotation, so this playback opens in landscape.
        controller = Robolectric.buildActivity(PlaybackActivity.class, playbackIntent).setup();
        playback = controller.get();
        final int[] frames = {0};
        // Frames are counted on the first camera's video listener; more than 30 show that the
        // landscape playback runs.
        InitCamActivity.CameraList.get(0).registerVideoDataListeners((c, ch, d, i, ts, b) -> frames[0]++);
        AppStart.waitFor(() -> frames[0] > 30);
        // Drains the main looper so UI work queued by those frames runs before teardown.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pauseHoldsThePlaybackAndResumeGoesOn() throws Exception {
        play(openEventList(), 0);
        final View button = playback.findViewById(R.id.btn_playpause);
        // Holds the wall-clock time of the newest frame, starting at now.
        final long[] lastFrame = {System.currentTimeMillis()};
        InitCamActivity.CameraList.get(0).registerVideoDataListeners((c, ch, d, i, ts, b) -> lastFrame[0] = System.currentTimeMillis());
        button.performClick();
        // The button is enabled again once the pause has been handled.
        AppStart.waitFor(button::isEnabled);
        // the frames already on their way when the device paused
        AppStart.waitFor(() -> System.currentTimeMillis() - lastFrame[0] > 500);
        ShadowLooper.idleMainLooper();
        // Once no frame has come for 500 ms and the looper is drained, the shown second is taken
        // as the paused position.
        final int paused = second();
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        // After 1.5 s more, the shown time must not have moved.
        assertEquals(paused, second());
        button.performClick();
        // The second click resumes, so the time must pass the paused second.
        AppStart.waitFor(() -> second() > paused);
    }

    @Test
    public void seekWithTheBarMovesThePlayback() throws Exception {
        play(openEventList(), 0);
        // Event 0 is the 60 s motion record, so second 40 lies inside it.
        seekTo(40);
        AppStart.waitFor(() -> second() >= 40);
        // The upper bound 45 leaves about 5 s of play between the seek and this check.
        assertTrue(second() >= 40 && second() < 45);
        // The bar's progress follows the played second.
        assertEquals(second(), ((SeekBar) playback.findViewById(R.id.seek_progress)).getProgress());
    }

    @Test
    public void theEndOfTheRecordStopsAndPlayStartsItAgain() throws Exception {
        play(openEventList(), 1);
        // Event 1 lasts 30 s, so a seek to 28 leaves about 2 s before the device reaches the end.
        seekTo(28);
        // the device's END, and a few frame times after it, before the screen takes them in
        Map<?, ?> playing = ReflectionHelpers.getField(SimDevice.find(HomeScreenTest.CAM), "playbacks");
        while (!playing.isEmpty()) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        final String end = playback.getString(R.string.tips_play_record_end);
        AppStart.waitFor(() -> ShadowToast.showedToast(end));
        // the answer to the STOP that END makes
        AppStart.waitFor(() -> ReflectionHelpers.getField(playback, "mediaState").equals(ReflectionHelpers.getStaticField(PlaybackActivity.class, "STATE_STOP")));
        // no frame comes after END, so the time shown stays within the record
        assertTrue(second() <= 30);
        // Play after the stop starts the record again, so the time drops below 5.
        playback.findViewById(R.id.btn_playpause).performClick();
        AppStart.waitFor(() -> second() < 5);
    }

    @Test
    public void leavingHandsTheSnapshotBackToTheList() throws Exception {
        ListView events = openEventList();
        play(events, 1);
        // With a decoder and a surface in place, a video width above 0 shows that frames reached
        // the monitor, so there is a picture to return.
        final NewMediaCodecMonitor monitor = showOnScreen();
        AppStart.waitFor(() -> monitor.getVideoWidth() > 0);
        // The back key goes through onKeyDown before the activity is destroyed, and the result it
        // set is RESULT_OK.
        playback.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.pause().stop().destroy();
        assertEquals(Activity.RESULT_OK, shadowOf(playback).getResultCode());
        // The result is delivered to the list as if playback had returned to it, after which row 1
        // shows a snapshot image.
        shadowOf(list).receiveResult(playbackIntent, Activity.RESULT_OK, shadowOf(playback).getResultIntent());
        View row = events.getAdapter().getView(1, null, events);
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgEventItemSnapshot).getVisibility());
    }

    @Test
    public void lostConnectionIsReported() throws Exception {
        play(openEventList(), 0);
        // Closing the camera's IOTC session under its session id ends the connection while
        // playback runs.
        IOTCAPIs.IOTC_Session_Close(InitCamActivity.CameraList.get(0).getMSID());
        final String lost = playback.getString(R.string.connstus_disconnect);
        AppStart.waitFor(() -> ShadowToast.showedToast(lost));
    }

    @Test
    public void aDecoderTooSmallForTheVideoRestartsTheShow() throws Exception {
        // Registers a codec named "video/avc" whose only format is 640x480 with surface colour, so
        // the decoder check sees a limit below the stream's size.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("video/avc").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/avc", 640, 480))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        play(openEventList(), 0);
        final NewMediaCodecMonitor first = showOnScreen();
        // Each round advances the main looper by 100 ms; a new hardMonitor view in place of the
        // first means the show was restarted.
        AppStart.waitFor(() -> { // the 1080x720 stream is over the decoder's 640x480
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return playback.findViewById(R.id.hardMonitor) != first;
        });
        final int restarted = second();
        // Playback must go on after the restart.
        AppStart.waitFor(() -> second() > restarted);
    }
}
