package com.ralbetra.fangchan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private static String b64(String n, byte[] data) {
        return "{\"n\":\"" + n + "\",\"b\":\"" + Base64.encodeToString(data, Base64.NO_WRAP) + "\"}";
    }

    private static Intent started(AppHarness app) throws Exception {
        AppHarness.waitFor(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
        return shadowOf(app.activity).getNextStartedActivity();
    }

    @Test
    public void chatGoesToWeChatWithEveryImageReadableThroughTheProvider() throws Exception {
        AppHarness app = new AppHarness();
        byte[] one = {1, 2, 3}, two = {4, 5};
        app.bridge.share("[" + b64("a.jpg", one) + "," + b64("b.jpg", two) + "]", "好房", "chat");
        Intent it = started(app);
        assertEquals("com.tencent.mm", it.getComponent().getPackageName());
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", it.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, it.getAction());
        assertEquals("好房", it.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> streams = it.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(streams.get(0).toString().matches("content://com\\.ralbetra\\.fangchan\\.files/\\d+_\\d+/a\\.jpg"));
        assertArrayEquals(one, app.read(streams.get(0)));
        assertArrayEquals(two, app.read(streams.get(1)));
        assertEquals("image/jpeg", app.activity.getContentResolver().getType(streams.get(1)));
    }

    @Test
    public void aSaveRightAfterAShareLeavesTheSharedImagesReadable() throws Exception {
        AppHarness app = new AppHarness();
        byte[] one = {1, 2, 3};
        app.bridge.share("[" + b64("house-1.jpg", one) + "]", "", "chat");
        Intent it = started(app);
        app.bridge.saveImages("[" + b64("house-1.jpg", new byte[]{5, 5}) + "]");
        AppHarness.waitFor(() -> app.lastJs() != null && app.lastJs().contains("__onSaveResult(1,1)"));
        assertArrayEquals(one, app.read(it.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void timelineSendsOneImageToTheMoments() throws Exception {
        AppHarness app = new AppHarness();
        app.bridge.share("[" + b64("a.jpg", new byte[]{1}) + "]", "", "timeline");
        Intent it = started(app);
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", it.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, it.getAction());
    }

    @Test
    public void aUrlItemIsDownloadedWithTheCookieAndGoesToTheShareSheet() throws Exception {
        HttpServer server = AppHarness.server();
        AtomicReference<String> cookie = new AtomicReference<>();
        byte[] img = {7, 7, 7, 1};
        server.createContext("/img.jpg", ex -> {
            cookie.set(ex.getRequestHeaders().getFirst("Cookie"));
            ex.sendResponseHeaders(200, img.length);
            ex.getResponseBody().write(img);
            ex.close();
        });
        try {
            AppHarness app = new AppHarness();
            String url = AppHarness.base(server) + "/img.jpg";
            CookieManager.getInstance().setCookie(url, "sid=42");
            app.bridge.share("[{\"u\":\"" + url + "\"}]", "看房", "other");
            Intent chooser = started(app);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertArrayEquals(img, app.read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
            assertEquals("sid=42", cookie.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noUsableItemOnlyToasts() throws Exception {
        AppHarness app = new AppHarness();
        app.bridge.share("[{\"n\":\"a.jpg\",\"b\":\"\"},{\"u\":\"http://127.0.0.1:1/none.jpg\"}]", "", "chat");
        AppHarness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("没有可分享的图片，请用「复制话术」", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}
