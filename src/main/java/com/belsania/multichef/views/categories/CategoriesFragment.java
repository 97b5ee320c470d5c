/*
 * Shows recipe categories stored in a content provider, read through a CursorLoader in ascending
 * "position" order, and refreshes that store from the network API. On first creation and on each
 * swipe-to-refresh, updateCategories fetches the list, deletes every stored category row and
 * queues one insert per category through QueryHandler. renderCategories only stops the swipe
 * spinner and runs after a successful fetch or a failure. Tapping a row opens RecipesActivity with
 * that category and logs a screen view.
 */
package com.belsania.multichef.views.categories;

import android.content.ContentResolver;
import android.content.Context;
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
import com.belsania.multichef.models.Categories;
import com.belsania.multichef.models.Category;
import com.belsania.multichef.network.Api;
import com.belsania.multichef.views.recipes.RecipesActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoriesFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = CategoriesFragment.class.getSimpleName();

    /**
     * Loader id within this fragment's LoaderManager; initLoader with the same id reattaches to an
     * existing loader instead of starting a new one.
     */
    private static final int CATEGORIES_LOADER = 0;

    // For the categories view
    private static final String[] CATEGORIES_COLUMNS = {
            "_id",
            "name",
            "image_url",
            "position"
    };

    private CategoriesAdapter mCategoriesAdapter;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public CategoriesFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_categories, container, false);

        // The adapter starts with no cursor; rows appear only once onLoadFinished swaps in the
        // loader's cursor.
        mCategoriesAdapter = new CategoriesAdapter(getActivity(), null);
        mCategoriesAdapter.setOnItemClickListener(new CategoriesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position, Cursor cursor) {
                // The category is built from the cursor passed for the tapped row, so the extra
                // and the tracked id match; a category with id 7 is logged as "category/7".
                Category category = new Category(cursor);
                Intent intent =
                        new Intent(itemView.getContext(), RecipesActivity.class);
                intent.putExtra(RecipesActivity.CATEGORY, category);
                startActivity(intent);

                Analyst.getInstance(getContext())
                        .trackScreenView("category/" + category.getId());
            }
        });

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.listview_categories);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mCategoriesAdapter);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.accent_dark);
        // A pull runs the same network refresh as first creation; renderCategories stops the
        // spinner when the call fails or returns a body.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateCategories();
            }
        });

        Analyst.getInstance(getContext()).trackScreenView("categories");

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The loader is set up before any fetch so stored rows can show at once.
        getLoaderManager().initLoader(CATEGORIES_LOADER, null, this);

        // A null bundle means first creation, so categories are fetched; on recreation no request
        // is made and renderCategories only clears the refresh indicator.
        if (savedInstanceState == null) {
            updateCategories();
        } else {
            restoreSavedInstanceState(savedInstanceState);
            renderCategories();
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(
                getActivity(),
                Contract.CategoryEntry.buildCategoriesUri(),
                CATEGORIES_COLUMNS,
                null,
                null,
                "position"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mCategoriesAdapter.swapCursor(data);
        // The toggle runs only when rows exist, so with zero rows the list and progress bar keep
        // their current visibility.
        if (data.getCount() > 0) {
            toggleEmptyView();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mCategoriesAdapter.swapCursor(null);
    }

    private void updateCategories() {
        // Captured before the call is queued so the callbacks use this context rather than asking
        // the fragment later.
        final Context context = getContext();

        Call<Categories> call = Api.getVersion2Implementation().getCategories();
        call.enqueue(new Callback<Categories>() {
            @Override
            public void onResponse(Call<Categories> call, Response<Categories> response) {
                Categories categories = response.body();
                // A null body, as Retrofit returns for a non-success response, or a response after
                // the fragment was removed, is ignored and the spinner is left running.
                if (categories != null && isAdded()) {
                    ContentResolver contentResolver = context.getContentResolver();
                    QueryHandler queryHandler = new QueryHandler(context);
                    Uri uri = Contract.CategoryEntry.buildCategoriesUri();

                    // Stored rows are cleared first so categories missing from the response
                    // disappear; the loop then adds one insert per returned category.
                    contentResolver.delete(uri, null, null);

                    for (Category category : response.body().getCategories()) {
                        queryHandler.startInsert(1, null, uri, category.toContentValues());
                    }

                    renderCategories();
                }
            }

            @Override
            public void onFailure(Call<Categories> call, Throwable t) {
                // The snackbar's retry repeats the whole fetch; the spinner is stopped either way.
                if (isAdded()) {
                    Snackbar.make(mRecyclerView, getContext().getString(R.string.connection_error),
                            Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.retry), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    updateCategories();
                                }
                            })
                            .show();
                    renderCategories();
                }
            }
        });
    }

    private void renderCategories() {
        // The null check covers callbacks arriving after onDestroyView cleared the view fields
        // while the fragment is still added.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void restoreSavedInstanceState(Bundle bundle) { }

    private void toggleEmptyView() {
        if (mCategoriesAdapter.getItemCount() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the adapter and view references lets the destroyed view hierarchy be released
        // while the fragment instance lives on; onCreateView rebuilds them.
        mRecyclerView.setAdapter(null);
        mRecyclerView = null;
        mProgressBar = null;
        mSwipeRefreshLayout = null;
    }
}
