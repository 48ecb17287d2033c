/*
 * Answer to User SetInfo; UserEditActivity caches rep.data.user when rep.code is 0.
 */
package com.dorrivio.android.airscaleu.bean;

import com.dorrivio.android.airscaleu.http.RepResult;
import com.dorrivio.android.airscaleu.vo.User;

public class UserInfoBean extends RepResult<UserInfoBean.Rep> {

    public static class Rep extends Response {
        public DataBean data;
    }

    public static class DataBean {
        //修改后的用户
        public User user;
    }
}
