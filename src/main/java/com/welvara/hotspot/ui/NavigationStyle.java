/*
 * Two navigation styles keyed by an int; getByValue maps 1 or 2 back to a constant and any other
 * value to null.
 */
package com.welvara.hotspot.ui;

public enum NavigationStyle {

    NAV_1(1),
    NAV_2(2);

    private int value = 1;

    NavigationStyle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static NavigationStyle getByValue(int value){
        if(value == NAV_1.getValue()) return NAV_1; else if(value == NAV_2.getValue()) return NAV_2;
        else return null;
    }



}
