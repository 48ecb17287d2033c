/*
 * Robolectric tests of the screens opened from the left menu of MainActivity, run in the zh-rCN
 * configuration. Before each test, setUp logs Ann in, stores four records and starts MainActivity:
 * two this month for Ann, one on day 3 for a different uid and one last month on day 15. The extra
 * records let the tests check that the screens keep only the user's records for the current month.
 * Each test opens an entry through open() and checks the analysis, chart, ranking, settings and
 * activity-page screens against the seeded values or the stub server's answers.
 */
package com.dorrivio.android.airscaleu.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.BleTestDevice;
import com.dorrivio.android.airscaleu.TestSupport;
import com.dorrivio.android.airscaleu.bean.Record;
import com.dorrivio.android.airscaleu.data.DataPreference;
import com.dorrivio.android.airscaleu.data.DatabaseOperator;
import com.dorrivio.android.airscaleu.ui.ActivityUI;
import com.dorrivio.android.airscaleu.ui.MainActivity;
import com.dorrivio.android.airscaleu.ui.OtaActivity;
import com.dorrivio.android.airscaleu.utils.Setting;
import com.dorrivio.android.airscaleu.widget.MonthChartView;
import com.dorrivio.stub.server.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class MenuScreensTest {
    private static final String EMAIL = "ann@scale.cn";

    private final Application app = RuntimeEnvironment.getApplication();
    private VendorServer vendor;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        vendor = VendorServer.start();
        // The server account id becomes the uid of the records, so the app matches them to the
        // logged-in user.
        int uid = vendor.addAccount(EMAIL, "pw", "Ann", 0, 165f, 55f, "1990-05-01").id;
        TestSupport.login(vendor, EMAIL);
        // Only year and month go into the prefix; each record appends its own day and time, and
        // Locale.US keeps the digits plain ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-", Locale.US);
        Calendar calendar = Calendar.getInstance();
        String month = format.format(calendar.getTime());
        // The calendar is moved back only after the current month has been formatted, so it yields
        // last month's prefix for the day-15 record.
        calendar.add(Calendar.MONTH, -1);
        DatabaseOperator db = new DatabaseOperator(app);
        db.addRecord(record(uid, month + "01 08:00:00", 65.2f, 21.5f, 23.9f));
        db.addRecord(record(uid, month + "02 08:00:00", 70f, 30.1f, 25.7f));
        // uid + 1 belongs to no logged-in user, and its record falls on day 3 after both of Ann's.
        db.addRecord(record(uid + 1, month + "03 08:00:00", 90f, 40f, 33f));
        db.addRecord(record(uid, format.format(calendar.getTime()) + "15 08:00:00", 60f, 20f, 22f));

        BleTestDevice.prepare();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the pending main-looper work so MainActivity has finished loading before a test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown(vendor);
    }

    /**
     * Builds a synced record with fixed water, muscle and BMR; bone is weight / 28, so 70 kg gives
     * 2.50.
     */
    private static Record record(int uid, String time, float weight, float fat, float bmi) {
        Record r = new Record();
        r.uid = uid;
        r.time = time;
        r.weight = weight;
        r.fat = fat;
        r.water = 48f;
        r.muscle = 33f;
        r.bone = weight / 28f;
        r.bmi = bmi;
        r.bmr = 1450.5f;
        r.isSync = 1;
        return r;
    }

    /** Opens the left menu, clicks the entry and gives the screen shown over the weighing view. */
    private View open(int entry) {
        main.findViewById(R.id.menu_button).performClick();
        View item = main.findViewById(R.id.slide_menu_layout).findViewById(entry);
        // The entry must be visible, which shows the menu button has opened the menu.
        assertTrue(item.isShown());
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen screen is placed in menu_content over the weighing view.
        return main.findViewById(R.id.menu_content);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void analysisShowsLastRecordBmiBandAndServerAdvice() throws Exception {
        View screen = open(R.id.health_analyse_button);
        // The 70 kg record of day 2 is shown, not the later 90 kg record of another uid.
        assertEquals("70.00", text(screen, R.id.tv_weight));
        assertEquals("kg", text(screen, R.id.tv_weight_value));
        assertEquals("30.1%", text(screen, R.id.tv_fat_value));
        assertEquals("48.0%", text(screen, R.id.tv_water_value));
        assertEquals("33.0%", text(screen, R.id.tv_musle_value));
        // The bone value is 70 / 28 = 2.50.
        assertEquals("2.50", text(screen, R.id.tv_bone_weight));
        // A BMR of 1450.5 is shown rounded to the whole number 1451.
        assertEquals("1451", text(screen, R.id.tv_metabolism_value));
        assertEquals("25.7", text(screen, R.id.tv_bmi));
        ImageView band = screen.findViewById(R.id.iv_bmi);
        // A BMI of 25.7 selects the "little high" band image.
        assertEquals(R.mipmap.bmi_little_high, shadowOf(band.getDrawable()).getCreatedFromResId());

        // The advice text arrives from the server later, so the test polls until it is non-empty.
        TestSupport.waitFor(() -> text(screen, R.id.tv_tip).length() > 0);
        // the server works the BMI out from the record's kg and the user's height
        assertTrue(text(screen, R.id.tv_tip).startsWith("BMI 25.7, body fat 30.1%"));
        // Keeps the diet advice so the test can check that switching back to it shows the same
        // text.
        String diet = text(screen, R.id.tv_tip);
        screen.findViewById(R.id.sport_suggest_button).performClick();
        assertTrue(text(screen, R.id.tv_tip).startsWith("Walk briskly"));
        assertTrue(screen.findViewById(R.id.sport_suggest_button).isSelected());
        screen.findViewById(R.id.eat_suggest_button).performClick();
        assertEquals(diet, text(screen, R.id.tv_tip));
        // Only one advice button is selected at a time.
        assertFalse(screen.findViewById(R.id.sport_suggest_button).isSelected());
    }

    @Test
    public void chartGetsTheMonthsRecordsOfTheUser() {
        // Chart item indexes start at day 1, so index 0 is day 1 and index 1 is day 2.
        MonthChartView chart = open(R.id.health_chart_button).findViewById(R.id.chart_view);
        assertEquals("65.20", chart.getItemData(0));
        assertEquals("70.00", chart.getItemData(1));
        // another user's record, and one of last month
        assertEquals("0.00", chart.getItemData(2));
        // Index 14 is day 15, where only last month's record exists, so it shows zero.
        assertEquals("0.00", chart.getItemData(14));

        // The fat button switches the same chart to fat percent with one decimal.
        main.findViewById(R.id.chart_fat_button).performClick();
        assertEquals("21.5", chart.getItemData(0));
        assertEquals("30.1", chart.getItemData(1));
    }

    @Test
    public void rankingListsTheServersOrder() throws Exception {
        // Points are set on the server accounts before the ranking opens, so the screen must show
        // the order the server returns.
        vendor.account(EMAIL).points = 30;
        vendor.addAccount("bob@scale.cn", "pw", "Bob", 1, 180f, 75f, "1985-01-01").points = 50;
        vendor.addAccount("cid@scale.cn", "pw", "Cid", 1, 170f, 70f, "1995-01-01").points = 10;
        ListView list = open(R.id.integral_rank_button).findViewById(R.id.lv_rank);
        // The adapter is set only after the server answers, so the test polls for it.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getCount());
        // Each row reads rank, a dot, the name, four spaces and the points.
        assertEquals("1. Bob    50", list.getItemAtPosition(0));
        assertEquals("2. Ann    30", list.getItemAtPosition(1));
        assertEquals("3. Cid    10", list.getItemAtPosition(2));
    }

    @Test
    public void unitChangeToLbShowsOnWeighingScreenAndChartAndOtaOpens() {
        View screen = open(R.id.setting_button);
        screen.findViewById(R.id.rb_lb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("lb", DataPreference.getInstance(app).getWeightUnit());
        // The unit change shows on the weighing screen behind the menu with no restart.
        assertEquals("lb", text(main.getWindow().getDecorView(), R.id.tv_weight_unit_value));
        assertEquals("lb", text(main.getWindow().getDecorView(), R.id.tv_bone_weight_value));
        // The 55 kg goal becomes 121.25 lb (55 × about 2.2046).
        assertEquals("121.25", text(main.getWindow().getDecorView(), R.id.tv_target_weight));
        // the next start loads the saved unit
        Setting.WEIGHT_UNIT = 1;
        // Resetting the static unit to kg makes the restarted activity prove that it loads the
        // saved "lb" preference.
        Setting.WEIGHT_UNIT_STRING = "kg";
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("lb", text(restarted.getWindow().getDecorView(), R.id.tv_weight_unit_value));

        screen.findViewById(R.id.ota_button).performClick();
        // The OTA button starts OtaActivity.
        assertEquals(OtaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        MonthChartView chart = open(R.id.health_chart_button).findViewById(R.id.chart_view);
        // The 70 kg record of day 2 shows as 154.32 lb in the chart.
        assertEquals("154.32", chart.getItemData(1));
    }

    @Test
    public void activityPageLoadsTheAddress() {
        // This entry starts ActivityUI as a separate activity rather than filling menu_content.
        open(R.id.activity_button);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityUI.class.getName(), intent.getComponent().getClassName());
        ActivityUI page = Robolectric.buildActivity(ActivityUI.class, intent).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        // The web page loads the /app/activity address of the stub server.
        assertEquals(vendor.url("/app/activity"), shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.back_button).performClick();
        assertTrue(page.isFinishing());
    }
}
