/*
 * Response wrapper for user lookups and login, holding a list of users.
 */
package com.belsania.multichef.models;

import java.util.List;

public class Users {
    private List<User> users;

    public List<User> getUsers() {
        return users;
    }
}
