/*
 * Shows the server's points ranking. initData, run from onActivityCreated after ViewHolder is
 * built, sends the stored token through HttpManager.getWorldFriends with a LoadingCallback, so a
 * progress dialog covers the request. On a reply with code 0 the list is filled with one numbered
 * line per entry. Back and menu clicks are passed to MainActivity.
 */
package com.dorrivio.android.airscaleu.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.bean.RankBean;
import com.dorrivio.android.airscaleu.http.HttpManager;
import com.dorrivio.android.airscaleu.ui.MainActivity;
import com.dorrivio.android.airscaleu.utils.UserUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 积分排行: the server's ranking, already in order, one line per entry with name and points.
 */
public class RankFragment extends Fragment {
    /**
     * Built in onViewCreated, when getView() already returns the inflated layout.
     */
    private ViewHolder viewHolder;

    public static RankFragment newInstance() {
        return new RankFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rank, container, false);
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
        Map<String, String> params = new HashMap<>();
        params.put("token", UserUtils.getInstance().getToken());
        // The anonymous callback reads viewHolder and getActivity() when the reply arrives, not
        // when the request is sent.
        HttpManager.getWorldFriends(params, new LoadingCallback<RankBean>(getActivity()) {
            @Override
            protected void onSuccess(RankBean respond) {
                // Any other code leaves the list as it was, and no message is shown for it here.
                if (respond.rep.code == 0) {
                    List<String> items = new ArrayList<>();
                    for (int i = 0; i < respond.rep.data.list.size(); i++) {
                        RankBean.RankItem item = respond.rep.data.list.get(i);
                        // The number is the position in the server's order plus one, e.g. the
                        // entry at index 0 with name N and 120 points reads "1. N    120".
                        items.add((i + 1) + ". " + item.name + "    " + item.points);
                    }
                    // A new adapter replaces any earlier one, so the list shows only this reply.
                    viewHolder.lv_rank.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items));
                }
            }
        });
    }

    class ViewHolder implements View.OnClickListener {
        ListView lv_rank;

        public ViewHolder() {
            View rootView = getView();
            lv_rank = rootView.findViewById(R.id.lv_rank);

            rootView.findViewById(R.id.menu_button).setOnClickListener(this);
            rootView.findViewById(R.id.back_button).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getActivity() is null once the fragment is detached, so back and menu clicks then do
            // nothing.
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
            }
        }
    }
}
