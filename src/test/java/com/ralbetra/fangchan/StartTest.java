package com.ralbetra.fangchan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsThePageWithTheBridge() {
        AppHarness app = new AppHarness();
        assertTrue(app.web.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(app.web).getWebViewClient());
        assertEquals(MainActivity.PAGE_URL, shadowOf(app.web).getLastLoadedUrl());
        assertEquals("1.7.9", app.bridge.appVersion());
        assertEquals("android", app.bridge.platform());
    }

    @Test
    public void shareTextPutsTheUrlOnItsOwnLine() throws Exception {
        AppHarness app = new AppHarness();
        app.bridge.shareText("三室两厅", "https://h.example/1", "t");
        AppHarness.waitFor(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("三室两厅\nhttps://h.example/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
