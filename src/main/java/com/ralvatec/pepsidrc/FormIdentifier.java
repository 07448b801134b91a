package com.ralvatec.pepsidrc;

public class FormIdentifier {
    /**
     * One of the FormTypes; intro and identification are customer pages.
     */
    public int type;
    public boolean complete = false;

    public FormIdentifier(int type) {
        this.type = type;
    }
}
