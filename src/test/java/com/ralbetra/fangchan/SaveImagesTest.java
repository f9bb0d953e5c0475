package com.ralbetra.fangchan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveImagesTest {

    @Test
    public void bothImagesReachTheGalleryAndThePageHearsIt() throws Exception {
        AppHarness app = new AppHarness();
        byte[] one = {1, 2, 3}, two = {9, 8, 7, 6};
        app.bridge.saveImages("[{\"n\":\"a.jpg\",\"b\":\"" + Base64.encodeToString(one, Base64.NO_WRAP)
                + "\"},{\"n\":\"b.jpg\",\"b\":\"" + Base64.encodeToString(two, Base64.NO_WRAP) + "\"}]");
        AppHarness.waitFor(() -> "window.__onSaveResult&&window.__onSaveResult(2,2)".equals(app.lastJs()));
        assertEquals("已保存 2 张，相册里找「全城房管家」", ShadowToast.getTextOfLatestToast());

        Map<String, byte[]> saved = new HashMap<>();
        try (Cursor c = app.activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            while (c.moveToNext()) {
                saved.put(c.getString(1), app.read(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0))));
            }
        }
        assertEquals(2, saved.size());
        assertArrayEquals(one, saved.get("全城房管家_a.jpg"));
        assertArrayEquals(two, saved.get("全城房管家_b.jpg"));
    }

    @Test
    public void anEmptyListSavesNothing() throws Exception {
        AppHarness app = new AppHarness();
        app.bridge.saveImages("[]");
        AppHarness.waitFor(() -> "window.__onSaveResult&&window.__onSaveResult(0,0)".equals(app.lastJs()));
        assertEquals("没有可保存的图片", ShadowToast.getTextOfLatestToast());
    }
}
