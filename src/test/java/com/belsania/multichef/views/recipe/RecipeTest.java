/*
 * Exercises RecipeActivity: loading a recipe from the server, failure with retry, favouriting with
 * the offline image copy, sharing, the shopping cart and paged comments. open builds the screen
 * from an intent holding a Recipe with only an id, the shape list rows send, and returns once the
 * details panel is visible, so tests that use it, UserTest's included, start from loaded details.
 * Service work is run by hand: the test takes the started service intent from the application
 * shadow and calls onHandleIntent itself. storedFavorite reads the favorites table back through
 * the content resolver to check what was persisted.
 */
package com.belsania.multichef.views.recipe;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belsania.multichef.AppTest;
import com.belsania.multichef.R;
import com.belsania.multichef.advert.Advert;
import com.belsania.multichef.common.Profile;
import com.belsania.multichef.data.Contract;
import com.belsania.multichef.models.Recipe;
import com.belsania.multichef.network.Api;
import com.belsania.multichef.views.user.ProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import recipeserver.RecipeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recipe screen, started the way the lists start it: with the recipe of a list row, which
 * has no image yet.
 */
public class RecipeTest extends AppTest {

    /**
     * Public so other test classes open recipes the same way.
     */
    public static RecipeActivity open(long recipeId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecipeActivity.class);
        // A Recipe built from an id alone carries nothing else, so the screen has to fetch the
        // rest from the server.
        intent.putExtra(RecipeActivity.RECIPE, new Recipe(recipeId));
        RecipeActivity activity = Robolectric.buildActivity(RecipeActivity.class, intent).setup().get();
        // A visible details panel is the sign that the fetch finished and was bound.
        idleUntil(() -> activity.findViewById(R.id.recipe_details).getVisibility() == View.VISIBLE);
        return activity;
    }

    static RecipeFragment fragment(RecipeActivity activity) {
        // findFragmentById returns null when nothing is attached under recipe_fragment, so callers
        // get null rather than an exception in that case.
        return (RecipeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.recipe_fragment);
    }

    /** The recipe as the favorites table holds it. */
    private static Recipe storedFavorite(long id) {
        // The row is selected by _id with the id bound as an argument.
        Cursor favorite = RuntimeEnvironment.getApplication().getContentResolver().query(Contract.FavoriteEntry.CONTENT_URI,
                null, "_id = ?", new String[]{Long.toString(id)}, null);
        // moveToFirst returns false when there is no such row, which turns a missing favourite
        // into an assertion failure instead of a cursor error.
        assertTrue(favorite.moveToFirst());
        // The cursor is closed only after the Recipe has read its row.
        Recipe stored = new Recipe(favorite);
        favorite.close();
        return stored;
    }

    @Test
    public void theRecipeIsTakenFromTheServerAndShownWhole() {
        // The advert spots are cleared first, so the containsAll at 259 proves this screen
        // registered both spots itself.
        Advert.getInstance().getSpots().clear();
        RecipeActivity activity = open(3);
        List<String> shown = texts(activity.findViewById(R.id.recipe_details));
        assertTrue(shown.containsAll(Arrays.asList("25 likes", "2 comments", "2 chicken breasts", "150 g egg noodles",
                "Simmer the chicken in salted water for 30 minutes, then shred it.", "Anna Baker")));
        ViewGroup directions = (ViewGroup) activity.findViewById(R.id.recipe_directions);
        // Four children, with the image at index 2: a direction's image is laid out as its own
        // child between the text rows.
        assertEquals(4, directions.getChildCount());
        assertTrue(directions.getChildAt(2) instanceof ImageView);
        assertEquals("Chicken Noodle Soup", ((android.support.design.widget.CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar)).getTitle());
        assertTrue(Advert.getInstance().getSpots().containsAll(Arrays.asList(
                "com.belsania.multichef.IN_RECIPE", "com.belsania.multichef.BEFORE_RECIPE")));
    }

    @Test
    public void withTheServerDownTheRecipeOffersRetry() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecipeActivity.class);
        // This start uses RECIPE_ID, a long, instead of a RECIPE parcel, which is the other way
        // the screen can be opened.
        intent.putExtra(RecipeActivity.RECIPE_ID, 3L);
        server.stop();
        RecipeActivity activity = Robolectric.buildActivity(RecipeActivity.class, intent).setup().get();
        idleUntil(() -> activity.findViewById(R.id.snackbar_action) != null);
        // On failure the details stay GONE rather than showing a half-filled screen.
        assertEquals(View.GONE, activity.findViewById(R.id.recipe_details).getVisibility());
    }

    @Test
    public void favouritingKeepsTheRecipeAndItsImagesOffline() throws Exception {
        // The storage permission is granted first, so the fab favourites at once instead of asking
        // (compare the test at 310).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecipeActivity activity = open(3);
        activity.findViewById(R.id.fab).performClick();

        // Recipe 3 shows "25 likes" when loaded, so one favourite must bring the server's count to
        // 26.
        assertEquals(26, Api.getVersion2Implementation().getRecipe(3).execute().body().getRecipes().get(0).getFavCount());
        assertTrue(Profile.getInstance().getUser(activity).getAchievements().contains("favoriter"));
        // The favourite starts the image dumper service; Robolectric only records it, so the test
        // builds the service and calls onHandleIntent directly on the test thread.
        Intent dump = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<RecipeImageDumperService> service = Robolectric.buildService(RecipeImageDumperService.class, dump).create();
        service.get().onHandleIntent(dump);

        Recipe stored = storedFavorite(3);
        // The stored image URL is now a local file URI; the file must be non-empty and its folder
        // must be IMAGE_DIR followed by the recipe id, here IMAGE_DIR + 3.
        File image = new File(Uri.parse(stored.getImageUrl()).getPath());
        assertTrue(image.length() > 0);
        assertEquals(image.getParentFile(), new File(RecipeImageDumper.IMAGE_DIR + 3));
        // The image of the direction at index 2 has to be copied too, not just the main image.
        assertTrue(new File(Uri.parse(stored.getDirections().get(2).getImageUrl()).getPath()).length() > 0);
        assertEquals(Arrays.asList("chicken", "comfort food"), stored.getTags());

        // A second fab tap undoes the favourite: the count goes back from 26 to 25 and the
        // favorites table is emptied.
        activity.findViewById(R.id.fab).performClick();
        assertEquals(25, Api.getVersion2Implementation().getRecipe(3).execute().body().getRecipes().get(0).getFavCount());
        assertEquals(0, count(Contract.FavoriteEntry.CONTENT_URI));
    }

    @Test
    public void aFailedImageDownloadKeepsTheRemoteUrls() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(3).findViewById(R.id.fab).performClick();
        // The server goes down after the favourite but before the dump runs, so every image
        // download fails.
        server.stop();
        Intent dump = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(RecipeImageDumperService.class, dump).create().get().onHandleIntent(dump);

        Recipe stored = storedFavorite(3);
        // A failed download leaves the remote http URLs in place instead of writing broken local
        // paths.
        assertTrue(stored.getImageUrl().startsWith("http:"));
        assertTrue(stored.getDirections().get(2).getImageUrl().startsWith("http:"));
    }

    @Test
    public void withoutTheStoragePermissionTheFabAsksForItAndFavouritesOnceGranted() {
        // No permission is granted in this test, so the fab has to ask first.
        RecipeActivity activity = open(1);
        activity.findViewById(R.id.fab).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing is stored while the permission request is pending.
        assertEquals(0, count(Contract.FavoriteEntry.CONTENT_URI));

        // The grant is replayed through the activity's callback with the recorded request code,
        // and the deferred favourite then writes exactly one row.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, count(Contract.FavoriteEntry.CONTENT_URI));
    }

    @Test
    public void shareStartsTheChooserWithTheShareText() {
        RecipeActivity activity = open(1);
        activity.findViewById(R.id.share_action).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share text is blocks split by blank CRLF lines: the title first, a block ending with
        // the package name later, then the "Ingredients" heading.
        assertTrue(text.startsWith("Fluffy Buttermilk Pancakes\r\n\r\n"));
        assertTrue(text.contains("com.belsania.multichef\r\n\r\nIngredients\r\n"));
        assertEquals("Fluffy Buttermilk Pancakes", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void theIngredientsGoIntoTheShoppingCartOnce() {
        RecipeActivity activity = open(3);
        activity.findViewById(R.id.add_to_shoppingcart).performClick();
        // Tapped twice, yet four rows are expected below: the second tap must add no duplicates.
        activity.findViewById(R.id.add_to_shoppingcart).performClick();
        idleUntil(() -> count(Contract.ShoppingCartEntry.CONTENT_URI) == 4);
        // After the count first reaches 4, settle gives a late second insert time to land, so the
        // assertion at 342 would catch it.
        settle();
        assertEquals(4, count(Contract.ShoppingCartEntry.CONTENT_URI));
        assertTrue(Profile.getInstance().getUser(activity).getAchievements().contains("shopper"));
    }


    @Test
    public void commentsLoadAndTheNextPageComesOnScrollingToTheBottom() throws Exception {
        // Logs in through the API directly to get a user token for posting.
        String token = Api.getVersion2Implementation().login("google", "google-token-anna", "Anna", "").execute()
                .body().getUsers().get(0).getUserToken();
        // Two hundred comments on recipe 4, enough to need a second page.
        for (int i = 0; i < 200; i++) {
            Api.getVersion2Implementation().postAComment(4, token, "Comment " + i).execute();
        }
        RecipeActivity activity = open(4);
        ViewGroup comments = (ViewGroup) activity.findViewById(R.id.comments_wrapper);
        // The first page shows 200 children.
        idleUntil(() -> comments.getChildCount() == 200);

        NestedScrollView scroll = (NestedScrollView) activity.findViewById(R.id.nested_scroll_view);
        // Content height minus viewport height is the largest scroll offset; for 5000 px of
        // content in an 800 px view that is 4200, the bottom.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        // Reaching the bottom loads the next page, which here adds exactly one child, and that
        // child at index 200 holds "Comment 199".
        idleUntil(() -> comments.getChildCount() == 201);
        assertTrue(texts(comments.getChildAt(200)).contains("Comment 199"));
    }

    @Test
    public void aFailedCommentsPageIsAskedForAgainOnScrollingToTheBottom() throws Exception {
        // The full recipe is fetched while the server is up, so after it stops only the comments
        // request fails.
        Recipe recipe = Api.getVersion2Implementation().getRecipe(1).execute().body().getRecipes().get(0);
        server.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecipeActivity.class).putExtra(RecipeActivity.RECIPE, recipe);
        RecipeActivity activity = Robolectric.buildActivity(RecipeActivity.class, intent).setup().get();
        settle();
        // After the failed page the progress bar is hidden again as INVISIBLE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.updating_comments_progress_bar).getVisibility());

        server = RecipeServer.start();
        System.setProperty(Api.BASE_URL_PROPERTY, server.url());
        NestedScrollView scroll = (NestedScrollView) activity.findViewById(R.id.nested_scroll_view);
        // With the server back, scrolling to the bottom must ask for the failed page again;
        // nothing else retries it.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        ViewGroup comments = (ViewGroup) activity.findViewById(R.id.comments_wrapper);
        idleUntil(() -> comments.getChildCount() == 3);
    }

    @Test
    public void aTapOnACommenterOpensTheirProfile() {
        RecipeActivity activity = open(1);
        ViewGroup comments = (ViewGroup) activity.findViewById(R.id.comments_wrapper);
        idleUntil(() -> comments.getChildCount() == 3);
        assertTrue(texts(comments.getChildAt(0)).contains("Best pancakes I have ever made!"));
        comments.getChildAt(0).findViewById(R.id.user_name).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        // The comment's author is user 2, passed as a long extra.
        assertEquals(2L, intent.getLongExtra(ProfileActivity.USER_ID, 0));
    }
}
