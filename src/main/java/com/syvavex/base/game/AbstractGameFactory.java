package com.syvavex.base.game;

import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.ArcadeTournament;

/**
 * What a game supplies to the framework: its screen and a state for each tournament.
 */
public abstract class AbstractGameFactory {
    public abstract Class<? extends BaseGameActivity> getGameActivityClass();

    public abstract BaseGameState createGameState(ArcadeTournament tournament);
}
