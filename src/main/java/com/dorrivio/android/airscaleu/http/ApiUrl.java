package com.dorrivio.android.airscaleu.http;

public class ApiUrl {
    /**
     * One setting points every address: the system property "airscale.api" (e.g. "http://127.0.0.1:8080/"),
     * read once when this class is loaded; unset, today's addresses stay. Set it before anything
     * touches ApiUrl or HttpManager/HttpClient (VendorServer.start() in stubs/ sets it itself).
     */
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
