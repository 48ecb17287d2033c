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

    /**
     * Basal metabolic rate in kcal/day, Mifflin-St Jeor (1990):
     * 10 W + 6.25 H - 5 A + 5 (men), - 161 (women).
     */
    public static float getBmr(float weight, float height, int age, int sex) {
        return 10 * weight + 6.25f * height - 5 * age + (sex == 1 ? 5 : -161);
    }

    /**
     * Body fat in % of weight from the fat-free mass of the standing foot-to-foot bioimpedance
     * equation of Nutrition Journal 2015, doi:10.1186/s12937-015-0041-0 (554 adults, DXA reference):
     * FFM = 13.055 + 0.204 W + 0.394 H²/Z - 0.136 A + 8.125 sex.
     * Gives -1 when the resistance is outside the scale's 200..1500 ohm or weight or height is not
     * positive; a fat-free mass above the weight also gives a negative figure.
     */
    public static float getFat(float weight, float height, int age, int resistance, int sex) {
        if (resistance < 200 || resistance > 1500 || weight <= 0 || height <= 0) {
            return -1;
        }
        float ffm = 13.055f + 0.204f * weight + 0.394f * height * height / resistance - 0.136f * age + 8.125f * sex;
        return (weight - ffm) / weight * 100;
    }

    /**
     * Body water in % of weight: water is 73.2 % of the fat-free mass (Pace and Rathbun 1945).
     */
    public static float getWater(float fat, int resistance, int sex) {
        return (100 - fat) * 0.732f;
    }

    /**
     * Skeletal muscle in % of weight, Lee et al. 2000 (Am J Clin Nutr 72:796), model 2:
     * SM = 0.244 W + 7.8 Ht(m) + 6.6 sex - 0.098 A - 3.3 (white/Hispanic reference, race term 0).
     */
    public static float getMuscle(float weight, float height, int age, int sex) {
        float sm = 0.244f * weight + 7.8f * height / 100 + 6.6f * sex - 0.098f * age - 3.3f;
        return sm / weight * 100;
    }

    /**
     * Bone mineral in kg: the fat-free mass of Hume (1966)
     * (men 0.32810 W + 0.33929 H - 29.5336, women 0.29569 W + 0.41813 H - 43.2933),
     * its mineral share (6.6 % men, 6.0 % women, Lohman et al. 1984), of which the bone mineral is
     * 1 / 1.235 (total body mineral = 1.235 x bone mineral content, Heymsfield et al. 1990).
     */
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
