/*
 * Robolectric tests of the game screen, built on TableTestBase. launch starts KlondikeServer with
 * the fixed ORDER, opens the game through the launcher and sizes the board. Each test then drives
 * the activity through clicks, menu items and the back key, and checks the views, the shared Game
 * state, the SoundEngine and the intents that were started. The clock is advanced with idleFor on
 * the main looper, so time checks depend only on the few milliseconds that pass during the deal.
 */
package com.syvavex.solitaire.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.TextView;

import com.grebenetz.solitaire.R;
import com.syvavex.base.Game;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.solitaire.game.model.GameState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import gameserver.KlondikeServer;

/**
 * The game screen around the board, from the launcher on.
 */
public class GameActivityTest extends TableTestBase {
    /**
     * Casts the view with the given id to TextView and returns its current text.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Works on the most recently shown AlertDialog. idleFor(0) runs the tasks the click posted, so
     * their effects are visible to the asserts that follow.
     */
    private void answerExitDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idleFor(0);
    }

    /**
     * A fresh RoboMenu filled by onCreateOptionsMenu, so the tests find items 101 and 102 as the
     * activity registers them.
     */
    private Menu debugMenu() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void startShowsTheDealTheScoreAndTheClock() throws Exception {
        launch();
        // Row i holds i + 1 cards, 28 in all, which leaves 52 - 28 = 24 in the stock.
        for (int i = 0; i < 7; i++) {
            assertEquals(i + 1, rows().get(i).size());
        }
        assertEquals(24, deck().size());
        assertEquals("SA", top(1).getCard().toString());
        assertEquals("00000", text(R.id.scoreView));
        // The clock may have run a few ms since the deal.
        String limit = text(R.id.timeView);
        assertTrue(limit, limit.equals("05:00") || limit.equals("04:59"));
        // From 05:00, 60.25 s leaves 3:59.75, which the view shows as 03:59.
        idleFor(60250);
        assertEquals("03:59", text(R.id.timeView));
    }

    @Test
    public void timeLimitEndsTheGame() throws Exception {
        launch();
        // Half a second past the five-minute limit.
        idleFor(5 * 60 * 1000 + 500);
        BaseGameState state = Game.getInstance().getState();
        assertFalse(state.isGameInProgress());
        assertEquals("00:00", text(R.id.timeView));
        long frozen = state.getClock().getTime();
        idleFor(1000);
        assertEquals(frozen, state.getClock().getTime());
        // After the end, a stock tap and a drag of H9 onto S0 change nothing: the stock keeps 24
        // cards and row 0 still shows H9.
        tapStock();
        drag(top(0), top(3).getPosition());
        idleFor(300);
        assertEquals(24, deck().size());
        assertEquals("H9", top(0).getCard().toString());
        // With no game in progress, back finishes the activity without waiting for a dialog
        // answer.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishAsksBeforeLeaving() throws Exception {
        launch();
        activity.finishGame(null);
        // The negative button keeps the game running; the positive button after back ends it and
        // finishes the activity.
        answerExitDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Game.getInstance().getState().isGameInProgress());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        answerExitDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Game.getInstance().getState().isGameInProgress());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void soundButtonTogglesSoundAndIcon() throws Exception {
        launch();
        ImageButton button = activity.findViewById(R.id.soundButton);
        // The icon is the opposite of the state: volume_on while sound is off, volume_off while it
        // is on.
        button.performClick();
        assertFalse(SoundEngine.getInstance().isSoundEnabled());
        assertEquals(R.drawable.volume_on, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertTrue(SoundEngine.getInstance().isSoundEnabled());
        assertEquals(R.drawable.volume_off, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sendLogsSavesAndSharesTheLog() throws Exception {
        launch();
        activity.onOptionsItemSelected(debugMenu().findItem(101));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(".log saved."));
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File saved = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(activity.getExternalFilesDir(null), saved.getParentFile());
        // The name is four digits followed by five dash-separated two-digit groups, then .log.
        assertTrue(saved.getName().matches("\\d{4}(-\\d\\d){5}\\.log"));
        assertTrue(saved.length() > 0);
    }

    @Test
    public void lostConnectionBringsANewDeal() throws Exception {
        launch();
        tapStock();
        settle();
        GameState old = board.getState();
        // Item 102 drops the connection. The wait lasts until the board holds a different
        // GameState that has already received a DEAL.
        activity.onOptionsItemSelected(debugMenu().findItem(102));
        waitFor(() -> board.getState() != old && board.getState().getModel() != null);
        assertNotSame(old, Game.getInstance().getState());
        // A full stock and an empty discard show that the earlier draw did not carry over into the
        // new deal.
        assertEquals(24, deck().size());
        assertTrue(discard().isEmpty());
        // The board listens to the new state: a draw is answered.
        tapStock();
        settle();
        assertEquals("C3", discard().getLast().getCard().toString());
    }

    @Test
    public void clientRetriesUntilTheServerIsUp() throws Exception {
        // The server starts 300 ms after the client, so openGame succeeds only if the client keeps
        // retrying the connection.
        Thread later = new Thread(() -> {
            try {
                Thread.sleep(300);
                server = new KlondikeServer(port(), ORDER);
                server.start();
            } catch (Exception e) {
                // This error is thrown on the background thread, so it does not reach JUnit
                // directly; the test would then fail through openGame's time-out.
                throw new AssertionError(e);
            }
        });
        later.start();
        openGame();
        // join guarantees that server is assigned before stopServer runs in @After.
        later.join();
        assertTrue(Game.getInstance().getState().isGameInProgress());
    }
}
