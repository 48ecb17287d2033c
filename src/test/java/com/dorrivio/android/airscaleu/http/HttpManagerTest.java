/*
 * Tests HttpManager's failure path on Robolectric. Each request gets a callback that records its
 * answer in answers. The answer is replaced by an AssertionError if it arrived off the main
 * looper. next waits through TestSupport.waitFor until one answer exists and removes it. One case
 * expects "HTTP 404" for an action the server does not serve; the other stops the server first and
 * expects some String message.
 */
package com.dorrivio.android.airscaleu.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.dorrivio.android.airscaleu.TestSupport;
import com.dorrivio.android.airscaleu.bean.LoginBean;
import com.dorrivio.stub.server.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
    private static final String EMAIL = "ann@test.cn";

    private VendorServer vendor;
    /**
     * Answers are added only from callbacks on the main thread, and waitFor idles that same
     * looper, so the list is read and written on one thread.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        vendor = VendorServer.start();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown(vendor);
    }

    @Test
    public void httpErrorAndUnreachableServerArriveInOnFail() throws Exception {
        // an action the server does not serve answers HTTP 404
        HttpManager.getAgreement(null, callback());
        assertEquals("HTTP 404", next());

        // Once the server is stopped, the next request cannot connect and must end in onFail.
        vendor.stop();
        HttpManager.loginWithEmailAndPassword(login("secret"), callback());
        // Only the type is checked, since the failure text comes from the network layer.
        assertTrue(next() instanceof String);
    }

    /**
     * The password value does not matter here, because the server is already down when it is sent.
     */
    private static Map<String, String> login(String password) {
        Map<String, String> params = new HashMap<>();
        params.put("email", EMAIL);
        params.put("password", password);
        return params;
    }

    private HttpCallback<LoginBean> callback() {
        return new HttpCallback<LoginBean>(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onSuccess(LoginBean respond) {
                // Recorded instead of thrown so the wrong-thread case surfaces as a failed
                // assertion on the value in the test thread.
                answers.add(onMain() ? respond : new AssertionError("onSuccess off the main thread"));
            }

            @Override
            protected void onFail(String msg) {
                answers.add(onMain() ? msg : new AssertionError("onFail off the main thread"));
            }
        };
    }

    private static boolean onMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private Object next() throws InterruptedException {
        TestSupport.waitFor(() -> !answers.isEmpty());
        // Answers are taken first in, first out, so each next() returns the oldest unread answer.
        return answers.remove(0);
    }
}
