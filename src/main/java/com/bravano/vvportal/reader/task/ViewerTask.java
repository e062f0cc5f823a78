/*
 * Loads one stored book and its reading history off the main thread and hands them to the attached
 * listener. execute works on the app's cached executor and posts its results to the main looper;
 * setListener posts report as well, so whichever of the two comes last triggers delivery.
 */
package com.bravano.vvportal.reader.task;

import android.os.Handler;
import android.os.Looper;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bootstrap.BookTypeUtil;
import com.bravano.vvportal.bootstrap.ItemTypeUtil;
import com.bravano.vvportal.database.dao.book.BookStoreQuery;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.multimedia.model.DownloadTask;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.record.MediaRecord;
import com.bravano.vvportal.record.PageRecord;
import com.bravano.vvportal.sync.BookRecordSet;
import com.bravano.vvportal.viewer.questionbank.data.model.QuestionAnswer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A reader's loading work. It outlives activity recreation inside DataFragment, so its listener
 * is swapped to the current activity and cleared while none is attached.
 */
public class ViewerTask {
    public interface Listener {
        void onItemsLoaded(BookInfo book, Object data, int paymentId, boolean isQuestionBankOpen,
                           HashMap<Integer, Boolean> questionPayStatusMap, HashMap<String, QuestionAnswer> answerMap);

        void onPageReady();
    }

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whatever thread did the
     * loading.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int bookId;
    private Listener listener;
    private boolean loaded;
    private BookInfo book;
    private BookRecordSet records;

    public ViewerTask(int bookId) {
        this.bookId = bookId;
    }

    /**
     * Loads the stored book with its items and reading records on the executor, and reports them
     * on the main thread.
     */
    public void execute() {
        VVPApplication.instance.cachedExecutor.execute(() -> {
            BookInfo loadedBook = loadBook(bookId);
            // When the book is not stored, the record read is skipped and the listener gets a null
            // book and null data.
            BookRecordSet loadedRecords = loadedBook == null ? null : readRecords(loadedBook);
            handler.post(() -> {
                book = loadedBook;
                records = loadedRecords;
                // The flag marks completion rather than a null book, because a missing book is
                // also a result.
                loaded = true;
                report();
            });
        });
    }

    /**
     * A listener attached after the load, as a recreated reader is, gets the items too.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        // If the load has not ended yet, this report returns early and the load's own post
        // delivers later.
        handler.post(this::report);
    }

    /**
     * Once cancelled, the task reports nothing more to its listener.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        // Only the listener is dropped; the executor work still runs to the end and sets the
        // fields.
        listener = null;
    }

    /**
     * The records go to the first listener that gets the items, so they are offered once.
     */
    private void report() {
        if (!loaded || listener == null) return;
        Object data = records;
        // Records are handed out once, so a listener attached after a recreation gets the book but
        // null data.
        records = null;
        // paymentId is always -1 and the question bank flag is always false, and each call gets
        // fresh empty maps.
        listener.onItemsLoaded(book, data, -1, false, new HashMap<>(), new HashMap<>());
        listener.onPageReady();
    }

    /**
     * The stored book with its items, or null when it is not stored.
     */
    public static BookInfo loadBook(int bookId) {
        // Both databases are closed in finally, even when getBook throws; a failure is logged and
        // treated as a book that is not stored.
        DbConnection db = DatabaseManager.getInstance().openDatabase();
        ResourceDatabaseConnection resDb = ResourceDatabaseManager.getInstance().openDatabase();
        try {
            return BookStoreQuery.getInstance().getBook(db, resDb, bookId);
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        } finally {
            DatabaseManager.getInstance().closeDatabase();
            ResourceDatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * One page and one media record for each item read, newest first. The page record's progress
     * is the PDF page number or the EPUB chapter index; it is pending while the item is still
     * being read.
     */
    private static BookRecordSet readRecords(BookInfo book) {
        List<DownloadTask> read = new ArrayList<>();
        for (DownloadTask task : book.downloadTaskList.tasks) {
            // Tasks with a read time of 0 or less are skipped.
            if (task.readTime > 0) read.add(task);
        }
        // Newest first: read times 5, 9 and 7 come out as 9, 7, 5.
        read.sort((a, b) -> Long.compare(b.readTime, a.readTime));
        BookRecordSet brs = new BookRecordSet();
        boolean epub = ItemTypeUtil.isEpub(book.type);
        boolean media = BookTypeUtil.isPlayerType(book.type);
        for (DownloadTask task : read) {
            PageRecord record = new PageRecord();
            record.pageId = task.resourceId;
            // EPUB wins when both checks match: the type is 2 for EPUB, else 4 for player books,
            // else 1.
            record.type = epub ? 2 : media ? 4 : 1;
            // Non-EPUB progress is the id plus one, so task id 0 gives 1; an EPUB task keeps its
            // id as the chapter index.
            record.progress = epub ? task.id : task.id + 1;
            record.timestamp = task.readTime;
            record.status = task.reading;
            brs.records.add(record);
            // Every page record gets a matching media record, whatever the book type, so both
            // lists keep the same order.
            MediaRecord mediaRecord = new MediaRecord();
            mediaRecord.mediaId = task.resourceId;
            mediaRecord.timestamp = task.readTime;
            brs.mediaRecords.add(mediaRecord);
        }
        return brs;
    }
}
