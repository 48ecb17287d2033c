/*
 * Gson target for an answer whose rep.data carries one tag description in desc.
 */
package com.dorrivio.android.airscaleu.bean;

import com.dorrivio.android.airscaleu.http.RepResult;

public class IndexTagBean extends RepResult<IndexTagBean.Rep> {

    public static class Rep extends Response {
        public DataBean data;
    }

    public static class DataBean {
        //标签描述
        public String desc;
    }
}
