/*
 * Models a recipe that moves between three forms: a database row read from a Cursor or written as
 * ContentValues, an Android Parcel, and the in-memory object. Scalar fields are copied directly.
 * The ingredient, direction, tag and category-id lists are flattened to JSON-array strings by
 * private serialize methods and rebuilt by matching deserialize methods. The Cursor constructor
 * accepts partial projections and reads optional columns only when they are present.
 */
package com.belsania.multichef.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recipe implements Parcelable {
    private long _id;
    private String name;
    private String smallImageUrl;
    private String imageUrl;
    private String cookTime;
    private String servings;
    private List<Ingredient> ingredients = new ArrayList<>();
    private List<Direction> directions = new ArrayList<>();
    private long userId;
    private String userName;
    private String sourceUrl;
    private String dateAdded;
    private long favCount;
    private long commentsCount;
    private List<String> tags = new ArrayList<>();
    /**
     * Held only in memory: neither toContentValues nor writeToParcel stores it, so a recipe
     * rebuilt from a row or parcel starts as not favorite.
     */
    private boolean isFavorite = false;
    /**
     * Unlike the other lists this has no empty default; it stays null unless the cursor had a
     * category_ids column.
     */
    private List<Long> categoryIds;
    private long position;


    public Recipe(long _id) {
        this._id = _id;
    }


    /**
     * Only _id, name and small_image_url are read unconditionally. Every other column is read only
     * when getColumnIndex finds it; otherwise the field keeps its initializer value, which is an
     * empty list, zero or null.
     */
    public Recipe(Cursor cursor) {
        _id = cursor.getLong(cursor.getColumnIndex("_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        smallImageUrl = cursor.getString(cursor.getColumnIndex("small_image_url"));

        // A stored value of "" yields an empty list here, so a row written from a recipe with null
        // category ids reads back with an empty list, not null.
        if (cursor.getColumnIndex("category_ids") >= 0) {
            categoryIds = deserializeCategoryIds(cursor.getString(cursor.getColumnIndex("category_ids")));
        }
        if (cursor.getColumnIndex("image_url") >= 0) {
            imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
        }
        if (cursor.getColumnIndex("ingredients") >= 0) {
            ingredients = deserializeIngredients(cursor.getString(cursor.getColumnIndex("ingredients")));
        }
        if (cursor.getColumnIndex("directions") >= 0) {
            directions = deserializeDirections(cursor.getString(cursor.getColumnIndex("directions")));
        }
        if (cursor.getColumnIndex("user_id") >= 0) {
            userId = cursor.getLong(cursor.getColumnIndex("user_id"));
        }
        if (cursor.getColumnIndex("user_name") >= 0) {
            userName = cursor.getString(cursor.getColumnIndex("user_name"));
        }
        if (cursor.getColumnIndex("source_url") >= 0) {
            sourceUrl = cursor.getString(cursor.getColumnIndex("source_url"));
        }
        if (cursor.getColumnIndex("datetime_added") >= 0) {
            dateAdded = cursor.getString(cursor.getColumnIndex("datetime_added"));
        }
        if (cursor.getColumnIndex("fav_count") >= 0) {
            favCount = cursor.getLong(cursor.getColumnIndex("fav_count"));
        }
        if (cursor.getColumnIndex("comments_count") >= 0) {
            commentsCount = cursor.getLong(cursor.getColumnIndex("comments_count"));
        }
        if (cursor.getColumnIndex("tags") >= 0) {
            tags = deserializeTags(cursor.getString(cursor.getColumnIndex("tags")));
        }
        if (cursor.getColumnIndex("position") >= 0) {
            position = cursor.getLong(cursor.getColumnIndex("position"));
        }
    }


    /**
     * Reads values in exactly the order writeToParcel writes them; adding or moving a field on one
     * side without the other shifts every later read.
     */
    public Recipe(Parcel in) {
        _id = in.readLong();
        name = in.readString();
        smallImageUrl = in.readString();
        imageUrl = in.readString();
        ingredients = deserializeIngredients(in.readString());
        directions = deserializeDirections(in.readString());
        userId = in.readLong();
        userName = in.readString();
        sourceUrl = in.readString();
        dateAdded = in.readString();
        favCount = in.readLong();
        commentsCount = in.readLong();
        position = in.readLong();
    }


    public Recipe(String name) {
        this.name = name;
    }


    /**
     * Android uses this to rebuild Recipe objects and arrays from a parcel.
     */
    public static final Parcelable.Creator<Recipe> CREATOR = new Parcelable.Creator<Recipe>() {
        public Recipe createFromParcel(Parcel in) {
            return new Recipe(in);
        }

        public Recipe[] newArray(int size) {
            return new Recipe[size];
        }
    };


    public long getId() {
        return _id;
    }


    /**
     * May return null; see categoryIds.
     */
    public List<Long> getCategoryIds() {
        return categoryIds;
    }


    public String getName() {
        return name;
    }


    public String getSmallImageUrl() {
        return smallImageUrl;
    }


    public void setSmallImageUrl(String smallImageUrl) {
        this.smallImageUrl = smallImageUrl;
    }


    public String getImageUrl() {
        return imageUrl;
    }


    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }


    /**
     * Returns the recipe's own list, so changes made by the caller change the recipe.
     */
    public List<Ingredient> getIngredients() {
        return ingredients;
    }


    public List<Direction> getDirections() {
        return directions;
    }


    public void setDirections(List<Direction> directions) {
        this.directions = directions;
    }


    public long getUserId() {
        return userId;
    }


    public String getUserName() {
        return userName;
    }


    public String getSourceUrl() {
        return sourceUrl;
    }


    public String getDateAdded() {
        return dateAdded;
    }


    public long getFavCount() {
        return favCount;
    }


    public long getCommentsCount() {
        return commentsCount;
    }


    public void setCommentsCount(long commentsCount) {
        this.commentsCount = commentsCount;
    }


    public List<String> getTags() {
        return tags;
    }


    public boolean getIsFavorite() {
        return isFavorite;
    }


    public void setIsFavorite(boolean favorite) {
        isFavorite = favorite;
    }


    public long getPosition() {
        return position;
    }


    public void setPosition(long position) {
        this.position = position;
    }


    /**
     * The column names match those the Cursor constructor reads, so a recipe written here reads
     * back with the same values, apart from isFavorite. A null list is written as "" rather than
     * "[]", and both read back as an empty list.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();

        cv.put("_id", _id);
        cv.put("category_ids", serializeCategoryIds(categoryIds));
        cv.put("name", name);
        cv.put("small_image_url", smallImageUrl);
        cv.put("image_url", imageUrl);
        cv.put("ingredients", serializeIngredients(ingredients));
        cv.put("directions", serializeDirections(directions));
        cv.put("user_id", userId);
        cv.put("user_name", userName);
        cv.put("source_url", sourceUrl);
        cv.put("datetime_added", dateAdded);
        cv.put("fav_count", favCount);
        cv.put("comments_count", commentsCount);
        cv.put("tags", serializeTags(tags));
        cv.put("position", position);

        return cv;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(_id);
        out.writeString(name);
        out.writeString(smallImageUrl);
        out.writeString(imageUrl);
        out.writeString(serializeIngredients(ingredients));
        out.writeString(serializeDirections(directions));
        out.writeLong(userId);
        out.writeString(userName);
        out.writeString(sourceUrl);
        out.writeString(dateAdded);
        out.writeLong(favCount);
        out.writeLong(commentsCount);
        out.writeLong(position);
    }


    /**
     * Builds the JSON array by string concatenation, with each item becoming an object with one
     * quoted text key. Ingredients "2 eggs" and "salt" give [{"text": "2 eggs"},{"text": "salt"}].
     * An empty list gives [] and a null list gives "".
     */
    private String serializeIngredients(List<Ingredient> ingredients) {
        String result = "";

        if (ingredients == null) {
            return result;
        }

        for (Ingredient item : ingredients) {
            // The comma is added only once result already holds an item, so the first object has
            // no leading separator.
            if (!result.equals("")) {
                result += ",";
            }

            result += "{";
            result += "\"text\": " + JSONObject.quote(item.getText());
            result += "}";
        }

        // The brackets are added after the loop, which is what turns an empty list into [] instead
        // of "".
        result = "[" + result + "]";

        return result;
    }


    private List<Ingredient> deserializeIngredients(String serializedData) {
        List<Ingredient> result = new ArrayList<>();

        // An empty string, as written for a null list, short-circuits to an empty list without
        // parsing.
        if (serializedData.equals("")) {
            return result;
        }

        try {
            JSONArray jsonArray = new JSONArray(serializedData);
            JSONObject object;
            Ingredient ingredient;

            for (int idx = 0; idx < jsonArray.length(); idx++) {
                object = jsonArray.getJSONObject(idx);
                ingredient = new Ingredient();

                ingredient.setText(object.getString("text"));

                result.add(ingredient);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Each direction becomes an object with two quoted keys, text and imageUrl, in the same
     * comma-joined, bracket-wrapped form as ingredients.
     */
    private String serializeDirections(List<Direction> directions) {
        String result = "";

        if (directions == null) {
            return result;
        }

        for (Direction item : directions) {
            if (!result.equals("")) {
                result += ",";
            }

            result += "{";
            result += "\"text\": " + JSONObject.quote(item.getText()) + ",";
            result += "\"imageUrl\": " + JSONObject.quote(item.getImageUrl());
            result += "}";
        }

        result = "[" + result + "]";

        return result;
    }


    private List<Direction> deserializeDirections(String serializedData) {
        List<Direction> result = new ArrayList<>();

        if (serializedData.equals("")) {
            return result;
        }

        try {
            JSONArray jsonArray = new JSONArray(serializedData);
            JSONObject object;
            Direction direction;

            for (int idx = 0; idx < jsonArray.length(); idx++) {
                object = jsonArray.getJSONObject(idx);
                direction = new Direction();

                // A stored value equal to the literal text null is not copied, so that field keeps
                // the Direction default instead of holding the word.
                if (!object.getString("text").equals("null")) {
                    direction.setText(object.getString("text"));
                }

                if (!object.getString("imageUrl").equals("null")) {
                    direction.setImageUrl(object.getString("imageUrl"));
                }

                result.add(direction);
            }
        } catch (JSONException e) {
            // As with ingredients, a parse failure keeps the directions read so far; a missing
            // text or imageUrl key ends the loop at that element.
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Items are quoted as JSON strings: tags soup and comfort food give ["soup","comfort food"].
     */
    private String serializeTags(List<String> tags) {
        String result = "";

        if (tags == null) {
            return result;
        }

        for (String item : tags) {
            if (!result.equals("")) {
                result += ",";
            }

            result += JSONObject.quote(item);
        }

        result = "[" + result + "]";

        return result;
    }


    /**
     * Reverses serializeTags: ["soup","comfort food"] reads back as the two strings, and "" gives
     * an empty list.
     */
    private List<String> deserializeTags(String serializedData) {
        List<String> result = new ArrayList<>();

        if (serializedData.equals("")) {
            return result;
        }

        try {
            JSONArray jsonArray = new JSONArray(serializedData);

            for (int idx = 0; idx < jsonArray.length(); idx++) {
                result.add(jsonArray.getString(idx));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Ids are written unquoted as JSON numbers: ids 3 and 7 give [3,7], and an empty list gives
     * [].
     */
    private String serializeCategoryIds(List<Long> categoryIds) {
        String result = "";

        if (categoryIds == null) {
            return result;
        }

        for (Long item : categoryIds) {
            if (!result.equals("")) {
                result += ",";
            }

            result += item;
        }

        result = "[" + result + "]";

        return result;
    }


    private List<Long> deserializeCategoryIds(String serializedData) {
        List<Long> result = new ArrayList<>();

        if (serializedData.equals("")) {
            return result;
        }

        try {
            JSONArray jsonArray = new JSONArray(serializedData);

            for (int idx = 0; idx < jsonArray.length(); idx++) {
                // Each element must convert to a long. The first one that does not ends parsing,
                // and the ids read before it are kept.
                result.add(jsonArray.getLong(idx));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
