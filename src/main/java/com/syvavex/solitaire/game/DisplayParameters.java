package com.syvavex.solitaire.game;

import com.sebbia.utils.DIPConvertor;

/**
 * Sizes of the table's design, which is drawn in dp.
 */
public class DisplayParameters {
    /**
     * Design units to pixels.
     */
    public static int scale(int units) {
        return DIPConvertor.dptopx(units);
    }
}
