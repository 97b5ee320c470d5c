/*
 * A shopping cart row read from a cursor, passed between components as a Parcel, and written back
 * through toContentValues. All three paths carry the same five fields.
 */
package com.belsania.multichef.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the shopping cart.
 */
public class ShoppingCartItem implements Parcelable {
    /**
     * Row id; toContentValues includes it, so inserting those values puts the row back under its
     * old id.
     */
    private long _id;
    private String text;
    private String imageUrl;
    /**
     * Kept as an int, as the column is read with getInt and written back unchanged.
     */
    private int done;
    private long position;

    /**
     * Reads the current row without moving the cursor; each of the five columns must be present.
     */
    public ShoppingCartItem(Cursor cursor) {
        _id = cursor.getLong(cursor.getColumnIndex("_id"));
        text = cursor.getString(cursor.getColumnIndex("text"));
        imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
        done = cursor.getInt(cursor.getColumnIndex("done"));
        position = cursor.getLong(cursor.getColumnIndex("position"));
    }

    /**
     * Field order here must match writeToParcel: id, text, image URL, done, position.
     */
    private ShoppingCartItem(Parcel in) {
        _id = in.readLong();
        text = in.readString();
        imageUrl = in.readString();
        done = in.readInt();
        position = in.readLong();
    }

    public static final Parcelable.Creator<ShoppingCartItem> CREATOR = new Parcelable.Creator<ShoppingCartItem>() {
        public ShoppingCartItem createFromParcel(Parcel in) {
            return new ShoppingCartItem(in);
        }

        public ShoppingCartItem[] newArray(int size) {
            return new ShoppingCartItem[size];
        }
    };

    public long getId() {
        return _id;
    }

    public String getText() {
        return text;
    }

    /**
     * Only the text can be changed; an edit reaches the database only through toContentValues.
     */
    public void setText(String text) {
        this.text = text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getDone() {
        return done;
    }

    /**
     * Every column, so that the very row can be put back.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id", _id);
        cv.put("text", text);
        cv.put("image_url", imageUrl);
        cv.put("done", done);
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
        out.writeString(text);
        out.writeString(imageUrl);
        out.writeInt(done);
        out.writeLong(position);
    }
}
