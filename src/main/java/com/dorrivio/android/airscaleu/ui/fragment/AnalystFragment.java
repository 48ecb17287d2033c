/*
 * Shows the signed-in user's latest body-composition record and fetches diet and sport advice for
 * it from the server. onViewCreated binds the widgets in ViewHolder, then onActivityCreated calls
 * initData, which fills the weight, fat, muscle, water, bone, BMR and BMI widgets from the last
 * stored record and hands that record to initUserAnalyzeInfo. That method posts the record with
 * the user's profile, and on success initAnalyzeInfo joins the advice into dietMessage and
 * sportMessage. The two tab buttons in ViewHolder then swap those strings into the tip text.
 */
package com.dorrivio.android.airscaleu.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.bean.AnalyzeInfoBean;
import com.dorrivio.android.airscaleu.bean.Record;
import com.dorrivio.android.airscaleu.data.DatabaseOperator;
import com.dorrivio.android.airscaleu.http.HttpManager;
import com.dorrivio.android.airscaleu.ui.MainActivity;
import com.dorrivio.android.airscaleu.utils.DateUtils;
import com.dorrivio.android.airscaleu.utils.FormulaConverter;
import com.dorrivio.android.airscaleu.utils.Setting;
import com.dorrivio.android.airscaleu.utils.UserUtils;
import com.dorrivio.android.airscaleu.vo.User;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 健康分析
 */
public class AnalystFragment extends Fragment {
    /**
     * Set in onViewCreated; initData and initAnalyzeInfo both dereference it, so they must run
     * after that point.
     */
    private ViewHolder viewHolder;
    /**
     * Stays null until initAnalyzeInfo receives non-empty diet advice, and keeps its earlier text
     * if a later response has none; sportMessage follows the same rule.
     */
    private String dietMessage = null;
    private String sportMessage = null;


    public static AnalystFragment newInstance() {
        return new AnalystFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_analyst, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ViewHolder constructor reads getView(), which only returns the layout once
        // onCreateView has returned, so it is built here.
        viewHolder = new ViewHolder();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so viewHolder is already bound when initData touches the
        // widgets.
        initData();
    }

    private void initData() {
        // The unit labels are set whether or not a record exists.
        viewHolder.tv_weight_unit.setText(Setting.WEIGHT_UNIT_STRING);
        viewHolder.tv_bone_weight_unit.setText(Setting.WEIGHT_UNIT_STRING);

        //获取历史数据
        User user = UserUtils.getInstance().getUser();
        DatabaseOperator dbOperator = new DatabaseOperator(getActivity());
        //获取最后一条测试数据
        Record r = dbOperator.getLastRecord(user.getId());
        // With no stored record, every value widget keeps its layout default and
        // initUserAnalyzeInfo returns without a request.
        if (r != null) {
            // This format has no explicit locale, so the decimal mark follows the device default;
            // a fat value of 23.456 shows as 23.5%.
            viewHolder.tv_fat_value.setText(String.format("%.1f", r.fat) + "%");
            viewHolder.tv_musle_value.setText(String.format("%.1f", r.muscle) + "%");
            viewHolder.tv_water_value.setText(String.format("%.1f", r.water) + "%");
            //1: kg
            if (Setting.WEIGHT_UNIT == 1) {
                // Stored values are kilograms; Locale.CHINA fixes the decimal point, so 65.237
                // prints as 65.24.
                viewHolder.tv_bone_weight.setText(String.format(Locale.CHINA, "%.2f", r.bone));
                viewHolder.tv_weight.setText(String.format(Locale.CHINA, "%.2f", r.weight));
            } else {
                // Any unit value other than 1 converts the stored kilograms with
                // FormulaConverter.kg2lb before printing two decimals.
                viewHolder.tv_bone_weight.setText(String.format(Locale.CHINA, "%.2f", FormulaConverter.kg2lb(r.bone)));
                viewHolder.tv_weight.setText(String.format(Locale.CHINA, "%.2f", FormulaConverter.kg2lb(r.weight)));
            }
            // Rounded to the nearest whole number, so 1543.6 shows as 1544.
            viewHolder.tv_bmr_value.setText(String.valueOf(Math.round(r.bmr)));
            //BMI
            if (r.weight <= 0) {
                // A zero or negative weight ignores the stored bmi and shows 0 with the low image.
                viewHolder.tv_bmi.setText("0");
                viewHolder.iv_bmi.setImageResource(R.mipmap.bmi_little_low);
            } else {
                viewHolder.tv_bmi.setText(String.format("%.1f", r.bmi));
                // Bands are: below 16.5 low, 16.5 to under 25 normal, 25 to under 30 a little
                // high, and 30 or more very high.
                if (r.bmi < 16.5f) {
                    viewHolder.iv_bmi.setImageResource(R.mipmap.bmi_little_low);
                } else if (r.bmi >= 16.5f && r.bmi < 25f) {
                    // Each lower bound repeats the previous branch's failed test, so the bands
                    // meet without gaps: 24.9 picks the normal image, 25.0 falls through to the
                    // next branch.
                    viewHolder.iv_bmi.setImageResource(R.mipmap.bmi_normal);
                } else if (r.bmi >= 25f && r.bmi < 30) {
                    viewHolder.iv_bmi.setImageResource(R.mipmap.bmi_little_high);
                } else {
                    viewHolder.iv_bmi.setImageResource(R.mipmap.bmi_very_high);
                }
            }
        }
        //用户健康分析
        initUserAnalyzeInfo(r);
    }

