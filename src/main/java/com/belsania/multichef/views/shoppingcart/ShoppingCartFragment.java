/*
 * Shows the shopping cart as a list backed by a CursorLoader over the shopping cart URI, and lets
 * the user add, share, reorder and clear items. Each finished load hands the cursor to the adapter
 * and copies its rows into the static shoppingCartItems list, which the share text, new-item
 * positions and saved order all read. Items typed in the header field are inserted asynchronously
 * through QueryHandler, and pausing writes the list's order back synchronously. The list is
 * assigned in onCreateView and nulled in onDestroyView.
 */
package com.belsania.multichef.views.shoppingcart;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belsania.multichef.R;
import com.belsania.multichef.common.Analyst;
import com.belsania.multichef.data.Contract;
import com.belsania.multichef.data.QueryHandler;
import com.belsania.multichef.models.ShoppingCartItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShoppingCartFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id passed to initLoader; onCreateLoader ignores the id it receives and always builds
     * the same loader.
     */
    private static final int SHOPPING_CART_LOADER = 2;
    private static final String SHOPPING_CART_ITEMS = "shopping_cart_items";

    /**
     * Public and static, so it is shared by every instance of this fragment; it mirrors the rows
     * of the latest cursor, in cursor order.
     */
    public static List<ShoppingCartItem> shoppingCartItems;

    private static final String[] SHOPPING_CART_COLUMNS = {
            "_id",
            "text",
            "image_url",
            "done",
            "position"
    };

    private static final String EMPTY_ITEM_TEXT = "";

    private ShoppingCartAdapter shoppingCartAdapter;
    RecyclerView recyclerView;

    private MenuItem clearList;
    private MenuItem shareList;


    public ShoppingCartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_shopping_cart, container, false);

        // The adapter starts with no cursor and shows nothing until onLoadFinished swaps one in.
        shoppingCartAdapter = new ShoppingCartAdapter(getActivity(), null);
        shoppingCartItems = new ArrayList<>();

        if (savedInstanceState != null && savedInstanceState.getParcelableArrayList(SHOPPING_CART_ITEMS) != null) {
            // A restored list is only a placeholder; onLoadFinished clears it and refills it from
            // the cursor. A fragment saved on the back stack, without its view, saved none.
            shoppingCartItems = savedInstanceState.getParcelableArrayList(SHOPPING_CART_ITEMS);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.listview_shopping_cart);
        recyclerView.setAdapter(shoppingCartAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // handle item drag and swipe
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(shoppingCartAdapter, getActivity(), recyclerView);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        final EditText headerEditText = (EditText) view.findViewById(R.id.shopping_cart_header_edit_text);

        headerEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;

                // A handler is built on every editor action, even one that is then ignored.
                QueryHandler asyncQueryHandler = new QueryHandler(getActivity());
                // Only the Done action with non-blank text is handled; the blank check trims, but
                // the stored text below is the raw, untrimmed field content.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        && !headerEditText.getText().toString().trim().equals(EMPTY_ITEM_TEXT)) {
                    ContentValues contentValues = new ContentValues();

                    contentValues.put("text", String.valueOf(headerEditText.getText()));
                    // saveItemsOrder stores positions 0 to size-1, so size+2 is above any of them
                    // and the new row sorts first among undone rows under the descending position
                    // order; with 3 items it gets 5.
                    contentValues.put("position", shoppingCartItems.size() + 2);
                    asyncQueryHandler.startInsert(0, null, Contract.ShoppingCartEntry.buildShoppingCartItemsUri(), contentValues);
                    // The field is cleared as soon as the insert is queued, before the
                    // asynchronous insert completes.
                    headerEditText.setText("");

                    handled = true;
                }

                // Returning false for other actions leaves them to the default editor handling.
                return handled;
            }
        });

        headerEditText.requestFocus();
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        Analyst.getInstance(getContext()).trackScreenView("shoppingcart");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        getLoaderManager().initLoader(SHOPPING_CART_LOADER, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows sort by done ascending first, so rows with done 0 come before done ones, then by
        // highest position first within each group.
        return new CursorLoader(getActivity(), Contract.ShoppingCartEntry.buildShoppingCartItemsUri(),
                SHOPPING_CART_COLUMNS, null, null, "done, position DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The adapter reads the cursor directly; the list filled below is a separate copy of the
        // same rows.
        shoppingCartAdapter.swapCursor(cursor);
        shoppingCartItems.clear();
        // The loop steps by count from the first row, so each row is read once; an empty cursor
        // adds nothing and leaves the list empty.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                shoppingCartItems.add(new ShoppingCartItem(cursor));
                cursor.moveToNext();
            }
        }

        // Share and clear are hidden while the cart has no rows.
        showListActions(cursor.getCount() > 0);
    }

    private void showListActions(boolean show) {
        // The menu may not exist yet when the first load finishes; onCreateOptionsMenu repeats the
        // call, so either order ends with the right visibility.
        if (clearList != null && shareList != null) {
            clearList.setVisible(show);
            shareList.setVisible(show);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // The static list keeps its last rows until the next load clears it.
        shoppingCartAdapter.swapCursor(null);
    }

    @Override
    public void onPause() {
        // Runs synchronously on every pause, issuing one provider update per item.
        saveItemsOrder();
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_shopping_cart, menu);
        shareList = menu.findItem(R.id.menu_item_share);
        clearList = menu.findItem(R.id.menu_item_clear_all);
        super.onCreateOptionsMenu(menu, inflater);
        // Uses the adapter's count because the load may have finished before the menu was
        // inflated.
        showListActions(shoppingCartAdapter.getItemCount() > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_share:
                ShareCompat.IntentBuilder.from(getActivity())
                        .setType("text/plain")
                        .setSubject(getString(R.string.navigation_shopping_cart))
                        .setText(getShareText())
                        .startChooser();
                break;
            case R.id.menu_item_clear_all:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.shoppingcart_clear_dialog_title));
                builder.setMessage(getResources().getString(R.string.shoppingcart_clear_dialog_message));
                builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        QueryHandler asyncQueryHandler = new QueryHandler(getActivity());
                        // Null selection and arguments target every row at the shopping cart URI.
                        asyncQueryHandler.startDelete(0, null, Contract.ShoppingCartEntry.buildShoppingCartItemsUri(), null, null);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), null);
                builder.show();
                break;
        }
        // Returns true for any item id, including ones this switch does not handle.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast holds because the field only ever holds an ArrayList or null; after
        // onDestroyView it stores null, which the check in onCreateView skips.
        outState.putParcelableArrayList(SHOPPING_CART_ITEMS, (ArrayList<? extends Parcelable>) shoppingCartItems);
    }

    /**
     * Writes the in-memory list's text and order to each item's row by its id, so that stored
     * positions match the displayed order. Rows added, swiped or cleared since the last load, which
     * the list may not show yet, are left as they are stored.
     */
    private void saveItemsOrder() {
        ContentResolver contentResolver = getActivity().getContentResolver();

        // reverse cursor list - it's loaded in descending position order
        Collections.reverse(shoppingCartItems);
        for (int i = 0; i < shoppingCartItems.size(); i++) {
            ContentValues contentValues = new ContentValues();

            // Only text and position are written; image_url and done stay as stored.
            contentValues.put("text", shoppingCartItems.get(i).getText());
            // Example: list shown as A, B, C is reversed to C, B, A, giving C 0, B 1 and A 2, so
            // the descending sort shows A, B, C again; the list stays reversed until the next load
            // refills it.
            contentValues.put("position", i);
            contentResolver.update(Contract.ShoppingCartEntry.buildShoppingCartItemsUri(), contentValues,
                    "_id = ?", new String[]{String.valueOf(shoppingCartItems.get(i).getId())});
        }
    }

    private String getShareText() {
        StringBuilder toShare = new StringBuilder();

        for (int i = 0; i < shoppingCartItems.size(); i++) {
            // Only rows whose done value is 0 are shared, one per line; an empty or all-done list
            // yields an empty string.
            if (shoppingCartItems.get(i).getDone() == 0) {
                toShare.append(shoppingCartItems.get(i).getText()).append("\n");
            }
        }

        return toShare.toString();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter releases its hold on the RecyclerView's views once this view is
        // gone.
        recyclerView.setAdapter(null);
        shoppingCartItems = null;
        clearList = null;
        shareList = null;
    }
}
