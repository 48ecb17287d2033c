/*
 * Checks FormulaConverter against hand-worked figures for one woman of 55 kg, 162 cm and 28 years
 * at 600 ohm (gender code 0), with the computed fat fed into getWater.
 */
package com.dorrivio.android.airscaleu.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Expected figures worked out by hand from the equations named in FormulaConverter. */
public class FormulaConverterTest {

    @Test
    public void womanOf55kg162cm28yAt600Ohm() {
        // 55 / 1.62² = 55 / 2.6244 ≈ 20.957.
        assertEquals(20.957f, FormulaConverter.getBmi(55, 162), 0.01f);
        assertEquals(1261.5f, FormulaConverter.getBmr(55, 162, 28, 0), 0.01f);
        float fat = FormulaConverter.getFat(55, 162, 28, 600, 0);
        assertEquals(31.454f, fat, 0.01f);
        // Water depends on the fat result just computed, so a fat error would show up here as
        // well.
        assertEquals(50.176f, FormulaConverter.getWater(fat, 600, 0), 0.01f);
        assertEquals(36.385f, FormulaConverter.getMuscle(55, 162, 28, 0), 0.01f);
        // Bone uses a tighter tolerance of 0.005.
        assertEquals(1.978f, FormulaConverter.getBone(55, 162, 28, 0), 0.005f);
    }
}
