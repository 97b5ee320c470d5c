/*
 * Lists recipes saved as favorites, read from the content provider through a CursorLoader with the
 * most recently added first. Each load result is swapped into FavoritesAdapter and then decides
 * whether the list or an empty-state text is shown. Tapping a row opens RecipeActivity with a
 * Recipe built from that row. No network request is made; the list shows only stored rows.
 */
package com.belsania.multichef.views.favorites;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsania.multichef.R;
import com.belsania.multichef.common.Analyst;
import com.belsania.multichef.data.Contract;
import com.belsania.multichef.models.Recipe;
import com.belsania.multichef.views.recipe.RecipeActivity;

public class FavoritesFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = FavoritesFragment.class.getSimpleName();

    /**
     * Loader id within this fragment's LoaderManager; initLoader reuses an existing loader with
     * this id when the fragment is recreated.
     */
    private static final int FAVORITES_LOADER = 3;

    /**
     * Columns requested for each favorite row; "datetime_added" is also the sort column.
     */
    private static final String[] FAVORITE_COLUMNS = {
            "_id",
            "category_ids",
            "name",
            "small_image_url",
            "fav_count",
            "comments_count",
            "datetime_added"
    };

    private FavoritesAdapter mFavoritesAdapter;
    private RecyclerView mRecyclerView;
    private TextView mEmptyView;

    public FavoritesFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);

        mFavoritesAdapter = new FavoritesAdapter(getActivity(), null);
        mFavoritesAdapter.setOnItemClickListener(new FavoritesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position, Cursor cursor) {
                Intent intent =
                        new Intent(itemView.getContext(), RecipeActivity.class);
                // The adapter moves the cursor to the tapped row before calling back, so the
                // Recipe carries that row's values.
                intent.putExtra(RecipeActivity.RECIPE, new Recipe(cursor));
                startActivity(intent);
            }
        });

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.listview_recipes);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mFavoritesAdapter);

        mEmptyView = (TextView) rootView.findViewById(R.id.empty_view);

        Analyst.getInstance(getContext()).trackScreenView("favorites");

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The loader is the only data source here, and its first result triggers the empty-view
        // check.
        getLoaderManager().initLoader(FAVORITES_LOADER, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every favorite row is queried with no filter; "DESC" puts the most recently added first.
        return new CursorLoader(
                getActivity(),
                Contract.FavoriteEntry.buildFavoritesUri(),
                FAVORITE_COLUMNS,
                null,
                null,
                "datetime_added DESC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mFavoritesAdapter.swapCursor(data);
        // The toggle runs on every result, so an empty result hides the list and shows the empty
        // text.
        toggleEmptyView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mFavoritesAdapter.swapCursor(null);
    }

    private void toggleEmptyView() {
        if (mFavoritesAdapter.getItemCount() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the adapter and view references along with the view hierarchy; onCreateView
        // recreates them.
        mRecyclerView.setAdapter(null);
        mRecyclerView = null;
        mEmptyView = null;
    }
}
