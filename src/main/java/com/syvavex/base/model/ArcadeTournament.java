package com.syvavex.base.model;

/**
 * The tournament a game is played in.
 */
public class ArcadeTournament {
    private final TableOptions tableOptions;

    public ArcadeTournament(TableOptions tableOptions) {
        this.tableOptions = tableOptions;
    }

    public TableOptions getTableOptions() {
        return tableOptions;
    }
}
