/*
 * Gson target for the analysis answer, with diet and sport advice in content.
 */
package com.dorrivio.android.airscaleu.bean;

import com.dorrivio.android.airscaleu.http.RepResult;

import java.util.List;

public class AnalyzeInfoBean extends RepResult<AnalyzeInfoBean.Rep> {

    //分析建议
    public ContentBean content;

    public static class Rep extends Response {
    }

    public static class ContentBean {
        //饮食建议: 每一项是一组文字
        public List<List<String>> diet;
        //运动建议
        public List<String> sport;
    }
}
