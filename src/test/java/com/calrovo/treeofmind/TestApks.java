/*
 * Builds a test APK by writing a one-element manifest into a new temporary directory and running
 * aapt on it to produce update.apk. UpdateTest and StartHost hand the result to UpdateServer as
 * the file it offers.
 */
package com.calrovo.treeofmind;

import java.io.File;
import java.nio.file.Files;

/** APKs made at test time: aapt packs a manifest with the given package and version. */
public final class TestApks {
    private TestApks() {
    }

    public static File build(String packageName, int versionCode) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        // versionName is "1." followed by the code, so code 18 gives 1.18.
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"1." + versionCode
                + "\"><application/></manifest>");
        File apk = new File(dir, "update.apk");
        // Needs aapt on the PATH and the framework resources at the fixed path. inheritIO sends
        // aapt's output to the test console, and any nonzero exit becomes an
        // IllegalStateException.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        return apk;
    }
}
