/*
 * Response shape for the cloud list of scale records. It is RepResult typed with Rep, whose data
 * field holds a list of CloudRecord entries, one per weighing.
 */
package com.dorrivio.android.airscaleu.vo;

import com.dorrivio.android.airscaleu.http.RepResult;

import java.util.List;

public class ScaleRecordVo extends RepResult<ScaleRecordVo.Rep> {

    public static class Rep extends Response {
        public DataBean data;
    }

    public static class DataBean {
        public List<CloudRecord> records;
    }

    public static class CloudRecord {
        //各项数值都是 0.1 为单位的整数, 652 即 65.2
        public int weight;
        public int fat;
        public int water;
        public int muscle;
        public int bone;
        public int bmi;
        public int bmr;
        //yyyy-MM-dd HH:mm:ss
        public String time;
        /**
         * Stored as float, not in the 0.1-unit integer scheme that the measurement fields above
         * use.
         */
        public float lng;
        public float lat;
        public String ip;
    }
}
