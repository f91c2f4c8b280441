package com.syvavex.base.model;

import android.os.Handler;
import android.os.Looper;

import com.grebenetz.solitaire.R;
import com.sebbia.utils.Log;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.game.model.BaseGameState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The connection to the game server from the settings. Lines are sent on one thread and read on
 * another (Android refuses network on the main thread); each line read goes to the current state
 * on the main thread. A failed connect or a lost connection is tried again shortly.
 */
public class TCPClient {
    private static final long RETRY_DELAY = 500;
    private static TCPClient sharedClient;

    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private Handler mainThreadHandler;
    private volatile BaseGameState state;
    private volatile Socket socket;
    private volatile PrintWriter out;
    private volatile Thread reader;

    public static synchronized TCPClient getSharedClient() {
        if (sharedClient == null) {
            sharedClient = new TCPClient();
        }
        return sharedClient;
    }

    /**
     * Closes any earlier connection and connects anew for the state.
     */
    public void connect(BaseGameState state) {
        close();
        this.state = state;
        mainThreadHandler = new Handler(Looper.getMainLooper());
        final String host = BaseApplication.getInstance().getString(R.string.server_host);
        final int port = BaseApplication.getInstance().getResources().getInteger(R.integer.server_port);
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(host, port);
            }
        }, "TCPClient reader");
        reader.start();
    }

    public void setState(BaseGameState state) {
        this.state = state;
    }

    private void read(String host, int port) {
        boolean connectedBefore = false;
        while (reader == Thread.currentThread()) {
            try (Socket s = new Socket(host, port)) {
                socket = s;
                out = new PrintWriter(s.getOutputStream(), true);
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                if (connectedBefore) {
                    post(null);
                }
                connectedBefore = true;
                String line;
                while ((line = in.readLine()) != null) {
                    post(line);
                }
                Log.e("Connection lost");
            } catch (IOException e) {
                Log.e("Connection failed: " + e.getMessage());
            }
            if (reader == Thread.currentThread()) {
                out = null;
            }
            try {
                Thread.sleep(RETRY_DELAY);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Hands a line to the current state on the main thread; null tells Game that the connection is
     * back.
     */
    private void post(final String line) {
        if (reader != Thread.currentThread()) return;
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (line == null) {
                    Game.getInstance().onConnectionRestored();
                } else {
                    state.onLineReceived(line);
                }
            }
        });
    }

    public void send(final String line) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                PrintWriter writer = out;
                if (writer != null) {
                    writer.println(line);
                } else {
                    Log.e("Not connected, dropped: " + line);
                }
            }
        });
    }

    /**
     * Drops the connection as a network fault would; the client connects again.
     */
    public void testConnectionError() {
        closeSocket();
    }

    public void close() {
        Thread old = reader;
        reader = null;
        if (old != null) {
            old.interrupt();
        }
        closeSocket();
    }

    private void closeSocket() {
        final Socket s = socket;
        if (s == null) return;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    s.close();
                } catch (IOException e) {
                    Log.e("Cannot close the socket: " + e.getMessage());
                }
            }
        });
    }
}
