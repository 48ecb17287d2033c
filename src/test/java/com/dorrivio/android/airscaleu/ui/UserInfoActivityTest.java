/*
 * Robolectric tests for the profile screen, each run against a fresh stub vendor server with one
 * account that TestSupport has already logged in. The first test stores a local record for the
 * user and checks the profile fields and the four body-composition descriptions. The second walks
 * the avatar path from permission answers to camera capture, crop and upload, and checks the bytes
 * the server received. The third edits the profile through UserEditActivity and checks that the
 * saved values reach the server account, this screen and the weighing screen of MainActivity.
 * setUp runs before each test and tearDown releases the server afterwards.
 */
package com.dorrivio.android.airscaleu.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.BleTestDevice;
import com.dorrivio.android.airscaleu.TestSupport;
import com.dorrivio.android.airscaleu.bean.Record;
import com.dorrivio.android.airscaleu.data.DatabaseOperator;
import com.dorrivio.android.airscaleu.utils.DateUtils;
import com.dorrivio.android.airscaleu.utils.UserUtils;
import com.dorrivio.android.airscaleu.vo.User;
import com.dorrivio.stub.server.VendorServer;
import com.yalantis.ucrop.UCrop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
    /**
     * The same address both creates the server account and logs in, so the session belongs to that
     * account.
     */
    private static final String EMAIL = "ann@test.cn";

    private VendorServer vendor;
    /**
     * Kept so the tests can read what the server stored, such as the name, the avatar URL and the
     * avatar bytes.
     */
    private VendorServer.Account account;
    private Application app;
    /**
     * The logged-in user; its id ties the seeded record to this account.
     */
    private User user;

    @Before
    public void setUp() throws Exception {
        vendor = VendorServer.start();
        // Gender 0 is shown as female (the first test expects iv_female selected), with height 165
        // cm, goal weight 55 kg and the birthday in server format.
        account = vendor.addAccount(EMAIL, "secret", "Ann", 0, 165f, 55f, "1995-05-01");
        app = RuntimeEnvironment.getApplication();
        // Login has to come after addAccount, because it needs the account to exist on the server.
        user = TestSupport.login(vendor, EMAIL);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown(vendor);
    }

    /**
     * Reads the text of the TextView with the given id as a plain String.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void showsUserAndServerTagsOfLastRecord() throws Exception {
        // The record belongs to user.id, so the screen treats it as the user's last record and
        // fills its descriptions from these values.
        new DatabaseOperator(app).addRecord(new Record(0, user.id, DateUtils.getDateFromString("2026-01-02 09:00:00", "yyyy-MM-dd HH:mm:ss"),
                64.8f, 36f, 55.2f, 35.1f, 2.0f, 23.8f, 1490f, 0, 0f, 0f, 0, null, 0, 0));

        // setup() takes the activity through create, start and resume, so its views are filled
        // before any check.
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // The four descriptions are filled later than the other fields, so the test polls until
        // every one of them is non-empty before it asserts anything.
        TestSupport.waitFor(() -> text(activity, R.id.tv_bone_desc).length() > 0 && text(activity, R.id.tv_fat_desc).length() > 0
                && text(activity, R.id.tv_muscle_desc).length() > 0 && text(activity, R.id.tv_water_desc).length() > 0);

        assertEquals("Ann", text(activity, R.id.tv_user_name));
        // The stored birthday 1995-05-01 is shown with slashes.
        assertEquals("1995/05/01", text(activity, R.id.tv_birthday));
        assertEquals("165.0", text(activity, R.id.tv_height));
        // Goal weight is shown with two decimals and height with one, so 55 becomes "55.00" and
        // 165 becomes "165.0".
        assertEquals("55.00", text(activity, R.id.tv_goal_weight));
        assertTrue(activity.findViewById(R.id.iv_female).isSelected());
        assertFalse(activity.findViewById(R.id.iv_male).isSelected());
        // The label block appears only when a record exists; the third test has no record and
        // expects GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.label_layout).getVisibility());
        assertEquals("High (normal 21.0-34.0%)", text(activity, R.id.tv_fat_desc));
        assertEquals("High (normal 24.3-30.3%)", text(activity, R.id.tv_muscle_desc));
        assertEquals("Normal (45.0-60.0%)", text(activity, R.id.tv_water_desc));
        assertEquals("Low (normal 2.4-2.6 kg)", text(activity, R.id.tv_bone_desc));
    }

    @Test
    public void cameraPhotoIsCroppedAndUploaded() throws Exception {
        // Granting these up front lets the camera path run without stopping to ask for
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // a cancelled permission request answers with no results
        activity.onRequestPermissionsResult(2999, new String[0], new int[0]);
        // Neither request code with empty arrays may start any activity.
        activity.onRequestPermissionsResult(1987, new String[0], new int[0]);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Tapping the photo opens a dialog, and its positive button leads to the camera intent.
        activity.findViewById(R.id.iv_user_photo).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the posted main-looper tasks makes sure the camera start has been recorded.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file name differs on every run, so only the provider prefix of the output URI is
        // compared.
        assertEquals("content://com.dorrivio.android.airscale.e.provider/pictures/", photo.toString().replace(photo.getLastPathSegment(), ""));
        // The result carries no data intent, because the camera writes to the EXTRA_OUTPUT URI
        // instead.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.intent.getComponent().getClassName());
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        Uri source = crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        // The crop input must be the same file the camera was told to write.
        assertEquals(photo.getLastPathSegment(), source.getLastPathSegment());
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // These three bytes stand for the cropped image; the last assert expects the server to
        // hold exactly them.
        byte[] square = {5, 6, 7};
        try (OutputStream out = new FileOutputStream(cropped.getPath())) {
            out.write(square);
        }
        // The crop result hands back the output URI, as UCrop reports it.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));

        // The upload runs asynchronously, so the test polls until the local user's avatar is a URL
        // under the server's /avatar/ path.
        TestSupport.waitFor(() -> UserUtils.getInstance().getUser().avatar.startsWith(vendor.url("/avatar/")));
        assertEquals(account.avatar, UserUtils.getInstance().getUser().avatar);
        assertArrayEquals(square, account.avatarBytes);
    }

    @Test
    public void editIsSavedAndShownOnProfileAndWeighingScreen() throws Exception {
        // Prepares the test BLE device before MainActivity starts.
        BleTestDevice.prepare();
        // MainActivity is kept alive so the test can check that the weighing screen also shows the
        // edited values.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // With no stored record, the label block stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.label_layout).getVisibility());

        info.findViewById(R.id.edit_button).performClick();
        // The intent started by the edit button is passed on, so UserEditActivity gets whatever
        // extras it carries.
        Intent next = shadowOf(info).getNextStartedActivity();
        UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class, next).setup().get();
        assertEquals("Ann", text(edit, R.id.name_edit));
        ((EditText) edit.findViewById(R.id.name_edit)).setText("Bea");
        // Selecting male makes the saved gender 1.
        edit.findViewById(R.id.iv_male).performClick();
        ((EditText) edit.findViewById(R.id.height_edit)).setText("300");
        ((EditText) edit.findViewById(R.id.goal_weight_edit)).setText("60");
        // A height of 300 is refused with a message that ends in " 300.0f", and the edit screen
        // stays open.
        edit.findViewById(R.id.confirm_button).performClick();
        assertEquals(edit.getString(R.string.act_log_msg_height_interval) + " 300.0f",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(edit.isFinishing());

        ((EditText) edit.findViewById(R.id.height_edit)).setText("170.5");
        edit.findViewById(R.id.confirm_button).performClick();
        // Saving goes through the server, so the test polls until the edit screen finishes.
        TestSupport.waitFor(edit::isFinishing);

        assertEquals("Bea", account.name);
        assertEquals(1, account.gender);
        assertEquals(170.5f, account.height, 0.01f);
        assertEquals(60f, account.goalWeight, 0.01f);
        // The birthday was not edited and stays as the server had it.
        assertEquals("1995-05-01", account.birthday);
        assertEquals("Bea", text(info, R.id.tv_user_name));
        assertTrue(info.findViewById(R.id.iv_male).isSelected());
        assertEquals("1995/05/01", text(info, R.id.tv_birthday));
        assertEquals("170.5", text(info, R.id.tv_height));
        assertEquals("60.00", text(info, R.id.tv_goal_weight));
        // The weighing screen shows the new name and goal weight too, with no restart.
        assertEquals("Bea", text(main, R.id.tv_user_name));
        assertEquals("60.00", text(main, R.id.tv_target_weight));
    }
}
