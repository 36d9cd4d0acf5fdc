/*
 * Finds the camera that matches the dev_uid and dev_uuid extras in
 * NewMultiViewActivity.CameraList, connects it if needed and sends one list-event request for the
 * channel taken from the extras. List-event replies are forwarded to messageHandler, which appends
 * decoded entries to eventList and refreshes the adapter. This continues until a reply carries the
 * end flag or the 20-second timeout fires, and isSearching gates both. Tapping a row starts
 * PlaybackActivity for a result. The returned snapshot path is attached to the matching event
 * through a random UUID that each EventInfo gets when it is created.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lists the events the device keeps for one channel (time and type) and opens PlaybackActivity
 * for the event picked.
 */
public class EventListActivity extends Activity implements IRegisterIOTCListener {

    /**
     * Stride of one entry in a reply: an 8-byte time, then type, status and two reserved bytes.
     * Entries start after the 12-byte header.
     */
    private static final int EVENT_ENTRY_SIZE = 12;
    private static final int REQUEST_CODE_PLAYBACK = 0;

    private MyCamera camera = null;
    private String devUid;
    private String devUuid;
    private String devNickname;
    private String viewAcc;
    private String viewPwd;
    private int cameraChannel;

    private List<EventInfo> eventList = new ArrayList<EventInfo>();
    private EventListAdapter adapter;
    private TextView noEventText;
    private RelativeLayout loadingLayout;
    /**
     * True only between searchEvents and endSearch or onDestroy. Replies that arrive outside that
     * window are dropped, so late replies cannot add rows after a timeout.
     */
    private boolean isSearching = false;

