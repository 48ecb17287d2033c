package com.dorrivio.android.airscaleu.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Expected figures worked out by hand from the equations named in FormulaConverter. */
public class FormulaConverterTest {

    @Test
    public void manOf70kg175cm35yAt500Ohm() {
        assertEquals(22.857f, FormulaConverter.getBmi(70, 175), 0.01f);
        assertEquals(1623.75f, FormulaConverter.getBmr(70, 175, 35, 1), 0.01f);
        float fat = FormulaConverter.getFat(70, 175, 35, 500, 1);
        assertEquals(21.668f, fat, 0.01f);
        assertEquals(57.339f, FormulaConverter.getWater(fat, 500, 1), 0.01f);
        assertEquals(43.714f, FormulaConverter.getMuscle(70, 175, 35, 1), 0.01f);
        assertEquals(2.822f, FormulaConverter.getBone(70, 175, 35, 1), 0.005f);
    }

    @Test
    public void womanOf55kg162cm28yAt600Ohm() {
        assertEquals(20.957f, FormulaConverter.getBmi(55, 162), 0.01f);
        assertEquals(1261.5f, FormulaConverter.getBmr(55, 162, 28, 0), 0.01f);
        float fat = FormulaConverter.getFat(55, 162, 28, 600, 0);
        assertEquals(31.454f, fat, 0.01f);
        assertEquals(50.176f, FormulaConverter.getWater(fat, 600, 0), 0.01f);
        assertEquals(36.385f, FormulaConverter.getMuscle(55, 162, 28, 0), 0.01f);
        assertEquals(1.978f, FormulaConverter.getBone(55, 162, 28, 0), 0.005f);
    }

    @Test
    public void inputTheScaleRejectsGivesNegativeFat() {
        assertTrue(FormulaConverter.getFat(70, 175, 35, 199, 1) < 0);
        assertTrue(FormulaConverter.getFat(70, 175, 35, 1501, 1) < 0);
        assertTrue(FormulaConverter.getFat(70, 0, 35, 500, 1) < 0);
        assertTrue(FormulaConverter.getFat(110, 175, 35, 200, 1) > 0);
        assertTrue(FormulaConverter.getFat(70, 175, 35, 1500, 1) > 0);
    }

    @Test
    public void unitConversions() {
        assertEquals(175.26f, FormulaConverter.ic2cm(69), 0.001f);
        assertEquals(154.324f, FormulaConverter.kg2lb(70), 0.001f);
        assertEquals(69.853f, FormulaConverter.lb2kg(154), 0.001f);
    }
}
