// Stand-in for the com.sebbia.utils library, which can't be had here: only the members that this
// project calls, written from its callers.
package com.sebbia.utils;

import android.app.AlertDialog;
import android.content.Context;

public class MessageBox {
    /**
     * An alert with the title, the message and an OK button.
     */
    public static void show(Context context, int titleRes, String message) {
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
