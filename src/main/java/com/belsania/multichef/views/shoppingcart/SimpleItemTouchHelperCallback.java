/*
 * Drives drag and swipe on the shopping cart list: long-press dragging moves rows up or down, and
 * swiping left or right dismisses them. Moves and swipes are forwarded to the adapter as
 * positions, with the swipe direction and the RecyclerView passed on so the adapter can act on
 * them. While a row is swiped, onChildDraw paints a coloured strip and label in the space the row
 * uncovers before the row itself is drawn. The view holders must be ShoppingCartAdapter view
 * holders, since drawing casts to that type and reads its done flag.
 */
package com.belsania.multichef.views.shoppingcart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.view.View;

import com.belsania.multichef.R;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private final ItemTouchHelperAdapter adapter;
    private final Context context;
    private final RecyclerView recyclerView;

    /**
     * Reused for every frame; only its colour changes between draws.
     */
    private Paint backgroundPaint = new Paint();

    private static final int TEXT_PADDING = 16;
    private static final int TEXT_SIZE = 20;
    private static final int TEXT_BASELINE_ADJUSTER = 2;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter, Context context,
                                         RecyclerView recyclerView) {
        this.adapter = adapter;
        this.context = context;
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Dragging is vertical only, swiping horizontal only.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Always reports the move as accepted, so the row follows the finger at every step.
        adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The direction is forwarded so the adapter can tell a left swipe from a right one.
        adapter.onItemDismiss(viewHolder.getAdapterPosition(), direction, recyclerView);
    }


    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        final ShoppingCartAdapter.ViewHolder cartViewHolder = (ShoppingCartAdapter.ViewHolder) viewHolder;
        View itemView = cartViewHolder.itemView;

        // Centres the text vertically: row middle plus half the text height, minus a small lift.
        // Top 100, height 60 and scaledDensity 2 give 100 + 30 + 20 - 4 = 146.
        float baseLineY = itemView.getTop() + itemView.getHeight() / 2 + sp2p(TEXT_SIZE) / 2 - sp2p(TEXT_BASELINE_ADJUSTER);

        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(sp2p(TEXT_SIZE));
        textPaint.setColor(context.getResources().getColor(R.color.window_background));

        // A right swipe offers to toggle done, and the label reflects the row's current state. A
        // left swipe offers delete; a drag (dX 0) paints neither.
        if (dX > 0) {
            if (!cartViewHolder.isDone) {
                drawShoppingCartItemBackground(canvas, dX, itemView,
                        context.getResources().getColor(R.color.shopping_cart_done),
                        textPaint, baseLineY, context.getResources().getString(R.string.shoppingcart_done));
            } else {
                drawShoppingCartItemBackground(canvas, dX, itemView,
                        context.getResources().getColor(R.color.shopping_cart_undone),
                        textPaint, baseLineY, context.getResources().getString(R.string.shoppingcart_undone));
            }
        } else if (dX < 0) {
            backgroundPaint.setColor(context.getResources().getColor(R.color.shopping_cart_delete));
            // dX is negative here, so the strip runs from the row's right edge leftwards and
            // widens as the swipe grows.
            canvas.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(),
                    itemView.getBottom(), backgroundPaint);

            String textToPaint = context.getResources().getString(R.string.delete).toUpperCase();
            textPaint.setTextAlign(Paint.Align.RIGHT);
            // The label is right-aligned one padding in from the canvas width, not from the row's
            // right edge.
            canvas.drawText(textToPaint, canvas.getWidth() - sp2p(TEXT_PADDING), baseLineY, textPaint);
        }

        // Painted after the background so the translated row is drawn over it.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    private void drawShoppingCartItemBackground(Canvas canvas, float translationX, View itemView, int color,
                                                Paint textPaint, float baseLineY, String textToPaint) {
        backgroundPaint.setColor(color);
        // The strip spans from the row's left edge to x = translationX.
        canvas.drawRect(itemView.getLeft(), itemView.getTop(), translationX, itemView.getBottom(), backgroundPaint);
        canvas.drawText(textToPaint.toUpperCase(), itemView.getLeft() + sp2p(TEXT_PADDING), baseLineY, textPaint);
    }

    private int sp2p(float scaledPixelSize) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Converts sp to pixels by scaledDensity and truncates; 20 sp at 1.5 gives 30.
        return (int) (scaledPixelSize * dm.scaledDensity);
    }
}
