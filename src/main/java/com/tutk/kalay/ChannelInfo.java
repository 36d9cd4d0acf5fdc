/*
 * Describes one channel placed in the multi-view grid: the device UID, the camera channel index,
 * the display name and the grid-wide MonitorIndex, plus an optional database id, UUID, nickname
 * and selection flag. It is passed between components as a Parcelable, and ChannelFragment gets
 * lists of it through its arguments; it can also be Java-serialized. Each constructor fills a
 * different subset of the fields, and the rest keep Java defaults.
 */
package com.tutk.kalay;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ChannelInfo implements Parcelable, Serializable {
    public long DBID;
    public String UUID;
    public String UID;
    public int ChannelIndex;
    public String ChannelName;
    /**
     * A grid-wide position; ChannelFragment subtracts viewCount*pageIndex from it to get the slot
     * on its page.
     */
    public int MonitorIndex;
    public String NickName;
    /**
     * Not written by writeToParcel, so a copy rebuilt from a Parcel always has select false.
     */
    public boolean select;
    /**
     * Instantiates a new Channel info.
     *
     * @param dbid         the dbid
     * @param uid          the uid
     * @param channelName  the channel name
     * @param channelIndex the channel index
     * @param monitorIndex the monitor index
     */
    public ChannelInfo(long dbid, String uid, String channelName, int channelIndex, int monitorIndex) {
        // UUID and NickName stay null with this constructor.
        this.DBID = dbid;
        this.UID = uid;
        this.ChannelIndex = channelIndex;
        this.ChannelName = channelName;
        this.MonitorIndex = monitorIndex;
    }

    public ChannelInfo(String uuid, String nickName, String uid,
               int nChannelID, String channelName, int nMonitorIndex) {
        this.UUID = uuid;
        this.NickName = nickName;
        this.UID = uid;
        this.ChannelIndex = nChannelID;
        this.ChannelName = channelName;
        this.MonitorIndex = nMonitorIndex;
    }

    /**
     * DBID stays 0 and UUID stays null with this constructor.
     */
    public ChannelInfo(String uid,String nickname,int nSelChannel,String channelName,int monitorIndex,boolean select){
        this.UID = uid;
        this.NickName = nickname;
        this.ChannelIndex = nSelChannel;
        this.ChannelName = channelName;
        this.MonitorIndex = monitorIndex;
        this.select = select;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one without the
     * other shifts every later field.
     */
    protected ChannelInfo(Parcel in) {
        this.DBID = in.readLong();
        this.UUID = in.readString();
        this.NickName = in.readString();
        this.UID = in.readString();
        this.ChannelIndex = in.readInt();
        this.ChannelName = in.readString();
        this.MonitorIndex = in.readInt();
    }

    /**
     * Gets channel index.
     *
     * @return the channel index
     */
    public int getChannelIndex() {
        return ChannelIndex;
    }

    /**
     * Gets channel name.
     *
     * @return the channel name
     */
    public String getChannelName() {
        return ChannelName;
    }

    /**
     * Gets monitor index.
     *
     * @return the monitor index
     */
    public int getMonitorIndex() {
        return MonitorIndex;
    }

    /**
     * Gets uid.
     *
     * @return the uid
     */
    public String getUID() {
        return UID;
    }

    public void setChannelName(String channelName) {
        this.ChannelName = channelName;
    }

    public void setMonitorIndex(int monitorIndex) {
        this.MonitorIndex = monitorIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order DBID, UUID, NickName, UID, ChannelIndex, ChannelName, MonitorIndex must
        // match the Parcel constructor.
        dest.writeLong(DBID);
        dest.writeString(UUID);
        dest.writeString(NickName);
        dest.writeString(UID);
        dest.writeInt(ChannelIndex);
        dest.writeString(ChannelName);
        dest.writeInt(MonitorIndex);
    }

    public static final Creator<ChannelInfo> CREATOR = new Creator<ChannelInfo>() {
        @Override
        public ChannelInfo createFromParcel(Parcel in) {
            return new ChannelInfo(in);
        }

        @Override
        public ChannelInfo[] newArray(int size) {
            return new ChannelInfo[size];
        }
    };
}
