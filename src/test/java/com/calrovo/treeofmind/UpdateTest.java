/*
 * Exercises the app's update flow against a local UpdateServer. It covers the version check and
 * its offer dialog, the download with progress, package, signature and version checks on the
 * downloaded file, the install-permission detour, the PackageInstaller session, and reuse or
 * removal of a file already at the download path. Each scenario calls serve, which builds an APK
 * and points the treeofmind.update.url property at a new server. It then starts the activity and
 * polls for dialogs with awaitDialog while AppTestSupport.run advances the app. The package
 * manager is primed so the installed app and the downloaded archive report chosen signatures.
 */
package com.calrovo.treeofmind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * One fixed signature is given to both the installed app and the acceptable archives, so the
     * signatures match unless a test supplies another.
     */
    private static final Signature OURS = new Signature("0a0b0c0d");
    /**
     * Holds the latest server only; serve overwrites it, which is why tests stop each server
     * themselves before serving again.
     */
    private UpdateServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private static PackageManager packages() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    /** The installed app carries our signature. */
    private static void signInstalledApp() throws Exception {
        // Re-registers the app's own package info with OURS attached, giving the update check a
        // signature to compare against.
        PackageInfo installed = packages().getPackageInfo("com.calrovo.treeofmind", 0);
        installed.signatures = new Signature[]{OURS};
        shadowOf(packages()).installPackage(installed);
    }

    private static File downloadTarget() {
        // Fixed name in the external downloads directory; the tests read and write the update file
        // here.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "app-update-treeofmind-basic.apk");
    }

    /** What the package manager reads from an APK at the download path: its own manifest, and a signature. */
    private static void archiveAtDownload(File apk, Signature signature) {
        // Takes the real manifest of the built APK and files it, with the chosen signature, under
        // the download path. When the app inspects the downloaded file, it sees that package,
        // version and signature.
        PackageInfo info = packages().getPackageArchiveInfo(apk.getPath(), 0);
        info.signatures = new Signature[]{signature};
        shadowOf(packages()).setPackageArchiveInfo(downloadTarget().getPath(), info);
    }

    private File serve(String packageName, int archiveVersion, int offeredVersion, int force) throws Exception {
        // archiveVersion goes into the APK's manifest, while offeredVersion is what the server
        // advertises. For example, serve(pkg, 19, 18, 0) offers 18 but delivers a file claiming
        // 19.
        File apk = TestApks.build(packageName, archiveVersion);
        server = new UpdateServer(apk, offeredVersion, "1." + offeredVersion, "修复若干问题", force).begin();
        System.setProperty("treeofmind.update.url", server.checkUrl());
        return apk;
    }

    /** Runs the app until a dialog newer than the given one shows, or the time is up. */
    private static Dialog awaitDialog(Dialog previous, long millis) throws Exception {
        // Polls in 50 ms slices of app time. It skips progress dialogs and the previous dialog,
        // and returns null on timeout, so a null result asserts that no offer appeared.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            AppTestSupport.run(50);
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != previous && latest.isShowing() && !(latest instanceof ProgressDialog)) {
                return latest;
            }
        }
        return null;
    }

    /** The download's progress dialog, once it has been shown. */
    private static ProgressDialog progressShown() {
        // Returns the first progress dialog ever shown, even if it has since been dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) return (ProgressDialog) dialog;
        }
        return null;
    }

    private static String title(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getTitle().toString();
    }

    @Test
    public void checkOffersANewerVersion() throws Exception {
        // An offer of 18 with force 0 shows a cancelable dialog whose message joins "v" plus the
        // version name with the notes.
        serve("com.calrovo.treeofmind", 18, 18, 0);
        AppTestSupport.start();
        Dialog offer = awaitDialog(null, 5000);
        assertEquals("版本更新", title(offer));
        assertEquals("发现新版本 v1.18\n\n修复若干问题", shadowOf((AlertDialog) offer).getMessage().toString());
        assertEquals("暂不更新", ((AlertDialog) offer).getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(offer).isCancelable());
        server.stop();

        // Force 1 leaves the negative button with empty text and makes the dialog non-cancelable.
        serve("com.calrovo.treeofmind", 18, 18, 1);
        AppTestSupport.start();
        Dialog forced = awaitDialog(offer, 5000);
        assertEquals("", ((AlertDialog) forced).getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(forced).isCancelable());
        server.stop();

        // An offer of 17 produces no dialog within 1.5 s.
        serve("com.calrovo.treeofmind", 17, 17, 0);
        AppTestSupport.start();
        assertNull(awaitDialog(forced, 1500));
        server.stop();

        // The check URL is altered and the same server restarted, so the check gets no usable
        // answer and no offer may follow.
        System.setProperty("treeofmind.update.url", server.checkUrl().replace("update", "nothing"));
        server.begin();
        AppTestSupport.start();
        assertNull(awaitDialog(forced, 1500));

        // Answers 200 with no body; an empty check response must not produce an offer either.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        System.setProperty("treeofmind.update.url", "http://127.0.0.1:" + empty.getAddress().getPort() + "/update");
        AppTestSupport.start();
        assertNull(awaitDialog(forced, 1500));
        empty.stop(0);
    }

    /** The host's installer: a committed session waits for the test to answer it. */
    @Implements(PackageInstaller.Session.class)
    public static class HeldSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Set by commit instead of finishing the session; answerInstall sends installer status
         * through it.
         */
        static IntentSender statusReceiver;

        @Implementation
        @Override
        protected void commit(IntentSender receiver) {
            statusReceiver = receiver;
        }
    }

    private static void answerInstall(Intent answer) throws Exception {
        // The 50 ms run afterwards lets the app handle the status broadcast.
        HeldSession.statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, answer, null, null);
        AppTestSupport.run(50);
    }

    @Test
    @Config(shadows = HeldSession.class)
    public void downloadVerifyAndInstall() throws Exception {
        // The installed app and the archive share OURS, and the archive carries the package and
        // the version 18 being offered, so the download passes verification.
        signInstalledApp();
        File apk = serve("com.calrovo.treeofmind", 18, 18, 0);
        archiveAtDownload(apk, OURS);
        MainActivity activity = AppTestSupport.start().get();
        AlertDialog offer = (AlertDialog) awaitDialog(null, 5000);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Without install permission, the next dialog after the offer is the permission request.
        AlertDialog permission = (AlertDialog) awaitDialog(offer, 5000);
        ProgressDialog progress = progressShown();
        // The download reached 100 and its progress dialog closed, and the saved file is
        // byte-for-byte the size of the served APK.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertTrue(downloadTarget().isFile());
        assertEquals(apk.length(), downloadTarget().length());

        assertEquals("需要安装权限", title(permission));
        permission.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.run(50);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.calrovo.treeofmind", settings.getDataString());

        // With activity checking on, starting an intent that resolves to nothing fails, so the
        // same settings request leads to the cannot-open-settings dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        app.ble.device.AppUpdateUtils.installApk(activity, downloadTarget(), "http://127.0.0.1/x.apk");
        AlertDialog again = (AlertDialog) awaitDialog(permission, 1000);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("无法打开设置", title(awaitDialog(again, 1000)));

        // Once installs are allowed, onResume moves on to the install prompt, and accepting it
        // opens exactly one installer session.
        shadowOf(packages()).setCanRequestPackageInstalls(true);
        activity.onResume();
        AlertDialog prompt = (AlertDialog) awaitDialog(null, 1000);
        assertEquals("安装更新", title(prompt));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.run(50);
        assertEquals(1, packages().getPackageInstaller().getAllSessions().size());

        // Checking is turned off again so the confirm intent can be started as given.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL").putExtra("session", 1);
        // Pending user action must make the app start the exact confirm intent it received; an
        // aborted status then shows the install failure dialog.
        answerInstall(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertSame(confirm, shadowOf(activity).getNextStartedActivity());
        answerInstall(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals("安装失败", title(awaitDialog(prompt, 1000)));
    }

    @Test
    public void rejectedAndCachedApks() throws Exception {
        signInstalledApp();
        // The served APK names another package, so verification fails and the downloaded file is
        // deleted.
        File apk = serve("com.other.app", 18, 18, 0);
        archiveAtDownload(apk, OURS);
        MainActivity activity = AppTestSupport.start().get();
        ((AlertDialog) awaitDialog(null, 5000)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog manual = (AlertDialog) awaitDialog(ShadowDialog.getLatestDialog(), 5000);
        assertEquals("更新包校验失败", title(manual));
        assertFalse(downloadTarget().exists());
        // The positive button copies a link ending in APK_PATH and shows a toast; the negative
        // button opens it with ACTION_VIEW.
        manual.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.run(50);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith(UpdateServer.APK_PATH));
        assertEquals("链接已复制", ShadowToast.getTextOfLatestToast());
        manual.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.run(50);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        server.stop();

        // Each row fails a different check: the first carries a foreign signature, and the second
        // a version of 17, below the offered 18.
        for (Object[] rejected : new Object[][]{{"com.calrovo.treeofmind", 18, new Signature("0f0f")},
                {"com.calrovo.treeofmind", 17, OURS}}) {
            apk = serve((String) rejected[0], (Integer) rejected[1], 18, 0);
            archiveAtDownload(apk, (Signature) rejected[2]);
            AppTestSupport.start();
            Dialog offer = awaitDialog(manual, 5000);
            ((AlertDialog) offer).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            manual = (AlertDialog) awaitDialog(offer, 5000);
            assertEquals("更新包校验失败", title(manual));
            assertFalse(downloadTarget().exists());
            server.stop();
        }

        // A file already at the download path, whose manifest claims 19 against an offer of 18,
        // goes straight to the install prompt instead of the offer.
        apk = serve("com.calrovo.treeofmind", 19, 18, 0);
        archiveAtDownload(apk, OURS);
        Files.copy(apk.toPath(), downloadTarget().toPath());
        AppTestSupport.start();
        AlertDialog cached = (AlertDialog) awaitDialog(manual, 5000);
        assertEquals("安装更新", title(cached));
        assertEquals("稍后", cached.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // The archive info at the download path now names another package, so the next start
        // removes the cached file.
        archiveAtDownload(TestApks.build("com.other.app", 20), OURS);
        activity = AppTestSupport.start().get();
        assertFalse(downloadTarget().exists());
    }
}
