/*
 * Holds a recipe's comments as one list that later pages are appended to and that travels between
 * screens as a Parcel.
 */
package com.belsania.multichef.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments of a recipe loaded so far, oldest first.
 */
public class Comments implements Parcelable {
    /**
     * Initialized here so the Parcel constructor has a list to fill and a new instance counts
     * zero.
     */
    private List<Comment> comments = new ArrayList<>();

    public Comments() {
    }

    private Comments(Parcel in) {
        in.readTypedList(comments, Comment.CREATOR);
    }

    public static final Parcelable.Creator<Comments> CREATOR = new Parcelable.Creator<Comments>() {
        public Comments createFromParcel(Parcel in) {
            return new Comments(in);
        }

        public Comments[] newArray(int size) {
            return new Comments[size];
        }
    };

    public List<Comment> getComments() {
        return comments;
    }

    public int getCount() {
        return comments.size();
    }

    public void addComment(Comment comment) {
        comments.add(comment);
    }

    /**
     * Appends the next page after the comments already held; the other instance's elements are
     * added, not its list object.
     */
    public void addComments(Comments more) {
        comments.addAll(more.getComments());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(comments);
    }
}
