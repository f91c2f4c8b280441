/*
 * Runs the solitaire game screen: it looks up the board and panel views, attaches the board and
 * itself as listeners of the current game state in onResume and detaches them in onPause, moving
 * them to the new state in onStateReset. A repeating runnable on a static main-looper handler
 * refreshes the remaining-time label every 250 ms while the activity is resumed. Once the GL board
 * finishes initialising, in landscape the button panel is placed at the board-supplied top-right
 * margins. Button handlers forward undo, zoom, sound and exit actions to the board, state or sound
 * engine, and a debug-only menu can save and mail the log file.
 */
package com.syvavex.solitaire.game;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.syvavex.base.Game;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.TCPClient;
import com.syvavex.solitaire.game.model.GameState;
import com.grebenetz.solitaire.R;
import com.sebbia.utils.ButtonPlus;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.Log;
import com.sebbia.utils.MessageBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GameActivity extends BaseGameActivity implements GameBoard.OnInitializedListener,
        GameState.OnDataChangeListener, GameState.OnPositionChangeListener, GameBoard.OnGameBoardLoadListener,
        GameBoard.OnButtonStateChange {

    private GameBoard gameBoard;
    private ImageButton soundButton;
    private LinearLayout uiPanelLayout;
    private ButtonPlus undoButton;
    /**
     * Static and bound to the main looper, so checkTime always runs on the UI thread; onPause
     * removes it.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private GreenView timeView;
    private GreenView scoreView;

    /**
     * IDs for the debug menu; only the first two are handled in onOptionsItemSelected.
     */
    private final int MENU_SENDLOGS = 101;
    private final int MENU_SIM_PROBLEMS = 102;
    private final int MENU_SIM_ERROR = 103;
    private final int MENU_CHEAT = 104;
    private final int MENU_AUTOSOLVE = 105;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.game_activity);

        undoButton = findViewById(R.id.undoButton);
        soundButton = findViewById(R.id.soundButton);
        gameBoard = findViewById(R.id.gameBoard);
        timeView = findViewById(R.id.timeView);
        scoreView = findViewById(R.id.scoreView);
        uiPanelLayout = findViewById(R.id.uiPanel);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a state nothing is attached and checkTime is not posted; onPause returns early
        // in the same case, keeping the two balanced.
        if (getState() == null) return;
        gameBoard.setState(getState());

        gameBoard.onResume();
        gameBoard.addOnGameBoardLoadListener(this);

        getState().addOnPositionChangeListener(gameBoard);
        getState().addOnMoveUndoListener(gameBoard);
        getState().addFirstCardReceiveListener(gameBoard);
        getState().addOnPositionChangeListener(this);
        getState().addOnDataChangeListener(this);
        getState().addOnStateChangeListener(gameBoard);

        // If the board is still initialising, layout is deferred to the listener callback;
        // otherwise it is applied at once.
        if (!gameBoard.isInitialized()) {
            gameBoard.setOnInitializedListener(this);
            gameBoard.setOnButtonStateChange(this);
        } else {
            onOpenglFinishedInitialization();
        }

        // Refreshes the score label immediately instead of waiting for the first data-change
        // callback.
        onScoreChanged();

        handler.post(checkTime);
    }

    @Override
    public void onStateReset(BaseGameState oldState, BaseGameState newState) {
        super.onStateReset(oldState, newState);

        ((GameState) oldState).remvoeOnPositionChangeListener(gameBoard);
        ((GameState) oldState).remvoeOnPositionChangeListener(this);
        ((GameState) oldState).remvoeOnDataChangeListener(this);
        ((GameState) oldState).remvoeOnMoveUndoListener(gameBoard);
        ((GameState) oldState).removeFirstCardReceiveListener(gameBoard);
        ((GameState) oldState).remvoeOnStateChangeListener(gameBoard);

        gameBoard.setState((GameState) newState);
        ((GameState) newState).addOnMoveUndoListener(gameBoard);
        ((GameState) newState).addOnPositionChangeListener(gameBoard);
        ((GameState) newState).addFirstCardReceiveListener(gameBoard);
        ((GameState) newState).addOnPositionChangeListener(this);
        ((GameState) newState).addOnDataChangeListener(this);
        ((GameState) newState).addOnStateChangeListener(gameBoard);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Listeners and the timer are removed in step with onResume so a paused activity gets no
        // state callbacks or timer ticks.
        if (getState() == null) return;
        getState().removeFirstCardReceiveListener(gameBoard);
        gameBoard.onPause();
        gameBoard.onDragCancelled();
        gameBoard.removeOnGameBoardLoadListener(this);
        getState().remvoeOnPositionChangeListener(gameBoard);
        getState().remvoeOnMoveUndoListener(gameBoard);
        getState().remvoeOnPositionChangeListener(this);
        getState().remvoeOnDataChangeListener(this);
        getState().remvoeOnStateChangeListener(gameBoard);

        handler.removeCallbacks(checkTime);
    }

    @Override
    public void onBackPressed() {
        // When no game is in progress the screen closes directly; otherwise the base class handles
        // the back press.
        if (!getState().isGameInProgress()) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Negative values clamp to zero; e.g. 238500 ms is 238 s, giving "03:58".
     */
    private String formatTime(long milliseconds) {
        if (milliseconds < 0) milliseconds = 0;
        int seconds = (int) (milliseconds / 1000);
        int min = seconds / 60;
        int sec = seconds % 60;

        return String.format(Locale.US, "%02d:%02d", min, sec);
    }

    @Override
    public void onOpenglFinishedInitialization() {
        Configuration config = getResources().getConfiguration();
        // In portrait the panel's layout is left untouched.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return;
        }
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        PointF margin = new PointF(gameBoard.getUiPanelLayoutMarginRight(),
                gameBoard.getUiPanelLayoutMarginTop());
        lp.topMargin = (int) margin.y;
        // The right margin adds 4 dp beyond the board-supplied value.
        lp.rightMargin = (int) margin.x + DIPConvertor.dptopx(4);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);

        Log.d("MX: ", String.valueOf(margin.x));
        Log.d("MY: ", String.valueOf(margin.y));

        Runnable r = new Runnable() {
            @Override
            public void run() {
                uiPanelLayout.setVisibility(View.VISIBLE);
                uiPanelLayout.setLayoutParams(lp);
            }
        };
        // The panel update is posted 10 ms later on the base class's main-thread handler rather
        // than applied in this callback.
        mainThreadHandler.postDelayed(r, 10);
    }

    /**
     * Ignored while a card animates or a previous undo is pending; the flag is set before the undo
     * request goes to the state.
     */
    public void undo(View v) {
        if (!gameBoard.anyCardAnimating() && !gameBoard.isWaitingForUndoCommand()) {
            gameBoard.setWaitingForUndo(true);
            getState().undoMove();
        }
    }

    private Runnable checkTime = new Runnable() {
        @Override
        public void run() {
            if (getState() != null && getState().getTableOptions() != null) {
                // timeGame is in minutes; e.g. 5 gives 300000 ms, and a clock at 61500 ms shows
                // "03:58".
                long timeLimit = getState().getTableOptions().timeGame * 60 * 1000;
                long time = getState().getClock().getTime();
                timeView.setText(formatTime(timeLimit - time));
            }
            // Reschedules itself every 250 ms until onPause removes it.
            handler.postDelayed(this, 250);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu items exist only when logging is enabled; returning true still shows the menu.
        if (Log.LOG_ENABLED) {
            menu.add(Menu.NONE, MENU_SENDLOGS, Menu.NONE, "Send logs");
            menu.add(Menu.NONE, MENU_SIM_PROBLEMS, Menu.NONE, "Simulate conn. problems");
            menu.add(Menu.NONE, MENU_SIM_ERROR, Menu.NONE, "Simulate conn. error");
            menu.add(Menu.NONE, MENU_CHEAT, Menu.NONE, "Highlight avail. moves");
            menu.add(Menu.NONE, MENU_AUTOSOLVE, Menu.NONE, "Attempt to solve automatically");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == MENU_SENDLOGS) {
            sendLog("developer@mail.example",
                    Game.getInstance().getAppIdentifier() + " logs", "");
        }

        if (item.getItemId() == MENU_SIM_PROBLEMS) {
            TCPClient.getSharedClient().testConnectionError();
        }

        return true;
    }

    /**
     * Creates the destination when missing, copies the whole source through file channels and
     * closes both in finally even if the transfer throws.
     */
    private static void copyFile(File src, File dst) throws IOException {
        if (!dst.exists()) {
            dst.createNewFile();
        }

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * The log is first copied to a timestamped file in the app's external files directory; if that
     * fails an error dialog is shown and no mail intent is sent.
     */
    private void sendLog(String to, String subject, String text) {
        File cur = Log.getLogFile();
        File newPath = null;

        try {
            File path = getExternalFilesDir(null);

            String timestamp = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss").format(new Date());
            String filename = timestamp + ".log";

            newPath = new File(path, filename);

            copyFile(cur, newPath);

            String message = newPath.getAbsolutePath() + " saved.";
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            MessageBox.show(this, R.string.error,
                    "Cannot save logs to file. " + e.getMessage());
            Log.e("Cannot save log to file!");
            e.printStackTrace();
            return;
        }

        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
                    Uri.parse("file://" + newPath.getAbsolutePath()));
            emailIntent.setType("text/plain");

            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            MessageBox.show(this, R.string.error, "No mail application found. Cannot send logs.");
            Log.e("Cannot send log by mail!");
            e.printStackTrace();
        }
    }

    private GameState getState() {
        return (GameState) state;
    }

    @Override
    public void onGameBoardLoadListener() {
    }

    @Override
    public void onScoreChanged() {
        // Pads the score to five digits, e.g. 42 becomes "00042".
        scoreView.setText(String.format(Locale.US, "%05d", getState().getScore()));
    }

    @Override
    public void onLayoutNameChanged() {
    }

    @Override
    public void onRowsUpdated() {
    }

    @Override
    public void onReshufflesCountChanged() {

    }

    @Override
    public void onPossibleMovesCountChanged() {

    }

    public void finishGame(View v) {
        showExitDialog();
    }

    /**
     * Calls undoMove on the state directly, without the animation and pending-undo checks that
     * undo applies.
     */
    public void undoMove(View v) {
        ((GameState) state).undoMove();
    }

    public void toggleSound(View v) {
        SoundEngine soundEngine = SoundEngine.getInstance();
        soundEngine.setSoundEnabled(!soundEngine.isSoundEnabled());
        // The icon is chosen from the state after the toggle.
        if (soundEngine.isSoundEnabled())
            soundButton.setImageResource(R.drawable.volume_off);
        else
            soundButton.setImageResource(R.drawable.volume_on);
    }

    public void zoomOut(View v) {
        gameBoard.getCamera().zoomOut();
    }

    public void zoomIn(View v) {
        gameBoard.getCamera().zoomIn();
    }

    /**
     * Called by the board to enable or disable the undo button.
     */
    @Override
    public void onButtonStateChange(boolean enabled) {
        undoButton.setEnabled(enabled);
    }
}
