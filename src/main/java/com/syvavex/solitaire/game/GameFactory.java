/*
 * Supplies the solitaire game's activity class and a new game state built for a given tournament.
 */
package com.syvavex.solitaire.game;

import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.ArcadeTournament;
import com.syvavex.solitaire.game.model.GameState;

public class GameFactory extends AbstractGameFactory {
	@Override
	public Class<? extends BaseGameActivity> getGameActivityClass() {
		return GameActivity.class;
	}

	@Override
	public BaseGameState createGameState(ArcadeTournament tournament) {
		return new GameState(tournament);
	}
}
