/*
 * Runs one-time data upgrades chosen by the previously installed version. migrate compares the old
 * version against fixed thresholds and queues the matching steps on the single-thread executor of
 * a lazily created singleton. Each step opens the resource database, and one also opens the main
 * database, closing what it opened in finally, so a failing step is logged and the next queued
 * step still runs. The steps take lists of book ids selected by a state value from BookStateDao,
 * then delete, purge or update those books and remove their files.
 */
package com.bravano.vvportal.bootstrap;

import com.bravano.vvportal.database.dao.query.SearchQuery;
import com.bravano.vvportal.database.dao.resource.BookResourceDao;
import com.bravano.vvportal.database.dao.resource.BookStateDao;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.prefs.AppPrefs;
import com.bravano.vvportal.qr.AppVersion;
import com.bravano.vvportal.sync.LockManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DataMigrator {

    /**
     * volatile lets other threads see a fully built instance. The second null check inside the
     * lock stops two threads that both passed the first check from each creating one.
     */
    private static volatile DataMigrator instance;
    /** One thread, so the queued steps run one after another in the order migrate submits them. */
    private final ExecutorService steps = Executors.newSingleThreadExecutor();

    private DataMigrator() {
    }

    public static DataMigrator getInstance() {
        if (instance == null) {
            synchronized (DataMigrator.class) {
                if (instance == null)
                    instance = new DataMigrator();
            }
        }
        return instance;
    }

    private void removeDeletedItems() {
        steps.execute(() -> {
            // Only this step holds the shared LockManager lock, so other code synchronizing on it
            // waits until the deletions finish.
            synchronized (LockManager.getInstance().getLock()) {
                ResourceDatabaseConnection resDb = ResourceDatabaseManager.getInstance().openDatabase();
                try {
                    // This step selects books with state 1; the other two select state 0.
                    ArrayList<Integer> bookIds = BookStateDao.getInstance().getBookIds(resDb, 1);

                    for (Integer bookId : bookIds) {
                        BookResourceDao.deleteBook(resDb, bookId);
                        BookFileUtil.deleteBookFiles(bookId);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    ResourceDatabaseManager.getInstance().closeDatabase();
                }
            }
        });
    }

    private void migrateLegacyData() {
        steps.execute(() -> {
            ResourceDatabaseConnection resDb = ResourceDatabaseManager.getInstance().openDatabase();
            DbConnection db = DatabaseManager.getInstance().openDatabase();
            try {
                SearchQuery.getInstance().migrate(db);

                ArrayList<Integer> waitingBookIds = BookStateDao.getInstance().getBookIds(resDb, 0);
                // Books in state 0 are marked as one batch first, then each is set to state 13 and
                // its files are removed. An exception stops the loop and is logged.
                BookStateDao.getInstance().markBooks(resDb, waitingBookIds);

                for (Integer bookId : waitingBookIds) {
                    BookStateDao.getInstance().updateBookState(resDb, bookId, 13);
                    BookFileUtil.deleteBookFiles(bookId);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                // Databases are closed in the reverse order of opening.
                DatabaseManager.getInstance().closeDatabase();
                ResourceDatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    private void purgePendingRecords() {
        steps.execute(() -> {
            ResourceDatabaseConnection resDb = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                ArrayList<Integer> bookIds = BookStateDao.getInstance().getBookIds(resDb, 0);
                BookStateDao.getInstance().purgeBooks(resDb, bookIds);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                ResourceDatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    /**
     * Each step runs when the old version is below its threshold, so upgrading from an older
     * version triggers every later step too. Steps are queued and run in order, but this method
     * does not wait for the queued ones.
     */
    public void migrate(String oldVersion) {
        AppVersion oldEdition = new AppVersion(oldVersion);

        // E.g. an old version of "2.21.0" is not older than 2.19.0, so it queues
        // purgePendingRecords and removeDeletedItems and then calls the channel-name migration.
        if (oldEdition.isOlderThan(new AppVersion("2.19.0"))) {
            // The preference is written on the calling thread at once, before the queued migration
            // has run.
            AppPrefs.setVersion219Stuff(1);
            migrateLegacyData();
        }

        if (oldEdition.isOlderThan(new AppVersion("2.22.0")))
            purgePendingRecords();

        if (oldEdition.isOlderThan(new AppVersion("2.26.0")))
            removeDeletedItems();

        if (oldEdition.isOlderThan(new AppVersion("2.26.4")))
            com.bravano.vvportal.database.migration.SeriesChannelNameTable.migrateChannelNames();
    }
}
