/*
 * Creates and migrates the app's SQLite file: onCreate builds all five tables from Contract's
 * names, and onUpgrade adds what each older version lacks. SQLiteOpenHelper calls onCreate when no
 * file exists yet and onUpgrade when the stored version is lower than DATABASE_VERSION. The
 * upgrade blocks run in sequence, each applying when oldVersion predates its change, so a version
 * 1 file runs all four blocks in order. Provider creates one instance of this helper and gets
 * readable or writable databases from it for every operation.
 */
package com.belsania.multichef.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belsania.multichef.data.Contract.CategoryEntry;
import com.belsania.multichef.data.Contract.FavoriteEntry;
import com.belsania.multichef.data.Contract.HomeEntry;
import com.belsania.multichef.data.Contract.RecipeEntry;
import com.belsania.multichef.data.Contract.ShoppingCartEntry;

/**
 * The first getReadableDatabase or getWritableDatabase call on an instance is what triggers
 * onCreate or onUpgrade.
 */
public class DbHelper extends SQLiteOpenHelper
{

	// Version must be changed when table definitions are changed
	private static final int DATABASE_VERSION = 5;
	/**
	 * Changing the file name opens a new empty database where onCreate runs, and earlier data
	 * stays behind in the old file.
	 */
	private static final String DATABASE_NAME = "multichef.db";

