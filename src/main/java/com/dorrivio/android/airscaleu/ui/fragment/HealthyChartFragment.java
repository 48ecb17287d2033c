/*
 * Shows one month of the signed-in user's measurements as a per-day chart. initData, run once from
 * onActivityCreated, loads the current month's records from the local database into mRecords and
 * draws the weight chart. The buttons wired by ViewHolder then redraw the same records as another
 * measure through showChart, without reading the database again. ViewHolder has to exist before
 * showChart runs, which holds because onViewCreated comes before onActivityCreated.
 */
package com.dorrivio.android.airscaleu.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.bean.Record;
import com.dorrivio.android.airscaleu.data.DatabaseOperator;
import com.dorrivio.android.airscaleu.ui.MainActivity;
import com.dorrivio.android.airscaleu.utils.FormulaConverter;
import com.dorrivio.android.airscaleu.utils.Setting;
import com.dorrivio.android.airscaleu.utils.UserUtils;
import com.dorrivio.android.airscaleu.vo.User;
import com.dorrivio.android.airscaleu.widget.MonthChartView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 健康图表: the current month's records of the user, one chart slot per day.
 */
public class HealthyChartFragment extends Fragment {
    // Chart types of MonthChartView: 1 weight and 4 bone are weights, the others percentages.
    private static final int TYPE_WEIGHT = 1;
    private static final int TYPE_FAT = 2;
    private static final int TYPE_WATER = 3;
    private static final int TYPE_BONE = 4;
    private static final int TYPE_MUSCLE = 5;

    /**
     * Built in onViewCreated, because getView() returns null until onCreateView has returned the
     * inflated layout.
     */
    private ViewHolder viewHolder;
    /**
     * Records of the current month, loaded once; showChart reads them again on every switch of
     * measure.
     */
    private List<Record> mRecords = new ArrayList<>();
    /**
     * Number of days in the current month, which is also the number of chart slots (28 to 31).
     */
    private int mDays;
    /**
     * Calendar.MONTH of today, zero-based (January is 0), handed to the chart as is.
     */
    private int mMonth;

    public static HealthyChartFragment newInstance() {
        return new HealthyChartFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_healthy_chart, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewHolder = new ViewHolder();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    private void initData() {
        //本月的测量数据
        User user = UserUtils.getInstance().getUser();
        Calendar calendar = Calendar.getInstance();
        // getActualMaximum gives the real length of this month, so the query's last day and the
        // slot count agree.
        mDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        mMonth = calendar.get(Calendar.MONTH);
        String month = new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(calendar.getTime());
        DatabaseOperator dbOperator = new DatabaseOperator(getActivity());
        // The bounds are strings in the records' own time format, e.g. "...-01 00:00:00" to
        // "...-30 23:59:59" for a 30-day month, so the last second of the last day is still
        // included.
        mRecords = dbOperator.getRecordsBetween(user.getId(), month + "-01 00:00:00", month + "-" + mDays + " 23:59:59");
        showChart(TYPE_WEIGHT);
    }

    /**
     * Puts each record on the slot of its day (time "yyyy-MM-dd HH:mm:ss"); a later record of the
     * same day replaces an earlier one, and days without a record stay 0 (no point). Weight and
     * bone are converted from kg to the display unit. The smallest value is the chart's base.
     */
    private void showChart(int type) {
        // Slot i holds day i+1; a zero is the chart's marker for a day without a point.
        List<Float> values = new ArrayList<>();
        for (int i = 0; i < mDays; i++) {
            values.add(0f);
        }
        float baseVal = 0f;
        for (Record r : mRecords) {
            // Characters 8 and 9 of "yyyy-MM-dd HH:mm:ss" are the day: "...-07 08:30:00" gives 7,
            // which lands in slot 6.
            int day = Integer.parseInt(r.time.substring(8, 10));
            float value;
            switch (type) {
                case TYPE_FAT:
                    value = r.fat;
                    break;
                case TYPE_WATER:
                    value = r.water;
                    break;
                case TYPE_MUSCLE:
                    value = r.muscle;
                    break;
                case TYPE_BONE:
                    // With lb chosen (WEIGHT_UNIT 0) kilograms are divided by 0.45359237, e.g. 70
                    // kg shows as about 154.3.
                    value = Setting.WEIGHT_UNIT == 1 ? r.bone : FormulaConverter.kg2lb(r.bone);
                    break;
                default:
                    value = Setting.WEIGHT_UNIT == 1 ? r.weight : FormulaConverter.kg2lb(r.weight);
                    break;
            }
            values.set(day - 1, value);
            // Zero values are skipped, so the base is the smallest positive value, or 0 when no
            // record has one; e.g. 70.5, 0 and 68.2 give 68.2.
            if (value > 0 && (baseVal == 0f || value < baseVal)) {
                baseVal = value;
            }
        }
        viewHolder.chart_view.updateData(values, baseVal, mMonth, type);
    }

    class ViewHolder implements View.OnClickListener {
        MonthChartView chart_view;

        public ViewHolder() {
            View rootView = getView();
            chart_view = rootView.findViewById(R.id.chart_view);

            rootView.findViewById(R.id.chart_weight_button).setOnClickListener(this);
            rootView.findViewById(R.id.chart_fat_button).setOnClickListener(this);
            rootView.findViewById(R.id.chart_water_button).setOnClickListener(this);
            rootView.findViewById(R.id.chart_muscle_button).setOnClickListener(this);
            rootView.findViewById(R.id.chart_bone_button).setOnClickListener(this);
            rootView.findViewById(R.id.menu_button).setOnClickListener(this);
            rootView.findViewById(R.id.back_button).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getActivity() is null once the fragment is detached, so a late back or menu click
            // then does nothing; each chart button redraws the same records as its measure.
            switch (v.getId()) {
                case R.id.back_button: {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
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
                case R.id.chart_weight_button:
                    showChart(TYPE_WEIGHT);
                    break;
                case R.id.chart_fat_button:
                    showChart(TYPE_FAT);
                    break;
                case R.id.chart_water_button:
                    showChart(TYPE_WATER);
                    break;
                case R.id.chart_muscle_button:
                    showChart(TYPE_MUSCLE);
                    break;
                case R.id.chart_bone_button:
                    showChart(TYPE_BONE);
                    break;
            }
        }
    }
}
