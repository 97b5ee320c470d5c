/*
 * Declares the server's endpoints as a Retrofit interface and hands out one shared implementation
 * that converts JSON with Gson. getVersion2Implementation reads the base URL property on every
 * call and rebuilds the implementation only when the URL differs from the one last built, so
 * setting the property redirects all later calls.
 */
package com.belsania.multichef.network;

import com.belsania.multichef.models.Categories;
import com.belsania.multichef.models.Comments;
import com.belsania.multichef.models.Home;
import com.belsania.multichef.models.Recipes;
import com.belsania.multichef.models.Users;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The recipe server's API. Its base URL is the system property multichef.api.url when set, else
 * the production address.
 */
public class Api {
    public static final String BASE_URL_PROPERTY = "multichef.api.url";
    public static final String DEFAULT_BASE_URL = "https://recipes.example/api/v2/";

    /**
     * Cached implementation and the base URL it was built for; the synchronized getter guards
     * both.
     */
    private static Version2 version2;
    private static String version2BaseUrl;

    public interface Version2 {
        @GET("home")
        Call<Home> getHome();

        @GET("categories")
        Call<Categories> getCategories();

        // The search text arrives already URL-encoded.
        @GET("recipes")
        Call<Recipes> getRecipes(@Query("category") Long categoryId, @Query(value = "search", encoded = true) String search,
                                 @Query("order_by") String orderBy, @Query("limit") Integer limit);

        /**
         * Answers with the Recipes wrapper, so the single recipe arrives inside a list.
         */
        @GET("recipes/{id}")
        Call<Recipes> getRecipe(@Path("id") long id);

        /**
         * Paged: at most limit comments, starting after offset of them.
         */
        @GET("recipes/{id}/comments")
        Call<Comments> getComments(@Path("id") long recipeId, @Query("limit") int limit, @Query("offset") int offset);

        /**
         * FormUrlEncoded is needed for the Field parameters, which travel in the request body.
         */
        @FormUrlEncoded
        @POST("recipes/{id}/comments")
        Call<Void> postAComment(@Path("id") long recipeId, @Field("user_token") String userToken, @Field("comment") String text);

        @FormUrlEncoded
        @POST("favorites")
        Call<Void> addFavorite(@Field("user_token") String userToken, @Field("recipe_id") long recipeId);

        /**
         * The DELETE sends its values as query parameters, not as a form body.
         */
        @DELETE("favorites")
        Call<Void> deleteFavorite(@Query("user_token") String userToken, @Query("recipe_id") long recipeId);

        @GET("users/{id}")
        Call<Users> getUser(@Path("id") String id);

        @FormUrlEncoded
        @POST("login")
        Call<Users> login(@Field("method") String method, @Field("token") String token, @Field("name") String name, @Field("avatar") String avatar);

        @FormUrlEncoded
        @POST("achievements")
        Call<Void> addAchievement(@Field("user_token") String userToken, @Field("code") String code);
    }

    public static synchronized Version2 getVersion2Implementation() {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        // Retrofit needs a base URL that ends in '/'; a property value without one makes baseUrl
        // throw here.
        if (version2 == null || !baseUrl.equals(version2BaseUrl)) {
            version2 = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Version2.class);
            version2BaseUrl = baseUrl;
        }
        return version2;
    }
}
