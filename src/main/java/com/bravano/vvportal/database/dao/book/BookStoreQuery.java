package com.bravano.vvportal.database.dao.book;

import android.database.Cursor;
import android.text.TextUtils;

import com.bravano.vvportal.database.dao.resource.LessonDao;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.qr.BookSetItem;
import com.bravano.vvportal.qr.BookShelfResult;
import com.bravano.vvportal.qr.CategoryItem;
import com.bravano.vvportal.qr.MsgItem;
import com.bravano.vvportal.qr.ServiceEntry;

import java.util.ArrayList;

/**
 * Reads the book store's data: books and series from the main database, their downloads and
 * lessons from resource.db.
 */
public final class BookStoreQuery {
    private static volatile BookStoreQuery instance;

    private BookStoreQuery() {
    }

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
                        "book_company_identifier,book_name,book_type,book_cover,book_trial_page FROM book WHERE book_id=? LIMIT 1",
                new String[]{String.valueOf(bookId)})) {
            if (!c.moveToFirst()) return null;
            book = new BookInfo();
            book.id = c.getInt(0);
            book.idf = c.getString(1);
            book.cid = c.getInt(2);
            book.cidf = c.getString(3);
            book.name = c.getString(4);
            book.type = c.getInt(5);
            book.coverFile = c.getString(6);
            book.maxPosition = c.getInt(7) - 1;
        }
        try (Cursor c = resDb.getDatabase().rawQuery("SELECT state FROM download WHERE book_id=?",
                new String[]{String.valueOf(bookId)})) {
            if (c.moveToFirst()) book.downloadState = c.getInt(0);
        }
        book.downloadTaskList = LessonDao.getInstance().queryLessons(resDb, bookId, book.type, false, false);
        book.downloadTaskList.maxIndex = book.maxPosition;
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
            if (!c.moveToFirst()) return result;
            result.id = c.getInt(0);
            result.cid = c.getInt(1);
            result.name = c.getString(2);
            result.coverFile = c.getString(3);
            bookIds = c.getString(4);
        }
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
            return c.moveToFirst() ? splitIds(c.getString(0)) : new ArrayList<>();
        }
    }

    /** No table keeps search records yet. */
    public ArrayList<String> getSearchRecordList(DbConnection db) {
        return new ArrayList<>();
    }

    /** No table keeps search keywords yet. */
    public ArrayList<String> getSearchKeywordList(DbConnection db) {
        return new ArrayList<>();
    }

    /** No table keeps messages yet. */
    public ArrayList<MsgItem> getMessageList(DbConnection db, ResourceDatabaseConnection resDb, int userId, int userType) {
        return new ArrayList<>();
    }

    /** CategoryItem holds no fields yet, so nothing is read into it. */
    public ArrayList<CategoryItem> getCategoryList(DbConnection db, int parentId) {
        return new ArrayList<>();
    }

    /** BookSetItem holds no fields yet, so nothing is read into it. */
    public ArrayList<BookSetItem> getBookSetList(DbConnection db, ResourceDatabaseConnection resDb, int count) {
        return new ArrayList<>();
    }

    /** BookSetItem holds no fields yet, so nothing is read into it. */
    public ArrayList<BookSetItem> getPageData(DbConnection db, ResourceDatabaseConnection resDb, int pageId, int channelAppId) {
        return new ArrayList<>();
    }

    /** ServiceEntry holds no fields yet, so nothing is read into it. */
    public ArrayList<ArrayList<ServiceEntry>> getServiceGroupList(DbConnection db, int userId) {
        return new ArrayList<>();
    }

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
