/*
 * Groups item type codes into the kinds callers test for: any book, media (audio or video),
 * course, player and file. Each check delegates to ItemTypeUtil, so a code changes meaning here
 * only when ItemTypeUtil's checks change.
 */
package com.bravano.vvportal.bootstrap;

import com.bravano.vvportal.qr.QrEvent;
import com.bravano.vvportal.qr.QrResult;

/** Type checks of scan results and download items, over the codes of ItemTypeUtil. */
public final class BookTypeUtil {

    private BookTypeUtil() {
    }

    public static boolean isBook(int type) {
        return ItemTypeUtil.isBook(type);
    }

    public static boolean isBookEvent(QrEvent event) {
        // Reads event.result.type, so a null event or result throws a NullPointerException.
        return isBook(event.result.type);
    }

    /** A preview result is only shown; none of its books are queued for download. */
    public static boolean isExcludedFromDownload(QrResult result) {
        return result.isPreview;
    }

    public static boolean isMediaType(int type) {
        // Matches codes 4 and 5 only. The course code 6 is tested separately, and isPlayerType
        // joins the two.
        return ItemTypeUtil.isAudioBook(type) || ItemTypeUtil.isVideoBook(type);
    }

    public static boolean isCourseType(int type) {
        return ItemTypeUtil.isMultimediaCourse(type);
    }

    /** Audio, video and course books open in the media player; their lessons are media items. */
    public static boolean isPlayerType(int type) {
        return isMediaType(type) || isCourseType(type);
    }

    public static boolean isFileType(int type) {
        // Compares against ItemTypeUtil's package-private FILE constant, code 8.
        return type == ItemTypeUtil.FILE;
    }
}
