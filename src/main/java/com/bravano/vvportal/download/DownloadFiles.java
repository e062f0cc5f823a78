/*
 * Helpers for resumable HTTP downloads and for splitting a large PDF into per-page byte ranges.
 * parsePageMap turns the JSON page table into a PageMap, and buildPageFiles turns a PageMap into
 * PageFile targets. openRangeConnection and openRandomAccess read and write from a given byte
 * offset, and closeAll releases the stream, file and connection together. The path helpers build
 * save locations under the app's book or cache directory.
 */
package com.bravano.vvportal.download;

import android.util.SparseArray;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.FileCacheUtil;
import com.bravano.vvportal.data.download.task.model.PageEntry;
import com.bravano.vvportal.data.download.task.model.PageFile;
import com.bravano.vvportal.data.download.task.model.PageMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFiles {

    public static long fileLength(File file) {
        return file.exists() ? file.length() : 0;
    }

    public static RandomAccessFile openRandomAccess(File file, long offset) throws IOException {
        // Mode rws writes content and metadata through to storage on every update; the seek places
        // writes at offset so a partial file can be continued.
        RandomAccessFile raf = new RandomAccessFile(file, "rws");
        raf.seek(offset);
        return raf;
    }

    public static String getBookFilePath(String relativePath) {
        return VVPApplication.instance.appInfo.bookPath + "/" + relativePath;
    }

    public static String getPagePath(String relativePath, int bookMode) {
        // Mode 103 saves under bookPath and every other mode under cachePath; modes 4, 6 and 7
        // also add .crypt, so mode 4 with "a/b" gives cachePath + "/a/b.crypt".
        String saveDir = bookMode == 103 ? VVPApplication.instance.appInfo.bookPath : VVPApplication.instance.appInfo.cachePath;
        String savePath = saveDir + "/" + relativePath;
        if (bookMode == 4 || bookMode == 6 || bookMode == 7)
            savePath += ".crypt";
        return savePath;
    }

    public static HttpURLConnection openRangeConnection(URL url, long start, long end, long offset) throws IOException {
        HttpURLConnection client = (HttpURLConnection) url.openConnection();
        // The offset is relative to start when start is set: start 1000, offset 200 and end 4999
        // give bytes=1200-4999. An end of -1 leaves the range open to the end of the file.
        if (start != -1) offset += start;
        client.setConnectTimeout(60000);
        client.setReadTimeout(30000);
        client.setRequestMethod("GET");
        client.setAllowUserInteraction(true);

        String range = end == -1
                ? "bytes=" + offset + "-"
                : "bytes=" + offset + "-" + end;

        client.setRequestProperty("Range", range);
        // The connection is already connected when it is returned.
        client.connect();
        return client;
    }

    public static ArrayList<PageFile> buildPageFiles(
            int pageNumber,
            int coreId,
            String webUrl,
            boolean canSkip,
            File file,
            PageMap localMap,
            PageMap remoteMap
    ) throws IOException {
        String pagePath = "";
        String cacheDir = "";
        // With canSkip, the local map and one shared local file serve every page; otherwise, the
        // remote map is used and each page gets its own cache file.
        if (canSkip) {
            pagePath = file.getAbsolutePath();
        } else {
            cacheDir = FileCacheUtil.getCacheItemFile(coreId, "").getAbsolutePath();
        }

        ArrayList<PageFile> pages = new ArrayList<>();

        for (int i = 0; i < pageNumber; i++) {
            // Page entries are keyed from 1, so index i reads page i + 1; a missing entry aborts
            // the whole list with an IOException.
            PageEntry entity = canSkip ? localMap.pages.get(i + 1) : remoteMap.pages.get(i + 1);
            if (entity == null) throw new IOException("big pdf map has null");

            if (!canSkip) {
                // The cache name hashes webUrl joined with "_" and the page number, for example
                // webUrl + "_3" for page 3.
                String fileName = FileCacheUtil.toHashName(webUrl + "_" + (i + 1));
                pagePath = cacheDir + File.separator + fileName;
            }

            // With canSkip, all PageFile entries share one path and differ only in their start and
            // end offsets.
            PageFile pf = new PageFile(pagePath, i + 1, entity.start, entity.end);

            pages.add(pf);
        }

        return pages;
    }

    public static void closeAll(InputStream stream, RandomAccessFile raf, HttpURLConnection conn) throws IOException {
        // Disconnects first, then closes the file and the stream; null arguments are skipped.
        if (conn != null) conn.disconnect();
        if (raf != null) raf.close();
        if (stream != null) stream.close();
    }


    /**
     * PDF分页表 解析为PageMap对象
     *
     * @param content   内容
     * @param maxEndPno 小于页码总长
     */
    public static PageMap parsePageMap(String content, int maxEndPno) throws JSONException {
        JSONObject root = new JSONObject(content);
        JSONArray pageArray = root.optJSONArray("pages");
        // With no pages array, null is returned rather than an empty PageMap.
        if (pageArray == null) return null;
        String md5 = root.optString("md5");
        long filesize = root.optLong("filesize");
        int pageNumber = root.optInt("pagenumber");
        // Clamped to maxEndPno: a table with pagenumber 300 and maxEndPno 120 yields 120.
        pageNumber = pageNumber > maxEndPno ? maxEndPno : pageNumber;
        SparseArray<PageEntry> pageMap = new SparseArray<>();

        for (int i = 0; i < pageArray.length(); i++) {
            JSONObject json = pageArray.optJSONObject(i);
            // Non-object entries are skipped; missing fields default to 0 or an empty string.
            if (json == null) continue;
            int pageNo = json.optInt("page");
            // The loop stops at the first page beyond maxEndPno, so the table is read as sorted by
            // page. A later entry with the same page number replaces the earlier one.
            if (pageNo > maxEndPno) break;
            long start = json.optLong("start");
            long end = json.optLong("end");
            String pageMd5 = json.optString("md5");

            PageEntry pe = new PageEntry(pageNo, start, end, pageMd5);
            pageMap.put(pageNo, pe);
        }
        return new PageMap(pageMap, pageNumber, filesize, md5);
    }

    public static String getCachePath(String relativePath) {
        return VVPApplication.instance.appInfo.cachePath + "/" + relativePath;
    }
}
