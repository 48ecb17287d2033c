package com.dorrivio.android.airscaleu.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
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
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        vendor = VendorServer.start();
        vendor.addAccount(EMAIL, "secret", "Ann", 0, 165f, 55f, "1990-05-01");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown(vendor);
    }

    @Test
    public void loginAnswerArrivesParsedInOnSuccessAndWrongPasswordIsRefused() throws Exception {
        HttpManager.loginWithEmailAndPassword(login("secret"), callback());
        LoginBean ok = (LoginBean) next();
        assertEquals(0, ok.rep.code);
        assertTrue(ok.rep.data.token.length() > 0);
        assertEquals(vendor.account(EMAIL).id, ok.rep.data.user.id);
        assertEquals("Ann", ok.rep.data.user.name);
        assertEquals(165f, ok.rep.data.user.height, 0.01f);

        HttpManager.loginWithEmailAndPassword(login("wrong"), callback());
        LoginBean refused = (LoginBean) next();
        assertNotEquals(0, refused.rep.code);
        assertTrue(refused.rep.msg.length() > 0);
        assertNull(refused.rep.data);
    }

    @Test
    public void httpErrorAndUnreachableServerArriveInOnFail() throws Exception {
        // an action the server does not serve answers HTTP 404
        HttpManager.getAgreement(null, callback());
        assertEquals("HTTP 404", next());

        vendor.stop();
        HttpManager.loginWithEmailAndPassword(login("secret"), callback());
        assertTrue(next() instanceof String);
    }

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
        return answers.remove(0);
    }
}
