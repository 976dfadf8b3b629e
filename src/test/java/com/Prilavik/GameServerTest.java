/*
 * Plays whole games through GameServer.main, which runs on its own thread on a free port, with
 * TestPlayer clients connecting over loopback. Each test calls start first and then drives the
 * players through the packets in the order the room sends them: initial setting, red choice,
 * initial board, moves, the result and the ending record. The helpers block in until for the next
 * expected action, so a room that never sends it fails the test through the client's read timeout.
 * finish also checks that main returns once the last game is over.
 */
package com.Prilavik;

import com.NorviBex.GameServer;
import com.NorviBex.RoomState;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.*;

// The room's jobs, played through GameServer by player programs over loopback.
public class GameServerTest {
    static final String ROOM = "GST,alice,1,0,1,1,1,0,0,0,200";
    static final String BOARD = "1,Default,0,3,3,3,3,0,0,3,3,3,3,0,0,0,0,0,0,0,0,0,0,0,0,0,0,3,3,3,3,0,0,3,3,3,3,0,4,4,4,4,0,0,0,0";
    /**
     * This matches the date folder names the log checks below look in.
     */
    static final String TODAY = new SimpleDateFormat("yyyy/MM/dd").format(new Date());

    private Thread server;
    private int port;

    /**
     * The free port is found by binding port 0 and closing it. TestPlayer retries its connection
     * for a while, which gives the server thread time to bind.
     */
    private void start(String roomInfo, String board) throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new Thread(() -> {
            try {
                GameServer.main(new String[]{"" + port, roomInfo, board});
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        server.start();
    }

    /**
     * Each player waits for action 22 and answers "1".
     */
    private static void answerInitialSetting(TestPlayer... players) throws IOException {
        for (TestPlayer player : players) {
            player.until(22);
            player.send(22, "1");
        }
    }

    // InitialSetting "1", SetRed with the given letters, InitialBoard "1"; returns both InitialBoards.
    private static String[] setUp(TestPlayer p1, String red1, TestPlayer p2, String red2) throws IOException {
        answerInitialSetting(p1, p2);
        p1.until(23);
        p1.send(23, red1);
        p2.until(23);
        p2.send(23, red2);
        // Both initial boards are read before either player replies.
        String[] boards = {p1.until(24), p2.until(24)};
        p1.send(24, "1");
        p2.send(24, "1");
        return boards;
    }

    // The mover's move; returns what the mover gets back, once the other player has it too.
    private static String move(TestPlayer mover, TestPlayer other, String step) throws IOException {
        mover.send(26, step);
        // Reading the other player's copy first leaves both streams past this move.
        other.until(26);
        return mover.until(26);
    }

    /**
     * Action 30 carries empty text. Both players then receive action 27, and the resigner's copy
     * is returned.
     */
    private static String resign(TestPlayer resigner, TestPlayer other) throws IOException {
        resigner.send(30, "");
        other.until(27);
        return resigner.until(27);
    }

    // Answers GetBoardEndingRecord with "1"; returns the first player's record.
    private static String answerRecords(TestPlayer... players) throws IOException {
        // The first player's request is read here, and the loop skips reading it again.
        String record = players[0].until(28);
        for (TestPlayer player : players) {
            if (player != players[0]) player.until(28);
            player.send(28, "1");
        }
        return record;
    }

    /**
     * Answers the records, waits for action 29 on every player, then gives main up to 10 seconds
     * to return.
     */
    private String finish(TestPlayer... players) throws Exception {
        String record = answerRecords(players);
        for (TestPlayer player : players) player.until(29);
        server.join(10000);
        assertFalse("GameServer.main returns after the last game", server.isAlive());
        return record;
    }

    /**
     * A file matches only if its whole content equals the text.
     */
    private static boolean holdsFileWith(File folder, String text) throws IOException {
        for (File file : folder.listFiles()) {
            if (file.isFile() && Files.readString(file.toPath()).equals(text)) return true;
        }
        return false;
    }

    @Test
    public void blueGhostEscapesAndTheRecordsAreWritten() throws Exception {
        start(ROOM, BOARD);
        try (TestPlayer alice = new TestPlayer(port, "alice,1"); TestPlayer bob = new TestPlayer(port, "bob,1")) {
            String[] boards = setUp(alice, "ABCD", bob, "EFGH");
            // each sees its own side at the bottom and only its own colours
            assertEquals("0,3,3,3,3,0,0,3,3,3,3,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,1,1,0,0,2,2,2,2,0,4,4,4,4,0,0,0,0", boards[0]);
            assertEquals("0,3,3,3,3,0,0,3,3,3,3,0,0,0,0,0,0,0,0,0,0,0,0,0,0,2,2,2,2,0,0,1,1,1,1,0,4,4,4,4,0,0,0,0", boards[1]);
            assertTrue(bob.until(25).startsWith("alice,1,bob,1,2,"));

            // Alice moves E west once and then north five times, while bob moves A north and
            // south. With the E,N sent below, alice has made 7 moves, which is the "* 7." in the
            // record.
            for (int i = 0; i < 6; i++) {
                move(alice, bob, i == 0 ? "E,W" : "E,N");
                move(bob, alice, i % 2 == 0 ? "A,N" : "A,S");
            }
            alice.send(26, "E,N");
            assertTrue(alice.until(27).startsWith("1,ChessEscape,2,1.000000,0.000000,"));
            assertTrue(bob.until(27).startsWith("1,ChessEscape,2,1.000000,0.000000,"));
            String record = finish(alice, bob);
            assertTrue(record.contains("* 7. E,N\n* ChessEscape alice wins 1.000000,0.000000\n"));
            // The record must equal, in full, a file in today's judgement log folder.
            assertTrue(holdsFileWith(new File("JudgementGSTLog/" + TODAY), record));
            String[] processLogs = new File("ProcessLog/" + TODAY).list();
            assertTrue(java.util.Arrays.stream(processLogs).anyMatch(name -> name.startsWith("alice VS bob") && name.endsWith("-ChessEscape,2_Normal.txt")));
        }
    }

    @Test
    public void roomRefusesBoardsItCannotPlay() {
        StringBuilder result = new StringBuilder();
        assertFalse(new RoomGST(1, RoomState.roomState.Setting, "GST,alice,1,2,1,1,1,0,0,0,200", null).baseRoomSetBoard(BOARD, result));
        assertEquals("Local Server doesn't provide", result.toString());

        result.setLength(0);
        // This drops the trailing ",0,0,0,0" (8 characters) of BOARD and appends a tail the room
        // refuses with the message below.
        String twoMovesTwoTimes = BOARD.substring(0, BOARD.length() - 8) + ",1,2,A N,A N,0,2,1000,2000";
        assertFalse(new RoomGST(1, RoomState.roomState.Setting, "GST,alice,1,1,1,1,1,0,0,0,200", null).baseRoomSetBoard(twoMovesTwoTimes, result));
        assertEquals("moveLength and timeLength does not match", result.toString());
    }

    @Test
    public void startPrintsTheRoomAndRefusesAThirdPlayer() throws Exception {
        // System.out is captured to check what main prints, and it is restored in the finally
        // block.
        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            start(ROOM, BOARD);
            // wrong clients first: another protocol, a login cut short, a login with no kind, one that sends nothing
            new TestPlayer(port, "GET / HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // Only 2 of the 4 length bytes arrive, and close then ends the read with EOF.
            new TestPlayer(port, new byte[]{10, 0}).close();
            // "dave" has no comma, so reading login[1] throws.
            new TestPlayer(port, TestPlayer.packet(0, "dave"));
            // This client sends nothing, so main waits out the 10-second login timeout. Meanwhile
            // the logins of alice and bob sit buffered, within the client's 15-second read
            // timeout.
            new TestPlayer(port, new byte[0]);
            try (TestPlayer alice = new TestPlayer(port, "alice,1"); TestPlayer bob = new TestPlayer(port, "bob,1")) {
                try (TestPlayer carol = new TestPlayer(port, "carol,1")) {
                    // A read of -1 means the room closed carol's socket after refusing her.
                    assertTrue(carol.isClosedByRoom());
                }
                setUp(alice, "ABCD", bob, "ABCD");
                assertTrue(move(alice, bob, "E,W").startsWith("E,W,0,1,"));
                assertTrue(resign(bob, alice).startsWith("1,Resign,2,"));
                finish(alice, bob);
            }
        } finally {
            System.setOut(original);
        }
        assertTrue(printed.toString().contains("GST 1.0.5 1,Waiting,alice,1,0,1,1,1,0,0,0,200"));
        assertTrue(printed.toString().contains("You can not enter the room, because someone has entered the room."));
    }

    @Test
    public void roomClosesWhenTheFirstPlayerIsGoneBeforeTheSecondJoins() throws Exception {
        start(ROOM, BOARD);
        new TestPlayer(port, "alice,1").close();
        // The pause gives the room time with alice gone before bob connects.
        Thread.sleep(500);
        try (TestPlayer bob = new TestPlayer(port, "bob,1")) {
            // Bob's socket is closed by the room, and main then returns.
            assertTrue(bob.isClosedByRoom());
        }
        server.join(10000);
        assertFalse(server.isAlive());
    }

    @Test
    public void wrongSetRedAnswerIsAnIllegalAction() throws Exception {
        start(ROOM, BOARD);
        try (TestPlayer alice = new TestPlayer(port, "alice,1"); TestPlayer bob = new TestPlayer(port, "bob,1")) {
            answerInitialSetting(alice, bob);
            alice.until(23);
            // Alice sends three letters, and the room answers it as an IllegalAction that alice
            // loses.
            alice.send(23, "ABC");
            bob.until(23);
            bob.send(23, "ABCD");
            assertTrue(alice.until(27).startsWith("1,IllegalAction,ABC,1,0.000000,1.000000,"));
            bob.until(27);
            finish(alice, bob);
        }
    }

    @Test
    public void captureAndPlyLimitDrawThenAnIllegalMove() throws Exception {
        start("GST,alice,1,0,2,1,0,0,0,0,3", BOARD);
        try (TestPlayer alice = new TestPlayer(port, "alice,1"); TestPlayer bob = new TestPlayer(port, "bob,1")) {
            setUp(alice, "ABCD", bob, "EFGH");
            move(alice, bob, "A,N");
            move(bob, alice, "D,N");
            assertTrue(move(alice, bob, "A,N").startsWith("A,N,2,3,3,2,")); // takes bob's blue D
            // This is the fourth ply (alice A,N, bob D,N, alice A,N, bob A,N), and the game ends
            // as GamePlyLimitDraw.
            bob.send(26, "A,N");
            assertTrue(alice.until(27).startsWith("1,GamePlyLimitDraw,2,0.500000,0.500000,"));
            bob.until(27);
            answerRecords(alice, bob);

            // The result's leading number counts the games, so the second game's result starts
            // with 2.
            setUp(alice, "ABCD", bob, "EFGH");
            alice.send(26, "A,S"); // onto its own ghost E
            assertTrue(alice.until(27).startsWith("2,IllegalAction,A,S,1,0.000000,1.000000,"));
            bob.until(27);
            finish(alice, bob);
        }
    }

    @Test
    public void playerWhoDoesNotMoveTimesOut() throws Exception {
        start("GST,alice,1,0,1,1,1,1,1,0,200", BOARD);
        try (TestPlayer alice = new TestPlayer(port, "alice,1"); TestPlayer bob = new TestPlayer(port, "bob,1")) {
            setUp(alice, "ABCD", bob, "ABCD");
            move(alice, bob, "E,W");
            // Bob does not move after alice, so he loses on time.
            assertTrue(bob.until(27).startsWith("1,TimeOut,2,1.000000,0.000000,"));
            alice.until(27);
            finish(alice, bob);
        }
    }

    @Test
    public void matchSeatsTheSecondPlayerFirstAndSwapsSeatsEachGame() throws Exception {
        start("GST,alice,1,0,2,2,1,0,0,0,200", BOARD);
        try (TestPlayer alice = new TestPlayer(port, "alice,1"); TestPlayer bob = new TestPlayer(port, "bob,1")) {
            setUp(alice, "ABCD", bob, "ABCD");
            // In the first game bob is listed before alice.
            assertTrue(alice.until(25).startsWith("bob,1,alice,1,2,"));
            assertTrue(resign(bob, alice).startsWith("1,Resign,1,0.000000,1.000000,"));
            answerRecords(alice, bob);

            setUp(alice, "ABCD", bob, "ABCD");
            // The second game lists alice first.
            assertTrue(alice.until(25).startsWith("alice,1,bob,1,1,"));
            assertTrue(resign(bob, alice).startsWith("2,Resign,2,1.000000,0.000000,")); // bob resigns on alice's turn
            finish(alice, bob);
        }
    }

    @Test
    public void drawOfferIsAnsweredAndTheGameGoesOn() throws Exception {
        start(ROOM, BOARD);
        try (TestPlayer alice = new TestPlayer(port, "alice,1"); TestPlayer bob = new TestPlayer(port, "bob,1")) {
            setUp(alice, "ABCD", bob, "ABCD");
            move(alice, bob, "E,W");
            // Both packets arrive in one write, so the room must split them from a single read.
            bob.send(TestPlayer.packet(31, ""), TestPlayer.packet(26, "A,N")); // the offer and the move back to back
            // The offer is answered with "0", and bob's move is still played.
            assertEquals("0", bob.until(31));
            alice.until(26);
            assertTrue(bob.until(26).startsWith("A,N,0,2,"));
            assertTrue(resign(alice, bob).startsWith("1,Resign,1,"));
            finish(alice, bob);
        }
    }

    @Test
    public void abortIsRefusedBeforeTheFirstPlyAndEndsTheGameAfterIt() throws Exception {
        start(ROOM, BOARD);
        try (TestPlayer alice = new TestPlayer(port, "alice,1"); TestPlayer bob = new TestPlayer(port, "bob,1")) {
            setUp(alice, "ABCD", bob, "ABCD");
            alice.send(32, "");
            // With no ply played yet, the abort is answered "0".
            assertEquals("0", alice.until(32));
            move(alice, bob, "E,W");
            bob.send(32, "");
            // After one ply the abort is accepted and the game ends as Abort.
            assertEquals("1", bob.until(32));
            assertTrue(bob.until(27).startsWith("1,Abort,2,0.0,0.0,"));
            alice.until(27);
            finish(alice, bob);
        }
    }

    @Test
    public void undoReplaysTheFirstPliesInTheNextGame() throws Exception {
        start("GST,alice,1,0,2,1,1,0,0,0,200", BOARD);
        try (TestPlayer alice = new TestPlayer(port, "alice,1"); TestPlayer bob = new TestPlayer(port, "bob,1")) {
            setUp(alice, "ABCD", bob, "ABCD");
            move(alice, bob, "E,W");
            // An undo sent during the game is refused.
            alice.send(33, "1,0"); // while the game goes on
            assertEquals("0", alice.until(33));
            move(bob, alice, "A,N");
            move(alice, bob, "E,N");
            resign(bob, alice);
            alice.until(28);
            // Three plies were played (E,W, A,N, E,N). After the result, "4,0" is refused and
            // "2,0" is accepted.
            alice.send(33, "4,0");
            assertEquals("0", alice.until(33));
            alice.send(33, "2,0");
            assertEquals("1", alice.until(33));

            String[] boards = setUp(alice, "ABCD", bob, "ABCD");
            // The next game's initial board carries the plies that were kept.
            assertTrue(boards[0].contains(",4,4,4,4,1,2,E W,a SOUTH,0,3,"));
            assertTrue(move(alice, bob, "E,N").startsWith("E,N,0,3,"));
            resign(bob, alice);
            answerRecords(alice, bob);

            // A third game is played after the match's two.
            setUp(alice, "ABCD", bob, "ABCD");
            resign(bob, alice);
            finish(alice, bob);
        }
    }

    @Test
    public void midGameBoardIsReplayedWithoutSetRed() throws Exception {
        start("GST,alice,1,1,1,1,1,0,0,0,200",
                "1,Mid,0,5,5,5,5,0,0,4,4,4,4,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,1,1,0,0,2,2,2,2,0,4,4,4,4,1,2,A N,A N,0,3,1000,2000,3000");
        try (TestPlayer alice = new TestPlayer(port, "alice,1"); TestPlayer bob = new TestPlayer(port, "bob,1")) {
            answerInitialSetting(alice, bob);
            for (TestPlayer player : new TestPlayer[]{alice, bob}) {
                // The room answers SetRed itself with "OK,1", and the players send no red letters.
                assertEquals("OK,1", player.until(23));
                assertTrue(player.until(24).contains(",4,4,4,4,1,2,"));
                player.send(24, "1");
            }
            assertTrue(move(alice, bob, "A,N").startsWith("A,N,0,3,"));
            resign(bob, alice);
            finish(alice, bob);
        }
    }

    @Test
    public void droppedConnectionLosesTheGame() throws Exception {
        // the socket closed, then a length the room cannot read (big-endian)
        for (byte[] drop : new byte[][]{null, ByteBuffer.allocate(4).putInt(6).array()}) {
            start(ROOM, BOARD);
            try (TestPlayer alice = new TestPlayer(port, "alice,1"); TestPlayer bob = new TestPlayer(port, "bob,1")) {
                setUp(alice, "ABCD", bob, "ABCD");
                move(alice, bob, "E,W");
                // The 4 bytes 00 00 00 06 are read little-endian by the room as 0x06000000, which
                // is 100663296.
                if (drop == null) bob.close(); else bob.send(drop);
                assertTrue(alice.until(27).startsWith("1,SocketBroken,2,1.000000,0.000000,"));
                // Only alice is finished, because bob's connection is gone.
                finish(alice);
            }
        }
        assertTrue(new File("ProcessLog/" + TODAY + "/Socket").isDirectory());

        // the error log that a drop writes keeps two errors of one second
        String second, marker = "" + System.nanoTime();
        // Both lines are written again until the formatted second before and after the writes is
        // the same, so they fall into one error log file.
        do {
            second = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
            ProcessRecoder.saveToErrorLog(marker + " first");
            ProcessRecoder.saveToErrorLog(marker + " second");
        } while (!second.equals(new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date())));
        // The file name is built from that shared second.
        String errorLog = Files.readString(new File("/RoomMJErrorLog/" + second + "_RoomMJErrorLog.txt").toPath());
        assertTrue(errorLog.contains(marker + " first") && errorLog.contains(marker + " second"));
    }
}
