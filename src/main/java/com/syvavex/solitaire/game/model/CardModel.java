/*
 * Holds the state of a solitaire table: seven tableau rows, four foundation piles, a discard pile,
 * a stock counter, the deckLeft counter and a queue of pending command strings. Each pile is a
 * fixed-capacity Card array whose used length is kept in a separate counter. Every add or remove
 * method updates the array and its counter together, and callers must stay within the capacity. A
 * model is built either by fromString for a fresh deal or by setRows, setSuits and
 * setDiscardFromString from two-character codes. After that, the move-check methods decide
 * placements through Card's rules.
 */
package com.syvavex.solitaire.game.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class CardModel {

    /**
     * Types 0 to 4 are special values below the card range; Card encodes real cards from 5 upward.
     */
    public static final int TYPE_CLOSE = 0;
    public static final int TYPE_VOID = 1;
    public static final int TYPE_EMPTY = 2;
    public static final int TYPE_BORDER = 3;
    public static final int TYPE_TAP_BORDER = 4;

    public static final int ROWS = 7;
    public static final int SUITS = 4;
    public static final int MAX_CARDS_IN_ROW = 20;
    public static final int MAX_CARDS_IN_SUIT = 13;
    public static final int MAX_IN_STOCK = 24;
    public static final int DECK_SIZE = 24;

    /**
     * CARDS_IN_ROWS is 1 + 2 + ... + 7 = 28, the number of cards in the initial deal.
     */
    public static final int CARDS_NUMBER = 64;
    public static final int CARDS_IN_ROWS = 28;

    private Card rows[][];
    private Card suits[][];
    private Card discard[];
    private int suitsLength[];
    private int rowsLength[];
    private int discardSize = 0;
    private int cardsCount;
    private Queue<String> openQueue;
    private boolean wild = true;
    private int deckLeft = 3;
    /**
     * The stock and discard sizes move together: addCardsToDiscard takes one card from the stock
     * and adds one to the discard.
     */
    private int stockSize = DECK_SIZE;
    /**
     * Counts the face-up cards at the top of the discard separately from discardSize; openCardUse
     * never lowers it below zero.
     */
    private int openCardsInDiscardCount = 0;

    public CardModel() {
        openQueue = new LinkedList<String>();
    }

    public static CardModel emptyModel() {
        return null;
    }

    public static CardModel fromList(List<Card> list) {
        return null;
    }

    /**
     * Expects at least 14 characters, one two-character code per row, read from the end: row 0
     * takes characters 12-13 and row 6 takes characters 0-1. Row i gets i void face-down cards
     * followed by its decoded card, so row 2 has length 3. The foundations start empty, and the
     * discard gets a fresh array while the stock is full.
     */
    public static CardModel fromString(String data) {
        CardModel model = new CardModel();
        model.cardsCount = CARDS_IN_ROWS;
        model.rows = new Card[ROWS][];
        model.rowsLength = new int[ROWS];
        for (int i = 0; i < ROWS; ++i) {
            model.rows[i] = new Card[MAX_CARDS_IN_ROW];
            for (int j = 0; j < i; ++j) {
                model.rows[i][j] = new Card();
            }
            model.rowsLength[i] = i + 1;
            String str = data.substring(14 - (i + 1) * 2, 14 - i * 2);
            model.rows[i][i] = Card.fromString(str);
        }
        model.suits = new Card[SUITS][];
        model.suitsLength = new int[SUITS];
        for (int i = 0; i < SUITS; ++i) {
            model.suits[i] = new Card[MAX_CARDS_IN_SUIT];
            model.suitsLength[i] = 0;
        }
        model.discard = new Card[DECK_SIZE];
        model.discardSize = 0;
        model.stockSize = DECK_SIZE;
        return model;
    }

    public boolean isPosibleMove(int cardID) {
        return false;
    }

    /**
     * Maps an index to a slot counted back from the end of the board, using only cardsCount. Below
     * 19 it is a plain reversal: with 28 cards, 5 maps to 22. From 19 on, a shift grows by one for
     * each of the first two groups of three and by two for later groups: 26 gives (26 - 20) / 3 =
     * 2 groups, shift -4, and result 27 - 22 = 5.
     */
    public int pyramidIndexToArrayIndex(int i) {
        int index = 0;
        if (i < 19) {
            index = cardsCount - 1 - i;

        } else {
            int rowsAbove = (i - 20) / 3;
            int shift = -2;
            for (int j = 0; j < rowsAbove; j++) {
                if (j < 2) {
                    shift -= 1;
                } else {
                    shift -= 2;
                }
            }
            index = cardsCount - 1 - (i + shift);
        }
        return index;
    }

    public int setCard(Card card, int cardID) {
        return -1;
    }

    public Card getCardInRow(int currentRow, int indexInRow) {
        return rows[currentRow][indexInRow];
    }

    public Card getCardInSuit(int currentSuit, int indexInSuit) {
        return suits[currentSuit][indexInSuit];
    }

    /**
     * Changes the type of the card object already in the slot and, through Card.setType, turns it
     * face up; the slot must not be null.
     */
    public void setCardType(int currentRow, int indexInRow, Card card) {
        rows[currentRow][indexInRow].setType(card.getType());
    }

    /**
     * Does nothing when the discard is empty or its top slot is null.
     */
    public void deleteLastCardInDiscard() {
        if (getLastCardInDiscard() == null)
            return;
        discard[discardSize - 1] = null;
        discardSize--;
    }


    public int getBoardLength() {
        return cardsCount;
    }

    public int getRowLength(int indexInRow) {
        return rowsLength[indexInRow];
    }

    public int getSuitLength(int indexInSuit) {
        return suitsLength[indexInSuit];
    }

    /**
     * The card goes into the first free slot before the counters move; the stock then shrinks by
     * one and the discard grows by one.
     */
    public void addCardsToDiscard(Card card) {
        discard[discardSize] = card;
        changeStockCardsCount();
    }

    /**
     * Only replaces existing entries; positions at or past discardSize are ignored.
     */
    public void setCardInDiscard(Card card, int cardPosition) {
        if (cardPosition >= discardSize)
            return;
        discard[cardPosition] = card;
    }

    public void changeStockCardsCount() {
        discardSize += 1;
        stockSize -= 1;
    }

    public void openCardUse() {
        if (openCardsInDiscardCount > 0) {
            openCardsInDiscardCount -= 1;
        }
    }

    public void addNewOpenCardToDiscard() {
        openCardsInDiscardCount += 1;
    }

    public void closeOpenCards() {
        openCardsInDiscardCount = 0;
    }

    public int getOpenCardsInDiscardCount() {
        return openCardsInDiscardCount;
    }

    public int getDiscardSize() {
        return discardSize;
    }

    public int getStockSize() {
        return stockSize;
    }

    public void setStockSize(int size) {
        stockSize = size;
    }

    public boolean isWild() {
        return wild;
    }

    public int getDeckLeft() {
        return deckLeft;
    }

    public void setDeckLeft(int pLeft) {
        deckLeft = pLeft;
    }

    public void setWild(boolean wild) {
        this.wild = wild;
    }

    public Card getDiscardCard(int deckID) {
        return discard[deckID];
    }

    /**
     * Returns a new list of the used discard slots from bottom to top; the list is new but its
     * Card objects are shared with the model.
     */
    public List<Card> getDiscardList() {
        List<Card> temp = new ArrayList<Card>();
        for (int i = 0; i < discardSize; i++) {
            temp.add(discard[i]);
        }
        return temp;
    }

    /**
     * Replaces the top slot of a row with the given card object without changing the row length;
     * the row must not be empty.
     */
    public void openLastInRow(int nRow, Card currentCard) {
        rows[nRow][rowsLength[nRow] - 1] = currentCard;
    }

    /**
     * Appends in list order from the first free slot; a row holds at most MAX_CARDS_IN_ROW (20)
     * cards.
     */
    public void addCardsToRow(int row, List<Card> currentCards) {
        for (Card currentCard : currentCards) {
            rows[row][rowsLength[row]] = currentCard;
            rowsLength[row] += 1;
        }
    }

    public Card getLastCardInSuit(int indexInSuit) {
        if (suitsLength[indexInSuit] == 0)
            return null;
        return suits[indexInSuit][suitsLength[indexInSuit] - 1];
    }

    /**
     * An empty foundation takes only an ace; otherwise the pile's top card checks that the new
     * card has the same suit and is one rank higher.
     */
    public boolean availableMoveInSuits(int indexInSuit, Card currentCard) {
        if (suitsLength[indexInSuit] == 0)
            return currentCard.isAce();
        return suits[indexInSuit][suitsLength[indexInSuit] - 1].availableMoveInSuits(currentCard);
    }

    public void addCardsToSuit(int indexInSuit, Card currentCard) {
        suits[indexInSuit][suitsLength[indexInSuit]] = currentCard;
        suitsLength[indexInSuit] += 1;
    }

    /**
     * An empty row takes only a king; otherwise the row's top card checks colour and rank.
     */
    public boolean availableMoveInRow(int indexInRow, Card currentCard) {
        if (rowsLength[indexInRow] == 0)
            return currentCard.isKing();
        return rows[indexInRow][rowsLength[indexInRow] - 1].availableMoveInRows(currentCard);
    }

    /**
     * The stock size is left unchanged here.
     */
    public void clearDiscard() {
        discard = new Card[54];
        discardSize = 0;
    }

    /**
     * Clears the top count slots and then shortens the row: length 5 with count 2 nulls slots 4
     * and 3 and leaves length 3.
     */
    public void removeCardsFromRow(int nRow, int count) {
        for (int i = rowsLength[nRow] - 1; i >= rowsLength[nRow] - count; i--) {
            rows[nRow][i] = null;
        }
        rowsLength[nRow] -= count;
    }

    /**
     * The pile must hold at least one card.
     */
    public void removeCardFromSuit(int indexInSuit) {
        suits[indexInSuit][suitsLength[indexInSuit] - 1] = null;
        suitsLength[indexInSuit] -= 1;
    }

    public Card getLastCardInDiscard() {
        if (discardSize == 0)
            return null;
        return discard[discardSize - 1];
    }

    /**
     * Returns the counter after lowering it, so starting from 3 the first call returns 2.
     */
    public int openDeck() {
        deckLeft -= 1;
        return deckLeft;
    }

    /**
     * "--" means an empty discard; otherwise each two-character code fills one slot, so "S5H0"
     * gives two cards with H0 on top. The array holds DECK_SIZE (24) entries.
     */
    public void setDiscardFromString(String cards) {
        discard = new Card[DECK_SIZE];
        if (cards.equals("--")) {
            discardSize = 0;
            return;
        }
        discardSize = cards.length() / 2;
        for (int i = 0; i < cards.length() / 2; i++) {
            discard[i] = Card.fromString(cards.substring(i * 2, (i + 1) * 2));
        }
    }

    /**
     * Needs one string per foundation in index order, with "--" for an empty pile; each length is
     * rebuilt from its string's length.
     */
    public void setSuits(List<String> suitCards) {
        suits = new Card[SUITS][];
        suitsLength = new int[SUITS];
        for (int i = 0; i < SUITS; i++) {
            suits[i] = new Card[MAX_CARDS_IN_SUIT];
            if (suitCards.get(i).equals("--")) {
                suitsLength[i] = 0;
                continue;
            }
            for (int j = 0; j < suitCards.get(i).length() / 2; j++) {
                suits[i][j] = Card.fromString(suitCards.get(i).substring(j * 2, (j + 1) * 2));
            }
            suitsLength[i] = suitCards.get(i).length() / 2;
        }
    }

    /**
     * Needs one string per row; a "--" row keeps the length 0 of the fresh counter array.
     */
    public void setRows(List<String> rowCards) {
        rows = new Card[ROWS][];
        rowsLength = new int[ROWS];
        for (int i = 0; i < ROWS; i++) {
            rows[i] = new Card[MAX_CARDS_IN_ROW];
            if (rowCards.get(i).equals("--"))
                continue;
            for (int j = 0; j < rowCards.get(i).length() / 2; j++) {
                rows[i][j] = Card.fromString(rowCards.get(i).substring(j * 2, (j + 1) * 2));
            }
            rowsLength[i] = rowCards.get(i).length() / 2;
        }
    }

    /**
     * Uses the same top-down clearing as removeCardsFromRow, applied to the discard.
     */
    public void removeCardsFromDiscard(int count) {
        for (int i = discardSize - 1; i >= discardSize - count; i--) {
            discard[i] = null;
        }
        discardSize -= count;
    }

    public void addCardsToStock(int count) {
        stockSize += count;
    }

    public void removeCardsFromStock(int count) {
        stockSize -= count;
    }

    /**
     * openQueue is first in, first out: pollElemFromQueue returns null when the queue is empty,
     * and getOpenQueue exposes the live queue.
     */
    public void pushElemToQueue(String command) {
        openQueue.add(command);
    }

    public String pollElemFromQueue() {
        return openQueue.poll();
    }

    public Queue<String> getOpenQueue() {
        return openQueue;
    }
}
