// Stand-in for the tournament game server (which can't be had here), written for this project's tests and local runs.
package gameserver;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/** Plain Klondike game server over TCP: one fresh deal per connection, line-based text protocol. */
public class KlondikeServer {
    private static final String SUITS = "SCDH";
    private static final String RANKS = "A234567890JQK";

    private final int port;
    private final Long seed;
    private final List<String> order;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket server;
    private volatile Thread acceptor;

    public KlondikeServer(int port, long seed) {
        this.port = port;
        this.seed = seed;
        this.order = null;
    }

    /** {@code order} is 104 characters: the 52 cards in deal order. */
    public KlondikeServer(int port, String order) {
        if (order == null || order.length() != 104) {
            throw new IllegalArgumentException("order must be 104 characters");
        }
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < 104; i += 2) {
            cards.add(order.substring(i, i + 2));
        }
        if (!new HashSet<>(cards).equals(new HashSet<>(deck()))) {
            throw new IllegalArgumentException("order must hold each of the 52 cards once");
        }
        this.port = port;
        this.seed = null;
        this.order = cards;
    }

    /** Binds on the loopback address and accepts connections on a daemon thread. */
    public void start() throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server = ss;
        acceptor = daemon(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    clients.add(s);
                    if (ss.isClosed()) {
                        closeQuietly(s);
                    } else {
                        daemon(() -> serve(s), "klondike-client");
                    }
                } catch (IOException e) {
                    // server socket closed or accept failed; loop condition decides
                }
            }
        }, "klondike-accept");
    }

    /** Closes the server socket and every open client socket, quietly. */
    public void stop() {
        ServerSocket ss = server;
        if (ss != null) {
            closeQuietly(ss);
        }
        for (Socket s : clients) {
            closeQuietly(s);
        }
        clients.clear();
        Thread t = acceptor;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000); // the port is only really released once accept() has returned
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void closeQuietly(AutoCloseable c) {
        try {
            c.close();
        } catch (Exception ignored) {
            // quiet
        }
    }

    private static List<String> deck() {
        List<String> d = new ArrayList<>();
        for (char s : SUITS.toCharArray()) {
            for (char r : RANKS.toCharArray()) {
                d.add("" + s + r);
            }
        }
        return d;
    }

    private List<String> dealOrder() {
        if (order != null) {
            return order;
        }
        List<String> d = deck();
        Collections.shuffle(d, new Random(seed));
        return d;
    }

    static Map<String, List<String>> deal(List<String> order) {
        Map<String, List<String>> piles = new LinkedHashMap<>();
        int next = 0;
        for (int i = 0; i < 7; i++) {
            piles.put("V" + i, new ArrayList<>(order.subList(next, next + i + 1)));
            next += i + 1;
        }
        List<String> stock = new ArrayList<>(order.subList(next, 52));
        Collections.reverse(stock);
        piles.put("K", stock);
        piles.put("D", new ArrayList<>());
        for (int i = 0; i < 4; i++) {
            piles.put("U" + i, new ArrayList<>());
        }
        return piles;
    }

    /** Moves the last n cards of {@code from} onto {@code to}, reversed if either is the stock; returns them. */
    static String transfer(Map<String, List<String>> piles, String from, String to, int n) {
        List<String> src = piles.get(from);
        List<String> tail = src.subList(src.size() - n, src.size());
        List<String> moved = new ArrayList<>(tail);
        tail.clear();
        if (from.equals("K") || to.equals("K")) {
            Collections.reverse(moved);
        }
        piles.get(to).addAll(moved);
        return String.join("", moved);
    }

    private void serve(Socket s) {
        try (s;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new BufferedWriter(
                     new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)))) {
            Map<String, List<String>> piles = deal(dealOrder());
            StringBuilder tops = new StringBuilder();
            for (int i = 6; i >= 0; i--) {
                tops.append(top(piles.get("V" + i)));
            }
            send(out, "DEAL " + tops);
            String[] last = null; // {from, to, n}
            String line;
            while ((line = in.readLine()) != null) {
                String[] t = line.trim().split("\\s+");
                if (t[0].equals("OPEN") && t.length > 1 && t[1].equals("K")) {
                    int n = Math.min(3, piles.get("K").size());
                    if (n > 0) {
                        String drawn = transfer(piles, "K", "D", n);
                        StringBuilder topFirst = new StringBuilder();
                        for (int i = drawn.length() - 2; i >= 0; i -= 2) {
                            topFirst.append(drawn, i, i + 2);
                        }
                        send(out, "OPEN " + topFirst);
                        last = new String[] {"K", "D", String.valueOf(n)};
                    }
                } else if (t[0].equals("OPEN") && t.length > 1 && t[1].matches("V[0-6]")) {
                    List<String> row = piles.get(t[1]);
                    if (!row.isEmpty()) {
                        send(out, "OPEN " + top(row));
                    }
                } else if (t[0].equals("MOVE") && t.length > 2
                        && piles.containsKey(t[1]) && piles.containsKey(t[2])) {
                    int n = Math.min(t.length > 3 ? t[3].length() / 2 : 0, piles.get(t[1]).size());
                    transfer(piles, t[1], t[2], n);
                    last = new String[] {t[1], t[2], String.valueOf(n)};
                    send(out, "SCORE " + score(piles));
                } else if (t[0].equals("UNDO") && last != null) {
                    String cards = transfer(piles, last[1], last[0], Integer.parseInt(last[2]));
                    send(out, ("UNDO " + last[0] + " " + last[1] + " " + cards).trim());
                    send(out, "SCORE " + score(piles));
                    last = null;
                }
            }
        } catch (IOException e) {
            // connection dropped
        } finally {
            clients.remove(s);
        }
    }

    private static String top(List<String> pile) {
        return pile.isEmpty() ? "" : pile.get(pile.size() - 1);
    }

    private static int score(Map<String, List<String>> piles) {
        int n = 0;
        for (int i = 0; i < 4; i++) {
            n += piles.get("U" + i).size();
        }
        return 10 * n;
    }

    private static void send(PrintWriter out, String line) {
        out.write(line + "\n");
        out.flush();
    }

    /** Usage: {@code KlondikeServer <port> [seed | 104-char order]}. */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String arg = args.length > 1 ? args[1] : null;
        KlondikeServer ks = arg != null && arg.length() == 104
                ? new KlondikeServer(port, arg)
                : new KlondikeServer(port, arg != null ? Long.parseLong(arg) : System.nanoTime());
        ks.start();
        System.out.println("KlondikeServer listening on " + ks.server.getLocalSocketAddress());
        Thread.currentThread().join();
    }
}
