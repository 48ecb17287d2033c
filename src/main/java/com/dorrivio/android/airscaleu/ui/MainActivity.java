/*
 * Runs the main weighing screen. It takes scale events from a Bluetooth helper, works out body
 * composition from weight and resistance, shows the results, stores each reading locally and
 * uploads it. Startup first checks location permission, then starts Bluetooth. With a token it
 * also fetches the avatar, validates the token and pulls cloud records since the last sync, and
 * only after that pull succeeds are local unsynced records pushed. A broadcast receiver refreshes
 * unit, avatar and user info, and a sliding menu hosts two fragments. Menu screens cover the
 * weight view through switchMenuFragment and the shared inWeightFragment flag, which the device
 * callback checks before handling measurement events.
 */
package com.dorrivio.android.airscaleu.ui;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.dorrivio.android.airscaleu.BaseActivity;
import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.bean.CommonResult;
import com.dorrivio.android.airscaleu.bean.Record;
import com.dorrivio.android.airscaleu.bean.ScaleData;
import com.dorrivio.android.airscaleu.bean.UserAvatarBean;
import com.dorrivio.android.airscaleu.data.DataPreference;
import com.dorrivio.android.airscaleu.data.DatabaseOperator;
import com.dorrivio.android.airscaleu.http.HttpCallback;
import com.dorrivio.android.airscaleu.http.HttpManager;
import com.dorrivio.android.airscaleu.service.YHBluetoothUtil;
import com.dorrivio.android.airscaleu.ui.fragment.MenuFragment;
import com.dorrivio.android.airscaleu.ui.fragment.UserManageFragment;
import com.dorrivio.android.airscaleu.utils.DateUtils;
import com.dorrivio.android.airscaleu.utils.FormulaConverter;
import com.dorrivio.android.airscaleu.utils.LogUtils;
import com.dorrivio.android.airscaleu.utils.Setting;
import com.dorrivio.android.airscaleu.utils.Tools;
import com.dorrivio.android.airscaleu.utils.UserUtils;
import com.dorrivio.android.airscaleu.vo.ScaleRecordVo;
import com.dorrivio.android.airscaleu.vo.User;
import com.dorrivio.android.airscaleu.widget.BallLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends BaseActivity {
    /**
     * Actions handled by the receiver registered in onCreate; other components broadcast them to
     * make this screen refresh.
     */
    public static final String ACTION_UPDATE_USER_INFO = "com.dorrivio.ems.ACTION_UPDATE_USER_INFO";
    public static final String ACTION_UPDATE_AVATAR = "com.dorrivio.ems.ACTION_UPDATE_AVATAR";
    public static final String ACTION_UPDATE_UNIT = "com.dorrivio.ems.ACTION_UPDATE_UNIT";

    /**
     * Created in onCreate and given the device callback there, but started only from
     * initBusinessAfterPermission; released in onDestroy.
     */
    private YHBluetoothUtil bluetoothUtil;

    private ViewHolder viewHolder;

    /**
     * Holds the running weight animation so runWeightAnimation can end it before starting another,
     * which stops two animators from writing the weight text at once.
     */
    private ValueAnimator valueAnimator;
    /**
     * Latest computed reading, null until the first weighing that has a logged-in user. The tip
     * click handlers return early while it is null.
     */
    private Record mWeightRecord;
    /**
     * Matched against the request code in onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION_CODE = 4;

    /**
     * Registered in onCreate and unregistered in onDestroy. Each action refreshes only its own
     * part of the screen.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_UPDATE_UNIT.equals(action)) {
                updateUnit();
            } else if (ACTION_UPDATE_AVATAR.equals(action)) {
                // The menu fragment reloads its data, which is how a new avatar reaches the
                // screen.
                if (viewHolder.mMenuFragment != null) {
                    viewHolder.mMenuFragment.updateData();
                }
            } else if (ACTION_UPDATE_USER_INFO.equals(action)) {
                updateUserInfo();
            }
        }
    };

    /**
     * Measurement events call interrupt first and are dropped while a menu screen covers the
     * weight view. Connection-state events, onInitialValue and onUnitChange always update the
     * view.
     */
    YHBluetoothUtil.OnDeviceCallback deviceCallback = new YHBluetoothUtil.OnDeviceCallback() {

        // Scale events are ignored while another screen covers the weight view.
        public boolean interrupt() {
            // The flag is cleared in onPause and whenever switchMenuFragment shows a menu screen.
            // It is set again when that screen is closed, and in onResume unless one is shown.
            if (!inWeightFragment) {
                // Clearing the readout here means a covered weight view shows no stale values when
                // it is revealed again.
                resetUserWeight();
                return true;
            }
            return false;
        }

        @Override
        public void onStartWeight() {
            if (interrupt()) return;
            // Old composition values are zeroed so a new weighing doesn't show them next to the
            // live weight.
            resetRecordUI();
            viewHolder.ball_loading_view.setVisibility(View.VISIBLE);
            showErrorInUI(R.string.RootViewController_FatScale_weighing, null);
        }

        @Override
        public void onInitialValue(float value) {
            // The live value is shown in white because the BMI colour of the previous reading no
            // longer applies to it.
            viewHolder.tv_weight_value.setTextColor(getResources().getColor(R.color.color_white));
            setWeightValue(value);
            resetRecordUI();
        }

        @Override
        public void onUnitChange() {
            updateUnit();
        }

        @Override
        public void onDisconnected() {
            viewHolder.ball_loading_view.setVisibility(View.GONE);
            restoreLastRecord();
            viewHolder.tv_tip.setText(R.string.RootViewController_Wait_Connect);
        }


        @Override
        public void onWeightNegative() {
            if (interrupt()) return;
            viewHolder.ball_loading_view.setVisibility(View.GONE);
            restoreLastRecord();
        }

        @Override
        public void onImpedanceError() {
            if (interrupt()) return;

            viewHolder.ball_loading_view.setVisibility(View.GONE);
            showErrorInUI(R.string.RootViewController_FatScale_Hint, "Error");
            restoreLastRecord();
        }

        @Override
        public void onLowBattery() {
            if (interrupt()) return;
            viewHolder.ball_loading_view.setVisibility(View.GONE);
            showErrorInUI(R.string.RootViewController_Error_Low_Power, "Lo");
        }

        @Override
        public void onWeightOverload() {
            if (interrupt()) return;
            viewHolder.ball_loading_view.setVisibility(View.GONE);
            // Unit 1 is treated as kilograms throughout this class and any other value as pounds,
            // so the over-weight tip names the matching limit.
            int text = Setting.WEIGHT_UNIT == 1 ? R.string.RootViewController_Error_Over_Weight_kg : R.string.RootViewController_Error_Over_Weight_lb;
            showErrorInUI(text, "Err");
        }

        @Override
        public void onUnknownError() {
            if (interrupt()) return;
            viewHolder.ball_loading_view.setVisibility(View.GONE);
            restoreLastRecord();
        }

        @Override
        public void onNormalWeight(ScaleData weight) {
            if (interrupt()) return;
            // Readings with no positive weight are ignored and the view is left untouched.
            if (weight == null || weight.getWeight() <= 0.0f) return;
            viewHolder.ball_loading_view.setVisibility(View.GONE);
            viewHolder.tv_tip.setText(R.string.RootViewController_Measuring_Fat);
            // The fat value here only validates the reading. A negative result zeroes the fields,
            // shows an error and stores nothing. With no user, getFatInfo returns 0, so
            // updateAfterWeight runs but stops after showing the weight.
            float fatInfo = getFatInfo(weight.getWeight(), weight.getResistance());
            if (fatInfo < 0) {
                resetRecordUI();
                showErrorInUI(R.string.fat_error_tip_text, "Error");
            } else {
                updateAfterWeight(weight);
            }
        }

        @Override
        public void onConnected() {
            viewHolder.tv_tip.setText(R.string.RootViewController_Have_Connected);
        }

        @Override
        public void onConnecting() {
            // Shows the same text as onConnected.
            viewHolder.tv_tip.setText(R.string.RootViewController_Have_Connected);
        }

        @Override
        public void onPowerOff() {
            viewHolder.ball_loading_view.setVisibility(View.GONE);
            restoreLastRecord();
            viewHolder.tv_tip.setText(R.string.RootViewController_Wait_Connect);
        }

        @Override
        public void onUnStable() {
            viewHolder.ball_loading_view.setVisibility(View.GONE);
            restoreLastRecord();
            viewHolder.tv_tip.setText(R.string.RootViewController_Error_UnStable);
        }
    };

    /**
     * Starts this screen from any activity without extras; the screen reads all of its state from
     * UserUtils and Setting.
     */
    public static void launch(Activity context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ViewHolder is built, because the ViewHolder constructor
        // looks up views.
        setContentView(R.layout.activity_main);
        viewHolder = new ViewHolder();
        bluetoothUtil = new YHBluetoothUtil(this);
        // The callback is attached before any scanning, since scanning only begins in
        // initBusinessAfterPermission.
        bluetoothUtil.registerDeviceCallback(deviceCallback);


        IntentFilter filter = new IntentFilter();
        filter.addAction(MainActivity.ACTION_UPDATE_UNIT);
        filter.addAction(MainActivity.ACTION_UPDATE_AVATAR);
        filter.addAction(MainActivity.ACTION_UPDATE_USER_INFO);
        registerReceiver(receiver, filter);

        // Everything that needs Bluetooth runs from here, either at once or after the permission
        // dialog answers.
        checkRequiredPermission();
    }


    /**
     * check permission
     */
    private void checkRequiredPermission() {
        // From API 23, fine location is a runtime permission. If it is denied, a request is made
        // and setup continues in onRequestPermissionsResult. Older versions grant it at install,
        // so setup runs immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.
                    ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.
                        ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_CODE);
            } else {
                initBusinessAfterPermission();
            }
        } else {
            initBusinessAfterPermission();
        }
    }

    /**
     * The goal weight is held in kilograms and converted to pounds for display when the unit isn't
     * 1. Does nothing when no user is logged in.
     */
    private void updateUserInfo() {
        User user = UserUtils.getInstance().getUser();
        if (user == null) return;
        setTargetWeightValue(Setting.WEIGHT_UNIT == 1 ? user.goalWeight : FormulaConverter.kg2lb(user.goalWeight));
        if (viewHolder.mMenuFragment != null) {
            viewHolder.mMenuFragment.updateData();
        }
        viewHolder.tv_user_name.setText(user.name);
    }

    /**
     * Updates both unit labels even with no user; the target weight is redrawn only when a user
     * exists.
     */
    private void updateUnit() {
        viewHolder.tv_weight_unit_value.setText(Setting.WEIGHT_UNIT_STRING);
        viewHolder.tv_bone_weight_value.setText(Setting.WEIGHT_UNIT_STRING);
        User user = UserUtils.getInstance().getUser();
        if (user == null) return;
        float value = user.goalWeight;
        setTargetWeightValue(Setting.WEIGHT_UNIT == 1 ? value : FormulaConverter.kg2lb(value));
    }

    /**
     * init business logic
     */
    private void initBusinessAfterPermission() {
        // Bluetooth starts before the user checks, so the scale can be used whether or not anyone
        // is logged in.
        bluetoothUtil.start();
        User user = UserUtils.getInstance().getUser();
        if (user != null) {
            viewHolder.tv_user_name.setText(user.name);
            setTargetWeightValue(Setting.WEIGHT_UNIT == 1 ? user.goalWeight : FormulaConverter.kg2lb(user.goalWeight));
            // With a token, three independent requests start, and their callbacks may finish in
            // any order. Without a token the screen runs as a guest: both menu buttons are hidden,
            // the back button is shown, and sliding is disabled so neither menu can be dragged
            // open.
            if (!TextUtils.isEmpty(UserUtils.getInstance().getToken())) {
                getUserAvatar();
                checkToken();
                syncWeightRecord(user.email);
            } else {
                viewHolder.menu_button.setVisibility(View.GONE);
                viewHolder.user_manage_button.setVisibility(View.GONE);
                viewHolder.back_button.setVisibility(View.VISIBLE);
                viewHolder.mSlidingMenu.setSlidingEnabled(false);
            }
        }
        // The unit labels are set on every path, including when there is no user.
        viewHolder.tv_weight_unit_value.setText(Setting.WEIGHT_UNIT_STRING);
        viewHolder.tv_bone_weight_value.setText(Setting.WEIGHT_UNIT_STRING);
        viewHolder.ball_loading_view.setVisibility(View.GONE);
    }

    /**
     * Stores the returned URL on the in-memory user and then has the menu fragment reload it;
     * failures are ignored.
     */
    private void getUserAvatar() {
        String token = UserUtils.getInstance().getToken();
        Map<String, String> param = new HashMap<>();
        param.put("token", token);
        HttpManager.getAvatarImageUrl(param, new HttpCallback<UserAvatarBean>(getApplicationContext()) {

            @Override
            public void onSuccess(UserAvatarBean respond) {
                // Only code 0 with data counts as success.
                if (respond.rep.code == 0 && respond.rep.data != null) {
                    String avatarUrl = respond.rep.data.url;
                    User user = UserUtils.getInstance().getUser();
                    if (user != null) {
                        user.avatar = avatarUrl;
                    }
                    updateUserAvatar();
                }
            }

            @Override
            public void onFail(String message) {

            }
        });
    }

    /**
     * A server code of 1 means the token is no longer valid: the user is cleared, the login screen
     * opens and this screen finishes. Network failures leave the session as it is.
     */
    private void checkToken() {
        String token = UserUtils.getInstance().getToken();
        if (TextUtils.isEmpty(token)) return;
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        HttpManager.checkToken(params, new HttpCallback<CommonResult>(getApplicationContext()) {
            @Override
            public void onSuccess(CommonResult respond) {
                if (respond.rep.code == 1) {
                    UserUtils.getInstance().setUser(null);
                    LoginActivity.launch(self());
                    finish();
                }
            }

            @Override
            public void onFail(String message) {

            }
        });
    }

    /**
     * Pulls records newer than the sync time stored for this email, inserts each one into the
     * local database, saves now as the new sync time, and only then pushes local unsynced records.
     * If the pull fails, nothing is pushed during this start.
     */
    private void syncWeightRecord(String email) {
        String token = DataPreference.getInstance(getApplicationContext()).getUserToken();
        if (TextUtils.isEmpty(token)) return;
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("since", DataPreference.getInstance(getApplicationContext()).getSyncTimeByEmail(email));
        HttpManager.getScaleRecords(params, new HttpCallback<ScaleRecordVo>(getApplicationContext()) {
            @Override
            public void onSuccess(ScaleRecordVo respond) {
                int code = respond.rep.code;
                List<ScaleRecordVo.CloudRecord> cloudScaleRecords = null;
                if (respond.rep.data != null) {
                    cloudScaleRecords = respond.rep.data.records;
                }
                if (code == 0 && cloudScaleRecords != null) {
                    DatabaseOperator helper = new DatabaseOperator(MainActivity.this.self());
                    for (ScaleRecordVo.CloudRecord cloudRecord : cloudScaleRecords) {
                        // Cloud values arrive in tenths, so each is scaled by 0.1; a weight of 652
                        // becomes 65.2.
                        float weight = cloudRecord.weight * 0.1f;
                        float fat = cloudRecord.fat * 0.1f;
                        float water = cloudRecord.water * 0.1f;
                        float muscle = cloudRecord.muscle * 0.1f;
                        float bone = cloudRecord.bone * 0.1f;
                        float bmi = cloudRecord.bmi * 0.1f;
                        float bmr = cloudRecord.bmr * 0.1f;

                        // Each record is tied to the current user's id and to the server time
                        // parsed with the given pattern.
                        Record record = new Record(0, UserUtils.getInstance().getUser().getId(),
                                DateUtils.getDateFromString(cloudRecord.time, "yyyy-MM-dd HH:mm:ss"),
                                weight, fat, water, muscle, bone, bmi, bmr,
                                1, cloudRecord.lng, cloudRecord.lat,
                                0, cloudRecord.ip, 0, 0);
                        helper.addRecord(record);
                    }
                    String email = UserUtils.getInstance().getEmail();
                    // Saving the current time means the next pull asks only for records newer than
                    // this sync.
                    DataPreference.getInstance(MainActivity.this.self()).saveSyncTime(email, DateUtils.nowDate());
                    sendUnSyncedRecordToServer();
                }
            }

            @Override
            public void onFail(String message) {

            }
        });
    }

    private void sendUnSyncedRecordToServer() {
        User user = UserUtils.getInstance().getUser();
        if (user == null) return;
        DatabaseOperator operator = new DatabaseOperator(self());
        // Pushes every local record of this user that the database reports as unsynced.
        pushScaleRecordsToCloud(operator.getUnsyncedRecordOfUser(user.getId()));
    }

    /**
     * Batch upload of the given records. On code 0 each record is marked synced and written back,
     * and the sync time is refreshed. On code 1 the failure is only logged and the records keep
     * their unsynced state. Empty lists and missing tokens send nothing.
     */
    private void pushScaleRecordsToCloud(final ArrayList<Record> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        String token = UserUtils.getInstance().getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        List<Map<String, Object>> recordsList = new ArrayList<>();
        for (Record record : list) {
            // Each record is serialized by its own recordToHashMap, so the wire format is defined
            // there.
            Map<String, Object> recordMap = record.recordToHashMap();
            recordsList.add(recordMap);
        }
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("token", token);
        param.put("records", recordsList);
        HttpManager.setScaleRecords(param, new HttpCallback<CommonResult>(getApplicationContext()) {
            @Override
            public void onSuccess(CommonResult respond) {
                int code = respond.rep.code;
                if (code == 0) {
                    DatabaseOperator operator = new DatabaseOperator(MainActivity.this.self());
                    // Records are marked in memory first so that updateRecords persists the new
                    // flag.
                    for (Record record : list) {
                        record.setIsSync(1);
                    }
                    operator.updateRecords(list);
                    String email = UserUtils.getInstance().getEmail();
                    DataPreference.getInstance(self()).saveSyncTime(email, DateUtils.nowDate());
                } else if (code == 1) {
                    LogUtils.i("MainActivity", "pushScaleRecordsToCloud:  invalid token for push scale records to server.");
                }
            }

            @Override
            public void onFail(String message) {

            }
        });
    }

    /**
     * Zeroes the composition fields only; the weight text and the tip stay as they are.
     */
    private void restoreLastRecord() {
        resetRecordUI();
    }

    /**
     * Uploads one fresh reading together with app, language and client tags. Only code 0 marks it
     * synced in the database, so a failed upload leaves its sync flag unset.
     */
    private void pushScaleRecordToCloud(final Record record) {
        if (record == null) {
            return;
        }
        String token = UserUtils.getInstance().getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        Map<String, Object> recordMap = record.recordToHashMap();
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("token", token);
        param.put("record", recordMap);
        param.put("app", "AirScaleU");
        // The language value is derived from the app's own locale setting rather than the system
        // one.
        param.put("language", Tools.getReqLanguage(Tools.getAppLocale().toString()));
        param.put("client", "Android");
        HttpManager.setScaleRecord(param, new HttpCallback<CommonResult>(getApplicationContext()) {
            @Override
            public void onSuccess(CommonResult respond) {
                int code = respond.rep.code;
                if (code == 0) {
                    record.setIsSync(1);
                    DatabaseOperator operator = new DatabaseOperator(self());
                    operator.updateRecord(record);
                }
            }

            @Override
            public void onFail(String message) {

            }
        });
    }

    /**
     * These placeholders use the same number formats that updateWeightInfo writes, so the layout
     * width stays stable.
     */
    private void resetRecordUI() {
        viewHolder.tv_fat_value.setText("0.0%");
        viewHolder.tv_musle_value.setText("0.0%");
        viewHolder.tv_water_value.setText("0.0%");
        viewHolder.tv_bone_weight.setText("0.00");
        viewHolder.tv_bmi_value.setText("0.0");
        viewHolder.tv_metabolism_value.setText("0");
    }

    /**
     * Bands: 28 and above is red, 24 to 28 orange, 18.5 to 24 green, and anything lower purple. It
     * is called only with mWeightRecord's own BMI, so both values compared are the same. For
     * example, 22.5 fails the first two tests and passes the third, giving green.
     */
    private void changeWeightColor(float bmi) {
        if (bmi >= 28.0f) {
            viewHolder.tv_weight_value.setTextColor(getResources().getColor(R.color.color_red));
        } else if (bmi >= 24.0f && mWeightRecord.getBmi() < 28.0f) {
            viewHolder.tv_weight_value.setTextColor(getResources().getColor(R.color.color_orange));
        } else if (bmi >= 18.5f && mWeightRecord.getBmi() < 24.0f) {
            viewHolder.tv_weight_value.setTextColor(getResources().getColor(R.color.color_green));
        } else {
            viewHolder.tv_weight_value.setTextColor(getResources().getColor(R.color.color_purple));
        }
    }

    /**
     * Values are formatted with two decimals and a dot separator, so 65.234 shows as "65.23". A
     * value of zero or below also resets the colour to white.
     */
    private void setWeightValue(float value) {
        if (value <= 0.0f) {
            viewHolder.tv_weight_value.setTextColor(getResources().getColor(R.color.color_white));
        }
        viewHolder.tv_weight_value.setText(String.format(Locale.CHINA, "%.2f", value));
    }

    private void setBoneWeightValue(float value) {
        viewHolder.tv_bone_weight.setText(String.format(Locale.CHINA, "%.2f", value));
    }

    /**
     * A goal of zero or less counts as unset: the label is hidden and the value cleared.
     */
    private void setTargetWeightValue(float value) {
        if (value <= 0.0f) {
            viewHolder.tv_1.setVisibility(View.INVISIBLE);
            viewHolder.tv_target_weight.setText("");
        } else {
            viewHolder.tv_1.setVisibility(View.VISIBLE);
            viewHolder.tv_target_weight.setText(String.format(Locale.CHINA, "%.2f", value));
        }
    }

    /**
     * Steps in order: show the final weight, compute the record, then set colour, composition and
     * tip, animate up to the weight, and save and upload. Composition is always computed from
     * kilograms even when pounds are shown.
     */
    private void updateAfterWeight(ScaleData weight) {
        if (weight == null) return;

        setWeightValue(Setting.WEIGHT_UNIT == 1 ? weight.weight : weight.lbWeight);

        mWeightRecord = createRecord(weight.weight, weight.resistance);
        // With no user there is no record, so only the weight number is shown.
        if (mWeightRecord == null) return;

        changeWeightColor(mWeightRecord.getBmi());
        updateWeightInfo(mWeightRecord);
        initPromptTextWithFatAfterWeigh(mWeightRecord.getFat());
        runWeightAnimation(Setting.WEIGHT_UNIT == 1 ? weight.weight : weight.lbWeight);
        // The record is saved locally before the upload, so the upload callback can update the
        // stored row's sync flag.
        if (UserUtils.getInstance().getUser() != null) {
            DatabaseOperator operator = new DatabaseOperator(self());
            operator.addRecord(mWeightRecord);
            // push to cloud
            pushScaleRecordToCloud(mWeightRecord);
        }
    }

    /**
     * Written by the animation listener on each visible step and reset whenever an animation
     * starts.
     */
    private float lastValue = 0.0f; // 上次刷新的数值

    /**
     * The animation counts up from two thirds of the target over 1.5 s and slows near the end. For
     * a target of 60, wUnit is 20, so it starts at 40, and the text changes only after the value
     * has moved at least 1 (wUnit / 20) since the last write, or on the final value.
     */
    private void runWeightAnimation(float endValue) {
        if (valueAnimator != null) valueAnimator.end();
        final float duration = 1500f;
        final float wUnit = endValue / 3;
        lastValue = wUnit * 2;
        valueAnimator = ValueAnimator.ofFloat(lastValue, endValue);
        valueAnimator.setDuration((long) duration);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(animation -> {
            float currentValue = (float) animation.getAnimatedValue();
            // Skipping small steps limits how often the TextView is updated; the end-value check
            // makes sure the exact target is always written.
            boolean equalValue = currentValue - lastValue < wUnit / 20;
            if (equalValue && (currentValue < endValue)) {
                return;
            }
            setWeightValue(currentValue);
            lastValue = currentValue;
        });
        valueAnimator.start();
    }


    /**
     * Age is whole days divided by 365, then taken modulo 365; for example, 10,957 days gives 30.
     * The birthday must be non-null. Returns 0 when there is no user.
     */
    private float getFatInfo(float weight, int resistance) {
        User user = UserUtils.getInstance().getUser();
        if (user == null) return 0.0f;
        float height = user.height;
        int sex = user.gender;
        Date current = new Date();
        Date birthday = user.getBirthday();
        long diffMillis = current.getTime() - birthday.getTime();
        long days = diffMillis / (1000 * 60 * 60 * 24);
        int age = (int) ((days / 365) % 365);
        return FormulaConverter.getFat(weight, height, age, resistance, sex);
    }

    /**
     * Uses the same age derivation as getFatInfo. Water depends on the computed fat, and every
     * value is on a kilogram basis. The user id is assigned after construction because this
     * constructor takes none. Returns null without a user.
     */
    @Nullable
    private Record createRecord(float weight, int resistance) {
        User user = UserUtils.getInstance().getUser();
        if (user == null) return null;
        float height = user.height;
        int sex = user.gender;
        Date date = new Date();
        Date birthday = user.getBirthday();
        long diffMillis = date.getTime() - birthday.getTime();
        long days = diffMillis / (1000 * 60 * 60 * 24);
        int age = (int) ((days / 365) % 365);
        float fat = FormulaConverter.getFat(weight, height, age, resistance, sex);
        float water = FormulaConverter.getWater(fat, resistance, sex);
        float muscle = FormulaConverter.getMuscle(weight, height, age, sex);
        float bone = FormulaConverter.getBone(weight, height, age, sex);
        float bmiValue = FormulaConverter.getBmi(weight, height);
        float bmr = FormulaConverter.getBmr(weight, height, age, sex);
        Record record = new Record(0, date, weight, fat, water, muscle, bone, bmiValue, bmr);
        record.uid = user.id;
        return record;
    }

    /**
     * Fat below 10 gives the low tip, 10 to 21 inclusive the normal tip, and anything higher the
     * high tip. The thresholds match onFatClick.
     */
    private void initPromptTextWithFatAfterWeigh(float fat) {
        if (fat < 10.0f) {
            viewHolder.tv_tip.setText(R.string.scale_fat_message_low);
        } else if (fat >= 10.0f && fat <= 21.0f) {
            viewHolder.tv_tip.setText(R.string.scale_fat_message_normal);
        } else {
            viewHolder.tv_tip.setText(R.string.scale_fat_message_high);
        }
    }

    /**
     * A null or empty weightText leaves the weight display unchanged; otherwise the text replaces
     * the number in white. The tip changes only when the resource string isn't empty.
     */
    private void showErrorInUI(int errorString, String weightText) {
        if (!TextUtils.isEmpty(weightText)) {
            viewHolder.tv_weight_value.setTextColor(getResources().getColor(R.color.color_white));
            viewHolder.tv_weight_value.setText(weightText);
        }
        if (!TextUtils.isEmpty(getString(errorString))) {
            viewHolder.tv_tip.setText(getString(errorString));
        }
    }

    /**
     * Percentages show one decimal with a % sign, and BMR is rounded to an integer, so 1523.6
     * shows as "1524". Bone is stored in kilograms and converted for display when the unit isn't
     * 1.
     */
    private void updateWeightInfo(Record record) {
        if (record == null) return;
        viewHolder.tv_fat_value.setText(String.format(Locale.CHINA, "%.1f", record.getFat()) + "%");
        viewHolder.tv_musle_value.setText(String.format(Locale.CHINA, "%.1f", record.getMuscle()) + "%");
        viewHolder.tv_water_value.setText(String.format(Locale.CHINA, "%.1f", record.getWater()) + "%");
        viewHolder.tv_bmi_value.setText(String.format(Locale.CHINA, "%.1f", record.getBmi()));
        viewHolder.tv_metabolism_value.setText(String.valueOf(Math.round(record.getBmr())));
        float bone = Setting.WEIGHT_UNIT == 1 ? record.getBone() : FormulaConverter.kg2lb(record.getBone());
        setBoneWeightValue(bone);

    }

    /**
     * The isAdded check covers a network callback that arrives before the menu fragment's
     * transaction has attached it.
     */
    private void updateUserAvatar() {
        if (viewHolder.mMenuFragment != null && viewHolder.mMenuFragment.isAdded()) {
            viewHolder.mMenuFragment.updateData();
        }
    }

    /**
     * Only this screen's request code is handled. Whether granted or denied, setup continues with
     * initBusinessAfterPermission, so it runs once the dialog closes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (REQUEST_PERMISSION_CODE == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                initBusinessAfterPermission();
            } else {
                initBusinessAfterPermission();
            }
        }
    }

    /**
     * Starts true so events are handled right after creation; it is read by the device callback's
     * interrupt.
     */
    private boolean inWeightFragment = true;

    @Override
    protected void onPause() {
        super.onPause();
        // Measurement events are dropped while this screen isn't in the foreground.
        inWeightFragment = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return, events are accepted again only if no menu screen is covering the weight view.
        inWeightFragment = viewHolder.menu_content.getVisibility() != View.VISIBLE;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the Bluetooth helper and unregisters the receiver that onCreate registered.
        bluetoothUtil.onDestroy();
        if (receiver != null)
            unregisterReceiver(receiver);
    }


    /**
     * Returns the screen to its waiting state: spinner hidden, wait tip shown, composition zeroed.
     */
    private void resetUserWeight() {
        viewHolder.ball_loading_view.setVisibility(View.GONE);
        viewHolder.tv_tip.setText(R.string.ble_wait_weight);
        restoreLastRecord();
    }

    /**
     * Built in onCreate after setContentView. It configures the sliding menu with content, left
     * and right layouts, binds the content views, attaches the two menu fragments, and handles
     * every button click on the content.
     */
    class ViewHolder implements View.OnClickListener {
        private SlidingMenu mSlidingMenu;
        private FrameLayout menu_content;
        private BallLoadingIndicatorView ball_loading_view;

        private TextView tv_user_name;
        private TextView tv_weight_value;
        private TextView tv_fat_value;
        private TextView tv_target_weight;
        private TextView tv_musle_value;
        private TextView tv_water_value;
        private TextView tv_bone_weight;
        private TextView tv_bmi_value;
        private TextView tv_metabolism_value;
        private TextView tv_tip;
        private TextView tv_weight_unit_value;
        private TextView tv_bone_weight_value;
        private TextView tv_1;
        private View user_manage_button;
        private View menu_button;
        private View back_button;

        private UserManageFragment mUserManageFragment;
        private MenuFragment mMenuFragment;

        public ViewHolder() {
            mSlidingMenu = findViewById(R.id.slideMenu);
            mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
            mSlidingMenu.setShadowWidthRes(R.dimen.sliding_menu_shadow_width);
            mSlidingMenu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
            final DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            mSlidingMenu.setFadeDegree(0.35f);
            // Leaves 30% of the screen width of content visible behind an open menu, replacing the
            // resource offset set above; on a 1080 px screen that is 324 px.
            mSlidingMenu.setBehindOffset((dm.widthPixels * 30) / 100);
            mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);

            // The content layout has to be set before initContentView, because its views are
            // looked up by id.
            mSlidingMenu.setContent(R.layout.fragment_main);
            mSlidingMenu.setMenu(R.layout.slide_left_menu_layout);
            mSlidingMenu.setSecondaryMenu(R.layout.slide_right_menu_layout);
            initContentView();
            initMenuFragment();
        }

        private void initContentView() {
            menu_content = findViewById(R.id.menu_content);
            ball_loading_view = findViewById(R.id.ball_loading_view);
            tv_user_name = findViewById(R.id.tv_user_name);
            tv_weight_value = findViewById(R.id.tv_weight_value);
            tv_fat_value = findViewById(R.id.tv_fat_value);
            tv_target_weight = findViewById(R.id.tv_target_weight);
            tv_musle_value = findViewById(R.id.tv_musle_value);
            tv_water_value = findViewById(R.id.tv_water_value);
            tv_bone_weight = findViewById(R.id.tv_bone_weight);
            tv_bmi_value = findViewById(R.id.tv_bmi_value);
            tv_metabolism_value = findViewById(R.id.tv_metabolism_value);
            tv_tip = findViewById(R.id.tv_tip);
            tv_weight_unit_value = findViewById(R.id.tv_weight_unit_value);
            tv_bone_weight_value = findViewById(R.id.tv_bone_weight_value);
            menu_button = findViewById(R.id.menu_button);
            user_manage_button = findViewById(R.id.user_manage_button);
            back_button = findViewById(R.id.back_button);
            tv_1 = findViewById(R.id.tv_1);
            // The six indicator buttons below only change the tip text from mWeightRecord.
            menu_button.setOnClickListener(this);
            user_manage_button.setOnClickListener(this);
            back_button.setOnClickListener(this);

            findViewById(R.id.fat_button).setOnClickListener(this);
            findViewById(R.id.muscle_button).setOnClickListener(this);
            findViewById(R.id.water_button).setOnClickListener(this);
            findViewById(R.id.bone_button).setOnClickListener(this);
            findViewById(R.id.bmi_button).setOnClickListener(this);
            findViewById(R.id.metabolism_button).setOnClickListener(this);
        }

        /**
         * commitAllowingStateLoss avoids an exception if the activity has already saved its state
         * when this runs.
         */
        private void initMenuFragment() {
            mMenuFragment = MenuFragment.newInstance();
            mUserManageFragment = UserManageFragment.newInstance();
            androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.slide_menu_layout, mMenuFragment);
            transaction.replace(R.id.right_menu_layout, mUserManageFragment);
            transaction.commitAllowingStateLoss();
        }

        private void closeMenu() {
            mSlidingMenu.showContent(true);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.menu_button:
                    mSlidingMenu.showMenu(true);
                    break;
                case R.id.user_manage_button:
                    mSlidingMenu.showSecondaryMenu(true);
                    break;
                case R.id.back_button:
                    LoginActivity.launch(self());
                    finish();
                    break;
                case R.id.fat_button:
                    onFatClick();
                    break;
                case R.id.muscle_button:
                    onMuscleClick();
                    break;
                case R.id.water_button:
                    onWaterClick();
                    break;
                case R.id.bone_button:
                    onBoneClick();
                    break;
                case R.id.bmi_button:
                    onBmiClick();
                    break;
                case R.id.metabolism_button:
                    onMetabolismClick();
                    break;
            }
        }

    }

    /**
     * A null fragment closes the current menu screen: the container is hidden, events are accepted
     * again and the readout is reset. A non-null fragment is placed over the weight view, the
     * sliding menu closes, and measurement events are suspended.
     */
    public void switchMenuFragment(Fragment fragment) {
        if (fragment == null) {
            getSupportFragmentManager().popBackStack();
            viewHolder.menu_content.setVisibility(View.GONE);
            inWeightFragment = true;
            viewHolder.tv_tip.setText(R.string.ble_wait_weight);
            viewHolder.closeMenu();
            resetUserWeight();
            return;
        }
        viewHolder.menu_content.setVisibility(View.VISIBLE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.menu_content, fragment);
        transaction.commitAllowingStateLoss();
        viewHolder.closeMenu();
        inWeightFragment = false;
    }

    /**
     * Lets hosted fragments open the left menu.
     */
    public void showLeftMenu() {
        viewHolder.mSlidingMenu.showMenu(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When this request code returns, the app locale is applied to this activity again.
        if (requestCode == 0x3E9) {
            Tools.setLocale(this);
        }
    }

    /**
     * Same bands as the tip set after weighing: below 10 low, 10 to 21 normal, above 21 high.
     */
    private void onFatClick() {
        if (mWeightRecord == null) return;
        float fatValue = mWeightRecord.getFat();
        if (fatValue < 10.0f) {
            viewHolder.tv_tip.setText(R.string.scale_fat_message_low);
        } else if (fatValue >= 10.0f && fatValue <= 21.0f) {
            viewHolder.tv_tip.setText(R.string.scale_fat_message_normal);
        } else {
            viewHolder.tv_tip.setText(R.string.scale_fat_message_high);
        }
    }

    /**
     * Below 31 is low, 31 to 40 inclusive normal, and above 40 high; a value of 35.2 gives the
     * normal tip.
     */
    private void onMuscleClick() {
        if (mWeightRecord == null) return;
        float muscleValue = mWeightRecord.getMuscle();
        if (muscleValue < 31.0f) {
            viewHolder.tv_tip.setText(R.string.scale_muscle_message_low);
        } else if (muscleValue >= 31.0f && muscleValue <= 40.0f) {
            viewHolder.tv_tip.setText(R.string.scale_muscle_message_normal);
        } else {
            viewHolder.tv_tip.setText(R.string.scale_muscle_message_high);
        }

    }

    /**
     * Below 40 is low, 40 to 60 inclusive normal, and above 60 high.
     */
    private void onWaterClick() {
        if (mWeightRecord == null) return;
        float waterValue = mWeightRecord.getWater();
        if (waterValue < 40.0f) {
            viewHolder.tv_tip.setText(R.string.scale_water_message_low);
        } else if (waterValue >= 40.0f && waterValue <= 60.0f) {
            viewHolder.tv_tip.setText(R.string.scale_water_message_normal);
        } else {
            viewHolder.tv_tip.setText(R.string.scale_water_message_high);
        }
    }

    /**
     * Bone is compared in kilograms whatever the display unit: below 1.7 low, 1.7 to 3.0 normal,
     * above that high. A value of 2.5 gives normal.
     */
    private void onBoneClick() {
        if (mWeightRecord == null) return;
        float boneValue = mWeightRecord.getBone();
        if (boneValue < 1.7f) {
            viewHolder.tv_tip.setText(R.string.scale_bone_message_low);
        } else if (boneValue >= 1.7f && boneValue <= 3.0f) {
            viewHolder.tv_tip.setText(R.string.scale_bone_message_normal);
        } else {
            viewHolder.tv_tip.setText(R.string.scale_bone_message_high);
        }
    }

    private void onBmiClick() {
        // The BMI bands are those of changeWeightColor.
        if (mWeightRecord == null) return;
        // A BMI of exactly 24.0 fails the first two tests and gets the high tip.
        float bmiValue = mWeightRecord.getBmi();
        if (bmiValue < 18.5f) {
            viewHolder.tv_tip.setText(R.string.scale_bmi_message_low);
        } else if (bmiValue < 24.0f) {
            viewHolder.tv_tip.setText(R.string.scale_bmi_message_normal);
        } else if (bmiValue < 28.0f) {
            viewHolder.tv_tip.setText(R.string.scale_bmi_message_high);
        } else {
            viewHolder.tv_tip.setText(R.string.scale_bmi_message_obese);
        }
    }

    private void onMetabolismClick() {
        if (mWeightRecord == null) return;
        // BMR is rounded to a whole number before it fills the format argument of the message.
        viewHolder.tv_tip.setText(getString(R.string.scale_metabolism_message, Math.round(mWeightRecord.getBmr())));
    }
}
