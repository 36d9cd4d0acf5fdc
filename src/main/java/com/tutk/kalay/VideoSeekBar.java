/*
 * Adds a lazily built popup bubble to SeekBar. The first showSeekDialog builds a
 * white-on-translucent-black TextView inside a non-focusable PopupWindow, and later calls reuse
 * both. Each call measures the new text and centres the bubble over the thumb position worked out
 * from progress. It then either moves the showing popup or opens it.
 */
package com.tutk.kalay;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The playback seek bar. While the user drags, showSeekDialog shows a small bubble with the
 * time above the thumb; hideSeekDialog removes it.
 */
public class VideoSeekBar extends SeekBar {

    private PopupWindow seekDialog = null;
    private TextView seekText = null;

    public VideoSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showSeekDialog(String text) {
        if (seekDialog == null) {
            seekText = new TextView(getContext());
            seekText.setTextColor(Color.WHITE);
            seekText.setBackgroundColor(0xCC000000);
            seekText.setPadding(12, 6, 12, 6);
            seekDialog = new PopupWindow(seekText, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
        }
        seekText.setText(text);
        seekText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int track = getWidth() - getPaddingLeft() - getPaddingRight();
        // Example: width 500, paddings 20 and 20, max 100, progress 25 gives track 460 and thumbX
        // 20 + 115 = 135; a max of 0 pins the bubble to the left padding.
        int thumbX = getPaddingLeft() + (getMax() > 0 ? track * getProgress() / getMax() : 0);
        int x = thumbX - seekText.getMeasuredWidth() / 2;
        // showAsDropDown offsets from the bar's bottom-left corner, so -height reaches the bar's
        // top and subtracting the bubble height puts the bubble just above it.
        int y = -getHeight() - seekText.getMeasuredHeight();
        if (seekDialog.isShowing()) {
            seekDialog.update(this, x, y, -1, -1);
        } else if (getWindowToken() != null) {
            seekDialog.showAsDropDown(this, x, y);
        }
    }

    public void hideSeekDialog() {
        if (seekDialog != null && seekDialog.isShowing()) {
            seekDialog.dismiss();
        }
    }
}
