package com.syvavex.base.game.model;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.syvavex.base.model.ArcadeTournament;
import com.syvavex.base.model.TableOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one game of a tournament. The game starts when the deal arrives and ends when the
 * time limit has passed or the player leaves. It takes each line that the client receives.
 */
public abstract class BaseGameState {
    public interface OnStateChangeListener {
        void onGameStarted();

        void onGameEnded();
    }

    private final ArcadeTournament tournament;
    private final Clock clock = new Clock();
    private final List<OnStateChangeListener> stateListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeUp = new Runnable() {
        @Override
        public void run() {
            endGame();
        }
    };
    private boolean gameInProgress;

    public BaseGameState(ArcadeTournament tournament) {
        this.tournament = tournament;
    }

    /**
     * Called on the main thread with each line from the server.
     */
    public abstract void onLineReceived(String line);

    public TableOptions getTableOptions() {
        return tournament.getTableOptions();
    }

    public Clock getClock() {
        return clock;
    }

    public boolean isGameInProgress() {
        return gameInProgress;
    }

    public void addOnStateChangeListener(OnStateChangeListener listener) {
        stateListeners.add(listener);
    }

    public void remvoeOnStateChangeListener(OnStateChangeListener listener) {
        stateListeners.remove(listener);
    }

    protected void startGame() {
        if (gameInProgress) return;
        gameInProgress = true;
        clock.start = SystemClock.uptimeMillis();
        handler.postDelayed(timeUp, getTableOptions().timeGame * 60 * 1000L);
        for (OnStateChangeListener listener : new ArrayList<>(stateListeners)) {
            listener.onGameStarted();
        }
    }

    public void endGame() {
        if (!gameInProgress) return;
        gameInProgress = false;
        clock.end = SystemClock.uptimeMillis();
        handler.removeCallbacks(timeUp);
        for (OnStateChangeListener listener : new ArrayList<>(stateListeners)) {
            listener.onGameEnded();
        }
    }

    /**
     * Time since the game started: 0 before it, frozen at its end.
     */
    public static class Clock {
        private long start = -1;
        private long end = -1;

        public long getTime() {
            if (start < 0) return 0;
            return (end < 0 ? SystemClock.uptimeMillis() : end) - start;
        }
    }
}
