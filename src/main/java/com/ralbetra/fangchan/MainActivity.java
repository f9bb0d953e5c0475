package com.ralbetra.fangchan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 启动页：全屏 WebView 加载页面，注册原生桥 AppBridge，并接管页面的文件选择（选中的文件放进 cache/pick/）。
 */
public class MainActivity extends Activity {

    // 页面地址（占位）
    static final String PAGE_URL = "https://app.example/";
    private static final int REQ_PICK = 1001;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private ValueCallback<Uri[]> pickCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                try { startActivityForResult(params.createIntent(), REQ_PICK); }
                catch (ActivityNotFoundException e) { return false; }
                pickCallback = callback;
                return true;
            }
        });
        web.addJavascriptInterface(new AppBridge(this, web), "AppBridge");
        setContentView(web);
        web.loadUrl(PAGE_URL);
    }

    /** 选完文件：复制进 cache/pick/ 后把 content:// 交给页面；取消时交 null，页面才能再次打开选择框。 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_PICK) { super.onActivityResult(requestCode, resultCode, data); return; }
        final ValueCallback<Uri[]> cb = pickCallback;
        pickCallback = null;
        if (cb == null) return;
        final Uri picked = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
        if (picked == null) { cb.onReceiveValue(null); return; }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Uri kept = keepPick(picked);
                ui.post(new Runnable() { @Override public void run() {
                    cb.onReceiveValue(kept == null ? null : new Uri[]{kept});
                }});
            }
        }).start();
    }

    /** 复制到 cache/pick/pick_<毫秒>.<扩展名>（扩展名按内容类型），返回 FileProvider 地址；失败返回 null。 */
    private Uri keepPick(Uri src) {
        try {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(src));
            File dir = new File(getCacheDir(), "pick");
            dir.mkdirs();
            File dst = new File(dir, "pick_" + System.currentTimeMillis() + (ext == null ? "" : "." + ext));
            InputStream in = getContentResolver().openInputStream(src);
            if (in == null) return null;
            FileOutputStream fos = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[16 * 1024]; int n;
                while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            } finally { fos.close(); in.close(); }
            return Uri.parse("content://com.ralbetra.fangchan.files/pick/" + dst.getName());
        } catch (Exception e) { return null; }
    }
}
