/*
 * Builds a title-less two-button dialog entirely in its constructor, so it is ready to show on
 * return. Each button calls the matching method of the listener set last through
 * setOn_button_click_Listener. With none set, a click does nothing.
 */
package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A question with a left and a right button, each calling its listener method. The callers
 * dismiss the dialog themselves.
 */
public class Custom_Dialog_Edit extends Dialog {

    /**
     * Per instance, unlike the static listeners of the other dialogs; null until set.
     */
    private On_button_click_listener listener = null;

    public Custom_Dialog_Edit(Context context, String message, String leftText, String rightText,
                              boolean cancelable) {
        super(context);
        // The title feature must be requested before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_edit);
        // With cancelable false, Back does not close the dialog, so only the buttons' listener
        // decides.
        setCancelable(cancelable);
        ((TextView) findViewById(R.id.txt_dialog_message)).setText(message);
        Button btnLeft = (Button) findViewById(R.id.btn_dialog_left);
        Button btnRight = (Button) findViewById(R.id.btn_dialog_right);
        btnLeft.setText(leftText);
        btnRight.setText(rightText);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.left_click();
                }
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.right_click();
                }
            }
        });
    }

    public void setOn_button_click_Listener(On_button_click_listener l) {
        listener = l;
    }

    public interface On_button_click_listener {
        void right_click();

        void left_click();
    }
}
