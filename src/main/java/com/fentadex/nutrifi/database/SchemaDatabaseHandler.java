/*
 * Caches record schemas in one local SQLite table that holds every record type, each row being one
 * attribute's key, label and unit. insertSchemaDataInDB swaps out the rows of one type at a time.
 */
package com.fentadex.nutrifi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fentadex.nutrifi.vo.RecordSchemaAttributes;

import java.util.ArrayList;

/** The record schemas (attributes of a record type) that the server hands out. */
public class SchemaDatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "nutrifi_schema.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_SCHEMA = "schema_attributes";

    private SchemaDatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static SchemaDatabaseHandler dbInit(Context context) {
        return new SchemaDatabaseHandler(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no key, so nothing stops duplicate rows; an attribute listed twice is
        // stored twice.
        db.execSQL("CREATE TABLE " + TABLE_SCHEMA + " (record_type TEXT, attribute_key TEXT, label TEXT, unit TEXT)");
    }

    /**
     * Raising DATABASE_VERSION drops every cached schema; each type returns only when it is
     * written again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCHEMA);
        onCreate(db);
    }

    /** Replaces the stored schema of the record type with the given attributes. */
    public void insertSchemaDataInDB(ArrayList<RecordSchemaAttributes> attributes, String recordType) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deletes only this type's rows, so writing FITNESS_VITALS keeps the attributes of
            // other types. Because this runs inside the transaction, a failure partway through the
            // list restores the old rows instead of leaving a partial schema.
            db.delete(TABLE_SCHEMA, "record_type = ?", new String[]{recordType});
            for (RecordSchemaAttributes attribute : attributes) {
                ContentValues values = new ContentValues();
                values.put("record_type", recordType);
                values.put("attribute_key", attribute.getAttributeKey());
                values.put("label", attribute.getLabel());
                values.put("unit", attribute.getUnit());
                db.insert(TABLE_SCHEMA, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
