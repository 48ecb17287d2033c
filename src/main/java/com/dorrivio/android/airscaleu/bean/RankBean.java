/*
 * Ranking answer: rep.data.list holds RankItem entries, each with a name, an avatar and points.
 */
package com.dorrivio.android.airscaleu.bean;

import com.dorrivio.android.airscaleu.http.RepResult;

import java.util.List;

public class RankBean extends RepResult<RankBean.Rep> {

    public static class Rep extends Response {
        public DataBean data;
    }

    public static class DataBean {
        //按积分从高到低
        public List<RankItem> list;
    }

    public static class RankItem {
        public String name;
        public String avatar;
        public int points;
    }
}