	public DbHelper(Context context)
	{
		// Passing null for the cursor factory uses the default cursor type.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the database file does not exist, so its statements must describe the full
	 * version 5 schema; upgraded installs never run it, which is why each column added here must
	 * also be added in onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// SQL query for creating categories table
		final String SQL_CREATE_CATEGORIES_TABLE = "CREATE TABLE " + CategoryEntry.TABLE_NAME + " (" +
				                                           CategoryEntry._ID + " INTEGER PRIMARY KEY, " +
				                                           CategoryEntry.COLUMN_NAME + " TEXT NOT NULL, " +
		                                                   CategoryEntry.COLUMN_IMAGE_URL + " TEXT" + ", " +
				                                           CategoryEntry.COLUMN_POSITION + " INTEGER" + ");";

		// SQL query for creating recipes table
		final String SQL_CREATE_RECIPES_TABLE = "CREATE TABLE " + RecipeEntry.TABLE_NAME + " (" +
				                                        RecipeEntry._ID + " INTEGER PRIMARY KEY, " +
				                                        RecipeEntry.COLUMN_NAME + " TEXT NOT NULL, " +
				                                        RecipeEntry.COLUMN_SMALL_IMAGE_URL + " TEXT" + ", " +
														RecipeEntry.COLUMN_IMAGE_URL + " TEXT" + ", " +
				                                        RecipeEntry.COLUMN_CATEGORY_IDS + " TEXT" + ", " +
				                                        RecipeEntry.COLUMN_INGREDIENTS + " TEXT" + ", " +
				                                        RecipeEntry.COLUMN_DIRECTIONS + " TEXT" + ", " +
				                                        RecipeEntry.COLUMN_COOK_TIME + " TEXT" + ", " +
				                                        RecipeEntry.COLUMN_SERVINGS + " TEXT" + ", " +
				                                        RecipeEntry.COLUMN_USER_ID + " INTEGER" + ", " +
		                                                RecipeEntry.COLUMN_USER_NAME + " TEXT" + ", " +
		                                                RecipeEntry.COLUMN_SOURCE_URL + " TEXT" + ", " +
				                                        RecipeEntry.COLUMN_TAGS + " TEXT" + ", " +
				                                        RecipeEntry.COLUMN_DATE_ADDED + " TEXT" + ", " +
				                                        RecipeEntry.COLUMN_FAV_COUNT + " INTEGER" + ", " +
				                                        RecipeEntry.COLUMN_COMMENTS_COUNT + " INTEGER" + ", " +
				                                        RecipeEntry.COLUMN_POSITION + " INTEGER" + ");";

		// SQL query for creating favorites table
		final String SQL_CREATE_FAVORITES_TABLE = "CREATE TABLE " + FavoriteEntry.TABLE_NAME + " (" +
				                                          FavoriteEntry._ID + " INTEGER PRIMARY KEY, " +
				                                          FavoriteEntry.COLUMN_NAME + " TEXT NOT NULL, " +
				                                          FavoriteEntry.COLUMN_SMALL_IMAGE_URL + " TEXT" + ", " +
														  FavoriteEntry.COLUMN_IMAGE_URL + " TEXT" + ", " +
				                                          FavoriteEntry.COLUMN_CATEGORY_IDS + " TEXT" + ", " +
				                                          FavoriteEntry.COLUMN_INGREDIENTS + " TEXT" + ", " +
				                                          FavoriteEntry.COLUMN_DIRECTIONS + " TEXT" + ", " +
				                                          FavoriteEntry.COLUMN_COOK_TIME + " TEXT" + ", " +
				                                          FavoriteEntry.COLUMN_SERVINGS + " TEXT" + ", " +
				                                          FavoriteEntry.COLUMN_USER_ID + " INTEGER" + ", " +
		                                                  FavoriteEntry.COLUMN_USER_NAME + " TEXT" + ", " +
		                                                  FavoriteEntry.COLUMN_SOURCE_URL + " TEXT" + ", " +
				                                          FavoriteEntry.COLUMN_TAGS + " TEXT" + ", " +
				                                          FavoriteEntry.COLUMN_DATE_ADDED + " TEXT" + ", " +
				                                          FavoriteEntry.COLUMN_FAV_COUNT + " INTEGER" + ", " +
				                                          FavoriteEntry.COLUMN_COMMENTS_COUNT + " INTEGER" + ", " +
				                                          FavoriteEntry.COLUMN_POSITION + " INTEGER" + ");";

		// SQL query for creating shopping cart table
		final String SQL_CREATE_SHOPPING_CART_TABLE = "CREATE TABLE " + ShoppingCartEntry.TABLE_NAME + " (" +
				                                              ShoppingCartEntry._ID + " INTEGER PRIMARY KEY, " +
				                                              ShoppingCartEntry.COLUMN_TEXT + " TEXT DEFAULT \'\', " +
				                                              ShoppingCartEntry.COLUMN_IMAGE_URL + " TEXT" + ", " +
				                                              ShoppingCartEntry.COLUMN_DONE + " INTEGER DEFAULT 0, " +
				                                              ShoppingCartEntry.COLUMN_POSITION + " INTEGER" + ");";

		// SQL query for creating home table
		final String SQL_CREATE_HOME_TABLE = "CREATE TABLE " + HomeEntry.TABLE_NAME + " (" +
				                                     HomeEntry._ID + " INTEGER, " +
				                                     HomeEntry.COLUMN_NAME + " TEXT NOT NULL, " +
				                                     HomeEntry.COLUMN_SMALL_IMAGE_URL + " TEXT" + ", " +
				                                     HomeEntry.COLUMN_IMAGE_URL + " TEXT" + ", " +
				                                     HomeEntry.COLUMN_CATEGORY_IDS + " TEXT" + ", " +
				                                     HomeEntry.COLUMN_INGREDIENTS + " TEXT" + ", " +
				                                     HomeEntry.COLUMN_DIRECTIONS + " TEXT" + ", " +
				                                     HomeEntry.COLUMN_COOK_TIME + " TEXT" + ", " +
				                                     HomeEntry.COLUMN_SERVINGS + " TEXT" + ", " +
				                                     HomeEntry.COLUMN_USER_ID + " INTEGER" + ", " +
				                                     HomeEntry.COLUMN_USER_NAME + " TEXT" + ", " +
				                                     HomeEntry.COLUMN_SOURCE_URL + " TEXT" + ", " +
				                                     HomeEntry.COLUMN_TAGS + " TEXT" + ", " +
				                                     HomeEntry.COLUMN_DATE_ADDED + " TEXT" + ", " +
				                                     HomeEntry.COLUMN_FAV_COUNT + " INTEGER" + ", " +
				                                     HomeEntry.COLUMN_COMMENTS_COUNT + " INTEGER" + ", " +
				                                     HomeEntry.COLUMN_POSITION + " INTEGER" + ");";

		// No table declares foreign keys, so the creation order has no effect on the result.
		db.execSQL(SQL_CREATE_CATEGORIES_TABLE);
		db.execSQL(SQL_CREATE_RECIPES_TABLE);
		db.execSQL(SQL_CREATE_FAVORITES_TABLE);
		db.execSQL(SQL_CREATE_SHOPPING_CART_TABLE);
		// Here the home _ID is plain INTEGER rather than PRIMARY KEY, so it does not alias
		// SQLite's rowid and accepts duplicate or NULL ids.
		db.execSQL(SQL_CREATE_HOME_TABLE);
	}

