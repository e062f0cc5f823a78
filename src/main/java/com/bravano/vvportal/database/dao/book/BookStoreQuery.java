/*
 * Reads catalog rows with raw SQL on the two connections callers pass in, and turns them into
 * BookInfo, BookShelfResult, BookSetItem, CategoryItem, MsgItem and ServiceEntry objects. Server
 * data is written back with delete-then-insert transactions. Series and channel rows keep their
 * members as comma-separated id strings. splitIds turns these into ordered lists, and the readers
 * then look each id up one query at a time, so the output follows the stored order. The instance
 * holds no state of its own; every call works only on the connections it is given.
 */
package com.bravano.vvportal.database.dao.book;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.dao.download.DownloadDao;
import com.bravano.vvportal.database.dao.resource.LessonDao;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.qr.BookSetItem;
import com.bravano.vvportal.qr.BookShelfResult;
import com.bravano.vvportal.qr.CategoryItem;
import com.bravano.vvportal.qr.MsgItem;
import com.bravano.vvportal.qr.OrderInfo;
import com.bravano.vvportal.qr.ServiceEntry;
import com.bravano.vvportal.qr.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the book store's data: books and series from the main database, their downloads and
 * lessons from resource.db; and keeps what the loaders in network/ApiDataLoader bring.
 */
public final class BookStoreQuery {
    private static volatile BookStoreQuery instance;

    private BookStoreQuery() {
    }

    /**
     * Double-checked locking on the volatile field; since the object has no fields, every thread
     * can share the one instance.
     */
    public static BookStoreQuery getInstance() {
        if (instance == null) {
            synchronized (BookStoreQuery.class) {
                if (instance == null)
                    instance = new BookStoreQuery();
            }
        }
        return instance;
    }

    /**
     * The stored book with its download state and lessons, or null when the book is not stored.
     * The trial count sets how far the book may be played without unlocking.
     */
    public BookInfo getBook(DbConnection db, ResourceDatabaseConnection resDb, int bookId) {
        BookInfo book;
        try (Cursor c = db.getDatabase().rawQuery("SELECT book_id,book_identifier,book_company_id," +
                        "book_company_identifier,book_name,book_type,book_cover,book_trial_page,book_current_price FROM book WHERE book_id=? LIMIT 1",
                new String[]{String.valueOf(bookId)})) {
            // With no book row the method returns null before any purchase, download or lesson
            // lookup runs.
            if (!c.moveToFirst()) return null;
            book = new BookInfo();
            book.id = c.getInt(0);
            book.idf = c.getString(1);
            book.cid = c.getInt(2);
            book.cidf = c.getString(3);
            book.name = c.getString(4);
            book.type = c.getInt(5);
            book.coverFile = c.getString(6);
            // book_trial_page is a count, and the last playable index is one less: a trial of 3
            // pages gives maxPosition 2, and a trial of 0 gives -1.
            book.maxPosition = c.getInt(7) - 1;
            // Only a current price of exactly 0 marks the book free; any other price leaves isFree
            // false.
            book.isFree = c.getDouble(8) == 0;
        }
        // The current member's purchase of the book (type 1) or of a series that holds it (type 2).
        UserSession user = VVPApplication.instance.userInfo;
        // Wrapping both the stored list and the id in commas makes LIKE match whole ids only. For
        // series_book_id '12,5', the text ',12,5,' matches '%,5,%' but not '%,2,%'. ?2 is reused
        // for both the book test and the series test. With no current user the query is skipped
        // and orderInfo is left as BookInfo made it.
        if (user != null && DatabaseUtils.longForQuery(db.getDatabase(), "SELECT COUNT(*) FROM buy_record WHERE member_id=?1 AND " +
                "((type=1 AND id=?2) OR (type=2 AND id IN (SELECT series_id FROM series WHERE ','||series_book_id||',' LIKE '%,'||?2||',%')))",
                new String[]{String.valueOf(user.userId), String.valueOf(bookId)}) > 0) {
            book.orderInfo = new OrderInfo();
            // Only payStatus is set; nothing else from buy_record is copied onto the order.
            book.orderInfo.payStatus = 1;
        }
        // The download state comes from resource.db, and 0 means the book has no download row
        // there.
        book.downloadState = DownloadDao.getInstance().getBookState(resDb, bookId);
        book.downloadTaskList = LessonDao.getInstance().queryLessons(resDb, bookId, book.type, false, false);
        // The lesson list carries the same last playable index as the book.
        book.downloadTaskList.maxIndex = book.maxPosition;
        // Ids of completed lessons are collected as text, so downloadedIds holds strings such as
        // "17" rather than numbers.
        for (DownloadTask task : book.downloadTaskList.tasks) {
            if (task.isCompleted()) book.downloadedIds.add(String.valueOf(task.id));
        }
        return book;
    }

