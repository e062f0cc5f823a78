/*
 * Builds a BookRecord on the caller's thread and inserts it through Room's BookRecordDao on the
 * application's cached executor. Null text fields are stored as empty strings. The open time is
 * taken when record is called, not when the insert runs.
 */
package com.bravano.vvportal.database;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.entity.BookRecord;
import com.bravano.vvportal.logs.ErrorLogger;

/** Records that a user opened a book, in ClassroomDatabase. */
public final class BookOpenRecorder {
    private BookOpenRecorder() {
    }

    /**
     * Callers run on the UI thread, so the write goes to the executor. onSaved, when given, runs
     * there after the write.
     */
    public static void record(int userId, int bookId, int openType, int cid, String cidf, String idf, Runnable onSaved) {
        final BookRecord record = new BookRecord();
        record.userId = userId;
        record.bookId = bookId;
        record.openType = openType;
        record.cid = cid;
        record.cidf = cidf == null ? "" : cidf;
        record.idf = idf == null ? "" : idf;
        // Seconds since the epoch: milliseconds divided by 1000 with the remainder dropped, so
        // 1,500 ms gives 1.
        record.openTime = System.currentTimeMillis() / 1000L;
        VVPApplication.instance.cachedExecutor.execute(() -> {
            try {
                ClassroomDatabase.getInstance(VVPApplication.instance).bookRecordDao().insert(record);
                // onSaved runs only after a successful insert, on the executor thread rather than
                // the UI thread; a caller that touches views must post back itself.
                if (onSaved != null) onSaved.run();
            } catch (Exception e) {
                // A failed insert, or an onSaved that throws, is only logged, and the caller is
                // not told.
                ErrorLogger.log(e);
            }
        });
    }
}
