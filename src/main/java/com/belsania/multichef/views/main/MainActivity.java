/*
 * Hosts the app's main tabs in one container, swapping the fragment for each bottom-navigation
 * choice and setting the title to that item's title. On a fresh start it shows Home; after
 * recreation the fragment manager restores the shown fragment and onRestoreInstanceState restores
 * the title. The toolbar's search box opens the recipe list with the submitted query, and the
 * profile action opens the profile or the login screen depending on whether a signed-in user is
 * stored.
 */
package com.belsania.multichef.views.main;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.belsania.multichef.R;
import com.belsania.multichef.common.Profile;
import com.belsania.multichef.views.categories.CategoriesFragment;
import com.belsania.multichef.views.favorites.FavoritesFragment;
import com.belsania.multichef.views.home.HomeFragment;
import com.belsania.multichef.views.recipes.RecipesActivity;
import com.belsania.multichef.views.shoppingcart.ShoppingCartFragment;
import com.belsania.multichef.views.user.LoginActivity;
import com.belsania.multichef.views.user.ProfileActivity;

/**
 * The start: Home, Categories, Favorites and the shopping cart under a bottom navigation, with
 * search and profile actions in the toolbar.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Makes the layout's toolbar the action bar, so the options menu and the titles set below
        // appear in it.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                showScreen(item);
                // Returning true marks the item as selected in the bar.
                return true;
            }
        });

        // Only on a fresh start: on recreation the fragment manager already restores the last
        // screen, and showing Home again would replace it.
        if (savedInstanceState == null) {
            showScreen(navigation.getMenu().findItem(R.id.navigation_home));
        }
    }

    private void showScreen(MenuItem item) {
        Fragment fragment;
        // Any id not listed, Home's included, falls to the default and shows Home.
        switch (item.getItemId()) {
            case R.id.navigation_categories:
                fragment = new CategoriesFragment();
                break;
            case R.id.navigation_favorites:
                fragment = new FavoritesFragment();
                break;
            case R.id.navigation_shopping_cart:
                fragment = new ShoppingCartFragment();
                break;
            default:
                fragment = new HomeFragment();
                break;
        }
        // Each selection builds a new fragment, so a screen's state is not kept when leaving it
        // and coming back.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        setTitle(item.getTitle());
    }

    /**
     * A recreated activity keeps its screen and selected tab but not its title.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        // Takes the title from the item the bar restored as selected, the same title showScreen
        // set.
        setTitle(navigation.getMenu().findItem(navigation.getSelectedItemId()).getTitle());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(MainActivity.this, RecipesActivity.class);
                // RecipesActivity receives a search intent with the query in the standard QUERY
                // extra.
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                startActivity(intent);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling; nothing is
                // searched until submit.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_profile) {
            Profile profile = Profile.getInstance();
            // isAuthorized reads the user that getUser loads.
            profile.getUser(this);
            // A stored user with a non-default token goes to the profile, anyone else to the login
            // screen.
            Class<?> screen = profile.isAuthorized() ? ProfileActivity.class : LoginActivity.class;
            startActivity(new Intent(this, screen));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
