/*
 * Parses and formats space-separated command lines whose first token names the command. fromString
 * reads that token and fills only the fields the command uses, such as a dealt CardModel for DEAL
 * or card-and-position pairs for CLOSED. The constructors and toString build the outgoing text for
 * OPEN, MOVE, SCORE, DECK and UNDO. Fields a command does not use keep their defaults, so callers
 * read only the getters that match its id.
 */
package com.syvavex.solitaire.game.model;

import android.util.Pair;

import com.sebbia.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Command {
    public static final int READY = 0;
    public static final int SET_LAYOUT = 1;
    public static final int TRY_MOVE = 2;
    public static final int ACK_MOVE = 3;
    public static final int SET_TITLE = 5;
    public static final int SET_SCORE = 7;
    public static final int RESHUFFLE = 8;
    public static final int SET_RESHUFFLE = 9;
    public static final int ROW_NOT_SET = -1;
    public static final String DEAL = "DEAL";
    public static final String MOVE = "MOVE";
    public static final String OPEN = "OPEN";
    public static final String OPEN_ROW = "OPEN V";
    public static final String DECK = "DECK";
    public static final String UNDO = "UNDO";
    public static final String CLOSED = "CLOSED";
    public static final String SCORE = "SCORE";


    private String _id;
    private String _layoutName;
    private CardModel _model;
    private int _data;
    /**
     * ROW_NOT_SET makes toString write "OPEN K" instead of a row number.
     */
    private int rowNum = ROW_NOT_SET;
    /**
     * Stays empty until a DECK line with a digits token is parsed, so an outgoing DECK without one
     * writes no digits.
     */
    private int[] pharaohPosition = {};
    private String from;
    private String to;
    private String cardsMoving;
    private Card card;
    private int cardPosition;
    private List<Pair<Integer, Card>> newCards;
    private List<Card> cardsOpen;

    public Command() {

    }

    public Command(CardModel model) {
        _id = DEAL;
        _model = model;
    }

    public Command(String id) {
        _id = id;
    }

    public Command(String id, int numRow) {
        _id = id;
        this.rowNum = numRow;
    }

    /**
     * The moving-cards part is empty, so toString ends the line with a space after the
     * destination.
     */
    public Command(String currentFromPosition, String currentToPosition) {
        _id = MOVE;
        from = currentFromPosition;
        to = currentToPosition;
        cardsMoving = "";
    }

    public Command(String fromPosition, String toPosition, String movingCads) {
        _id = MOVE;
        from = fromPosition;
        to = toPosition;
        cardsMoving = movingCads;

    }

    /**
     * The card code is decoded here; toString for UNDO writes it back with the position as two
     * digits.
     */
    public Command(String id, String card, int lastCardPosition) {
        _id = id;
        this.card = Card.fromString(card);
        this.cardPosition = lastCardPosition;
    }

    public Command(String currentFrom, Card currentCard) {
        _id = MOVE;
        from = currentFrom;
        card = currentCard;
    }

    public String getID() {
        return _id;
    }

    public String getLayoutName() {
        return _layoutName;
    }

    public CardModel getModel() {
        return _model;
    }

    public int getData() {
        return _data;
    }

    public int getLastCardPosition() {
        return cardPosition;
    }

    public List<Pair<Integer, Card>> getNewCards() {
        return newCards;
    }

    public List<Card> getLastCards() {
        return cardsOpen;
    }

    public Card getLastCard() {
        return card;
    }

    public static Command fromString(String commandString) {
        Log.d("Attempting to create command from string: " + commandString);
        Command c = new Command();
        StringTokenizer st = new StringTokenizer(commandString, " ");
        c._id = st.nextToken();
        // A DECK line with no second token keeps an empty position array. Otherwise the token must
        // have at least nine characters, and subtracting 48, the code of '0', turns each digit
        // character into its value, so "102000000" gives 1, 0, 2, 0 and so on.
        if (c._id.equals(Command.DECK)) {
            if (!st.hasMoreTokens())
                return c;
            String pharaohString = st.nextToken();
            c.pharaohPosition = new int[9];
            for (int i = 0; i < c.pharaohPosition.length; i++) {
                c.pharaohPosition[i] = pharaohString.charAt(i) - 48;
            }
            return c;
        }
        // These branches are separate ifs, but they compare against distinct ids, so at most one
        // runs, and an unknown id keeps only the id. A missing expected token makes nextToken
        // throw NoSuchElementException.
        if (c._id.equals(Command.DEAL)) {
            c._model = CardModel.fromString(st.nextToken());
        }
        if (c._id.equals(Command.OPEN)) {
            c.cardsOpen = new ArrayList<Card>();
            // The token is cut into two-character card codes, kept in order.
            String newCards = st.nextToken();
            for (int i = 0; i < newCards.length() / 2; i++) {
                c.cardsOpen.add(Card.fromString(newCards.substring(i * 2, (i + 1) * 2)));
            }
        }
        if (c._id.equals(Command.CLOSED)) {
            c.newCards = new ArrayList<Pair<Integer, Card>>();
            while (st.hasMoreTokens()) {
                // Each token is a card code followed by its position digits: "H012" gives card H0
                // at position 12.
                String str = st.nextToken();
                Card card = Card.fromString(str.substring(0, 2));
                Integer pos = Integer.parseInt(str.substring(2, str.length()));
                c.newCards.add(new Pair<Integer, Card>(pos, card));
            }
        }
        if (c._id.equals(Command.SCORE)) {
            c._data = Integer.parseInt(st.nextToken());
        }
        // UNDO reads the destination before the source, the reverse of the order in which MOVE
        // writes them.
        if (c._id.equals(Command.UNDO)) {
            c.to = st.nextToken();
            c.from = st.nextToken();
            c.cardsMoving = st.nextToken();

        }

        return c;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this._id);
        sb.append(" ");
        // Every line starts with the id and a space; ids without a branch below produce only that.
        if (this._id.equals(Command.OPEN))
            if (Command.ROW_NOT_SET == rowNum)
                sb.append("K");
            else sb.append("V" + rowNum);
        else {
            if (this._id.equals(Command.MOVE)) {
                sb.append(from);
                sb.append(" ");
                sb.append(to);
                sb.append(" ");
                sb.append(cardsMoving);
            } else if (this._id.equals(Command.SCORE)) {
                // An incoming score has no source, and is written back as "SCORE <n>".
                if (from != null) {
                    sb.append(from);
                    sb.append(" ");
                }
                sb.append(_data);
            } else if (this._id.equals(Command.DECK)) {
                // The digits are written back to back with no separators, matching the single
                // token that fromString reads.
                for (int i = 0; i < pharaohPosition.length; i++) {
                    sb.append(String.valueOf(pharaohPosition[i]));
                }
            } else if (this._id.equals(Command.UNDO)) {
                sb.append(card.toString());
                sb.append(" ");
                // Writes the position as two digits, so 7 becomes "07" and 12 stays "12".
                sb.append(cardPosition / 10);
                sb.append(cardPosition % 10);
            }
        }
        return sb.toString();
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getMovingCards() {
        return cardsMoving;
    }
}
