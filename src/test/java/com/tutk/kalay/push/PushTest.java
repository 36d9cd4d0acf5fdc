package com.tutk.kalay.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.push.xinge.XGPush;
import com.tutk.kalay.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.push.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest implements TPNSTask.ResponseListener {
    private Application app;
    private PushServer server;
    private String response;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new PushServer(app);
        System.setProperty(TPNSTask.URL_BASE_PROPERTY, server.getBaseUrl());
        TPNSTask.registResponseListener(this);
        new DatabaseManager(app).addDevice("Cam", "UID1", "", "", "admin", "abc123", 3, 0, 0);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(TPNSTask.URL_BASE_PROPERTY);
        server.close();
    }

    @Override
    public void httpResponse(String response) {
        this.response = response;
    }

    private String awaitResponse() throws InterruptedException {
        response = null;
        for (int i = 0; i < 500 && response == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return response;
    }

    private int notifications() {
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).size();
    }

    @Test
    public void aMappedDeviceEventNotifiesUntilUnmapped() throws Exception {
        XGPush.mapping(app, "UID1");
        String reply = awaitResponse();
        assertTrue(reply, reply.contains("Success") && reply.contains("200"));

        assertEquals(1, server.deviceEvent("UID1", "Motion detected", 1, ""));
        assertEquals(1, notifications());

        XGPush.unmapping(app, "UID1");
        assertTrue(awaitResponse().contains("Success"));
        assertEquals(0, server.deviceEvent("UID1", "Motion detected", 1, ""));
        assertEquals(1, notifications());

        XGPush.unmapping(app, "UID1");
        assertTrue(awaitResponse().contains("404"));
    }
}
