/*
 * Drives SettingsActivity reached from the own profile: the first preference toggles a push topic
 * subscription, the second opens SubscriptionActivity, which lists the subscriptions and starts a
 * purchase through an IntentSender. Subscription's ordering by price is also checked directly on
 * plain objects. openSettings and clickPreference are the shared steps, and preferences are
 * addressed by their position in the android.R.id.list ListView.
 */
package com.belsania.multichef.views.settings;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.belsania.multichef.AppTest;
import com.belsania.multichef.R;
import com.belsania.multichef.models.Subscription;
import com.belsania.multichef.views.subscription.SubscriptionActivity;
import com.belsania.multichef.views.user.ProfileActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings from the own profile, the push topic and the subscriptions (stand-ins of the push and
 * billing services).
 */
public class SettingsTest extends AppTest {

    private static SettingsActivity openSettings() {
        // Built without extras, ProfileActivity shows the own profile, which carries the settings
        // button.
        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        profile.findViewById(R.id.settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        // settle lets the preference list lay out before clickPreference reads its children.
        settle();
        assertEquals("Settings", settings.getSupportActionBar().getTitle());
        return settings;
    }

    private static void clickPreference(SettingsActivity settings, int position) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // getChildAt takes an index among the visible children, which matches the adapter position
        // only while the list is scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void theNotificationsSwitchUnsubscribesAndSubscribesTheTopic() {
        // Another SettingsActivity is created and destroyed before the one under test, so the
        // toggling below runs with an earlier instance already gone.
        ActivityController<SettingsActivity> closed = Robolectric.buildActivity(SettingsActivity.class).setup().destroy();
        SettingsActivity settings = openSettings();
        // Three clicks in turn: off, on with the topic present, then off again with the topic
        // gone.
        clickPreference(settings, 0);
        settle();
        System.gc(); // the switch keeps working after a garbage collection
        clickPreference(settings, 0);
        idleUntil(() -> FirebaseMessaging.getInstance().getTopics().contains("new_recipes_ru"));
        clickPreference(settings, 0);
        idleUntil(() -> !FirebaseMessaging.getInstance().getTopics().contains("new_recipes_ru"));
        assertTrue(closed.get().isDestroyed());
    }

    @Test
    public void subscriptionsAreListedCheapestFirstAndATapStartsThePurchaseFlow() {
        SettingsActivity settings = openSettings();
        // Position 1 is the subscriptions preference.
        clickPreference(settings, 1);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), intent.getComponent().getClassName());

        SubscriptionActivity subscriptions = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
        assertEquals("Subscriptions", subscriptions.getSupportActionBar().getTitle());
        ListView list = (ListView) subscriptions.findViewById(R.id.subscriptions_list);
        // The adapter is set only once the asynchronous query returns, so it is checked before the
        // children are counted.
        idleUntil(() -> list.getAdapter() != null && list.getChildCount() == 3);
        // Each row gives the title, then the description and price on two lines; the cheapest plan
        // comes first.
        assertEquals(Arrays.asList("Three months ", "Every recipe without ads for three months\n$2.99"), texts(list.getChildAt(0)));
        assertEquals("One year ", ((TextView) list.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());

        // The third row, the yearly plan, is tapped.
        list.getChildAt(2).performClick();
        ShadowActivity.IntentSenderRequest request = shadowOf(subscriptions).getLastIntentSenderRequest();
        assertEquals(1001, request.requestCode);
        // The purchase intent is taken from the PendingIntent inside the recorded IntentSender,
        // and its productId must match the tapped row.
        Intent purchase = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        assertEquals("year", purchase.getStringExtra("productId"));
    }

    @Test
    public void subscriptionsSortByThePriceOfEitherFormat() {
        List<Subscription> dollars = new ArrayList<>(Arrays.asList(new Subscription("year", "", "", "$12.99"),
                new Subscription("half", "", "", "$4.99"), new Subscription("quarter", "", "", "$9.50")));
        // Sorting must parse prices: as strings "$12.99" would come before "$4.99", while by value
        // the order is 4.99, 9.50, 12.99.
        Collections.sort(dollars);
        assertEquals(Arrays.asList("half", "quarter", "year"), ids(dollars));

        List<Subscription> roubles = new ArrayList<>(Arrays.asList(new Subscription("year", "", "", "1 290,00 руб."),
                new Subscription("half", "", "", "149,00 руб."), new Subscription("quarter", "", "", "99,50 руб.")));
        // The rouble format uses a space between thousands and a decimal comma, so 99,50 < 149,00
        // < 1 290,00 gives quarter, half, year.
        Collections.sort(roubles);
        assertEquals(Arrays.asList("quarter", "half", "year"), ids(roubles));
    }

    /**
     * Keeps the list order so the assertions compare sequences.
     */
    private static List<String> ids(List<Subscription> subscriptions) {
        List<String> ids = new ArrayList<>();
        for (Subscription subscription : subscriptions) {
            ids.add(subscription.getId());
        }
        return ids;
    }
}
