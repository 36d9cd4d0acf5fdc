/*
 * Finds the camera, device and channel list for the UID passed in, and connects the camera if its
 * session is down. It then shows the channels in a ViewPager of ChannelFragment pages. The page
 * count comes from the highest MonitorIndex, and each page gets only the channels whose index
 * falls in its range of four. A SparseArray tracks the fragments that exist now, so page changes,
 * pause and resume can stop the old page and start only currentPage. Any OK result from a child
 * activity rebuilds every page.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tutk.kalay.camera.MyCamera;

import java.util.ArrayList;

/**
 * The channel grid of the DVR "dev_uid": pages of ChannelFragment with 4 slots each. A channel
 * sits in the slot of its grid-wide MonitorIndex; empty slots open SelectChannelActivity, filled
 * ones DvrLiveViewActivity. Only the page shown plays.
 */
public class ChannelViewActivity extends FragmentActivity {

    /**
     * Layout mode handed to each ChannelFragment; four views per page is the only one.
     */
    public enum MyMode {
        VIEW_4
    }

    /**
     * Slots per page. getPageCount and getItem both divide MonitorIndex by it, so changing it
     * reshapes every page.
     */
    private static final int VIEW_COUNT = 4;

    private MyCamera camera = null;
    private DeviceInfo deviceInfo = null;
    private ArrayList<ChannelInfo> channelList = new ArrayList<ChannelInfo>();

    private ViewPager viewPager;
    private ChannelPagerAdapter adapter;
    private TextView pageText;
    /**
     * Fragments the adapter has created, keyed by page position. instantiateItem adds them and
     * destroyItem removes them.
     */
    private SparseArray<ChannelFragment> fragments = new SparseArray<ChannelFragment>();
    private int currentPage = 0;

    /**
     * Starts playback on the fragment at currentPage as it stands when this runs; it does nothing
     * when that page has no fragment yet.
     */
    private Runnable showCurrentPage = new Runnable() {
        @Override
        public void run() {
            ChannelFragment fragment = fragments.get(currentPage);
            if (fragment != null) {
                fragment.startshowCurrentView();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uid = getIntent().getStringExtra("dev_uid");
        // ChannelFragment finds the camera and the device again by UID in these lists.
        for (int i = 0; i < InitCamActivity.CameraList.size(); i++) {
            if (InitCamActivity.CameraList.get(i).getUID().equalsIgnoreCase(uid)) {
                camera = InitCamActivity.CameraList.get(i);
                // DeviceList is read at the camera's index, so both lists must keep the same
                // device at the same position.
                deviceInfo = InitCamActivity.DeviceList.get(i);
                break;
            }
        }
        // With no matching entry, channelList stays empty, and getPageCount still gives one page,
        // with no channels on it.
        for (CameraAllChannel allChannel : InitCamActivity.AllChannelArrayList) {
            if (allChannel.devUid.equalsIgnoreCase(uid)) {
                channelList = allChannel.mChannelInfoList;
                break;
            }
        }
        // Every later step dereferences camera and deviceInfo, so an unknown UID ends the activity
        // here.
        if (camera == null) {
            finish();
            return;
        }

        ActionBar bar = getActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(R.layout.titlebar);
        ((TextView) findViewById(R.id.bar_text)).setText(deviceInfo.NickName);
        setContentView(R.layout.channel_view_activity);

        // A session is opened only when it is down, and channel 0 then starts with the device's
        // view account and password.
        if (!camera.isSessionConnected()) {
            camera.connect(deviceInfo.UID);
            camera.start(0, deviceInfo.View_Account, deviceInfo.View_Password);
        }

        pageText = (TextView) findViewById(R.id.txtChannelPage);
        viewPager = (ViewPager) findViewById(R.id.vpChannelPager);
        adapter = new ChannelPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // The old page is stopped before currentPage moves, because showCurrentPage reads
        // currentPage. The start is posted, so it runs after this callback returns.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ChannelFragment fragment = fragments.get(currentPage);
                if (fragment != null) {
                    fragment.removeDelayedShow();
                    fragment.stopshowAll();
                }
                currentPage = position;
                showPageText();
                viewPager.post(showCurrentPage);
            }
        });
        // Draws "1/N" for the first page.
        showPageText();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // viewPager is null only when onCreate returned before building the pager.
        if (viewPager != null) {
            viewPager.post(showCurrentPage);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (viewPager != null) {
            viewPager.removeCallbacks(showCurrentPage);
        }
        // Every live fragment is stopped, not only the current one, and its delayed start is
        // cancelled, so nothing plays while paused.
        for (int i = 0; i < fragments.size(); i++) {
            fragments.valueAt(i).removeDelayedShow();
            fragments.valueAt(i).stopshowAll();
        }
    }

    /**
     * A channel placed by SelectChannelActivity (requested by the fragment) or renamed in
     * DvrLiveViewActivity (request 1) changes the pages: they are built again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child leaves the pages as they are.
        if (resultCode == RESULT_OK && adapter != null) {
            adapter.notifyDataSetChanged();
            showPageText();
        }
    }

    /**
     * Gives enough pages for both the channel count and the highest slot in use. Example: channels
     * at MonitorIndex 0, 1 and 5 give slots = max(3, 6) = 6, and (6 + 3) / 4 = 2 pages. No
     * channels give 0 pages, which is raised to 1.
     */
    private int getPageCount() {
        int slots = channelList.size();
        for (ChannelInfo channelInfo : channelList) {
            slots = Math.max(slots, channelInfo.MonitorIndex + 1);
        }
        return Math.max(1, (slots + VIEW_COUNT - 1) / VIEW_COUNT);
    }

    private void showPageText() {
        // The page number is 1-based, e.g. "2/3" on the second of three pages.
        pageText.setText((currentPage + 1) + "/" + adapter.getCount());
    }

    private class ChannelPagerAdapter extends FragmentStatePagerAdapter {

        public ChannelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return getPageCount();
        }

        /**
         * Only this page's channels: MonitorIndex - VIEW_COUNT * page is the slot on the page.
         */
        @Override
        public Fragment getItem(int position) {
            // Example: page 1 takes MonitorIndex 4 to 7, and the fragment places them at slots 0
            // to 3.
            ArrayList<ChannelInfo> pageChannels = new ArrayList<ChannelInfo>();
            for (ChannelInfo channelInfo : channelList) {
                if (channelInfo.MonitorIndex >= position * VIEW_COUNT
                        && channelInfo.MonitorIndex < (position + 1) * VIEW_COUNT) {
                    pageChannels.add(channelInfo);
                }
            }
            return ChannelFragment.newInstance(camera, deviceInfo, pageChannels, position, VIEW_COUNT, MyMode.VIEW_4);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may return a fragment it already holds; either way, the map records
            // the one now at this position.
            ChannelFragment fragment = (ChannelFragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The map entry goes first and the page's views are stopped before the base class
            // removes the fragment.
            fragments.remove(position);
            ((ChannelFragment) object).stopshowAll();
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as changed makes notifyDataSetChanged recreate them all through
            // getItem, which recomputes each page's channel subset.
            return PagerAdapter.POSITION_NONE;
        }
    }
}
