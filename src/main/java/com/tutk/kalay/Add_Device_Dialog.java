/*
 * Title-less dialog whose layout is set in onCreate, so its buttons exist only after show() has
 * run.
 */
package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * The two ways to add a camera (btn_Nbcttr, btn_Bcttr) and btn_cancel. The caller looks the
 * buttons up after show(), sets their listeners and dismisses the dialog.
 */
public class Add_Device_Dialog extends Dialog {

    public Add_Device_Dialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature is requested before setContentView, as the window requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_device_dialog);
    }
}
