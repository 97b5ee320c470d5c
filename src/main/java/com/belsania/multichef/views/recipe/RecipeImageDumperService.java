/*
 * Runs RecipeImageDumper off the main thread. dumpRecipeImages packs the recipe as a parcelable
 * extra and starts this IntentService. Its worker thread downloads the images and then updates the
 * recipe's favorites row with the rewritten local URLs. IntentService processes queued intents one
 * at a time.
 */
package com.belsania.multichef.views.recipe;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belsania.multichef.data.Contract;
import com.belsania.multichef.models.Recipe;

public class RecipeImageDumperService extends IntentService {

    private static final String LOG_TAG = RecipeImageDumperService.class.getSimpleName();
    private static final String RECIPE = "com.belsania.multichef.views.recipe.extra.RECIPE";

    public RecipeImageDumperService() {
        super( "RecipeImageDumperService" );
    }

    public static void dumpRecipeImages( Context context, Recipe recipe ) {
        Intent intent = new Intent( context, RecipeImageDumperService.class );
        intent.putExtra( RECIPE, recipe );
        context.startService( intent );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if ( intent != null ) {
            // The recipe is rebuilt from the intent extra that dumpRecipeImages put under the same
            // key.
            final Recipe recipe = intent.getParcelableExtra( RECIPE );
            handleDumpRecipeImages( recipe );
        }
    }

    private void handleDumpRecipeImages( final Recipe recipe ) {
        final ContentResolver contentResolver = getContentResolver();
        final Uri uri = Contract.FavoriteEntry.buildFavoritesUri();
        RecipeImageDumper recipeImageDumper = new RecipeImageDumper( recipe, new RecipeImageDumper.OnFinishListener() {
            @Override
            public void onFinish() {
                // Runs after start has rewritten the URLs. It writes them into the favorites row
                // that Favoriter inserted, matched by the recipe's _id.
                contentResolver.update( uri, recipe.toContentValues(), "_id = ?", new String[]{ Long.toString( recipe.getId() ) } );
            }
        } );
        // start is synchronous, so the row update is done before onHandleIntent returns and the
        // service can stop.
        recipeImageDumper.start();
    }
}
