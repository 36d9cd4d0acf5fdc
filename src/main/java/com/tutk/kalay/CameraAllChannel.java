/*
 * One device UID together with the list of ChannelInfo entries collected for it.
 */
package com.tutk.kalay;

import java.util.ArrayList;

public class CameraAllChannel {
    public String devUid;
    public ArrayList<ChannelInfo> mChannelInfoList = new ArrayList<ChannelInfo>();
    public CameraAllChannel(String devUid){
        this.devUid = devUid;
    }
}
