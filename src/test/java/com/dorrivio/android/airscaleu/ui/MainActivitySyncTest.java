/*
 * Checks two things about MainActivity on start. First, it syncs a logged-in user's records with
 * the stub server in both directions and fetches the avatar. Second, an unknown token ends at
 * login. The sync test seeds server records on either side of a stored sync time, plus one local
 * record with no server copy. It waits until that record is no longer unsynced and the avatar URL
 * has reached the User object that login returned, then checks both stores. The server side keeps
 * figures as integers in tenths, while local records hold floats.
 */
package com.dorrivio.android.airscaleu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dorrivio.android.airscaleu.BleTestDevice;
import com.dorrivio.android.airscaleu.TestSupport;
import com.dorrivio.android.airscaleu.bean.Record;
import com.dorrivio.android.airscaleu.data.DataPreference;
import com.dorrivio.android.airscaleu.data.DatabaseOperator;
import com.dorrivio.android.airscaleu.utils.DateUtils;
import com.dorrivio.android.airscaleu.utils.UserUtils;
import com.dorrivio.android.airscaleu.vo.User;
import com.dorrivio.stub.server.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivitySyncTest {
    private static final String EMAIL = "ann@test.cn";

    private VendorServer vendor;
    private Application app;
    private User user;

    @Before
    public void setUp() throws Exception {
        vendor = VendorServer.start();
        vendor.addAccount(EMAIL, "secret", "Ann", 0, 165f, 55f, "1990-05-01");
        app = RuntimeEnvironment.getApplication();
        BleTestDevice.prepare();
        // The wait below compares this User's avatar, so it must be the same instance MainActivity
        // updates.
        user = TestSupport.login(vendor, EMAIL);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown(vendor);
    }

    @Test
    public void pullsRecordsSinceLastSyncAndPushesUnsyncedOnes() throws Exception {
        VendorServer.Account account = vendor.account(EMAIL);
        account.avatar = vendor.url("/avatar/" + account.id + "/a.png");
        account.records.add(new VendorServer.StoredRecord("2026-01-01 08:00:00", 600, 200, 550, 350, 27, 220, 14000));
        account.records.add(new VendorServer.StoredRecord("2026-01-03 08:00:00", 652, 215, 550, 351, 28, 239, 15000));
        // Only server records after this time are pulled: the 01-01 record is older, so just the
        // 01-03 one reaches the local store.
        DataPreference.getInstance(app).saveSyncTime(EMAIL, "2026-01-02 00:00:00");
        DatabaseOperator db = new DatabaseOperator(app);
        // Added locally without a server copy, this is the record the push must send.
        db.addRecord(new Record(0, user.id, DateUtils.getDateFromString("2026-01-02 09:00:00", "yyyy-MM-dd HH:mm:ss"),
                64.8f, 21.3f, 55.2f, 35.1f, 2.8f, 23.8f, 1490f, 0, 0f, 0f, 0, null, 0, 0));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until nothing is left unsynced and the avatar URL has reached the user.
        TestSupport.waitFor(() -> db.getUnsyncedRecordOfUser(user.id).isEmpty()
                && account.avatar.equals(user.avatar));

        List<Record> local = db.getRecordsBetween(user.id, "2026-01-01 00:00:00", "2026-12-31 23:59:59");
        assertEquals(2, local.size());
        // Results come back in time order, so the local 01-02 record comes before the pulled 01-03
        // one.
        assertEquals("2026-01-02 09:00:00", local.get(0).time);
        Record pulled = local.get(1);
        assertEquals("2026-01-03 08:00:00", pulled.time);
        // Server integers are tenths: 652 becomes 65.2 kg, 215 becomes 21.5 and 28 becomes 2.8.
        assertEquals(65.2f, pulled.weight, 0.01f);
        assertEquals(21.5f, pulled.fat, 0.01f);
        assertEquals(2.8f, pulled.bone, 0.01f);
        // A pulled record is stored as already synced, so it is not pushed back.
        assertEquals(1, pulled.isSync);

        // The two seeded records plus the pushed one, which is appended last.
        assertEquals(3, account.records.size());
        VendorServer.StoredRecord pushed = account.records.get(2);
        assertEquals("2026-01-02 09:00:00", pushed.time);
        // The push scales the other way: 64.8 becomes 648 and 23.8 becomes 238.
        assertEquals(648, pushed.weight);
        assertEquals(238, pushed.bmi);
        // A completed sync stores a new sync time.
        assertNotEquals("2026-01-02 00:00:00", DataPreference.getInstance(app).getSyncTimeByEmail(EMAIL));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unknownTokenSendsUserToLogin() throws Exception {
        // The server knows no such token, so its answer sends the app back to login and clears the
        // user.
        UserUtils.getInstance().setToken("expired");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(activity::isFinishing);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(UserUtils.getInstance().getUser());
    }
}
