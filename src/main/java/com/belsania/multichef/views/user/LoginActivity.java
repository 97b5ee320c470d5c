/*
 * Two sign-in paths lead into one server login. Google's chooser is started for a result and comes
 * back through onActivityResult under RC_GOOGLE_SIGN_IN. Facebook's results reach the registered
 * FacebookCallback only because onActivityResult passes every other request code to
 * callbackManager. Both paths call login with the provider name, a token, a display name and a
 * picture. login posts these asynchronously and copies the first returned user into the Profile
 * singleton before finishing.
 */
package com.belsania.multichef.views.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.belsania.multichef.R;
import com.belsania.multichef.common.Analyst;
import com.belsania.multichef.common.Profile;
import com.belsania.multichef.models.Achievement;
import com.belsania.multichef.models.LoginMethods;
import com.belsania.multichef.models.User;
import com.belsania.multichef.models.Users;
import com.belsania.multichef.network.Api;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signs in with Google or Facebook, then with the server; the user is saved and RESULT_OK
 * returned. A cancelled or failed sign-in keeps the screen open with a message.
 */
public class LoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Marks the Google sign-in result in onActivityResult; every other request code is treated as
     * Facebook's.
     */
    private static final int RC_GOOGLE_SIGN_IN = 1;

    /**
     * enableAutoManage ties the client's connection to this activity's lifecycle, and a connection
     * failure is reported through onConnectionFailed.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Facebook results arrive here only when onActivityResult forwards them; without that
     * forwarding the FacebookCallback below never runs.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized before LoginManager is registered or used further down.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_login);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The name and the picture come from the current Facebook profile, and the picture
                // is asked for at 200 by 200 pixels.
                com.facebook.Profile facebookProfile = com.facebook.Profile.getCurrentProfile();
                Uri picture = facebookProfile.getProfilePictureUri(200, 200);
                // For Facebook, the access token string is what the server receives as the token.
                login(LoginMethods.FACEBOOK, loginResult.getAccessToken().getToken(), facebookProfile.getName(), picture);
            }

            @Override
            public void onCancel() {
                // A cancellation is handled like an error: the screen stays open with the failure
                // toast.
                showLoginFailed();
            }

            @Override
            public void onError(FacebookException error) {
                showLoginFailed();
            }
        });

        findViewById(R.id.google_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chooser's outcome returns to onActivityResult with RC_GOOGLE_SIGN_IN.
                startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), RC_GOOGLE_SIGN_IN);
            }
        });

        findViewById(R.id.facebook_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the public_profile read permission is requested, and the outcome reaches
                // the FacebookCallback registered above through callbackManager.
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Collections.singletonList("public_profile"));
            }
        });

        Analyst.getInstance(getApplicationContext()).trackScreenView("login");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_GOOGLE_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                // For Google, the account id rather than an access token is sent to the server as
                // the token.
                login(LoginMethods.GOOGLE, account.getId(), account.getDisplayName(), account.getPhotoUrl());
            } else {
                showLoginFailed();
            }
        } else {
            // Any request code other than the Google one is assumed to be Facebook's and is
            // forwarded.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A Play services connection failure is shown as a failed login.
        showLoginFailed();
    }

    /**
     * Signs in with the server and saves the user it answers with.
     */
    private void login(final String method, String token, String name, Uri avatar) {
        // The call is asynchronous, and a missing avatar is sent as an empty string instead of
        // null. Retrofit on Android delivers these callbacks on the main thread, so they can touch
        // the activity.
        Api.getVersion2Implementation()
                .login(method, token, name, avatar == null ? "" : avatar.toString())
                .enqueue(new Callback<Users>() {
                    @Override
                    public void onResponse(Call<Users> call, Response<Users> response) {
                        // Retrofit gives a null body for an unsuccessful response. That case and
                        // an empty user list both count as a failed login; otherwise only the
                        // first user is used.
                        if (response.body() == null || response.body().getUsers().isEmpty()) {
                            showLoginFailed();
                            return;
                        }
                        User answer = response.body().getUsers().get(0);
                        Profile profile = Profile.getInstance();
                        // Copies the server's id, name, avatar, token and achievements onto the
                        // stored user and records the provider name as its type.
                        profile.getUser(getApplicationContext())
                                .setId(answer.getId())
                                .setName(answer.getName())
                                .setAvatar(answer.getAvatar())
                                .setType(method)
                                .setUserToken(answer.getUserToken())
                                .setAchievements(answer.getAchievements());
                        // The user is saved before the achievement is unlocked and before
                        // RESULT_OK is set and the activity finishes.
                        profile.saveUserData(getApplicationContext());
                        profile.achievementUnlocked(getApplicationContext(), Achievement.REGISTERED);
                        Analyst.getInstance(getApplicationContext()).trackAction("login/" + method);
                        // Only this path sets a result; every failure leaves the activity open
                        // without one.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure(Call<Users> call, Throwable t) {
                        showLoginFailed();
                    }
                });
    }

    private void showLoginFailed() {
        // The screen stays open, so the user can try either button again.
        Toast.makeText(this, R.string.login_failed, Toast.LENGTH_LONG).show();
    }
}
