package com.dorrivio.android.airscaleu.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open activities, in the order they were created (BaseActivity adds and removes them).
 */
public class AppManager {
    private static AppManager instance;

    private final List<Activity> activities = new ArrayList<>();

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void pushActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every open activity but the given one.
     */
    public void removeAllExceptOne(Activity activity) {
        for (Activity a : new ArrayList<>(activities)) {
            if (a != activity) {
                a.finish();
                activities.remove(a);
            }
        }
    }
}
