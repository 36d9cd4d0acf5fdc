/*
 * Builds a title-less message dialog with one labelled button, fully set up in the constructor, so
 * a caller can reach the button after show().
 */
package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A message with one button. The button dismisses the dialog unless a caller replaces its
 * listener (found by R.id.btnSingle after show()).
 */
public class Custom_Ok_Dialog extends Dialog {

    public Custom_Ok_Dialog(Context context, String message, String buttonText) {
        super(context);
        // Title removal must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_ok_dialog);
        ((TextView) findViewById(R.id.txt_dialog_message)).setText(message);
        Button btnSingle = (Button) findViewById(R.id.btnSingle);
        btnSingle.setText(buttonText);
        btnSingle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
