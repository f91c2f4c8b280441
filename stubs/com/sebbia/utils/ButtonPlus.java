// Stand-in for the com.sebbia.utils library, which can't be had here: only the members that this
// project calls, written from its callers.
package com.sebbia.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button that layouts inflate.
 */
public class ButtonPlus extends Button {
    public ButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
