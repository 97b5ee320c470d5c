/*
 * A recipe comment with its author, avatar, date text and body, passed between screens as a
 * Parcel. The fields are filled through the chaining setters or from the server's comment list.
 * The author id has a getter only.
 */
package com.belsania.multichef.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A comment on a recipe. Setters return this for chaining.
 */
public class Comment implements Parcelable {
    /**
     * Boxed so that it can be null, as it is for a comment built with the setters, which never set
     * it.
     */
    private Long userId;
    private String userName;
    private String userAvatar;
    private String dateTime;
    private String comment;

    public Comment() {
    }

    private Comment(Parcel in) {
        // readValue mirrors writeValue, which records the value's type and allows null; a plain
        // readLong could not carry a missing id.
        userId = (Long) in.readValue(Long.class.getClassLoader());
        userName = in.readString();
        userAvatar = in.readString();
        dateTime = in.readString();
        comment = in.readString();
    }

    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    public Long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public Comment setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public Comment setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
        return this;
    }

    public String getDateTime() {
        return dateTime;
    }

    public Comment setDateTime(String dateTime) {
        this.dateTime = dateTime;
        return this;
    }

    public String getComment() {
        return comment;
    }

    public Comment setComment(String comment) {
        this.comment = comment;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must stay in step with the Parcel constructor's read order: id, name, avatar, date,
        // text.
        out.writeValue(userId);
        out.writeString(userName);
        out.writeString(userAvatar);
        out.writeString(dateTime);
        out.writeString(comment);
    }
}
