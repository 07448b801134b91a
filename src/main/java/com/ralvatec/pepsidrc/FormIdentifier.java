package com.ralvatec.pepsidrc;

public class FormIdentifier {
    /**
     * Matched against the page type numbers in DataCenter; 0 and 1 are customer pages.
     */
    public int type;
    public boolean complete = false;

    public FormIdentifier(int type) {
        this.type = type;
    }
}
