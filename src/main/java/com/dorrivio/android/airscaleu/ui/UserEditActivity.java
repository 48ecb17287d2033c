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
import com.dorrivio.android.airscaleu.utils.Tools;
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
 * Edits name, gender, birthday, height (cm) and goal weight (kg) of a user, by default the cached
 * one. The values are checked like VisitorActivity does, then sent with User SetInfo. On code 0 the
 * answered user replaces the cached one, ACTION_UPDATE_USER_INFO is broadcast and the screen closes.
 */
public class UserEditActivity extends BaseActivity {
    private ViewHolder viewHolder;
    private String mToken;
    private String mEmail;
    private User mUser;

    /**
     * @param user the user to edit, carried as JSON; null edits UserUtils' current user.
     */
    public static void launch(Activity activity, String token, String email, User user) {
        Intent intent = new Intent(activity, UserEditActivity.class);
        intent.putExtra("token", token);
        intent.putExtra("email", email);
        if (user != null) {
            intent.putExtra("user", Tools.gson.toJson(user));
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_edit);
        mToken = getIntent().getStringExtra("token");
        mEmail = getIntent().getStringExtra("email");
        String userJson = getIntent().getStringExtra("user");
        mUser = userJson == null ? UserUtils.getInstance().getUser() : Tools.gson.fromJson(userJson, User.class);
        viewHolder = new ViewHolder();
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
            // Male is preselected, as on the guest screen, until a user is shown.
            iv_male.setSelected(true);
            tv_birthday.setOnClickListener(this);
            iv_male.setOnClickListener(this);
            iv_female.setOnClickListener(this);
            findViewById(R.id.back_button).setOnClickListener(this);
            findViewById(R.id.confirm_button).setOnClickListener(this);
        }

        private void showUser(User user) {
            if (user == null) {
                return;
            }
            name_edit.setText(user.name);
            iv_male.setSelected(user.gender == 1);
            iv_female.setSelected(user.gender == 0);
            if (user.getBirthday() != null) {
                tv_birthday.setText(new SimpleDateFormat("yyyy/MM/dd").format(user.getBirthday()));
            }
            // Locale.US keeps the decimal point, so the text parses back with Float.valueOf.
            height_edit.setText(String.format(Locale.US, "%.1f", user.height));
            // A goal of 0 or less is not set, so the field stays empty.
            goal_weight_edit.setText(user.goalWeight > 0 ? String.format(Locale.US, "%.1f", user.goalWeight) : "");
        }

        @Override
        public void onClick(View v) {
            // Any tap hides the keyboard so it does not cover the picker.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            switch (v.getId()) {
                case R.id.iv_male:
                case R.id.iv_female: {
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
        final Calendar selectedDate = Calendar.getInstance();
        final Calendar startDate = Calendar.getInstance();
        final Calendar endDate = Calendar.getInstance();
        if (mUser != null && mUser.getBirthday() != null) {
            selectedDate.setTime(mUser.getBirthday());
        }
        startDate.set(1900, 0, 1);
        // This pattern must match the one submit parses with.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        TimePickerView pvTime = new TimePickerBuilder(this, (date, v) -> {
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
        // Text that cannot be parsed leaves 0, as on the guest screen; an empty goal weight is sent
        // as 0, which means not set.
        float heightValue = 0;
        float goalWeightValue = 0;
        try {
            heightValue = Float.valueOf(height);
        } catch (NumberFormatException e) {
        }
        try {
            goalWeightValue = Float.valueOf(goalWeight);
        } catch (NumberFormatException e) {
        }
        // The checks and messages are VisitorActivity's: name, birthday and height filled,
        // 0 <= height < 300 cm, no birthday later than now.
        if (name.length() <= 0 || birthday.length() <= 0 || height.length() <= 0) {
            WarnUtils.AlertDialog(self(), getString(R.string.user_info_not_completed), false, null);
            return;
        } else if (heightValue >= 300.0f || heightValue < 0) {
            WarnUtils.AlertDialog(self(), getString(R.string.act_log_msg_height_interval) + " 300.0f", false, null);
            return;
        }

        Date b = null;
        try {
            b = new SimpleDateFormat("yyyy/MM/dd").parse(birthday);
        } catch (ParseException e) {
        }
        if (b == null) return;
        if (b.getTime() > System.currentTimeMillis()) {
            WarnUtils.AlertDialog(self(), getString(R.string.birthday_error), false, null);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", mToken);
        params.put("email", mEmail);
        params.put("name", name);
        params.put("gender", viewHolder.iv_male.isSelected() ? "1" : "0");
        params.put("birthday", new SimpleDateFormat("yyyy-MM-dd").format(b));
        params.put("height", String.valueOf(heightValue));
        params.put("goalWeight", String.valueOf(goalWeightValue));
        HttpManager.setUserInfo(params, new HttpCallback<UserInfoBean>(self()) {
            @Override
            public void onSuccess(UserInfoBean respond) {
                if (respond.rep.code == 0) {
                    if (respond.rep.data != null && respond.rep.data.user != null) {
                        UserUtils.getInstance().setUser(respond.rep.data.user);
                    }
                    // UserInfoActivity and MainActivity reload the user on this action.
                    sendBroadcast(new Intent(MainActivity.ACTION_UPDATE_USER_INFO));
                    finish();
                } else {
                    WarnUtils.AlertDialog(self(), respond.rep.msg, false, null);
                }
            }

            @Override
            public void onFail(String message) {
                WarnUtils.AlertDialog(self(), message, false, null);
            }
        });
    }
}
