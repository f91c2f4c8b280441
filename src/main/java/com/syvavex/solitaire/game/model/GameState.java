/*
 * Holds the current CardModel and score for a solitaire game played against a server. Requests
 * leave through send, which writes a Command's text to the shared TCPClient. Replies come back
 * separately through onLineReceived, which parses each line and dispatches on its id: DEAL
 * replaces the model and starts the game, OPEN passes on the opened cards, SCORE stores the
 * server's score, and UNDO forwards the undone move. Lines with any other id are ignored. Each
 * field is set before the listeners run, so a listener that reads getModel or getScore sees the
 * new value.
 */
package com.syvavex.solitaire.game.model;

import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.ArcadeTournament;
import com.syvavex.base.model.TCPClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The solitaire game: keeps the model and the score, sends each request to the server as a
 * Command and turns the server's replies into listener calls.
 */
public class GameState extends BaseGameState {
    /**
     * Only onScoreChanged is called in this class, from a SCORE reply, after score has been
     * updated.
     */
    public interface OnDataChangeListener {
        void onScoreChanged();

        void onLayoutNameChanged();

        void onReshufflesCountChanged();

        void onPossibleMovesCountChanged();
    }

    /**
     * Called after a DEAL reply, once the new model is in place and startGame has run.
     */
    public interface OnPositionChangeListener {
        void onRowsUpdated();
    }

    public interface OnCardOpenListener {
        void onCardsOpen(List<Card> cards);
    }

    /**
     * Receives the from, to and cards strings that the UNDO reply carries.
     */
    public interface OnMoveUndoListener {
        void onMoveUndo(String from, String to, String cards);
    }

    /**
     * These are plain lists, so a listener added twice is called twice, and remove takes out only
     * one of its entries.
     */
    private final List<OnDataChangeListener> dataListeners = new ArrayList<>();
    private final List<OnPositionChangeListener> positionListeners = new ArrayList<>();
    private final List<OnCardOpenListener> cardOpenListeners = new ArrayList<>();
    private final List<OnMoveUndoListener> undoListeners = new ArrayList<>();
    /**
     * Null until the first DEAL reply, and replaced as a whole by each later one.
     */
    private CardModel model;
    /**
     * Set in onLineReceived from the data of a SCORE reply.
     */
    private int score;

    public GameState(ArcadeTournament tournament) {
        super(tournament);
    }

    public CardModel getModel() {
        return model;
    }

    public int getScore() {
        return score;
    }

    public void addOnDataChangeListener(OnDataChangeListener listener) {
        dataListeners.add(listener);
    }

    public void remvoeOnDataChangeListener(OnDataChangeListener listener) {
        dataListeners.remove(listener);
    }

    public void addOnPositionChangeListener(OnPositionChangeListener listener) {
        positionListeners.add(listener);
    }

    public void remvoeOnPositionChangeListener(OnPositionChangeListener listener) {
        positionListeners.remove(listener);
    }

    public void addFirstCardReceiveListener(OnCardOpenListener listener) {
        cardOpenListeners.add(listener);
    }

    public void removeFirstCardReceiveListener(OnCardOpenListener listener) {
        cardOpenListeners.remove(listener);
    }

    public void addOnMoveUndoListener(OnMoveUndoListener listener) {
        undoListeners.add(listener);
    }

    public void remvoeOnMoveUndoListener(OnMoveUndoListener listener) {
        undoListeners.remove(listener);
    }

    /**
     * Codes: "V" plus a row, "U" plus a foundation, "D" the discard, "K" the stock.
     */
    public void openCardFromStock() {
        send(new Command(Command.OPEN));
    }

    public void openCardInRow(int row) {
        send(new Command(Command.OPEN, row));
    }

    public void cardMove(String from, String to, String cards) {
        send(new Command(from, to, cards));
    }

    /**
     * concat joins the cards, so SA followed by S2 goes out as "SAS2".
     */
    public void cardMove(String from, String to, List<Card> cards) {
        cardMove(from, to, concat(cards));
    }

    /**
     * Turns the discard, bottom first, back into the stock.
     */
    public void reuseDeck(List<Card> discard) {
        // An empty discard sends an empty cards string.
        cardMove("D", "K", discard);
    }

    /**
     * The server knows the last move, so the request names no card.
     */
    public void undoMove() {
        send(new Command(Command.UNDO, Card.UKNOWN_CARD, 0));
    }

    /**
     * Appends each card's text with no separator; an empty list yields an empty string.
     */
    private static String concat(List<Card> cards) {
        StringBuilder sb = new StringBuilder();
        for (Card card : cards) {
            sb.append(card.toString());
        }
        return sb.toString();
    }

    /**
     * The reply is not read here; it arrives as a separate line in onLineReceived.
     */
    private void send(Command command) {
        TCPClient.getSharedClient().send(command.toString());
    }

    @Override
    public void onLineReceived(String line) {
        Command command = Command.fromString(line);
        String id = command.getID();
        if (id.equals(Command.DEAL)) {
            model = command.getModel();
            startGame();
            // Each loop walks a copy of its list, so a listener can add or remove listeners during
            // the call without a ConcurrentModificationException.
            for (OnPositionChangeListener listener : new ArrayList<>(positionListeners)) {
                listener.onRowsUpdated();
            }
        } else if (id.equals(Command.OPEN)) {
            for (OnCardOpenListener listener : new ArrayList<>(cardOpenListeners)) {
                listener.onCardsOpen(command.getLastCards());
            }
        } else if (id.equals(Command.SCORE)) {
            score = command.getData();
            for (OnDataChangeListener listener : new ArrayList<>(dataListeners)) {
                listener.onScoreChanged();
            }
        } else if (id.equals(Command.UNDO)) {
            for (OnMoveUndoListener listener : new ArrayList<>(undoListeners)) {
                listener.onMoveUndo(command.getFrom(), command.getTo(), command.getMovingCards());
            }
        }
    }
}
