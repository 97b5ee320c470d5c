/*
 * Drives the home screen, the categories tab, the recipe list screen and the toolbar search under
 * Robolectric against the recipe server held in the inherited server field, checking row texts and
 * the intents each tap starts. Each test builds MainActivity or RecipesActivity, waits on a
 * condition through idleUntil while the asynchronous loads finish, then reads rows by list id with
 * the inherited rows and row helpers. A tap only records an intent on the activity's shadow, so
 * the test builds the next screen itself from that intent. Tests that stop the server expect the
 * retry snackbar, and refresh fires the swipe layout's private listener by reflection.
 */
package com.belsania.multichef.views;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;

import com.belsania.multichef.AppTest;
import com.belsania.multichef.R;
import com.belsania.multichef.data.Contract;
import com.belsania.multichef.models.Recipe;
import com.belsania.multichef.network.Api;
import com.belsania.multichef.views.main.MainActivity;
import com.belsania.multichef.views.recipe.RecipeActivity;
import com.belsania.multichef.views.recipes.RecipesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

import recipeserver.RecipeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home, Categories, the recipe lists and search, from MainActivity against the stubs server.
 */
public class ListsTest extends AppTest {

    @Test
    public void homeShowsTheTwoSectionsAndARecipeRowOpensTheRecipe() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Twelve rows are two section headers, "Recent" and "Popular", plus five recipes under
        // each, so the assertion below also fixes where each header sits: "Recent" at index 0 and
        // "Popular" at index 6.
        idleUntil(() -> rows(main, R.id.listview_recipes).size() == 12);
        assertEquals(Arrays.asList("Recent", "Shakshuka", "Chocolate Lava Cake", "Overnight Oats with Berries",
                "Tomato Basil Soup", "Chicken Noodle Soup", "Popular", "Chocolate Lava Cake", "Chicken Noodle Soup",
                "Apple Crumble", "Fluffy Buttermilk Pancakes", "Overnight Oats with Berries"), rows(main, R.id.listview_recipes));

