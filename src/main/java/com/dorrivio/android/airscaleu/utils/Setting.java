package com.dorrivio.android.airscaleu.utils;

import android.content.Context;

import com.dorrivio.android.airscaleu.data.DataPreference;

import java.util.Locale;

/**
 * App-wide settings read by the screens: theme, language and the weight unit.
 */
public class Setting {

    // The app's own screens use a dark background.
    public static boolean isDarkMode = true;

    public static Locale SPANISH = new Locale("es");

    /**
     * The device language as the app names it: the language code, plus the country for Chinese
     * (it tells simplified from traditional), e.g. "zh_CN", "ko", "es", "en". Never null.
     */
    public static String LANGUAGE = appLanguage(Locale.getDefault());

    public static boolean isChinese = Locale.SIMPLIFIED_CHINESE.toString().equals(LANGUAGE);

    // 1: kg, 0: lb
    public static int WEIGHT_UNIT = 1;

    public static String WEIGHT_UNIT_STRING = "kg";

    /**
     * Called from BaseActivity.onCreate: reads the device language, loads the saved weight unit
     * and gives UserUtils its Context.
     */
    public static void init(Context context) {
        LANGUAGE = appLanguage(Locale.getDefault());
        isChinese = Locale.SIMPLIFIED_CHINESE.toString().equals(LANGUAGE);
        boolean lb = "lb".equals(DataPreference.getInstance(context).getWeightUnit());
        WEIGHT_UNIT = lb ? 0 : 1;
        WEIGHT_UNIT_STRING = lb ? "lb" : "kg";
        UserUtils.getInstance().init(context);
    }

    private static String appLanguage(Locale locale) {
        if ("zh".equals(locale.getLanguage())) {
            return locale.getLanguage() + "_" + locale.getCountry();
        }
        return locale.getLanguage();
    }
}
