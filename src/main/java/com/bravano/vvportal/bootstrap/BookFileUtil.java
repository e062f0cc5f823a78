/*
 * Removes one book's downloads. The book's directory is named by its id under the book storage dir
 * (book 42 maps to a child named 42), and FileCacheUtil.deleteFileSafely does the deletion.
 */
package com.bravano.vvportal.bootstrap;

import com.bravano.vvportal.helper.FileCacheUtil;

import java.io.File;

public final class BookFileUtil {

    private BookFileUtil() {
    }

    /**
     * Deletes the book's directory with everything downloaded or cached for it. The directory is
     * renamed first, so a new download can start at the same path at once.
     */
    public static void deleteBookFiles(int bookId) {
        FileCacheUtil.deleteFileSafely(new File(FileCacheUtil.getBookStorageDir(), String.valueOf(bookId)));
    }
}
