/*
 * Integer codes for the widget kinds that FormObject's Ready, Reset and Clear switch on.
 */
package com.ralvatec.pepsidrc;

public class FormObjectTypes
{
    public static final int input = 1;
    public static final int spinner = 10;
    public static final int valueSelector = 11;
    public static final int choice = 20;
    public static final int image = 100;

    public static final int shelves = 200;
}
