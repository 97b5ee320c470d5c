/*
 * Binds favorite recipe rows from a cursor to list items showing the name, favorite count, comment
 * count and an image loaded with Picasso. Each ViewHolder listens for taps on its whole row, moves
 * the adapter's cursor to the tapped row and hands it to the listener set through
 * setOnItemClickListener.
 */
package com.belsania.multichef.views.favorites;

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

public class FavoritesAdapter extends CursorRecyclerViewAdapter<FavoritesAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position, Cursor cursor);
    }

    /**
     * Null until setOnItemClickListener is called; while null, taps on rows do nothing.
     */
    private OnItemClickListener mItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public FavoritesAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.list_item_recipe, viewGroup, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        // All displayed values are read from the row the cursor currently points at.
        Recipe recipe = new Recipe(cursor);

        viewHolder.textView.setText(recipe.getName());

        // Counts are shown as plain decimal text, so 12 becomes "12".
        viewHolder.favCountTextView.setText(Long.toString(recipe.getFavCount()));
        viewHolder.commentsCountTextView.setText(Long.toString(recipe.getCommentsCount()));

        String url = recipe.getSmallImageUrl();
        // An empty URL means there is no image to fetch: a recycled row's load is cancelled and
        // the placeholder shown. Otherwise a placeholder shows while loading and another drawable
        // if loading fails.
        if (!url.equals("")) {
            Picasso.with(getContext())
                    .load(url)
                    .placeholder(R.drawable.progress_animation)
                    .error(R.drawable.placeholder)
                    .into(viewHolder.imageView);
        } else {
            Picasso.with(getContext()).cancelRequest(viewHolder.imageView);
            viewHolder.imageView.setImageResource(R.drawable.placeholder);
        }
    }

    /**
     * Holds a row's views, looked up once when the row is inflated, so binding does not search the
     * layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView textView;
        public final TextView favCountTextView;
        public final TextView commentsCountTextView;
        public final ImageView imageView;

        public ViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.list_item_recipe_text);
            favCountTextView = (TextView) view.findViewById(R.id.list_item_recipe_fav_count);
            commentsCountTextView = (TextView) view.findViewById(R.id.list_item_recipe_comments_count);
            imageView = (ImageView) view.findViewById(R.id.list_item_recipe_image);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                // The cursor is moved to the tapped row's layout position before the callback, so
                // the listener should read it right away; a later bind can move the same cursor to
                // another row.
                int position = getLayoutPosition();
                Cursor cursor = getCursor();
                cursor.moveToPosition(position);
                mItemClickListener.onItemClick(v, position, cursor);
            }
        }
    }
}
