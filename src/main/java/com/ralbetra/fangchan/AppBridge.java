package com.ralbetra.fangchan;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 页面用的原生桥：系统分享 / 分享到微信、存到相册、原生上传。
 */
public class AppBridge {

    /**
     * Package used as the explicit target component in fire, but only when target is timeline or
     * chat.
     */
    private static final String PKG_WECHAT = "com.tencent.mm";
    // 微信分享入口 Activity
    private static final String ACT_TIMELINE = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
    /**
     * Used for any target value other than timeline once fire has decided to launch directly,
     * which in practice means chat.
     */
    private static final String ACT_CHAT = "com.tencent.mm.ui.tools.ShareImgUI";

    /**
     * Used to start intents and show toasts, and to reach the content resolver, the cache
     * directory and permission checks.
     */
    private final Activity act;
    private final WebView web;  // 用于向页面回传结果；启动 Activity 用 act
    /**
     * Bound to the main looper so that toasts, startActivity and evaluateJavascript run on the UI
     * thread even when called from JavascriptInterface callbacks or from worker threads.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // 客户端版本号（appVersion、User-Agent 和上报里用）
    private static final String VERSION = "1.7.9";

    // 本次启动的时间和 cache/share/ 子目录序号
    private static final long STARTED = System.currentTimeMillis();
    /**
     * Incremented by each shareDir call, so two calls in the same millisecond still get distinct
     * directories, for example T_3 and T_4.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    public AppBridge(Activity act, WebView web) {
        this.act = act;
        this.web = web;
    }

    /**
     * 走系统分享面板发纯文字
     */
    @JavascriptInterface
    public void shareText(final String text, final String url, String title) {
        // JavascriptInterface methods are not called on the main thread, so the intent is launched
        // from a Runnable posted to ui.
        ui.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    String t = text == null ? "" : text;
                    // With text A and url U the body is "A\nU". With empty or null text it is just
                    // U, and with an empty or null url it is just the text.
                    String full = (url != null && url.length() > 0)
                            ? t + (t.length() > 0 ? "\n" : "") + url : t;
                    i.putExtra(Intent.EXTRA_TEXT, full);
                    // Any exception while starting the chooser is caught below and shown as a
                    // short toast instead of reaching the page.
                    act.startActivity(Intent.createChooser(i, "分享房源"));
                } catch (Exception e) {
                    Toast.makeText(act, "没有找到可以分享的应用", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 通用分享：素材物化到 cache/share/ 下本次的子目录 → 经 content:// 拼 ACTION_SEND/SEND_MULTIPLE
     * → target 为 timeline / chat 时直达微信，否则走系统分享面板。
     *
     * @param itemsJson  [{n(文件名), b(base64 字节) | u(远端 URL)}]
     * @param caption    文案（作 EXTRA_TEXT）
     * @param target     timeline / chat / 其它
     */
    @JavascriptInterface
    public void share(final String itemsJson, final String caption, final String target) {
        // materialize may decode large base64 strings and download URLs, and network I/O is not
        // allowed on the main thread, so this work runs on a new worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<File> files = materialize(itemsJson);
                    // An empty list covers every failure mode: no items, undecodable items, empty
                    // data and failed downloads. No intent is built in that case.
                    if (files.isEmpty()) { toast("没有可分享的图片，请用「复制话术」"); return; }
                    // fire starts activities, so it is posted back to the main thread with the
                    // already-written file list.
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            try { fire(files, caption, target); }
                            catch (Exception e) { toast("没有找到可分享的应用"); }
                        }
                    });
                } catch (Exception e) {
                    // Malformed JSON, base64 errors and file write errors from materialize all end
                    // here, with their exception message appended to the toast.
                    toast("分享失败：" + e.getMessage());
                }
            }
        }).start();
    }

    /** 把素材存进相册，结果经 window.__onSaveResult(ok, total) 回传页面。 */
    @JavascriptInterface
    public void saveImages(final String itemsJson) {
        // Saving copies files and may upload a log entry, so it runs off the main thread like
        // share.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<File> files = materialize(itemsJson);
                    // Each exit from this method calls report exactly once, so the page's
                    // __onSaveResult callback always fires, here with 0 of 0.
                    if (files.isEmpty()) { logSave("materialize-empty", 0, 0); toast("没有可保存的图片"); report(0, 0); return; }
                    // API 29 以下要有 WRITE_EXTERNAL_STORAGE 才能写公共相册；没授权就请求授权
                    if (Build.VERSION.SDK_INT < 29 && !hasWritePerm()) {
                        ui.post(new Runnable() { @Override public void run() {
                            toast("请在弹出的提示里允许「存储」，然后重新点一次「存到相册」");
                            // Request code 2001 is fired without a continuation here. The save is
                            // not retried, and the user has to tap again, as the toast says.
                            try { act.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2001); } catch (Exception ignore) {}
                        }});
                        // Reports 0 saved out of the materialized count so the page can tell that
                        // files existed but were not written.
                        logSave("no-write-perm", 0, files.size()); report(0, files.size()); return;
                    }
                    int saved = 0;
                    // A failing file only lowers the count. toGallery returns false rather than
                    // throwing, so later files are still attempted.
                    for (File f : files) { if (toGallery(f)) saved++; }
                    logSave("done", saved, files.size());
                    toast(saved > 0 ? ("已保存 " + saved + " 张，相册里找「全城房管家」") : "自动保存没成功，请长按图片保存");
                    report(saved, files.size());
                } catch (Exception e) { logSave("exception", 0, 0); toast("自动保存没成功，请长按图片保存"); report(0, 0); }
            }
        }).start();
    }

    /* ===== 工具 ===== */

    private void toast(final String msg) {
        // Can be called from any thread because the Toast itself is always created on the main
        // looper.
        ui.post(new Runnable() { @Override public void run() {
            try { Toast.makeText(act, msg, Toast.LENGTH_LONG).show(); } catch (Exception ignored) {}
        }});
    }

    /**
     * Does nothing without a WebView. Both values are ints, so they are concatenated into the
     * script without escaping.
     */
    private void report(final int ok, final int total) {
        if (web == null) return;
        ui.post(new Runnable() { @Override public void run() {
            // The && guard keeps the script from throwing when the page has not defined the
            // callback.
            try { web.evaluateJavascript("window.__onSaveResult&&window.__onSaveResult(" + ok + "," + total + ")", null); }
            catch (Exception ignored) {}
        }});
    }

    /** 存相册结果上报后台。 */
    private void logSave(final String msg, final int saved, final int total) {
        // Runs synchronously on the caller's worker thread and can block for up to about 4 s to
        // connect plus 4 s to read. Every failure is swallowed so that logging never changes the
        // save result.
        try {
            JSONObject req = new JSONObject();
            req.put("tag", "save-album");
            req.put("msg", msg);
            JSONObject info = new JSONObject();
            info.put("ok", saved);
            info.put("total", total);
            info.put("sdk", Build.VERSION.SDK_INT);
            info.put("model", Build.MODEL);
            info.put("app", VERSION);
            req.put("info", info);
            HttpURLConnection c = (HttpURLConnection) new URL("https://logs.example/api/client-log").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(4000);
            c.setReadTimeout(4000);
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream os = c.getOutputStream();
            os.write(req.toString().getBytes("UTF-8"));
            os.flush();
            os.close();
            // Reading the response code makes the request actually complete. The body is ignored.
            c.getResponseCode();
            c.disconnect();
        } catch (Exception ignored) {}
    }

    /**
     * cache/share/<每次一个子目录>/ 放待分享的文件；先清掉本次启动以前留下的，避免堆积，
     * 又不碰本次启动里别的调用还在写、目标应用还在读的文件。
     */
    private File shareDir() {
        // Cleanup runs before the new directory is made, so each share or save call also prunes
        // directories left by earlier launches.
        File root = new File(act.getCacheDir(), "share");
        File[] old = root.listFiles();
        if (old != null) for (File d : old) {
            // A directory modified at or after STARTED belongs to this launch and is kept, because
            // another call or a receiving app may still be using it.
            if (d.lastModified() >= STARTED) continue;
            File[] fs = d.listFiles();
            // Only one level is cleared. Files go first because File.delete fails on a non-empty
            // directory.
            if (fs != null) for (File f : fs) f.delete();
            d.delete();
        }
        // The name is current millis plus SEQ, for example T_5. fire later takes this name as the
        // first segment of each content URI.
        File dir = new File(root, System.currentTimeMillis() + "_" + SEQ.incrementAndGet());
        // The mkdirs result is not checked. If the directory is missing, the FileOutputStream in
        // materialize throws and the caller reports the failure.
        dir.mkdirs();
        return dir;
    }

    /**
     * 把一组素材物化到 cache/share/ 下本次的子目录：b 为 base64 字节，u 为远端 URL。
     * 只返回写出且非空的文件。
     */
    private List<File> materialize(String itemsJson) throws Exception {
        File dir = shareDir();
        List<File> out = new ArrayList<>();
        // Throws on invalid JSON, and the exception propagates to share or saveImages.
        JSONArray arr = new JSONArray(itemsJson);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.getJSONObject(i);
            // Missing names default to house-N.jpg with N starting at 1. Path and reserved
            // characters become underscores, so a/b:c.jpg becomes a_b_c.jpg.
            String name = it.optString("n", "house-" + (i + 1) + ".jpg").replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_");
            // Keeps the last 50 characters so the extension survives. A 60-character name loses
            // its first 10.
            if (name.length() > 50) name = name.substring(name.length() - 50);
            // Items with the same name write to the same file, so the later item overwrites the
            // earlier one.
            File dst = new File(dir, name);
            boolean done = false;
            // When an item has both b and u, b wins. An item with neither is skipped.
            if (it.has("b")) {
                byte[] data = Base64.decode(it.getString("b"), Base64.DEFAULT);
                FileOutputStream fos = new FileOutputStream(dst);
                try { fos.write(data); } finally { fos.close(); }
                // A zero-length decode still creates the file but is not counted as done.
                done = data.length > 0;
            } else if (it.has("u")) {
                done = download(it.getString("u"), dst);
            }
            // The length check also drops a download that returned 200 with an empty body.
            if (done && dst.length() > 0) out.add(dst);
        }
        return out;
    }

    /**
     * 下载 URL 到本地文件，带上 WebView 的 Cookie；非 200 或出错返回 false。
     */
    private boolean download(String src, File dst) {
        HttpURLConnection c = null;
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            c = (HttpURLConnection) new URL(src).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            // HttpURLConnection follows redirects only within the same protocol, so an
            // http-to-https redirect yields a non-200 code and false.
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "RalbeTraFangGuanJia/" + VERSION);
            String cookie = null;
            // A failure to read cookies is ignored, and the request then goes out without a Cookie
            // header.
            try { cookie = CookieManager.getInstance().getCookie(src); } catch (Exception ignored) {}
            if (cookie != null && cookie.length() > 0) c.setRequestProperty("Cookie", cookie);
            int code = c.getResponseCode();
            // Only exactly 200 counts. The finally block still closes and disconnects on this
            // early return.
            if (code != 200) return false;
            in = c.getInputStream();
            fos = new FileOutputStream(dst);
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            // Returns true even for an empty body, because materialize applies the non-empty
            // filter.
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try { if (fos != null) fos.close(); } catch (Exception ignored) {}
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            if (c != null) c.disconnect();
        }
    }

    /**
     * 把全部 content:// 放进 ClipData，配合 FLAG_GRANT_READ_URI_PERMISSION 给目标应用临时读权限。
     */
    private ClipData buildClip(ArrayList<Uri> uris) {
        // Requires at least one URI, which share guarantees by returning early on an empty file
        // list. The label is empty.
        ClipData clip = ClipData.newRawUri("", uris.get(0));
        for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
        return clip;
    }

    private void fire(List<File> files, String caption, String target) {
        final ArrayList<Uri> uris = new ArrayList<>();
        // Each URI is the authority followed by the share subdirectory name and the file name, for
        // example .../T_3/house-1.jpg.
        for (File f : files) uris.add(Uri.parse("content://com.ralbetra.fangchan.files/" + f.getParentFile().getName() + "/" + f.getName()));
        Intent it;
        // Two or more files use SEND_MULTIPLE with a URI list, and exactly one file uses SEND with
        // a single stream extra.
        if (uris.size() > 1) {
            it = new Intent(Intent.ACTION_SEND_MULTIPLE);
            it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            it = new Intent(Intent.ACTION_SEND);
            it.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        it.setType("image/*");
        if (caption != null && caption.length() > 0) it.putExtra(Intent.EXTRA_TEXT, caption);
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        it.setClipData(buildClip(uris));
        // 已点名微信时直达微信分享页，失败再走系统分享面板
        if ("timeline".equals(target) || "chat".equals(target)) {
            // The direct launch uses a copy, so the original intent stays component-free for the
            // chooser fallback.
            Intent wx = new Intent(it);
            wx.setComponent(new ComponentName(PKG_WECHAT,
                    "timeline".equals(target) ? ACT_TIMELINE : ACT_CHAT));
            // On success the method returns, and the chooser is not shown in addition.
            try { act.startActivity(wx); return; } catch (Exception ignored) { /* 兜底 → chooser */ }
        }
        try { act.startActivity(Intent.createChooser(it, "分享房源"));
        } catch (Exception e) { toast("没有找到可分享的应用"); }
    }

    /** 单文件入图库：API 29+ 先走 MediaStore，不成再直接写公共相册目录。 */
    private boolean toGallery(File src) {
        // The prefix makes exported files recognizable in the gallery.
        String exported = "全城房管家_" + src.getName();
        String low = exported.toLowerCase();
        // house-1.jpg keeps its name after the prefix, while a.webp becomes prefix_a.webp.jpg.
        if (!low.endsWith(".jpg") && !low.endsWith(".jpeg") && !low.endsWith(".png")) exported = exported + ".jpg";
        boolean ok = false;
        // On API 29 and up, three MediaStore locations are tried in order. The first success stops
        // the chain.
        if (Build.VERSION.SDK_INT >= 29) {
            // 依次试 DCIM/全城房管家 → Pictures/全城房管家 → 默认目录
            if (toMediaStore(src, Environment.DIRECTORY_DCIM + "/全城房管家", exported)) ok = true;
            else if (toMediaStore(src, Environment.DIRECTORY_PICTURES + "/全城房管家", exported)) ok = true;
            else if (toMediaStore(src, null, exported)) ok = true;
        }
        // Reached on older APIs directly, or when all three MediaStore attempts failed.
        if (!ok) ok = saveToPublicDir(src, exported);
        return ok;
    }

    /** MediaStore 入库：IS_PENDING=1 → 写字节 → IS_PENDING=0 → 按 _data 路径再扫描一次。 */
    private boolean toMediaStore(File src, String subdir, String displayName) {
        Uri uri = null;
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
            // The MIME type is always image/jpeg, even for .png names.
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // A null subdir leaves RELATIVE_PATH unset, so MediaStore picks its default location.
            if (subdir != null) cv.put(MediaStore.Images.Media.RELATIVE_PATH, subdir);
            boolean pendingActive = false;
            // Always true here, because toGallery only calls this on API 29 and up, but the check
            // keeps IS_PENDING off older platforms.
            if (Build.VERSION.SDK_INT >= 29) {
                cv.put(MediaStore.Images.Media.IS_PENDING, 1);
                pendingActive = true;
            }
            uri = act.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            // A null insert means no row was created, so there is nothing to clean up.
            if (uri == null) return false;
            OutputStream os = act.getContentResolver().openOutputStream(uri);
            if (os == null) return false;
            try { copy(src, os); os.flush(); } finally { try { os.close(); } catch (Exception ignore) {} }
            if (pendingActive) {
                // Failure to clear IS_PENDING is ignored, and the method still reports success.
                try { ContentValues done = new ContentValues(); done.put(MediaStore.Images.Media.IS_PENDING, 0);
                    act.getContentResolver().update(uri, done, null, null); } catch (Exception ignore) {}
            }
            // Called only after the bytes are written and pending is cleared.
            scanUri(uri);
            return true;
        } catch (Exception ignore) {
            // 没写成的 pending 条目删掉，免得留下隐藏的空条目
            if (uri != null) { try { act.getContentResolver().delete(uri, null, null); } catch (Exception ignored) {} }
            // Any exception after the insert deletes the row before returning false, so the next
            // location can be tried.
            return false;
        }
    }

    /** 查出条目的 _data 路径，交给 MediaScanner 扫描。 */
    private void scanUri(Uri uri) {
        try {
            // Asks only for the DATA column, which holds the file path when the provider supplies
            // one.
            String[] want = {MediaStore.Images.Media.DATA};
            Cursor cur = act.getContentResolver().query(uri, want, null, null, null);
            if (cur != null) {
                try {
                    if (cur.moveToFirst()) {
                        String path = cur.getString(0);
                        // A null path skips the scan silently.
                        if (path != null) MediaScannerConnection.scanFile(act, new String[]{path}, new String[]{"image/jpeg"}, null);
                    }
                } finally { cur.close(); }
            }
        } catch (Exception ignore) {}
    }

    /** 直接复制到 Pictures/全城房管家/ 并扫描。 */
    private boolean saveToPublicDir(File src, String name) {
        try {
            // Always writes under Pictures/<folder>, whatever subdir MediaStore attempts used.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "全城房管家");
            if (!dir.exists()) dir.mkdirs();
            File dst = new File(dir, name);
            FileOutputStream fos = new FileOutputStream(dst);
            // On a copy failure the partial file is deleted and the exception is rethrown, so the
            // outer catch returns false.
            try { copy(src, fos); fos.flush(); }
            catch (Exception e) { dst.delete(); throw e; }
            finally { try { fos.close(); } catch (Exception ignore) {} }
            // Scanning is what makes the copied file show up in gallery apps.
            scanPath(dst.getAbsolutePath());
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * The caller owns os and closes it. Only the input stream opened here is closed.
     */
    private void copy(File src, OutputStream os) throws Exception {
        InputStream in = new FileInputStream(src);
        try {
            byte[] buf = new byte[16 * 1024]; int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        } finally { in.close(); }
    }

    /** 让 MediaScanner 扫描已知路径。 */
    private void scanPath(String path) {
        // Fire-and-forget: there is no completion callback, and errors are ignored.
        try { MediaScannerConnection.scanFile(act, new String[]{path}, new String[]{"image/jpeg"}, null); }
        catch (Exception ignore) {}
    }

    /**
     * 原生上传：读取选中的文件 POST 到 uploadUrl。
     * 进度经 window.__onNativeUploadProgress(pct) 回传，结果经 window.__onNativeUpload(err, path) 回传。
     */
    @JavascriptInterface
    public void uploadNamed(final String path, final String uploadUrl, final String token) {
        new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection conn = null; InputStream in = null; OutputStream os = null;
                try {
                    // A null result means neither the provider path nor a pick_ fallback was
                    // found.
                    Uri r = resolvePickUri(path);
                    if (r == null) throw new Exception("无法读取视频文件：" + path);
                    in = act.getContentResolver().openInputStream(r);
                    if (in == null) throw new Exception("无法读取视频文件：" + path);
                    // Stays -1 when the size is unknown, which disables both fixed-length mode and
                    // progress reporting.
                    long total = -1;
                    try { ParcelFileDescriptor pfd = act.getContentResolver().openFileDescriptor(r, "r");
                          if (pfd != null) { total = pfd.getStatSize(); pfd.close(); } } catch (Exception ignore) {}
                    conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // The Content-Type comes from the path's extension, not from the file's
                    // content.
                    conn.setRequestProperty("Content-Type", guessCtype(path));
                    if (token != null && token.length() > 0) {
                        // The bearer header is added only for a non-empty token.
                        conn.setRequestProperty("Authorization", "Bearer " + token);
                    }
                    try { String ck = CookieManager.getInstance().getCookie(uploadUrl);
                          if (ck != null && ck.length() > 0) conn.setRequestProperty("Cookie", ck); } catch (Exception ignore) {}
                    conn.setConnectTimeout(15000);
                    // The read timeout is 1,200,000 ms (20 minutes), leaving room for the server
                    // to process a large video before it answers.
                    conn.setReadTimeout(1200000);
                    // 已知大小时用定长流式上传
                    if (total > 0) { try { conn.setFixedLengthStreamingMode(total); } catch (Exception ignore) {} }
                    os = conn.getOutputStream();
                    byte[] buf = new byte[16 * 1024]; int n; long sent = 0; long lastPushAt = 0;
                    while ((n = in.read(buf)) > 0) { os.write(buf, 0, n); sent += n;
                        // 进度至多每 400ms 推一次
                        final long now = System.currentTimeMillis();
                        // lastPushAt starts at 0, so the first chunk always pushes. Example: 5 MB
                        // sent of 20 MB gives 25.
                        if (total > 0 && now - lastPushAt > 400) { final int pct = (int) (sent * 100 / total);
                            ui.post(new Runnable() { @Override public void run() {
                                web.evaluateJavascript("window.__onNativeUploadProgress&&window.__onNativeUploadProgress(" + pct + ")", null); }});
                            lastPushAt = now; }
                    }
                    // The body must be finished before getResponseCode. The second close in
                    // finally is harmless.
                    os.flush(); os.close(); in.close();
                    int code = conn.getResponseCode();
                    // Any 2xx is success, and the page receives the decoded path parameter of the
                    // upload URL.
                    if (code >= 200 && code < 300) ok(pathOf(uploadUrl));
                    else fail("上传失败(" + code + ")：" + readErr(conn));
                } catch (Exception e) { fail("上传失败：" + e.getMessage()); }
                finally {
                    if (os != null) { try { os.close(); } catch (Exception ignore) {} }
                    if (in != null) { try { in.close(); } catch (Exception ignore) {} }
                    if (conn != null) { try { conn.disconnect(); } catch (Exception ignore) {} }
                }
            }
        }).start();
    }

    /**
     * The callback's first argument is null for success. A null path becomes an empty string.
     */
    private void ok(final String newPath) {
        ui.post(new Runnable() { @Override public void run() {
            // 用 JSONObject.quote 转义后再拼进 JS 源码
            String quoted = JSONObject.quote(newPath == null ? "" : newPath);
            // quote produces a complete JS string literal, including the surrounding quotes.
            web.evaluateJavascript("window.__onNativeUpload&&window.__onNativeUpload(null," + quoted + ")", null);
        }});
    }
    /**
     * The message goes in the first argument and the path in the second is null.
     */
    private void fail(final String msg) {
        ui.post(new Runnable() { @Override public void run() {
            // 与 ok() 相同的转义
            String quoted = JSONObject.quote(msg == null ? "" : msg);
            web.evaluateJavascript("window.__onNativeUpload&&window.__onNativeUpload(" + quoted + ",null)", null);
        }});
    }
    /** 取上传 URL 里 path 参数的解码值，没有则返回空串。 */
    private String pathOf(String url) {
        // Takes the text after the first "path=" up to the next ampersand. Without it, the result
        // is an empty string.
        try { int i = url.indexOf("path="); if (i < 0) return ""; String r = url.substring(i + 5);
              int amp = r.indexOf('&'); if (amp >= 0) r = r.substring(0, amp);
              // Example: ...&path=x%2Fy.mp4&t=2 gives x/y.mp4. A decoding error also yields an
              // empty string.
              return URLDecoder.decode(r, "UTF-8"); } catch (Exception e) { return ""; }
    }
    /**
     * Returns the error body from getErrorStream, or an empty string when there is none or reading
     * fails.
     */
    private String readErr(HttpURLConnection c) { try { InputStream es = c.getErrorStream(); return es != null ? readAll(es) : ""; } catch (Exception e) { return ""; } }
    /**
     * Reads until end of stream and decodes the bytes as UTF-8.
     */
    private String readAll(InputStream is) throws Exception { ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n; while ((n = is.read(b)) > 0) bo.write(b, 0, n); return new String(bo.toByteArray(), "UTF-8"); }

    /** 找选中文件的 content:// 地址：先试 FileProvider 直接打开，不行再取 cache/pick/ 里扩展名相同、最新的 pick_ 文件。 */
    private Uri resolvePickUri(String expectedPath) {
        // String.valueOf turns a null path into the literal text "null", so the check below never
        // sees null.
        String rel = String.valueOf(expectedPath);
        // The provider URI is built only for names that stay inside cache/pick after
        // canonicalization.
        if (isInsideDir(new File(act.getCacheDir(), "pick"), rel)) {
            // Encoding keeps slashes so subdirectories remain path segments.
            Uri provUri = Uri.parse("content://com.ralbetra.fangchan.files/pick/" + Uri.encode(rel, "/"));
            try {
                ParcelFileDescriptor pfd = act.getContentResolver().openFileDescriptor(provUri, "r");
                // Opening the descriptor proves that the file is readable through the provider. It
                // is closed at once and the URI returned.
                if (pfd != null) { pfd.close(); return provUri; }
            } catch (Exception ignore) {}
        }
        try {
            File dir = new File(act.getCacheDir(), "pick");
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    // Fallback: pick the most recently modified pick_ file.
                    File newest = null; long newestMtime = 0;
                    String suffix = "";
                    int lastDot = expectedPath == null ? -1 : expectedPath.lastIndexOf('.');
                    // lastDot > 0 ignores a dot at index 0. clip.MOV gives .mov, while a path
                    // without an extension matches any pick_ file.
                    if (lastDot > 0) suffix = expectedPath.substring(lastDot).toLowerCase();
                    for (File f : files) {
                        if (f.getName().startsWith("pick_") && (suffix.length() <= 0 || f.getName().toLowerCase().endsWith(suffix))
                                && f.lastModified() > newestMtime) {
                            newestMtime = f.lastModified(); newest = f; }
                    }
                    if (newest != null)  return Uri.parse("content://com.ralbetra.fangchan.files/pick/" + newest.getName());
                }
            }
        } catch (Exception ignore) {}
        // uploadNamed turns this null into an error passed to the page.
        return null;
    }

    /** child 规范化后是否仍在 dir 之下。 */
    private static boolean isInsideDir(File dir, String child) {
        try {
            String base = dir.getCanonicalPath();
            String p = new File(dir, child).getCanonicalPath();
            // Appending the separator rejects the directory itself and siblings such as pickle.
            // For example, a/../../x resolves outside and returns false.
            return p.startsWith(base + File.separator);
        } catch (Exception e) { return false; }
    }

    /** 按扩展名推 Content-Type：视频一律 video/mp4，其余按图片类型，默认 image/jpeg。 */
    private String guessCtype(String fileName) {
        String n = fileName == null ? "" : fileName.toLowerCase();
        // Every listed video extension, including .webm and .mkv, is labeled video/mp4.
        if (n.endsWith(".mp4") || n.endsWith(".3gp") || n.endsWith(".3g2") || n.endsWith(".mov") || n.endsWith(".m4v")
                || n.endsWith(".webm") || n.endsWith(".mkv") || n.endsWith(".avi")) return "video/mp4";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".gif")) return "image/gif";
        // Unknown or missing extensions default to image/jpeg.
        return "image/jpeg";
    }

    /* ===== 平台 ===== */

    private boolean hasWritePerm() {
        // If the permission check throws, this returns true, so saveImages goes ahead without
        // requesting permission.
        try { return act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED; }
        catch (Exception e) { return true; }
    }
    /**
     * Returns the same constant that is sent in the download User-Agent and in logSave.
     */
    @JavascriptInterface public String appVersion() { return VERSION; }
    @JavascriptInterface public String platform() { return "android"; }
}
