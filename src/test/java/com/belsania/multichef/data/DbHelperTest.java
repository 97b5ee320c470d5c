/*
 * Checks DbHelper's upgrade by comparing schemas. A version 1 or version 4 database is built by
 * hand in multichef.db, DbHelper opens it and must report version 5. Its table set must then equal
 * that of a fresh in-memory database made by DbHelper.onCreate. Sorted maps and sets make the
 * comparison ignore table and column order.
 */
package com.belsania.multichef.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;

/**
 * An old database upgraded to version 5 ends with the tables a new one has.
 */
@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    /**
     * Categories and shopping_cart have the same schema in both old versions the tests build.
     */
    private static final String CATEGORIES = "CREATE TABLE categories (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, image_url TEXT, position INTEGER)";
    private static final String SHOPPING_CART = "CREATE TABLE shopping_cart (_id INTEGER PRIMARY KEY, text TEXT DEFAULT '', image_url TEXT, done INTEGER DEFAULT 0, position INTEGER)";
    /**
     * This column list is appended after each table name, so recipes and favorites have one shape.
     * The version 4 list adds user_name, source_url and comments_count.
     */
    private static final String RECIPES_V1 = " (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, small_image_url TEXT, image_url TEXT, category_ids TEXT, ingredients TEXT, directions TEXT, cook_time TEXT, servings TEXT, user_id INTEGER, tags TEXT, datetime_added TEXT, fav_count INTEGER)";
    private static final String RECIPES_V4 = " (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, small_image_url TEXT, image_url TEXT, category_ids TEXT, ingredients TEXT, directions TEXT, cook_time TEXT, servings TEXT, user_id INTEGER, user_name TEXT, source_url TEXT, tags TEXT, datetime_added TEXT, fav_count INTEGER, comments_count INTEGER)";
    /**
     * Only the version 4 database has home. Its _id is not a primary key, and it adds a position
     * column.
     */
    private static final String HOME = "CREATE TABLE home (_id INTEGER, name TEXT NOT NULL, small_image_url TEXT, image_url TEXT, category_ids TEXT, ingredients TEXT, directions TEXT, cook_time TEXT, servings TEXT, user_id INTEGER, user_name TEXT, source_url TEXT, tags TEXT, datetime_added TEXT, fav_count INTEGER, comments_count INTEGER, position INTEGER)";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void version1IsUpgradedToTheTablesOfVersion5() {
        assertEquals(newTables(), upgradedTables(1, CATEGORIES, SHOPPING_CART,
                "CREATE TABLE recipes" + RECIPES_V1, "CREATE TABLE favorites" + RECIPES_V1));
    }

    @Test
    public void version4IsUpgradedToTheTablesOfVersion5() {
        assertEquals(newTables(), upgradedTables(4, CATEGORIES, SHOPPING_CART,
                "CREATE TABLE recipes" + RECIPES_V4, "CREATE TABLE favorites" + RECIPES_V4, HOME));
    }

    private Map<String, Set<String>> newTables() {
        // A null path gives an in-memory database, so the reference schema never touches the file
        // the upgrade uses.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        new DbHelper(context).onCreate(db);
        return tables(db);
    }

    private Map<String, Set<String>> upgradedTables(int version, String... schema) {
        // The file is written as multichef.db so that DbHelper, opening that name, finds this old
        // schema.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("multichef.db"), null);
        for (String table : schema) {
            old.execSQL(table);
        }
        // The stored user_version marks the file as the old version, and closing it releases the
        // file before DbHelper opens it.
        old.setVersion(version);
        old.close();
        // Opening through the helper runs its upgrade from the stored version, after which the
        // file must report version 5.
        SQLiteDatabase upgraded = new DbHelper(context).getWritableDatabase();
        assertEquals(5, upgraded.getVersion());
        return tables(upgraded);
    }

    /** Each table's columns, as name, type, not null and default, in any order. */
    private static Map<String, Set<String>> tables(SQLiteDatabase db) {
        Map<String, Set<String>> tables = new TreeMap<>();
        // android_metadata, which Android adds, and sqlite_sequence, which AUTOINCREMENT adds, are
        // left out, so only the app's tables are compared.
        Cursor names = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
        while (names.moveToNext()) {
            Set<String> columns = new TreeSet<>();
            Cursor info = db.rawQuery("PRAGMA table_info(" + names.getString(0) + ")", null);
            while (info.moveToNext()) {
                // table_info columns 1 to 5 are name, type, notnull, dflt_value and pk. An integer
                // primary key with no default gives "_id INTEGER 0 null 1", because a null default
                // concatenates as "null".
                columns.add(info.getString(1) + " " + info.getString(2) + " " + info.getInt(3) + " " + info.getString(4) + " " + info.getInt(5));
            }
            info.close();
            tables.put(names.getString(0), columns);
        }
        names.close();
        return tables;
    }
}
