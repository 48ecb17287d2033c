/*
 * Side menu that shows the signed-in user's name, gender icon and avatar, and routes each item
 * either to a fragment swap through MainActivity or to a separate activity. onViewCreated binds
 * the widgets in ViewHolder, then onActivityCreated calls updateData. updateData is public and
 * first checks that the fragment is attached, so it can be called again later to refresh the
 * header. Three items are hidden unless Setting.isChinese is true.
 */
package com.dorrivio.android.airscaleu.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.ui.ActivityUI;
import com.dorrivio.android.airscaleu.ui.EmsActivity;
import com.dorrivio.android.airscaleu.ui.MainActivity;
import com.dorrivio.android.airscaleu.ui.UserInfoActivity;
import com.dorrivio.android.airscaleu.utils.Setting;
import com.dorrivio.android.airscaleu.utils.UserUtils;
import com.dorrivio.android.airscaleu.vo.User;

public class MenuFragment extends Fragment {
    /**
     * Assigned in onViewCreated; updateData relies on it, so it must not run before the view
     * exists.
     */
    private ViewHolder viewHolder;

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The constructor reads getView(), which is only available once onCreateView has returned.
        viewHolder = new ViewHolder();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateData();
    }

    public void updateData() {
        // Bails out when the fragment is detached, since Glide and the widgets both need a live
        // activity.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        User user = UserUtils.getInstance().getUser();
        // Without a logged-in user the header keeps its layout defaults.
        if (user == null) {
            return;
        }

        String avatar = user.avatar;
        // Any gender value other than 1 picks the female icon below.
        int gender = user.gender;
        viewHolder.tv_user_name.setText(user.name);
        //1: 男
        viewHolder.iv_gender.setImageResource(gender == 1 ? R.mipmap.ic_male_selected : R.mipmap.ic_female_selected);


        // A null or empty avatar skips loading, so the photo view keeps whatever image it already
        // had.
        if (TextUtils.isEmpty(avatar)) {
            return;
        }
        // Memory and disk caches are both skipped, so each refresh fetches the avatar again; the
        // image is circle-cropped and icon_user replaces it on failure.
        Glide.with(getActivity())
                .load(Uri.parse(avatar != null ? avatar : ""))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .error(R.mipmap.icon_user)
                .into(viewHolder.iv_user_photo);
    }

    /**
     * Inner class: it binds the menu widgets and dispatches every menu tap through the host
     * activity.
     */
    class ViewHolder implements View.OnClickListener {
        ImageView iv_user_photo;
        TextView tv_user_name;
        ImageView iv_gender;

        View health_analyse_button;
        View integral_rank_button;
        View activity_button;
        View ems_button;

        public ViewHolder() {
            View rootView = getView();
            iv_user_photo = rootView.findViewById(R.id.iv_user_photo);
            tv_user_name = rootView.findViewById(R.id.tv_user_name);
            iv_gender = rootView.findViewById(R.id.iv_gender);
            health_analyse_button = rootView.findViewById(R.id.health_analyse_button);
            integral_rank_button = rootView.findViewById(R.id.integral_rank_button);
            activity_button = rootView.findViewById(R.id.activity_button);
            ems_button = rootView.findViewById(R.id.ems_button);

            // GONE removes these items from the layout entirely rather than leaving blank space.
            health_analyse_button.setVisibility(Setting.isChinese ? View.VISIBLE : View.GONE);
            integral_rank_button.setVisibility(Setting.isChinese ? View.VISIBLE : View.GONE);
            activity_button.setVisibility(Setting.isChinese ? View.VISIBLE : View.GONE);

            health_analyse_button.setOnClickListener(this);
            integral_rank_button.setOnClickListener(this);
            activity_button.setOnClickListener(this);
            ems_button.setOnClickListener(this);
            // These four items are only wired for clicks and are not kept as fields.
            rootView.findViewById(R.id.user_info_button).setOnClickListener(this);
            rootView.findViewById(R.id.weight_button).setOnClickListener(this);
            rootView.findViewById(R.id.health_chart_button).setOnClickListener(this);
            rootView.findViewById(R.id.setting_button).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored when the fragment is detached; the cast assumes the host is
            // MainActivity.
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.user_info_button: {
                    // User info, activity and EMS open separate activities; the other items swap
                    // the fragment shown inside MainActivity.
                    UserInfoActivity.launch(mainActivity);
                    break;
                }
                case R.id.weight_button: {//跳转到首页
                    mainActivity.switchMenuFragment(null);
                    break;
                }
                case R.id.health_analyse_button: {
                    mainActivity.switchMenuFragment(AnalystFragment.newInstance());
                    break;
                }
                case R.id.integral_rank_button: {
                    mainActivity.switchMenuFragment(RankFragment.newInstance());
                    break;
                }
                case R.id.health_chart_button: {
                    mainActivity.switchMenuFragment(HealthyChartFragment.newInstance());
                    break;
                }
                case R.id.activity_button: {
                    ActivityUI.launch(mainActivity);
                    break;
                }
                case R.id.ems_button: {
                    EmsActivity.launch(MenuFragment.this.getActivity());
                    break;
                }
                case R.id.setting_button: {
                    mainActivity.switchMenuFragment(SettingFragment.newInstance());
                    break;
                }
                // Ids not listed above are ignored.
                default:
                    break;
            }
        }
    }


}
