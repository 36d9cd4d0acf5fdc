/*
 * Shows each of the app's custom dialogs, the channel popup and the seek bar's time bubble on a
 * bare Activity, then clicks their buttons by view id. Listener callbacks append to the calls
 * list, so each test checks the order of callbacks as one string. Some listeners are registered
 * through static methods on the dialog classes, so a registration can outlast its test. Each test
 * therefore registers its own listener before showing the dialog.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private Activity activity;
    /**
     * JUnit creates a new instance for each test, so this list starts empty every time.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // A plain Activity is enough as the context for these dialogs; no screen from the app is
        // needed.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void click(android.app.Dialog dialog, int id) {
        // performClick runs the view's click listener on this thread, so its effects can be
        // asserted straight after.
        dialog.findViewById(id).performClick();
    }

    @Test
    public void okDialogButtonDismissesIt() {
        Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(activity, "msg", "OK");
        dialog.show();
        // btnSingle is the only button of this dialog, and clicking it must close the dialog.
        click(dialog, R.id.btnSingle);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void okPwDialogCallsClickyesWithItsNumber() {
        Custom_OkPW_Dialog.registDialogListener(new Custom_OkPW_Dialog.DialogListener() {
            @Override
            public void clickyes(int which) {
                calls.add("yes" + which);
            }
        });
        // The four-argument constructor reports 1 to clickyes and the three-argument one reports
        // 0, as the expected "[yes1, yes0]" shows.
        Custom_OkPW_Dialog weak = new Custom_OkPW_Dialog(activity, "msg", "OK", 1);
        weak.show();
        click(weak, R.id.btn_dialog_ok);
        Custom_OkPW_Dialog info = new Custom_OkPW_Dialog(activity, "msg", "OK");
        info.show();
        click(info, R.id.btn_dialog_ok);
        // Only the first dialog's dismissal is checked.
        assertFalse(weak.isShowing());
        assertEquals("[yes1, yes0]", calls.toString());
    }

    @Test
    public void okCancelDialogButtonsCallOkAndCancel() {
        Custom_OkCancle_Dialog.SetDialogListener(new Custom_OkCancle_Dialog.OkCancelDialogListener() {
            @Override
            public void ok() {
                calls.add("ok");
            }

            @Override
            public void cancel() {
                calls.add("cancel");
            }
        });
        Custom_OkCancle_Dialog dialog = new Custom_OkCancle_Dialog(activity, "msg");
        dialog.show();
        // The two-argument constructor labels its OK button "Yes" without being given a label.
        assertEquals("Yes", ((Button) dialog.findViewById(R.id.btn_dialog_ok)).getText().toString());
        click(dialog, R.id.btn_dialog_ok);
        assertFalse(dialog.isShowing());
        // This dialog supplies its own labels, and clicking its cancel button adds "cancel" after
        // the first dialog's "ok".
        dialog = new Custom_OkCancle_Dialog(activity, "msg", "Y", "N");
        dialog.show();
        click(dialog, R.id.btn_dialog_cancel);
        assertEquals("[ok, cancel]", calls.toString());
    }

    @Test
    public void editDialogButtonsCallLeftAndRight() {
        // This listener is set on the instance, unlike the static registrations in the tests
        // above.
        Custom_Dialog_Edit dialog = new Custom_Dialog_Edit(activity, "msg", "No", "Yes", false);
        dialog.setOn_button_click_Listener(new Custom_Dialog_Edit.On_button_click_listener() {
            @Override
            public void right_click() {
                calls.add("right");
            }

            @Override
            public void left_click() {
                calls.add("left");
            }
        });
        dialog.show();
        click(dialog, R.id.btn_dialog_left);
        click(dialog, R.id.btn_dialog_right);
        assertEquals("[left, right]", calls.toString());
    }

    @Test
    public void addDeviceDialogHasItsButtonsAfterShow() {
        Add_Device_Dialog dialog = new Add_Device_Dialog(activity);
        dialog.show();
        // The ids resolve once the dialog is shown, and the instanceof checks also confirm the
        // view class.
        assertTrue(dialog.findViewById(R.id.btn_Nbcttr) instanceof Button);
        assertTrue(dialog.findViewById(R.id.btn_Bcttr) instanceof Button);
        assertTrue(dialog.findViewById(R.id.btn_cancel) instanceof Button);
    }

    @Test
    public void selectDeviceTypeButtonsCallTheirCallbacks() {
        SelectDeviceTypeDialog dialog = new SelectDeviceTypeDialog(activity);
        dialog.setSelectOnClickListener(new SelectDeviceTypeDialog.SelectOnClickListener() {
            // Only dvr and cancel are clicked; any other callback would add an entry and break the
            // expected string.
            public void onClickIpc() { calls.add("ipc"); }
            public void onClickBell() { calls.add("bell"); }
            public void onClickFisheye() { calls.add("fisheye"); }
            public void onClickDvr() { calls.add("dvr"); }
            public void onClickCancel() { calls.add("cancel"); }
        });
        dialog.show();
        click(dialog, R.id.btn_devicetype_dvr);
        click(dialog, R.id.btn_devicetype_cancel);
        assertEquals("[dvr, cancel]", calls.toString());
    }

    @Test
    public void channelPopupPickCallsBtnChangeChAndCloses() {
        LinearLayout content = new LinearLayout(activity);
        // With the trailing arguments 2, 3 and 1, the popup fills content with three text rows and
        // highlights row 1, as the assertions below show.
        PopupWindow popup = Custom_popupWindow.menuPopupWindowNewInstance(activity, content,
                new Custom_popupWindow.OnPopupWindowClickListener() {
                    public void btnChangeCh(int channelIndex) { calls.add("ch" + channelIndex); }
                    public void btnAddMonitor(HashMap<Integer, Boolean> items, int index) { }
                    public void btnPhoto(int p) { }
                }, 2, 3, 1);
        popup.showAsDropDown(activity.getWindow().getDecorView());
        assertEquals(3, content.getChildCount());
        assertEquals(activity.getResources().getColor(R.color.bg_hightlight),
                ((TextView) content.getChildAt(1)).getCurrentTextColor());
        // Clicking row 2 reports channel 2 through btnChangeCh and also closes the popup.
        content.getChildAt(2).performClick();
        assertEquals("[ch2]", calls.toString());
        assertFalse(popup.isShowing());
    }

    @Test
    public void seekBarShowsTheTimeBubbleWhileDraggingAndHidesIt() {
        // The null attribute set builds the seek bar without XML, and setContentView gives it a
        // window to show the bubble from.
        VideoSeekBar seekBar = new VideoSeekBar(activity, null);
        activity.setContentView(seekBar);
        seekBar.setMax(100);
        seekBar.setProgress(40);
        seekBar.showSeekDialog("00:40");
        // The bubble is not reachable through the seek bar, so the test takes the latest popup
        // window the application recorded.
        PopupWindow bubble = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(bubble.isShowing());
        assertEquals("00:40", ((TextView) bubble.getContentView()).getText().toString());
        seekBar.hideSeekDialog();
        assertFalse(bubble.isShowing());
    }
}
