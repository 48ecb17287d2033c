package com.dorrivio.android.airscaleu.bean;

/**
 * One reading decoded from a scale frame.
 */
public class ScaleData {
    // 0: weight only (no impedance check)
    private int type;
    private int state;
    public int resistance;

    // kg
    public float weight;
    public float lbWeight;
    // the scale's unit: 0 kg, 1 lb
    public int unit;

    public ScaleData(int type, int state, int resistance) {
        this.type = type;
        this.state = state;
        this.resistance = resistance;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public int getResistance() {
        return resistance;
    }

    public float getWeight() {
        return weight;
    }
}
