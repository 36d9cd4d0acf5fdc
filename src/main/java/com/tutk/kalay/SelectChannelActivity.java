/*
 * Lists the channel rows of one DVR, found in InitCamActivity's AllChannelArrayList by matching
 * devUid ignoring case. A tap writes the caller's grid slot into that channel, both on the shared
 * object and through DatabaseManager, then returns the choice and finishes. channelList is the
 * same list the home screen holds, so the change is visible there at once. If no entry matches,
 * the list stays empty and nothing can be picked.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the channels of the DVR "dev_uid". The channel picked is placed at the grid position
 * "MonitorIndex" (in memory and in the database) and returned.
 */
public class SelectChannelActivity extends Activity {

    private String devUid;
    /**
     * Bundle.getInt returns 0 when the extra is missing, so slot 0 is used then.
     */
    private int monitorIndex;
    private ArrayList<ChannelInfo> channelList = new ArrayList<ChannelInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        devUid = bundle.getString("dev_uid");
        monitorIndex = bundle.getInt("MonitorIndex");

        ActionBar bar = getActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(R.layout.titlebar);
        ((TextView) findViewById(R.id.bar_text)).setText(bundle.getString("dev_nickname"));
        // The time zone layout is reused; its loading panel is hidden because nothing is fetched
        // from the device.
        setContentView(R.layout.time_zone_settings);
        ((RelativeLayout) findViewById(R.id.layout_loading)).setVisibility(View.GONE);

        for (CameraAllChannel allChannel : InitCamActivity.AllChannelArrayList) {
            if (allChannel.devUid.equalsIgnoreCase(devUid)) {
                // The field now points at the shared list rather than a copy, so the adapter and
                // selectChannel work on the home screen's objects.
                channelList = allChannel.mChannelInfoList;
                break;
            }
        }
        ListView listView = (ListView) findViewById(R.id.lvTimeZone);
        listView.setAdapter(new ChannelAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectChannel(channelList.get(position));
            }
        });
    }

    private void selectChannel(ChannelInfo channelInfo) {
        // Only this channel changes. Any other channel that already has the same MonitorIndex
        // keeps it.
        channelInfo.MonitorIndex = monitorIndex;
        new DatabaseManager(this).updateChannelInfoByUID(channelInfo.UID, channelInfo.ChannelIndex,
                monitorIndex, channelInfo.ChannelName);
        Intent intent = new Intent();
        intent.putExtra("dev_uid", devUid);
        intent.putExtra("MonitorIndex", monitorIndex);
        // The channel index and name go back with the slot so the caller can fill the slot without
        // reading the database.
        intent.putExtra("camera_channel", channelInfo.ChannelIndex);
        intent.putExtra("channel_name", channelInfo.ChannelName);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The check mark shows the channels already placed in the grid.
     */
    private class ChannelAdapter extends BaseAdapter {

        public int getCount() {
            return channelList.size();
        }

        public Object getItem(int position) {
            return channelList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The row view is inflated only when there is none to recycle; a recycled view
                // gets its text and check mark set again below.
                convertView = LayoutInflater.from(SelectChannelActivity.this).inflate(R.layout.item_settings_wifi, null);
            }
            ChannelInfo channelInfo = channelList.get(position);
            ((TextView) convertView.findViewById(R.id.txtName)).setText(channelInfo.ChannelName);
            ((ImageView) convertView.findViewById(R.id.imgRight)).setVisibility(
                    channelInfo.MonitorIndex >= 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
