package com.ralbetra.fangchan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /** The page's file input: the chooser opens, the picker answers with data (or cancels with null). */
    private static Uri[] pick(AppHarness app, Uri data) throws Exception {
        AtomicReference<Uri[]> got = new AtomicReference<>();
        CountDownLatch answered = new CountDownLatch(1);
        ValueCallback<Uri[]> cb = v -> { got.set(v); answered.countDown(); };
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"); }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"video/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        };
        assertTrue(shadowOf(app.web).getWebChromeClient().onShowFileChooser(app.web, cb, params));
        Intent req = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        shadowOf(app.activity).receiveResult(req, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                data == null ? null : new Intent().setData(data));
        AppHarness.waitFor(() -> answered.getCount() == 0);
        return got.get();
    }

    /** What the page's window.__onNativeUpload gets, once it has been called. */
    private static String uploadResult(AppHarness app) throws Exception {
        AppHarness.waitFor(() -> app.lastJs() != null && app.lastJs().startsWith("window.__onNativeUpload&&"));
        return app.lastJs();
    }

    @Test
    public void aPickedVideoIsUploadedWithItsTypeTokenAndCookie() throws Exception {
        HttpServer server = AppHarness.server();
        AtomicReference<byte[]> body = new AtomicReference<>();
        AtomicReference<Headers> headers = new AtomicReference<>();
        CountDownLatch progressSeen = new CountDownLatch(1);
        server.createContext("/up", ex -> {
            headers.set(ex.getRequestHeaders());
            body.set(AppHarness.readAll(ex.getRequestBody()));
            try { progressSeen.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        try {
            AppHarness app = new AppHarness();
            byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
            File src = new File(app.activity.getCacheDir(), "share/clip.mp4");
            src.getParentFile().mkdirs();
            Files.write(src.toPath(), video);
            Uri[] given = pick(app, Uri.parse("content://com.ralbetra.fangchan.files/clip.mp4"));
            String name = given[0].getLastPathSegment();
            assertTrue(name, name.matches("pick_\\d+\\.mp4"));
            assertEquals("content://com.ralbetra.fangchan.files/pick/" + name, given[0].toString());

            String url = AppHarness.base(server) + "/up?path=a%2Fb.mp4&x=1";
            CookieManager.getInstance().setCookie(url, "sid=9");
            app.bridge.uploadNamed(name, url, "tok");
            AppHarness.waitFor(() -> "window.__onNativeUploadProgress&&window.__onNativeUploadProgress(100)".equals(app.lastJs()));
            progressSeen.countDown();
            assertEquals("window.__onNativeUpload&&window.__onNativeUpload(null,\"a\\/b.mp4\")", uploadResult(app));
            assertArrayEquals(video, body.get());
            assertEquals("video/mp4", headers.get().getFirst("Content-Type"));
            assertEquals("Bearer tok", headers.get().getFirst("Authorization"));
            assertEquals("sid=9", headers.get().getFirst("Cookie"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aCancelledPickGivesThePageNull() throws Exception {
        assertNull(pick(new AppHarness(), null));
    }

    @Test
    public void aServerErrorReachesThePageWithItsBody() throws Exception {
        HttpServer server = AppHarness.server();
        server.createContext("/up", ex -> {
            AppHarness.readAll(ex.getRequestBody());
            byte[] msg = "磁盘满".getBytes("UTF-8");
            ex.sendResponseHeaders(500, msg.length);
            ex.getResponseBody().write(msg);
            ex.close();
        });
        try {
            AppHarness app = new AppHarness();
            File kept = new File(app.activity.getCacheDir(), "pick/pick_1.jpg");
            kept.getParentFile().mkdirs();
            Files.write(kept.toPath(), new byte[]{1, 2});
            app.bridge.uploadNamed("photo.jpg", AppHarness.base(server) + "/up", "");
            assertEquals("window.__onNativeUpload&&window.__onNativeUpload(\"上传失败(500)：磁盘满\",null)", uploadResult(app));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aNameWithNoPickedFileFails() throws Exception {
        AppHarness app = new AppHarness();
        app.bridge.uploadNamed("nothing.mov", "http://127.0.0.1:1/up", "t");
        assertEquals("window.__onNativeUpload&&window.__onNativeUpload(\"上传失败：无法读取视频文件：nothing.mov\",null)", uploadResult(app));
    }
}
