package com.belsania.multichef.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.belsania.multichef.data.Contract.CategoryEntry;
import com.belsania.multichef.data.Contract.FavoriteEntry;
import com.belsania.multichef.data.Contract.HomeEntry;
import com.belsania.multichef.data.Contract.RecipeEntry;
import com.belsania.multichef.data.Contract.ShoppingCartEntry;

import static com.belsania.multichef.data.Contract.CONTENT_AUTHORITY;
import static com.belsania.multichef.data.Contract.PATH_CATEGORIES;
import static com.belsania.multichef.data.Contract.PATH_FAVORITES;
import static com.belsania.multichef.data.Contract.PATH_HOME;
import static com.belsania.multichef.data.Contract.PATH_RECIPES;
import static com.belsania.multichef.data.Contract.PATH_SHOPPING_CART;

/**
 * Only the five bare table paths are matched. Callers choose rows through selection arguments, and
 * an item URI such as .../recipes/3 reaches the default branch and throws.
 */
public class Provider extends ContentProvider
{
	private static final String LOG_TAG = Provider.class.getSimpleName();

	private DbHelper dbHelper;

	// codes for categories, recipes, favorites, shopping cart and home
	private static final int CATEGORIES = 100;
	private static final int RECIPES = 200;
	private static final int FAVORITES = 210;
	private static final int SHOPPING_CART = 300;
	private static final int HOME = 400;

	// create uri matcher object for handling uri comparisons
	private static final UriMatcher uriMatcher = buildUriMatcher();

	// method for building the uri matcher object with all possible uri match types
	private static UriMatcher buildUriMatcher()
	{
		// create the object
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		// add the authority and paths to the object and indicate their respective codes
		matcher.addURI(CONTENT_AUTHORITY, PATH_CATEGORIES, CATEGORIES);
		matcher.addURI(CONTENT_AUTHORITY, PATH_RECIPES, RECIPES);
		matcher.addURI(CONTENT_AUTHORITY, PATH_FAVORITES, FAVORITES);
		matcher.addURI(CONTENT_AUTHORITY, PATH_SHOPPING_CART, SHOPPING_CART);
		matcher.addURI(CONTENT_AUTHORITY, PATH_HOME, HOME);

		return matcher;
	}

	/**
	 * Only constructs the helper; no database file is opened until the first query or write.
	 */
	@Override
	public boolean onCreate()
	{
		// create the DbHelper object for accessing the db
		dbHelper = new DbHelper(getContext());

		return false;
	}

	/**
	 * Registering the request URI ties the cursor to the same URI that insert, delete and update
	 * notify. Loaders on a table URI therefore reload after writes to it.
	 */
	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// create cursor object
		Cursor retCursor;

		// perform query based on the request uri code
		switch(uriMatcher.match(uri))
		{
			case CATEGORIES:
				retCursor = dbHelper.getReadableDatabase().query(
						CategoryEntry.TABLE_NAME,
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder);
				break;
			case RECIPES:
				retCursor = dbHelper.getReadableDatabase().query(
						RecipeEntry.TABLE_NAME,
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder);
				break;
			case FAVORITES:
				retCursor = dbHelper.getReadableDatabase().query(
						FavoriteEntry.TABLE_NAME,
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder);
				break;
			case SHOPPING_CART:
				retCursor = dbHelper.getReadableDatabase().query(
						ShoppingCartEntry.TABLE_NAME,
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder);
				break;
			case HOME:
				retCursor = dbHelper.getReadableDatabase().query(
						HomeEntry.TABLE_NAME,
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder);
				break;
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		// set notification uri for cursor watching
		retCursor.setNotificationUri(getContext().getContentResolver(), uri);

		// return the cursor for the query
		return retCursor;
	}

