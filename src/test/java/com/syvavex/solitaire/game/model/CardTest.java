/*
 * Checks Card's two-character short form (suit letter then rank, with 0 for ten and ## for a void,
 * closed card) and the rank and suit rules behind row moves and foundation moves.
 */
package com.syvavex.solitaire.game.model;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardTest {
    /**
     * Wraps Card.fromString so each assertion reads as card text; bad input yields null rather
     * than an exception, as the last two assertions show.
     */
    private static Card c(String s) {
        return Card.fromString(s);
    }

    @Test
    public void shortFormRoundTrips() {
        for (String s : new String[]{"SA", "CK", "D7", "H0", "##"})
            assertEquals(s, c(s).toString());
        // The type code is pinned as a literal, so renumbering Card types breaks this line.
        assertEquals(53, c("H0").getType());
        assertFalse(c("H0").isClose());
        assertTrue(c("##").isVoid() && c("##").isClose());
        // Lower-case input is accepted and printed back in upper case.
        assertEquals("SA", c("sa").toString());
        assertNull(c("--"));
        assertNull(c("SA1"));
    }

    @Test
    public void rowTakesOtherColourOneRankLower() {
        // A row takes the other colour one rank lower: H0 takes S9, but D9 (same colour), S8 (two
        // lower) and SJ (higher) are refused.
        assertTrue(c("H0").availableMoveInRows(c("S9")));
        assertTrue(c("C5").availableMoveInRows(c("D4")));
        assertFalse(c("H0").availableMoveInRows(c("D9")));
        assertFalse(c("H0").availableMoveInRows(c("S8")));
        assertFalse(c("H0").availableMoveInRows(c("SJ")));
        // Ranks do not wrap, so an ace never takes a king.
        assertFalse(c("HA").availableMoveInRows(c("SK")));
    }

    @Test
    public void foundationTakesSameSuitOneRankHigher() {
        assertTrue(c("SA").availableMoveInSuits(c("S2")));
        assertFalse(c("SA").availableMoveInSuits(c("C2")));
        assertFalse(c("SA").availableMoveInSuits(c("S3")));
        // Order matters: S2 may go on SA, but S2 checked against S3 fails.
        assertFalse(c("S3").availableMoveInSuits(c("S2")));
    }

    @Test
    public void kingAndAce() {
        assertTrue(c("DK").isKing());
        assertFalse(c("DQ").isKing());
        assertTrue(c("HA").isAce());
        assertFalse(c("H2").isAce());
        assertFalse(c("##").isKing() || c("##").isAce());
    }
}
