/*
 * Holds a user's id, name, avatar, login type, token, earned achievement codes and whether login
 * was skipped, and carries them between Android components as a Parcel. Avatar and token fall back
 * to defaults when blank. The avatar setter refuses blank input, while the token setter stores
 * anything and the getter substitutes the default. Setters return the same instance for chaining.
 */
package com.belsania.multichef.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class User implements Parcelable {
    public static final String EMPTY = "";
    public static final String DEFAULT_USER_AVATAR = "https://recipes.example/public/default_avatar.png";
    public static final String DEFAULT_USER_TOKEN = "1";

    private String _id;
    private String userName;
    private String userAvatar = DEFAULT_USER_AVATAR;
    private String type;
    private String userToken = DEFAULT_USER_TOKEN;
    /**
     * Null until setAchievements is called, so addAchievement throws NullPointerException unless a
     * modifiable list has been set first.
     */
    private List<String> achievements;
    private boolean skippedLogin = false;


    public User() {
    }

    /**
     * Reads in the same order writeToParcel writes. A null achievements list written by
     * writeStringList comes back null from createStringArrayList.
     */
    public User(Parcel in) {
        _id = in.readString();
        userName = in.readString();
        userAvatar = in.readString();
        type = in.readString();
        userToken = in.readString();
        achievements = in.createStringArrayList();
        skippedLogin = in.readByte() != 0;
    }


    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };


    public String getId() {
        return _id;
    }


    public User setId(String id) {
        this._id = id;
        return this;
    }


    public String getName() {
        return userName;
    }


    public User setName(String name) {
        this.userName = name;
        return this;
    }


    public String getAvatar() {
        // This check is needed even though setAvatar rejects blanks, because the Parcel
        // constructor assigns whatever was written, including null. Whitespace-only counts as
        // empty, so an avatar of "  " returns the default.
        if (userAvatar != null && userAvatar.trim().length() > 0) {
            return userAvatar;
        }
        return DEFAULT_USER_AVATAR;
    }


    public User setAvatar(String avatar) {
        if (avatar != null && avatar.trim().length() > 0) {
            this.userAvatar = avatar;
        }

        return this;
    }


    public String getType() {
        return type;
    }


    public User setType(String type) {
        this.type = type;
        return this;
    }


    public String getUserToken() {
        // setUserToken("  ") stores the blanks, but this getter then returns DEFAULT_USER_TOKEN.
        if (userToken != null && userToken.trim().length() > 0) {
            return userToken;
        }

        return DEFAULT_USER_TOKEN;
    }


    public User setUserToken(String userToken) {
        // Unlike setAvatar, this stores null or blank values as given and leaves the fallback to
        // getUserToken.
        this.userToken = userToken;
        return this;
    }


    public List<String> getAchievements() {
        return achievements;
    }


    public User setAchievements(List<String> achievements) {
        this.achievements = achievements;
        return this;
    }


    public User addAchievement(String achievementCode) {
        achievements.add(achievementCode);
        return this;
    }


    public boolean getSkippedLogin() {
        return skippedLogin;
    }


    public User setSkippedLogin(boolean skippedLogin) {
        this.skippedLogin = skippedLogin;
        return this;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(_id);
        out.writeString(userName);
        out.writeString(userAvatar);
        out.writeString(type);
        out.writeString(userToken);
        out.writeStringList(achievements);
        // The boolean travels as a byte, 1 for true and 0 for false, which the != 0 test in the
        // Parcel constructor turns back into a boolean.
        out.writeByte((byte) (skippedLogin ? 1 : 0));
    }
}
