/*
 * Keeps one DatabaseManager per process for vvportal.db and hands out the opened database wrapped
 * in a DbConnection. MainDbHelper creates the full schema on first open. For an older file it runs
 * the steps of each version between the old and the current one, in ascending order. Step 4 reads
 * the company and app identifiers from the application's AppInfo, so the new columns get defaults
 * for existing rows.
 */
package com.bravano.vvportal.database.helper.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.dao.book.BookStoreQuery;
import com.bravano.vvportal.database.dao.main.UserSessionDao;
import com.bravano.vvportal.database.migration.BookTable;
import com.bravano.vvportal.database.migration.BuyRecordTable;
import com.bravano.vvportal.database.migration.CategoryChildTable;
import com.bravano.vvportal.database.migration.CategoryTable;
import com.bravano.vvportal.database.migration.ChannelTable;
import com.bravano.vvportal.database.migration.SeriesChannelNameTable;
import com.bravano.vvportal.database.migration.SeriesTable;
import com.bravano.vvportal.database.migration.WebUrlSeriesTable;
import com.bravano.vvportal.qr.AppInfo;

/**
 * The main database, vvportal.db, created from the tables in database/migration.
 */
public class DatabaseManager extends SharedDatabase<DbConnection> {
    private static volatile DatabaseManager instance;

    private DatabaseManager(Context context) {
        super(new MainDbHelper(context.getApplicationContext()));
    }

    /**
     * The first call needs VVPApplication.instance set, because its application context opens the
     * helper; volatile makes the fully built instance visible to other threads.
     */
    public static DatabaseManager getInstance() {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null)
                    instance = new DatabaseManager(VVPApplication.instance);
            }
        }
        return instance;
    }

    @Override
    DbConnection connect(SQLiteDatabase database) {
        return new DbConnection(database);
    }

    /**
     * Version 1 held book, buy_record, channel and series without the columns that the steps
     * below add (series with tbl_series_si only, book without tbl_book_book_id), category_new and
     * category_child_new from createLegacyTable, rel_web_url_series from createTableV1, and neither
     * series_channel_name nor the user session table, nor the message and search tables of
     * BookStoreQuery. Each later version runs its steps once, inside the upgrade transaction, so a
     * database from any version ends with the columns a fresh one has.
     */
    private static final class MainDbHelper extends SQLiteOpenHelper {
        /**
         * Raising this makes onUpgrade call upgradeTo for each new number, so the new number needs
         * its own case, and onCreate must build the same final schema.
         */
        static final int VERSION = 10;

        MainDbHelper(Context context) {
            super(context, "vvportal.db", null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh database is built straight at the latest schema and upgradeTo never runs for
            // it, so every table created here must already have its newest columns.
            BookTable.createTable(db);
            BuyRecordTable.createTable(db);
            CategoryTable.createTable(db);
            CategoryChildTable.createTable(db);
            ChannelTable.createTable(db);
            SeriesTable.createTable(db);
            SeriesChannelNameTable.createTable(db);
            WebUrlSeriesTable.createTable(db);
            UserSessionDao.createTable(db);
            BookStoreQuery.createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Steps run one version at a time: going from 3 to 10 runs cases 4 through 10 in that
            // order, and never case 3 again.
            for (int version = oldVersion + 1; version <= newVersion; version++) {
                upgradeTo(db, version);
            }
        }

        private static void upgradeTo(SQLiteDatabase db, int version) {
            switch (version) {
                case 2:
                    BookTable.addTrialPageAndType(db);
                    BuyRecordTable.addGoodsType(db);
                    ChannelTable.addPageLineCountColumn(db);
                    break;
                case 3:
                    BookTable.addSimpleIntroAndShowDetail(db);
                    BookTable.addValidPeriodColumn(db);
                    SeriesTable.addValidPeriodColumn(db);
                    BuyRecordTable.addValidPeriodAndExpiration(db);
                    break;
                case 4: {
                    // When the application or its AppInfo is null during the upgrade, the defaults
                    // -1 and empty strings are used.
                    AppInfo info = VVPApplication.instance == null ? null : VVPApplication.instance.appInfo;
                    int companyId = -1;
                    String companyIdentifier = "";
                    String appIdentifier = "";
                    if (info != null) {
                        try {
                            // A null or non-numeric companyId, such as "abc", falls back to -1
                            // instead of failing the upgrade.
                            companyId = Integer.parseInt(info.companyId);
                        } catch (NumberFormatException e) {
                            companyId = -1;
                        }
                        if (info.companyIdentifier != null) companyIdentifier = info.companyIdentifier;
                        if (info.appIdentifier != null) appIdentifier = info.appIdentifier;
                    }
                    // The steps splice these into DEFAULT clauses, so they go in as SQL literals.
                    String company = quote(companyIdentifier);
                    String app = quote(appIdentifier);
                    CategoryTable.addCompanyAndAppColumns(db, companyId, company, app);
                    CategoryChildTable.addCompanyAndAppColumns(db, companyId, company, app);
                    // ChannelTable takes its arguments in the reverse order of the category steps:
                    // app, company, then companyId.
                    ChannelTable.addCompanyAndAppColumns(db, app, company, companyId);
                    SeriesTable.addAppIdColumn(db);
                    SeriesTable.addSecondaryStatusColumn(db);
                    WebUrlSeriesTable.addColumns(db);
                    break;
                }
                case 5:
                    ChannelTable.addSplitAndSecondNameColumns(db);
                    BookTable.addSaleNumColumns(db);
                    BuyRecordTable.addPartWholeAndLessonColumns(db);
                    break;
                case 6:
                    ChannelTable.addInsideSplitAndStyleColumns(db);
                    BookTable.addViewTypeColumn(db);
                    BookTable.addBookIdIndex(db);
                    break;
                case 7:
                    SeriesTable.addIntroAndPageIdColumns(db);
                    SeriesTable.createPageIndex(db);
                    // An old file gets series_channel_name here, while onCreate creates it
                    // directly.
                    SeriesChannelNameTable.createTable(db);
                    BuyRecordTable.addBuyTeamColumns(db);
                    break;
                case 8:
                    ChannelTable.addPageAndStyleColumns(db);
                    ChannelTable.addPictureColumn(db);
                    BookTable.addListLastUpdateTimeColumn(db);
                    BookTable.addShortNameColumn(db);
                    SeriesTable.addShortNameColumn(db);
                    BuyRecordTable.addPeriodGoodsIdAndStartTime(db);
                    break;
                case 9:
                    // Same createTable as onCreate, so a database upgraded to 9 gets the same
                    // session table as a fresh one.
                    UserSessionDao.createTable(db);
                    break;
                case 10:
                    BookStoreQuery.createTables(db);
                    break;
                // Reached only for a version number without a case; nothing changes.
                default:
                    break;
            }
        }

        private static String quote(String value) {
            // Doubles each single quote and wraps the text in quotes, so a'b becomes 'a''b' and
            // stays one literal inside the DEFAULT clause.
            return "'" + value.replace("'", "''") + "'";
        }
    }
}
