/*
 * Checks three things about MainActivity. It opens on Home with a filled recipe list. Every bottom
 * navigation item has an icon. Each tab click puts its fragment in the container. Finally, the
 * Shopping cart tab and its action bar title must survive a recreate.
 */
package com.belsania.multichef;

import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.belsania.multichef.views.categories.CategoriesFragment;
import com.belsania.multichef.views.favorites.FavoritesFragment;
import com.belsania.multichef.views.home.HomeFragment;
import com.belsania.multichef.views.main.MainActivity;
import com.belsania.multichef.views.shoppingcart.ShoppingCartFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {

    @Test
    public void startsOnHomeAndTheNavigationSwitchesScreens() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Home fills its list from the test server, so the test waits for rows before it checks
        // the fragment.
        idleUntil(() -> ((RecyclerView) activity.findViewById(R.id.listview_recipes)).getAdapter().getItemCount() > 0);
        assertTrue(shown(activity) instanceof HomeFragment);
        // texts walks the visible TextViews of the list, so the "Recent" heading must be shown in
        // one of the rows.
        assertTrue(texts(activity.findViewById(R.id.listview_recipes)).contains("Recent"));

        BottomNavigationView navigation = (BottomNavigationView) activity.findViewById(R.id.navigation);
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            // With four tabs only the selected one's label shows: the others are their icons.
            assertNotNull(navigation.getMenu().getItem(i).getIcon());
        }
        navigation.findViewById(R.id.navigation_categories).performClick();
        // Fragment transactions commit asynchronously, so each switch is waited for rather than
        // asserted at once.
        idleUntil(() -> shown(activity) instanceof CategoriesFragment);
        navigation.findViewById(R.id.navigation_favorites).performClick();
        idleUntil(() -> shown(activity) instanceof FavoritesFragment);
        navigation.findViewById(R.id.navigation_shopping_cart).performClick();
        idleUntil(() -> shown(activity) instanceof ShoppingCartFragment);
        assertEquals("Shopping cart", activity.getSupportActionBar().getTitle());
        // recreate saves and restores instance state; the new activity must show the restored cart
        // fragment with its title, not the Home default.
        MainActivity recreated = controller.recreate().get();
        assertTrue(shown(recreated) instanceof ShoppingCartFragment);
        assertEquals("Shopping cart", recreated.getSupportActionBar().getTitle());
    }

    /**
     * Gives the fragment now in the container view, or null if there is none.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
