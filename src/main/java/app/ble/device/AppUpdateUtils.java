/*
 * Static helpers for the in-app update flow and the saved headband MAC. httpGet fetches text.
 * showInstallPrompt offers the downloaded APK. installApk streams the APK into a PackageInstaller
 * session and listens for the result broadcast; on any failure it falls back to
 * showManualDownloadDialog. forceUpdate removes the ways to dismiss the prompts. The last MAC is
 * kept in the private "clear_device" preferences.
 */
package app.ble.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import com.calrovo.treeofmind.MainActivity;
import com.calrovo.treeofmind.update.DownloadClickListener;
import com.calrovo.treeofmind.update.LinkClickListener;
import com.calrovo.treeofmind.update.UnknownSourceClickListener;

import compat.ContextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Update helpers and the stored headband MAC. */
public final class AppUpdateUtils {
    /** Set by the update check: a forced update cannot be postponed. */
    public static volatile boolean forceUpdate;

    private AppUpdateUtils() {
    }

    public static int getVersionCode(Context context) {
        try {
            // Gives 0 when the package info can't be read, which is below any real version code.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The body of a GET answered with 200, else null. */
    public static String httpGet(String address) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            // Both timeouts are 15 seconds, so one call can block for about 30 seconds and must
            // run off the main thread.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status but 200, including other 2xx codes, gives null without reading the body.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Reads the whole body into memory and decodes it as UTF-8, whatever charset the
                // response declares.
                in.transferTo(body);
                return body.toString(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any failure, such as a malformed URL, a timeout or a read error, is logged and gives
            // null.
            Log.w("UpdateChecker", "GET failed: " + address, e);
            return null;
        } finally {
            // Runs on every path, including the early null return for a non-200 status.
            if (connection != null) connection.disconnect();
        }
    }

    public static void showInstallPrompt(MainActivity activity, File apk) {
        // When the update is forced, back and outside taps cannot dismiss the prompt.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("安装更新")
                .setMessage("新版本已下载完成，是否立即安装？")
                .setPositiveButton("立即安装", new DownloadClickListener(activity, apk, 1))
                .setCancelable(!forceUpdate);
        // A forced update gets no postpone button, which leaves install as the only choice.
        if (!forceUpdate) {
            builder.setNegativeButton("稍后", null);
        }
        builder.show();
    }

    public static void installApk(MainActivity activity, File apk, String url) {
        // From API 26 the app needs the unknown-sources permission. Without it the user is offered
        // the settings screen or a manual download, and this call ends without installing.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("需要安装权限")
                    .setMessage("请允许本应用安装未知来源应用，然后重新安装更新。")
                    .setPositiveButton("去设置", new UnknownSourceClickListener(activity, url, 0))
                    .setNegativeButton("手动下载", new UnknownSourceClickListener(activity, url, 1))
                    .setCancelable(!forceUpdate)
                    .show();
            return;
        }
        try {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Declaring the size up front lets the installer reserve space before the write.
            params.setSize(apk.length());
            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    in.transferTo(out);
                    // fsync makes the written bytes durable before commit. The streams close
                    // before the receiver is registered.
                    session.fsync(out);
                }
                // Setting the package keeps the result broadcast inside this app; the filter below
                // uses the same action string.
                Intent result = new Intent("com.calrovo.treeofmind.INSTALL_RESULT").setPackage(activity.getPackageName());
                ContextUtils.registerReceiver(activity, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // An answer without a status (the start host's installer on success) is no failure.
                        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
                        // The installer returns its own confirmation intent, which must be
                        // started. The receiver stays registered and waits for the final status.
                        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                            activity.startActivity((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
                            return;
                        }
                        // Any final status unregisters the receiver, so each registration handles
                        // one install outcome.
                        activity.unregisterReceiver(this);
                        if (status != PackageInstaller.STATUS_SUCCESS) {
                            showManualDownloadDialog(activity, url, "安装失败");
                        }
                    }
                }, new IntentFilter(result.getAction()), Context.RECEIVER_NOT_EXPORTED);
                // Using the session id as the request code gives each session its own
                // PendingIntent. FLAG_MUTABLE lets the installer add its status extras.
                PendingIntent pending = PendingIntent.getBroadcast(activity, sessionId, result,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // commit returns at once; the outcome arrives only through the receiver above.
                session.commit(pending.getIntentSender());
            }
        } catch (Exception e) {
            Log.e("UpdateChecker", "安装失败", e);
            // Failures before commit, such as an unreadable file or a refused session, show the
            // manual dialog at once.
            showManualDownloadDialog(activity, url, "安装失败");
        }
    }

    public static void showManualDownloadDialog(Activity activity, String url, String reason) {
        // A null reason falls back to the generic title. The URL is shown in the message, and both
        // buttons pass it to LinkClickListener with kinds 0 and 1.
        new AlertDialog.Builder(activity)
                .setTitle(reason != null ? reason : "手动下载更新")
                .setMessage("请复制下载链接，在浏览器中下载并安装：\n" + url)
                .setPositiveButton("复制链接", new LinkClickListener(activity, url, 0))
                .setNegativeButton("打开链接", new LinkClickListener(activity, url, 1))
                .show();
    }

    public static SharedPreferences getPreferences(Context context) {
        // Every MAC helper reads and writes this one private preferences file.
        return context.getSharedPreferences("clear_device", Context.MODE_PRIVATE);
    }

    public static String getLastMac(Context context) {
        // Null when no MAC has been saved yet.
        return getPreferences(context).getString("last_mac", null);
    }

    public static void saveLastMac(Context context, String mac) {
        // apply writes in the background. Passing a null mac removes the key.
        getPreferences(context).edit().putString("last_mac", mac).apply();
    }
}
