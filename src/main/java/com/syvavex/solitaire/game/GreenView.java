package com.syvavex.solitaire.game;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A counter of the game panel, in green.
 */
public class GreenView extends TextView {
    public GreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.GREEN);
    }
}
