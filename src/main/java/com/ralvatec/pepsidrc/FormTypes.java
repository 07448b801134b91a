/*
 * Numeric codes for each form screen, plus a table of per-type limits indexed by those codes.
 * Initialize must run before limits is read. It first fills one zero entry for every index from 0
 * up to complete (101 entries), then sets the non-zero limits. The codes have gaps between groups,
 * so most indices keep a limit of 0.
 */
package com.ralvatec.pepsidrc;

import com.ralvatec.pepsidrc.Library.IntHolder;

import java.util.ArrayList;

public class FormTypes
{
    /**
     * Codes are grouped by tens rather than numbered in sequence: coolers 10 to 13, displays 50 to
     * 58 and gondolas 60 to 65. Display codes lie below gondola codes although they are declared
     * after them, and displayEnd (90) is above both groups.
     */
    public static final int intro = 0;
    public static final int identification = 1;
    public static final int menu = 5;
    public static final int pepsiCooler = 10;
    public static final int cokeCooler = 11;
    public static final int pokkaCooler = 12;
    public static final int lacnorCooler = 13;
    public static final int tradeChiller = 20;
    public static final int pepsiStands = 30;
    public static final int cokeStands = 31;
    public static final int shelf = 40;
    public static final int pepsiGondola = 60;
    public static final int cokeGondola = 61;
    public static final int pokkaGondola = 62;
    public static final int c2Gondola = 63;
    public static final int topFruitGondola = 64;
    public static final int lacnorGondola = 65;
    public static final int pepsiDisplay = 50;
    public static final int aquafinaDisplay = 51;
    public static final int cokeDisplay = 52;
    public static final int arwaDisplay = 53;
    public static final int pokkaDisplay = 54;
    public static final int c2Display = 55;
    public static final int topFruitDisplay = 56;
    public static final int lacnorDisplay = 57;
    public static final int gatoradeDisplay = 58;
    public static final int displayEnd = 90;
    public static final int promotion = 92;
    public static final int summary = 95;
    public static final int editSummary = 96;
    public static final int complete = 100;

    /**
     * Shared static list; calling Initialize twice appends another 101 entries, while get() keeps
     * reading and writing the first 101.
     */
    public static final ArrayList<IntHolder> limits = new ArrayList<>();
    public static void Initialize()
    {
        //prepares limits
        for(int a = 0; a <= FormTypes.complete; a++)
        {
            // Each index needs its own holder because the values below are set through the holder.
            limits.add(new IntHolder(0));
        }

        //adds limits
        limits.get(FormTypes.pepsiCooler).value = 5;
        limits.get(FormTypes.cokeCooler).value = 4;
        limits.get(FormTypes.pokkaCooler).value = 1;
        limits.get(FormTypes.lacnorCooler).value = 2;
        limits.get(FormTypes.tradeChiller).value = 2;
        limits.get(FormTypes.pepsiStands).value = 5;
        limits.get(FormTypes.cokeStands).value = 5;
        limits.get(FormTypes.shelf).value = 2;
        limits.get(FormTypes.pepsiDisplay).value = 3;
        limits.get(FormTypes.aquafinaDisplay).value = 3;
        limits.get(FormTypes.cokeDisplay).value = 3;
        limits.get(FormTypes.arwaDisplay).value = 3;
        limits.get(FormTypes.pokkaDisplay).value = 1;
        limits.get(FormTypes.c2Display).value = 1;
        limits.get(FormTypes.topFruitDisplay).value = 2;
        limits.get(FormTypes.lacnorDisplay).value = 2;
        limits.get(FormTypes.pepsiGondola).value = 3;
        limits.get(FormTypes.cokeGondola).value = 3;
        limits.get(FormTypes.pokkaGondola).value = 1;
        limits.get(FormTypes.c2Gondola).value = 1;
        limits.get(FormTypes.topFruitGondola).value = 2;
        limits.get(FormTypes.lacnorGondola).value = 2;
    }
}
