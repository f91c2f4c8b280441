/*
 * Checks that Command parses each server line (DEAL, OPEN, SCORE, UNDO, CLOSED, DECK) into its
 * fields, and that the request constructors format back to protocol text.
 */
package com.syvavex.solitaire.game.model;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    @Test
    public void parsesEachIncomingId() {
        // The seven DEAL cards fill the rows in reverse: the first card, SA, is row 6 at index 6
        // and the last, D7, is row 0 at index 0.
        CardModel m = Command.fromString("DEAL SAC2D3H4S5C6D7").getModel();
        assertEquals("D7", m.getCardInRow(0, 0).toString());
        assertEquals("SA", m.getCardInRow(6, 6).toString());
        assertEquals("[SA, H0]", Command.fromString("OPEN SAH0").getLastCards().toString());
        assertEquals(150, Command.fromString("SCORE 150").getData());
        // The first pile token is read as the destination (getTo) and the second as the source
        // (getFrom).
        Command undo = Command.fromString("UNDO V1 U0 SAH2");
        assertEquals("V1", undo.getTo());
        assertEquals("U0", undo.getFrom());
        assertEquals("SAH2", undo.getMovingCards());
        // Each CLOSED item is a card followed by a number of any length: H012 gives the pair (12,
        // H0) and SA3 gives (3, SA).
        Command closed = Command.fromString("CLOSED H012 SA3");
        assertEquals(2, closed.getNewCards().size());
        assertEquals(12, (int) closed.getNewCards().get(0).first);
        assertEquals("H0", closed.getNewCards().get(0).second.toString());
        assertEquals(3, (int) closed.getNewCards().get(1).first);
        assertEquals("SA", closed.getNewCards().get(1).second.toString());
        assertEquals("DECK 120000009", Command.fromString("DECK 120000009").toString());
        // A DECK line with no payload still formats with its trailing space.
        assertEquals("DECK ", Command.fromString("DECK").toString());
    }

    @Test
    public void formatsEachRequest() {
        // The one-argument constructor targets the stock K, while adding an int index targets row
        // V plus that index.
        assertEquals("OPEN K", new Command(Command.OPEN).toString());
        assertEquals("OPEN V3", new Command(Command.OPEN, 3).toString());
        assertEquals("MOVE V1 U0 SA", new Command("V1", "U0", "SA").toString());
        // The int argument is zero-padded to two digits, so 7 prints as 07.
        assertEquals("UNDO ## 07", new Command(Command.UNDO, "##", 7).toString());
    }
}