    /**
     * endSearch runs first so that any reply still arriving is ignored. Entries already received
     * stay in the list under the dialog.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            endSearch();
            Custom_Ok_Dialog dialog = new Custom_Ok_Dialog(EventListActivity.this,
                    getText(R.string.txtTimeout).toString(), getText(R.string.ok).toString());
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            dialog.show();
        }
    };

    /**
     * Reply 793: int@0 channel, int@4 total, byte@8 index, byte@9 end flag, byte@10 count, then
     * count entries of 12 bytes (8-byte STimeDay, event type, status, 2 reserved). A long list
     * comes in several replies; the last has the end flag set.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message message) {
            // The type is checked again here even though receiveIOCtrlData already filters it. The
            // isSearching test drops replies that arrive after the end flag or the timeout.
            if (message.what != AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_RESP || !isSearching) {
                return;
            }
            byte[] data = message.getData().getByteArray("data");
            // A reply shorter than its 12-byte header, or one for another channel, is skipped and
            // leaves the timeout running.
            if (data == null || data.length < 12 || Packet.byteArrayToInt_Little(data, 0) != cameraChannel) {
                return;
            }
            int endFlag = data[9];
            // The count is read unsigned, so one reply can hold up to 255 entries. The end flag is
            // read signed, but only the value 1 is tested.
            int count = data[10] & 0xFF;
            // The loop also stops at the first entry that would run past the data. Example: a
            // 60-byte reply holds (60-12)/12 = 4 entries, so a count of 5 still adds only 4.
            for (int i = 0; i < count && 12 + (i + 1) * EVENT_ENTRY_SIZE <= data.length; i++) {
                int offset = 12 + i * EVENT_ENTRY_SIZE;
                byte[] time = new byte[8];
                System.arraycopy(data, offset, time, 0, 8);
                // The type is byte 8 of the entry, read unsigned. The status byte and the reserved
                // bytes are not used.
                eventList.add(new EventInfo(data[offset + 8] & 0xFF, new AVIOCTRLDEFs.STimeDay(time)));
            }
            // The list is refreshed after every reply, so rows appear as each part of a long list
            // arrives.
            adapter.notifyDataSetChanged();
            // Only the end flag ends the search early; without it, the timeout ends the search.
            if (endFlag == 1) {
                endSearch();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(R.layout.titlebar);
        ((TextView) findViewById(R.id.bar_text)).setText(getText(R.string.txt_event_list));
        setContentView(R.layout.event_list_activity);

        Bundle bundle = getIntent().getExtras();
        devUid = bundle.getString("dev_uid");
        devUuid = bundle.getString("dev_uuid");
        devNickname = bundle.getString("dev_nickname");
        viewAcc = bundle.getString("view_acc");
        viewPwd = bundle.getString("view_pwd");
        cameraChannel = bundle.getInt("camera_channel");

        noEventText = (TextView) findViewById(R.id.txtNoEvent);
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        ListView listView = (ListView) findViewById(R.id.lstEventList);
        adapter = new EventListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openPlayback(eventList.get(position));
            }
        });

        // Matches UID and UUID case-insensitively. With no match, the no-event text shows at once
        // and no request is sent.
        for (MyCamera cam : NewMultiViewActivity.CameraList) {
            if (devUid.equalsIgnoreCase(cam.getUID()) && devUuid.equalsIgnoreCase(cam.getUUID())) {
                camera = cam;
                camera.registerIOTCListener(this);
                break;
            }
        }
        if (camera != null) {
            searchEvents();
        } else {
            noEventText.setVisibility(View.VISIBLE);
        }
    }

    private void searchEvents() {
        // Clearing and refreshing first keeps the adapter in step with an empty list before new
        // replies start appending.
        eventList.clear();
        adapter.notifyDataSetChanged();
        noEventText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        isSearching = true;
        // The timeout is armed before any connect or request, so a search that gets no end flag
        // for any reason still ends after 20 s.
        messageHandler.postDelayed(timeoutRunnable, 20000);
        // Only a disconnected session is reconnected, and AV channel 0 is then started with the
        // stored view account and password.
        if (!camera.isSessionConnected()) {
            camera.connect(devUid);
            camera.start(0, viewAcc, viewPwd);
        }
        // Every event up to now, event 0 = all types; the channel to search is in the payload, the
        // request goes on AV channel 0.
        camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ,
                AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseContent(cameraChannel,
                        0, System.currentTimeMillis(), (byte) 0, (byte) 0));
    }

    /**
     * Shared end of a search, reached from the end flag or the timeout. It stops accepting
     * replies, cancels the timeout, hides loading and shows the no-event text only when no event
     * arrived.
     */
    private void endSearch() {
        isSearching = false;
        messageHandler.removeCallbacks(timeoutRunnable);
        loadingLayout.setVisibility(View.GONE);
        noEventText.setVisibility(eventList.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void openPlayback(EventInfo event) {
        Bundle extras = new Bundle();
        extras.putString("dev_uuid", devUuid);
        extras.putString("dev_uid", devUid);
        extras.putString("dev_nickname", devNickname);
        extras.putString("view_acc", viewAcc);
        extras.putString("view_pwd", viewPwd);
        extras.putInt("camera_channel", cameraChannel);
        extras.putInt("event_type", event.eventType);
        extras.putString("event_uuid", event.eventUuid);
        // The event time is passed as the raw bytes from toByteArray under the key event_time2.
        extras.putByteArray("event_time2", event.eventTime.toByteArray());
        Intent intent = new Intent();
        intent.putExtras(extras);
        intent.setClass(EventListActivity.this, PlaybackActivity.class);
        // The request code lets onActivityResult recognise this result.
        startActivityForResult(intent, REQUEST_CODE_PLAYBACK);
    }

    /** PlaybackActivity hands back the event it played and the snapshot taken when it was left. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PLAYBACK && resultCode == RESULT_OK && data != null) {
            for (EventInfo event : eventList) {
                // Events are matched by their locally made UUID, not by list position. If nothing
                // matches, no event changes, but the list is still refreshed.
                if (event.eventUuid.equals(data.getStringExtra("event_uuid"))) {
                    event.snapshotPath = data.getStringExtra("file_path");
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        isSearching = false;
        messageHandler.removeCallbacks(timeoutRunnable);
        if (camera != null) {
            camera.unregisterIOTCListener(this);
        }
        super.onDestroy();
    }

    /**
     * One row of the list. eventUuid is created here, not sent by the device, and only links an
     * event to the playback result; snapshotPath stays null until that result comes back.
     */
    private class EventInfo {
        public int eventType;
        public AVIOCTRLDEFs.STimeDay eventTime;
        public String eventUuid;
        public String snapshotPath;

        public EventInfo(int eventType, AVIOCTRLDEFs.STimeDay eventTime) {
            this.eventType = eventType;
            this.eventTime = eventTime;
            // A fresh random UUID for each entry keeps two events with the same time and type
            // apart.
            this.eventUuid = UUID.randomUUID().toString();
        }
    }

    private class EventListAdapter extends BaseAdapter {

        public int getCount() {
            return eventList.size();
        }

        public Object getItem(int position) {
            return eventList.get(position);
        }

        public long getItemId(int position) {
            // The position serves as the id. Ids do not stay stable across searches, because the
            // list is cleared each time.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are reused, so every field, the snapshot included, is set on each call to
            // overwrite the previous row's content.
            if (convertView == null) {
                convertView = LayoutInflater.from(EventListActivity.this).inflate(R.layout.event_list_item, parent, false);
            }
            EventInfo event = eventList.get(position);
            ((TextView) convertView.findViewById(R.id.txtEventItemType)).setText(
                    InitCamActivity.getEventType(EventListActivity.this, event.eventType, false));
            ((TextView) convertView.findViewById(R.id.txtEventItemTime)).setText(event.eventTime.getLocalTime());
            // No path, or a file that does not decode, gives a null bitmap, and the image is then
            // hidden.
            Bitmap snapshot = event.snapshotPath == null ? null : BitmapFactory.decodeFile(event.snapshotPath);
            ImageView snapshotView = (ImageView) convertView.findViewById(R.id.imgEventItemSnapshot);
            snapshotView.setImageBitmap(snapshot);
            snapshotView.setVisibility(snapshot == null ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Only list-event replies from this camera object are forwarded; all other types never
        // reach messageHandler.
        if (camera == this.camera && avIOCtrlMsgType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_RESP) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            Message msg = messageHandler.obtainMessage(avIOCtrlMsgType);
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * This screen does not use the remaining listener callbacks.
     */
    @Override
    public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean flag) {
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
    public void retStartChannel(Camera camera, int avChannel, int result) {
    }

    @Override
    public void retStartListen(Camera camera, int avChannel, Boolean ok) {
    }

    @Override
    public void debugSessionInfo(Camera camera, int resultCode) {
    }

    @Override
    public void debugChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    @Override
    public void debugIOCtrlData(Camera camera, int avChannel, int ioType, int size, byte[] data) {
    }
}
