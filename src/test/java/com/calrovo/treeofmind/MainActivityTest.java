package com.calrovo.treeofmind;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsPageWithDataChannelPort() throws Exception {
        MainActivity activity = AppTestSupport.start().get();
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        Matcher matcher = Pattern.compile("https://www\\.web-host\\.example/treeofmind\\?wsPort=(\\d+)").matcher(url);
        // The loaded URL is the failure message, so a mismatch shows what was actually loaded.
        assertTrue(url, matcher.matches());
        // A refused connection throws from the Socket constructor and fails the test.
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(matcher.group(1)))) {
            assertTrue(socket.isConnected());
        }
    }
}
