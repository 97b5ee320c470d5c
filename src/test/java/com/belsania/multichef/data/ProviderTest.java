/*
 * Exercises the app's content provider through the ContentResolver. It covers duplicate refusal
 * and change notification for the cart, partial bulk inserts, delete counts, updates on home and
 * refusal of unsupported URIs. item and category build one-column values for the cart and
 * categories tables.
 */
package com.belsania.multichef.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.net.Uri;

import com.belsania.multichef.data.Contract.CategoryEntry;
import com.belsania.multichef.data.Contract.HomeEntry;
import com.belsania.multichef.data.Contract.RecipeEntry;
import com.belsania.multichef.data.Contract.ShoppingCartEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.belsania.multichef.AppTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The provider's rules that the screens rest on, through the app's ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Cart values that hold only the item text.
     */
    private static ContentValues item(String text) {
        ContentValues values = new ContentValues();
        values.put(ShoppingCartEntry.COLUMN_TEXT, text);
        return values;
    }

    private static ContentValues category(String name) {
        ContentValues values = new ContentValues();
        values.put(CategoryEntry.COLUMN_NAME, name);
        return values;
    }


    @Test
    public void theShoppingCartRefusesTheSameTextTwiceAndNotifiesItsObservers() {
        final List<Uri> changes = new ArrayList<>();
        // Watches only the cart URI itself, since notifyForDescendants is false, and records each
        // notification.
        resolver.registerContentObserver(ShoppingCartEntry.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        resolver.insert(ShoppingCartEntry.CONTENT_URI, item("Milk"));
        // The same text is refused, but the check is case-sensitive, so "milk" is stored as a
        // second row.
        resolver.insert(ShoppingCartEntry.CONTENT_URI, item("Milk"));
        resolver.insert(ShoppingCartEntry.CONTENT_URI, item("milk"));
        assertEquals(2, count(ShoppingCartEntry.CONTENT_URI));
        // Three notifications for two stored rows, so the refused duplicate still notifies
        // observers.
        assertEquals(3, changes.size());
    }

    @Test
    public void bulkInsertCommitsTheGoodRowsInOneTransactionAndCountsThem() {
        // The null name breaks the NOT NULL rule. That row is skipped, the other two commit, and
        // the returned count is 2, not 3.
        ContentValues[] rows = {category("Breakfast"), category(null), category("Soups")};
        assertEquals(2, resolver.bulkInsert(CategoryEntry.CONTENT_URI, rows));
        assertEquals(2, count(CategoryEntry.CONTENT_URI));
    }

    @Test
    public void deleteWithoutASelectionCountsEveryRow() {
        resolver.bulkInsert(ShoppingCartEntry.CONTENT_URI, new ContentValues[]{item("Milk"), item("Eggs"), item("Milk")});
        // A null selection deletes every row, and the result must be the number removed, here 3,
        // not 0.
        assertEquals(3, resolver.delete(ShoppingCartEntry.CONTENT_URI, null, null));
        assertEquals(0, count(ShoppingCartEntry.CONTENT_URI));
    }

    @Test
    public void homeRowsAreUpdatedLikeTheOtherTables() {
        ContentValues title = new ContentValues();
        title.put(HomeEntry.COLUMN_NAME, "Recent");
        resolver.insert(HomeEntry.CONTENT_URI, title);
        title.put(HomeEntry.COLUMN_POSITION, 1);
        // The update matches the row by its name and must report exactly one changed row.
        assertEquals(1, resolver.update(HomeEntry.CONTENT_URI, title, HomeEntry.COLUMN_NAME + " = ?", new String[]{"Recent"}));
    }

    @Test
    public void anItemUriIsRefused() {
        try {
            // Single-item URIs such as recipe 3 are not served, so the query must throw
            // UnsupportedOperationException.
            resolver.query(RecipeEntry.buildRecipeUri(3), null, null, null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // A path the provider does not recognise is refused on insert in the same way.
            resolver.insert(Uri.parse("content://com.belsania.multichef/unknown"), category("x"));
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
