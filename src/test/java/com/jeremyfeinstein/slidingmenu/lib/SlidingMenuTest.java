package com.jeremyfeinstein.slidingmenu.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tutk.kalay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest {

    @Test
    public void toggleShowsAndHidesTheMenuBehindTheContent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView page = new TextView(activity);
        activity.setContentView(page);
        SlidingMenu menu = new SlidingMenu(activity);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset_left);
        menu.setMode(0);
        menu.setMenu(R.layout.select_devicetype_dialog);
        menu.attachToActivity(activity, 0);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View menuView = activity.findViewById(R.id.btn_devicetype_ipc);
        assertEquals(View.INVISIBLE, ((View) menuView.getParent()).getVisibility());

        menu.toggle(false);
        assertTrue(menu.isMenuShowing());
        assertEquals(View.VISIBLE, ((View) menuView.getParent()).getVisibility());
        assertTrue(menu.getChildAt(1).getTranslationX() > 0);

        menu.toggle();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(menu.isMenuShowing());
        assertEquals(View.INVISIBLE, ((View) menuView.getParent()).getVisibility());
    }
}
