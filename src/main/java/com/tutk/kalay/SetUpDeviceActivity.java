/*
 * The first step of adding a camera through the router. The typed UID is trimmed, checked for
 * being empty, and sent as apuid, together with the caller's dev_tmptype, to AddDeviceActivity.
 * onActivityResult relays that flow's outcome to this screen's caller and closes this screen
 * whenever the child returns data.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Adds a camera that is not yet on the router: takes its UID and opens AddDeviceActivity in
 * router mode ("apuid"), which then hands the router credentials over in SetWiFiActivity.
 * AddDeviceActivity's result goes back to the caller as it came.
 */
public class SetUpDeviceActivity extends Activity {

    private EditText uidEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(R.layout.titlebar);
        ((TextView) findViewById(R.id.bar_text)).setText(getText(R.string.dialog_AddCamera));
        setContentView(R.layout.set_up_device_activity);

        uidEditText = (EditText) findViewById(R.id.edtSetUpUID);
        Button nextButton = (Button) findViewById(R.id.btnSetUpNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means a UID pasted with spaces around it is sent without them, and a
                // field of only spaces counts as empty.
                String uid = uidEditText.getText().toString().trim();
                // AddDeviceActivity checks the UID's length itself.
                if (uid.length() == 0) {
                    Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(SetUpDeviceActivity.this,
                            getText(R.string.tips_all_field_can_not_empty).toString(),
                            getText(R.string.ok).toString());
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                    dialog.show();
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("apuid", uid);
                // The caller's dev_tmptype is passed through, as 0 when the caller gave none.
                intent.putExtra("dev_tmptype", getIntent().getIntExtra("dev_tmptype", 0));
                intent.setClass(SetUpDeviceActivity.this, AddDeviceActivity.class);
                // Request code 0 is not checked on return; any child result goes through
                // onActivityResult.
                startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * As LanSerchActivity does: a child that returns no data leaves this screen open; anything
     * else (the add bundle, or 21 for a duplicated UID) goes back unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For example, when the user backs out of AddDeviceActivity and it returns no Intent, this
        // screen stays open for another UID.
        if (data == null) {
            return;
        }
        // The child's result code and data go back unchanged, so the caller sees exactly what
        // AddDeviceActivity returned.
        setResult(resultCode, data);
        finish();
    }
}