	@Nullable
	@Override
	public String getType(@NonNull Uri uri)
	{
		// return the MIME type matching the uri received
		switch(uriMatcher.match(uri))
		{
			case CATEGORIES:
				return CategoryEntry.CONTENT_TYPE;
			case RECIPES:
				return RecipeEntry.CONTENT_TYPE;
			case FAVORITES:
				return FavoriteEntry.CONTENT_TYPE;
			case SHOPPING_CART:
				return ShoppingCartEntry.CONTENT_TYPE;
			case HOME:
				return HomeEntry.CONTENT_TYPE;
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	@Nullable
	@Override
	public Uri insert(@NonNull Uri uri, ContentValues values)
	{
		// instantiate the return uri
		Uri returnUri = null;

		switch(uriMatcher.match(uri))
		{
			case CATEGORIES:
			{
				// insert row into the categories table
				long _id = dbHelper.getWritableDatabase().insert(CategoryEntry.TABLE_NAME, null, values);

				// if a row was inserted
				if(_id > 0)
					returnUri = CategoryEntry.buildCategoryUri(_id); // set return value to new row's uri
				else
					Log.e(LOG_TAG, "Failed to insert row into " + uri); // log insertion failure

				break;
			}
			case RECIPES:
			{
				// insert row into the recipes table
				long _id = dbHelper.getWritableDatabase().insert(RecipeEntry.TABLE_NAME, null, values);

				// if a row was inserted
				if(_id > 0)
					returnUri = RecipeEntry.buildRecipeUri(_id); // set return value to new row's uri
				else
					Log.e(LOG_TAG, "Failed to insert row into " + uri); // log insertion failure

				break;
			}
			case FAVORITES:
			{
				// insert row into the favorites table
				long _id = dbHelper.getWritableDatabase().insert(FavoriteEntry.TABLE_NAME, null, values);

				// if a row was inserted
				if(_id > 0)
					returnUri = FavoriteEntry.buildFavoriteRecipeUri(_id); // set return value to new row's uri
				else
					Log.e(LOG_TAG, "Failed to insert row into " + uri); // log insertion failure

				break;
			}
			case SHOPPING_CART:
			{
				// make sure item doesn't already exist
				boolean doInsert = true;
				// A skipped duplicate takes the existing row's id, so it passes the _id > 0 test
				// below and is not logged as an insert failure.
				long _id = 1;
				String text = values.getAsString(ShoppingCartEntry.COLUMN_TEXT);
				// Duplicates are detected by exact text equality through this provider's own
				// query. The cursor is closed before inserting so it is not left open.
				Cursor checkCursor = query(ShoppingCartEntry.buildShoppingCartItemsUri(),
						null,
						ShoppingCartEntry.COLUMN_TEXT + " = ?",
						new String[]{text},
						null);
				if(checkCursor != null)
				{
					doInsert = !checkCursor.moveToFirst();
					if(!doInsert)
						_id = checkCursor.getLong(checkCursor.getColumnIndex(ShoppingCartEntry._ID));
					checkCursor.close();
				}

				if(doInsert)
					_id = dbHelper.getWritableDatabase().insert(ShoppingCartEntry.TABLE_NAME, null, values);

				// if a row was inserted
				if(_id > 0)
					returnUri = ShoppingCartEntry.buildShoppingCartItemUri(_id); // set return value to new row's uri
				else
					Log.e(LOG_TAG, "Failed to insert row into " + uri); // log insertion failure

				break;
			}
			case HOME:
			{
				// insert row into the home table
				long _id = dbHelper.getWritableDatabase().insert(HomeEntry.TABLE_NAME, null, values);

				// if a row was inserted
				if(_id > 0)
					returnUri = HomeEntry.buildHomeItemUri(_id); // set return value to new row's uri
				else
					Log.e(LOG_TAG, "Failed to insert row into " + uri); // log insertion failure

				break;
			}
			default:
			{
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}

		// notify system that the data at the uri has changed
		getContext().getContentResolver().notifyChange(uri, null);

		// Null when no row was added; observers were notified above in either case.
		return returnUri;
	}

	/**
	 * Override default bulkInsert method for insert optimization
	 */

	@Override
	public int bulkInsert(@NonNull Uri uri, ContentValues[] values)
	{
		// get the db object
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		// track how many items are inserted
		int rowsInserted = 0;

		switch(uriMatcher.match(uri))
		{
			// All rows go into one transaction, so the database commits once instead of once per
			// row. A row whose insert returns -1 is skipped and not counted while the rest still
			// commit. An exception skips setTransactionSuccessful, so endTransaction rolls the
			// whole batch back.
			case CATEGORIES:
			{
				// begin inserting optimizations
				db.beginTransaction();

				// inside try/finally code block, so the transaction always ends
				try
				{
					// loop through all items in the array
					for(ContentValues value : values)
					{
						// insert the value
						long _id = db.insert(CategoryEntry.TABLE_NAME, null, value);

						// if a value was inserted
						if(_id != -1)
							rowsInserted++; // increment counter
					}

					// indicate inserts were successful
					db.setTransactionSuccessful();
				}
				finally
				{
					// end inserting for performance optimizations
					db.endTransaction();
				}
				break;
			}
			// Unlike insert(), this path does no duplicate-text check, so the same text can be
			// added more than once.
			case SHOPPING_CART:
			{
				// begin inserting optimizations
				db.beginTransaction();

				// inside try/finally code block, so the transaction always ends
				try
				{
					// loop through all items in the array
					for(ContentValues value : values)
					{
						// insert the value
						long _id = db.insert(ShoppingCartEntry.TABLE_NAME, null, value);

						// if a value was inserted
						if(_id != -1)
							rowsInserted++; // increment counter
					}

					// indicate inserts were successful
					db.setTransactionSuccessful();
				}
				finally
				{
					// end inserting for performance optimizations
					db.endTransaction();
				}
				break;
			}
			default:
			{
				// Recipes, favorites and home use the base implementation, which calls insert()
				// once per row. Each row then sends its own notification, and an unknown URI
				// throws from insert().
				rowsInserted = super.bulkInsert(uri, values);
				break;
			}
		}

		// if results > 0 notify system that data at uri has changed
		if(rowsInserted != 0)
			getContext().getContentResolver().notifyChange(uri, null);

		return rowsInserted;
	}

	@Override
	public int delete(@NonNull Uri uri, String selection, String[] selectionArgs)
	{
		// track the number of rows deleted
		int rowsDeleted;

		// make sure there IS a selection
		if(null == selection)
			selection = "1";

		// Passing "1" instead of null makes SQLiteDatabase.delete return the number of rows
		// removed. With null it still deletes every row but reports 0, and the notification below
		// would then be skipped.
		switch(uriMatcher.match(uri))
		{
			case CATEGORIES:
				rowsDeleted = dbHelper.getWritableDatabase().delete(
						CategoryEntry.TABLE_NAME,
						selection,
						selectionArgs);
				break;
			case RECIPES:
				rowsDeleted = dbHelper.getWritableDatabase().delete(
						RecipeEntry.TABLE_NAME,
						selection,
						selectionArgs);
				break;
			case FAVORITES:
				rowsDeleted = dbHelper.getWritableDatabase().delete(
						FavoriteEntry.TABLE_NAME,
						selection,
						selectionArgs);
				break;
			case SHOPPING_CART:
				rowsDeleted = dbHelper.getWritableDatabase().delete(
						ShoppingCartEntry.TABLE_NAME,
						selection,
						selectionArgs);
				break;
			case HOME:
				rowsDeleted = dbHelper.getWritableDatabase().delete(
						HomeEntry.TABLE_NAME,
						selection,
						selectionArgs);
				break;
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		// if there were changes, notify system
		if(rowsDeleted != 0)
			getContext().getContentResolver().notifyChange(uri, null);

		return rowsDeleted;
	}

	@Override
	public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// track the number of rows updated
		int rowsUpdated;

		// A null selection updates every row of the matched table.
		switch(uriMatcher.match(uri))
		{
			case CATEGORIES:
				rowsUpdated = dbHelper.getWritableDatabase().update(
						CategoryEntry.TABLE_NAME,
						values,
						selection,
						selectionArgs);
				break;
			case RECIPES:
				rowsUpdated = dbHelper.getWritableDatabase().update(
						RecipeEntry.TABLE_NAME,
						values,
						selection,
						selectionArgs);
				break;
			case FAVORITES:
				rowsUpdated = dbHelper.getWritableDatabase().update(
						FavoriteEntry.TABLE_NAME,
						values,
						selection,
						selectionArgs);
				break;
			case SHOPPING_CART:
				rowsUpdated = dbHelper.getWritableDatabase().update(
						ShoppingCartEntry.TABLE_NAME,
						values,
						selection,
						selectionArgs);
				break;
			case HOME:
				rowsUpdated = dbHelper.getWritableDatabase().update(
						HomeEntry.TABLE_NAME,
						values,
						selection,
						selectionArgs);
				break;
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		// if there were changes, notify system
		if(rowsUpdated != 0)
			getContext().getContentResolver().notifyChange(uri, null);

		// Observers are notified only when at least one row changed.
		return rowsUpdated;
	}
}
