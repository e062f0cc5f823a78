/*
 * Defines the numeric item type codes and the checks and conversions over them. The constants are
 * package-private, so other packages test types only through these methods. The conversions either
 * fold every book kind to the plain book code or keep the exact kind. resolveItemType chooses
 * between passing a type through and folding it, by whether a company id is given.
 */
package com.bravano.vvportal.bootstrap;

/**
 * Item type codes. A series (a set of books) is 2; every other code is a kind of book. Where only
 * "book or series" matters (shelf entries, QR and pay item types) a book is 1, the code of the
 * plain PDF book.
 */
public final class ItemTypeUtil {
    static final int BOOK = 1;
    static final int SERIES = 2;
    static final int EPUB = 3;
    static final int AUDIO_BOOK = 4;
    static final int VIDEO_BOOK = 5;
    static final int MULTIMEDIA_COURSE = 6;
    static final int MICRO_LIB = 7;
    static final int FILE = 8;

    private ItemTypeUtil() {
    }

    public static boolean isBook(int type) {
        // Codes 1 and 3 to 8 are books. Code 2 (series), 0, negatives and 9 and above are not.
        return type == BOOK || (type >= EPUB && type <= FILE);
    }

    /** A shelf entry holding one book rather than a series. */
    public static boolean isSingleBook(int type) {
        return isBook(type);
    }

    public static boolean isEpub(int type) {
        return type == EPUB;
    }

    public static boolean isAudioBook(int type) {
        return type == AUDIO_BOOK;
    }

    public static boolean isVideoBook(int type) {
        return type == VIDEO_BOOK;
    }

    public static boolean isMultimediaCourse(int type) {
        return type == MULTIMEDIA_COURSE;
    }

    public static boolean isMicroLib(int type) {
        return type == MICRO_LIB;
    }

    /** Book or series for a type code read from a QR code; -1 for an unknown code. */
    public static int toItemType(int code) {
        // Every book kind folds to 1: 5 gives 1, 2 gives 2, and 9 gives -1.
        if (isBook(code)) return BOOK;
        return code == SERIES ? SERIES : -1;
    }

    /** The exact kind for a type code read from a QR code; -1 for an unknown code. */
    public static int toItemKind(int code) {
        // Keeps a known code exactly: 5 stays 5, 2 stays 2, and 9 becomes -1.
        return toItemType(code) == -1 ? -1 : code;
    }

    /**
     * The item type a request names: book or series for an item of a known owner company, the
     * type as given when the owner company is unknown (-1).
     */
    public static int resolveItemType(int itemType, int companyId) {
        // itemType 5 with companyId -1 stays 5. With companyId 3 it becomes 1, and an unknown code
        // such as 9 becomes -1.
        return companyId == -1 ? itemType : toItemType(itemType);
    }
}
