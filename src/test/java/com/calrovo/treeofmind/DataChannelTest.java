/*
 * Drives the app's local WebSocket data channel end to end, using WsClient connections to the
 * server held by the launched activity. Each test starts the app through AppTestSupport, reads the
 * server port from the activity's bridge manager, and opens fresh sockets to it. The tests cover
 * the command replies, events that reach only their subscribers plus a snapshot on subscribe, the
 * effect of the cache-clearing command on the WebView, and the handling of control frames,
 * fragments and bad framing. The last test also checks that closed connections leave the server's
 * list.
 */
package com.calrovo.treeofmind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import app.eeg.server.EegWebSocketManager;
import app.eeg.server.EegWebSocketServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import event.EventType;

import fi.iki.elonen.NanoWSD.WebSocketFrame;
import fi.iki.elonen.NanoWSD.WebSocketFrame.OpCode;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataChannelTest {
    private MainActivity activity;
    private int port;

    /**
     * Runs before every test, so each test gets its own launched activity; the port is read after
     * launch because it comes from the manager that the activity built.
     */
    @Before
    public void startApp() {
        AppTestSupport.bluetoothHost();
        activity = AppTestSupport.start().get();
        port = ((EegWebSocketManager) activity.bridgeHost.manager).port;
    }

    /**
     * Casts through the manager to reach the server object, which is used only for its connections
     * list when checking that sockets are released.
     */
    private EegWebSocketServer server() {
        return (EegWebSocketServer) ((EegWebSocketManager) activity.bridgeHost.manager).server;
    }

    @Test
    public void everyCommandIsAnswered() throws Exception {
        // The try-with-resources closes the socket even when an assert fails, so a failing test
        // does not leave connections open for the next one.
        try (WsClient client = new WsClient(port)) {
            client.command("getAppVersion", "");
            assertEquals("1.7", client.result("getAppVersion"));
            client.command("getAppVersionCode", "");
            assertEquals("17", client.result("getAppVersionCode"));
            client.command("getWebEngineInfo", "");
            assertEquals("{\"engine\":\"system\"}", client.result("getWebEngineInfo"));
            client.command("getFoundDevices", "");
            assertEquals("[]", client.result("getFoundDevices"));
            client.command("getCurrentDeviceInfo", "");
            assertFalse(JsonParser.parseString(client.result("getCurrentDeviceInfo")).getAsJsonObject().get("connected").getAsBoolean());
            client.command("isScanning", "");
            assertEquals("false", client.result("isScanning"));
            client.command("isBluetoothEegReceiving", "");
            assertEquals("false", client.result("isBluetoothEegReceiving"));
            // The four scan and connection commands are not served over this channel; each reply
            // must carry the DEVICE_MANAGER_REQUIRED marker instead of doing the action.
            for (String refused : new String[]{"startScan", "stopScan", "connectDevice", "disconnectDevice"}) {
                client.command(refused, "");
                assertTrue(client.result(refused).contains("DEVICE_MANAGER_REQUIRED"));
            }
            client.command("checkBluetoothState", "");
            JsonObject bluetooth = JsonParser.parseString(client.result("checkBluetoothState")).getAsJsonObject();
            assertTrue(bluetooth.get("bleSupported").getAsBoolean());
            assertTrue(bluetooth.get("bluetoothEnabled").getAsBoolean());
            // In this setup the permissions report as not granted while support and enabled report
            // true, so the reply keeps each field separate rather than folding them into one flag.
            assertFalse(bluetooth.get("permissionsGranted").getAsBoolean());
            assertTrue(bluetooth.get("managedByDeviceManager").getAsBoolean());
            client.command("getStatusBarHeight", "");
            assertEquals("24", client.result("getStatusBarHeight"));
            client.command("clearCache", "");
            assertEquals("true", client.result("clearCache"));
            client.command("openDeviceManager", "");
            assertEquals("true", client.result("openDeviceManager"));

            // A bare "ping" text is answered with the text "pong", outside the JSON command
            // format.
            client.send("ping");
            assertEquals("pong", client.read().getTextPayload());
            // An unknown command, a message with only a requestId, and text that is not JSON must
            // all go unanswered. silentFor(500) checks that none of the three produced a frame,
            // and the getAppVersion after it shows the connection still serves commands.
            client.command("noSuchCommand", "");
            client.send("{\"requestId\":\"1\"}");
            client.send("{not json");
            assertTrue(client.silentFor(500));
            client.command("getAppVersion", "");
            assertEquals("1.7", client.result("getAppVersion"));
        }
    }

    @Test
    public void eventsReachTheirSubscribersOnly() throws Exception {
        // Two clients let each subscription be checked against the other, so an event sent to the
        // wrong connection shows up as a frame where silence is expected.
        try (WsClient eeg = new WsClient(port); WsClient other = new WsClient(port)) {
            // The second argument is spliced into the command's JSON, hence its leading comma.
            eeg.command("subscribe", ",\"dataType\":\"CONNECTIVITY\"");
            assertEquals("true", eeg.result("subscribe"));
            // Subscribing to CONNECTIVITY gets two answers: the "true" result and then a snapshot
            // event with the current state, which here shows data not ready.
            JsonObject snapshot = eeg.json();
            assertEquals("CONNECTIVITY", snapshot.get("type").getAsString());
            assertFalse(snapshot.getAsJsonObject("payload").get("dataReady").getAsBoolean());
            eeg.command("subscribe", ",\"dataType\":\"ATTENTION\"");
            assertEquals("true", eeg.result("subscribe"));
            // ATTENTION has had no value yet, so subscribing to it sends no snapshot.
            assertTrue(eeg.silentFor(300));
            // An unknown type and a missing dataType are both refused with "false", and neither
            // counts as a subscription.
            other.command("subscribe", ",\"dataType\":\"NOPE\"");
            assertEquals("false", other.result("subscribe"));
            other.command("subscribe", "");
            assertEquals("false", other.result("subscribe"));
            other.command("subscribe", ",\"dataType\":\"CONTACT_STATE\"");
            assertEquals("true", other.result("subscribe"));

            // The value 42 must reach only the ATTENTION subscriber, and the contact change after
            // it must reach only the CONTACT_STATE subscriber; the closing silentFor confirms eeg
            // got no contact event.
            MainActivity.dispatchEvent(activity, EventType.ATTENTION, 42);
            JsonObject attention = eeg.json();
            assertEquals("ATTENTION", attention.get("type").getAsString());
            assertEquals(42, attention.get("payload").getAsInt());
            activity.deviceComponent.bluetoothObserver.notifyContactState(1);
            JsonObject contact = other.json();
            assertEquals("CONTACT_STATE", contact.get("type").getAsString());
            assertEquals(1, contact.get("payload").getAsInt());
            assertTrue(eeg.silentFor(300));

            ((EegWebSocketManager) activity.bridgeHost.manager).sendSnapshot(EventType.CONNECTIVITY, "{\"state\":1}");
            assertEquals(1, eeg.json().getAsJsonObject("payload").get("state").getAsInt());

            eeg.command("unsubscribe", ",\"dataType\":\"ATTENTION\"");
            assertEquals("true", eeg.result("unsubscribe"));
            // After unsubscribe, an event of the same type sends nothing to this client.
            MainActivity.dispatchEvent(activity, EventType.ATTENTION, 7);
            assertTrue(eeg.silentFor(300));

            // A client that subscribes after the contact change gets the last value, 1, at once,
            // so the server keeps the latest payload of each type for new subscribers.
            try (WsClient late = new WsClient(port)) {
                late.command("subscribe", ",\"dataType\":\"CONTACT_STATE\"");
                assertEquals("true", late.result("subscribe"));
                assertEquals(1, late.json().get("payload").getAsInt());
            }
        }
    }

    @Test
    public void clearCacheClearsTheWebViewData() throws Exception {
        // A cookie and a loaded page give the WebView data for clearCache to remove.
        CookieManager.getInstance().setCookie("https://www.web-host.example", "a=1");
        activity.webView.loadUrl("https://www.web-host.example/other");
        try (WsClient client = new WsClient(port)) {
            client.command("clearCache", "");
            assertEquals("true", client.result("clearCache"));
        }
        // The results are checked only after the main looper is idled, so any work the command
        // posts there has run before the shadow flags are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled());
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());
        assertTrue(shadowOf(activity.webView).wasClearFormDataCalled());
        // The cookies must be gone as well as the cache, history and form data.
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void controlFramesAndFragments() throws Exception {
        try (WsClient client = new WsClient(port)) {
            // A Ping control frame with a two-byte payload must be answered with a Pong whose
            // payload has the same length.
            client.frame(OpCode.Ping, true, new byte[]{9, 8});
            WebSocketFrame pong = client.read();
            assertEquals(OpCode.Pong, pong.getOpCode());
            assertEquals(2, pong.getBinaryPayload().length);

            // The command JSON is split at bytes 10 and 20 into a Text frame and two Continuation
            // frames. The first two frames are not final, so the server must buffer them and stay
            // silent until the last piece arrives.
            byte[] whole = "{\"command\":\"getAppVersion\",\"requestId\":\"r-getAppVersion\"}".getBytes(StandardCharsets.UTF_8);
            client.frame(OpCode.Text, false, java.util.Arrays.copyOfRange(whole, 0, 10));
            client.frame(OpCode.Continuation, false, java.util.Arrays.copyOfRange(whole, 10, 20));
            assertTrue(client.silentFor(300));
            client.frame(OpCode.Continuation, true, java.util.Arrays.copyOfRange(whole, 20, whole.length));
            // Once the final fragment lands, the reassembled message is answered once, and the
            // silentFor after it shows there is no second reply.
            assertEquals("1.7", client.result("getAppVersion"));
            assertTrue(client.silentFor(300));

            // The payload is a close status code in the two-byte big-endian form that WebSocket
            // uses; the server must reply with its own Close frame carrying 1000, the
            // normal-closure code.
            client.frame(OpCode.Close, true, new byte[]{3, (byte) 0xE8});
            WebSocketFrame close = client.read();
            assertEquals(OpCode.Close, close.getOpCode());
            assertEquals(1000, ((WebSocketFrame.CloseFrame) close).getCloseCode().getValue());
        }
        try (WsClient stray = new WsClient(port)) {
            // A Continuation frame with no message in progress is a protocol error. The server
            // must answer with Close code 1002 and then close the socket, which read returning -1
            // (end of stream) confirms.
            stray.frame(OpCode.Continuation, true, new byte[]{1});
            WebSocketFrame close = stray.read();
            assertEquals(OpCode.Close, close.getOpCode());
            assertEquals(1002, ((WebSocketFrame.CloseFrame) close).getCloseCode().getValue());
            assertEquals(-1, stray.socket.getInputStream().read());
        }
        // Removal from the server's connections list may lag behind the socket close, so the loop
        // polls every 20 ms for up to 3 s before the final assert.
        long deadline = System.currentTimeMillis() + 3000;
        while (!server().connections.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(server().connections.isEmpty());
    }
}
