/*
 * Stores the device list and each DVR's channel layout in SQLite through SQLiteOpenHelper. Devices
 * are added whole and then edited by row _id or by UID. Channels are keyed by UID plus
 * channel_index. getAllDevices and getChannelsByUID turn rows into DeviceInfo and ChannelInfo
 * lists for the activities. The tables are linked only by the dev_uid text, with no foreign key,
 * so removing a device and removing its channels are separate calls.
 */
package com.tutk.kalay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The app's database: the device table (one row per configured device) and the channel table
 * (the channels of each DVR). Every method opens the database and closes it again.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "kalay.db";
    /**
     * SQLiteOpenHelper calls onCreate only when no database exists, and onUpgrade only when this
     * number rises above the stored one. While it stays 1, edits to the CREATE strings reach fresh
     * installs only.
     */
    private static final int DB_VERSION = 1;
    public static final String TABLE_DEVICE = "device";
    public static final String TABLE_CHANNEL = "channel";

    // TPNSManager reads these columns by position as well as by name: keep the order.
    private static final String SQL_CREATE_DEVICE = "CREATE TABLE " + TABLE_DEVICE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_nickname TEXT, dev_uid TEXT, dev_name TEXT, "
            + "dev_pwd TEXT, view_acc TEXT, view_pwd TEXT, event_notification INTEGER, "
            + "camera_channel INTEGER, snapshot BLOB, ask_format_sdcard INTEGER DEFAULT 0, "
            + "audioformat INTEGER DEFAULT 0, dev_type INTEGER DEFAULT 0, debug_mode INTEGER DEFAULT 0, "
            + "notification_mode INTEGER DEFAULT 1)";
    /**
     * monitor_index holds the grid slot that ChannelViewActivity pages by. A row belongs to a
     * device only through its dev_uid text.
     */
    private static final String SQL_CREATE_CHANNEL = "CREATE TABLE " + TABLE_CHANNEL + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_uid TEXT, channel_name TEXT, "
            + "channel_index INTEGER, monitor_index INTEGER)";

    public DatabaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created together, on the first open of a new database.
        db.execSQL(SQL_CREATE_DEVICE);
        db.execSQL(SQL_CREATE_CHANNEL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Columns not set here take their DEFAULTs: audioformat, debug_mode and ask_format_sdcard
     * become 0, notification_mode becomes 1, and snapshot stays NULL. Returns the new _id, or -1
     * when SQLiteDatabase.insert fails.
     */
    public long addDevice(String dev_nickname, String dev_uid, String dev_name, String dev_pwd, String view_acc,
                          String view_pwd, int event_notification, int camera_channel, int dev_type) {
        ContentValues values = new ContentValues();
        values.put("dev_nickname", dev_nickname);
        values.put("dev_uid", dev_uid);
        values.put("dev_name", dev_name);
        values.put("dev_pwd", dev_pwd);
        values.put("view_acc", view_acc);
        values.put("view_pwd", view_pwd);
        values.put("event_notification", event_notification);
        values.put("camera_channel", camera_channel);
        values.put("dev_type", dev_type);
        SQLiteDatabase db = getWritableDatabase();
        long id = db.insert(TABLE_DEVICE, null, values);
        db.close();
        return id;
    }

    /**
     * Nothing here stops a second row with the same dev_uid and channel_index;
     * updateChannelInfoByUID would then change both rows.
     */
    public void addChannel(String dev_uid, String channel_name, int channel_index, int monitor_index) {
        ContentValues values = new ContentValues();
        values.put("dev_uid", dev_uid);
        values.put("channel_name", channel_name);
        values.put("channel_index", channel_index);
        values.put("monitor_index", monitor_index);
        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE_CHANNEL, null, values);
        db.close();
    }

    /**
     * Deletes every row with this UID; the channel rows stay until removeAllChannelByUID. SQLite's
     * default = on TEXT is case-sensitive, unlike the equalsIgnoreCase lookups in
     * ChannelViewActivity.
     */
    public void removeDeviceByUID(String dev_uid) {
        delete(TABLE_DEVICE, "dev_uid = ?", new String[]{dev_uid});
    }

    public void removeAllChannelByUID(String dev_uid) {
        delete(TABLE_CHANNEL, "dev_uid = ?", new String[]{dev_uid});
    }

    /**
     * Changes only view_pwd, on every row of this UID; an unknown UID changes nothing.
     */
    public void updateDeviceLocalPW(String dev_uid, String view_pwd) {
        ContentValues values = new ContentValues();
        values.put("view_pwd", view_pwd);
        update(TABLE_DEVICE, values, "dev_uid = ?", new String[]{dev_uid});
    }

    public void updateDeviceAudioFormat(String dev_uid, int audioformat) {
        ContentValues values = new ContentValues();
        values.put("audioformat", audioformat);
        update(TABLE_DEVICE, values, "dev_uid = ?", new String[]{dev_uid});
    }

    /**
     * Rewrites dev_uid along with the two modes on the row with this _id.
     */
    public void updateDeviceModeByDBID(long db_id, String dev_uid, int debug_mode, int notification_mode) {
        ContentValues values = new ContentValues();
        values.put("dev_uid", dev_uid);
        values.put("debug_mode", debug_mode);
        values.put("notification_mode", notification_mode);
        update(TABLE_DEVICE, values, "_id = ?", new String[]{String.valueOf(db_id)});
    }

    /**
     * Only existing rows change; an unmatched UID and channel_index pair inserts nothing.
     * channel_index is the match key and is never rewritten.
     */
    public void updateChannelInfoByUID(String dev_uid, int channel_index, int monitor_index, String channel_name) {
        ContentValues values = new ContentValues();
        values.put("channel_name", channel_name);
        values.put("monitor_index", monitor_index);
        update(TABLE_CHANNEL, values, "dev_uid = ? AND channel_index = ?",
                new String[]{dev_uid, String.valueOf(channel_index)});
    }

    /**
     * Rewrites the editable fields of one row by _id; audioformat, dev_type, the modes and
     * snapshot keep their values.
     */
    public void updateDeviceInfoByDBID(long db_id, String dev_uid, String dev_nickname, String dev_name, String dev_pwd,
                                       String view_acc, String view_pwd, int event_notification, int camera_channel) {
        ContentValues values = new ContentValues();
        values.put("dev_uid", dev_uid);
        values.put("dev_nickname", dev_nickname);
        values.put("dev_name", dev_name);
        values.put("dev_pwd", dev_pwd);
        values.put("view_acc", view_acc);
        values.put("view_pwd", view_pwd);
        values.put("event_notification", event_notification);
        values.put("camera_channel", camera_channel);
        update(TABLE_DEVICE, values, "_id = ?", new String[]{String.valueOf(db_id)});
    }

    /**
     * Every device row in _id order. UUID is left null (it belongs to the device's MyCamera) and
     * Status empty.
     */
    public ArrayList<DeviceInfo> getAllDevices() {
        ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
        SQLiteDatabase db = getReadableDatabase();
        // The getLong, getString and getInt indexes below follow this projection, not the table's
        // column order: index 7 is audioformat. A column inserted here shifts every index after
        // it.
        Cursor cursor = db.query(TABLE_DEVICE, new String[]{"_id", "dev_nickname", "dev_uid", "view_acc", "view_pwd",
                        "event_notification", "camera_channel", "audioformat", "dev_type", "debug_mode", "notification_mode"},
                null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            list.add(new DeviceInfo(cursor.getLong(0), null, cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), "", cursor.getInt(5), cursor.getInt(6), null,
                    cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10)));
        }
        // The cursor is closed before the database; an empty table gives an empty list.
        cursor.close();
        db.close();
        return list;
    }

    /**
     * The channel rows of one DVR in channel order.
     */
    public ArrayList<ChannelInfo> getChannelsByUID(String dev_uid) {
        ArrayList<ChannelInfo> list = new ArrayList<ChannelInfo>();
        SQLiteDatabase db = getReadableDatabase();
        // An unmatched UID gives an empty list; rows come back ordered by channel_index,
        // ascending.
        Cursor cursor = db.query(TABLE_CHANNEL, new String[]{"_id", "dev_uid", "channel_name", "channel_index", "monitor_index"},
                "dev_uid = ?", new String[]{dev_uid}, null, null, "channel_index");
        while (cursor.moveToNext()) {
            list.add(new ChannelInfo(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getInt(3), cursor.getInt(4)));
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Shared by the update methods. The row count db.update returns is dropped, so callers cannot
     * tell whether anything matched.
     */
    private void update(String table, ContentValues values, String where, String[] args) {
        SQLiteDatabase db = getWritableDatabase();
        db.update(table, values, where, args);
        db.close();
    }

    /**
     * Shared by the remove methods: open, delete by the where clause, close.
     */
    private void delete(String table, String where, String[] args) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(table, where, args);
        db.close();
    }
}
