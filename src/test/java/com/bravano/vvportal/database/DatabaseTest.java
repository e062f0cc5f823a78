package com.bravano.vvportal.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.database.migration.CategoryChildTable;
import com.bravano.vvportal.database.migration.CategoryTable;
import com.bravano.vvportal.database.migration.WebUrlSeriesTable;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A new install creates every table of database/migration, and a database at version 1 is
 * upgraded through every add* step to the same tables and columns, with its rows kept.
 */
public class DatabaseTest extends AppTest {

    @Test
    public void versionOneUpgradesToTheFreshSchemaKeepingRows() {
        // Reading through rows() creates the fresh database at the current version, then closes
        // it, so no holder remains when the file is deleted below.
        Map<String, TreeSet<String>> fresh = schema();
        assertTrue(fresh.keySet().containsAll(Arrays.asList("book", "buy_record", "category_child_new", "category_new",
                "channel", "rel_web_url_series", "series", "series_channel_name", "user_session")));

        // Deleting the file lets the version-1 database built next take its place. The next open
        // through the manager must then find it.
        app.deleteDatabase("vvportal.db");
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("vvportal.db"), null);
        // The columns carry no types, which SQLite allows. The comparison uses only column names
        // (p.name), so types cannot make it differ.
        v1.execSQL("CREATE TABLE book(book_id,book_identifier,book_company_id,book_company_identifier,book_page,book_name,"
                + "book_author,book_copyright,book_open,book_charge,book_current_price,book_original_price,book_cover,book_intro,"
                + "update_time,discount_start,discount_end,discount_price)");
        v1.execSQL("CREATE TABLE buy_record(id,type,company_id,company_identifier,identifier,member_id,price,name,author,cover,"
                + "category_name,buy_company_id,time)");
        v1.execSQL("CREATE TABLE channel(channel_id,channel_name,channel_show_type,channel_show_in_client,channel_type,"
                + "channel_order,channel_series_id,channel_location,channel_identifier)");
        v1.execSQL("CREATE TABLE series(series_id,series_identifier,series_company_id,series_company_identifier,series_name,"
                + "series_type,series_cover,series_book_id,series_sell_status,series_current_price,series_original_price,"
                + "series_url,series_channel_cover,series_thumb,update_time)");
        // The legacy category tables and the version-1 web-url table come from the migration
        // classes themselves, so the add* steps find the layout they expect.
        CategoryTable.createLegacyTable(v1);
        CategoryChildTable.createLegacyTable(v1);
        WebUrlSeriesTable.createTableV1(v1);
        v1.execSQL("INSERT INTO book(book_id,book_name) VALUES(7,'seven')");
        v1.execSQL("INSERT INTO series(series_id,series_name) VALUES(3,'three')");
        // With user_version 1, the manager's next open upgrades the file through every step from
        // version 1.
        v1.setVersion(1);
        v1.close();

        // TreeMap and TreeSet equality compare contents only, so table and column order do not
        // matter.
        assertEquals(fresh, schema());
        // Both rows survive the upgrade. The columns added later are expected to give them
        // book_type 0 and series_app_id 1542691681.
        assertEquals("seven 0 three 1542691681", rows(true, "SELECT b.book_name||' '||b.book_type||' '||s.series_name||' '||"
                + "s.series_app_id FROM book b, series s"));
    }

    @Test
    public void databaseStaysOpenUntilItsLastHolderClosesOnAnyThread() throws Exception {
        DatabaseManager manager = DatabaseManager.getInstance();
        SQLiteDatabase held = manager.openDatabase().getDatabase();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> runs = new ArrayList<>();
        // 40 queries on 4 threads each open and close on their own threads. While this thread
        // still holds the database, none of those closes may shut it.
        for (int i = 0; i < 40; i++) runs.add(pool.submit(() -> rows(true, "SELECT count(*) FROM book")));
        for (Future<String> run : runs) assertEquals("0", run.get());
        pool.shutdown();
        // The handle is still open after all the worker closes. Only this test's own close, the
        // last one, shuts it.
        assertTrue(held.isOpen());
        manager.closeDatabase();
        assertFalse(held.isOpen());

        // This close comes with no holder left. The open and close that follow must still behave
        // normally, so the extra close leaves no debt in the count.
        manager.closeDatabase();
        SQLiteDatabase again = manager.openDatabase().getDatabase();
        assertTrue(again.isOpen());
        manager.closeDatabase();
        assertFalse(again.isOpen());
    }

    private static Map<String, TreeSet<String>> schema() {
        Map<String, TreeSet<String>> tables = new TreeMap<>();
        // Each row is "table:column". Splitting on spaces and colons assumes the names contain
        // neither.
        for (String row : rows(true, "SELECT m.name||':'||p.name FROM sqlite_master m, pragma_table_info(m.name) p "
                + "WHERE m.type='table'").split(" ")) {
            // The first column seen for a table creates that table's set.
            tables.computeIfAbsent(row.split(":")[0], k -> new TreeSet<>()).add(row.split(":")[1]);
        }
        return tables;
    }

    /** The first column of each row, joined with spaces, from the main or the resource database. */
    static String rows(boolean main, String sql) {
        // Every call opens its own holder, so rows() is safe to call while other holders, such as
        // the test's own, are open.
        SQLiteDatabase db = (main ? DatabaseManager.getInstance().openDatabase().getDatabase()
                : ResourceDatabaseManager.getInstance().openDatabase().getDatabase());
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) sb.append(sb.length() > 0 ? " " : "").append(c.getString(0));
        } finally {
            // The close sits in finally so a failing query still releases its holder. Otherwise
            // later opens would stay counted.
            if (main) DatabaseManager.getInstance().closeDatabase();
            else ResourceDatabaseManager.getInstance().closeDatabase();
        }
        return sb.toString();
    }
}
