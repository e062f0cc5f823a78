/*
 * Maintains the file caches in FileCacheUtil. prepare only calls the directory getters, while
 * clearCache empties three directories but keeps the directories themselves.
 */
package com.bravano.vvportal.bootstrap;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.FileCacheUtil;

import java.io.File;

public final class AppStartupHelper {

    private AppStartupHelper() {
    }

    /** Makes sure the book, image and web cache directories exist; their getters create them. */
    public static void prepare() {
        FileCacheUtil.getBookStorageDir();
        FileCacheUtil.getImgCacheDir();
        FileCacheUtil.getWebCacheDir();
    }

    /** Empties the image, web and app cache directories. */
    public static void clearCache() {
        // Book storage is not among the cleared directories, so downloaded books survive a cache
        // clear.
        clearDir(FileCacheUtil.getImgCacheDir());
        clearDir(FileCacheUtil.getWebCacheDir());
        clearDir(VVPApplication.instance.getCacheDir());
    }

    private static void clearDir(File dir) {
        File[] children = dir.listFiles();
        // listFiles gives null when dir is not a directory or cannot be read, and then nothing is
        // deleted.
        if (children == null) return;
        for (File child : children) {
            FileCacheUtil.deleteRecursively(child);
        }
    }
}