    /**
     * The series with its stored books, in the order series_book_id lists them.
     */
    public BookShelfResult getBookShelfResult(DbConnection db, ResourceDatabaseConnection resDb, int seriesId, boolean withBooks,
                                              boolean payStatus, ArrayList<String> keywordList, boolean withDownloads, int limit) {
        BookShelfResult result = new BookShelfResult();
        String bookIds;
        try (Cursor c = db.getDatabase().rawQuery("SELECT series_id,series_company_id,series_name,series_cover,series_book_id " +
                "FROM series WHERE series_id=? LIMIT 1", new String[]{String.valueOf(seriesId)})) {
            // An unknown series gives an empty result with default fields rather than null.
            if (!c.moveToFirst()) return result;
            result.id = c.getInt(0);
            result.cid = c.getInt(1);
            result.name = c.getString(2);
            result.coverFile = c.getString(3);
            bookIds = c.getString(4);
        }
        // Each listed id costs a full getBook, with its purchase count and lesson query. Ids with
        // no stored book are skipped, so books can be shorter than series_book_id.
        for (String id : splitIds(bookIds)) {
            BookInfo book = getBook(db, resDb, Integer.parseInt(id));
            if (book != null) result.books.add(book);
        }
        return result;
    }

    /**
     * The ids (as text) of the books that the series holds.
     */
    public ArrayList<String> getSeriesBookIds(DbConnection db, String seriesId) {
        try (Cursor c = db.getDatabase().rawQuery("SELECT series_book_id FROM series WHERE series_id=? LIMIT 1",
                new String[]{seriesId})) {
            // An unknown series gives an empty list, and so does a NULL or blank series_book_id
            // once it passes through splitIds.
            return c.moveToFirst() ? splitIds(c.getString(0)) : new ArrayList<>();
        }
    }

    /**
     * The tables of what the loaders keep beside the catalog: messages per user, the search
     * keywords the server suggests, and the searches made here (newest time first).
     */
    public static void createTables(SQLiteDatabase db) {
        // message is keyed by message id and user id together, so the same message id can be
        // stored once for each user.
        db.execSQL("CREATE TABLE message(" +
                "message_id INTEGER DEFAULT 0," +
                "user_id INTEGER DEFAULT 0," +
                "type INTEGER DEFAULT 0," +
                "title TEXT DEFAULT ''," +
                "content TEXT DEFAULT ''," +
                "time INTEGER DEFAULT 0," +
                "PRIMARY KEY(message_id,user_id)" +
                ")");
        // Both keyword tables use the keyword text as primary key, so a keyword appears at most
        // once. keyword_order sets display order, and time drives the recency sort in
        // getSearchRecordList.
        db.execSQL("CREATE TABLE search_keyword(keyword TEXT PRIMARY KEY,keyword_order INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE search_record(keyword TEXT PRIMARY KEY,time INTEGER DEFAULT 0)");
    }

