/*
 * Shows a single recipe. The recipe comes from the launching intent as a full parcel or as a bare
 * id. On each resume the screen renders the recipe at once if it is fully loaded; otherwise it
 * reads it from the favorites content provider, or fetches it from the API when that read gives no
 * favorite. renderRecipe fills the header, ingredients, directions, author link and favorite
 * button, then loads or redraws the comments. Comment pages are appended to one shared Comments
 * list, with commentsOffset as the next page start, whenever the scroll view nears its bottom. The
 * recipe, comments, offset and draft comment pass through the saved-instance bundle, which
 * onActivityCreated reads before onResume renders.
 */
package com.belsania.multichef.views.recipe;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsania.multichef.R;
import com.belsania.multichef.common.Analyst;
import com.belsania.multichef.common.EmptyRetrofitCallback;
import com.belsania.multichef.common.Profile;
import com.belsania.multichef.common.Utils;
import com.belsania.multichef.data.Contract;
import com.belsania.multichef.data.QueryHandler;
import com.belsania.multichef.models.Achievement;
import com.belsania.multichef.models.Comment;
import com.belsania.multichef.models.Comments;
import com.belsania.multichef.models.Direction;
import com.belsania.multichef.models.Ingredient;
import com.belsania.multichef.models.Recipe;
import com.belsania.multichef.models.Recipes;
import com.belsania.multichef.models.User;
import com.belsania.multichef.network.Api;
import com.belsania.multichef.views.user.LoginActivity;
import com.belsania.multichef.views.user.ProfileActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

import de.hdodenhof.circleimageview.CircleImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Owns the loaded recipe, its comment list and the paging state, and rebuilds all dynamic views
 * from them. View fields are valid only between onCreateView and onDestroyView.
 */
public class RecipeFragment extends Fragment {

    /**
     * These are the bundle keys for the saved state. onSaveInstanceState writes all four only for
     * a fully loaded recipe, and restoreSavedInstanceState reads them only when RECIPE_DATA is
     * present.
     */
    private static final String RECIPE_DATA     = "com.belsania.multichef.RECIPE_DATA";
    private static final String COMMENTS_DATA   = "com.belsania.multichef.COMMENTS_DATA";
    private static final String COMMENTS_OFFSET = "com.belsania.multichef.COMMENTS_OFFSET";
    private static final String COMMENT         = "com.belsania.multichef.COMMENT";

    private static final String LOG_TAG = RecipeFragment.class.getSimpleName();

    /**
     * This is the projection for the favorites query. The cursor built from these columns goes
     * straight into the Recipe(Cursor) constructor in updateRecipeFromFavorites.
     */
    private static final String[] FAVORITE_COLUMNS = new String[] {
            "_id",
            "name",
            "small_image_url",
            "image_url",
            "category_ids",
            "ingredients",
            "directions",
            "cook_time",
            "servings",
            "user_id",
            "user_name",
            "source_url",
            "tags",
            "datetime_added",
            "fav_count",
            "comments_count"
    };

    /**
     * It starts at zero, so the first getComments call asks for the first page. It is saved and
     * restored along with the comments, so a recreated screen continues paging where it stopped.
     */
    private Integer commentsOffset = 0;
    /**
     * This is the page size sent to the API. commentsOffset counts the comments held, those
     * received and those posted here.
     */
    private static final int COMMENTS_PER_PAGE = 200;

    /**
     * The whole object is replaced in several places: by the favorites cursor, by the API response
     * and by the saved bundle. Before any of these it is either the intent's parcel or a Recipe
     * built from an id alone.
     */
    private Recipe recipe;

    private Profile profile;

    /**
     * It is read once in onCreateView. The send handler takes the token, name and avatar for a new
     * comment from this field.
     */
    private User user;

    private CollapsingToolbarLayout collapsingToolbar;

    private FrameLayout revealFrameLayout;

    private ImageView backdropImage;

    private LinearLayout recipeDetails;

    private LinearLayout recipeIngredients;

    private LinearLayout recipeDirections;

    private TextView recipeAuthor;

    private ProgressBar progressBar;

    private FloatingActionButton fab;

    private Button favCount;

    private Button commentsCount;

    private Button shareAction;

    private NestedScrollView nestedScrollView;

    private ProgressBar updatingCommentsProgressBar;

