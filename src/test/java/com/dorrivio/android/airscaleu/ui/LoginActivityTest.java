/*
 * Drives LoginActivity under Robolectric against a VendorServer stub that holds one account. It
 * covers email login, a server-side rejection, local validation and a WeChat code handed over by
 * WXEntryActivity. Each test builds a fresh LoginActivity, then either fills and clicks the form
 * through typeAndLogin or feeds it a WeChat response. It then polls with TestSupport.waitFor,
 * because the server reply can arrive after the main looper has gone idle. Success is checked two
 * ways: UserUtils must hold an email and token, and the started MainActivity intent is built by
 * nameShownByStartedMain to read the user name it shows.
 */
package com.dorrivio.android.airscaleu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrivio.android.airscale.e.wxapi.WXEntryActivity;
import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.BleTestDevice;
import com.dorrivio.android.airscaleu.TestSupport;
import com.dorrivio.android.airscaleu.utils.UserUtils;
import com.dorrivio.stub.server.VendorServer;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private VendorServer vendor;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own stub server, which is handed to TestSupport.tearDown afterwards.
        vendor = VendorServer.start();
        vendor.addAccount("ann@mail.cn", "secret", "Ann", 0, 165f, 55f, "1990-05-01");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown(vendor);
    }

    private LoginActivity typeAndLogin(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email_edit)).setText(email);
        ((EditText) activity.findViewById(R.id.password_edit)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        // Idling the main looper runs the click's posted work, but a network reply can still come
        // later, which is why callers poll afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the MainActivity intent the login fired and gives the name it shows. */
    static String nameShownByStartedMain(Application app) {
        // getNextStartedActivity removes the intent from the queue, so a second call would see the
        // next start or null.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // BleTestDevice.prepare runs before MainActivity is built, as in every MainActivity test
        // here.
        BleTestDevice.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) main.findViewById(R.id.tv_user_name)).getText().toString();
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null until any alert dialog exists, so waitFor can poll on it.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void emailLoginReachesMainWithUserName() throws Exception {
        LoginActivity activity = typeAndLogin("ann@mail.cn", "secret");
        // A successful login finishes this activity, so waiting for that marks the end of the
        // server round trip.
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("ann@mail.cn", UserUtils.getInstance().getEmail());
        assertNotNull(UserUtils.getInstance().getToken());
        assertEquals("Ann", nameShownByStartedMain(app));
    }

    @Test
    public void wrongPasswordStaysWithServerMessage() throws Exception {
        LoginActivity activity = typeAndLogin("ann@mail.cn", "guess");
        // The dialog text is the server's own message, shown unchanged.
        TestSupport.waitFor(() -> latestMessage() != null);
        assertEquals("wrong password", latestMessage());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(UserUtils.getInstance().getUser());
    }

    @Test
    public void emptyFieldOrBadEmailWarnsAndSendsNothing() {
        // The empty password is refused before any request; the second call builds a new activity,
        // whose dialog then becomes the latest one.
        typeAndLogin("ann@mail.cn", "");
        assertEquals(app.getString(R.string.login_msg_empty), latestMessage());
        // "ann.mail.cn" has no '@', so it fails the email check.
        typeAndLogin("ann.mail.cn", "secret");
        assertEquals(app.getString(R.string.login_msg_email_invalid), latestMessage());
        // A request count of zero shows that both refusals happen locally, before any network
        // call.
        assertEquals(0, vendor.server().getRequestCount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void weChatCodeFromWXEntryLogsIn() throws Exception {
        vendor.bindWeChat("wx-code-1", "ann@mail.cn");
        // The login screen already exists when WXEntryActivity answers, so it is there to receive
        // the code it broadcasts.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-1";
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
        // the code goes to this app alone
        assertEquals(app.getPackageName(), shadowOf(app).getBroadcastIntents().get(0).getPackage());
        // Idling delivers the broadcast; the login with the code then ends the same way the email
        // login does.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("ann@mail.cn", UserUtils.getInstance().getEmail());
        assertNotNull(UserUtils.getInstance().getToken());
        assertEquals("Ann", nameShownByStartedMain(app));
    }
}
