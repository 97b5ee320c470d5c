/*
 * Hosts the single-recipe screen: it sets the layout and toolbar with an Up button and shows two
 * ad spots on creation, an in-recipe banner and a full-screen one. A further full-screen spot is
 * shown when the user leaves by Up or Back. The RECIPE and RECIPE_ID keys are public so other code
 * can put them in intent extras; this class reads neither.
 */
package com.belsania.multichef.views.recipe;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.belsania.multichef.R;
import com.belsania.multichef.advert.Advert;

public class RecipeActivity extends AppCompatActivity {

    public static final String RECIPE = "com.belsania.multichef.views.recipe.RECIPE";
    public static final String RECIPE_ID = "com.belsania.multichef.views.recipe.RECIPE_ID";

    public RecipeActivity() {
        super();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_recipe );
        // The banner needs the container from the inflated layout, so it must come after
        // setContentView.
        showBanner();
        // onCreate runs again whenever the activity is recreated, for example after a
        // configuration change, so this spot is requested again each time and not only on first
        // entry.
        showFullscreenBeforeRecipe();
        Toolbar toolbar = ( Toolbar ) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        // Show the Up button in the action bar.
        ActionBar ab = getSupportActionBar();
        if ( ab != null ) {
            ab.setDisplayHomeAsUpEnabled( true );
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int id = item.getItemId();

        switch ( id ) {
            // Up finishes this activity instead of navigating to a declared parent, so it returns
            // to whatever launched the recipe and shows the same exit ad as Back.
            case android.R.id.home:
                showFullscreenAfterRecipe();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected( item );
        }
    }

    @Override
    public void onBackPressed() {
        // The exit ad is requested before the superclass finishes the activity.
        showFullscreenAfterRecipe();
        super.onBackPressed();
    }

    private void showBanner() {
        FrameLayout bannerWrapper = ( FrameLayout ) findViewById( R.id.banner_wrapper );
        Advert.getInstance().showSpot( "com.belsania.multichef.IN_RECIPE", bannerWrapper );
    }

    private void showFullscreenBeforeRecipe() {
        Advert.getInstance().showSpot( "com.belsania.multichef.BEFORE_RECIPE" );
    }

    private void showFullscreenAfterRecipe() {
        Advert.getInstance().showSpot( "com.belsania.multichef.AFTER_RECIPE" );
    }

}
