/*
 * Shows a full-screen dialog of five image buttons, four device types and a cancel button, and
 * passes each tap to one registered SelectOnClickListener callback. A single View.OnClickListener
 * serves all five buttons and picks the callback from the clicked view's id. The dialog never
 * dismisses itself, so the caller decides when to close it.
 */
package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class SelectDeviceTypeDialog extends Dialog  {

	
	/**
	 * Stays null until setSelectOnClickListener is called; while it is null, every tap is ignored.
	 */
	private SelectOnClickListener listener = null;

	
	public SelectDeviceTypeDialog(Context context) {
		super(context,R.style.ThemeDialogCustomFullScreen);
		setContentView(R.layout.select_devicetype_dialog);

		// The window fills the screen.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		ImageButton ipcBtn=(ImageButton) findViewById(R.id.btn_devicetype_ipc);
		ImageButton bellBtn=(ImageButton) findViewById(R.id.btn_devicetype_bell);
		ImageButton fisheyeBtn=(ImageButton) findViewById(R.id.btn_devicetype_fisheye);
		ImageButton dvrBtn =(ImageButton) findViewById(R.id.btn_devicetype_dvr);
		ImageButton cancelBtn=(ImageButton) findViewById(R.id.btn_devicetype_cancel);
		
		
		// clickListener is already set here, because field initializers run after super returns
		// and before the constructor body.
		ipcBtn.setOnClickListener(clickListener);
		bellBtn.setOnClickListener(clickListener);
		fisheyeBtn.setOnClickListener(clickListener);
		dvrBtn.setOnClickListener(clickListener);
		cancelBtn.setOnClickListener(clickListener);

		
		
	}
	//**
	//Interface to listen button click
	// ***
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// An id other than the five buttons matches no case and does nothing.
			switch (v.getId()) {
			case R.id.btn_devicetype_ipc:
				if (listener != null){
					listener.onClickIpc();
				}
				break;
				
			case R.id.btn_devicetype_bell:
				if (listener != null){
					listener.onClickBell();
				}
				break;
				
				
			case R.id.btn_devicetype_fisheye:
				if (listener != null){
					listener.onClickFisheye();
				}
				break;
				
			case R.id.btn_devicetype_dvr:
				if (listener != null){
					listener.onClickDvr();
				}
				break;
				
			case R.id.btn_devicetype_cancel:
				if (listener != null){
					listener.onClickCancel();
				}
				break;

			}
		}
	};
	
    /* *********************************************/
    /*   Set click interface of button		       */
    /* *********************************************/
    public void setSelectOnClickListener (SelectOnClickListener onclick){
		// Replaces any earlier listener; passing null turns all five buttons into no-ops.
		this.listener = onclick;
	}
	

	public interface SelectOnClickListener {
		void onClickIpc();

		void onClickBell();
		
		void onClickFisheye();
		
		void onClickDvr();
		
		void onClickCancel();
	}

}
