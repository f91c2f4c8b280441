/*
 * Reads the time limit in minutes from resources and starts a tournament game through Game, which
 * connects and opens the game screen. It then finishes itself, so back does not return here.
 */
package com.syvavex.solitaire;

import android.app.Activity;
import android.os.Bundle;

import com.grebenetz.solitaire.R;
import com.syvavex.base.Game;
import com.syvavex.base.model.ArcadeTournament;
import com.syvavex.base.model.TableOptions;
import com.syvavex.solitaire.game.GameFactory;

/**
 * The start: plays one game of a tournament made from the settings.
 */
public class LaunchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TableOptions options = new TableOptions(getResources().getInteger(R.integer.time_limit));
        Game.getInstance().start(this, new GameFactory(), new ArcadeTournament(options));
        finish();
    }
}
