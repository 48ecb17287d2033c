/*
 * Plain mutable holder for one set of values: function byte, mode, strength, seconds, real mode
 * and a body-touched flag.
 */
package com.dorrivio.android.airscaleu.bean;

public class EmsDataBean {

    public int functionByte;
    public int mode;
    public int strength;
    public int timeSecond;

    public int realMode;
    public boolean isBodyTouched;

}
