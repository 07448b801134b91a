package com.ralvatec.pepsidrc;

import android.widget.CheckBox;

public class FormChoice {
    //Check Boxes Within Each Form
    public CheckBox box1, box2;

    public boolean checking = false;

    //Constructor
    public FormChoice(CheckBox cb1, CheckBox cb2) {
        box1 = cb1;
        box2 = cb2;
    }

    //Clears Both Values
    public void Clear() {
        // Raised while both boxes are cleared so check-change handlers can tell these changes from
        // user taps.
        checking = true;
        box1.setChecked(false);
        box2.setChecked(false);
        checking = false;
    }
}
