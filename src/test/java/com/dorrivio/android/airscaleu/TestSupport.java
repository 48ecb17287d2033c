package com.dorrivio.android.airscaleu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bumptech.glide.Glide;
import com.dorrivio.android.airscaleu.utils.DateUtils;
import com.dorrivio.android.airscaleu.utils.UserUtils;
import com.dorrivio.android.airscaleu.vo.User;
import com.dorrivio.stub.server.VendorServer;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the tests share: the stand-in server, waiting for its answers, a logged-in user. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Idles the main looper until the condition holds (server answers arrive on other threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /** Logs the account in as LoginActivity does: user, token and email kept through UserUtils. */
    public static User login(VendorServer vendor, String email) {
        VendorServer.Account account = vendor.account(email);
        User user = new User();
        user.id = account.id;
        user.name = account.name;
        user.email = account.email;
        user.avatar = account.avatar;
        user.gender = account.gender;
        user.height = account.height;
        user.goalWeight = account.goalWeight;
        user.birthday = DateUtils.getDateFromString(account.birthday, "yyyy-MM-dd");
        UserUtils users = UserUtils.getInstance();
        users.init(RuntimeEnvironment.getApplication());
        users.setUser(user);
        users.setToken(vendor.issueToken(email));
        users.setEmail(email);
        return user;
    }

    /** For @After: stops the server and clears what lives longer than one test. */
    public static void tearDown(VendorServer vendor) throws Exception {
        if (vendor != null) {
            vendor.stop();
        }
        UserUtils.getInstance().setUser(null);
        UserUtils.getInstance().setEmail(null);
        Glide.tearDown();
    }
}
