/*
 * Builds VoiceLineView from attribute sets and in code. It checks that line mode creates wavePaths
 * and bar mode leaves them null, and that a line view can measure, lay out, take a volume and draw
 * without throwing.
 */
package com.tutk.kalay.xunfei;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tutk.kalay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceLineViewTest {

    @Test
    public void readsItsAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VoiceLineView bar = new VoiceLineView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.viewMode, "bar").build());
        assertNull(bar.wavePaths);

        VoiceLineView line = new VoiceLineView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.viewMode, "line").addAttribute(R.attr.step, "3")
                .addAttribute(R.attr.lineColor, "#ff0000").build());
        assertNotNull(line.wavePaths);
        // Measured and laid out at exactly 200 by 60 so drawing has a size; the test passes if
        // drawing at volume 80 throws nothing.
        line.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        line.layout(0, 0, 200, 60);
        line.setVolume(80);
        line.draw(new Canvas(Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888)));

        // made in code: the default line mode with its wave paths
        VoiceLineView plain = new VoiceLineView(activity);
        // This view is only laid out, not measured, before it draws.
        plain.layout(0, 0, 200, 60);
        plain.draw(new Canvas(Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888)));
    }
}
