package com.dorrivio.android.airscaleu.bean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * One weighing of a user. Weight and bone are in kg, fat, water and muscle in %.
 */
public class Record {
    public int id;
    public int uid;
    // yyyy-MM-dd HH:mm:ss
    public String time;
    public float weight;
    public float fat;
    public float water;
    public float muscle;
    public float bone;
    public float bmi;
    public float bmr;
    // 1: on the server
    public int isSync;
    public float lng;
    public float lat;
    public String ip;

    public Record() {
    }

    public Record(int id, Date time, float weight, float fat, float water, float muscle, float bone, float bmi, float bmr) {
        this.id = id;
        this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(time);
        this.weight = weight;
        this.fat = fat;
        this.water = water;
        this.muscle = muscle;
        this.bone = bone;
        this.bmi = bmi;
        this.bmr = bmr;
    }

    /**
     * A record from the server. arg14, arg16 and arg17 come as 0 and are not kept.
     */
    public Record(int id, int uid, Date time, float weight, float fat, float water, float muscle, float bone, float bmi, float bmr,
                  int isSync, float lng, float lat, int arg14, String ip, int arg16, int arg17) {
        this(id, time, weight, fat, water, muscle, bone, bmi, bmr);
        this.uid = uid;
        this.isSync = isSync;
        this.lng = lng;
        this.lat = lat;
        this.ip = ip;
    }

    public float getWeight() {
        return weight;
    }

    public float getFat() {
        return fat;
    }

    public float getWater() {
        return water;
    }

    public float getMuscle() {
        return muscle;
    }

    public float getBone() {
        return bone;
    }

    public float getBmi() {
        return bmi;
    }

    public float getBmr() {
        return bmr;
    }

    public void setIsSync(int isSync) {
        this.isSync = isSync;
    }

    /**
     * The upload form: the metrics as integers in tenths (65.2 kg is 652), as the server stores
     * them, and the time.
     */
    public HashMap<String, Object> recordToHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("time", time);
        map.put("weight", Math.round(weight * 10));
        map.put("fat", Math.round(fat * 10));
        map.put("water", Math.round(water * 10));
        map.put("muscle", Math.round(muscle * 10));
        map.put("bone", Math.round(bone * 10));
        map.put("bmi", Math.round(bmi * 10));
        map.put("bmr", Math.round(bmr * 10));
        return map;
    }
}
