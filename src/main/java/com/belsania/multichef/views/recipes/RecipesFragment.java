/*
 * Shows a list of recipes read from the local recipes table through a CursorLoader, and refills
 * that table from the remote API. onCreateView reads the category, search text, order and limit
 * from the host activity's intent. These fields then drive both the API request in updateRecipes
 * and the loader's selection and sort order. A fresh start or a swipe-to-refresh deletes every
 * row, fetches recipes and queues one insert per recipe with a 1-based position, while the loader
 * hands each new cursor to the adapter. Tapping a row opens RecipeActivity with a Recipe built
 * from that row.
 */
package com.belsania.multichef.views.recipes;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.belsania.multichef.R;
import com.belsania.multichef.data.Contract;
import com.belsania.multichef.data.QueryHandler;
import com.belsania.multichef.models.Category;
import com.belsania.multichef.models.Recipe;
import com.belsania.multichef.models.Recipes;
import com.belsania.multichef.network.Api;
import com.belsania.multichef.views.recipe.RecipeActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecipesFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = RecipesFragment.class.getSimpleName();

    private static final int RECIPES_LOADER = 1;
    /**
     * Projection for the loader's query; getSortOrder and getSelection refer to the position,
     * fav_count, datetime_added and name columns listed here.
     */
    private static final String[] RECIPES_COLUMNS = {
            "_id",
            "category_ids",
            "name",
            "small_image_url",
            "fav_count",
            "comments_count",
            "datetime_added",
            "position",
    };

    private RecipesAdapter recipesAdapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * categoryId, search and limit stay null unless the intent supplies them, and are passed to
     * getRecipes as they are; orderBy is always reassigned in onCreateView.
     */
    private Long categoryId;
    private String search;
    private String orderBy = "name";
    private Integer limit = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_recipes, container, false);

        // RecipesAdapter
        recipesAdapter = new RecipesAdapter(getActivity(), null);
        recipesAdapter.setOnItemClickListener(new RecipesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Cursor cursor) {
                Intent intent = new Intent(view.getContext(), RecipeActivity.class);
                // The cursor handed to the listener is turned into a Recipe and sent to
                // RecipeActivity as an extra.
                intent.putExtra(RecipeActivity.RECIPE, new Recipe(cursor));
                startActivity(intent);
            }
        });

        // RecipesListView
        recyclerView = (RecyclerView) rootView.findViewById(R.id.listview_recipes);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(recipesAdapter);

        // Progress bar
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        // SwipeRefreshLayout;
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent_dark);
        // A pull to refresh repeats the full clear-and-fetch cycle; renderRecipes stops the
        // spinner once the request ends.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateRecipes();
            }
        });

        Intent intent = getActivity().getIntent();

        // Category
        if (intent.hasExtra(RecipesActivity.CATEGORY)) {
            Category category = intent.getParcelableExtra(RecipesActivity.CATEGORY);
            categoryId = category.getId();
        }

        // Search
        if (intent.hasExtra(RecipesActivity.SEARCH)) {
            search = intent.getStringExtra(RecipesActivity.SEARCH);
        }

        // A system search intent is checked after the SEARCH extra, so its query wins when both
        // are present.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            search = intent.getStringExtra(SearchManager.QUERY);
        }

        // ORDER_BY
        if (intent.hasExtra(RecipesActivity.ORDER_BY)) {
            orderBy = intent.getStringExtra(RecipesActivity.ORDER_BY);
        } else {
            orderBy = "position";
        }

        // LIMIT
        if (intent.hasExtra(RecipesActivity.LIMIT)) {
            limit = intent.getIntExtra(RecipesActivity.LIMIT, 50);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // On recreation the loader manager reuses an existing loader with the same id instead of
        // creating a new one.
        getLoaderManager().initLoader(RECIPES_LOADER, null, this);

        // Only a fresh start fetches; after recreation the rows already in the table are shown
        // again and only the refresh spinner is reset.
        if (savedInstanceState == null) {
            updateRecipes();
        } else {
            restoreSavedInstanceState(savedInstanceState);
            renderRecipes();
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Uri recipesUri = Contract.RecipeEntry.buildRecipesUri();

        // Selection and sort order are computed from orderBy when the loader is created; for
        // example, orderBy "fav_count" gives selection "fav_count > 0" and sort "fav_count desc,
        // name".
        return new CursorLoader(getActivity(), recipesUri, RECIPES_COLUMNS, getSelection(), null, getSortOrder());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        recipesAdapter.swapCursor(data);

        if (data.getCount() > 0) {
            toggleEmptyView();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // The loader is about to close its cursor, so the adapter must drop its reference to it.
        recipesAdapter.swapCursor(null);
    }

    /**
     * Update recipes list
     */
    private void updateRecipes() {

        // Encode a copy so that repeated refreshes don't encode the search twice
        String query = search;
        // If encoding fails, the raw search text is sent; "apple pie", for example, encodes to
        // "apple+pie".
        if (query != null) {
            try {
                query = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Runs on the calling thread and removes every recipe row before the request is sent, so
        // old rows never mix with the new results.
        clearRecipesTable();

        Call<Recipes> recipesCall = Api.getVersion2Implementation().getRecipes(categoryId, query, orderBy, limit);
        recipesCall.enqueue(new Callback<Recipes>() {
            @Override
            public void onResponse(Call<Recipes> call, Response<Recipes> response) {

                Recipes recipes = response.body();

                // body() is null for an unsuccessful response, and then nothing is inserted;
                // isAdded guards against a callback that arrives after the fragment was detached,
                // when getContext would return null.
                if (recipes != null && isAdded()) {
                    // Positions start at 1 and follow the order of the API's list, so the third
                    // recipe gets position 3.
                    long position = 1;

                    QueryHandler queryHandler = new QueryHandler(getContext());
                    for (Recipe recipe : recipes.getRecipes()) {
                        if (isAdded()) {
                            // Set a position
                            recipe.setPosition(position++);

                            // Each recipe's ContentValues, including the position just set, go to
                            // the recipes URI.
                            queryHandler.startInsert(1, null, Contract.RecipeEntry.buildRecipesUri(), recipe.toContentValues());
                        }
                    }
                }

                // Render recipes
                renderRecipes();
            }

            @Override
            public void onFailure(Call<Recipes> call, Throwable t) {

                // The Snackbar needs an attached fragment for getContext and getString; its retry
                // action reruns the whole cycle and clears the table again.
                if (isAdded()) {
                    // Snackbar
                    Snackbar.make(recyclerView, getContext().getString(R.string.connection_error), Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.retry), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    updateRecipes();
                                }
                            })
                            .show();
                }

                // Runs whether or not the Snackbar was shown, so the refresh spinner stops on
                // failure too.
                renderRecipes();
            }
        });
    }

    /**
     * Render recipes
     */
    private void renderRecipes() {
        // The layout field is null after onDestroyView, and a network callback can still arrive
        // after that.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void toggleEmptyView() {
        // With a search, the progress bar stays visible in place of the list while the adapter has
        // no items; without a search the list is always shown.
        if (search != null) {
            if (recipesAdapter.getItemCount() <= 0) {
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
    }

    private void clearRecipesTable() {

        ContentResolver contentResolver = getContext().getContentResolver();
        // A null selection deletes every row behind the recipes URI.
        contentResolver.delete(Contract.RecipeEntry.buildRecipesUri(), null, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaching the adapter and dropping the view references lets the destroyed views be freed
        // while the fragment lives on; renderRecipes relies on the null layout field.
        recyclerView.setAdapter(null);
        recyclerView = null;
        progressBar = null;
        swipeRefreshLayout = null;


    }

    private String getSortOrder() {

        // Counts and dates sort descending so the highest or newest come first, and anything else
        // sorts ascending; name always breaks ties, so "position" gives "position asc, name".
        String sortOrderDirection = "asc";

        if (orderBy.equals("fav_count") || orderBy.equals("datetime_added")) {
            sortOrderDirection = "desc";
        }

        return orderBy + " " + sortOrderDirection + ", " + "name";
    }

    private String getSelection() {

        String selection = null;

        // Only the favourites order filters rows, hiding recipes with no favourites; any other
        // order returns null, which selects all rows.
        if (orderBy.equals("fav_count")) {
            selection = "fav_count" + " > 0";
        }

        return selection;
    }
}
