/*
 * Runs one device and its channels through DatabaseManager's add, update, read and remove calls.
 * The device is read back through a second manager on the same application context, so the checks
 * see stored values. The test also checks that removing by UID leaves another UID's channel in
 * place.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    @Test
    public void addsUpdatesAndRemovesADeviceAndItsChannels() {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        // The returned row id is the DBID that the DBID-based updates and the later assertion use.
        long id = db.addDevice("Hall", "UID1", "", "", "admin", "888888", 3, 0, 2);
        db.addChannel("UID1", "CH2", 1, -1);
        // CH2 is added before CH1, yet the read returns CH1 first, so the order comes from the
        // read and not from insertion.
        db.addChannel("UID1", "CH1", 0, -1);
        // A channel under a second UID shows that the UID-based calls touch only their own rows.
        db.addChannel("UID2", "other", 0, -1);

        db.updateDeviceInfoByDBID(id, "UID1", "Door", "", "", "admin", "abc123", 3, 1);
        db.updateDeviceLocalPW("UID1", "abc1234");
        db.updateDeviceAudioFormat("UID1", 138);
        db.updateDeviceModeByDBID(id, "UID1", 1, 0);
        db.updateChannelInfoByUID("UID1", 1, 4, "Garage");

        // A fresh manager reads the device, so the values come from storage rather than from state
        // in the first object.
        List<DeviceInfo> devices = new DatabaseManager(RuntimeEnvironment.getApplication()).getAllDevices();
        assertEquals(1, devices.size());
        DeviceInfo d = devices.get(0);
        assertEquals(id, d.DBID);
        assertEquals("Door", d.NickName);
        assertEquals("UID1", d.UID);
        assertEquals("abc1234", d.View_Password);
        assertEquals(1, d.ChannelIndex);
        assertEquals(138, d.AudioFormat);
        // Type keeps the 2 given to addDevice, since none of the updates shown change it.
        assertEquals(2, d.Type);
        assertEquals(1, d.DebugMode);
        assertEquals(0, d.NotificationMode);

        List<ChannelInfo> channels = db.getChannelsByUID("UID1");
        assertEquals(2, channels.size());
        assertEquals("CH1", channels.get(0).ChannelName);
        // The update with index 1 renamed the CH2 row and set its monitor index to 4.
        assertEquals("Garage", channels.get(1).ChannelName);
        assertEquals(4, channels.get(1).MonitorIndex);

        db.removeAllChannelByUID("UID1");
        db.removeDeviceByUID("UID1");
        assertTrue(db.getAllDevices().isEmpty());
        assertTrue(db.getChannelsByUID("UID1").isEmpty());
        assertEquals(1, db.getChannelsByUID("UID2").size());
    }
}
