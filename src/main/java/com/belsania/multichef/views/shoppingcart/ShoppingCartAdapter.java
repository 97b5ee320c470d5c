package com.belsania.multichef.views.shoppingcart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsania.multichef.R;
import com.belsania.multichef.data.Contract;
import com.belsania.multichef.data.QueryHandler;
import com.belsania.multichef.models.ShoppingCartItem;
import com.belsania.multichef.views.common.CursorRecyclerViewAdapter;
import com.squareup.picasso.Picasso;

import java.util.Collections;

/**
 * Binds shopping cart rows. Swipes write to the content provider through QueryHandler, while drags
 * only reorder ShoppingCartFragment.shoppingCartItems.
 */
public class ShoppingCartAdapter extends CursorRecyclerViewAdapter<ShoppingCartAdapter.ViewHolder> implements ItemTouchHelperAdapter {

    private Context context;

    public ShoppingCartAdapter(Context context, Cursor cursor) {
        super(context, cursor);

        // The application context is kept so the adapter holds no reference to the activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Cursor cursor) {

        // ShoppingCartItem
        final ShoppingCartItem shoppingCartItem = new ShoppingCartItem(cursor);

        // Convert color to gray scale when the item is marked as done
        ColorMatrix matrix = new ColorMatrix();

        // Only a stored value of 1 counts as done. Any other value renders as not done.
        if (shoppingCartItem.getDone() == 1) {
            // Set values to gray scale
            matrix.setSaturation(0);
            ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(matrix);
            viewHolder.imageView.setColorFilter(colorMatrixColorFilter);
            viewHolder.imageView.setAlpha(0.5f);
            // setPaintFlags replaces all flags. Done rows get strike-through alone, other rows
            // anti-aliasing alone, which clears a strike-through left on a recycled view.
            viewHolder.editText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.editText.setTextColor(context.getResources().getColor(R.color.text));
            viewHolder.isDone = true;
            // Done items cannot be edited until they are swiped right again.
            viewHolder.editText.setEnabled(false);
        } else {
            // Reset values
            matrix.setSaturation(1);
            ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(matrix);
            viewHolder.imageView.setColorFilter(colorMatrixColorFilter);
            viewHolder.imageView.setAlpha(1.0f);
            viewHolder.editText.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
            viewHolder.editText.setTextColor(context.getResources().getColor(R.color.text));
            viewHolder.isDone = false;
            viewHolder.editText.setEnabled(true);
        }

        // Set text
        viewHolder.editText.setText(shoppingCartItem.getText());

        // Set image
        String itemImage = shoppingCartItem.getImageUrl();

        if (itemImage != null) {
            // A remote image shows ic_user while it loads. A row without an image URL shows
            // ic_user only.
            Picasso.with(context).load(itemImage).placeholder(R.drawable.ic_user).into(viewHolder.imageView);
        } else {
            Picasso.with(context).load(R.drawable.ic_user).into(viewHolder.imageView);
        }

        // Set focus change listener
        viewHolder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Edits reach shoppingCartItems only when focus leaves the field. The match is by
                // id, not position, so it still works after the rows are reordered.
                if (!hasFocus) {
                    for (ShoppingCartItem item : ShoppingCartFragment.shoppingCartItems) {
                        // Keep the text in the ShoppingCartFragment.shoppingCartItems array
                        // up to date
                        if (shoppingCartItem.getId() == item.getId()) {
                            item.setText(((TextView) view).getText().toString());
                        }
                    }
                }
            }
        });
    }

    @Override
    public ShoppingCartAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_shopping_cart, parent, false);

        return new ViewHolder(view);
    }

    /**
     * When users drag the item we have to store new positions.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Reorder items in the array
        Collections.swap(ShoppingCartFragment.shoppingCartItems, fromPosition, toPosition);

        // Only the in-memory list is reordered. Nothing is written to the provider on a move.
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Called when an item is swiped. There are two possible directions: left and right.
     * When user swipes an item from point A to left then item gets removed from the list.
     * When a user swipes an item from point A to right than item gets marked as done.
     */
    @Override
    public void onItemDismiss(int position, int direction, RecyclerView recyclerView) {

        // Remove the item from the list
        notifyItemRemoved(position);

        final QueryHandler queryHandler = new QueryHandler(this.context);
        final Uri uri = Contract.ShoppingCartEntry.buildShoppingCartItemsUri();
        // The item is read before the delete or update is queued, so undo re-inserts every
        // captured value, including the id. It is read from the list, which follows drags, as the
        // cursor keeps its loaded order.
        final ShoppingCartItem shoppingCartItem = ShoppingCartFragment.shoppingCartItems.get(position);
        long currentItemId = shoppingCartItem.getId();

        // Only LEFT deletes. Every other direction toggles the done flag.
        if (direction == ItemTouchHelper.LEFT) {

            // Delete the item from the DB
            queryHandler.startDelete(0, null, uri, "_id" + " = ?", new String[] { String.valueOf(currentItemId) });

            // Show snackbar
            Snackbar.make(recyclerView, context.getString(R.string.shoppingcart_snackbar_message), Snackbar.LENGTH_LONG)
                    .setAction(context.getString(R.string.undo), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // To undo delete just re-insert the item
                            queryHandler.startInsert(0, null, uri, shoppingCartItem.toContentValues());
                        }
                    })
                    .show();

        } else { // direction is right

            // Store the current item state.
            ContentValues values = new ContentValues();
            // This toggles the flag: 1 becomes 0, and 0 or any other value becomes 1.
            if (shoppingCartItem.getDone() != 1) {
                values.put("done", String.valueOf(1));
            } else {
                values.put("done", String.valueOf(0));
            }

            queryHandler.startUpdate(0, null, uri, values, "_id" + " = ?", new String[] { String.valueOf(currentItemId) });
        }
    }

    /**
     * A ViewHolder describes an item view and metadata about its place within the RecyclerView.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final EditText editText;
        public final ImageView imageView;
        public boolean isDone;

        /**
         * isDone is set only in onBindViewHolder, so it is false until the first bind.
         */
        public ViewHolder(View view) {
            super(view);

            editText = (EditText) view.findViewById(R.id.list_item_cart_edit_text);
            imageView = (ImageView) view.findViewById(R.id.list_item_cart_image);
        }
    }
}
