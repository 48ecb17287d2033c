/*
 * Lets the user choose kilograms or pounds and opens the firmware upgrade screen. ViewHolder,
 * built in onViewCreated, checks the radio button matching Setting.WEIGHT_UNIT and routes clicks.
 * A unit click goes through setWeightUnit, which changes the shared Setting fields, stores the
 * choice and broadcasts it so other screens can redraw. Back and menu clicks are passed to
 * MainActivity.
 */
package com.dorrivio.android.airscaleu.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.data.DataPreference;
import com.dorrivio.android.airscaleu.ui.MainActivity;
import com.dorrivio.android.airscaleu.ui.OtaActivity;
import com.dorrivio.android.airscaleu.utils.Setting;

/**
 * 设置: weight unit (kg / lb) and the firmware upgrade entry.
 */
public class SettingFragment extends Fragment {
    private ViewHolder viewHolder;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewHolder = new ViewHolder();
    }

    /**
     * Saves the unit (1 kg, 0 lb) and sends ACTION_UPDATE_UNIT.
     */
    private void setWeightUnit(int unit) {
        // Setting is updated before the broadcast, so receivers that read Setting.WEIGHT_UNIT
        // already see the new unit.
        Setting.WEIGHT_UNIT = unit;
        Setting.WEIGHT_UNIT_STRING = unit == 1 ? "kg" : "lb";
        // The stored string is what Setting.init reads at start: "lb" gives unit 0, anything else
        // unit 1.
        DataPreference.getInstance(getActivity()).saveWeightUnit(Setting.WEIGHT_UNIT_STRING);
        // Sent on every unit click, also when the button already checked is clicked again.
        getActivity().sendBroadcast(new Intent(MainActivity.ACTION_UPDATE_UNIT));
    }

    class ViewHolder implements View.OnClickListener {
        RadioButton rb_kg;
        RadioButton rb_lb;

        public ViewHolder() {
            View rootView = getView();
            rb_kg = rootView.findViewById(R.id.rb_kg);
            rb_lb = rootView.findViewById(R.id.rb_lb);

            // The two buttons start opposite each other, so exactly one is checked; any value
            // other than 1 counts as lb.
            rb_kg.setChecked(Setting.WEIGHT_UNIT == 1);
            rb_lb.setChecked(Setting.WEIGHT_UNIT != 1);
            rb_kg.setOnClickListener(this);
            rb_lb.setOnClickListener(this);
            rootView.findViewById(R.id.ota_button).setOnClickListener(this);
            rootView.findViewById(R.id.menu_button).setOnClickListener(this);
            rootView.findViewById(R.id.back_button).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getActivity() is null after detach, so back and menu then do nothing; rb_kg passes
            // unit 1 and rb_lb unit 0.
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
                case R.id.rb_kg:
                    setWeightUnit(1);
                    break;
                case R.id.rb_lb:
                    setWeightUnit(0);
                    break;
                case R.id.ota_button:
                    OtaActivity.launch(getActivity());
                    break;
            }
        }
    }
}