    /**
     * Replaces the rows of the table that where selects (all rows for a null where) with rows, in
     * one transaction.
     */
    public void replaceRows(DbConnection db, String table, String where, String[] args, List<ContentValues> rows) {
        SQLiteDatabase d = db.getDatabase();
        // Delete and inserts share one transaction. insertOrThrow turns a conflict or write error
        // into an exception, which skips setTransactionSuccessful, so endTransaction rolls the
        // delete back and the old rows stay. An empty rows list just clears the selected rows.
        d.beginTransaction();
        try {
            d.delete(table, where, args);
            for (ContentValues v : rows) d.insertOrThrow(table, null, v);
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
    }

    /** Replaces the row whose key column holds the same value as v's. */
    public void replaceRow(DbConnection db, String table, String keyColumn, ContentValues v) {
        // The key value is read back as text for the single where argument. For example, v with
        // book_id 42 deletes rows where book_id=42 and then inserts v.
        replaceRows(db, table, keyColumn + "=?", new String[]{v.getAsString(keyColumn)}, Collections.singletonList(v));
    }

    /**
     * Stores the book and its lessons. A lesson already stored keeps its download and reading
     * state; only what the server names (title, media item, order) is updated.
     */
    public void saveBook(DbConnection db, ResourceDatabaseConnection resDb, ContentValues book, List<ContentValues> lessons) {
        // The book row is replaced whole in the main database before its lessons are written to
        // resource.db.
        replaceRow(db, "book", "book_id", book);
        String bookId = book.getAsString("book_id");
        for (ContentValues lesson : lessons) {
            // Trying update first changes only the columns the lesson values carry, so a stored
            // row keeps columns they lack, such as state and progress. Insert is reached only when
            // no row matched.
            if (resDb.getDatabase().update("lesson", lesson, "book_id=? AND lesson_id=?",
                    new String[]{bookId, lesson.getAsString("lesson_id")}) == 0) {
                // book_id is added to the caller's values only for the insert; the update matches
                // it through the where arguments instead.
                lesson.put("book_id", bookId);
                // Two pages that hold the book may store it at once: the first insert stands.
                resDb.getDatabase().insertWithOnConflict("lesson", null, lesson, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
    }

    /**
     * Both keyword lists go through readStrings, which takes the first column of each row; an
     * empty table gives an empty list.
     */
    public ArrayList<String> getSearchRecordList(DbConnection db) {
        return readStrings(db, "SELECT keyword FROM search_record ORDER BY time DESC", null);
    }

    public ArrayList<String> getSearchKeywordList(DbConnection db) {
        return readStrings(db, "SELECT keyword FROM search_keyword ORDER BY keyword_order", null);
    }

    /** The user's messages, newest first. userType is not needed: the rows are the user's own. */
    public ArrayList<MsgItem> getMessageList(DbConnection db, ResourceDatabaseConnection resDb, int userId, int userType) {
        ArrayList<MsgItem> list = new ArrayList<>();
        // Rows are filtered by user id alone, and time is read as a long to match its INTEGER
        // column and the newest-first sort.
        try (Cursor c = db.getDatabase().rawQuery("SELECT message_id,type,title,content,time FROM message " +
                "WHERE user_id=? ORDER BY time DESC", new String[]{String.valueOf(userId)})) {
            while (c.moveToNext()) {
                MsgItem item = new MsgItem();
                item.id = c.getInt(0);
                item.type = c.getInt(1);
                item.title = c.getString(2);
                item.content = c.getString(3);
                item.time = c.getLong(4);
                list.add(item);
            }
        }
        return list;
    }

    /** The top categories for parentId -1, else the children of that category; in their order. */
    public ArrayList<CategoryItem> getCategoryList(DbConnection db, int parentId) {
        ArrayList<CategoryItem> list = new ArrayList<>();
        // -1 selects the top-level category_new rows. Any other id reads category_child_new rows
        // under that parent, whose category_child_id becomes the item id. A parent with no
        // children yields an empty list.
        try (Cursor c = parentId == -1
                ? db.getDatabase().rawQuery("SELECT category_id,category_name,category_book_count FROM category_new " +
                "ORDER BY category_order", null)
                : db.getDatabase().rawQuery("SELECT category_child_id,category_name,category_book_count FROM category_child_new " +
                "WHERE category_parent_id=? ORDER BY category_order", new String[]{String.valueOf(parentId)})) {
            while (c.moveToNext()) {
                CategoryItem item = new CategoryItem();
                item.id = c.getInt(0);
                item.name = c.getString(1);
                item.bookCount = c.getInt(2);
                list.add(item);
            }
        }
        return list;
    }

    /** The series of the page columns (channels) at this location, column by column. */
    public ArrayList<BookSetItem> getBookSetList(DbConnection db, ResourceDatabaseConnection resDb, int location) {
        // Each matching channel's series list is expanded by readChannelBookSets, and every item
        // is tagged with that channel's id.
        return readChannelBookSets(db, "channel_location=?", String.valueOf(location));
    }

    /** The series of the page's columns for that app, column by column. */
    public ArrayList<BookSetItem> getPageData(DbConnection db, ResourceDatabaseConnection resDb, int pageId, int channelAppId) {
        // Same reader with a two-part filter: the page id and app id are bound in that order to
        // the two placeholders.
        return readChannelBookSets(db, "in_page=? AND channel_app_id=?", String.valueOf(pageId), String.valueOf(channelAppId));
    }

    /** The stored series of these ids (comma-separated), in that order. */
    public ArrayList<BookSetItem> getBookSets(DbConnection db, String seriesIds) {
        // Items built from a plain id list carry channelId -1, since no channel row produced them.
        ArrayList<BookSetItem> list = new ArrayList<>();
        addBookSets(db, list, seriesIds, -1);
        return list;
    }

    /** The stored services, one group per service type, each in its order. */
    public ArrayList<ArrayList<ServiceEntry>> getServiceGroupList(DbConnection db, int userId) {
        // Groups form by watching serviceType change between consecutive rows. This works because
        // the query sorts by service_type first: rows of types 1, 1, 2 give groups [1, 1] and [2].
        ArrayList<ArrayList<ServiceEntry>> groups = new ArrayList<>();
        try (Cursor c = db.getDatabase().rawQuery("SELECT service_id,service_type,series_id,web_url_id " +
                "FROM rel_web_url_series ORDER BY service_type,web_order", null)) {
            while (c.moveToNext()) {
                ServiceEntry entry = new ServiceEntry();
                entry.serviceId = c.getInt(0);
                entry.serviceType = c.getInt(1);
                entry.seriesId = c.getInt(2);
                entry.webUrlId = c.getInt(3);
                // A new group starts at the first row or when the type differs from the last
                // group's first entry. That group is never empty, because each group gets its row
                // right after being added.
                if (groups.isEmpty() || groups.get(groups.size() - 1).get(0).serviceType != entry.serviceType) {
                    groups.add(new ArrayList<>());
                }
                groups.get(groups.size() - 1).add(entry);
            }
        }
        return groups;
    }

    /**
     * where is pasted into the SQL text, so callers give a fixed column filter with ? placeholders
     * and pass its values in args.
     */
    private ArrayList<BookSetItem> readChannelBookSets(DbConnection db, String where, String... args) {
        ArrayList<BookSetItem> list = new ArrayList<>();
        // Channels are read in channel_order, and each one's series are appended in their listed
        // order. The result is ordered by channel first, then by position in channel_series_id.
        try (Cursor c = db.getDatabase().rawQuery("SELECT channel_id,channel_series_id FROM channel WHERE " + where +
                " ORDER BY channel_order", args)) {
            while (c.moveToNext()) addBookSets(db, list, c.getString(1), c.getInt(0));
        }
        return list;
    }

    /**
     * One query per id keeps the order of the id string, which a single IN query would not
     * guarantee. Ids with no series row are skipped.
     */
    private void addBookSets(DbConnection db, ArrayList<BookSetItem> list, String seriesIds, int channelId) {
        for (String id : splitIds(seriesIds)) {
            try (Cursor c = db.getDatabase().rawQuery("SELECT series_name,series_cover,series_page_id FROM series " +
                    "WHERE series_id=? LIMIT 1", new String[]{id})) {
                if (!c.moveToFirst()) continue;
                BookSetItem item = new BookSetItem();
                // splitIds already limited the text to digits, but a digit run beyond int range
                // still makes parseInt throw NumberFormatException.
                item.id = Integer.parseInt(id);
                item.name = c.getString(0);
                item.coverFile = c.getString(1);
                item.channelId = channelId;
                item.pageId = c.getInt(2);
                list.add(item);
            }
        }
    }

    /**
     * Reads only column 0 of each row; args may be null when the SQL has no placeholders.
     */
    private static ArrayList<String> readStrings(DbConnection db, String sql, String[] args) {
        ArrayList<String> list = new ArrayList<>();
        try (Cursor c = db.getDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) list.add(c.getString(0));
        }
        return list;
    }

    /**
     * Splits on commas, trims, and keeps only digit-only pieces. ' 12, ,x3,7 ' gives [12, 7], '-1'
     * is dropped, and null gives an empty list.
     */
    private static ArrayList<String> splitIds(String ids) {
        ArrayList<String> list = new ArrayList<>();
        if (ids == null) return list;
        for (String id : ids.split(",")) {
            String t = id.trim();
            if (!TextUtils.isEmpty(t) && TextUtils.isDigitsOnly(t)) list.add(t);
        }
        return list;
    }
}
