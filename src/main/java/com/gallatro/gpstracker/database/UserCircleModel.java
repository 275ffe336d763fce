/*
 * Immutable holder for a user's circle entry: id, role id, name and an admin flag, all set once in
 * the constructor. The flag is stored as given, not derived from the role id.
 */
package com.gallatro.gpstracker.database;

public class UserCircleModel {
    private boolean isAdmin;
    private int userId;
    private int userTypeId;
    private String name;

    public UserCircleModel(int userId, int userTypeId, String name, boolean isAdmin) {
        this.isAdmin = isAdmin;
        this.userId = userId;
        this.userTypeId = userTypeId;
        this.name = name;
    }

    public int getUserId() {
        return userId;
    }

    public int getUserTypeId() {
        return userTypeId;
    }

    public String getName() {
        return name;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

}
