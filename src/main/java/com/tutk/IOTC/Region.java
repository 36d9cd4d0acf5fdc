/*
 * Fixed set of regions, each carrying the integer code that getValue returns.
 */
package com.tutk.IOTC;

public enum Region {
    REGION_ALL(0),
    REGION_CN(1),
    REGION_EU(2),
    REGION_US(3);

    private int mValue;

    private Region(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
