/*
 * Tests GameBoard against the fixed deal. Drags, taps and double taps call the board's gesture
 * methods directly, while raw MotionEvents go through dispatchTouchEvent to reach the same
 * handlers. Further tests cover camera zoom through the activity's buttons, pause and resume
 * rebuilding the card views, the panel layout in landscape, and the GL calls captured by the
 * recording GL10. Board state is read by reflection and compared with the CardModel.
 */
package com.syvavex.solitaire.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.grebenetz.solitaire.R;
import com.sebbia.utils.DIPConvertor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The board's cards, painter, gestures and panel.
 */
public class GameBoardTest extends TableTestBase {
    @Test
    public void dragOntoARowFollowsTheRules() throws Exception {
        launch();
        // H9 onto S0, the top of row 3, is accepted: a red nine on a black ten.
        CardView nine = top(0);
        drag(nine, top(3).getPosition());
        settle();
        assertEquals(nine, top(3));
        assertTrue(rows().get(0).isEmpty());
        CardView king = top(6);
        // Row 0 is empty now, and only a king may start an empty row.
        drag(king, rowPlace(0));
        settle();
        assertEquals(king, top(0));
        assertEquals("HK", model().getCardInRow(0, 0).toString());
        CardView five = top(4);
        PointF home = new PointF(five.getPosition().getX(), five.getPosition().getY());
        // C5 onto D8 is refused. The card goes back to its exact starting point, and the model's
        // row 4 keeps its 5 cards.
        drag(five, top(5).getPosition());
        settle();
        assertEquals(five, top(4));
        assertEquals(home, new PointF(five.getPosition().getX(), five.getPosition().getY()));
        assertEquals(5, model().getRowLength(4));
    }

    @Test
    public void dragOntoAFoundationAndBack() throws Exception {
        launch();
        drag(top(1), suitPlace(0));
        // A second drag while the ace still lands is ignored.
        drag(suits().get(0).getLast(), suitPlace(1));
        settle();
        assertEquals("[SA]", faces(suits().get(0)));
        tapStock();
        settle();
        // After a draw the open cards are D3 and S2; index 1 is S2, which goes on SA.
        drag(openFromDeck().get(1), suitPlace(0));
        settle();
        assertEquals("SA", model().getCardInSuit(0, 0).toString());
        assertEquals("S2", model().getLastCardInSuit(0).toString());
        assertEquals(2, suits().get(0).size());
        // C3 and D3 stay in the discard after S2 leaves it.
        assertEquals(2, model().getDiscardSize());
        CardView two = suits().get(0).getLast();
        // S2 goes back from the foundation onto H3, a black two on a red three, so the foundation
        // shows SA again.
        drag(two, top(2).getPosition());
        settle();
        assertEquals(two, top(2));
        assertEquals("SA", model().getLastCardInSuit(0).toString());
    }

    @Test
    public void doubleTapSendsACardToItsFoundation() throws Exception {
        launch();
        doubleTap(top(1));
        settle();
        tapStock();
        settle();
        doubleTap(openFromDeck().get(1));
        settle();
        assertEquals("[SA, S2]", faces(suits().get(0)));
        // Row 1 keeps only the closed D4 once SA has gone to the foundation.
        assertEquals(1, openFromDeck().size());
        assertEquals(1, model().getRowLength(1));
    }

