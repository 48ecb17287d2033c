/*
 * Login screen. Email login checks the form, posts to HttpManager and passes the answer to
 * onLoginAnswer. WeChat login goes out through the WeChat SDK; the auth code arrives later as an
 * ACTION_WECHAT_LOGIN broadcast, which the receiver turns into a server login whose answer also
 * reaches onLoginAnswer. On code 0 the user, token and email go to UserUtils and MainActivity
 * replaces this screen. The guest button only opens VisitorActivity.
 */
package com.dorrivio.android.airscaleu.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.dorrivio.android.airscaleu.BaseActivity;
import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.bean.LoginBean;
import com.dorrivio.android.airscaleu.http.HttpCallback;
import com.dorrivio.android.airscaleu.http.HttpManager;
import com.dorrivio.android.airscaleu.utils.Tools;
import com.dorrivio.android.airscaleu.utils.UserUtils;
import com.dorrivio.android.airscaleu.utils.WarnUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Login screen (launcher): email and password, guest entry through VisitorActivity, or WeChat.
 * WeChat answers through WXEntryActivity, which broadcasts the auth code as ACTION_WECHAT_LOGIN.
 */
public class LoginActivity extends BaseActivity {
    /**
     * Action name that WXEntryActivity must broadcast, with the auth code in the "code" extra.
     */
    public static final String ACTION_WECHAT_LOGIN = "ACTION_WECHAT_LOGIN";
    // The app id WXEntryActivity registers with.
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    private ViewHolder viewHolder;

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Only this action is registered in onCreate, but the check keeps other intents from starting
     * a login.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_WECHAT_LOGIN.equals(intent.getAction())) {
                loginWithWeChat(intent.getStringExtra("code"));
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        viewHolder = new ViewHolder();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_WECHAT_LOGIN);
        // Registered for the whole life of the activity, from onCreate to onDestroy, so a WeChat
        // answer is handled only while this screen exists.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must pair with registerReceiver in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(receiver);
    }

    class ViewHolder implements View.OnClickListener {
        EditText email_edit = findViewById(R.id.email_edit);
        EditText password_edit = findViewById(R.id.password_edit);

        public ViewHolder() {
            findViewById(R.id.login_button).setOnClickListener(this);
            findViewById(R.id.guest_button).setOnClickListener(this);
            findViewById(R.id.wechat_button).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_button: {
                    login();
                }break;
                case R.id.guest_button: {
                    VisitorActivity.launch(self());
                }break;
                case R.id.wechat_button: {
                    sendWeChatAuth();
                }break;
            }
        }
    }

    private void login() {
        String email = viewHolder.email_edit.getText().toString();
        String password = viewHolder.password_edit.getText().toString();
        // Empty fields are checked before the email format, so an empty form shows the empty-field
        // message rather than the invalid-email one.
        if (email.length() <= 0 || password.length() <= 0) {
            WarnUtils.AlertDialog(self(), getString(R.string.login_msg_empty), false, null);
            return;
        } else if (!Tools.isEmail(email)) {
            WarnUtils.AlertDialog(self(), getString(R.string.login_msg_email_invalid), false, null);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        // The application context is passed so the callback keeps no reference to this activity;
        // delivery still reaches onLoginAnswer on the main thread.
        HttpManager.loginWithEmailAndPassword(params, new HttpCallback<LoginBean>(getApplicationContext()) {
            @Override
            public void onSuccess(LoginBean respond) {
                // The typed email is passed so it is what gets stored, not the one in the server's
                // user.
                onLoginAnswer(respond, email);
            }
        });
    }

    private void sendWeChatAuth() {
        IWXAPI api = WXAPIFactory.createWXAPI(getApplicationContext(), WECHAT_APP_ID);
        // The app must be registered under this id before sendReq, or the request is not sent
        // under this app.
        api.registerApp(WECHAT_APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        // Asks WeChat for a code that also allows reading the user's profile; the code comes back
        // through the ACTION_WECHAT_LOGIN broadcast.
        req.scope = "snsapi_userinfo";
        api.sendReq(req);
    }

    private void loginWithWeChat(String code) {
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        HttpManager.loginWithWeChat(params, new HttpCallback<LoginBean>(getApplicationContext()) {
            @Override
            public void onSuccess(LoginBean respond) {
                // No email was typed for WeChat, so null makes onLoginAnswer take the email from
                // the returned user.
                onLoginAnswer(respond, null);
            }
        });
    }

    // Code 0 keeps the user, token and email (the typed one, or the user's for WeChat) and opens the
    // main screen; any other code shows the server's message and stays here.
    private void onLoginAnswer(LoginBean respond, String email) {
        if (respond.rep.code == 0) {
            UserUtils.getInstance().setUser(respond.rep.data.user);
            UserUtils.getInstance().setToken(respond.rep.data.token);
            UserUtils.getInstance().setEmail(email != null ? email : respond.rep.data.user.email);
            MainActivity.launch(self());
            // Finishing takes this screen off the back stack, so back from MainActivity does not
            // return to login.
            finish();
        } else {
            WarnUtils.AlertDialog(self(), respond.rep.msg, false, null);
        }
    }
}
