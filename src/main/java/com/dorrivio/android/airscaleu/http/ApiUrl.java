package com.dorrivio.android.airscaleu.http;

public class ApiUrl {
    public static final String BASE_URL = "http://api.vendor-test.example";

    public static final String ACTIVITY_URL = "http://www.vendor.example/app/activity";
}
