/*
 * Plays moves against KlondikeServer with the fixed ORDER. After each reply it checks both the
 * board's card views and the CardModel, including stock reuse, row reveals, undo across draws, and
 * the score. Every action is followed by settle, which waits until no open or undo request is
 * pending and the cards have stopped moving.
 */
package com.syvavex.solitaire.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.grebenetz.solitaire.R;

import org.junit.Test;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Play against the stand-in server through GameState: the board sends each move and shows the
 * server's answers.
 */
public class PlayTest extends TableTestBase {
    private void draw() {
        tapStock();
        settle();
    }

    @Test
    public void drawOpensTheServersCards() throws Exception {
        launch();
        draw();
        // One draw takes three cards: C3 lies under, D3 and S2 are face up, and the model lists
        // all three with 2 open.
        assertEquals("[C3]", faces(discard()));
        assertEquals("[D3, S2]", faces(openFromDeck()));
        assertEquals(21, deck().size());
        assertEquals("[C3, D3, S2]", model().getDiscardList().toString());
        assertEquals(21, model().getStockSize());
        assertEquals(2, model().getOpenCardsInDiscardCount());
    }

    @Test
    public void emptyStockTapReusesTheDiscard() throws Exception {
        launch();
        // Eight draws of three empty the 24-card stock; the next tap on the empty stock turns the
        // discard back into it.
        for (int i = 0; i < 8; i++) {
            draw();
        }
        assertTrue(deck().isEmpty());
        draw();
        assertEquals(24, deck().size());
        assertTrue(discard().isEmpty());
        assertEquals(24, model().getStockSize());
        draw();
        // The first draw after reuse opens C3 again, so the reuse keeps the original order.
        assertEquals("C3", discard().getLast().getCard().toString());
    }

    @Test
    public void tapOnClosedRowTopRevealsIt() throws Exception {
        launch();
        // Moving SA off row 1 exposes D4, which is still closed until the tap.
        doubleTap(top(1));
        settle();
        assertTrue(top(1).getCard().isClose());
        tap(top(1).getPosition());
        settle();
        assertEquals("D4", top(1).getCard().toString());
        assertEquals("D4", model().getCardInRow(1, 0).toString());
        // A reveal that no request waits for changes nothing and leaves the frame lock free.
        board.getState().onLineReceived("OPEN C3");
        assertEquals("D4", top(1).getCard().toString());
        assertFalse(((ReentrantLock) read(renderer(), "drawLock")).isLocked());
    }

    @Test
    public void undoBringsTheCardsBack() throws Exception {
        launch();
        CardView nine = top(0);
        drag(nine, top(3).getPosition());
        settle();
        assertEquals(nine, top(3));
        activity.undo(null);
        settle();
        assertEquals(nine, top(0));
        // Undoing the H9 move restores row 3 to its 4 cards and row 0 to H9.
        assertEquals(4, rows().get(3).size());
        assertEquals("H9", model().getCardInRow(0, 0).toString());

        draw();
        // Undoing a draw returns all three cards to the stock.
        activity.undo(null);
        settle();
        assertEquals(24, deck().size());
        assertTrue(discard().isEmpty() && openFromDeck().isEmpty());

        // Eight draws empty the stock and the ninth reuses the discard, so this undo reverses a
        // reuse: the stock empties again and the 24 cards return to the discard in their old
        // order, with S2 at index 2.
        for (int i = 0; i < 9; i++) {
            draw();
        }
        activity.undo(null);
        settle();
        assertTrue(deck().isEmpty());
        assertEquals(24, model().getDiscardSize());
        assertEquals(0, model().getStockSize());
        assertEquals("S2", discard().get(2).getCard().toString());
        assertFalse(board.isWaitingForUndoCommand());
        // A tap on the empty stock reuses the discard again.
        draw();
        assertEquals(24, deck().size());
    }

    @Test
    public void undoOfADiscardMoveKeepsTheStockAcrossPauseAndResume() throws Exception {
        launch();
        doubleTap(top(1));
        settle();
        draw();
        // S2 goes from the open cards to the foundation; undo returns it, and the stock count of
        // 21 must survive the view rebuild.
        doubleTap(openFromDeck().get(1));
        settle();
        assertEquals(2, suits().get(0).size());
        activity.undo(null);
        settle();
        controller.pause();
        controller.resume();
        assertEquals(21, deck().size());
        assertEquals(21, model().getStockSize());
    }

    @Test
    public void scoreShowsTheServersCount() throws Exception {
        launch();
        doubleTap(top(1));
        // The score is a separate SCORE reply, so the test waits for it. SA to its foundation
        // shows as 10, padded to five digits.
        waitFor(() -> ((TextView) activity.findViewById(R.id.scoreView)).getText().toString().equals("00010"));
    }
}
