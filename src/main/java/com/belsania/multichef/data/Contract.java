/*
 * Defines the shared names that tie the app's content URIs, MIME types and SQLite schema together:
 * one authority, one path per table, and a nested entry class per table with its URI, its dir and
 * item types, its table name and its column names. DbHelper builds its CREATE and ALTER statements
 * from these constants, and Provider matches URIs and picks tables with them. Each path string
 * also serves as the table name, except for the shopping cart. Each entry implements BaseColumns
 * for its _ID column, and its builder methods return either the table URI or that URI with a
 * numeric id appended.
 */
package com.belsania.multichef.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds only static constants and nested classes with no mutable state; each URI is built once,
 * when its nested class is first loaded.
 */
public class Contract
{
	// content authority for the app
	public static final String CONTENT_AUTHORITY = "com.belsania.multichef";

	// uri pointing to the content authority
	public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

	// uri path constants
	public static final String PATH_CATEGORIES = "categories";
	public static final String PATH_RECIPES = "recipes";
	public static final String PATH_FAVORITES = "favorites";
	/**
	 * This path has no underscore while ShoppingCartEntry.TABLE_NAME is "shopping_cart", so this
	 * constant cannot stand in for the table name.
	 */
	public static final String PATH_SHOPPING_CART = "shoppingcart";
	public static final String PATH_HOME = "home";

	/**
	 * Column names for the categories table; BaseColumns adds _ID, which DbHelper declares as
	 * INTEGER PRIMARY KEY.
	 */
	public static final class CategoryEntry implements BaseColumns
	{
		// uri for categories db
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CATEGORIES).build();

		// setup MIME types for categories
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_CATEGORIES;
		/**
		 * For categories, CONTENT_TYPE resolves to
		 * "vnd.android.cursor.dir/com.belsania.multichef/categories". The item type
		 * differs only in its "vnd.android.cursor.item" prefix.
		 */
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_CATEGORIES;

		// table name
		public static final String TABLE_NAME = PATH_CATEGORIES;

		// table columns
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_IMAGE_URL = "image_url";
		/**
		 * DbHelper stores it as INTEGER; the provider orders by it only when a caller passes it in
		 * sortOrder.
		 */
		public static final String COLUMN_POSITION = "position";

		// method for creating query URI
		public static Uri buildCategoriesUri()
		{
			// Returns the shared constant itself, so repeated calls give the same Uri instance.
			return CategoryEntry.CONTENT_URI;
		}

