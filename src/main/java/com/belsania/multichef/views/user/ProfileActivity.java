/*
 * Shows a user profile with name, avatar and achievements, either for the signed-in user or for
 * another user given by id. onCreate first restores any user saved in the instance state, then
 * branches on the USER_ID extra. With the extra, a restored user is shown directly or one is
 * fetched by id through the API. Without it, the local Profile user is shown along with sign-out
 * and settings buttons. renderUserProfile reads everything from the user field, and
 * onSaveInstanceState keeps that field so that recreation can skip the fetch.
 */
package com.belsania.multichef.views.user;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.belsania.multichef.R;
import com.belsania.multichef.common.Analyst;
import com.belsania.multichef.common.Profile;
import com.belsania.multichef.models.Achievement;
import com.belsania.multichef.models.Achievements;
import com.belsania.multichef.models.LoginMethods;
import com.belsania.multichef.models.User;
import com.belsania.multichef.models.Users;
import com.belsania.multichef.network.Api;
import com.belsania.multichef.views.settings.SettingsActivity;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Intent extra holding the long id of the user to show; its presence alone selects the
     * other-user path.
     */
    public static final String USER_ID = "com.belsania.multichef.views.user.USER_ID";
    /**
     * Bundle key under which the shown user is saved across recreation.
     */
    public static final String USER_DATA = "com.belsania.multichef.views.user.USER_DATA";
    private Profile profile;
    private User user;
    private GoogleApiClient googleApiClient;
    private ProgressBar progressBar;
    private CollapsingToolbarLayout collapsingToolbar;
    private CircleImageView avatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised before the layout and before the sign-out handler can call LoginManager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();

        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        avatar = (CircleImageView) findViewById(R.id.avatar);
        profile = Profile.getInstance();

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();

        // enableAutoManage ties the client's connection to this activity's lifecycle and routes
        // connection failures to onConnectionFailed, which ignores them. The client is used only
        // for Google sign-out.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Must run before the intent check so that a recreated activity reuses the saved user
        // instead of fetching it again.
        restoreSavedInstanceState(savedInstanceState);

        Intent intent = getIntent();

        if (intent.hasExtra(USER_ID)) {
            if (user != null)
                renderUserProfile();
            else {
                // hasExtra has already confirmed the key, so the 0 default applies only if the
                // extra is not stored as a long.
                long userId = intent.getLongExtra(USER_ID, 0);
                renderUserProfileById(userId);
            }
        } else {
            // Own profile: any user restored from saved state is replaced by the current local
            // user.
            user = profile.getUser(getApplicationContext());
            renderUserProfile();
            setupSignOutButton();
            setupSettingsButton();

            Analyst.getInstance(getApplicationContext()).trackScreenView("profile/" + user.getUserToken());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}

    private void renderUserProfileById(Long userId) {
        Api.getVersion2Implementation()
                .getUser(userId.toString())
                .enqueue(new Callback<Users>() {
                    @Override
                    public void onResponse(Call<Users> call, Response<Users> response) {
                        // Only the first user in the response is shown. A missing body or an empty
                        // list closes the screen, and so does a network failure below.
                        if (response.body() != null && response.body().getUsers().size() > 0) {
                            user = response.body().getUsers().get(0);
                            renderUserProfile();
                        }
                        else
                            finish();
                    }

                    @Override
                    public void onFailure(Call<Users> call, Throwable t) {
                        finish();
                    }
                });
    }

    private void renderUserProfile() {
        progressBar.setVisibility(View.VISIBLE);
        // Reads user without a null check, so every caller sets it first.
        collapsingToolbar.setTitle(user.getName());
        collapsingToolbar.setExpandedTitleColor(getResources().getColor(android.R.color.white));
        collapsingToolbar.setCollapsedTitleTextColor(getResources().getColor(R.color.text));

        // Picasso loads the avatar asynchronously and shows default_avatar if the load fails.
        Picasso.with(getBaseContext())
                .load(user.getAvatar())
                .error(R.drawable.default_avatar)
                .into(avatar);

        AchievementAdapter achievementsAdapter = new AchievementAdapter(getApplicationContext(), user.getAchievements());
        achievementsAdapter.setOnItemClickListener(new AchievementAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Looks up the tapped achievement by its position in the list returned by
                // Achievements.
                Achievement achievement = Achievements
                        .getInstance(getApplicationContext())
                        .getAchievements()
                        .get(position);

                // Only the rater achievement reacts to taps: it opens the store listing and
                // records the achievement through Profile.
                if (achievement.getCode().equals(Achievement.RATER)) {
                    openAppInMarket();
                    profile.addAchievement(getApplicationContext(), Achievement.RATER);
                }
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.listview_achievements);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(achievementsAdapter);

        progressBar.setVisibility(View.INVISIBLE);
        collapsingToolbar.setVisibility(View.VISIBLE);
        avatar.setVisibility(View.VISIBLE);
    }

    private void openAppInMarket() {
        String appPackageName = getPackageName();

        try {
            // Tries the Play Store scheme first, then the Samsung store scheme, then the web store
            // page; each later attempt runs only when no activity handles the previous URI.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException exception) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + appPackageName)));
            } catch (ActivityNotFoundException samsungAppsException) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    private void setupSignOutButton() {
        TextView signOutTextView = (TextView) findViewById(R.id.sign_out_button);

        if (signOutTextView != null) {
            signOutTextView.setVisibility(View.VISIBLE);
            signOutTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The token and login type are captured before the fields are cleared, so the
                    // logout event below can still report them.
                    String userToken = user.getUserToken();
                    String loginMethod = user.getType();

                    // Signs out of the provider that was used; other login types skip this step.
                    if (user.getType().equals(LoginMethods.GOOGLE))
                        Auth.GoogleSignInApi.signOut(googleApiClient);
                    else if (user.getType().equals(LoginMethods.FACEBOOK))
                        LoginManager.getInstance().logOut();

                    // Resets this user object to the logged-out state with chained setters;
                    // saveUserData then persists the Profile's data.
                    user.setName(User.EMPTY).setAvatar(User.EMPTY).setType(User.EMPTY).setUserToken(User.DEFAULT_USER_TOKEN);

                    profile.saveUserData(getApplicationContext());
                    // RESULT_OK lets the activity that launched this screen learn that the user
                    // signed out.
                    setResult(RESULT_OK);

                    Analyst.getInstance(getApplicationContext()).trackScreenView("logout/" + loginMethod + "/" + userToken);
                    finish();
                }
            });
        }
    }

    public void setupSettingsButton() {
        TextView settingsTextView = (TextView) findViewById(R.id.settings);

        if (settingsTextView != null) {
            settingsTextView.setVisibility(View.VISIBLE);
            settingsTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        // Only a bundle carrying USER_DATA restores a user; otherwise user stays as it was, which
        // is null on first creation.
        if (savedInstanceState != null && savedInstanceState.containsKey(USER_DATA)) {
            user = savedInstanceState.getParcelable(USER_DATA);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Skipped while a fetch by id is still pending, so a recreation at that point fetches the
        // user again.
        if (user != null)
            outState.putParcelable(USER_DATA, user);
    }
}
