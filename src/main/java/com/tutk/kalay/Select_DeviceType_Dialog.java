package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;

public class Select_DeviceType_Dialog extends Dialog  {
	
	public Select_DeviceType_Dialog(Context context) {
		super(context,R.style.ThemeDialogCustomFullScreen);
		setContentView(R.layout.select_devicetype_dialog);
		// -1 is MATCH_PARENT, so the window fills the screen. No click handling is attached.
		getWindow().setLayout(-1, -1);
	}
	

	
    
}
