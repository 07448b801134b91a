/*
 * Mutable int box, letting anonymous classes and callers share an updatable value.
 */
package com.ralvatec.pepsidrc.Library;

public class IntHolder {

    public int value = 0;

    public IntHolder(int value) {
        this.value = value;
    }

}
