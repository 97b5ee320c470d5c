/*
 * A category row, read from a database cursor or unpacked from a Parcel, and turned back into the
 * same four columns for writing; the Parcel reads and writes the fields in one fixed order.
 */
package com.belsania.multichef.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Category implements Parcelable {
    private long _id;
    private String name;
    private String imageUrl;
    private long position;

    /**
     * The cursor must already sit on a row that has all four columns; this constructor does not
     * move it.
     */
    public Category(Cursor cursor) {
        _id = cursor.getLong(cursor.getColumnIndex("_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
        position = cursor.getLong(cursor.getColumnIndex("position"));
    }

    /**
     * Reads in the order writeToParcel writes: id, name, image URL, position. Changing one side
     * alone would shuffle the fields.
     */
    private Category(Parcel in) {
        _id = in.readLong();
        name = in.readString();
        imageUrl = in.readString();
        position = in.readLong();
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public long getId() {
        return _id;
    }

    public String getName() {
        return name;
    }

    /**
     * Uses the column names the cursor constructor reads, so a row read and written back keeps its
     * id and position.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id", _id);
        cv.put("name", name);
        cv.put("image_url", imageUrl);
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
        out.writeString(imageUrl);
        out.writeLong(position);
    }
}
