/*
 * Shows the page at ApiUrl.ACTIVITY_URL in a WebView with a back button.
 */
package com.dorrivio.android.airscaleu.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.dorrivio.android.airscaleu.BaseActivity;
import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.http.ApiUrl;

/**
 * 活动: the activity page of ApiUrl.ACTIVITY_URL in a WebView.
 */
public class ActivityUI extends BaseActivity {
    ViewHolder viewHolder;

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, ActivityUI.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ui);
        // ViewHolder looks up its views in field initializers, so it must be built after
        // setContentView; before it, findViewById would find nothing.
        viewHolder = new ViewHolder();
        viewHolder.web_view.loadUrl(ApiUrl.ACTIVITY_URL);
    }

    class ViewHolder implements View.OnClickListener {
        WebView web_view = findViewById(R.id.web_view);

        public ViewHolder() {
            findViewById(R.id.back_button).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_button: {
                    // Back leaves the activity just as the system back key would; it does not step
                    // back inside the WebView's history.
                    onBackPressed();
                }
                break;
            }
        }
    }
}
