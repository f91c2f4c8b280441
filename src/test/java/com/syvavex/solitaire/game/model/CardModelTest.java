/*
 * Unit tests of CardModel built from the seven-card string "SAC2D3H4S5C6D7". They check the deal
 * layout, which moves rows and foundations accept, the discard and stock counters, and the FIFO
 * open queue. JUnit makes a new instance for each test, so every test starts from a fresh m.
 */
package com.syvavex.solitaire.game.model;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardModelTest {
    /**
     * Only the seven face-up tops are named; all other cards are void and closed.
     */
    private final CardModel m = CardModel.fromString("SAC2D3H4S5C6D7");

    @Test
    public void dealsSevenRowsWithOpenTops() {
        // The tops come in reverse: the last code, D7, tops row 0 and the first, SA, tops row 6.
        String tops = "D7C6S5H4D3C2SA";
        for (int i = 0; i < 7; i++) {
            assertEquals(i + 1, m.getRowLength(i));
            for (int j = 0; j < i; j++)
                assertTrue(m.getCardInRow(i, j).isVoid() && m.getCardInRow(i, j).isClose());
            assertFalse(m.getCardInRow(i, i).isClose());
            assertEquals(tops.substring(2 * i, 2 * i + 2), m.getCardInRow(i, i).toString());
        }
        for (int s = 0; s < 4; s++)
            assertEquals(0, m.getSuitLength(s));
        // 52 - 28 = 24, even though the string names only seven cards.
        assertEquals(24, m.getStockSize());
        assertEquals(0, m.getDiscardSize());
    }

    @Test
    public void emptyRowTakesKingAndEmptyFoundationAce() {
        // Row 0 held one card, so removing it empties the row, which then takes only a king.
        m.removeCardsFromRow(0, 1);
        assertEquals(0, m.getRowLength(0));
        assertTrue(m.availableMoveInRow(0, Card.fromString("HK")));
        assertFalse(m.availableMoveInRow(0, Card.fromString("HQ")));
        // Row 1's top is C6, so the red D5 fits on it.
        assertTrue(m.availableMoveInRow(1, Card.fromString("D5")));
        assertTrue(m.availableMoveInSuits(0, Card.fromString("CA")));
        assertFalse(m.availableMoveInSuits(0, Card.fromString("C2")));
        m.addCardsToSuit(0, Card.fromString("CA"));
        assertTrue(m.availableMoveInSuits(0, Card.fromString("C2")));
    }

    @Test
    public void discardAndStockCounters() {
        // Deleting from an empty discard leaves the size at 0.
        m.deleteLastCardInDiscard();
        assertEquals(0, m.getDiscardSize());
        m.addCardsToDiscard(Card.fromString("S9"));
        m.addCardsToDiscard(Card.fromString("HJ"));
        assertEquals(2, m.getDiscardSize());
        // Each card added to the discard is counted as taken from the stock: 24 - 2 = 22.
        assertEquals(22, m.getStockSize());
        assertEquals("HJ", m.getLastCardInDiscard().toString());
        m.removeCardsFromDiscard(1);
        assertEquals("[S9]", m.getDiscardList().toString());
        m.setDiscardFromString("SAH0D5");
        assertEquals("[SA, H0, D5]", m.getDiscardList().toString());
        // "--" gives an empty discard.
        m.setDiscardFromString("--");
        assertEquals(0, m.getDiscardSize());
    }

    @Test
    public void openQueueIsFifo() {
        m.pushElemToQueue("OPEN K");
        m.pushElemToQueue("OPEN V3");
        assertEquals("OPEN K", m.pollElemFromQueue());
        assertEquals("OPEN V3", m.pollElemFromQueue());
        // Polling an empty queue returns null.
        assertNull(m.pollElemFromQueue());
    }
}
