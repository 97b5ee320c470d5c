/*
 * Covers sign-in through LoginActivity with Google and Facebook, posting a comment, the own and
 * other users' profiles, sign-out and achievements, checking both the local Profile singleton and
 * what the server stores. signInWithGoogle answers the sign-in activity the button starts for a
 * result with account extras and returns once LoginActivity finishes; signIn does this with a
 * fixed account. onTheServer reads a user's achievements back through the API, and lit and
 * achievement read the achievements RecyclerView one row at a time. Profile.getInstance holds the
 * signed-in user, so in each test the sign-in has to come before the screens that read it.
 */
package com.belsania.multichef.views.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.belsania.multichef.AppTest;
import com.belsania.multichef.R;
import com.belsania.multichef.common.Profile;
import com.belsania.multichef.models.User;
import com.belsania.multichef.network.Api;
import com.belsania.multichef.views.main.MainActivity;
import com.belsania.multichef.views.recipe.RecipeActivity;
import com.belsania.multichef.views.recipe.RecipeTest;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in, posting a comment, the profiles and the achievements, against the stubs server.
 */
public class UserTest extends AppTest {

    /** Signs in on LoginActivity with Google, playing Google's screen with an account. */
    static LoginActivity signInWithGoogle(Intent start, String accountId, String name) {
        // start may be the intent another screen sent for a result, or an empty one.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        login.findViewById(R.id.google_sign_in_button).performClick();
        // The Google button starts an activity for a result; the test answers it itself instead of
        // showing a real sign-in screen.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.getAction());
        // An OK result with the account id, display name and a photo URL made from the id.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ID, accountId)
                .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, name)
                .putExtra(GoogleSignInApi.EXTRA_PHOTO_URL, "https://example.com/" + accountId + ".png"));
        // LoginActivity finishing marks the end of the sign-in.
        idleUntil(login::isFinishing);
        return login;
    }

    static void signIn() {
        signInWithGoogle(new Intent(), "google-token-chloe", "Chloe");
    }

    /** The achievements the server holds for the user. */
    private static List<String> onTheServer(User user) {
        try {
            // Checked exceptions are wrapped in AssertionError so callers, including idleUntil
            // conditions, need not declare them.
            return Api.getVersion2Implementation().getUser(user.getId()).execute().body().getUsers().get(0).getAchievements();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aGoogleSignInFromTheRecipeShowsTheCommentForm() throws Exception {
        RecipeActivity recipe = RecipeTest.open(1);
        // While signed out the comment field is hidden.
        assertEquals(View.GONE, recipe.findViewById(R.id.comment_text).getVisibility());
        recipe.findViewById(R.id.login_to_send_comments).performClick();
        Intent start = shadowOf(recipe).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), start.getComponent().getClassName());

        LoginActivity login = signInWithGoogle(start, "g-42", "Dana");
        // The login screen reports RESULT_OK to the screen that started it.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        User user = Profile.getInstance().getUser(login);
        assertEquals("Dana", user.getName());
        assertEquals("google", user.getType());
        // The first sign-in earns "registered", which is announced with a toast.
        assertEquals("Achievement unlocked: Registered", ShadowToast.getTextOfLatestToast());
        // The server copy of the achievement arrives asynchronously, so it is waited for rather
        // than asserted at once.
        idleUntil(() -> onTheServer(user).contains("registered"));

        // Handing the login result to the recipe screen swaps the sign-in prompt for the comment
        // form.
        shadowOf(recipe).receiveResult(start, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, recipe.findViewById(R.id.comment_text).getVisibility());
        assertEquals(View.GONE, recipe.findViewById(R.id.login_to_send_comments).getVisibility());
    }

    @Test
    public void aFacebookSignInLogsIntoTheServerAndACancelledOneStaysWithAMessage() {
        LoginActivity cancelled = Robolectric.setupActivity(LoginActivity.class);
        cancelled.findViewById(R.id.facebook_login_button).performClick();
        // A cancelled Facebook result keeps LoginActivity open and shows the login_failed message.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(cancelled.isFinishing());
        assertEquals(cancelled.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());

        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.facebook_login_button).performClick();
        Intent screen = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.ACTION_LOGIN, screen.getAction());
        shadowOf(login).receiveResult(screen, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_TOKEN, "facebook-token-ben")
                .putExtra(LoginManager.EXTRA_NAME, "Ben"));
        idleUntil(login::isFinishing);
        User user = Profile.getInstance().getUser(login);
        // The server answers this Facebook account with user id "2".
        assertEquals("2", user.getId());
        assertEquals("facebook", user.getType());
        assertTrue(Profile.getInstance().isAuthorized());
    }

    @Test
    public void aPostedCommentShowsAtOnceAndComesBackFromTheServer() {
        signIn();
        RecipeActivity recipe = RecipeTest.open(5);
        EditText text = (EditText) recipe.findViewById(R.id.comment_text);
        text.setText("Lovely with honey");
        // settle lets the text change be handled before the send button is tapped.
        settle();
        recipe.findViewById(R.id.send_a_comment).performClick();
        // The comment shows at once, stamped "0 minutes ago", and the field is cleared.
        assertTrue(texts(recipe.findViewById(R.id.comments_wrapper)).containsAll(Arrays.asList("Lovely with honey", "0 minutes ago")));
        assertEquals("", text.getText().toString());
        assertTrue(Profile.getInstance().getUser(recipe).getAchievements().contains("commentator"));
        String token = Profile.getInstance().getUser(recipe).getUserToken();
        // Every captured log message is searched for the user token; the message itself is the
        // failure text.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains(token));
        }

        // A second screen loads comments from the server, where the posted comment must come back
        // with the poster's full name.
        RecipeActivity again = RecipeTest.open(5);
        idleUntil(() -> texts(again.findViewById(R.id.comments_wrapper)).contains("Lovely with honey"));
        assertTrue(texts(again.findViewById(R.id.comments_wrapper)).contains("Chloe Diaz"));
    }

    @Test
    public void theProfileActionOpensLoginUntilSignedInThenTheOwnProfile() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_profile, 0);
        // While signed out, the profile action opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        signIn();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_profile, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        assertEquals("Chloe Diaz", ((CollapsingToolbarLayout) profile.findViewById(R.id.collapsing_toolbar)).getTitle());
        // Only the first of the five achievements is lit after signing in.
        assertEquals(Arrays.asList(true, false, false, false, false), lit(profile));
        // Both buttons show below the expanded header, on the screen.
        assertTrue(profile.findViewById(R.id.settings).getGlobalVisibleRect(new Rect()));
        assertTrue(profile.findViewById(R.id.sign_out_button).getGlobalVisibleRect(new Rect()));
    }

    private static List<Boolean> lit(ProfileActivity profile) {
        // Five entries, one per achievement row.
        Boolean[] lit = new Boolean[5];
        for (int i = 0; i < 5; i++) {
            lit[i] = achievement(profile, i).findViewById(R.id.list_item_achievement_name).isEnabled();
        }
        return Arrays.asList(lit);
    }

    private static View achievement(ProfileActivity profile, int position) {
        RecyclerView list = (RecyclerView) profile.findViewById(R.id.listview_achievements);
        // RecyclerView binds holders only for rows near the viewport, so it scrolls first and
        // waits until the holder exists.
        list.scrollToPosition(position);
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void raterOpensTheStorePageAndIsEarned() {
        signIn();
        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        // Position 4 is the rater achievement.
        achievement(profile, 4).performClick();
        assertEquals("market://details?id=com.belsania.multichef", shadowOf(profile).getNextStartedActivity().getDataString());
        assertTrue(Profile.getInstance().getUser(profile).getAchievements().contains("rater"));
    }

    @Test
    public void signOutResetsTheUserAndForgetsTheAccount() {
        signInWithGoogle(new Intent(), "google-token-anna", "Anna");
        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        profile.findViewById(R.id.sign_out_button).performClick();
        // Sign-out finishes the profile with RESULT_OK, clears the authorization and the Google
        // account, and leaves the user type empty.
        assertTrue(profile.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertFalse(Profile.getInstance().isAuthorized());
        assertNull(Auth.GoogleSignInApi.getSignedInAccount());
        assertEquals("", Profile.getInstance().getUser(profile).getType());

        // The next account holds only what it earned, not the previous account's achievements.
        User user = Profile.getInstance().getUser(signInWithGoogle(new Intent(), "g-new", "Eve"));
        // Exactly "registered": none of the signed-out account's achievements carry over.
        assertEquals(Arrays.asList("registered"), user.getAchievements());
        assertEquals("Achievement unlocked: Registered", ShadowToast.getTextOfLatestToast());
        // The test waits for a non-empty list before comparing, so an empty server list seen
        // before the sync cannot end the wait.
        idleUntil(() -> !onTheServer(user).isEmpty());
        assertEquals(Arrays.asList("registered"), onTheServer(user));
    }

    @Test
    public void anotherUsersProfileComesFromTheServerAndAnUnknownIdClosesTheScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra(ProfileActivity.USER_ID, 2L);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        idleUntil(() -> "Ben Carter".equals(((CollapsingToolbarLayout) profile.findViewById(R.id.collapsing_toolbar)).getTitle()));
        assertEquals(Arrays.asList(true, false, false, false, false), lit(profile));
        assertEquals(View.GONE, profile.findViewById(R.id.sign_out_button).getVisibility());

        // The same intent is reused with id 99, which the server does not know, so that screen
        // closes itself.
        intent.putExtra(ProfileActivity.USER_ID, 99L);
        ProfileActivity unknown = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        idleUntil(unknown::isFinishing);
    }

    @Test
    public void anAchievementIsUnlockedOnceWithAMessageAndSaved() throws Exception {
        RecipeActivity recipe = RecipeTest.open(3);
        recipe.findViewById(R.id.add_to_shoppingcart).performClick();
        recipe.findViewById(R.id.add_to_shoppingcart).performClick();
        // Two taps show a single toast: the achievement unlocks only once.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Achievement unlocked: Shopper", ShadowToast.getTextOfLatestToast());

        // Once the Profile singleton's instance field is forgotten, getInstance must build a new
        // one, so "shopper" has to come from saved state.
        forget(Profile.class, "instance");
        assertEquals(Arrays.asList("shopper"), Profile.getInstance().getUser(recipe).getAchievements());
    }
}
