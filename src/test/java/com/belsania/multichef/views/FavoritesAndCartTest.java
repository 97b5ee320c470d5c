/*
 * Drives MainActivity's Favorites and Shopping cart tabs against the test server. Favorites marked
 * in RecipeActivity must show newest first and reopen with the server down, and a favorite without
 * an image must fall back to the placeholder. The cart is exercised through its header field,
 * swipes, drags, pause, recreation, share and clear all. Helpers reach the cart's ItemTouchHelper
 * callback by reflection, so swipes and moves are called directly instead of faked with touch
 * events. settle and idleUntil wait for the loaders after each step.
 */
package com.belsania.multichef.views;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.belsania.multichef.AppTest;
import com.belsania.multichef.R;
import com.belsania.multichef.data.Contract;
import com.belsania.multichef.models.Recipe;
import com.belsania.multichef.network.Api;
import com.belsania.multichef.views.favorites.FavoritesFragment;
import com.belsania.multichef.views.main.MainActivity;
import com.belsania.multichef.views.recipe.RecipeActivity;
import com.belsania.multichef.views.recipe.RecipeTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Favorites and Shopping cart screens, through MainActivity's bottom navigation.
 */
public class FavoritesAndCartTest extends AppTest {

    /**
     * Starts a fresh MainActivity and switches it to the given tab.
     */
    private static MainActivity openScreen(int navigationItem) {
        return openScreen(Robolectric.setupActivity(MainActivity.class), navigationItem);
    }

