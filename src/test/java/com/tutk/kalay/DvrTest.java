package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.kalay.camera.MyCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The DVR from the app's start: the channel grid, its empty slots, and the DVR live view. */
@RunWith(RobolectricTestRunner.class)
public class DvrTest {

    static final String DVR = "SIMDVR0000000000003C";

    @Before
    public void setUp() {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.addDevice("Shop", DVR, "", "", "admin", "dvr123456", 3, 0, 2);
        String[] names = {"Door", "Yard", "Garage", "Hall"};
        for (int i = 0; i < names.length; i++) {
            db.addChannel(DVR, names[i], i, i < 2 ? i : -1);
        }
    }

    @After
    public void tearDown() {
        for (MyCamera camera : InitCamActivity.CameraList) {
            camera.disconnect();
        }
        Camera.uninit();
    }

    static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Home screen, a tap on the DVR tile: the channel grid. */
    static ActivityController<ChannelViewActivity> openGrid() {
        NewMultiViewActivity home = AppStart.start();
        View tile = home.findViewById(R.id.item_image);
        long now = SystemClock.uptimeMillis();
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        tile.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ChannelViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChannelViewActivity.class, intent).setup();
    }

    static Fragment page(Activity grid) {
        ViewPager pager = (ViewPager) grid.findViewById(R.id.vpChannelPager);
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    static void assertPlays(Activity grid, int... slots) throws Exception {
        final View page = page(grid).getView();
        final int[] images = {R.id.image_0, R.id.image_1, R.id.image_2, R.id.image_3};
        for (final int slot : slots) {
            idleUntil(() -> page.findViewById(images[slot]).getVisibility() == View.GONE);
            assertEquals(View.GONE, page.findViewById(images[slot]).getVisibility());
        }
    }

    @Test
    public void gridPlaysThePlacedChannelsAndATileOpensItsLiveView() throws Exception {
        ActivityController<ChannelViewActivity> controller = openGrid();
        ChannelViewActivity grid = controller.get();
        assertPlays(grid, 0, 1);
        View page = page(grid).getView();
        assertEquals("Yard", ((TextView) page.findViewById(R.id.channel_name1)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.mv_monitor_2).getVisibility());

        page.findViewById(R.id.mv_monitor_1).performClick();
        Intent intent = shadowOf(grid).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("camera_channel", -1));
        controller.pause();
        final DvrLiveViewActivity live = Robolectric.buildActivity(DvrLiveViewActivity.class, intent).setup().get();
        idleUntil(() -> live.findViewById(R.id.button_snapshot).isEnabled());
        assertTrue(live.findViewById(R.id.button_snapshot).isEnabled());
        assertEquals("Yard", ((TextView) live.findViewById(R.id.bar_text)).getText().toString());

        live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(live.isFinishing());
        shadowOf(grid).receiveResult(intent, shadowOf(live).getResultCode(), null);
        controller.resume();
        assertPlays(grid, 0, 1);
    }
}
