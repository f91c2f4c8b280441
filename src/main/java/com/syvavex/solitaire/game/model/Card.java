/*
 * Represents one playing card as an integer type plus a face-down flag, converts it to and from
 * two-character codes, and checks the placement rules used by tableau rows and foundation piles.
 * Types 0 to 4 are special values from CardModel, so all rank and suit arithmetic first subtracts
 * 5.
 */
package com.syvavex.solitaire.game.model;

public class Card {
    /* Cards are 2 symbol strings in short form. First one is the suit,
     second is the rank:
     S, C, D, and H are the symbols for the suits.
     A,2,3,4,5,6,7,8,9,0,J,Q,K are the symbols for the ranks.
     */
    public static final String JOKER = "YY";
    public static final String UKNOWN_CARD = "##";
    /**
     * A symbol's index here is its rank index, from ace at 0 to king at 12.
     */
    private static final String RANKS = "A234567890JQK";
    /**
     * Dividing a suit index by 2 puts S and C in group 0 and D and H in group 1; the row rule uses
     * this as colour.
     */
    private static final String SUITS = "SCDH";

	/* Suit index * 13 + rank index + 5; 1 means an unknown card */
    private int type;

    /* Some cards are face down */
    private boolean isClose;

    public Card(int pType) {
        type = pType;
        isClose = true;
    }

    public Card(int pType, boolean pClose) {
        type = pType;
        isClose = pClose;
    }

    public Card() {
        type = CardModel.TYPE_VOID;
        isClose = true;
    }

    public int getType() {
        return type;
    }

    /**
     * Assigning a type also turns the card face up.
     */
    public void setType(int pType) {
        this.type = pType;
        this.setClose(false);
    }

    public boolean isVoid() {
        return type == CardModel.TYPE_VOID;
    }

    public void setVoid() {
        this.type = CardModel.TYPE_VOID;
    }

    public boolean isClose() {
        return isClose;
    }

    public void setClose(boolean isClose) {
        this.isClose = isClose;
    }

    /**
     * Example: "h0" is upper-cased to "H0", giving 3 * 13 + 9 + 5 = 53. "##" gives a face-down
     * void card, while "--" or any string that is not two characters long gives null.
     */
    public static Card fromString(String str) {
        if (str.length() != 2)
            return null;

        Card c = new Card();
        String s = str.toUpperCase();
        char suit = s.charAt(0);
        char rank = s.charAt(1);
        if (suit == '#' && rank == '#')
            return c;
        if (suit == '-' && rank == '-')
            return null;

        c.type = SUITS.indexOf(suit) * RANKS.length() + RANKS.indexOf(rank) + 5;
        c.setClose(false);
        return c;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Inverts fromString: type 53 gives suit 48 / 13 = 3 ('H') and rank 48 % 13 = 9 ('0');
        // void cards print as "##".
        if (type == CardModel.TYPE_VOID)
            return UKNOWN_CARD;
        int suit = (type - 5) / RANKS.length();
        int rank = (type - 5) % RANKS.length();
        sb.append(SUITS.charAt(suit));
        sb.append(RANKS.charAt(rank));
        return sb.toString();
    }

    /**
     * Compares only the type; the face-down state is ignored.
     */
    public boolean equals(Card obj) {
        return type == obj.type;
    }

    /**
     * Called on the top card of a row with the card being placed. The placed card fits when the
     * two suits are in different colour groups and this card is exactly one rank higher, e.g. D8
     * (suit 2, rank 7) accepts S7 (suit 0, rank 6).
     */
    public boolean availableMoveInRows(Card upperCard) {
        int upperCardRank = (upperCard.getType() - 5) % 13;
        int upperCardSuit = (upperCard.getType() - 5) / 13;
        int currentCardRank = (this.getType() - 5) % 13;
        int currentCardSuit = (this.getType() - 5) / 13;
        return Math.abs(currentCardSuit / 2 - (upperCardSuit / 2)) == 1 &&
                currentCardRank - upperCardRank == 1 &&
                currentCardRank != 0;
    }

    /**
     * Called on the top card of a foundation pile with the card being placed. The placed card fits
     * when it has the same suit and is exactly one rank higher, e.g. SA (rank 0) accepts S2 (rank
     * 1).
     */
    public boolean availableMoveInSuits(Card upperCard) {
        int upperCardRank = (upperCard.getType() - 5) % 13;
        int upperCardSuit = (upperCard.getType() - 5) / 13;
        int currentCardRank = (this.getType() - 5) % 13;
        int currentCardSuit = (this.getType() - 5) / 13;
        return upperCardRank - currentCardRank == 1 &&
                currentCardSuit == upperCardSuit;
    }

    public boolean isKing() {
        // Special types below 5 are never kings or aces.
        if (type < 5)
            return false;
        return (this.type - 5) % 13 == 12;
    }

    public boolean isAce() {
        if (type < 5)
            return false;
        return (this.type - 5) % 13 == 0;
    }
}
