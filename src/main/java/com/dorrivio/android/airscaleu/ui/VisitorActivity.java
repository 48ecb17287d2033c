/*
 * Lets a visitor without an account enter gender, birthday and height, then creates a guest user
 * from them and opens the main screen. The view holder routes taps to the gender toggle, a date
 * picker, a cm/in unit picker, back and confirm. Confirm runs submit, which validates the inputs
 * and converts inches to centimetres when that unit is chosen. It then stores the guest User in
 * UserUtils with token and email cleared, calls AppManager with this activity, launches
 * MainActivity and finishes.
 */
package com.dorrivio.android.airscaleu.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.dorrivio.android.airscaleu.BaseActivity;
import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.utils.AppManager;
import com.dorrivio.android.airscaleu.utils.FormulaConverter;
import com.dorrivio.android.airscaleu.utils.Setting;
import com.dorrivio.android.airscaleu.utils.UserUtils;
import com.dorrivio.android.airscaleu.utils.WarnUtils;
import com.dorrivio.android.airscaleu.vo.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class VisitorActivity extends BaseActivity {
    private ViewHolder viewHolder;
    /**
     * True while the unit is cm, matching the picker's first option. It is set by the unit picker
     * and read by submit.
     */
    private boolean isCM = true;
    /**
     * Last parsed height, always in centimetres once submit has converted it.
     */
    float heightValue = 0.0F;
    public static void launch(Activity activity){
        Intent intent = new Intent(activity,VisitorActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor);
        // Must follow setContentView, since the holder's field initialisers call findViewById.
        viewHolder = new ViewHolder();
    }


    class ViewHolder implements View.OnClickListener{
        ImageView iv_user_photo = findViewById(R.id.iv_user_photo);
        TextView tv_birthday = findViewById(R.id.tv_birthday);
        TextView tv_height_unit = findViewById(R.id.tv_height_unit);
        EditText height_edit = findViewById(R.id.height_edit);
        ImageView iv_male = findViewById(R.id.iv_male);
        ImageView iv_female = findViewById(R.id.iv_female);
        public ViewHolder() {
            // Male is preselected, so one gender is always selected. submit maps a selected male
            // icon to 1 and anything else to 0.
            iv_male.setSelected(true);
            iv_user_photo.setImageResource(Setting.isDarkMode?R.mipmap.icon_user:R.mipmap.icon_user_black);

            tv_birthday.setOnClickListener(this);
            iv_male.setOnClickListener(this);
            iv_female.setOnClickListener(this);
            tv_height_unit.setOnClickListener(this);
            findViewById(R.id.fl_birthday).setOnClickListener(this);
            findViewById(R.id.back_button).setOnClickListener(this);
            findViewById(R.id.confirm_button).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Hides the keyboard on every tap, so the one opened for the height field does not
            // stay over the pickers.
            InputMethodManager imm =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            switch (v.getId()){
                case R.id.iv_male:
                case R.id.iv_female:{
                    // The two icons act as an exclusive pair: the tapped one is selected and the
                    // other cleared.
                    iv_male.setSelected(v.getId()==R.id.iv_male);
                    iv_female.setSelected(v.getId()==R.id.iv_female);
                }break;
                case R.id.tv_birthday:
                case R.id.fl_birthday:{
                    showBirthdayDialog();
                }break;
                case R.id.tv_height_unit:{
                    showHeightUnitDialog();
                }break;
                case R.id.back_button:{
                    onBackPressed();
                }break;
                case R.id.confirm_button: {
                    submit();
                }break;
            }
        }
    }

    private void showBirthdayDialog(){
        // All three calendars start at the current time. The start is moved to 1 February 1970,
        // the end stays at today, and the initial selection is today. Only year, month and day
        // wheels are shown.
        final Calendar selectedDate = Calendar.getInstance();
        final Calendar startDate= Calendar.getInstance();
        final Calendar endDate= Calendar.getInstance();
        startDate.set(1970, Calendar.FEBRUARY, 1);
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        //时间选择器
        TimePickerView pvTime = new TimePickerBuilder(this, (date, v) -> {
                // Formats with yyyy/MM/dd, the same pattern submit parses.
                viewHolder.tv_birthday.setText(simpleDateFormat.format(date));
        })
                .setType(new boolean[]{true, true, true, false, false, false})

                .setCancelText(getString(R.string.act_btn_cancel))
                .setSubmitText(getString(R.string.act_btn_confirm))
                .setTextColorCenter(Color.WHITE)
                .setTextColorOut(Color.parseColor("#afafaf"))
                .setTitleSize(16)
                .setTitleText(getString(R.string.act_user_lbl_born))
                .setOutSideCancelable(false)
                .isCyclic(false)
                .setTitleColor(Color.WHITE)
                .setSubmitColor(Color.WHITE)
                .setCancelColor(Color.WHITE)
                .setTitleBgColor(Color.parseColor("#4a4a4a"))
                .setBgColor(Color.parseColor("#4a4a4a"))
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .setLabel("年", "月", "日", "时", "分", "秒")
                .isCenterLabel(false)
                .isDialog(false)
                .build();

        pvTime.show();
    }


    private void showHeightUnitDialog(){
        // The picker reports a list index: 0 is cm and 1 is in, so isCM is true only for index 0.
        List<String> heightUnits = new ArrayList<>();
        heightUnits.add("cm");
        heightUnits.add("in");
        OptionsPickerView pvOptions = new OptionsPickerBuilder(self(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                viewHolder.tv_height_unit.setText(heightUnits.get(options1));
                isCM = options1==0;
            }
        })
                .setSubmitText(getString(R.string.act_btn_confirm))//确定按钮文字
                .setCancelText(getString(R.string.act_btn_cancel))//取消按钮文字
                .setTitleText(getString(R.string.act_user_lbl_height))//标题
                .setSubCalSize(15)//确定和取消文字大小
                .setTitleSize(16)
                .setTitleColor(Color.WHITE)//标题文字颜色
                .setSubmitColor(Color.WHITE)//确定按钮文字颜色
                .setCancelColor(Color.WHITE)//取消按钮文字颜色
                .setTextColorCenter(Color.WHITE)//设置选中项文字颜色
                .setTextColorOut(Color.parseColor("#afafaf"))
                .setTitleBgColor(getResources().getColor(R.color.dialog_bg))//标题背景颜色
                .setBgColor(getResources().getColor(R.color.dialog_bg))//滚轮背景颜色
                .setContentTextSize(15)//滚轮文字大小
                .setCyclic(false, false, false)//循环与否
                .setSelectOptions(0, 0, 0)  //设置默认选中项
                .setOutSideCancelable(true)//点击外部dismiss
                .isRestoreItem(true)//切换时是否还原，设置默认选中第一项。
                .build();
        pvOptions.setPicker(heightUnits);//一级选择器
        pvOptions.show();
    }

    private void submit() {
        String birthday = viewHolder.tv_birthday.getText().toString();
        String height = viewHolder.height_edit.getText().toString();
        // Reset on every submit, so text that cannot be parsed leaves 0, which the range check
        // refuses.
        heightValue = 0;
        try{
            // Text that is not a number throws and leaves heightValue at 0, which the range check
            // refuses. A value entered in inches is converted with ic2cm before that check.
            heightValue = Float.valueOf(height);
            if (!isCM){
                heightValue = FormulaConverter.ic2cm(heightValue);
            }
        }catch (NumberFormatException e){
        }
        // An empty birthday or height blocks the submit. The range check uses the converted
        // centimetres: 0 < value < 300.
        if (birthday.length() <= 0 || height.length() <= 0) {
            WarnUtils.AlertDialog(self(), getString(R.string.user_info_not_completed), false, null);
            return;
        } else if (heightValue >= 300.0f || heightValue <= 0) {
            WarnUtils.AlertDialog(self(), getString(R.string.act_log_msg_height_interval)+" 300.0f", false, null);
            return;
        }

        // The stored height is heightValue, in centimetres.
        float fheight = heightValue;

        Date birthdayDate = null;
        if (birthday == null || birthday.equals("")) birthday = "2000/11/21";
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");

        try {
            // A parse failure leaves birthdayDate null, and the next line then returns without
            // showing a message.
            birthdayDate = df.parse(birthday);
        } catch (ParseException e) {
        }

        if (birthdayDate == null) return;
        // A birthday later than now is refused with a warning.
        if (birthdayDate.getTime() > System.currentTimeMillis()) {
            WarnUtils.AlertDialog(this, getString(R.string.birthday_error), false, null);
            return;
        }

        // The guest gets id 0, the GuestString name, a goal weight of -1 and the height in
        // centimetres.
        User user = new User();
        user.birthday = birthdayDate;
        user.name = getString(R.string.GuestString);
        user.id = 0;
        user.goalWeight = -1.0f;
        user.height = fheight;
        user.gender = viewHolder.iv_male.isSelected() ? 1 : 0;
        UserUtils.getInstance().setUser(user);
        // Token and email are cleared, so the stored session holds only the guest user.
        UserUtils.getInstance().setToken(null);
        UserUtils.getInstance().setEmail(null);
        AppManager.getInstance().removeAllExceptOne(self());
        MainActivity.launch(self());
        finish();
    }
}