        // Under Robolectric the click launches nothing; the started intent is read back from the
        // shadow's queue on the next line.
        row(main, R.id.listview_recipes, "Shakshuka").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RecipeActivity.class.getName(), intent.getComponent().getClassName());
        // Only the id is checked, because the row passes the recipe as a list row holds it.
        Recipe recipe = intent.getParcelableExtra(RecipeActivity.RECIPE);
        assertEquals(6, recipe.getId());
    }

    @Test
    public void popularOpensTheListOfTheMostLiked() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The click goes to the header's "more" child; at 95 the "Recent" header row itself is
        // clicked instead.
        row(main, R.id.listview_recipes, "Popular").findViewById(R.id.more).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The ordering column and the row limit the list screen is asked to use.
        assertEquals("fav_count", intent.getStringExtra(RecipesActivity.ORDER_BY));
        assertEquals(50, intent.getIntExtra(RecipesActivity.LIMIT, 0));

        // The list screen is built from the intent captured from main, so it gets exactly the
        // extras a real launch would carry.
        RecipesActivity list = Robolectric.buildActivity(RecipesActivity.class, intent).setup().get();
        assertEquals("Popular", list.getSupportActionBar().getTitle());
        // Five rows come back although the limit is 50, so the limit here is an upper bound, not a
        // count.
        idleUntil(() -> rows(list, R.id.listview_recipes).size() == 5);
        assertEquals(Arrays.asList("Chocolate Lava Cake", "Chicken Noodle Soup", "Apple Crumble",
                "Fluffy Buttermilk Pancakes", "Overnight Oats with Berries"), rows(list, R.id.listview_recipes));
    }

    @Test
    public void refreshReloadsARecipeList() throws Exception {
        // Only ORDER_BY is set: no title, limit or search action.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecipesActivity.class).putExtra(RecipesActivity.ORDER_BY, "fav_count");
        RecipesActivity list = Robolectric.buildActivity(RecipesActivity.class, intent).setup().get();
        idleUntil(() -> rows(list, R.id.listview_recipes).size() == 5);
        // With one like, recipe 6 joins the popular list and sorts last, so a reload must grow it
        // from five rows to six, with "Shakshuka" at index 5.
        Api.getVersion2Implementation().addFavorite("1", 6).execute();

        refresh(list);
        idleUntil(() -> rows(list, R.id.listview_recipes).size() == 6);
        assertEquals("Shakshuka", rows(list, R.id.listview_recipes).get(5));

        // Second half: with the server down, the same refresh has to fail.
        server.stop();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.swipe_refresh_layout);
        // The spinner is forced on first, so the assertion at 89 proves the failure path turns it
        // off rather than that it was never on.
        swipe.setRefreshing(true);
        refresh(list);
        // The snackbar action view appearing is how the test knows the failure was reported.
        idleUntil(() -> list.findViewById(R.id.snackbar_action) != null);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void recentOpensTheListNewestFirst() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        row(main, R.id.listview_recipes, "Recent").performClick();
        RecipesActivity list = Robolectric.buildActivity(RecipesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Recent", list.getSupportActionBar().getTitle());
        // Seven recipes, newest first: "Shakshuka" first and "Fluffy Buttermilk Pancakes" last, at
        // index 6.
        idleUntil(() -> rows(list, R.id.listview_recipes).size() == 7);
        assertEquals("Shakshuka", rows(list, R.id.listview_recipes).get(0));
        assertEquals("Fluffy Buttermilk Pancakes", rows(list, R.id.listview_recipes).get(6));
    }

    @Test
    public void aCategoryOpensItsRecipes() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).findViewById(R.id.navigation_categories).performClick();
        // The categories list exists only after the tab switch, so the null check has to come
        // first or rows would be read from a missing view.
        idleUntil(() -> main.findViewById(R.id.listview_categories) != null && rows(main, R.id.listview_categories).size() == 3);
        assertEquals(Arrays.asList("Breakfast", "Soups", "Desserts"), rows(main, R.id.listview_categories));

        row(main, R.id.listview_categories, "Soups").performClick();
        RecipesActivity list = Robolectric.buildActivity(RecipesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The list screen opened from a category takes the category name as its title.
        assertEquals("Soups", list.getSupportActionBar().getTitle());
        idleUntil(() -> rows(list, R.id.listview_recipes).size() == 2);
        assertEquals(Arrays.asList("Tomato Basil Soup", "Chicken Noodle Soup"), rows(list, R.id.listview_recipes));

        row(list, R.id.listview_recipes, "Chicken Noodle Soup").performClick();
        Recipe recipe = shadowOf(list).getNextStartedActivity().getParcelableExtra(RecipeActivity.RECIPE);
        // Chicken Noodle Soup is recipe 3, the id RecipeTest opens for its fuller checks.
        assertEquals(3, recipe.getId());
    }

    @Test
    public void theToolbarSearchListsTheMatchingRecipes() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        SearchView search = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // Passing true submits the query, which is what makes MainActivity start the ACTION_SEARCH
        // intent checked next.
        search.setQuery("noodle soup", true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());

        RecipesActivity list = Robolectric.buildActivity(RecipesActivity.class, intent).setup().get();
        assertEquals("noodle soup", list.getSupportActionBar().getTitle());
        // There is no wait here, so the search results have to be in place as soon as setup
        // returns.
        assertEquals(Arrays.asList("Chicken Noodle Soup"), rows(list, R.id.listview_recipes));
    }

    @Test
    public void pullToRefreshReloadsHome() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        idleUntil(() -> rows(main, R.id.listview_recipes).size() == 12);
        // Eight likes on recipe 2 are meant to push it into the Popular section on the next load.
        for (int like = 0; like < 8; like++) {
            Api.getVersion2Implementation().addFavorite("1", 2).execute();
        }

        refresh(main);
        // lastIndexOf is used because "Tomato Basil Soup" already sits at index 4 under Recent;
        // only a second occurrence past the "Popular" header at index 6 shows the reload took
        // effect.
        idleUntil(() -> rows(main, R.id.listview_recipes).lastIndexOf("Tomato Basil Soup") > 6);
        // After a successful reload the spinner must be cleared too.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void aFailedCallOffersRetry() throws Exception {
        // The server is stopped before the activity exists, so the very first home load fails.
        server.stop();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        idleUntil(() -> main.findViewById(R.id.snackbar_action) != null);
        // The error is found by searching every text under the content root for the
        // connection_error string.
        assertTrue(texts(main.findViewById(android.R.id.content)).contains(main.getString(R.string.connection_error)));

        // The retry must reach the new server, so the property Api reads for its base URL is
        // pointed at the new server's url before the click.
        server = RecipeServer.start();
        System.setProperty(Api.BASE_URL_PROPERTY, server.url());
        main.findViewById(R.id.snackbar_action).performClick();
        idleUntil(() -> rows(main, R.id.listview_recipes).size() == 12);
    }

    @Test
    public void aRecipeRowWithoutAnImageShowsThePlaceholder() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        idleUntil(() -> rows(main, R.id.listview_recipes).size() == 12);
        // A 13th home row is written straight into the provider with an empty small image URL and
        // position 13, after the twelve loaded rows.
        ContentValues toast = new ContentValues();
        toast.put(Contract.HomeEntry.COLUMN_NAME, "Plain Toast");
        toast.put(Contract.HomeEntry.COLUMN_SMALL_IMAGE_URL, "");
        toast.put(Contract.HomeEntry.COLUMN_POSITION, 13);
        main.getContentResolver().insert(Contract.HomeEntry.CONTENT_URI, toast);
        // The screen must pick up the provider change by itself; nothing else triggers a reload
        // here.
        idleUntil(() -> rows(main, R.id.listview_recipes).size() == 13);

        ImageView image = reboundImage(main, R.id.listview_recipes, "Shakshuka", 12);
        // getCreatedFromResId names the resource the drawable came from, so this proves the
        // placeholder resource was used and not merely some drawable.
        assertEquals(R.drawable.placeholder, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /** Pulls to refresh: what the layout does at the end of the gesture. */
    static void refresh(Activity activity) throws Exception {
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read; this depends on that field name in the support library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // Without this the get on the private field throws IllegalAccessException.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_refresh_layout))).onRefresh();
    }
}
