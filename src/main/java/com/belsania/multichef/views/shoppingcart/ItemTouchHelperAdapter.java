/*
 * Callbacks an adapter implements so that drag and swipe gestures can reorder or dismiss its rows.
 */
package com.belsania.multichef.views.shoppingcart;

import android.support.v7.widget.RecyclerView;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position, int direction, RecyclerView recyclerView);
}
