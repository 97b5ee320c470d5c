package com.belsania.multichef.views.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.belsania.multichef.R;
import com.belsania.multichef.common.Analyst;
import com.belsania.multichef.views.subscription.SubscriptionActivity;

@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment {

    /**
     * The same key is compared in the change listener and read in triggerFCMSubscriptions.
     */
    public final static String ALLOW_NOTIFICATIONS_KEY = "notifications";

    /**
     * SharedPreferences holds its listeners weakly, so this field keeps the listener alive.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        // Subscription intent
        Preference subscriptionPreference = findPreference("subscription");
        // Tapping the subscription preference opens SubscriptionActivity with no further handling
        // here.
        subscriptionPreference.setIntent(new Intent(getActivity(), SubscriptionActivity.class));


        registerOnChangeListener();


        // Track a screen view
        Analyst.getInstance(getActivity().getApplicationContext()).trackScreenView("settings");
    }

    private void registerOnChangeListener() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the notifications preference changes the topic subscription. Other keys are
                // ignored.
                if (key.equals(ALLOW_NOTIFICATIONS_KEY)) {
                    triggerFCMSubscriptions();
                }
            }
        };

        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onDestroy() {
        // A closed screen's listener would outlive its activity and fire for the next one.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(listener);
        super.onDestroy();
    }

    private void triggerFCMSubscriptions() {

        // The topic subscription and the analytics call run on a separate thread, off the main
        // thread. The context is taken now, as the screen may be gone when the thread runs.
        final Context context = getActivity().getApplicationContext();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(
                        context);

                // A missing value counts as enabled, so a fresh install subscribes.
                if (sharedPrefs.getBoolean(ALLOW_NOTIFICATIONS_KEY, true)) {
                    FirebaseMessaging.getInstance().subscribeToTopic("new_recipes_ru");
                    Analyst.getInstance(context).trackAction("settings/notifications/on");
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("new_recipes_ru");
                    Analyst.getInstance(context).trackAction("settings/notifications/off");
                }
            }
        });

        thread.start();

    }
}