    private LinearLayout commentsWrapper;

    private LinearLayout commentForm;

    private EditText commentEditText;

    private ImageButton sendACommentButton;

    private Button loginToSendComments;

    /**
     * It stays null until the first renderRecipe. renderRecipe uses that null to choose between
     * fetching the first page and redrawing the comments already held.
     */
    private Comments comments;

    /**
     * onDestroy uses it to clean a recipe that is not a favorite. The FAB click path uses it to
     * add or remove the recipe.
     */
    private Favoriter favoriter;

    private boolean isUpdatingComments = false;

    /**
     * This request code is passed to requestPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Placed between the lines of the shared text, a CR LF pair. Two in a row make a blank line
     * between blocks.
     */
    public static final String SHARE_TEXT_BLOCK_SEPARATOR = "\r\n";

    /**
     * This request code starts LoginActivity and is checked in onActivityResult to refresh the
     * comment form.
     */
    private static final int RC_LOGIN   = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_recipe, container, false);

        Intent intent = getActivity().getIntent();
        // With no parcel, only the id is known, and it defaults to 0 when the RECIPE_ID extra is
        // absent. onResume then sees no image URL and takes the load path.
        if(intent.hasExtra(RecipeActivity.RECIPE)){
            recipe = intent.getParcelableExtra(RecipeActivity.RECIPE);
        } else {
            recipe = new Recipe(intent.getLongExtra(RecipeActivity.RECIPE_ID, 0));
        }

        favoriter = new Favoriter(getContext());

        profile = Profile.getInstance();

        user = profile.getUser(getContext());

        collapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar);
        revealFrameLayout = (FrameLayout) view.findViewById(R.id.reveal_frame_layout);
        backdropImage = (ImageView) view.findViewById(R.id.backdrop);
        recipeDetails = (LinearLayout) view.findViewById(R.id.recipe_details);
        recipeIngredients = (LinearLayout) view.findViewById(R.id.recipe_ingredients);
        recipeDirections = (LinearLayout) view.findViewById(R.id.recipe_directions);
        recipeAuthor = (TextView) view.findViewById(R.id.recipe_author);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // The FAB stays disabled until renderRecipe sets its listener and enables it, so no
        // favorite toggle can run against a recipe that is not loaded.
        fab.setEnabled(false);
        favCount = (Button) view.findViewById(R.id.fav_count);
        commentsCount = (Button) view.findViewById(R.id.comments_count);
        shareAction = (Button) view.findViewById(R.id.share_action);


        shareAction.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The subject is the recipe name and the body is built by getShareText.
                        // The system chooser lets the user pick the target app.
                        ShareCompat.IntentBuilder
                                .from(getActivity())
                                .setType("text/plain")
                                .setSubject(recipe.getName())
                                .setText(getShareText())
                                .startChooser();
                        Analyst.getInstance(getContext()).trackAction("recipe/" + recipe.getId() + "/share");
                    }
                }
        );

        TextView addToShoppingCart = (TextView) view.findViewById(R.id.add_to_shoppingcart);

        addToShoppingCart.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each ingredient becomes its own asynchronous insert through the
                        // QueryHandler, with token 0 and a null cookie. Every row gets position 1.
                        QueryHandler asyncQueryHandler = new QueryHandler(getActivity());
                        int token = 0;
                        Uri uri = Contract.ShoppingCartEntry.buildShoppingCartItemsUri();
                        List<Ingredient> ingredients = recipe.getIngredients();
                        ContentValues values;
                        for (Ingredient ingredient : ingredients) {
                            values = new ContentValues();
                            values.put("text", ingredient.getText());
                            values.put("position", 1);
                            asyncQueryHandler.startInsert(token, null, uri, values);
                        }
                        // The snackbar appears right away, without waiting for the inserts to
                        // finish. commentForm only serves as its anchor view.
                        Snackbar.make(commentForm, getString(R.string.recipe_added_to_shoppingcart), Snackbar.LENGTH_LONG).show();

                        profile.achievementUnlocked(getContext(), Achievement.SHOPPER);

                        Analyst.getInstance(getContext()).trackAction("recipe/" + recipe.getId() + "/ingredients_added_to_shopping_list");
                    }
                }
        );

        // setupComments looks up its own views and then sets the first state of the comment form
        // and the send button.
        setupComments(view);

        Analyst.getInstance(getContext()).trackScreenView("recipe/" + recipe.getId());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // When the recipe is not marked favorite, the Favoriter is asked to clean up whatever it
        // holds for this recipe.
        if(!recipe.getIsFavorite()){
            favoriter.clean(recipe);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // State is restored before super and before onResume, so onResume sees the restored recipe
        // and renderRecipe sees the restored comments. It can write to commentEditText because
        // onCreateView has already run.
        restoreSavedInstanceState(savedInstanceState);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A non-null image URL marks a fully loaded recipe. Otherwise the favorites provider is
        // tried first, and the API is called only when that read did not yield a favorite.
        if(recipe != null && recipe.getImageUrl() != null){
            renderRecipe();
        } else if(!updateRecipeFromFavorites()){
            updateRecipeFromApi();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from LoginActivity refreshes the form; the form then follows
        // the profile's authorization state.
        if (requestCode == RC_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                toggleCommentForm();
            }
        }
    }

    private void setupComments(View view) {
        nestedScrollView = (NestedScrollView) view.findViewById(R.id.nested_scroll_view);
        updatingCommentsProgressBar = (ProgressBar) view.findViewById(R.id.updating_comments_progress_bar);
        commentsWrapper = (LinearLayout) view.findViewById(R.id.comments_wrapper);
        commentForm = (LinearLayout) view.findViewById(R.id.comment_form);
        commentEditText = (EditText) view.findViewById(R.id.comment_text);
        sendACommentButton = (ImageButton) view.findViewById(R.id.send_a_comment);
        loginToSendComments = (Button) view.findViewById(R.id.login_to_send_comments);

        nestedScrollView.setOnScrollChangeListener(
                new NestedScrollView.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        if(isScrolledToTheBottom(scrollY)){
                            // Every scroll event inside the bottom band calls this method. The
                            // isUpdatingComments guard inside it drops the calls that arrive while
                            // a page is in flight.
                            updateCommentsFromApi();
                        }
                    }

                    // Example: the content is 3000 px tall in a 1000 px viewport, so
                    // totalScrollableHeight is 2000 and the band is (1800, 2000]. A scrollY of
                    // 1850 triggers a fetch, and 1800 does not. When the content is shorter than
                    // the viewport, the total is negative and scrollY 0 never falls in the band.
                    private boolean isScrolledToTheBottom(int scrollY){

                        int insideScrollViewHeight = nestedScrollView.getChildAt(0).getMeasuredHeight();

                        int availableScrollViewHeight = nestedScrollView.getMeasuredHeight();

                        int totalScrollableHeight = insideScrollViewHeight - availableScrollViewHeight;

                        int bandStart = totalScrollableHeight - 200;

                        return scrollY > bandStart && scrollY <= totalScrollableHeight;

                    }
                }
        );

        commentEditText.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        // Each edit re-checks the send button, which animates only when its
                        // enabled state has to change.
                        toggleSendButton();
                    }

                    @Override
                    public void afterTextChanged(Editable text) {

                    }
                }
        );

        sendACommentButton.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        String commentText = commentEditText.getText().toString();

                        // The check compares the raw, untrimmed text with the empty string.
                        if(!commentText.equals("")) {

                            long recipeId = recipe.getId();

                            String userToken = user.getUserToken();

                            Comment comment = new Comment();

                            comment
                                    .setComment(commentText)
                                    .setDateTime(Utils.getCurrentDateTime())
                                    .setUserName(user.getName())
                                    .setUserAvatar(user.getAvatar());

                            // The comment goes into the list and the offset before the network
                            // call, so the next page request starts past it. The comment also
                            // shows at once.
                            comments.addComment(comment);
                            commentsOffset++;

                            addCommentToView(comment);

                            scrollCommentsToTheBottom();

                            commentEditText.setText("");

                            hideSoftKeyboard();

                            // The post is queued with an EmptyRetrofitCallback, and its result is
                            // not inspected here. The local list and offset keep the comment
                            // whatever the server answers.
                            Api.getVersion2Implementation().postAComment(recipeId, userToken, commentText)
                                .enqueue(new EmptyRetrofitCallback<>());

                            profile.achievementUnlocked(getContext(), Achievement.COMMENTATOR);

                            Analyst.getInstance(getContext()).trackAction("recipe/" + recipeId + "/added_a_comment");
                        }

                    }
                }
        );

        loginToSendComments.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), LoginActivity.class);
                        // The result comes back through onActivityResult with RC_LOGIN.
                        startActivityForResult(intent, RC_LOGIN);
                    }
                }
        );

        // These two calls set the starting state: the form follows the login state, and the send
        // button matches the current text.
        toggleCommentForm();

        toggleSendButton();
    }

    /**
     * Either the text field and send button show, or only the login button does. The surrounding
     * commentForm stays hidden until renderRecipe shows it.
     */
    private void toggleCommentForm() {
        if(profile.isAuthorized()){
            commentEditText.setVisibility(View.VISIBLE);
            sendACommentButton.setVisibility(View.VISIBLE);
            loginToSendComments.setVisibility(View.GONE);
        } else {
            commentEditText.setVisibility(View.GONE);
            sendACommentButton.setVisibility(View.GONE);
            loginToSendComments.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The query runs synchronously on the calling thread. On a hit, the recipe is rebuilt from the
     * row, marked favorite and rendered. The method returns the recipe's favorite flag: true after
     * a hit, and on a miss whatever flag the existing recipe already had. A null cursor counts as
     * a miss.
     */
    private boolean updateRecipeFromFavorites() {

        progressBar.setVisibility(View.VISIBLE);

        // The small image shows as a preview while the full recipe loads.
        Picasso.with(getContext())
                .load(recipe.getSmallImageUrl())
                .placeholder(R.drawable.progress_animation)
                .error(R.drawable.placeholder)
                .into(backdropImage);

        ContentResolver contentResolver = getActivity().getContentResolver();

        Cursor cursor;
        if ((cursor = contentResolver.query(
                Contract.FavoriteEntry.buildFavoritesUri(),
                FAVORITE_COLUMNS,
                "_id = ?",
                new String[]{Long.toString(recipe.getId())},
                null)) != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                recipe = new Recipe(cursor);
                recipe.setIsFavorite(true);
                renderRecipe();
            }
            cursor.close();
        }

        progressBar.setVisibility(View.INVISIBLE);

        return recipe.getIsFavorite();
    }

    /**
     * The partial recipe fills the preview image and the title before the request, so the header
     * is not blank while waiting.
     */
    private void updateRecipeFromApi(){

        progressBar.setVisibility(View.VISIBLE);

        Picasso.with(getContext())
            .load(recipe.getSmallImageUrl())
            .placeholder(R.drawable.progress_animation)
            .error(R.drawable.placeholder)
            .into(backdropImage);

        collapsingToolbar.setTitle(recipe.getName());
        collapsingToolbar.setExpandedTitleColor(getResources().getColor(android.R.color.white));
        collapsingToolbar.setCollapsedTitleTextColor(getResources().getColor(R.color.text));

        Api.getVersion2Implementation().getRecipe(recipe.getId()).enqueue(
            new Callback<Recipes>() {
                @Override
                public void onResponse(Call<Recipes> call, Response<Recipes> response) {
                    // Only the first recipe in the list is used. A null body or an empty list goes
                    // to the failure path.
                    if(response.body() != null && !response.body().getRecipes().isEmpty()){
                        recipe = response.body().getRecipes().get(0);
                        // The callback can arrive after the fragment is detached. Rendering then
                        // would touch views and resources that are gone, so isAdded guards it.
                        if(RecipeFragment.this.isAdded()){
                            renderRecipe();
                        }
                    } else {
                        onFailure(call, null);
                    }
                }

                @Override
                public void onFailure(Call<Recipes> call, Throwable t) {

                    if(RecipeFragment.this.isAdded()){
                        // Retry calls this same method again, which re-queues the request with the
                        // same id.
                        Snackbar.make(recipeDetails, getContext().getString(R.string.connection_error), Snackbar.LENGTH_LONG)
                                .setAction(getString(R.string.retry), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        RecipeFragment.this.updateRecipeFromApi();
                                    }
                                })
                                .show();
                        // On success, renderRecipe hides the progress bar. Here it is hidden only
                        // while attached.
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            });
    }

    private void renderRecipe() {

        Context context = getContext();

        // The current backdrop drawable, which is the small preview, serves as the placeholder, so
        // the image does not flash blank before the full one loads.
        Picasso.with(context)
            .load(recipe.getImageUrl())
            .placeholder(backdropImage.getDrawable())
            .into(backdropImage);

            revealRecipeImage();

        collapsingToolbar.setTitle(recipe.getName());
        collapsingToolbar.setExpandedTitleColor(getResources().getColor(android.R.color.white));
        collapsingToolbar.setCollapsedTitleTextColor(getResources().getColor(R.color.text));

        favCount.setText(String.format(getString(R.string.recipe_likes), recipe.getFavCount()));

        commentsCount.setText(String.format(getString(R.string.recipe_comments_count), recipe.getCommentsCount()));

        // renderRecipe runs on every resume with a loaded recipe. Clearing first stops the
        // ingredient and direction views from piling up.
        recipeIngredients.removeAllViews();
        List<Ingredient> ingredients = recipe.getIngredients();
        for (Ingredient ingredient : ingredients) {
            TextView ingredientsTextView = new TextView(context);
            ingredientsTextView.setTextAppearance(context, R.style.RecipeIngredients);
            // Html.fromHtml followed by toString keeps only the text of the ingredient markup.
            // trim drops the spaces and newlines left around it.
            ingredientsTextView.setText(Html.fromHtml(ingredient.getText()).toString().trim());
            recipeIngredients.addView(ingredientsTextView);
        }

        recipeDirections.removeAllViews();
        List<Direction> directions = recipe.getDirections();
        for (Direction direction : directions) {
            // The text and the image of a direction are each optional. A direction with both adds
            // a text view and then an image view, and one with neither adds nothing.
            if(direction.getText() != null && !direction.getText().equals("")) {
                TextView directionsTextView = new TextView(context);
                directionsTextView.setTextAppearance(context, R.style.RecipeDirections);
                directionsTextView.setPadding(0, 0, 0, 16);
                directionsTextView.setText(Html.fromHtml(direction.getText()).toString().trim());
                recipeDirections.addView(directionsTextView);
            }
            if(direction.getImageUrl() != null && !direction.getImageUrl().equals("")) {
                ImageView directionsImageView = new ImageView(context);
                directionsImageView.setPadding(0, 16, 0, 16);
                directionsImageView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));
                directionsImageView.setScaleType(ImageView.ScaleType.CENTER);
                directionsImageView.setAdjustViewBounds(true);
                Picasso.with(context)
                        .load(direction.getImageUrl())
                        .placeholder(R.drawable.progress_animation)
                        .error(R.drawable.placeholder)
                        .into(directionsImageView);
                recipeDirections.addView(directionsImageView);
            }
        }

        String author = recipe.getUserName();
        if(author == null){
            author = "";
        }
        String sourceUrl = recipe.getSourceUrl();
        // With a source URL, the author name is wrapped in an anchor. LinkMovementMethod makes it
        // clickable. If the name is empty, the anchor has no visible text.
        if(sourceUrl != null && !sourceUrl.trim().isEmpty()){
            author = "<a href=\"" + sourceUrl + "\">" + author + "</a>";
        }

        recipeAuthor.setText(Html.fromHtml(author));
        recipeAuthor.setMovementMethod(LinkMovementMethod.getInstance());
        recipeDetails.setVisibility(View.VISIBLE);

        // Only the filled icon is set here. A recipe that is not a favorite keeps the icon the
        // layout gives it.
        if (recipe.getIsFavorite()) {
            fab.setImageResource(R.drawable.ic_favorite_white_24dp);
        }

        fab.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Favoriting is gated on WRITE_EXTERNAL_STORAGE. If it is not granted, the
                        // request result in onRequestPermissionsResult retries the add.
                        if(writePermissionGranted()){
                            addRecipeToFavorites();
                        } else {
                            requestWritePermission();
                        }
                    }
                }
        );

        fab.setEnabled(true);

        commentForm.setVisibility(View.VISIBLE);

        // On the first render the list is created empty and the first page is fetched. Later
        // renders, after a resume or a restore, redraw the comments already held without a new
        // request.
        if(comments == null){
            comments = new Comments();
            updateCommentsFromApi();
        } else {
            renderComments();
        }

        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * On Lollipop and later, the image frame appears through a circular reveal. Earlier versions
     * just make it visible.
     */
    private void revealRecipeImage(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // post defers the work until after layout, so the frame's size and position are real
            // numbers and not zero.
            revealFrameLayout.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            int x = revealFrameLayout.getRight() / 2;
                            int y = revealFrameLayout.getBottom();
                            int startRadius = 0;
                            // Growing from the bottom center, the radius is the frame's diagonal.
                            // For a 1080 by 600 frame it is about 1235, which covers every corner.
                            int endRadius = (int) Math.hypot(revealFrameLayout.getWidth(), revealFrameLayout.getHeight());
                            revealFrameLayout.setVisibility(View.VISIBLE);
                            Animator anim = ViewAnimationUtils.createCircularReveal(revealFrameLayout, x, y, startRadius, endRadius);
                            anim.start();
                        }
                    });
        } else {
            revealFrameLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updateCommentsFromApi(){

        // The flag lets only one page request be in flight at a time. It is cleared when the
        // request ends, so a failed page is asked for again on the next scroll to the bottom.
        if(!isUpdatingComments){

            isUpdatingComments = true;

            updatingCommentsProgressBar.setVisibility(View.VISIBLE);

            // Each page request asks for COMMENTS_PER_PAGE comments, starting at the current
            // commentsOffset.
            Api.getVersion2Implementation().getComments(recipe.getId(), COMMENTS_PER_PAGE, commentsOffset).enqueue(
                    new Callback<Comments>() {
                        @Override
                        public void onResponse(Call<Comments> call, Response<Comments> response) {
                            // A response that arrives after the fragment is detached is sent to
                            // onFailure, which only clears the flag.
                            if(response.body() != null && RecipeFragment.this.isAdded()){
                                Comments newComments = response.body();
                                // An empty page adds nothing and leaves the offset as it was, so
                                // the next scroll to the bottom asks for the same offset again.
                                if(newComments.getCount() > 0){
                                    RecipeFragment.this.comments.addComments(newComments);
                                    // The offset moves by the comments received, so a short page
                                    // is continued where it ended.
                                    RecipeFragment.this.commentsOffset += newComments.getCount();
                                    renderComments();
                                }
                                RecipeFragment.this.updatingCommentsProgressBar.setVisibility(View.INVISIBLE);
                                isUpdatingComments = false;
                            } else {
                                onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<Comments> call, Throwable t) {
                            isUpdatingComments = false;
                            if(RecipeFragment.this.isAdded()){
                                RecipeFragment.this.updatingCommentsProgressBar.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
        }
    }

    /**
     * The whole comment list is rebuilt from the held comments, then the count button and any
     * favorite row are synced.
     */
    private void renderComments(){
        clearCommentsFromView();
        List<Comment> comments = this.comments.getComments();
        for (Comment comment : comments) {
            addCommentToView(comment);
        }
        updateCommentsCount();
    }

    private void clearCommentsFromView(){
        commentsWrapper.removeAllViews();
    }

    private void addCommentToView(Comment comment){
        Context context = getContext();
        // Each comment is inflated from its own layout and added at the end of commentsWrapper.
        LinearLayout commentLayout = (LinearLayout) getLayoutInflater(null).inflate(R.layout.comments_item, null);
        CircleImageView avatarImageView = (CircleImageView) commentLayout.findViewById(R.id.avatar);
        TextView userNameTextView = (TextView) commentLayout.findViewById(R.id.user_name);
        TextView dateTimeTextView = (TextView) commentLayout.findViewById(R.id.date_time);
        TextView commentTextView = (TextView) commentLayout.findViewById(R.id.comment);

        Picasso.with(getContext())
                .load(comment.getUserAvatar())
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .into(avatarImageView);

        userNameTextView.setText(comment.getUserName());
        dateTimeTextView.setText(Utils.getRelativeTimeSpanString(comment.getDateTime()));
        commentTextView.setText(comment.getComment());
        commentTextView.setTextAppearance(context, R.style.RecipeComments);

        // The user id is carried on both views as a tag. The click listener casts it back to Long
        // and passes it to ProfileActivity.
        avatarImageView.setTag(comment.getUserId());
        userNameTextView.setTag(comment.getUserId());

        View.OnClickListener userProfileClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Long userId = (Long) view.getTag();
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                intent.putExtra(ProfileActivity.USER_ID, userId);
                startActivity(intent);
            }
        };

        avatarImageView.setOnClickListener(userProfileClickListener);
        userNameTextView.setOnClickListener(userProfileClickListener);

        commentsWrapper.addView(commentLayout);
    }

    private void updateCommentsCount(){

        // The count becomes the size of the held list, replacing the value the recipe arrived
        // with.
        recipe.setCommentsCount(this.comments.getComments().size());

        commentsCount.setText(
                String.format(getString(R.string.recipe_comments_count), recipe.getCommentsCount())
        );

        // For a favorite, the whole recipe is written back over its row in the favorites provider,
        // so the stored copy carries the new count.
        if(recipe.getIsFavorite()){
            ContentResolver contentResolver = getContext().getContentResolver();
            contentResolver.update(
                    Contract.FavoriteEntry.buildFavoritesUri(),
                    recipe.toContentValues(),
                    "_id = ?",
                    new String[]{Long.toString(recipe.getId())}
            );
        }
    }

    /**
     * Requesting focus on the stub and then on the form makes the scroll view bring the end of the
     * comments into view.
     */
    private void scrollCommentsToTheBottom(){
        nestedScrollView.findViewById(R.id.comments_stub).requestFocus();
        commentForm.requestFocus();
    }

    private void toggleSendButton(){
        // Only the trimmed length counts here, so text of spaces alone keeps the button disabled.
        int commentLength = commentEditText.getText().toString().trim().length();

        final boolean isSendButtonEnabled = sendACommentButton.isEnabled();

        // The button animates only when its state must flip. Example: typing the first letter
        // while it is disabled flips it, and a second letter while it is enabled does nothing.
        if ((commentLength > 0 && !isSendButtonEnabled) || (commentLength == 0 && isSendButtonEnabled)) {

            AnimatorSet hideButton = new AnimatorSet();
            hideButton.playTogether(
                    ObjectAnimator.ofFloat(sendACommentButton, "scaleX", 0),
                    ObjectAnimator.ofFloat(sendACommentButton, "scaleY", 0)
            );
            // It shrinks to zero over 100 ms, changes its enabled state while hidden, then grows
            // back over 100 ms.
            hideButton.setDuration(100);

            final AnimatorSet revealButton = new AnimatorSet();
            revealButton.playTogether(
                    ObjectAnimator.ofFloat(sendACommentButton, "scaleX", 1),
                    ObjectAnimator.ofFloat(sendACommentButton, "scaleY", 1)
            );
            revealButton.setDuration(100);

            hideButton.addListener(
                    new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The value captured before the animation is inverted, so the new
                            // state is the opposite of the state at the moment of the edit.
                            sendACommentButton.setEnabled(!isSendButtonEnabled);
                            revealButton.start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }
            );

            hideButton.start();
        }
    }

    private void addRecipeToFavorites() {

        // The branch is chosen by the recipe's favorite flag as it stands when onFinish runs. It
        // picks the icon, the message and the tracked action for adding or removing.
        favoriter.execute(recipe, new Favoriter.OnFinishListener() {
            @Override
            public void onFinish(){
                if(recipe.getIsFavorite()) {

                    profile.achievementUnlocked(getContext(), Achievement.FAVORITER);

                    toggleFavoriteButton();
                    fab.setImageResource(R.drawable.ic_favorite_white_24dp);
                    Snackbar.make(commentForm, getContext().getString(R.string.recipe_added_to_favorites), Snackbar.LENGTH_LONG).show();
                    Analyst.getInstance(getContext()).trackAction("recipe/" + recipe.getId() + "/added_to_favorites");
                } else {
                    toggleFavoriteButton();
                    fab.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                    Snackbar.make(commentForm, getContext().getString(R.string.recipe_removed_from_favorites), Snackbar.LENGTH_LONG).show();
                    Analyst.getInstance(getContext()).trackAction("recipe/" + recipe.getId() + "/removed_from_favorites");
                }
            }
        });
    }

    /**
     * The FAB shrinks to 40 percent over 100 ms and then grows back to full size over 100 ms, a
     * pulse that shows the change.
     */
    private void toggleFavoriteButton(){
        AnimatorSet hideButton = new AnimatorSet();
        hideButton.playTogether(
                ObjectAnimator.ofFloat(fab, "scaleX", 0.4f),
                ObjectAnimator.ofFloat(fab, "scaleY", 0.4f)
        );
        hideButton.setDuration(100);

        final AnimatorSet revealButton = new AnimatorSet();
        revealButton.playTogether(
                ObjectAnimator.ofFloat(fab, "scaleX", 1),
                ObjectAnimator.ofFloat(fab, "scaleY", 1)
        );
        revealButton.setDuration(100);

        hideButton.addListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        revealButton.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }
        );

        hideButton.start();
    }

    /**
     * The check goes through ContextCompat, which works the same on versions before and after
     * runtime permissions.
     */
    private boolean writePermissionGranted(){
        return ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestWritePermission(){
        requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // Only a grant of the first requested permission goes on to favoriting. A denial
                // or an empty result leaves everything unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addRecipeToFavorites();
                }
            }
        }
    }

    /**
     * The text has these blocks: the name, a blank line, the promotion string followed by the
     * package name, a blank line, the ingredients heading with one line per ingredient, a blank
     * line, then the directions heading with only the non-empty directions. Here the text is used
     * raw, without the Html.fromHtml step that renderRecipe applies.
     */
    private String getShareText(){
        String shareText = recipe.getName();

        shareText += SHARE_TEXT_BLOCK_SEPARATOR + SHARE_TEXT_BLOCK_SEPARATOR;

        shareText += getResources().getString(R.string.share_promotion)
                + getContext().getPackageName();

        shareText += SHARE_TEXT_BLOCK_SEPARATOR + SHARE_TEXT_BLOCK_SEPARATOR;

        shareText += getString(R.string.recipe_ingredients) + SHARE_TEXT_BLOCK_SEPARATOR;

        for(Ingredient ingredient : recipe.getIngredients()){
            shareText += ingredient.getText() + SHARE_TEXT_BLOCK_SEPARATOR;
        }

        shareText += SHARE_TEXT_BLOCK_SEPARATOR;

        shareText += getString(R.string.recipe_directions) + SHARE_TEXT_BLOCK_SEPARATOR;

        for(Direction direction : recipe.getDirections()){
            if(direction.getText() != null && !direction.getText().equals("")){
                shareText += direction.getText() + SHARE_TEXT_BLOCK_SEPARATOR;
            }
        }

        return shareText;
    }

    private void hideSoftKeyboard() {

        Activity activity = getActivity();

        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);

        // The keyboard is hidden through the focused view's window token. With nothing focused,
        // nothing is done.
        if(activity.getCurrentFocus() != null){
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(),
                    0
            );
        }
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        // Restoring depends only on the RECIPE_DATA key, which onSaveInstanceState writes together
        // with the other three keys. getInt gives 0 if the offset key is absent.
        if(savedInstanceState != null
                && savedInstanceState.containsKey(RecipeFragment.RECIPE_DATA)) {
            recipe = savedInstanceState.getParcelable(RecipeFragment.RECIPE_DATA);
            comments = savedInstanceState.getParcelable(RecipeFragment.COMMENTS_DATA);
            commentsOffset = savedInstanceState.getInt(RecipeFragment.COMMENTS_OFFSET);
            commentEditText.setText(savedInstanceState.getString(RecipeFragment.COMMENT, ""));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a fully loaded recipe is saved, using the same test as onResume. Otherwise the
        // recreated fragment starts again from the intent and loads the recipe anew.
        if(recipe != null && recipe.getImageUrl() != null) {
            outState.putParcelable(RecipeFragment.RECIPE_DATA, recipe);
            outState.putParcelable(RecipeFragment.COMMENTS_DATA, comments);
            outState.putInt(RecipeFragment.COMMENTS_OFFSET, commentsOffset);
            outState.putString(RecipeFragment.COMMENT, commentEditText.getText().toString());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views are released so the fragment does not keep the destroyed hierarchy while it
        // outlives its view. The next onCreateView looks them up again.
        collapsingToolbar = null;
        revealFrameLayout = null;
        backdropImage = null;
        recipeDetails = null;
        recipeIngredients = null;
        recipeDirections = null;
        recipeAuthor = null;
        progressBar = null;
        fab = null;
        favCount = null;
        commentsCount = null;
        shareAction = null;
        nestedScrollView = null;
        updatingCommentsProgressBar = null;
        commentsWrapper = null;
        commentForm = null;
        commentEditText = null;
        sendACommentButton = null;
        loginToSendComments = null;
    }
}
