package com.syvavex.base.model;

/**
 * The rules of a tournament's table.
 */
public class TableOptions {
    /**
     * The game's time limit in minutes.
     */
    public int timeGame;

    public TableOptions(int timeGame) {
        this.timeGame = timeGame;
    }
}