    /**
     * Needs both a record and a logged-in user; either missing ends the call with no request.
     */
    private void initUserAnalyzeInfo(Record record) {
        if (record == null) {//没有测量数据
            return;
        }
        User user = UserUtils.getInstance().getUser();
        if (user == null) {//未登录
            return;
        }

        long currentUserAge = DateUtils.getCurrentUserAge(user.getBirthday());

        // Every value travels as a string, and weight and bone go as stored kilograms whatever
        // unit the screen shows.
        Map<String, String> params = new HashMap<>();
        params.put("token", UserUtils.getInstance().getToken());
        params.put("gender", String.valueOf(user.gender));
        params.put("age", String.valueOf(currentUserAge));
        params.put("height", String.valueOf(user.height));
        params.put("weight", String.valueOf(record.weight));
        params.put("muscle", String.valueOf(record.muscle));
        params.put("fat", String.valueOf(record.fat));
        params.put("water", String.valueOf(record.water));
        params.put("bone", String.valueOf(record.bone));
        HttpManager.getUserAnalyzeInfo(params, new LoadingCallback<AnalyzeInfoBean>(getActivity()) {
            @Override
            protected void onSuccess(AnalyzeInfoBean bean) {
                // An empty response ends here, so the tip text and both messages stay as they
                // were.
                if (bean == null || bean.content == null) {
                    return;
                }
                initAnalyzeInfo(bean.content);
            }
        });
    }

    /**
     * Both lists are optional; a null or empty list leaves its message unchanged, and every entry
     * is followed by a blank line.
     */
    final void initAnalyzeInfo(AnalyzeInfoBean.ContentBean bean) {
        if (bean == null) {
            return;
        }
        StringBuffer stringBuffer = new StringBuffer();
        if (bean.diet != null && bean.diet.size() > 0) {
            // Diet advice is a list of lists flattened in order, so [[a, b], [c]] becomes
            // "a\n\nb\n\nc\n\n".
            for (List<String> strings : bean.diet) {
                for (String data : strings) {
                    stringBuffer.append(data);
                    stringBuffer.append("\n\n");
                }
            }
            dietMessage = stringBuffer.toString();
        }

        // Clearing the shared buffer keeps the diet text out of the sport message.
        stringBuffer.setLength(0);

        if (bean.sport != null && bean.sport.size() > 0) {
            for (String item : bean.sport) {
                stringBuffer.append(item);
                stringBuffer.append("\n\n");
            }
            sportMessage = stringBuffer.toString();
        }

        // The diet button starts selected, so diet advice is shown first, unless the sport button
        // was tapped before the advice arrived.
        viewHolder.tv_tip.setText(viewHolder.sport_suggest_button.isSelected() ? sportMessage : dietMessage);

    }

    /**
     * Inner class: it holds the widgets and handles every click on this screen, using the
     * fragment's view and activity.
     */
    class ViewHolder implements View.OnClickListener {

        ImageView iv_bmi;
        TextView tv_bmi;

        View eat_suggest_button;
        View sport_suggest_button;

        TextView tv_fat_value;
        TextView tv_musle_value;
        TextView tv_water_value;
        TextView tv_bone_weight;
        TextView tv_bmr_value;
        TextView tv_weight;
        TextView tv_bone_weight_unit;
        TextView tv_weight_unit;

        TextView tv_tip;

        /**
         * getView() must already be non-null here, which is why only onViewCreated builds this.
         */
        public ViewHolder() {
            View rootView = getView();
            iv_bmi = rootView.findViewById(R.id.iv_bmi);
            tv_bmi = rootView.findViewById(R.id.tv_bmi);

            eat_suggest_button = rootView.findViewById(R.id.eat_suggest_button);
            sport_suggest_button = rootView.findViewById(R.id.sport_suggest_button);

            tv_fat_value = rootView.findViewById(R.id.tv_fat_value);
            tv_musle_value = rootView.findViewById(R.id.tv_musle_value);
            tv_water_value = rootView.findViewById(R.id.tv_water_value);
            tv_bone_weight = rootView.findViewById(R.id.tv_bone_weight);
            // Field names and layout ids differ here: BMR text goes to tv_metabolism_value, and
            // the two unit labels go to the *_value ids.
            tv_bmr_value = rootView.findViewById(R.id.tv_metabolism_value);
            tv_weight = rootView.findViewById(R.id.tv_weight);
            tv_bone_weight_unit = rootView.findViewById(R.id.tv_bone_weight_value);
            tv_weight_unit = rootView.findViewById(R.id.tv_weight_value);

            tv_tip = rootView.findViewById(R.id.tv_tip);

            // Starting with the diet tab selected matches initAnalyzeInfo, which shows diet text
            // unless the sport tab is selected.
            eat_suggest_button.setSelected(true);
            eat_suggest_button.setOnClickListener(this);
            sport_suggest_button.setOnClickListener(this);
            rootView.findViewById(R.id.menu_button).setOnClickListener(this);
            rootView.findViewById(R.id.back_button).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_button: {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        // Passing null is what the menu's weight button also does to return to the
                        // home page.
                        mainActivity.switchMenuFragment(null);
                    }
                    break;
                }
                case R.id.menu_button: {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        mainActivity.showLeftMenu();
                    }
                    break;
                }
                case R.id.eat_suggest_button: {
                    // The selected state is what initAnalyzeInfo reads when late advice arrives,
                    // so the flags are set before the text.
                    eat_suggest_button.setSelected(true);
                    sport_suggest_button.setSelected(false);
                    tv_tip.setText(dietMessage);
                    break;
                }
                case R.id.sport_suggest_button: {
                    eat_suggest_button.setSelected(false);
                    sport_suggest_button.setSelected(true);
                    tv_tip.setText(sportMessage);
                    break;
                }
            }
        }
    }
}