    /**
     * All events of one gesture share the same downTime so the board treats them as one touch
     * sequence; recycle returns the event to the pool.
     */
    private void touch(int action, PointF p, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, p.x, p.y, 0);
        board.dispatchTouchEvent(event);
        event.recycle();
    }

    private void touchTap(PointF p) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p, down);
        idleFor(20);
        touch(MotionEvent.ACTION_UP, p, down);
    }

    @Test
    public void touchesReachTheGestureHandlers() throws Exception {
        launch();
        // One real tap draws three cards, taking the stock from 24 to 21.
        touchTap(screen((CardPosition) field("deckViewPosition")));
        idleFor(400);
        settle();
        assertEquals(21, deck().size());

        PointF ace = screen(top(1).getPosition());
        // Two taps 50 ms apart form a double tap, which sends SA to its foundation.
        touchTap(ace);
        idleFor(50);
        touchTap(ace);
        settle();
        assertEquals(1, suits().get(0).size());

        PointF from = screen(top(0).getPosition());
        PointF to = screen(top(3).getPosition());
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, from, down);
        // Four MOVE events step from the source to the target in quarters before the UP.
        for (int i = 1; i <= 4; i++) {
            idleFor(20);
            touch(MotionEvent.ACTION_MOVE, new PointF(from.x + (to.x - from.x) * i / 4, from.y + (to.y - from.y) * i / 4), down);
        }
        touch(MotionEvent.ACTION_UP, to, down);
        settle();
        assertEquals("H9", top(3).getCard().toString());
    }

    /**
     * The camera's private zoom field, read by reflection.
     */
    private float zoom() {
        return (float) read(board.getCamera(), "zoom");
    }

    @Test
    public void zoomButtonsStepTheCamera() throws Exception {
        launch();
        float fit = zoom();
        activity.zoomIn(null);
        idleFor(30);
        // Zooming is animated: after 30 ms the value lies between the old zoom and one 0.15 step
        // above it, and after a second it sits exactly on the step.
        assertTrue(zoom() > fit && zoom() < fit + 0.15f);
        idleFor(1000);
        assertEquals(fit + 0.15f, zoom(), 0.001f);
        // 99 is only a default for a missing key. The stored value is steps above 1, so a zoom of
        // 1.15 stores round(0.15 / 0.15) = 1.
        int steps = RuntimeEnvironment.getApplication().getSharedPreferences("camera.settings", Context.MODE_PRIVATE).getInt("zoom", 99);
        assertEquals(Math.round((fit + 0.15f - 1) / 0.15f), steps);
        // At most 20 presses, so the loop ends even if the maximum is never reported.
        for (int i = 0; i < 20 && !board.getCamera().isZoomedInMax(); i++) {
            activity.zoomIn(null);
            idleFor(1000);
        }
        float max = zoom();
        assertTrue(max < 1.46f);
        // A press at the maximum leaves the zoom unchanged, while one zoomOut steps back by 0.15.
        activity.zoomIn(null);
        idleFor(1000);
        assertEquals(max, zoom(), 0.001f);
        activity.zoomOut(null);
        idleFor(1000);
        assertEquals(max - 0.15f, zoom(), 0.001f);
    }

    /**
     * Positions of every card view in a fixed order (rows, foundations, stock, discard, open
     * cards) so two snapshots compare place by place.
     */
    private List<PointF> places() {
        List<CardView> views = new ArrayList<>();
        for (LinkedList<CardView> row : rows()) {
            views.addAll(row);
        }
        for (LinkedList<CardView> suit : suits()) {
            views.addAll(suit);
        }
        views.addAll(deck());
        views.addAll(discard());
        views.addAll(openFromDeck());
        List<PointF> places = new ArrayList<>();
        for (CardView view : views) {
            places.add(new PointF(view.getPosition().getX(), view.getPosition().getY()));
        }
        return places;
    }

    @Test
    public void pauseClearsAndResumeRebuildsTheViews() throws Exception {
        launch();
        doubleTap(top(1));
        settle();
        tapStock();
        settle();
        List<PointF> before = places();
        controller.pause();
        // pause empties the view lists; resume must rebuild every view at the same place.
        assertTrue(deck().isEmpty() && rows().get(6).isEmpty() && suits().get(0).isEmpty());
        controller.resume();
        assertEquals(before, places());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapePanelSitsBesideTheBoard() throws Exception {
        launch();
        sizeSurface(800, 480);
        idleFor(20);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity.findViewById(R.id.uiPanel).getLayoutParams();
        assertEquals(board.getUiPanelLayoutMarginTop(), lp.topMargin);
        // The right margin is the board's value plus 4 dp.
        assertEquals(board.getUiPanelLayoutMarginRight() + DIPConvertor.dptopx(4), lp.rightMargin);
        assertNotEquals(0, lp.topMargin);
        // On a narrow screen the deck moves left once; the surface comes again on each resume.
        sizeSurface(320, 240);
        float deckX = ((CardPosition) field("deckViewPosition")).getX();
        // The deck x is read after the first narrow sizing, so an equal value after the second
        // sizing shows that the shift happened only once.
        sizeSurface(320, 240);
        assertEquals(deckX, ((CardPosition) field("deckViewPosition")).getX(), 0.001f);
    }

    @Test
    public void frameDrawsSlotsCardsAndSeparators() throws Exception {
        launch();
        glCalls.clear();
        renderer().onDrawFrame(gl);
        // Portrait: the horizontal separator, then the 12 slots, then the 52 cards in one batch.
        List<String> draws = new ArrayList<>();
        for (String call : glCalls) {
            if (call.startsWith("glDrawArrays")) draws.add(call);
        }
        // The arguments are mode, first and count: mode 5 is GL_TRIANGLE_STRIP and mode 4 is
        // GL_TRIANGLES. 72 vertices are 12 slots of 6, and 312 are 52 cards of 6.
        assertEquals("[glDrawArrays[5, 0, 4], glDrawArrays[4, 0, 72], glDrawArrays[4, 0, 312]]", draws.toString());

        GLTextView text = new GLTextView();
        text.setText("00010");
        text.setFrame(new RectF(0, 20, 100, 0));
        glCalls.clear();
        text.render(gl);
        // Non-empty text draws one strip and creates one texture.
        assertEquals(1, Collections.frequency(glCalls, "glDrawArrays[5, 0, 4]"));
        assertEquals(1, Collections.frequency(glCalls, "glGenTextures"));
        text.setText("");
        glCalls.clear();
        text.render(gl);
        // Empty text only toggles client state, with no draw and no texture.
        assertEquals("[glDisableClientState, glEnableClientState]", glCalls.toString());
    }
}
