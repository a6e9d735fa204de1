/*
 * Drives MainActivity under Robolectric through its screen behaviour. It covers window flags and
 * the saved rotation at start, the blocking dialogs shown when Bluetooth setup or the data channel
 * fails, and the offline view with its retry. It also covers WebView progress, error and link
 * handling, back navigation and the rotation picker. Tests that depend on startup conditions call
 * AppTestSupport.freshProcess and set the network state before launch; the others start directly.
 * Rotation state is shared through the display_settings preference key screen_rotation, which
 * saveRotation writes before start and the picker tests read back.
 */
package com.calrovo.treeofmind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.BroadcastReceiver;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ListView;

import app.eeg.server.EegWebSocketManager;
import app.ui.MainDelayedTask;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * commit writes synchronously, so the value is in place before the next start reads it.
     */
    private static void saveRotation(int mode) {
        RuntimeEnvironment.getApplication().getSharedPreferences("display_settings", Context.MODE_PRIVATE)
                .edit().putInt("screen_rotation", mode).commit();
    }

    /**
     * Request stub in which only the URL and the main-frame flag vary between calls; every other
     * field is fixed.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void startIsFullScreenAndRestoresTheSavedRotation() {
        // Stored mode 3 must show as a 90 degree angle, the same angle the picker's item 2
        // produces later.
        saveRotation(3);
        MainActivity activity = AppTestSupport.start().get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        int visible = activity.getWindow().getInsetsController().getRequestedVisibleTypes();
        assertEquals(0, visible & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()));
        assertFalse(activity.getActionBar().isShowing());
        assertEquals(90, activity.rotationLayout.getAngle());
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().contains("?wsPort="));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());

        // An unrecognised stored value such as 7 falls back to angle 0 on a new start.
        saveRotation(7);
        assertEquals(0, AppTestSupport.start().get().rotationLayout.getAngle());
    }

    @Test
    public void sdkSetupFailureBlocksTheApp() {
        AppTestSupport.freshProcess();
        AppTestSupport.network(true);
        // registerReceiver always throws on this wrapper, and getApplicationContext returns the
        // wrapper itself, so a caller that asks for the application context still reaches the
        // throwing method.
        Context refusing = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
                throw new SecurityException("receiver refused");
            }
        };
        // Replacing the singleton before launch makes the app's Bluetooth setup run against the
        // refusing context.
        app.cleardevice.BleDeviceManager.instance = new app.cleardevice.BleDeviceManager(refusing);
        MainActivity activity = AppTestSupport.launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("脑电服务初始化失败", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("receiver refused"));
        assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // url stays null because no page load is attempted after setup fails; the single positive
        // button then finishes the activity.
        assertEquals(null, activity.url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void channelFailureOffersRetryAndExit() {
        AppTestSupport.freshProcess();
        AppTestSupport.network(true);
        EegWebSocketManager broken = EegWebSocketManager.getInstance(RuntimeEnvironment.getApplication());
        // A null running flag makes the channel start fail, which must raise a dialog with retry
        // and exit buttons.
        broken.running = null;
        MainActivity activity = AppTestSupport.launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("系统服务启动失败", shadowOf(dialog).getTitle().toString());
        assertEquals("重试", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // A fresh false flag lets the retry succeed, and the loaded URL then carries this
        // manager's port.
        broken.running = new java.util.concurrent.atomic.AtomicBoolean(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().contains("?wsPort=" + broken.port));
        assertFalse(activity.isFinishing());

        // Breaking both fields again and calling startServiceAndLoad directly shows the dialog
        // anew; this time its negative button must finish the activity.
        broken.running = null;
        broken.server = null;
        activity.startServiceAndLoad();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noNetworkViewPulsesAndRetryLoadsThePage() {
        AppTestSupport.freshProcess();
        AppTestSupport.network(false);
        MainActivity activity = AppTestSupport.launch().get();
        // While offline, the WebView is hidden and the offline view pulses its icon with an
        // endless repeat.
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(View.VISIBLE, activity.noNetworkView.getVisibility());
        assertSame(activity.noNetworkView.iconView, activity.noNetworkView.pulseAnimator.getTarget());
        assertEquals(android.animation.ValueAnimator.INFINITE,
                shadowOf(activity.noNetworkView.pulseAnimator).getActualRepeatCount());
        // A second check while still offline must reuse the same animator and must not load
        // anything.
        Object pulse = activity.noNetworkView.pulseAnimator;
        activity.checkNetworkAndLoad();
        assertSame(pulse, activity.noNetworkView.pulseAnimator);
        assertEquals(null, shadowOf(activity.webView).getLastLoadedUrl());

        AppTestSupport.network(true);
        // Child 3 of the offline view's content is clicked as the retry control; it is found by
        // position, so reordering that layout changes what this clicks.
        ViewGroup content = (ViewGroup) activity.noNetworkView.getChildAt(0);
        content.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Advancing the clock by one second lets any load that the retry posted with a delay run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.noNetworkView.getVisibility());
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().contains("?wsPort="));
    }

    @Test
    public void pageFeedbackAndBack() {
        MainActivity activity = AppTestSupport.start().get();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Page start shows the bar at 10, so it is visible before the first progress report
        // arrives.
        client.onPageStarted(activity.webView, activity.url, null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(10, activity.progressBar.getProgress());
        shadowOf(activity.webView).getWebChromeClient().onProgressChanged(activity.webView, 60);
        assertEquals(60, activity.progressBar.getProgress());
        // Progress 100 hides the bar, and a finished page hides it too after a fresh start.
        shadowOf(activity.webView).getWebChromeClient().onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        client.onPageStarted(activity.webView, activity.url, null);
        client.onPageFinished(activity.webView, activity.url);
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        // A failed sub-resource stays silent; only a main-frame failure shows a toast.
        client.onReceivedError(activity.webView, request("https://www.web-host.example/a.png", false), null);
        assertEquals(0, ShadowToast.shownToastCount());
        client.onReceivedError(activity.webView, request(activity.url, true), null);
        assertEquals("页面加载失败", ShadowToast.getTextOfLatestToast());

        // An https link stays in the WebView (false). A tel: link returns true and is handed on as
        // an ACTION_VIEW intent carrying the same URI.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://www.web-host.example/next", true)));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:10086", true)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:10086", started.getDataString());

        // Back walks the WebView history while it can go back, and finishes the activity only when
        // it cannot.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationPickerTurnsSavesAndReloads() {
        MainActivity activity = AppTestSupport.start().get();
        // Running the delayed task with argument 0 opens the rotation picker dialog.
        new MainDelayedTask(activity, 0).run();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = picker.getListView();
        // Four choices, with position 0 checked before any choice has been saved.
        assertEquals(4, list.getCount());
        assertEquals(0, list.getCheckedItemPosition());
        assertEquals("向右旋转 90°", list.getItemAtPosition(2));
        // Item 2 turns the layout to 90 degrees, stores mode 3, reloads once and closes the
        // picker.
        shadowOf(picker).clickOnItem(2);
        assertEquals(90, activity.rotationLayout.getAngle());
        assertEquals(3, activity.getSharedPreferences("display_settings", Context.MODE_PRIVATE).getInt("screen_rotation", 1));
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        assertFalse(picker.isShowing());

        new MainDelayedTask(activity, 0).run();
        picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, picker.getListView().getCheckedItemPosition());
        // Picking the already-saved item again does not reload, so the count stays at 1.
        shadowOf(picker).clickOnItem(2);
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

        new MainDelayedTask(activity, 0).run();
        picker = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button dismisses the picker and leaves both the angle and the stored mode
        // unchanged.
        picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90, activity.rotationLayout.getAngle());
        assertEquals(3, activity.getSharedPreferences("display_settings", Context.MODE_PRIVATE).getInt("screen_rotation", 1));
    }
}
