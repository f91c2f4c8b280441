/*
 * Base for the Robolectric tests. launch starts a KlondikeServer on the app's configured port with
 * a fixed 52-card ORDER, runs LaunchActivity, which must finish and start GameActivity, then waits
 * for the deal and sizes the GL surface. The main looper is driven by hand: waitFor polls in real
 * time while running queued tasks, and idleFor advances the looper's clock. Helpers reach private
 * GameBoard fields by name through reflection, so a renamed field fails at run time with an
 * AssertionError. GL10 is a dynamic proxy that records each call into glCalls.
 */
package com.syvavex.solitaire.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.grebenetz.solitaire.R;
import com.syvavex.base.model.TCPClient;
import com.syvavex.solitaire.LaunchActivity;
import com.syvavex.solitaire.game.model.CardModel;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import gameserver.KlondikeServer;

/**
 * Starts the stand-in server with a known deal and the app from its launcher, and reaches into the
 * board as GLSurfaceView and the tests need.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TableTestBase {
    /**
     * Row tops: V0 H9, V1 SA (over D4), V2 H3, V3 S0, V4 C5, V5 D8, V6 HK; the stock draws C3, D3, S2.
     */
    static final String ORDER = order();

    /**
     * Null when a test never starts a server; stopServer checks for this.
     */
    KlondikeServer server;
    ActivityController<GameActivity> controller;
    GameActivity activity;
    GameBoard board;
    /** The GL calls recorded, as method names. */
    final List<String> glCalls = new ArrayList<>();
    final GL10 gl = recordingGl();

    private static String order() {
        // The filled indexes 0, 2, 5, 9, 14, 20 and 27 equal i(i + 1) / 2 + i for i from 0 to 6,
        // the last place of each run when rows of 1 to 7 cards are laid in turn. The stock cards
        // follow from index 28.
        String[] fixed = new String[52];
        fixed[0] = "H9";
        fixed[1] = "D4";
        fixed[2] = "SA";
        fixed[5] = "H3";
        fixed[9] = "S0";
        fixed[14] = "C5";
        fixed[20] = "D8";
        fixed[27] = "HK";
        fixed[28] = "C3";
        fixed[29] = "D3";
        fixed[30] = "S2";
        List<String> rest = new ArrayList<>();
        // All 52 codes, suit by suit, with ranks in the order of the string.
        for (char suit : "SCDH".toCharArray()) {
            for (char rank : "A234567890JQK".toCharArray()) {
                rest.add("" + suit + rank);
            }
        }
        // The fixed cards are removed so none appears twice; the null slots in fixed match nothing
        // in rest.
        rest.removeAll(Arrays.asList(fixed));
        StringBuilder sb = new StringBuilder();
        for (String card : fixed) {
            // Each empty slot takes the next unused card, so the result is 52 distinct
            // two-character codes, 104 characters in all.
            sb.append(card != null ? card : rest.remove(0));
        }
        return sb.toString();
    }

    static int port() {
        return RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.server_port);
    }

    /** The server, then the app; the deal shows on a sized board. */
    void launch() throws Exception {
        server = new KlondikeServer(port(), ORDER);
        server.start();
        openGame();
        sizeSurface(480, 800);
    }

    void openGame() {
        // LaunchActivity must finish itself and start GameActivity. That intent is passed on, so
        // GameActivity gets the launcher's extras.
        assertTrue(Robolectric.buildActivity(LaunchActivity.class).setup().get().isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(GameActivity.class, next).setup();
        activity = controller.get();
        board = activity.findViewById(R.id.gameBoard);
        // Seven cards in row 6 mean the DEAL reply has arrived and the board has built its views.
        waitFor(() -> rows().get(6).size() == 7);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        // The client is shared across tests, so it is closed here to keep the next test from
        // reusing the old connection.
        TCPClient.getSharedClient().close();
    }

    /** Runs the main thread until the condition holds, for 10 s at most. */
    static void waitFor(BooleanSupplier condition) {
        // Real time, not looper time, because replies come from the server on other threads; the 5
        // ms sleep gives them a chance to arrive.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Lets the clock run past the cards' animations. */
    static void idleFor(long millis) {
        // Runs the paused main looper's tasks that fall due within the period. It does not wait
        // for network replies, so settle calls waitFor first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the server's reply to the last request and lets the cards come to rest. */
    void settle() {
        // An empty openQueue means no open request is waiting for its reply; the extra 300 ms lets
        // the moves finish animating.
        waitFor(() -> ((LinkedList<?>) field("openQueue")).isEmpty() && !board.isWaitingForUndoCommand());
        idleFor(300);
    }

    GLSurfaceView.Renderer renderer() {
        return (GLSurfaceView.Renderer) field("renderer");
    }

    void sizeSurface(int width, int height) {
        // Created then changed, in the order GLSurfaceView uses; calling it again stands for a new
        // surface.
        renderer().onSurfaceCreated(gl, null);
        renderer().onSurfaceChanged(gl, width, height);
    }

    private GL10 recordingGl() {
        // The counter lives in an array so the lambda can change it. It starts at 1 because 0 is
        // not a texture name in GL.
        int[] nextTexture = {1};
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> {
                    // Only glDrawArrays records its arguments; every other call is stored by name
                    // alone.
                    glCalls.add(method.getName() + (method.getName().equals("glDrawArrays") ? Arrays.toString(args) : ""));
                    if (method.getName().equals("glGenTextures")) {
                        ((int[]) args[1])[0] = nextTexture[0]++;
                    }
                    return null;
                });
    }

    /** A private field of the owner's own class. */
    static Object read(Object owner, String name) {
        try {
            // getDeclaredField looks at the runtime class only, not its superclasses. Reflection
            // errors become AssertionError so callers need not declare them.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    Object field(String name) {
        return read(board, name);
    }

    /** The cards' faces, "closed" for a card face down. */
    static String faces(List<CardView> views) {
        List<String> faces = new ArrayList<>();
        for (CardView view : views) {
            faces.add(view.getCard().isClose() ? "closed" : view.getCard().toString());
        }
        return faces.toString();
    }

    @SuppressWarnings("unchecked")
    List<LinkedList<CardView>> rows() {
        return (List<LinkedList<CardView>>) field("rowStacksView");
    }

    @SuppressWarnings("unchecked")
    List<LinkedList<CardView>> suits() {
        return (List<LinkedList<CardView>>) field("suitStacksView");
    }

    @SuppressWarnings("unchecked")
    LinkedList<CardView> deck() {
        return (LinkedList<CardView>) field("deckView");
    }

    @SuppressWarnings("unchecked")
    LinkedList<CardView> discard() {
        return (LinkedList<CardView>) field("discardView");
    }

    @SuppressWarnings("unchecked")
    List<CardView> openFromDeck() {
        return (List<CardView>) field("nowOpenFromDeck");
    }

    CardModel model() {
        return board.getState().getModel();
    }

    CardView top(int row) {
        // The last view in a row is its top card; an empty row throws NoSuchElementException.
        return rows().get(row).getLast();
    }

    PointF screen(CardPosition position) {
        // Converts table coordinates to screen coordinates through the board, which the gesture
        // methods expect.
        return board.tableToScreen(new PointF(position.getX(), position.getY()));
    }

    void tap(CardPosition position) {
        PointF p = screen(position);
        // Calls onClick directly, without touch dispatch or double-tap detection.
        board.onClick(p.x, p.y);
    }

    void tapStock() {
        tap((CardPosition) field("deckViewPosition"));
    }

    void doubleTap(CardView card) {
        PointF p = screen(card.getPosition());
        board.onDoubleClick(p.x, p.y);
    }

    /** Picks the card up, moves it onto the target's place and lets it go. */
    void drag(CardView card, CardPosition target) {
        PointF from = screen(card.getPosition());
        PointF to = screen(target);
        board.onDragStarted(from.x, from.y);
        // onDragMoved takes the offset from the start point, while start and stop take absolute
        // points. The stop is given zero velocity.
        board.onDragMoved(to.x - from.x, to.y - from.y);
        board.onDragStoped(to.x, to.y, 0, 0);
    }

    @SuppressWarnings("unchecked")
    CardPosition suitPlace(int suit) {
        return ((List<CardPosition>) field("suitStacksPositions")).get(suit);
    }

    /** The base of an empty row; model row i lies at place 6 - i. */
    @SuppressWarnings("unchecked")
    CardPosition rowPlace(int row) {
        // For example, rowPlace(0) returns place 6.
        return ((List<CardPosition>) field("rowStacksPositions")).get(6 - row);
    }
}
