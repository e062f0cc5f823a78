/*
 * Resolves on-disk locations for book content, logs, statistics, images, fonts and notes, creating
 * directories along the way, and adds a few file helpers. Each root is a named folder under the
 * app's external files directory when storage is mounted, or under the internal files directory
 * when the external one is null. It falls back to the app cache directory when storage is not
 * mounted, so the root depends on storage state at call time. Per-book paths nest under the book
 * id, and many file names are hashed through toHashName so that URLs and names become flat file
 * names. Getters create parent directories but never the files.
 */
package com.bravano.vvportal.helper;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.qr.UserSession;
import com.bravano.vvportal.viewer.audio.model.AudioItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class FileCacheUtil {

    /**
     * Writes at JPEG quality 80. IO errors are logged, not thrown, and the stream is closed in
     * finally even when writing fails.
     */
    public static void saveBitmapAsJpeg(Bitmap bitmap, File file) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file.getAbsolutePath());

            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
            fileOutputStream.flush();
        } catch (IOException e) {
            ErrorLogger.log(e);
        } finally {

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    /**
     * @param bookId 书籍id
     * @return hd图文件
     */
    public static File getHdImageFile(int bookId, int pageNo) {
        // Example: book 12, page 3 gives <book cache>/12/hdImg/g_3.hd. Only the hdImg directory is
        // created.
        File f = new File(getBookCacheDir(), String.valueOf(bookId) + File.separator + "hdImg" + File.separator + "g_" + pageNo + ".hd");
        if (!f.exists())
            ensureParentDir(f.getAbsolutePath());
        return f;
    }

    /**
     * Same layout as getHdImageFile with %d where the page number goes, so callers can
     * String.format it per page.
     */
    public static String getHdImgPathTemplate(int bookId) {
        File f = new File(getBookCacheDir(), String.valueOf(bookId) + File.separator + "hdImg" + File.separator + "g_%d.hd");
        if (!f.exists())
            ensureParentDir(f.getAbsolutePath());
        return f.getAbsolutePath();
    }

    // 获取书籍缓存目录
    public static File getBookCacheDir() {
        // When mounted, uses <external files>/book and creates it. Otherwise it uses the app cache
        // directory directly, without a book subfolder.
        File extCacheDir = null;
        if (isExternalStorageMounted()) {
            File extFilesDir = getExternalFilesDirOrCache();

            extCacheDir = new File(extFilesDir, "book");
            if (!extCacheDir.exists()) extCacheDir.mkdirs();
        }
        if (null == extCacheDir) {
            extCacheDir = VVPApplication.instance.getCacheDir();
        }
        return extCacheDir;
    }

    public static File getExternalFilesDirOrCache() {
        // getExternalFilesDir(null) returns null when shared storage is unavailable, and that case
        // falls through to the internal files directory.
        File extFilesDir = VVPApplication.instance.getExternalFilesDir(null);
        if (null != extFilesDir) {

            if (!extFilesDir.exists()) extFilesDir.mkdirs();

        } else {
            extFilesDir = getAppFilesDir();
        }

        return extFilesDir;
    }

    public static File getAppFilesDir() {
        File filesDir = VVPApplication.instance.getFilesDir();
        if (!filesDir.exists()) filesDir.mkdirs();

        return filesDir;
    }

    /**
     * Same resolution as getBookCacheDir, with an imgcache folder.
     */
    public static File getImgCacheDir() {
        File extCacheDir = null;
        if (isExternalStorageMounted()) {
            File extFilesDir = getExternalFilesDirOrCache();

            extCacheDir = new File(extFilesDir, "imgcache");
            if (!extCacheDir.exists()) extCacheDir.mkdirs();
        }
        if (null == extCacheDir) {
            extCacheDir = VVPApplication.instance.getCacheDir();
        }
        return extCacheDir;
    }

    /**
     * @param fileName file name
     * @return file
     */
    public static File getCacheItemFile(int bookId, String fileName) {
        // Only the parent of the resulting path is created. A fileName containing separators
        // therefore produces deeper directories under the book.
        File f = new File(getBookCacheDir(), String.valueOf(bookId) + File.separator + fileName);
        if (!f.exists()) ensureParentDir(f.getAbsolutePath());
        return f;
    }

    public static File getHashedFile(int bookId, String file) {
        return getCacheItemFile(bookId, toHashName(file));
    }

    /**
     * The name is the hash of the url, then "_" and the suffix. It sits directly in the book
     * directory, which getItemDirPath creates.
     */
    public static File getHashedItemFile(int bookId, String url, String suffix) {
        String fileName = toHashName(url) + "_" + suffix;
        return new File(getItemDirPath(bookId), fileName);
    }

    /**
     * Keeps the original extension after the hashed name. Example: "page.html" becomes <hash of
     * "page.html">.html. The result is null when there is no dot or the dot is the first
     * character.
     */
    public static File getFileWithSameExt(int bookId, String file) {

        int i = file.lastIndexOf('.');
        if (i > 0) {
            // 文件扩展名和原始名称一致
            String ext = file.substring(i);
            return new File(getHashedFile(bookId, file).getAbsolutePath() + ext);
        }

        return null;
    }

    /**
     * Unlike getShdFile, this hashes the resource name and places the result inside the book's
     * cache directory.
     */
    public static File getShdFileForName(int bookId, String res) {
        // xxx.html -> <md5 of xxx.html>.shd
        return new File(getHashedFile(bookId, res).getAbsolutePath() + ".shd");
    }

    /**
     * Treats the argument as a directory. Example: /x/abc gives /x/abc/abc.shd.
     */
    public static File getShdFile(File file) {
        return new File(file, file.getName() + ".shd");
    }

    /**
     * Cuts the path at its last "/". Example: /a/b/c.hd creates /a/b.
     */
    private static void ensureParentDir(String filePath) {
        //.../resId/../xxx
        File parent = new File(filePath.substring(0, filePath.lastIndexOf("/")));
        if (!parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * Example: bytes 0x05, 0x00 read as 5.
     */
    private static short readLittleEndianShort(byte[] b, int offset) {
        ByteBuffer buf = ByteBuffer.allocate(2);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(b[offset]);
        buf.put(b[offset + 1]);

        return buf.getShort(0);
    }

    /**
     * 读取文件底部的字节
     */
    public static String readTrailingString(File f) {
        // Expected layout: the last 2 bytes hold a little-endian length N, and the N bytes before
        // them are the UTF-8 string. Example: in a 100-byte file ending 0x0A 0x00, N is 10, so
        // bytes 88 to 97 are read. A file that is too short, a stored value above 32767 (read as a
        // negative length), or an IO error prints the stack trace and returns null.
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long len = raf.length();

            byte[] lengthBytes = new byte[2];
            raf.seek(len - lengthBytes.length);
            raf.readFully(lengthBytes);

            short stringLength = readLittleEndianShort(lengthBytes, 0);

            byte[] stringBytes = new byte[stringLength];
            raf.seek(len - lengthBytes.length - stringBytes.length);
            raf.readFully(stringBytes);

            return new String(stringBytes, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * @param itemId  活动/书籍 id
     * @param fileUrl 资源的url
     * @return zip文件
     */
    public static File getZipFile(int itemId, String fileUrl) {
        // The zip is named by the hash of its URL plus ".zip", inside the item's cache directory.
        return getCacheItemFile(itemId, toHashName(fileUrl) + ".zip");
    }

    /**
     * Moves an existing plain ml.db to the hashed name, so later callers only see the hashed file.
     * getBookStorageDir resolves to the same root as getBookCacheDir.
     */
    public static File getMlDbFile(int bookId) {
        File oldFile = new File(getBookStorageDir(), bookId + File.separator + "ml.db");
        File newFile = new File(getBookStorageDir(), bookId + File.separator + toHashName("ml.db"));

        if (oldFile.exists()) {
            oldFile.renameTo(newFile);
        }

        if (!newFile.exists()) {
            ensureParentDir(newFile.getAbsolutePath());
        }
        return newFile;
    }

    /**
     * Example: xmlFile "a.xml" and type 2 hash the string "a.xml_2_merge".
     */
    public static File getMergeFile(int itemId, int type, String xmlFile) {
        return getCacheItemFile(itemId, toHashName(xmlFile + "_" + type + "_merge"));
    }

    /**
     * Returns a directory, created here. Its name is hashed from the full absolute path, so it
     * changes with the storage root. If building the path throws, the app cache directory is used
     * instead.
     */
    public static File getMediaCacheFile(int bookId) {
        File mediaCacheDir = null;
        try {
            File bookCacheDir = getBookCacheDir();
            mediaCacheDir = new File(bookCacheDir, bookId + File.separator + toHashName(bookCacheDir.getAbsolutePath() + File.separator + bookId + File.separator + "mediaCache"));
        } catch (Exception e) {
            mediaCacheDir = VVPApplication.instance.getCacheDir();
        }
        if (!mediaCacheDir.exists()) mediaCacheDir.mkdirs();

        return mediaCacheDir;
    }

    /**
     * Same scheme as getMediaCacheFile, rooted in the system log directory.
     */
    public static File getSystemLogMediaCacheFile() {
        File mediaCacheDir = null;
        try {
            File logDir = getSystemLogDir();
            mediaCacheDir = new File(logDir, toHashName(logDir.getAbsolutePath() + File.separator + "mediaCache"));
        } catch (Exception e) {
            mediaCacheDir = VVPApplication.instance.getCacheDir();
        }
        if (!mediaCacheDir.exists()) mediaCacheDir.mkdirs();

        return mediaCacheDir;
    }

    /**
     * The name is hashed from src, begin and end, so each clip range gets its own file. It then
     * takes "-f" for forward or "-b" otherwise, then ".m4a".
     */
    public static File getAudioFile(int itemId, AudioItem audioItem, boolean forward) {
        String mergeType = forward ? "-f" : "-b";
        String fileName = toHashName(audioItem.src + "-" + audioItem.begin + "-" + audioItem.end) + mergeType + ".m4a";
        return new File(getItemDirPath(itemId), fileName);
    }

    /**
     * Creates the book directory if needed and returns its absolute path as a string.
     */
    public static String getItemDirPath(int bookId) {
        File bookDir = new File(getBookCacheDir(), String.valueOf(bookId));
        if (!bookDir.exists()) bookDir.mkdirs();
        return bookDir.getAbsolutePath();
    }

    public static File getBookStorageDir() {
        File extCacheDir = null;
        if (isExternalStorageMounted()) {
            File extFilesDir = getExternalFilesDirOrCache();

            extCacheDir = new File(extFilesDir, "book");
            if (!extCacheDir.exists()) extCacheDir.mkdirs();
        }
        if (null == extCacheDir) {
            extCacheDir = VVPApplication.instance.getCacheDir();
        }
        return extCacheDir;
    }

    public static File getSystemLogDir() {
        File dir = null;
        if (isExternalStorageMounted()) {
            File extFilesDir = getExternalFilesDirOrCache();
            dir = new File(extFilesDir, "systemlog");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        if (null == dir) {
            dir = VVPApplication.instance.getCacheDir();
        }
        return dir;
    }

    /**
     * Each call makes a new directory, "android_" plus the hash of appId, "_" and a random UUID,
     * so sessions never share a folder.
     */
    public static File createStatisticSessionDir() {
        File dir = getStatisticDir();
        String dirName = "android_" + toHashName(VVPApplication.instance.appInfo.appId + "_" + UUID.randomUUID().toString());
        File sessionDir = new File(dir, dirName);
        if (!sessionDir.exists()) {
            sessionDir.mkdirs();
        }
        return sessionDir;
    }

    public static File getStatisticDir() {
        File dir = null;
        if (isExternalStorageMounted()) {
            File extFilesDir = getExternalFilesDirOrCache();
            dir = new File(extFilesDir, "statistic");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        if (null == dir) {
            dir = VVPApplication.instance.getCacheDir();
        }
        return dir;
    }

    public static File getZipLogDir() {
        File dir = null;
        if (isExternalStorageMounted()) {
            File extFilesDir = getExternalFilesDirOrCache();
            // The nested "logtmp/zip" path is created in one mkdirs call.
            dir = new File(extFilesDir, "logtmp/zip");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        if (null == dir) {
            dir = VVPApplication.instance.getCacheDir();
        }
        return dir;
    }

    public static File getLogDir() {
        File dir = null;
        if (isExternalStorageMounted()) {
            File extFilesDir = getExternalFilesDirOrCache();
            dir = new File(extFilesDir, "logtmp/log");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        if (null == dir) {
            dir = VVPApplication.instance.getCacheDir();
        }
        return dir;
    }

    // 先改名再递归删除
    public static int deleteFileSafely(File file) {
        // The file is first renamed to "<path>_rename_<millis>", so the original path is free at
        // once. If the rename fails, the original is deleted in place. Returns 1 when the file is
        // missing or fully deleted, and 0 otherwise.
        if (file.exists()) {
            File deleteFile = new File(file + "_rename_" + System.currentTimeMillis());
            return deleteRecursively(file.renameTo(deleteFile) ? deleteFile : file);
        }
        return 1;
    }

    public static File getHeadImgDir() {
        File dir = null;
        if (isExternalStorageMounted()) {
            File extFilesDir = getExternalFilesDirOrCache();
            dir = new File(extFilesDir, "headimg");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        if (null == dir) {
            dir = VVPApplication.instance.getCacheDir();
        }
        return dir;
    }

    public static File getWebCacheDir() {
        File dir = null;
        if (isExternalStorageMounted()) {
            File extFilesDir = getExternalFilesDirOrCache();
            dir = new File(extFilesDir, "web_cache");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        if (null == dir) {
            dir = VVPApplication.instance.getCacheDir();
        }
        return dir;
    }

    public static File getHeadImgFile() {
        File headDir = getHeadImgDir();
        UserSession userSession = VVPApplication.instance.userInfo;
        // When there is no session the id is -1, so every signed-out state maps to head_img-1.
        int userId = userSession != null ? userSession.userId : -1;
        return new File(headDir, "head_img" + userId);
    }

    public static File getFontFile(String fontName) {
        // The font file is named by the hash of fontName inside the epubFont folder under the book
        // cache.
        String md5 = toHashName(fontName);
        return new File(getEpubFontDir(), md5);
    }

    public static File getEpubFontDir() {
        File f = new File(getBookCacheDir(), "epubFont");
        if (!f.exists()) f.mkdirs();
        return f;
    }

    public static File getSearchJsonContentDb(int bookId) {
        File f = new File(getBookCacheDir(), bookId + File.separator + "searchJSON" + File.separator + "content.db");
        if (!f.exists())
            ensureParentDir(f.getAbsolutePath());
        return f;
    }

    /**
     * @param itemId 活动/书籍 id
     * @return 搜索json文件
     */
    public static File getSearchJsonFile(int itemId, int searchJson) {
        // The searchJson number itself becomes the file name under <item>/searchJSON.
        File f = new File(getBookCacheDir(), String.valueOf(itemId) + File.separator + "searchJSON" + File.separator + searchJson);
        if (!f.exists())
            ensureParentDir(f.getAbsolutePath());
        return f;
    }

    /**
     * @param itemId 活动/书籍 id
     */
    public static void deleteSearchXml(int itemId) {
        // Removes the item's searchXml directory tree. The result of the delete is not checked.
        File f = new File(getBookCacheDir(), itemId + File.separator + "searchXml");
        deleteRecursively(f);
    }

    private static File getBookNoteDir() {
        File extCacheDir = null;
        if (isExternalStorageMounted()) {
            File extFilesDir = getExternalFilesDirOrCache();

            extCacheDir = new File(extFilesDir, "book_note");
            if (!extCacheDir.exists()) extCacheDir.mkdirs();
        }
        if (null == extCacheDir) {
            extCacheDir = VVPApplication.instance.getCacheDir();
        }
        return extCacheDir;
    }

    public static File getBookNoteFile(int bookId, String fileName) {
        File f = new File(getBookNoteDir(), String.valueOf(bookId) + File.separator + fileName);
        if (!f.exists())
            ensureParentDir(f.getAbsolutePath());
        return f;
    }

    /**
     * Uses a book_note2 root, kept apart from book_note, so the two note stores never share files.
     */
    private static File getBookNote2Dir() {
        File extCacheDir = null;
        if (isExternalStorageMounted()) {
            File extFilesDir = getExternalFilesDirOrCache();

            extCacheDir = new File(extFilesDir, "book_note2");
            if (!extCacheDir.exists()) extCacheDir.mkdirs();
        }
        if (null == extCacheDir) {
            extCacheDir = VVPApplication.instance.getCacheDir();
        }
        return extCacheDir;
    }

    public static File getBookNote2File(int bookId, String fileName) {
        File f = new File(getBookNote2Dir(), String.valueOf(bookId) + File.separator + fileName);
        if (!f.exists())
            ensureParentDir(f.getAbsolutePath());
        return f;
    }

    public static String toHashName(String name) {
        return CacheKeyUtils.hash(name);
    }

    public static boolean isExternalStorageMounted() {
        // Logs an error on every call made while storage is not mounted, and each directory lookup
        // above calls it.
        boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!mounted) {
            ErrorLogger.log(new IllegalStateException("device sd card is not mounted"));
        }
        return mounted;
    }

    /**
     * Depth-first. It stops at the first child that fails and returns 0, leaving the rest in
     * place. Each entry is renamed with the current millis appended before it is deleted. Returns
     * 1 for a missing file.
     */
    public static int deleteRecursively(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                for (String childPath : file.list()) {
                    int result = deleteRecursively(new File(file, childPath));
                    if (result == 0) {
                        return 0;
                    }
                }
            }

            File deleteFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
            if (!file.renameTo(deleteFile)) {
                return 0;
            }
            if (deleteFile.delete()) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return 1;
        }
    }

    public static String getMarketChannel(int marketId) {
        // The channel is element 1 of the market data.
        String[] data = DemoTool.getMarketData(marketId, VVPApplication.instance);
        String channel = data[1];
        if (!TextUtils.isEmpty(channel)) {
            String[] subStr = channel.split("_");
            // Example: "abc_xyz_9" gives "xyz". A value without "_", an empty value or a null
            // value is returned unchanged.
            if (subStr.length >= 2) {
                channel = subStr[1];
            }
        }
        return channel;
    }
}
