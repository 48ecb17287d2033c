/*
 * Result type for a patch query. Its Rep adds a data object that carries the patch version number
 * and its download url.
 */
package com.dorrivio.android.airscaleu.bean;

import com.dorrivio.android.airscaleu.http.RepResult;

public class PatchBean extends RepResult<PatchBean.Rep> {


    public static class Rep extends Response {
        public DataBean data;
    }

    public static class DataBean {
        //版本
        public int version;
        //补丁下载地址
        public String url;


    }
}
