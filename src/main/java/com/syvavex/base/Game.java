package com.syvavex.base;

import android.content.Context;
import android.content.Intent;

import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.ArcadeTournament;
import com.syvavex.base.model.TCPClient;

/**
 * Runs one game of a tournament: creates its state through the app's factory, connects the shared
 * client with it and opens the game screen.
 */
public class Game {
    private static final Game instance = new Game();

    private AbstractGameFactory factory;
    private ArcadeTournament tournament;
    private BaseGameState state;
    private BaseGameActivity gameActivity;

    public static Game getInstance() {
        return instance;
    }

    public String getAppIdentifier() {
        return BaseApplication.getInstance().getPackageName();
    }

    public void start(Context context, AbstractGameFactory factory, ArcadeTournament tournament) {
        this.factory = factory;
        this.tournament = tournament;
        state = factory.createGameState(tournament);
        TCPClient.getSharedClient().connect(state);
        Intent intent = new Intent(context, factory.getGameActivityClass());
        context.startActivity(intent);
    }

    public BaseGameState getState() {
        return state;
    }

    /**
     * Called on the main thread when a lost connection is back: the server deals a new game, so a
     * new state takes it and the open game screen moves to it.
     */
    public void onConnectionRestored() {
        BaseGameState oldState = state;
        state = factory.createGameState(tournament);
        TCPClient.getSharedClient().setState(state);
        if (gameActivity != null) {
            gameActivity.onStateReset(oldState, state);
        }
    }

    /**
     * The player leaves: the game ends and the connection closes.
     */
    public void finish() {
        state.endGame();
        TCPClient.getSharedClient().close();
    }

    public void setGameActivity(BaseGameActivity gameActivity) {
        this.gameActivity = gameActivity;
    }

    public BaseGameActivity getGameActivity() {
        return gameActivity;
    }
}