		// method for creating query URI
		public static Uri buildCategoryUri(long id)
		{
			return ContentUris.withAppendedId(CONTENT_URI, id);
		}
	}

	/**
	 * Recipe rows; FavoriteEntry and HomeEntry repeat this column list name for name, so adding a
	 * column means editing all three lists, DbHelper's CREATE statements and onUpgrade.
	 */
	public static final class RecipeEntry implements BaseColumns
	{
		// uri for recipes db
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_RECIPES).build();

		// setup MIME types for recipes
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_RECIPES;
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_RECIPES;

		// table name
		public static final String TABLE_NAME = PATH_RECIPES;

		// table columns
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_SMALL_IMAGE_URL = "small_image_url";
		public static final String COLUMN_IMAGE_URL = "image_url";
		/**
		 * Declared as TEXT in DbHelper, so several category ids share one string whose format is
		 * set by whoever writes the row.
		 */
		public static final String COLUMN_CATEGORY_IDS = "category_ids";
		public static final String COLUMN_INGREDIENTS = "ingredients";
		public static final String COLUMN_DIRECTIONS = "directions";
		/**
		 * Cook time and servings are TEXT columns, so they sort and compare as strings, not
		 * numbers.
		 */
		public static final String COLUMN_COOK_TIME = "cook_time";
		public static final String COLUMN_SERVINGS = "servings";
		public static final String COLUMN_USER_ID = "user_id";
		public static final String COLUMN_USER_NAME = "user_name";
		public static final String COLUMN_SOURCE_URL = "source_url";
		public static final String COLUMN_TAGS = "tags";
		/**
		 * The constant name differs from the stored column name "datetime_added", so raw SQL must
		 * use the constant's value.
		 */
		public static final String COLUMN_DATE_ADDED = "datetime_added";
		public static final String COLUMN_FAV_COUNT = "fav_count";
		public static final String COLUMN_COMMENTS_COUNT = "comments_count";
		/**
		 * onUpgrade adds this to existing recipes tables when oldVersion is 4 or lower, and older
		 * rows then hold NULL here.
		 */
		public static final String COLUMN_POSITION = "position";

		// method for creating query URI
		public static Uri buildRecipesUri()
		{
			return RecipeEntry.CONTENT_URI;
		}

		// method for creating query URI
		public static Uri buildRecipeUri(long id)
		{
			return ContentUris.withAppendedId(CONTENT_URI, id);
		}
	}

	/**
	 * Favorite recipes in their own table; the column list duplicates RecipeEntry's and has to
	 * match DbHelper's CREATE and ALTER statements.
	 */
	public static final class FavoriteEntry implements BaseColumns
	{
		// uri for favorites db
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FAVORITES).build();

		// setup MIME types for favorites
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_FAVORITES;
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_FAVORITES;

		// table name
		public static final String TABLE_NAME = PATH_FAVORITES;

		// table columns
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_SMALL_IMAGE_URL = "small_image_url";
		public static final String COLUMN_IMAGE_URL = "image_url";
		public static final String COLUMN_CATEGORY_IDS = "category_ids";
		public static final String COLUMN_INGREDIENTS = "ingredients";
		public static final String COLUMN_DIRECTIONS = "directions";
		public static final String COLUMN_COOK_TIME = "cook_time";
		public static final String COLUMN_SERVINGS = "servings";
		public static final String COLUMN_USER_ID = "user_id";
		public static final String COLUMN_USER_NAME = "user_name";
		public static final String COLUMN_SOURCE_URL = "source_url";
		public static final String COLUMN_TAGS = "tags";
		public static final String COLUMN_DATE_ADDED = "datetime_added";
		public static final String COLUMN_FAV_COUNT = "fav_count";
		public static final String COLUMN_COMMENTS_COUNT = "comments_count";
		public static final String COLUMN_POSITION = "position";

		// method for creating query URI
		public static Uri buildFavoritesUri()
		{
			return FavoriteEntry.CONTENT_URI;
		}

		// method for creating query URI
		public static Uri buildFavoriteRecipeUri(long id)
		{
			// The id becomes path segment 1 after "favorites", the index
			// getFavoriteRecipeIdFromUri parses back: segments [favorites, 12] give 12, while a
			// URI with no second segment makes that parser throw.
			return ContentUris.withAppendedId(CONTENT_URI, id);
		}

		// method for getting the favorite ID from a URI
		public static long getFavoriteRecipeIdFromUri(Uri uri) { return Long.parseLong(uri.getPathSegments().get(1)); }
	}

	/**
	 * Shopping list items, with their own small column set and a table name that differs from the
	 * path.
	 */
	public static final class ShoppingCartEntry implements  BaseColumns
	{
		// uri for shopping cart db
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SHOPPING_CART).build();

		// setup MIME types for shopping cart
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_SHOPPING_CART;
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_SHOPPING_CART;

		// table name
		public static final String TABLE_NAME = "shopping_cart";

		// table columns
		public static final String COLUMN_TEXT = "text";
		public static final String COLUMN_IMAGE_URL = "image_url";
		/**
		 * DbHelper gives done a default of 0 and text a default of an empty string, so an insert
		 * that omits them stores those values.
		 */
		public static final String COLUMN_DONE = "done";
		public static final String COLUMN_POSITION = "position";

		// method for creating query URI
		public static Uri buildShoppingCartItemsUri()
		{
			return ShoppingCartEntry.CONTENT_URI;
		}

		// method for creating query URI
		public static Uri buildShoppingCartItemUri(long id)
		{
			return ContentUris.withAppendedId(CONTENT_URI, id);
		}
	}

	/**
	 * Home rows share the recipe column set, but DbHelper declares this table's _ID as plain
	 * INTEGER rather than PRIMARY KEY, so one _ID can appear in several rows.
	 */
	public static final class HomeEntry implements BaseColumns
	{
		// uri for home db
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_HOME).build();

		// setup MIME types for home
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_HOME;
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_HOME;

		// table name
		public static final String TABLE_NAME = PATH_HOME;

		// table columns
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_SMALL_IMAGE_URL = "small_image_url";
		public static final String COLUMN_IMAGE_URL = "image_url";
		public static final String COLUMN_CATEGORY_IDS = "category_ids";
		public static final String COLUMN_INGREDIENTS = "ingredients";
		public static final String COLUMN_DIRECTIONS = "directions";
		public static final String COLUMN_COOK_TIME = "cook_time";
		public static final String COLUMN_SERVINGS = "servings";
		public static final String COLUMN_USER_ID = "user_id";
		public static final String COLUMN_USER_NAME = "user_name";
		public static final String COLUMN_SOURCE_URL = "source_url";
		public static final String COLUMN_TAGS = "tags";
		public static final String COLUMN_DATE_ADDED = "datetime_added";
		public static final String COLUMN_FAV_COUNT = "fav_count";
		public static final String COLUMN_COMMENTS_COUNT = "comments_count";
		public static final String COLUMN_POSITION = "position";

		// method for creating query URI
		public static Uri buildHomeItemsUri()
		{
			return HomeEntry.CONTENT_URI;
		}

		// method for creating query URI
		public static Uri buildHomeItemUri(long id)
		{
			// Provider builds its insert result with this from the value SQLite's insert returns,
			// which is the rowid and, for the home table, is not tied to the _ID column.
			return ContentUris.withAppendedId(CONTENT_URI, id);
		}
	}
}
