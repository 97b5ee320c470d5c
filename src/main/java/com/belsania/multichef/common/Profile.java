package com.belsania.multichef.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.belsania.multichef.R;
import com.belsania.multichef.models.Achievement;
import com.belsania.multichef.models.Achievements;
import com.belsania.multichef.models.User;
import com.belsania.multichef.network.Api;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The app's user, kept in SharedPreferences.
 */
public class Profile {
    private static final String PREFERENCES = "com.belsania.multichef.PROFILE";
    private static final String USER_DATA = "user";

    private static Profile instance;
    private User user;

    private Profile() {
    }

    public static synchronized Profile getInstance() {
        if (instance == null) {
            instance = new Profile();
        }
        return instance;
    }

    /**
     * Read from the preferences on the first call; User's defaults when nothing is saved.
     */
    public User getUser(Context context) {
        if (user == null) {
            String userData = getPreferences(context).getString(USER_DATA, null);
            user = userData == null ? new User() : new Gson().fromJson(userData, User.class);
            if (user.getAchievements() == null) {
                user.setAchievements(new ArrayList<String>());
            }
        }
        return user;
    }

    public void saveUserData(Context context) {
        getPreferences(context).edit().putString(USER_DATA, new Gson().toJson(getUser(context))).apply();
    }

    /**
     * A user is signed in when the token is not the default one.
     */
    public boolean isAuthorized() {
        return user != null && !user.getUserToken().equals(User.DEFAULT_USER_TOKEN);
    }

    /**
     * Adds the achievement once and saves it; a signed-in user's is sent to the server too.
     * False when the user had it already.
     */
    public boolean addAchievement(Context context, String achievementCode) {
        User user = getUser(context);
        if (user.getAchievements().contains(achievementCode)) {
            return false;
        }
        user.addAchievement(achievementCode);
        saveUserData(context);
        if (isAuthorized()) {
            Api.getVersion2Implementation().addAchievement(user.getUserToken(), achievementCode)
                    .enqueue(new EmptyRetrofitCallback<Void>());
        }
        return true;
    }

    /**
     * Unlocks an achievement the user hasn't got yet, with a message naming it.
     */
    public void achievementUnlocked(Context context, String achievementCode) {
        if (!addAchievement(context, achievementCode)) {
            return;
        }
        Achievement achievement = Achievements.getInstance(context).getAchievement(achievementCode);
        Toast.makeText(context, context.getString(R.string.achievement_unlocked, achievement.getName()), Toast.LENGTH_LONG).show();
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
