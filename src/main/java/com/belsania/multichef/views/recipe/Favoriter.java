/*
 * Toggles a recipe's favorite state both locally and on the server. Unfavoriting deletes the local
 * favorites row and enqueues a remote delete. Favoriting inserts the row, starts a background
 * service that copies the recipe's images to local storage, and enqueues a remote add. The
 * in-memory flag is then flipped and the optional listener is called on the calling thread,
 * without waiting for any network reply.
 */
package com.belsania.multichef.views.recipe;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.belsania.multichef.common.EmptyRetrofitCallback;
import com.belsania.multichef.common.Profile;
import com.belsania.multichef.data.Contract;
import com.belsania.multichef.models.Recipe;
import com.belsania.multichef.network.Api;

public class Favoriter {
    private Context context;

    public Favoriter( Context context ) {
        this.context = context;
    }

    public void execute( Recipe recipe, final OnFinishListener finishListener ) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Contract.FavoriteEntry.buildFavoritesUri();
        final String userToken = Profile.getInstance().getUser( context ).getUserToken();
        if ( recipe.getIsFavorite() ) {
            contentResolver.delete( uri, "_id = ?", new String[]{ Long.toString( recipe.getId() ) } );
            Api.getVersion2Implementation().deleteFavorite( userToken, recipe.getId() ).enqueue( new EmptyRetrofitCallback<>() );
        } else {
            contentResolver.insert( uri, recipe.toContentValues() );
            RecipeImageDumperService.dumpRecipeImages( this.context, recipe );
            Api.getVersion2Implementation().addFavorite( userToken, recipe.getId() ).enqueue( new EmptyRetrofitCallback<>() );
        }
        // The flag is flipped only after the branch, so the branch reads the state from before the
        // toggle.
        recipe.setIsFavorite( !recipe.getIsFavorite() );
        if ( finishListener != null ) {
            finishListener.onFinish();
        }
    }

    /**
     * Removes the recipe's local image folder on a background thread. execute never calls this, so
     * unfavoriting leaves the downloaded images on disk until a caller runs it.
     */
    public void clean( Recipe recipe ) {
        RecipeImageDumper.cleanRecipeImagesDir( recipe );
    }

    public interface OnFinishListener {
        void onFinish();
    }
}
