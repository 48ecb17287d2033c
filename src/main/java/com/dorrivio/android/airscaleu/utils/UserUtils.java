/*
 * Holds the signed-in user for the whole process. The User and email live only in this object's
 * fields. The token is never cached here: each getToken and setToken call goes to DataPreference.
 * init must run before either token call, because both pass mContext to
 * DataPreference.getInstance.
 */
package com.dorrivio.android.airscaleu.utils;

import android.content.Context;

import com.dorrivio.android.airscaleu.data.DataPreference;
import com.dorrivio.android.airscaleu.vo.User;

/**
 * The current user; the token is DataPreference's.
 */
public class UserUtils {
    private static UserUtils instance;

    private Context mContext;
    private User mUser;
    private String mEmail;

    public static synchronized UserUtils getInstance() {
        if (instance == null) {
            instance = new UserUtils();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context rather than the caller's, so the long-lived singleton
        // never holds on to an Activity.
        mContext = context.getApplicationContext();
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }

    public String getToken() {
        return DataPreference.getInstance(mContext).getUserToken();
    }

    public void setToken(String token) {
        DataPreference.getInstance(mContext).saveUserToken(token);
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }
}
