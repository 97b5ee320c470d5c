/*
 * Hosts the recipe-list screen and titles its toolbar from whatever launched it: a category, a
 * search term passed as an extra, a system search intent, or a sort order. The public constants
 * are intent-extra keys for callers; LIMIT is not read in this class. The options menu comes from
 * menu_recipes, and Up simply finishes the activity.
 */
package com.belsania.multichef.views.recipes;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.belsania.multichef.R;
import com.belsania.multichef.models.Category;

public class RecipesActivity extends AppCompatActivity {

    public static final String CATEGORY = "com.belsania.multichef.views.recipes.CATEGORY";
    public static final String ORDER_BY = "com.belsania.multichef.views.recipes.ORDER_BY";
    public static final String SEARCH = "com.belsania.multichef.views.recipes.SEARCH";
    public static final String LIMIT = "com.belsania.multichef.views.recipes.LIMIT";
    private static final String LOG_TAG = RecipesActivity.class.getSimpleName();

    public RecipesActivity() {
        super();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_recipes );
        Toolbar toolbar = ( Toolbar ) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        // Show the Up button in the action bar.
        ActionBar ab = getSupportActionBar();
        // Title selection sits inside the null check, so when there is no action bar no title is
        // set at all.
        if ( ab != null ) {
            ab.setDisplayHomeAsUpEnabled( true );
            Intent intent = getIntent();
            // The checks run in order and the first match wins. For example, an intent carrying
            // both CATEGORY and SEARCH is titled with the category name.
            if ( intent.hasExtra( CATEGORY ) ) {
                Category category = intent.getParcelableExtra( CATEGORY );
                ab.setTitle( category.getName() );
            } else if ( intent.hasExtra( SEARCH ) ) {
                String search = intent.getStringExtra( SEARCH );
                ab.setTitle( search );
            } else if( Intent.ACTION_SEARCH.equals( intent.getAction() ) ) {
                String search = intent.getStringExtra( SearchManager.QUERY );
                ab.setTitle( search );
            } else if ( intent.hasExtra( ORDER_BY ) ) {
                String orderBy = intent.getStringExtra( ORDER_BY );
                // Only these two sort keys produce a title; any other ORDER_BY value leaves the
                // default title. Calling equals on orderBy needs the extra to hold a non-null
                // string.
                if ( orderBy.equals( "datetime_added" ) ) {
                    ab.setTitle( getString( R.string.home_recent ) );
                } else if ( orderBy.equals( "fav_count" ) ) {
                    ab.setTitle( getString( R.string.home_popular ) );
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate( R.menu.menu_recipes, menu );
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int id = item.getItemId();

        switch ( id ) {
            case android.R.id.home:
                // Finishing returns to whichever screen launched the list, not to a fixed parent.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected( item );
        }
    }

}
