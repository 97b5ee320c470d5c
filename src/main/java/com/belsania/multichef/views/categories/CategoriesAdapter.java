/*
 * Binds the category rows of a cursor to list items that show a name and an image, and reports
 * taps with the cursor moved to the tapped row. The image is loaded with Picasso when the row has
 * a URL; otherwise a fixed placeholder is shown.
 */
package com.belsania.multichef.views.categories;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsania.multichef.R;
import com.belsania.multichef.models.Category;
import com.belsania.multichef.views.common.CursorRecyclerViewAdapter;
import com.squareup.picasso.Picasso;

/**
 * A row per category with its name and image.
 */
public class CategoriesAdapter extends CursorRecyclerViewAdapter<CategoriesAdapter.ViewHolder> {

    /**
     * Optional; taps are ignored while it is null.
     */
    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public CategoriesAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_category, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        // Builds a Category only for its name; the image URL is read from the cursor directly.
        viewHolder.textView.setText(new Category(cursor).getName());
        String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
        // Null and empty URLs both take the placeholder branch.
        if (imageUrl != null && !imageUrl.equals("")) {
            Picasso.with(getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.progress_animation)
                    .error(R.drawable.placeholder)
                    .into(viewHolder.imageView);
        } else {
            // Cancelling first stops a load that began while this recycled holder showed another
            // row from replacing the placeholder later.
            Picasso.with(getContext()).cancelRequest(viewHolder.imageView);
            viewHolder.imageView.setImageResource(R.drawable.placeholder);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView textView;
        public final ImageView imageView;

        public ViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.list_item_category_text);
            imageView = (ImageView) view.findViewById(R.id.list_item_category_image);
            // The whole row is clickable.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // Layout position of the tapped row, e.g. 2 for the third item shown.
                int position = getLayoutPosition();
                Cursor cursor = getCursor();
                // The listener gets the adapter's own cursor, the same one that binding moves, so
                // it should read the row right away.
                cursor.moveToPosition(position);
                itemClickListener.onItemClick(v, position, cursor);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, Cursor cursor);
    }
}
