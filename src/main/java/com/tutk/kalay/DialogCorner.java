/*
 * Dialog whose theme and single content view are both given by the caller and set once in the
 * constructor.
 */
package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * Shows a given view in a dialog of the given theme (R.style.dialog_corner: no title, rounded
 * card).
 */
public class DialogCorner extends Dialog {

    public DialogCorner(Context context, View content, int themeResId) {
        super(context, themeResId);
        setContentView(content);
    }
}
