package com.dorrivio.android.airscaleu.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.TestSupport;
import com.dorrivio.android.airscaleu.data.DataPreference;
import com.dorrivio.android.airscaleu.ui.LoginActivity;
import com.dorrivio.android.airscaleu.ui.fragment.UserManageFragment;
import com.dorrivio.stub.server.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserUtilsTest {
    private VendorServer vendor;

    @Before
    public void setUp() throws Exception {
        vendor = VendorServer.start();
        vendor.addAccount("ann@example.com", "secret", "Ann", 0, 165f, 55f, "1990-05-01");
        Setting.WEIGHT_UNIT = 1;
        Setting.WEIGHT_UNIT_STRING = "kg";
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown(vendor);
    }

    @Test
    public void savedUnitAtStartAndOneTokenUnderBothNamesThroughLoginAndLogout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DataPreference.getInstance(app).saveWeightUnit("lb");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(0, Setting.WEIGHT_UNIT);
        assertEquals("lb", Setting.WEIGHT_UNIT_STRING);

        ((EditText) login.findViewById(R.id.email_edit)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.password_edit)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        UserUtils users = UserUtils.getInstance();
        TestSupport.waitFor(() -> users.getToken() != null);
        assertFalse(users.getToken().isEmpty());
        assertEquals(users.getToken(), DataPreference.getInstance(app).getUserToken());
        assertEquals("Ann", users.getUser().name);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, UserManageFragment.newInstance()).commitNow();
        host.findViewById(R.id.logout_button).performClick();
        assertNull(users.getToken());
        assertNull(DataPreference.getInstance(app).getUserToken());
        assertNull(users.getUser());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
