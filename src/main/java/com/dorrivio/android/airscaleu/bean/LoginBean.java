/*
 * Login answer; LoginActivity.onLoginAnswer keeps rep.data.token and rep.data.user when rep.code
 * is 0.
 */
package com.dorrivio.android.airscaleu.bean;

import com.dorrivio.android.airscaleu.http.RepResult;
import com.dorrivio.android.airscaleu.vo.User;

public class LoginBean extends RepResult<LoginBean.Rep> {

    public static class Rep extends Response {
        public DataBean data;
    }

    public static class DataBean {
        public String token;
        public User user;
    }
}
