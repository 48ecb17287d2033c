/*
 * Answer to an avatar query; rep.data.url gives the avatar's address.
 */
package com.dorrivio.android.airscaleu.bean;

import com.dorrivio.android.airscaleu.http.RepResult;

public class UserAvatarBean extends RepResult<UserAvatarBean.Rep> {

    public static class Rep extends Response {
        public DataBean data;
    }

    public static class DataBean {
        //头像地址
        public String url;
    }
}
