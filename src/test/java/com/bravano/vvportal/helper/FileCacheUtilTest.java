/*
 * Checks FileCacheUtil's book paths, trailing strings, deletion and market channel. The book cache
 * starts in the app cache. Once the storage state is set to mounted it moves to external
 * files/book, and every path after that is built on that directory. Both trailing records are laid
 * out as data, then a UTF-8 string, then its byte length in two bytes, low byte first.
 */
package com.bravano.vvportal.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.bravano.vvportal.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The cache paths of a book (on external storage once it is mounted), the string stored at
 * a file's end, deleting a book's files and the market channel.
 */
public class FileCacheUtilTest extends AppTest {

    @Test
    public void bookFilesLiveUnderTheBookCacheAndDeleteWhole() throws Exception {
        // Before external storage is mounted, the app's own cache directory is used.
        assertEquals(app.getCacheDir(), FileCacheUtil.getBookCacheDir());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(new File(app.getExternalFilesDir(null), "book"), FileCacheUtil.getBookCacheDir());
        File bookDir = new File(FileCacheUtil.getBookCacheDir(), "12");
        // Page 3 of book 12 maps to book/12/hdImg/g_3.hd, and the call also creates hdImg, as the
        // isDirectory check below shows.
        File page = FileCacheUtil.getHdImageFile(12, 3);
        assertEquals(new File(bookDir, "hdImg/g_3.hd"), page);
        assertEquals(String.format(FileCacheUtil.getHdImgPathTemplate(12), 3), page.getAbsolutePath());
        assertTrue(page.getParentFile().isDirectory());
        // The name becomes toHashName of the whole name plus the original extension; a name with
        // no extension gives null.
        assertEquals(new File(bookDir, FileCacheUtil.toHashName("a.mp3") + ".mp3"), FileCacheUtil.getFileWithSameExt(12, "a.mp3"));
        assertNull(FileCacheUtil.getFileWithSameExt(12, "noext"));

        // "中文 tail" is 11 bytes in UTF-8 (two 3-byte characters, a space and four letters), so the
        // trailer is {11, 0}; strings over 255 bytes would need the second byte.
        byte[] text = "中文 tail".getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(page)) {
            out.write("page data".getBytes(StandardCharsets.UTF_8));
            out.write(text);
            out.write(new byte[]{(byte) text.length, 0});
        }
        assertEquals("中文 tail", FileCacheUtil.readTrailingString(page));
        assertNull(FileCacheUtil.readTrailingString(new File(bookDir, "missing")));

        // Deletes the directory with its contents and returns 1; calling it again on the missing
        // directory also returns 1.
        assertEquals(1, FileCacheUtil.deleteFileSafely(bookDir));
        assertFalse(bookDir.exists());
        assertEquals(0, bookDir.getParentFile().list().length);
        assertEquals(1, FileCacheUtil.deleteFileSafely(bookDir));

        // A package that packs no market data gives no channel, so the app falls back to channel 1;
        // one that packs it at its end gives the channel that it names.
        assertEquals("", FileCacheUtil.getMarketChannel(Integer.MAX_VALUE));
        // The empty channel above leaves app.channelId set to 1.
        assertEquals("1", app.channelId);
        File apk = new File(app.getCacheDir(), "package.apk");
        // 12 bytes, so the trailer is {12, 0}; the channel returned is the part between the two
        // underscores.
        byte[] market = "vvp_huawei_7".getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write("package".getBytes(StandardCharsets.UTF_8));
            out.write(market);
            out.write(new byte[]{(byte) market.length, 0});
        }
        // The market data is read from the package at sourceDir, so pointing it at the file just
        // written makes the packed channel visible.
        app.getApplicationInfo().sourceDir = apk.getPath();
        assertEquals("huawei", FileCacheUtil.getMarketChannel(Integer.MAX_VALUE));
    }
}
