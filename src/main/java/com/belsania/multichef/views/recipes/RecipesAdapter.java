/*
 * Binds the rows of a recipes cursor into a RecyclerView list. Each bind builds a Recipe from the
 * cursor it is given and fills the row's name, favorite count, comment count and a Picasso-loaded
 * thumbnail. Clicks go through each ViewHolder, which moves the adapter's cursor to the clicked
 * row and passes it to the listener.
 */
package com.belsania.multichef.views.recipes;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsania.multichef.R;
import com.belsania.multichef.models.Recipe;
import com.belsania.multichef.views.common.CursorRecyclerViewAdapter;
import com.squareup.picasso.Picasso;

public class RecipesAdapter extends CursorRecyclerViewAdapter< RecipesAdapter.ViewHolder > {

    /**
     * Optional: while it is null, row taps are ignored.
     */
    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener( OnItemClickListener itemClickListener ) {
        this.itemClickListener = itemClickListener;
    }

    public RecipesAdapter( Context context, Cursor cursor ) {
        super( context, cursor );
    }

    @Override
    public ViewHolder onCreateViewHolder( ViewGroup viewGroup, int viewType ) {
        // attachToRoot is false because RecyclerView adds the view itself; the parent is passed
        // only so the row gets the right layout params.
        View view = LayoutInflater.from( viewGroup.getContext() ).inflate( R.layout.list_item_recipe, viewGroup, false );
        return new ViewHolder( view );
    }

    @Override
    public void onBindViewHolder( ViewHolder viewHolder, Cursor cursor ) {
        Recipe recipe = new Recipe( cursor );
        viewHolder.textView.setText( recipe.getName() );
        // The counts are converted to strings because setText with an int would treat the number
        // as a resource id.
        viewHolder.favCountTextView.setText( Long.toString( recipe.getFavCount() ) );
        viewHolder.commentsCountTextView.setText( Long.toString( recipe.getCommentsCount() ) );
        String imageUrl = recipe.getSmallImageUrl();
        // With an empty URL no load is made: a recycled row's load is cancelled and the
        // placeholder shown.
        if ( !imageUrl.equals( "" ) ) {
            // The progress animation shows while loading and the placeholder shows if loading
            // fails. The file URIs written by RecipeImageDumper load through the same call as
            // remote URLs.
            Picasso.with( getContext() )
                    .load( imageUrl )
                    .placeholder( R.drawable.progress_animation )
                    .error( R.drawable.placeholder )
                    .into( viewHolder.imageView );
        } else {
            Picasso.with( getContext() ).cancelRequest( viewHolder.imageView );
            viewHolder.imageView.setImageResource( R.drawable.placeholder );
        }
    }

    /**
     * An inner (non-static) class, so it can reach the adapter's itemClickListener and getCursor.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView textView;
        public final TextView favCountTextView;
        public final TextView commentsCountTextView;
        public final ImageView imageView;

        public ViewHolder( View view ) {
            super( view );
            textView = ( TextView ) view.findViewById( R.id.list_item_recipe_text );
            favCountTextView = ( TextView ) view.findViewById( R.id.list_item_recipe_fav_count );
            commentsCountTextView = ( TextView ) view.findViewById( R.id.list_item_recipe_comments_count );
            imageView = ( ImageView )view.findViewById( R.id.list_item_recipe_image );
            // The holder is its own click listener, so the row position is resolved at click time
            // rather than at bind time, and recycled rows stay correct.
            view.setOnClickListener( this );
        }

        @Override
        public void onClick( View v ) {
            if ( itemClickListener != null ) {
                // getLayoutPosition gives the row as it is currently laid out. The adapter's
                // cursor is moved there so the listener reads that row's columns. The cursor stays
                // at that position afterward.
                int clickedPosition = this.getLayoutPosition();
                Cursor cursor = getCursor();
                cursor.moveToPosition( clickedPosition );
                itemClickListener.onItemClick( v, clickedPosition, cursor );
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick( View view, int position, Cursor cursor );
    }
}
