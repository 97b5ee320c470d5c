package com.belsania.multichef;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsania.multichef.common.Profile;
import com.belsania.multichef.network.Api;
import com.belsania.multichef.views.common.CursorRecyclerViewAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import recipeserver.RecipeServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh recipe server on 127.0.0.1, with a signed-out user and no
 * snackbar left over.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected RecipeServer server;

    @Before
    public void startServer() throws Exception {
        server = RecipeServer.start();
        System.setProperty(Api.BASE_URL_PROPERTY, server.url());
        forget(Profile.class, "instance");
        // A snackbar of an earlier test never times out once its looper is reset; it would keep
        // the next ones from showing.
        forget(Class.forName("android.support.design.widget.SnackbarManager"), "sSnackbarManager");
    }

    /** Drops a singleton that would outlive the test. */
    protected static void forget(Class<?> type, String field) throws Exception {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** How many rows the provider holds at the URI. */
    public static int count(Uri uri) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the worker threads and the main looper run for half a second. */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** The name (or text) column of every row a cursor list holds, waiting until it holds some. */
    public static List<String> rows(Activity activity, int listId) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        Cursor cursor = ((CursorRecyclerViewAdapter<?>) list.getAdapter()).getCursor();
        int column = Math.max(cursor.getColumnIndex("name"), cursor.getColumnIndex("text"));
        List<String> names = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            names.add(cursor.getString(column));
        }
        return names;
    }

    /** Scrolls a list to its row that shows the text, and gives that row's view. */
    public static View row(Activity activity, int listId, String text) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        idleUntil(() -> rows(activity, listId).contains(text));
        int position = rows(activity, listId).indexOf(text);
        list.scrollToPosition(position);
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Binds the recipe row that shows the text again, to the row at the position, as a recycled
     * row is, and gives its image after the loads have run.
     */
    public static ImageView reboundImage(Activity activity, int listId, String text, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(activity, listId, text));
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(holder, position);
        settle();
        return (ImageView) holder.itemView.findViewById(R.id.list_item_recipe_image);
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
