/*
 * Shows a camera's SD card total and free capacity and lets the user format the card. bindViews
 * finds the camera by UUID and UID in NewMultiViewActivity.CameraList, registers as its listener
 * and requests device info with a 10 s timeout toast. The device-info reply is parsed on the
 * callback thread and applied through runOnUiThread. The format reply is posted to handler
 * instead. Formatting is offered only after a reply reported a card, and it waits up to 10 s for
 * its response.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

public class SDCardInfoActivity extends Activity implements View.OnClickListener, IRegisterIOTCListener
{
    private final String tag = SDCardInfoActivity.class.getSimpleName();
    /**
     * Total-capacity sentinels in the device-info reply: -1 is treated as invalid and 0 as no
     * card. Both leave hasSdCard false.
     */
    private final int invalidTotal = -1;
    private final int noCardTotal = 0;
    /**
     * Gates the format action. It stays false until a device-info reply reports a total other than
     * -1 or 0.
     */
    private boolean hasSdCard = false;

    private RelativeLayout loadingLayout;
    private RelativeLayout formatButton;
    private TextView totalCapacityText;
    private TextView freeText;

    private MyCamera camera;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        TextView title = (TextView)this.findViewById(R.id.bar_text);
        title.setText(getText(R.string.txtSDCardInfo));

        setContentView(R.layout.sd_card_info);
        bindViews();
    }

    private void bindViews()
    {
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        totalCapacityText = (TextView) findViewById(R.id.txtTotalCapacity);
        freeText = (TextView) findViewById(R.id.txtFree);
        formatButton = (RelativeLayout) findViewById(R.id.layout_format_sdcard);
        formatButton.setOnClickListener(this);

        String uuid = getIntent().getStringExtra("dev_uuid");
        String uid = getIntent().getStringExtra("dev_uid");
        // The first camera matching both UUID and UID wins. With no match, camera stays null and
        // requestSdInfo only shows the processing text, with no request and no timeout.
        for (MyCamera mCamera : NewMultiViewActivity.CameraList)
        {
            if (uuid.equalsIgnoreCase(mCamera.getUUID()) && uid.equalsIgnoreCase(mCamera.getUID()))
            {
                camera = mCamera;
                camera.registerIOTCListener(this);
                break;
            }
        }
        requestSdInfo();
    }

    private void requestSdInfo()
    {
        // These placeholders stay until a reply with a card overwrites them. The no-card and
        // invalid cases leave them as they are.
        totalCapacityText.setText(getText(R.string.txt_processing));
        freeText.setText(getText(R.string.txt_processing));

        if (camera != null)
        {
            camera.commandGetDeviceInfo();
            // The timeout only shows a toast. A later reply is still applied because the listener
            // stays registered until onDestroy.
            handler.postDelayed(infoTimeoutRunnable, infoTimeoutMs);
        }
    }

    private void cancelInfoTimeout()
    {
        if (infoTimeoutRunnable != null)
        {
            handler.removeCallbacks(infoTimeoutRunnable);
        }
    }

    private void cancelFormatTimeout()
    {
        if (formatTimeoutRunnable != null)
        {
            handler.removeCallbacks(formatTimeoutRunnable);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == formatButton.getId())
        {
            // Tapping format without a card reported, including before any reply arrives, only
            // shows the no-card toast.
            if (hasSdCard)
            {
                showFormatDialog();
            }
            else
            {
                Toast.makeText(this, getResources().getString(R.string.txtNoSDCard), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showFormatDialog()
    {
        final Custom_Dialog_Edit dialog = new Custom_Dialog_Edit(this, getText(R.string.txtFormatSDCard).toString(), getText(R.string.btnNo).toString(), getText(R.string.btnYes).toString(), false);
        // right_click starts the format and left_click only dismisses the dialog.
        dialog.setOn_button_click_Listener(new Custom_Dialog_Edit.On_button_click_listener()
        {
            @Override
            public void right_click()
            {
                dialog.dismiss();
                loadingLayout.setVisibility(View.VISIBLE);
                // The timeout is posted before the command, so even an immediate reply finds it
                // queued and can cancel it.
                handler.postDelayed(formatTimeoutRunnable, 1000 * 10);
                camera.commandFormatSDCardReq();
                Log.i(tag, "格式化SD卡");
            }

            @Override
            public void left_click()
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Only the format reply reaches this handler, carrying the payload under "data".
            byte[] bytes = msg.getData().getByteArray("data");
            switch (msg.what)
            {
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP:// 格式化SD卡应答
                    // The overlay is hidden and the timeout removed before the result toast.
                    loadingLayout.setVisibility(View.GONE);
                    cancelFormatTimeout();
                    // Byte 4 of the payload is the error code, and 0 means success.
                    byte errCode = bytes[4];
                    if (errCode == 0)
                    {
                        Toast.makeText(SDCardInfoActivity.this, getResources().getString(R.string.txtFormatSDCardSuccessful), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(SDCardInfoActivity.this, getString(R.string.txtFormatSDCardFailed), Toast.LENGTH_SHORT).show();
                    }
                    Log.i(tag, "格式化SD卡：" + (errCode == 0 ? "成功" : "失败"));
                    break;
            }
        }
    };

    /**
     * 10,000 ms wait for the device-info reply.
     */
    private final int infoTimeoutMs = 1000 * 10;
    private Runnable infoTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Only reports failure. The capacity fields keep their processing text.
            Toast.makeText(SDCardInfoActivity.this, getResources().getString(R.string.txtGetSDCardFailed), Toast.LENGTH_SHORT).show();
        }
    };

    private Runnable formatTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Hides the overlay so the screen is usable again, since no format reply arrived
            // within 10 s.
            loadingLayout.setVisibility(View.GONE);
            Toast.makeText(SDCardInfoActivity.this, getResources().getString(R.string.txtTimeout), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean isIFrame) {

    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int size, int frmNo, byte[] frmInfo, boolean isIFrame, int codecId) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    @Override
    public void debugSessionInfo(Camera camera, int infoNumber) {

    }

    @Override
    public void debugChannelInfo(Camera camera, int avChannel, int infoNumber) {

    }

    @Override
    public void debugIOCtrlData(Camera camera, int avChannel, int ioType, int result, byte[] data) {
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int what, byte[] data)
    {
        // Format replies from this camera go through handler. Device-info replies are parsed right
        // here instead.
        if (AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP == what)// 格式化SD卡应答
        {
            if (this.camera == camera)
            {
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                bundle.putByteArray("data", data);
                Message message = handler.obtainMessage();
                message.what = what;
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }
        else if (AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP == what && data != null && data.length >= 48)// 设备信息应答
        {
            final int totalMb = Packet.byteArrayToInt_Little(data, 40);
            final int freeMb = Packet.byteArrayToInt_Little(data, 44);
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The info timeout is cancelled on the UI thread before the result is applied,
                    // so its failure toast cannot follow a reply.
                    cancelInfoTimeout();
                    // Worked cases: total -1 or 0 sets hasSdCard false and leaves the text
                    // unchanged, while 7580 sets it true and shows both values.
                    if (invalidTotal != totalMb)
                    {
                        if (totalMb == noCardTotal)
                        {
                            hasSdCard = false;
                        }
                        else
                        {
                            hasSdCard = true;
                            totalCapacityText.setText(totalMb + " MB");
                            freeText.setText(freeMb + " MB");
                        }
                    }
                    else
                    {
                        hasSdCard = false;
                    }
                }
            });
        }
    }

    @Override
    public void retStartChannel(Camera camera, int avChannel, int avRet) {

    }

    @Override
    public void retStartListen(Camera camera, int avChannel, Boolean ok) {

    }

    @Override
    protected void onDestroy()
    {
        // Removes both pending timeouts and detaches from the camera, so no toast or callback
        // reaches a destroyed activity.
        cancelInfoTimeout();
        cancelFormatTimeout();
        if (camera != null)
        {
            camera.unregisterIOTCListener(this);
        }
        super.onDestroy();
    }
}
