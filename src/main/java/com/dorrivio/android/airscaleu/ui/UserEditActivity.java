/*
 * Edits the cached user's profile and sends it with HttpManager.setUserInfo. onCreate takes the
 * token and email from the intent and the user from UserUtils, then fills the form. submit reads
 * the form, checks required fields, the height range and the birthday, and posts. On code 0 the
 * returned user replaces the cached one, MainActivity.ACTION_UPDATE_USER_INFO is broadcast so
 * other screens reload, and the activity finishes. Any other code or a request failure shows a
 * dialog and leaves the form as typed.
 */
package com.dorrivio.android.airscaleu.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.dorrivio.android.airscaleu.BaseActivity;
import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.bean.UserInfoBean;
import com.dorrivio.android.airscaleu.http.HttpCallback;
import com.dorrivio.android.airscaleu.http.HttpManager;
import com.dorrivio.android.airscaleu.utils.UserUtils;
import com.dorrivio.android.airscaleu.utils.WarnUtils;
import com.dorrivio.android.airscaleu.vo.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Edits name, gender, birthday, height (cm) and goal weight (kg) of the cached user, sent with User SetInfo.
 */
public class UserEditActivity extends BaseActivity {
    private ViewHolder viewHolder;
    private String mToken;
    private String mEmail;
    private User mUser;

