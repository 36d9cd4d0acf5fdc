/*
 * Builds the channel-picker popup from a caller's LinearLayout, adding one tappable text row per
 * channel, and keeps a static reference to it. Building a new popup first dismisses and drops the
 * old one, so at most one is tracked. A tap passes the zero-based channel number to btnChangeCh;
 * nothing here calls the listener's other methods.
 */
package com.tutk.kalay;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashMap;

/**
 * The channel picker of the DVR live view: one row per channel in the given LinearLayout, the
 * current one highlighted. A pick dismisses the popup and calls btnChangeCh with the channel
 * number. Only one popup is kept; clearWindow() dismisses it.
 */
public class Custom_popupWindow {

    /**
     * The last popup built; clearWindow nulls it whether or not it was showing.
     */
    private static PopupWindow popupWindow = null;

    /**
     * mode 2 is the channel list, the only mode the app opens.
     */
    public static PopupWindow menuPopupWindowNewInstance(Context ctx, LinearLayout content,
                                                         final OnPopupWindowClickListener l, int mode,
                                                         int itemCount, int current) {
        clearWindow();
        // Focusable, so it takes key and touch input while shown.
        final PopupWindow window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(0xCC000000));
        window.setOutsideTouchable(true);
        // 12 dp in pixels. At density 2.0, rows get 24 px top and bottom and 48 px left and right.
        int padding = (int) (12 * ctx.getResources().getDisplayMetrics().density);
        for (int i = 0; i < itemCount; i++) {
            // Copied into a final local so each row's click keeps its own index.
            final int channel = i;
            TextView item = new TextView(ctx);
            // Labels are 1-based: channel 0 shows CH1, and the row whose index equals current is
            // highlighted.
            item.setText("CH" + (i + 1));
            item.setTextSize(16);
            item.setPadding(padding * 2, padding, padding * 2, padding);
            item.setTextColor(ctx.getResources().getColor(
                    i == current ? R.color.bg_hightlight : R.color.white));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    window.dismiss();
                    // With a null listener, a tap still closes the popup.
                    if (l != null) {
                        l.btnChangeCh(channel);
                    }
                }
            });
            content.addView(item);
        }
        popupWindow = window;
        return window;
    }

    public static void clearWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow = null;
    }

    public interface OnPopupWindowClickListener {
        void btnChangeCh(int channelIndex);

        void btnAddMonitor(HashMap<Integer, Boolean> items, int index);

        void btnPhoto(int p);
    }
}
