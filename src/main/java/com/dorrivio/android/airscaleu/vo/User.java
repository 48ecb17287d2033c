package com.dorrivio.android.airscaleu.vo;

import java.util.Date;

/**
 * The user as the server sends it (login, profile edit).
 */
public class User {
    public int id;
    public String name;
    public String email;
    public String avatar;
    // 1: male, 0: female
    public int gender;
    // cm
    public float height;
    // kg; 0 or less: not set
    public float goalWeight;
    public Date birthday;

    public int getId() {
        return id;
    }

    public Date getBirthday() {
        return birthday;
    }
}
