/*
 * Keeps the account's user list in one local SQLite table, rewritten as a whole by insertUsers. It
 * answers which patient and user profile are signed in by reading the row with the lowest id,
 * which is the first user of the last list written.
 */
package com.fentadex.nutrifi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fentadex.nutrifi.vo.PatientUserVO;

import java.util.List;

/**
 * The users of the signed-in account. The first user the server lists is the one signed in.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "nutrifi.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_USERS = "users";

    private DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Each call returns a new helper built on the application context, so holding one cannot keep
     * an activity alive.
     */
    public static DatabaseHandler dbInit(Context context) {
        return new DatabaseHandler(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_USERS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, patient_id INTEGER, "
                + "user_profile_id INTEGER, user_name TEXT)");
    }

    /**
     * Runs only when DATABASE_VERSION is raised; it discards the stored users, which come back on
     * the next insertUsers.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
        onCreate(db);
    }

    /** Replaces the stored users with the given ones, in their order. */
    public void insertUsers(List<PatientUserVO> users) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete and the inserts share one transaction. If any step throws, including
            // iterating a null list, nothing is committed and the previous users remain. An empty
            // list leaves the table empty.
            db.delete(TABLE_USERS, null, null);
            for (PatientUserVO user : users) {
                ContentValues values = new ContentValues();
                values.put("patient_id", user.getPatientId());
                values.put("user_profile_id", user.getUserProfileId());
                values.put("user_name", user.getUserName());
                db.insert(TABLE_USERS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public long getLoggedInPatientId() {
        return firstUserColumn("patient_id");
    }

    public long getLoggedInUserId() {
        return firstUserColumn("user_profile_id");
    }

    /** The column of the signed-in user, or 0 when no user is stored. */
    private long firstUserColumn(String column) {
        // Orders by the autoincrement id with a limit of 1, so after writing [A, B] it reads A's
        // column. With no rows, moveToFirst is false and 0 is returned.
        try (Cursor cursor = getReadableDatabase().query(TABLE_USERS, new String[]{column},
                null, null, null, null, "id", "1")) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }
}
