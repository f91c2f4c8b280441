/*
 * A game screen that takes Game's current state when created and registers itself with Game, so a
 * reconnect can hand it a fresh state through onStateReset. On destroy it unregisters only if it
 * is still the registered screen. The back key never closes it directly; the exit dialog's yes
 * ends the game, closes the shared connection and then closes the screen.
 */
package com.syvavex.base.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.grebenetz.solitaire.R;
import com.syvavex.base.Game;
import com.syvavex.base.game.model.BaseGameState;

/**
 * A game screen showing Game's current state.
 */
public abstract class BaseGameActivity extends Activity {
    protected BaseGameState state;
    protected Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Game.start creates the state before it opens this screen, so it is already set here.
        state = Game.getInstance().getState();
        Game.getInstance().setGameActivity(this);
    }

    @Override
    protected void onDestroy() {
        // A newer screen may have registered before this one is destroyed; clearing only on a
        // match keeps Game pointing at the newer one.
        if (Game.getInstance().getGameActivity() == this) {
            Game.getInstance().setGameActivity(null);
        }
        super.onDestroy();
    }

    public void onStateReset(BaseGameState oldState, BaseGameState newState) {
        // Game calls this on the main thread after a reconnect, so later reads of state see the
        // new game.
        state = newState;
    }

    /**
     * Asks whether to leave; yes ends the game, closes the connection and the screen.
     */
    protected void showExitDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.exit_title)
                .setMessage(R.string.exit_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ending the state notifies its listeners and closes the shared connection
                        // before the screen itself finishes.
                        Game.getInstance().finish();
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }
}