    /**
     * Only the token and email travel in the intent; the user shown comes from UserUtils in
     * onCreate.
     */
    public static void launch(Activity activity, String token, String email, User user) {
        Intent intent = new Intent(activity, UserEditActivity.class);
        intent.putExtra("token", token);
        intent.putExtra("email", email);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_edit);
        mToken = getIntent().getStringExtra("token");
        mEmail = getIntent().getStringExtra("email");
        mUser = UserUtils.getInstance().getUser();
        viewHolder = new ViewHolder();
        // ViewHolder must exist before showUser, and both run after setContentView, because the
        // views are looked up in its field initializers.
        viewHolder.showUser(mUser);
    }

    class ViewHolder implements View.OnClickListener {
        EditText name_edit = findViewById(R.id.name_edit);
        TextView tv_birthday = findViewById(R.id.tv_birthday);
        EditText height_edit = findViewById(R.id.height_edit);
        EditText goal_weight_edit = findViewById(R.id.goal_weight_edit);
        ImageView iv_male = findViewById(R.id.iv_male);
        ImageView iv_female = findViewById(R.id.iv_female);

        public ViewHolder() {
            tv_birthday.setOnClickListener(this);
            iv_male.setOnClickListener(this);
            iv_female.setOnClickListener(this);
            findViewById(R.id.back_button).setOnClickListener(this);
            findViewById(R.id.confirm_button).setOnClickListener(this);
        }

        private void showUser(User user) {
            name_edit.setText(user.name);
            // gender 1 selects male and 0 female; any other value leaves both unselected, and
            // submit then sends "0".
            iv_male.setSelected(user.gender == 1);
            iv_female.setSelected(user.gender == 0);
            if (user.getBirthday() != null) {
                // This pattern must match the one submit parses; otherwise parsing fails and
                // submit returns without a message.
                tv_birthday.setText(new SimpleDateFormat("yyyy/MM/dd").format(user.getBirthday()));
            }
            // Locale.US: the decimal point Float.valueOf reads
            height_edit.setText(String.format(Locale.US, "%.1f", user.height));
            // 0 or less: not set
            goal_weight_edit.setText(user.goalWeight > 0 ? String.format(Locale.US, "%.1f", user.goalWeight) : "");
        }

        @Override
        public void onClick(View v) {
            // hide the keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Runs before the switch, so any click on these views closes the keyboard.
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            switch (v.getId()) {
                case R.id.iv_male:
                case R.id.iv_female: {
                    // Selecting one gender clears the other, so at most one is selected at any
                    // time.
                    iv_male.setSelected(v.getId() == R.id.iv_male);
                    iv_female.setSelected(v.getId() == R.id.iv_female);
                }
                break;
                case R.id.tv_birthday: {
                    showBirthdayDialog();
                }
                break;
                case R.id.back_button: {
                    onBackPressed();
                }
                break;
                case R.id.confirm_button: {
                    submit();
                }
                break;
            }
        }
    }

    private void showBirthdayDialog() {
        // Without a saved birthday the picker opens on the current date.
        final Calendar selectedDate = Calendar.getInstance();
        final Calendar startDate = Calendar.getInstance();
        // endDate is the current moment, so the picker offers no future day; submit still checks
        // this on its own.
        final Calendar endDate = Calendar.getInstance();
        if (mUser.getBirthday() != null) {
            selectedDate.setTime(mUser.getBirthday());
        }
        startDate.set(1900, Calendar.JANUARY, 1);
        // submit parses this pattern
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        TimePickerView pvTime = new TimePickerBuilder(this, (date, v) -> {
            // Only the label changes; mUser is not touched, and submit reads the date back from
            // this text.
            viewHolder.tv_birthday.setText(simpleDateFormat.format(date));
        })
                .setCancelText(getString(R.string.act_btn_cancel))
                .setSubmitText(getString(R.string.act_btn_confirm))
                .setTitleText(getString(R.string.act_user_lbl_born))
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .build();
        pvTime.show();
    }

    private void submit() {
        String name = viewHolder.name_edit.getText().toString().trim();
        String birthday = viewHolder.tv_birthday.getText().toString();
        String height = viewHolder.height_edit.getText().toString();
        String goalWeight = viewHolder.goal_weight_edit.getText().toString();
        // unparsable text leaves 0; a goal weight of 0 is not set
        float heightValue = 0;
        float goalWeightValue = 0;
        try {
            // Float.valueOf accepts "175.5" but not "175,5", which is why showUser formats with
            // Locale.US.
            heightValue = Float.valueOf(height);
        } catch (NumberFormatException e) {
        }
        try {
            goalWeightValue = Float.valueOf(goalWeight);
        } catch (NumberFormatException e) {
        }
        // VisitorActivity's checks
        if (name.length() <= 0 || birthday.length() <= 0 || height.length() <= 0) {
            WarnUtils.AlertDialog(self(), getString(R.string.user_info_not_completed), false, null);
            return;
        } else if (heightValue >= 300.0f || heightValue < 0) {
            WarnUtils.AlertDialog(self(), getString(R.string.act_log_msg_height_interval) + " 300.0f", false, null);
            return;
        }

        Date birthdayDate = null;
        try {
            birthdayDate = new SimpleDateFormat("yyyy/MM/dd").parse(birthday);
        } catch (ParseException e) {
        }
        // The text comes only from showUser or the picker, both in yyyy/MM/dd, so a parse failure
        // ends the submit with no message.
        if (birthdayDate == null) return;
        // A birthday later than now is refused; the current day itself passes.
        if (birthdayDate.getTime() > System.currentTimeMillis()) {
            WarnUtils.AlertDialog(self(), getString(R.string.birthday_error), false, null);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", mToken);
        params.put("email", mEmail);
        params.put("name", name);
        params.put("gender", viewHolder.iv_male.isSelected() ? "1" : "0");
        // The server takes the birthday as yyyy-MM-dd, so the yyyy/MM/dd label text is converted
        // here.
        params.put("birthday", new SimpleDateFormat("yyyy-MM-dd").format(birthdayDate));
        // String.valueOf gives text such as "175.5", and "0.0" for an empty goal weight.
        params.put("height", String.valueOf(heightValue));
        params.put("goalWeight", String.valueOf(goalWeightValue));
        // self() is passed, so the callback holds this activity until the answer arrives; onFinish
        // runs before onSuccess or onFail on the main thread.
        HttpManager.setUserInfo(params, new HttpCallback<UserInfoBean>(self()) {
            @Override
            public void onSuccess(UserInfoBean respond) {
                if (respond.rep.code == 0) {
                    // The cache is updated before the broadcast so that screens reloading on it
                    // read the new user.
                    UserUtils.getInstance().setUser(respond.rep.data.user);
                    // UserInfoActivity and MainActivity reload the user on this action.
                    sendBroadcast(new Intent(MainActivity.ACTION_UPDATE_USER_INFO));
                    finish();
                } else {
                    WarnUtils.AlertDialog(self(), respond.rep.msg, false, null);
                }
            }

            @Override
            public void onFail(String message) {
                // Replaces the base class's logging with a dialog showing the failure text, such
                // as an "HTTP" code or an exception message.
                WarnUtils.AlertDialog(self(), message, false, null);
            }
        });
    }
}
