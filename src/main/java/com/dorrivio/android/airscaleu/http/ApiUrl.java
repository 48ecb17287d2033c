package com.dorrivio.android.airscaleu.http;

public class ApiUrl {
    /** The system property "airscale.api" points every address at one host; unset, they stay. */
    private static final String API = System.getProperty("airscale.api");

    public static final String BASE_URL = API == null ? "http://api.vendor-test.example" : host(API);

    //登录, 微信登录
    public static final String LOGIN_URL = API == null ? "https://api.vendor.example" : host(API);

    public static final String ACTIVITY_URL = (API == null ? "http://www.vendor.example" : host(API)) + "/app/activity";

    //去掉末尾的 "/", 后面拼接的路径都以 "/" 开头
    private static String host(String api) {
        return api.endsWith("/") ? api.substring(0, api.length() - 1) : api;
    }
}
