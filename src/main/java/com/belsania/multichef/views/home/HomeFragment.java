/*
 * Shows the home feed: a CursorLoader reads the stored home rows in position order into a
 * HomeAdapter. updateHome fetches the feed from the API, deletes the stored rows, then inserts a
 * recent title, the recent items, a popular title and the popular items with increasing positions.
 * Tapping a recipe row opens RecipeActivity, and tapping a title opens RecipesActivity sorted by
 * date or by favourite count. Swipe-to-refresh and the error snackbar's retry both call
 * updateHome, and renderHome stops the refresh spinner once a request ends.
 */
package com.belsania.multichef.views.home;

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
import com.belsania.multichef.common.Analyst;
import com.belsania.multichef.data.Contract;
import com.belsania.multichef.data.QueryHandler;
import com.belsania.multichef.models.Home;
import com.belsania.multichef.models.HomeItem;
import com.belsania.multichef.models.Recipe;
import com.belsania.multichef.network.Api;
import com.belsania.multichef.views.recipe.RecipeActivity;
import com.belsania.multichef.views.recipes.RecipesActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String LOG_TAG = HomeFragment.class.getSimpleName();
    private HomeAdapter homeAdapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    private static final int HOME_LOADER = 1;

    /**
     * Projection for the loader; the adapter and the click handler rebuild Recipe objects from
     * these rows, and the position column sets the sort order in onCreateLoader.
     */
    private static final String[] HOME_COLUMNS = {
            "_id",
            "name",
            "small_image_url",
            "datetime_added",
            "fav_count",
            "comments_count",
            "position",
    };

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // Starts with no cursor; onLoadFinished supplies one after onActivityCreated starts the
        // loader.
        homeAdapter = new HomeAdapter(getActivity(), null);
        homeAdapter.setOnItemClickListener(new HomeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position, Cursor cursor) {
                // The adapter's ViewHolder has already moved this cursor to the clicked row.
                Recipe recipe = new Recipe(cursor);
                int viewType = homeAdapter.getViewTypeByRecipe(recipe);

                if (viewType == HomeAdapter.TYPE_RECIPE) {
                    Intent intent = new Intent(getContext(), RecipeActivity.class);
                    intent.putExtra(RecipeActivity.RECIPE, recipe);
                    startActivity(intent);
                } else { // Special item
                    // Title rows are told apart only by name. A title equal to
                    // R.string.home_recent sorts by datetime_added; any other title, including the
                    // popular one, sorts by fav_count. For example, tapping the recent title opens
                    // RecipesActivity with datetime_added and a limit of 50 and tracks "recent".
                    String orderBy = "fav_count";
                    if (recipe.getName() != null && recipe.getName().equals(getString(R.string.home_recent))) {
                        orderBy = "datetime_added";
                    }

                    Intent intent = new Intent(getContext(), RecipesActivity.class);
                    intent.putExtra(RecipesActivity.ORDER_BY, orderBy);
                    intent.putExtra(RecipesActivity.LIMIT, 50);
                    startActivity(intent);
                    
                    if (orderBy.equals("datetime_added")) {
                        Analyst.getInstance(getContext()).trackScreenView("recent");
                    } else {
                        Analyst.getInstance(getContext()).trackScreenView("popular");
                    }
                }
            }
        });

        // Get a reference to the RecyclerView, and attach this adapter to it.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.listview_recipes);
        // Set the layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(homeAdapter);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent_dark);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateHome();
            }
        });
        
        Analyst.getInstance(getContext()).trackScreenView("home");

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The loader starts before any network refresh, so stored rows can show at once. A
        // restored state makes no request and only stops the spinner.
        getLoaderManager().initLoader(HOME_LOADER, null, this);

        if (savedInstanceState == null) {
            updateHome();
        } else {
            restoreSavedInstanceState(savedInstanceState);
            renderHome();
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri homeUri = Contract.HomeEntry.buildHomeItemsUri();

        // No selection is given, so every home row is returned, sorted ascending by its position
        // column.
        return new CursorLoader(getActivity(),
                homeUri,
                HOME_COLUMNS,
                null,
                null,
                "position");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        homeAdapter.swapCursor(cursor);
        // An empty cursor leaves the visibility of the list and the progress bar unchanged.
        if (cursor.getCount() > 0) {
            toggleEmptyView();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is releasing.
        homeAdapter.swapCursor(null);
    }

    public void updateHome() {
        Api.getVersion2Implementation().getHome().enqueue(new Callback<Home>() {
            @Override
            public void onResponse(Call<Home> call, Response<Home> response) {
                Home home = response.body();

                // Resources and the context are needed below, so nothing is written when the body
                // is null or the fragment is detached; renderHome still stops the spinner.
                if (home != null && HomeFragment.this.isAdded()) {
                    // Old rows are removed first so the new positions do not mix with the previous
                    // feed.
                    clearHomeTable();
                    
                    QueryHandler queryHandler = new QueryHandler(getContext());

                    // All rows share one position sequence. With 3 recent and 2 popular items, the
                    // recent title gets 1, the recent items 2 to 4, the popular title 5 and the
                    // popular items 6 and 7.
                    long itemPosition = 1;

                    HomeItem recentTitleItem = new HomeItem(getResources().getString(R.string.home_recent));
                    recentTitleItem.setPosition(itemPosition++);

                    queryHandler.startInsert(1,
                            null,
                            Contract.HomeEntry.buildHomeItemsUri(),
                            recentTitleItem.toContentValues());

                    for (HomeItem homeItem : home.getRecent()) {
                        if (HomeFragment.this.isAdded()) {
                            // The position is incremented only for items actually inserted, so
                            // items skipped after the fragment detaches leave no gaps.
                            homeItem.setPosition(itemPosition++);

                            queryHandler.startInsert(1,
                                    null,
                                    Contract.HomeEntry.buildHomeItemsUri(),
                                    homeItem.toContentValues());
                        }
                    }

                    HomeItem popularTitleItem = new HomeItem(getResources().getString(R.string.home_popular));
                    popularTitleItem.setPosition(itemPosition++);

                    queryHandler.startInsert(1,
                            null,
                            Contract.HomeEntry.buildHomeItemsUri(),
                            popularTitleItem.toContentValues());

                    for (HomeItem homeItem : home.getPopular()) {
                        if (HomeFragment.this.isAdded()) {
                            homeItem.setPosition(itemPosition++);

                            queryHandler.startInsert(1,
                                    null,
                                    Contract.HomeEntry.buildHomeItemsUri(),
                                    homeItem.toContentValues());
                        }
                    }
                }

                // Runs for every response callback, even with a null body, so the refresh spinner
                // stops in each such case.
                renderHome();
            }

            @Override
            public void onFailure(Call<Home> call, Throwable t) {
                // When the fragment is detached, neither the snackbar nor renderHome runs, since
                // recyclerView may already be null.
                if (HomeFragment.this.isAdded()) {
                    Snackbar.make(recyclerView, getContext().getString(R.string.connection_error), Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.retry), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Retry repeats the whole fetch, delete and reinsert cycle.
                                    updateHome();
                                }
                            }).show();

                    renderHome();
                }
            }
        });
    }

    public void renderHome() {
        // swipeRefreshLayout is null after onDestroyView, so network callbacks that arrive late
        // skip this step.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
    }

    public void clearHomeTable() {
        // A null selection deletes every row behind the home URI, as a synchronous call on the
        // content resolver.
        getContext().getContentResolver()
                .delete(Contract.HomeEntry.buildHomeItemsUri(), null, null);
    }

    private void toggleEmptyView() {
        // Hides the list behind the progress bar while the adapter is empty, and shows the list
        // otherwise.
        if (homeAdapter.getItemCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaching the adapter and clearing the view fields lets go of the destroyed view
        // hierarchy; the fragment keeps homeAdapter itself.
        recyclerView.setAdapter(null);
        recyclerView = null;
        progressBar = null;
        swipeRefreshLayout = null;
    }
}