    /**
     * Clicks the tab's view in the bottom navigation, then settles so the new fragment and its
     * loader can run.
     */
    private static MainActivity openScreen(MainActivity main, int navigationItem) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).findViewById(navigationItem).performClick();
        settle();
        return main;
    }

    @Test
    public void favoritesAreListedNewestFirstAndOpenWithoutTheServer() {
        MainActivity empty = openScreen(R.id.navigation_favorites);
        // With no favorites, the empty view replaces the list.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.listview_recipes).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Favorites recipes 1 and then 4 through each recipe screen's floating action button.
        RecipeTest.open(1).findViewById(R.id.fab).performClick();
        RecipeTest.open(4).findViewById(R.id.fab).performClick();
        MainActivity main = openScreen(R.id.navigation_favorites);
        // Newest first: recipe 4, Chocolate Lava Cake, was favorited last and is listed above
        // recipe 1.
        assertEquals(Arrays.asList("Chocolate Lava Cake", "Fluffy Buttermilk Pancakes"), rows(main, R.id.listview_recipes));
        assertEquals(View.GONE, main.findViewById(R.id.empty_view).getVisibility());

        // With the server stopped, the recipe can only come from the stored favorite, yet its
        // details and ingredients must still show.
        server.stop();
        row(main, R.id.listview_recipes, "Fluffy Buttermilk Pancakes").performClick();
        // Robolectric only records the started intent, so the intent is used here to build the
        // RecipeActivity by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, recipe.findViewById(R.id.recipe_details).getVisibility());
        assertTrue(texts(recipe.findViewById(R.id.recipe_ingredients)).contains("2 cups all-purpose flour"));
    }

    @Test
    public void aFavoriteWithoutAnImageShowsThePlaceholder() throws Exception {
        for (long id : new long[]{1, 4}) {
            // Each recipe is fetched synchronously from the test server and stored straight into
            // favorites, skipping the UI.
            Recipe recipe = Api.getVersion2Implementation().getRecipe(id).execute().body().getRecipes().get(0);
            // Recipe 4's small image URL is emptied, so its row has no image to load.
            recipe.setSmallImageUrl(id == 4 ? "" : recipe.getSmallImageUrl());
            RuntimeEnvironment.getApplication().getContentResolver().insert(Contract.FavoriteEntry.CONTENT_URI, recipe.toContentValues());
        }
        MainActivity main = openScreen(R.id.navigation_favorites);
        int withoutImage = rows(main, R.id.listview_recipes).indexOf("Chocolate Lava Cake");
        // Binds the Pancakes holder, which already shows a loaded image, to the Lava Cake position
        // as a recycled row would be. This catches an old image left in place of the placeholder.
        ImageView image = reboundImage(main, R.id.listview_recipes, "Fluffy Buttermilk Pancakes", withoutImage);
        // getCreatedFromResId tells which drawable resource the ImageView ends up showing.
        assertEquals(R.drawable.placeholder, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    private static List<String> cart(MainActivity main) {
        return rows(main, R.id.listview_shopping_cart);
    }

    /**
     * Adds an item the way a user does: text in the header field, then the IME done action.
     */
    private static void add(MainActivity main, String text) {
        EditText header = (EditText) main.findViewById(R.id.shopping_cart_header_edit_text);
        header.setText(text);
        header.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    /**
     * The cart list's first item decoration must be its ItemTouchHelper. Its private mCallback is
     * read so the tests can call onSwiped and onMove directly.
     */
    private static ItemTouchHelper.Callback swiper(MainActivity main) throws Exception {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.listview_shopping_cart);
        Field decorations = RecyclerView.class.getDeclaredField("mItemDecorations");
        decorations.setAccessible(true);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (ItemTouchHelper.Callback) callback.get(((List<?>) decorations.get(list)).get(0));
    }

    /**
     * Gives the holder of the cart row that shows the text, after scrolling to it.
     */
    private static RecyclerView.ViewHolder holder(MainActivity main, String text) {
        return ((RecyclerView) main.findViewById(R.id.listview_shopping_cart)).getChildViewHolder(row(main, R.id.listview_shopping_cart, text));
    }

    @Test
    public void doneInTheHeaderAddsAnItemOnTopOnceAndIgnoresABlankOne() {
        MainActivity main = openScreen(R.id.navigation_shopping_cart);
        add(main, "Milk");
        add(main, "   ");
        add(main, "Eggs");
        add(main, "Milk");
        // The blank entry and the second Milk add nothing, and Eggs, added later, is on top.
        assertEquals(Arrays.asList("Eggs", "Milk"), cart(main));
    }

    @Test
    public void swipingLeftDeletesWithUndoAndSwipingRightTogglesDone() throws Exception {
        MainActivity main = openScreen(R.id.navigation_shopping_cart);
        add(main, "Milk");
        add(main, "Eggs");

        // A left swipe removes Eggs and offers undo on a snackbar.
        swiper(main).onSwiped(holder(main, "Eggs"), ItemTouchHelper.LEFT);
        idleUntil(() -> cart(main).equals(Collections.singletonList("Milk")));
        // The snackbar's undo action puts Eggs back in its old first place.
        main.findViewById(R.id.snackbar_action).performClick();
        idleUntil(() -> cart(main).equals(Arrays.asList("Eggs", "Milk")));

        // A right swipe marks Eggs done, which moves it below Milk, which is not done.
        swiper(main).onSwiped(holder(main, "Eggs"), ItemTouchHelper.RIGHT);
        idleUntil(() -> cart(main).equals(Arrays.asList("Milk", "Eggs")));
        EditText done = (EditText) row(main, R.id.listview_shopping_cart, "Eggs").findViewById(R.id.list_item_cart_edit_text);
        // Done rows are struck through and can no longer be edited.
        assertTrue((done.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertFalse(done.isEnabled());

        // A second right swipe marks Eggs not done again and moves it back above Milk.
        swiper(main).onSwiped(holder(main, "Eggs"), ItemTouchHelper.RIGHT);
        idleUntil(() -> cart(main).equals(Arrays.asList("Eggs", "Milk")));
        EditText undone = (EditText) row(main, R.id.listview_shopping_cart, "Eggs").findViewById(R.id.list_item_cart_edit_text);
        assertEquals(0, undone.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        ColorMatrix colours = new ColorMatrix();
        ImageView image = (ImageView) row(main, R.id.listview_shopping_cart, "Eggs").findViewById(R.id.list_item_cart_image);
        ((ColorMatrixColorFilter) image.getColorFilter()).getColorMatrix(colours);
        // An identity colour matrix means no colour change is left on the image from the done
        // state.
        assertArrayEquals(new ColorMatrix().getArray(), colours.getArray(), 0.001f);
    }

    @Test
    public void aDragReordersAndLeavingTheScreenSavesTheOrder() throws Exception {
        MainActivity main = openScreen(R.id.navigation_shopping_cart);
        add(main, "Milk");
        add(main, "Eggs");
        add(main, "Bread");
        RecyclerView list = (RecyclerView) main.findViewById(R.id.listview_shopping_cart);
        // Moves Bread onto Eggs's place, turning Bread, Eggs, Milk into Eggs, Bread, Milk.
        swiper(main).onMove(list, holder(main, "Bread"), holder(main, "Eggs"));

        ((BottomNavigationView) main.findViewById(R.id.navigation)).findViewById(R.id.navigation_home).performClick();
        // Leaving for Home and coming back reloads the cart from the provider, so the check below
        // proves the order was stored, not just shown.
        settle();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).findViewById(R.id.navigation_shopping_cart).performClick();
        settle();
        assertEquals(Arrays.asList("Eggs", "Bread", "Milk"), cart(main));

        // A swipe after a drag acts on the row dragged there.
        RecyclerView.ViewHolder milk = holder(main, "Milk");
        // Milk moves onto Bread's place, and then the same holder is swiped. Milk itself, not the
        // row now at its old position, must be the one removed.
        swiper(main).onMove((RecyclerView) main.findViewById(R.id.listview_shopping_cart), milk, holder(main, "Bread"));
        swiper(main).onSwiped(milk, ItemTouchHelper.LEFT);
        idleUntil(() -> cart(main).equals(Arrays.asList("Eggs", "Bread")));
    }

    @Test
    public void leavingTheScreenKeepsTheImagesAndAnItemAddedJustBefore() throws Exception {
        ContentValues milk = new ContentValues();
        milk.put(Contract.ShoppingCartEntry.COLUMN_TEXT, "Milk");
        // Milk is stored directly with an image URL on the test server, so the pause below can be
        // checked not to drop or blank it.
        milk.put(Contract.ShoppingCartEntry.COLUMN_IMAGE_URL, server.url() + "milk.png");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Contract.ShoppingCartEntry.CONTENT_URI, milk);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        openScreen(controller.get(), R.id.navigation_shopping_cart);
        assertEquals(Collections.singletonList("Milk"), cart(controller.get()));

        EditText header = (EditText) controller.get().findViewById(R.id.shopping_cart_header_edit_text);
        header.setText("Eggs");
        header.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Polls the provider rather than the list, so the pause happens after the insert but
        // before the list reloads.
        while (count(Contract.ShoppingCartEntry.CONTENT_URI) < 2) {
            Thread.sleep(10); // the insert is done, the list not yet loaded again
        }
        // Pausing runs whatever the cart does on leaving; both rows and Milk's image URL must
        // still be stored afterwards.
        controller.pause();
        assertEquals(2, count(Contract.ShoppingCartEntry.CONTENT_URI));
        Cursor stored = RuntimeEnvironment.getApplication().getContentResolver().query(Contract.ShoppingCartEntry.CONTENT_URI,
                null, "text = ?", new String[]{"Milk"}, null);
        assertTrue(stored.moveToFirst());
        assertEquals(server.url() + "milk.png", stored.getString(stored.getColumnIndex(Contract.ShoppingCartEntry.COLUMN_IMAGE_URL)));
        stored.close();
    }

    @Test
    public void theCartComesBackFromTheBackStackAfterTheActivityIsRecreated() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        openScreen(controller.get(), R.id.navigation_shopping_cart);
        add(controller.get(), "Milk");
        // Puts Favorites over the cart on the back stack, so the cart exists only as back-stack
        // state when the activity is recreated.
        controller.get().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new FavoritesFragment()).addToBackStack(null).commit();
        settle();
        controller.recreate();
        // Popping after recreation rebuilds the cart from saved state, and it must still list
        // Milk.
        controller.get().getSupportFragmentManager().popBackStack();
        settle();
        assertEquals(Collections.singletonList("Milk"), cart(controller.get()));
    }

    @Test
    public void shareSendsTheItemsNotDoneAndClearAllEmptiesTheCartAfterAConfirm() throws Exception {
        MainActivity main = openScreen(R.id.navigation_shopping_cart);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // Share stays hidden while the cart is empty.
        assertFalse(toolbar.getMenu().findItem(R.id.menu_item_share).isVisible());
        add(main, "Milk");
        add(main, "Eggs");
        add(main, "Bread");
        swiper(main).onSwiped(holder(main, "Eggs"), ItemTouchHelper.RIGHT);
        // The done Eggs sinks to the bottom, third of three.
        idleUntil(() -> cart(main).get(2).equals("Eggs"));
        assertTrue(toolbar.getMenu().findItem(R.id.menu_item_share).isVisible());

        toolbar.getMenu().performIdentifierAction(R.id.menu_item_share, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser wraps a send intent whose text lists only the items not done, in list order,
        // one per line with a trailing newline.
        assertEquals("Bread\nMilk\n", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        toolbar.getMenu().performIdentifierAction(R.id.menu_item_clear_all, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the confirmation dialog keeps all three items.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(3, cart(main).size());
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_clear_all, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming empties the list, and clear all is hidden once the cart is empty.
        idleUntil(() -> ((RecyclerView) main.findViewById(R.id.listview_shopping_cart)).getAdapter().getItemCount() == 0);
        assertFalse(toolbar.getMenu().findItem(R.id.menu_item_clear_all).isVisible());
    }
}
