/*
 * Binds rows of a home-feed cursor into a RecyclerView with two row kinds. A row whose small image
 * URL is null becomes a title row; every other row becomes a recipe row with a picture and
 * favourite and comment counts. getItemViewType and onBindViewHolder both rebuild a Recipe from
 * the current cursor row and share getViewTypeByRecipe, so creation and binding agree on the kind.
 * ViewHolder works out its kind from the inflated layout, and a click moves the adapter's own
 * cursor to that row before handing it to the registered listener.
 */
package com.belsania.multichef.views.home;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsania.multichef.R;
import com.belsania.multichef.models.Recipe;
import com.belsania.multichef.views.common.CursorRecyclerViewAdapter;
import com.squareup.picasso.Picasso;

public class HomeAdapter extends CursorRecyclerViewAdapter<HomeAdapter.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and tested by onCreateViewHolder,
     * onBindViewHolder and the fragment's click handler.
     */
    public static final int TYPE_RECIPE = 0;
    public static final int TYPE_HEADER = 1;

    // The interface that receives onClick messages
    public interface OnItemClickListener {
        void onItemClick(View view, int position, Cursor cursor);
    }

    /**
     * Null until set; while it is null, ViewHolder.onClick ignores clicks on rows.
     */
    private OnItemClickListener itemClickListener;

    // Setter for listener field
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public HomeAdapter(Context context, Cursor cursor) {
        super(context,cursor);
    }

    @Override
    public HomeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        int layoutId;

        // Any type other than TYPE_RECIPE falls back to the title layout.
        if (viewType == TYPE_RECIPE) {
            layoutId = R.layout.list_item_recipe;
        } else {
            layoutId = R.layout.list_item_title;
        }

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);

        // Return a new holder instance
        return new HomeAdapter.ViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        // This moves the adapter's own cursor, which ViewHolder.onClick also repositions before
        // reading it.
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        Recipe recipe = new Recipe(cursor);
        return getViewTypeByRecipe(recipe);
    }

    public int getViewTypeByRecipe(Recipe recipe) {
        int viewType;
        // Only a null URL marks a title row. An empty string still counts as a recipe row, and
        // onBindViewHolder then shows the placeholder.
        if (recipe.getSmallImageUrl() == null) {
            viewType = TYPE_HEADER;
        } else {
            viewType = TYPE_RECIPE;
        }

        return viewType;
    }

    @Override
    public void onBindViewHolder(HomeAdapter.ViewHolder viewHolder, Cursor cursor) {
        Recipe recipe = new Recipe(cursor);
        int viewType = getViewTypeByRecipe(recipe);

        // Both layouts have a name text view, but the image and count views exist only in the
        // recipe layout, so they are touched only for TYPE_RECIPE.
        String name = recipe.getName();
        viewHolder.textView.setText(name);

        if (viewType == TYPE_RECIPE) {
            // An empty URL skips the load; a recycled image view's load is cancelled and the
            // placeholder shown instead of its previous picture.
            if (recipe.getSmallImageUrl() != null && !recipe.getSmallImageUrl().equals("")) {
                Picasso.with(getContext())
                        .load(recipe.getSmallImageUrl())
                        .placeholder(R.drawable.progress_animation)
                        .error(R.drawable.placeholder)
                        .into(viewHolder.imageView);
            } else {
                Picasso.with(getContext()).cancelRequest(viewHolder.imageView);
                viewHolder.imageView.setImageResource(R.drawable.placeholder);
            }

            // Both counts are shown as plain decimal strings.
            viewHolder.favCountTextView.setText(Long.toString(recipe.getFavCount()));
            viewHolder.commentsCountTextView.setText(Long.toString(recipe.getCommentsCount()));
        }
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView textView;
        public TextView favCountTextView;
        public TextView commentsCountTextView;
        public ImageView imageView;
        public Button moreButton;

        public ViewHolder(View itemView) {
            super(itemView);

            // Only the title layout has a more button, so its absence marks a recipe row; views
            // belonging to the other layout stay null.
            moreButton = (Button) itemView.findViewById(R.id.more);
            if (moreButton == null) {
                textView = (TextView) itemView.findViewById(R.id.list_item_recipe_text);
                favCountTextView = (TextView) itemView.findViewById(R.id.list_item_recipe_fav_count);
                commentsCountTextView = (TextView) itemView.findViewById(R.id.list_item_recipe_comments_count);
                imageView = (ImageView) itemView.findViewById(R.id.list_item_recipe_image);
            } else {
                textView = (TextView) itemView.findViewById(R.id.list_item_title_text);
                moreButton = (Button) itemView.findViewById(R.id.more);
                // The more button and the whole row share one handler, so either one reports the
                // same click to the listener.
                moreButton.setOnClickListener(this);
            }

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // The layout position moves the adapter's cursor onto the clicked row, so the
                // listener can read that row straight from the cursor it receives.
                int position = getLayoutPosition();
                Cursor cursor = getCursor();
                cursor.moveToPosition(position);
                itemClickListener.onItemClick(v, position, cursor);
            }
        }
    }
}
