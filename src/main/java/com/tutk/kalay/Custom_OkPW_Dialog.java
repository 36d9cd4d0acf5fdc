/*
 * One-button message dialog built in its constructor. The click dismisses, then passes which to
 * the listener stored statically by registDialogListener. Several dialogs can share that one
 * listener and be told apart by their number.
 */
package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A message with one OK button. OK dismisses the dialog and calls the statically registered
 * listener with the dialog's number (0 unless the 4-argument constructor gives one).
 */
public class Custom_OkPW_Dialog extends Dialog {

    /**
     * Last registered listener for all instances; while it is null, OK only dismisses.
     */
    private static DialogListener listener = null;

    /**
     * Set at construction and passed on unchanged; a dialog built with 3 calls clickyes(3).
     */
    private int which;

    public Custom_OkPW_Dialog(Context context, String message, String okText) {
        this(context, message, okText, 0);
    }

    public Custom_OkPW_Dialog(Context context, String message, String okText, int which) {
        super(context);
        this.which = which;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_okpw_dialog);
        ((TextView) findViewById(R.id.txt_dialog_message)).setText(message);
        Button btnOk = (Button) findViewById(R.id.btn_dialog_ok);
        btnOk.setText(okText);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.clickyes(Custom_OkPW_Dialog.this.which);
                }
            }
        });
    }

    public static void registDialogListener(DialogListener dialogListener) {
        listener = dialogListener;
    }

    public interface DialogListener {
        void clickyes(int which);
    }
}
