/*
 * Builds one shared registry of the five achievements, keyed by code and kept in a fixed order.
 * The first call to getInstance resolves every name and description from that call's Context and
 * creates every entry disabled. Later calls return the same registry and ignore the context they
 * pass. Callers read entries either as a list copy or one at a time by code.
 */
package com.belsania.multichef.models;

import android.content.Context;

import com.belsania.multichef.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Achievements {

    private static Achievements instance = null;
    /**
     * LinkedHashMap keeps insertion order, so listings come out as registered, commentator,
     * favoriter, shopper, rater.
     */
    private LinkedHashMap<String, Achievement> achievements = new LinkedHashMap<>();


    private Achievements(Context context) {
        achievements.put(Achievement.REGISTERED, new Achievement(Achievement.REGISTERED, context.getString(R.string.achievement_registered_name), context.getString(R.string.achievement_registered_description), R.drawable.ic_person_white_48dp, false));
        achievements.put(Achievement.COMMENTATOR, new Achievement(Achievement.COMMENTATOR, context.getString(R.string.achievement_commentator_name), context.getString(R.string.achievement_commentator_description), R.drawable.ic_message_white_48dp, false));
        achievements.put(Achievement.FAVORITER, new Achievement(Achievement.FAVORITER, context.getString(R.string.achievement_favoriter_name), context.getString(R.string.achievement_favoriter_description), R.drawable.ic_favorite_white_48dp, false));
        achievements.put(Achievement.SHOPPER, new Achievement(Achievement.SHOPPER, context.getString(R.string.achievement_shopper_name), context.getString(R.string.achievement_shopper_description), R.drawable.ic_shopping_cart_white_48dp, false));
        achievements.put(Achievement.RATER, new Achievement(Achievement.RATER, context.getString(R.string.achievement_rater_name), context.getString(R.string.achievement_rater_description), R.drawable.ic_star_white_48dp, false));
    }


    public static Achievements getInstance(Context context) {
        if(instance == null) {
            instance = new Achievements(context);
        }

        return instance;
    }


    public List<Achievement> getAchievements() {
        // The list is new, but the Achievement objects are shared, so setEnabled on one changes it
        // for every later caller.
        return new ArrayList<>(achievements.values());
    }


    public Achievement getAchievement(String achievementCode) {
        // Returns null for a code that is not one of the five constants.
        return achievements.get(achievementCode);
    }
}
