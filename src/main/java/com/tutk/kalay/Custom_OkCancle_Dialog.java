/*
 * Builds a title-less yes/no dialog in its constructor. The listener is static: every instance
 * reports to whatever SetDialogListener stored last, and it stays stored until replaced. A caller
 * must therefore set it before the user can press a button. The two-argument constructor takes its
 * button labels from btnYes and btnNo.
 */
package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A question with two buttons. Either button dismisses the dialog, then the first calls the
 * statically set listener's ok() and the second its cancel().
 */
public class Custom_OkCancle_Dialog extends Dialog {

    /**
     * Shared by all instances; while it is null, both buttons only dismiss.
     */
    private static OkCancelDialogListener listener = null;

    public Custom_OkCancle_Dialog(Context context, String message) {
        this(context, message, context.getText(R.string.btnYes).toString(),
                context.getText(R.string.btnNo).toString());
    }

    public Custom_OkCancle_Dialog(Context context, String message, String okText, String cancelText) {
        super(context);
        // Requested before setContentView, as the window requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_okcancel_dialog);
        ((TextView) findViewById(R.id.txt_dialog_message)).setText(message);
        Button btnOk = (Button) findViewById(R.id.btn_dialog_ok);
        Button btnCancel = (Button) findViewById(R.id.btn_dialog_cancel);
        btnOk.setText(okText);
        btnCancel.setText(cancelText);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the listener runs with this dialog already closed; cancel
                // follows the same order.
                dismiss();
                if (listener != null) {
                    listener.ok();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.cancel();
                }
            }
        });
    }

    public static void SetDialogListener(OkCancelDialogListener dialogListener) {
        listener = dialogListener;
    }

    public interface OkCancelDialogListener {
        void ok();

        void cancel();
    }
}
