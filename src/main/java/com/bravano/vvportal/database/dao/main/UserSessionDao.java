/*
 * Persists user sessions as rows of user_session keyed by slot, so a save replaces whatever that
 * slot held. loadSessions maps rows back into a fixed two-entry array indexed by slot, and read
 * turns one row into a UserSession by column name. createTable must have run on the main database
 * before any load or save. deleteUser removes by user id, whichever slot holds it.
 */
package com.bravano.vvportal.database.dao.main;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.qr.UserSession;

/**
 * The stored sessions in the main database: slot 0 holds the signed-in member, slot 1 the guest
 * account of this device.
 */
public final class UserSessionDao {
    private static volatile UserSessionDao instance;

    private UserSessionDao() {
    }

    public static UserSessionDao getInstance() {
        if (instance == null) {
            synchronized (UserSessionDao.class) {
                if (instance == null)
                    instance = new UserSessionDao();
            }
        }
        return instance;
    }

    public static void createTable(SQLiteDatabase db) {
        // slot is the primary key, so each slot holds at most one row. balance is REAL, and
        // birthday and expire_time are INTEGER, matching the getDouble and getLong calls in read.
        db.execSQL("CREATE TABLE user_session(" +
                "slot INTEGER PRIMARY KEY," +
                "user_id INTEGER DEFAULT 0," +
                "user_type INTEGER DEFAULT 0," +
                "sex INTEGER DEFAULT 0," +
                "birthday INTEGER DEFAULT 0," +
                "balance REAL DEFAULT 0," +
                "user_identifier TEXT DEFAULT ''," +
                "token TEXT DEFAULT ''," +
                "nickname TEXT DEFAULT ''," +
                "union_id TEXT DEFAULT ''," +
                "phone TEXT DEFAULT ''," +
                "email TEXT DEFAULT ''," +
                "head_url TEXT DEFAULT ''," +
                "province INTEGER DEFAULT 0," +
                "city INTEGER DEFAULT 0," +
                "expire_time INTEGER DEFAULT 0," +
                "grade INTEGER DEFAULT 0," +
                "student_number TEXT DEFAULT ''" +
                ")");
    }

    /**
     * Always two entries, member first and guest second; an empty slot is null.
     */
    public UserSession[] loadSessions(DbConnection connection) {
        UserSession[] sessions = new UserSession[2];
        // The slot filter keeps rows with any other slot value out, since such a value would index
        // past the two-entry array.
        try (Cursor c = connection.getDatabase().rawQuery("SELECT * FROM user_session WHERE slot IN (0,1)", null)) {
            while (c.moveToNext()) {
                // Columns are found by name because SELECT * takes its order from the table
                // definition.
                int slot = c.getInt(c.getColumnIndexOrThrow("slot"));
                sessions[slot] = read(c);
            }
        }
        return sessions;
    }

    /**
     * A guest goes to slot 1, any other user replaces the member in slot 0.
     */
    public void saveSession(DbConnection connection, UserSession us) {
        ContentValues v = new ContentValues();
        // isVisitor picks the slot, so a guest never overwrites the member or the reverse; a
        // second member login replaces the first.
        v.put("slot", us.isVisitor() ? 1 : 0);
        v.put("user_id", us.userId);
        v.put("user_type", us.userType);
        v.put("sex", us.sex);
        v.put("birthday", us.birthday);
        v.put("balance", us.balance);
        v.put("user_identifier", us.userIdentifier);
        v.put("token", us.token);
        v.put("nickname", us.nickname);
        v.put("union_id", us.unionId);
        v.put("phone", us.phone);
        v.put("email", us.email);
        v.put("head_url", us.headUrl);
        v.put("province", us.province);
        v.put("city", us.city);
        v.put("expire_time", us.expireTime);
        v.put("grade", us.grade);
        v.put("student_number", us.studentNumber);
        // CONFLICT_REPLACE removes the row holding the same slot and inserts this one, so every
        // column is rewritten from us.
        connection.getDatabase().insertWithOnConflict("user_session", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteUser(DbConnection connection, int userId) {
        // Deletes by user id, so both slots go if they hold the same id; an unknown id deletes
        // nothing.
        connection.getDatabase().delete("user_session", "user_id=?", new String[]{String.valueOf(userId)});
    }

    private static UserSession read(Cursor c) {
        // Arguments are positional, so their order must match the UserSession constructor. A new
        // column needs matching changes here, in saveSession and in createTable.
        return new UserSession(
                c.getInt(c.getColumnIndexOrThrow("user_id")),
                c.getInt(c.getColumnIndexOrThrow("user_type")),
                c.getInt(c.getColumnIndexOrThrow("sex")),
                c.getLong(c.getColumnIndexOrThrow("birthday")),
                c.getDouble(c.getColumnIndexOrThrow("balance")),
                c.getString(c.getColumnIndexOrThrow("user_identifier")),
                c.getString(c.getColumnIndexOrThrow("token")),
                c.getString(c.getColumnIndexOrThrow("nickname")),
                c.getString(c.getColumnIndexOrThrow("union_id")),
                c.getString(c.getColumnIndexOrThrow("phone")),
                c.getString(c.getColumnIndexOrThrow("email")),
                c.getString(c.getColumnIndexOrThrow("head_url")),
                c.getInt(c.getColumnIndexOrThrow("province")),
                c.getInt(c.getColumnIndexOrThrow("city")),
                c.getLong(c.getColumnIndexOrThrow("expire_time")),
                c.getInt(c.getColumnIndexOrThrow("grade")),
                c.getString(c.getColumnIndexOrThrow("student_number")));
    }
}
