/*
 * Its setup follows a fixed order: the update server first, then its check URL as a system
 * property, then a fresh process with Bluetooth, and only then the activity. That order lets the
 * app's first update check and its Bluetooth setup see them.
 */
package com.calrovo.treeofmind;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import updateserver.UpdateServer;

/**
 * The start command's host (README): Robolectric starts MainActivity on a host with Bluetooth LE
 * and the adapter on, with the update stand-in serving, prints the page address and keeps the app
 * and its main looper running for start.seconds seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHost {

    @Test
    public void host() throws Exception {
        UpdateServer updates = new UpdateServer(TestApks.build("com.calrovo.treeofmind", 18), 18, "1.8",
                "Served by the update stand-in", 0).begin();
        System.setProperty("treeofmind.update.url", updates.checkUrl());
        AppTestSupport.freshProcess();
        AppTestSupport.bluetoothHost();
        ActivityController<MainActivity> controller = AppTestSupport.start();
        MainActivity activity = controller.get();
        // Both lines are printed and flushed before the long wait, so a reader of standard output
        // gets them at once.
        System.out.println("PAGE " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("WSPORT " + ((app.eeg.server.EegWebSocketManager) activity.bridgeHost.manager).port);
        System.out.flush();
        // start.seconds defaults to 60, which gives 60000 ms of app and looper time.
        AppTestSupport.run(1000L * Long.parseLong(System.getProperty("start.seconds", "60")));
        // The lifecycle is wound down before the server stops, so the app is no longer running
        // when its update source goes away.
        controller.pause().stop().destroy();
        updates.stop();
    }
}
