package com.dorrivio.android.airscaleu.utils;

/**
 * Unit conversions and body-composition figures. Weight in kg, height in cm, age in years,
 * sex 1 male / 0 female, resistance in ohm (foot to foot, as the scale measures it).
 */
public class FormulaConverter {
    // the international pound
    private static final float KG_PER_LB = 0.45359237f;

    public static float kg2lb(float kg) {
        return kg / KG_PER_LB;
    }

    public static float lb2kg(float lb) {
        return lb * KG_PER_LB;
    }

    // inches to cm
    public static float ic2cm(float inch) {
        return inch * 2.54f;
    }

    // BMI = kg / m²
    public static float getBmi(float weight, float height) {
        float m = height / 100;
        return weight / (m * m);
    }

    // Mifflin-St Jeor, kcal/day
    public static float getBmr(float weight, float height, int age, int sex) {
        return 10 * weight + 6.25f * height - 5 * age + (sex == 1 ? 5 : -161);
    }

    // % from foot-to-foot bioimpedance fat-free mass (Nutr J 2015); -1 outside 200..1500 ohm
    public static float getFat(float weight, float height, int age, int resistance, int sex) {
        if (resistance < 200 || resistance > 1500 || weight <= 0 || height <= 0) {
            return -1;
        }
        float ffm = 13.055f + 0.204f * weight + 0.394f * height * height / resistance - 0.136f * age + 8.125f * sex;
        return (weight - ffm) / weight * 100;
    }

    // % of weight: 73.2 % of the fat-free mass (Pace and Rathbun)
    public static float getWater(float fat, int resistance, int sex) {
        return (100 - fat) * 0.732f;
    }

    // skeletal muscle % of weight, Lee 2000
    public static float getMuscle(float weight, float height, int age, int sex) {
        float sm = 0.244f * weight + 7.8f * height / 100 + 6.6f * sex - 0.098f * age - 3.3f;
        return sm / weight * 100;
    }

    // bone mineral kg: Hume fat-free mass x mineral share (Lohman) / 1.235 (Heymsfield)
    public static float getBone(float weight, float height, int age, int sex) {
        float ffm;
        float mineral;
        if (sex == 1) {
            ffm = 0.32810f * weight + 0.33929f * height - 29.5336f;
            mineral = 0.066f;
        } else {
            ffm = 0.29569f * weight + 0.41813f * height - 43.2933f;
            mineral = 0.060f;
        }
        return ffm * mineral / 1.235f;
    }
}
