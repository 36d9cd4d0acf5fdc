/*
 * Plain data holder whose constructor copies its arguments straight into matching public fields,
 * which callers then read and change in place with no checks.
 */
package com.tutk.kalay;

import android.graphics.Bitmap;

/**
 * One configured device as the screens hold it: a row of the device table plus the camera's
 * UUID and connection state text. Its fields are read and written directly.
 */
public class DeviceInfo {
    public long DBID;
    public String UUID;
    public String NickName;
    public String UID;
    public String View_Account;
    public String View_Password;
    /**
     * A localized connstus_* text.
     */
    public String Status;
    public int EventNotification;
    public int ChannelIndex;
    public int AudioFormat;
    /**
     * 0 IPC, 1 doorbell, 2 DVR, 3 fisheye.
     */
    public int Type;
    public int DebugMode;
    public int NotificationMode;
    /**
     * This is not a constructor argument, so every new instance starts with false.
     */
    public boolean isGetSnapshot = false;

    /**
     * The arguments follow the columns of the device table. The snapshot is not kept: the tiles
     * read the snapshot file.
     */
    public DeviceInfo(long DBID, String UUID, String NickName, String UID, String View_Account, String View_Password,
                      String Status, int EventNotification, int ChannelIndex, Bitmap snapshot, int AudioFormat,
                      int Type, int DebugMode, int NotificationMode) {
        // Every argument except snapshot goes into the field of the same name, so the field list
        // mirrors the argument list without the bitmap.
        this.DBID = DBID;
        this.UUID = UUID;
        this.NickName = NickName;
        this.UID = UID;
        this.View_Account = View_Account;
        this.View_Password = View_Password;
        this.Status = Status;
        this.EventNotification = EventNotification;
        this.ChannelIndex = ChannelIndex;
        this.AudioFormat = AudioFormat;
        this.Type = Type;
        this.DebugMode = DebugMode;
        this.NotificationMode = NotificationMode;
    }
}
