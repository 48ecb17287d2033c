/*
 * Shows the signed-in user's name and round avatar and offers logout. The view is refreshed from
 * UserUtils in every onResume, so changes made elsewhere show when the screen comes back. Logging
 * out clears the stored user and token, opens the login screen and finishes the host activity.
 */
package com.dorrivio.android.airscaleu.ui.fragment;

import android.app.Activity;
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
import com.dorrivio.android.airscaleu.ui.LoginActivity;
import com.dorrivio.android.airscaleu.utils.UserUtils;
import com.dorrivio.android.airscaleu.vo.User;

/**
 * Right-hand menu: the current user's name and avatar, and logging out.
 */
public class UserManageFragment extends Fragment {
    private ViewHolder viewHolder;

    public static UserManageFragment newInstance() {
        return new UserManageFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_manage, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built here because getView() returns the layout only once onCreateView has returned;
        // onResume, which reads viewHolder, comes later.
        viewHolder = new ViewHolder();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateData();
    }

    private void updateData() {
        User user = UserUtils.getInstance().getUser();
        viewHolder.tv_user_name.setText(user.name);
        // Without an avatar the image view keeps whatever it showed before.
        if (TextUtils.isEmpty(user.avatar)) {
            return;
        }
        // Memory and disk caches are both skipped, so every resume loads the image from the uri
        // again and a replaced picture at the same uri shows; a failed load shows icon_user
        // instead.
        Glide.with(this)
                .load(Uri.parse(user.avatar))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .error(R.mipmap.icon_user)
                .into(viewHolder.iv_user_photo);
    }

    private void logout() {
        Activity activity = getActivity();
        // The stored user and token are cleared first; the host activity is finished after the
        // login screen is launched, so going back does not return to it.
        UserUtils.getInstance().setUser(null);
        UserUtils.getInstance().setToken(null);
        LoginActivity.launch(activity);
        activity.finish();
    }

    class ViewHolder implements View.OnClickListener {
        ImageView iv_user_photo;
        TextView tv_user_name;

        public ViewHolder() {
            View rootView = getView();
            iv_user_photo = rootView.findViewById(R.id.iv_manage_photo);
            tv_user_name = rootView.findViewById(R.id.tv_manage_name);
            rootView.findViewById(R.id.logout_button).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.logout_button:
                    logout();
                    break;
                default:
                    break;
            }
        }
    }
}
