// Stand-in for the update server (nowhere to be had here): answers the update check that
// UpdateCheckTask sends (productCode treeofmind, platform ANDROID_TABLET, tier basic) with the JSON
// of the APK it is given, and serves that APK. It listens on 127.0.0.1 at a free port.
package updateserver;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class UpdateServer extends NanoHTTPD {
    public static final String CHECK_PATH = "/mapi/oa/public/app/update";
    public static final String APK_PATH = "/download/app-update.apk";

    private final File apk;
    private final int versionCode;
    private final String versionName;
    private final String changeLog;
    private final int forceUpdate;

    public UpdateServer(File apk, int versionCode, String versionName, String changeLog, int forceUpdate) {
        super("127.0.0.1", 0);
        this.apk = apk;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.changeLog = changeLog;
        this.forceUpdate = forceUpdate;
    }

    public UpdateServer begin() throws IOException {
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return this;
    }

    public String checkUrl() {
        return "http://127.0.0.1:" + getListeningPort() + CHECK_PATH;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> params = session.getParms();
        if (CHECK_PATH.equals(session.getUri())) {
            if (!"treeofmind".equals(params.get("productCode")) || !"ANDROID_TABLET".equals(params.get("platform"))
                    || !"basic".equals(params.get("tier"))) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "unknown product");
            }
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("versionCode", versionCode);
            info.put("versionName", versionName);
            info.put("downloadUrl", "http://127.0.0.1:" + getListeningPort() + APK_PATH);
            info.put("changeLog", changeLog);
            info.put("forceUpdate", forceUpdate);
            return newFixedLengthResponse(Response.Status.OK, "application/json", new Gson().toJson(info));
        }
        if (APK_PATH.equals(session.getUri()) && apk.isFile()) {
            try {
                return newFixedLengthResponse(Response.Status.OK, "application/vnd.android.package-archive",
                        new FileInputStream(apk), apk.length());
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    }
}
