/*
 * Runs a book download away from the caller's thread. loadBook queues a task on the application's
 * secondary cached executor. That task opens the main database and the resource database, lets
 * ApiDataLoader fill both, and closes them in a finally block so every connection opened is
 * released even when loading throws. The caller is never told when the load ends or whether it
 * worked.
 */
package com.bravano.vvportal.network;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.qr.BookInfo;

/**
 * Loads a book's data from the server for the reader.
 */
public class BookLoader {
    private static volatile BookLoader instance;

    private BookLoader() {
    }

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see only a
     * fully built instance, and the lock makes sure only one instance is ever created.
     */
    public static BookLoader getInstance() {
        if (instance == null) {
            synchronized (BookLoader.class) {
                if (instance == null)
                    instance = new BookLoader();
            }
        }
        return instance;
    }

    /**
     * Loads the book with its lessons into the databases on a worker thread; timestamp tags the
     * request. A failure is only logged: the book then stays as it was stored.
     */
    public void loadBook(BookInfo bookInfo, long timestamp) {
        // Returns at once; all work, including opening the databases, happens on the executor
        // thread.
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            DbConnection db = DatabaseManager.getInstance().openDatabase();
            ResourceDatabaseConnection resDb = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                // The timestamp goes as decimal text, so 42L is passed as "42".
                ApiDataLoader.loadBook(db, resDb, bookInfo, String.valueOf(timestamp));
            } catch (Exception e) {
                ErrorLogger.logError(e);
            } finally {
                // Closed in the reverse of the opening order, resource database first.
                ResourceDatabaseManager.getInstance().closeDatabase();
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }
}