	/**
	 * Each block tests whether oldVersion predates one change, so blocks run in ascending order:
	 * oldVersion 2 skips the first block and runs the comments count, home table and position
	 * blocks. An oldVersion of 5 or more matches no block and changes nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only a version 1 file lacks the user name and source URL columns; ALTER TABLE ADD COLUMN
		// leaves existing rows with NULL in each new column.
		if(oldVersion == 1)
		{
			// add user name and source url columns to recipes and favorites tables
			final String SQL_ADD_USER_NAME_COL_TO_RECIPES = "ALTER TABLE " + RecipeEntry.TABLE_NAME + " ADD COLUMN " + RecipeEntry.COLUMN_USER_NAME + " TEXT";
			db.execSQL(SQL_ADD_USER_NAME_COL_TO_RECIPES);

			final String SQL_ADD_SOURCE_URL_COL_TO_RECIPES = "ALTER TABLE " + RecipeEntry.TABLE_NAME + " ADD COLUMN " + RecipeEntry.COLUMN_SOURCE_URL + " TEXT";
			db.execSQL(SQL_ADD_SOURCE_URL_COL_TO_RECIPES);

			final String SQL_ADD_USER_NAME_COL_TO_FAVORITES = "ALTER TABLE " + FavoriteEntry.TABLE_NAME + " ADD COLUMN " + FavoriteEntry.COLUMN_USER_NAME + " TEXT";
			db.execSQL(SQL_ADD_USER_NAME_COL_TO_FAVORITES);

			final String SQL_ADD_SOURCE_URL_COL_TO_FAVORITES = "ALTER TABLE " + FavoriteEntry.TABLE_NAME + " ADD COLUMN " + FavoriteEntry.COLUMN_SOURCE_URL + " TEXT";
			db.execSQL(SQL_ADD_SOURCE_URL_COL_TO_FAVORITES);
		}

		// A version 1 file reaches this block after the one above has already added its columns.
		if(oldVersion == 1 || oldVersion == 2)
		{
			// add comments count columns to recipes and favorites tables
			final String SQL_ADD_COMMENTS_COUNT_COL_TO_RECIPES = "ALTER TABLE " + RecipeEntry.TABLE_NAME + " ADD COLUMN " + RecipeEntry.COLUMN_COMMENTS_COUNT + " INTEGER";
			db.execSQL(SQL_ADD_COMMENTS_COUNT_COL_TO_RECIPES);

			final String SQL_ADD_COMMENTS_COUNT_COL_TO_FAVORITES = "ALTER TABLE " + FavoriteEntry.TABLE_NAME + " ADD COLUMN " + FavoriteEntry.COLUMN_COMMENTS_COUNT + " INTEGER";
			db.execSQL(SQL_ADD_COMMENTS_COUNT_COL_TO_FAVORITES);
		}

		// This statement has to match the home table in onCreate, or upgraded and fresh installs
		// end up with different schemas; CREATE TABLE without IF NOT EXISTS would fail if home
		// already existed, which this condition avoids by running only for files older than
		// version 4.
		if(oldVersion == 1 || oldVersion == 2 || oldVersion == 3)
		{
			// SQL query for creating home table
			final String SQL_CREATE_HOME_TABLE = "CREATE TABLE " + HomeEntry.TABLE_NAME + " (" +
					                                     HomeEntry._ID + " INTEGER, " +
					                                     HomeEntry.COLUMN_NAME + " TEXT NOT NULL, " +
					                                     HomeEntry.COLUMN_SMALL_IMAGE_URL + " TEXT" + ", " +
					                                     HomeEntry.COLUMN_IMAGE_URL + " TEXT" + ", " +
					                                     HomeEntry.COLUMN_CATEGORY_IDS + " TEXT" + ", " +
					                                     HomeEntry.COLUMN_INGREDIENTS + " TEXT" + ", " +
					                                     HomeEntry.COLUMN_DIRECTIONS + " TEXT" + ", " +
					                                     HomeEntry.COLUMN_COOK_TIME + " TEXT" + ", " +
					                                     HomeEntry.COLUMN_SERVINGS + " TEXT" + ", " +
					                                     HomeEntry.COLUMN_USER_ID + " INTEGER" + ", " +
					                                     HomeEntry.COLUMN_USER_NAME + " TEXT" + ", " +
					                                     HomeEntry.COLUMN_SOURCE_URL + " TEXT" + ", " +
					                                     HomeEntry.COLUMN_TAGS + " TEXT" + ", " +
					                                     HomeEntry.COLUMN_DATE_ADDED + " TEXT" + ", " +
					                                     HomeEntry.COLUMN_FAV_COUNT + " INTEGER" + ", " +
					                                     HomeEntry.COLUMN_COMMENTS_COUNT + " INTEGER" + ", " +
					                                     HomeEntry.COLUMN_POSITION + " INTEGER" + ");";

			db.execSQL(SQL_CREATE_HOME_TABLE);
		}

		// Only recipes and favorites are altered here; home gets its position column from the
		// CREATE TABLE in the previous block.
		if(oldVersion == 1 || oldVersion == 2 || oldVersion == 3 || oldVersion == 4)
		{
			// add position columns to recipes and favorites tables
			final String SQL_ADD_POSITION_COL_TO_RECIPES = "ALTER TABLE " + RecipeEntry.TABLE_NAME + " ADD COLUMN " + RecipeEntry.COLUMN_POSITION + " INTEGER";
			// SQLiteOpenHelper runs onUpgrade inside a transaction, so a failing statement rolls
			// back every block and the stored version keeps its old value.
			db.execSQL(SQL_ADD_POSITION_COL_TO_RECIPES);

			final String SQL_ADD_POSITION_COL_TO_FAVORITES = "ALTER TABLE " + FavoriteEntry.TABLE_NAME + " ADD COLUMN " + FavoriteEntry.COLUMN_POSITION + " INTEGER";
			// After the last block the helper records version 5, so these ALTERs never rerun on
			// the same file; a rerun would fail because the column already exists.
			db.execSQL(SQL_ADD_POSITION_COL_TO_FAVORITES);
		}
	}
}
