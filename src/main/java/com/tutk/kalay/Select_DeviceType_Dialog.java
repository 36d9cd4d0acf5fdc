package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

public class Select_DeviceType_Dialog extends Dialog  {
	
	public Select_DeviceType_Dialog(Context context) {
		super(context,R.style.ThemeDialogCustomFullScreen);
		setContentView(R.layout.select_devicetype_dialog);
		// The window fills the screen. No click handling is attached.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	

	
    
}
