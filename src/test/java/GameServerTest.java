/*
 * Starts a GameServer on a free port, in asynchronous or synchronized mode, and checks the JSON
 * frames it sends to TestClient connections. Each frame is a map whose frame_dump holds rectangles
 * and main_coordinates. The @AfterEach kill stops whichever server a test started last. The tests
 * cover moves and players leaving, bad messages, kill stopping the simulator thread, and an
 * AppWebSocketServer error that comes with no connection.
 */
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GameServerTest {
    private GameServer server;

    private int start_server(boolean is_synchronized) throws Exception {
        int port = TestClient.free_port();
        this.server = new GameServer("localhost", port, is_synchronized, 0);
        this.server.start();
        return port;
    }

    @AfterEach
    void kill_server() {
        // The server is null when a test never started one, as in the error test.
        if (this.server != null) this.server.kill();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> frame_dump(Map<String, Object> frame) {
        return (Map<String, Object>) frame.get("frame_dump");
    }

    @SuppressWarnings("unchecked")
    private static double main_x(Map<String, Object> frame) {
        // The x coordinate is the first entry of main_coordinates, decoded by Gson as a Double.
        return ((List<Double>) frame_dump(frame).get("main_coordinates")).get(0);
    }

    @Test
    @SuppressWarnings("unchecked")
    void asynchronous_game_serves_moves_and_forgets_players() throws Exception {
        int port = this.start_server(false);
        TestClient alice = TestClient.connect(port);
        alice.send_message(MessageType.NEW_PLAYER, "player_name", "alice");
        Map<String, Object> frame = alice.frame_with("alice", true);
        assertNotNull(frame);
        // Every frame read here carries message_intention 5, which decodes as 5.0.
        assertEquals(5.0, frame.get("message_intention"));
        // The player's own rectangle is found by name; the frame's main coordinates equal its
        // position.
        Map<String, Object> rectangle = ((List<Map<String, Object>>) frame_dump(frame).get("rectangles")).stream()
                .filter(item -> "alice".equals(item.get("name"))).findFirst().get();
        assertEquals(List.of(rectangle.get("pos_x"), rectangle.get("pos_y")), frame_dump(frame).get("main_coordinates"));

        double start_x = main_x(frame);
        alice.send_message(MessageType.INPUT_CONTROLLER, "input_x", 1.0, "input_y", 0.0);
        boolean moved = false;
        // Up to 300 frames are read, each with a 1 s wait, until x grows past its start after an
        // input of (1, 0).
        for (int i = 0; i < 300 && !moved; i++) {
            frame = alice.next(1000);
            moved = main_x(frame) > start_x;
        }
        assertTrue(moved);

        TestClient bob = TestClient.connect(port);
        bob.send_message(MessageType.NEW_PLAYER, "player_name", "bob");
        assertNotNull(alice.frame_with("bob", true));
        bob.closeBlocking();
        // After bob closes, some later frame leaves him out.
        assertNotNull(alice.frame_with("bob", false));
        // Each round reads two frames: alice stays listed and bob never comes back.
        for (int i = 0; i < 10; i++) {
            assertTrue(TestClient.names(alice.next(1000)).contains("alice"));
            assertFalse(TestClient.names(alice.next(1000)).contains("bob"));
        }
        alice.closeBlocking();
    }

    @Test
    void error_without_a_connection_is_reported() throws Exception {
        // The server is built but never started, and its handler ignores every address.
        AppWebSocketServer app_server = new AppWebSocketServer("localhost", TestClient.free_port(), address -> { });
        // As on a failed bind: the library hands no connection in
        assertDoesNotThrow(() -> app_server.onError(null, new BindException("Address already in use")));
    }

    @Test
    void new_player_without_name_ends_the_frames() throws Exception {
        int port = this.start_server(false);
        TestClient client = TestClient.connect(port);
        // Frames flow before any player joins.
        assertNotNull(client.next(5000));
        client.send_message(MessageType.NEW_PLAYER);
        client.drain(500);
        // After a NEW_PLAYER with no name and a drain, no frame comes within 1.5 s.
        assertNull(client.next(1500));
        client.closeBlocking();
    }

    @Test
    void invalid_message_is_reported_once() throws Exception {
        int port = this.start_server(false);
        TestClient client = TestClient.connect(port);
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Standard error is captured with autoflush, and restored in finally so later tests still
        // print.
        System.setErr(new PrintStream(captured, true));
        try {
            // "{}" has no message_intention, so it is an invalid message.
            client.send("{}");
            client.drain(500);
            assertNull(client.next(1500));
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("ERROR_CLIENT: Invalid message"));
        // Not a second error from going on with the same message
        assertFalse(captured.toString().contains("RCV"));
        client.closeBlocking();
    }

    @Test
    void kill_ends_the_simulation() throws Exception {
        // The simulator thread is private and is read by reflection before kill drops it.
        Field simulator_thread = GameServer.class.getDeclaredField("simulator_thread");
        simulator_thread.setAccessible(true);
        // Each mode gets a fresh server; this.server is replaced each time, after the previous one
        // was killed.
        for (boolean is_synchronized : new boolean[]{false, true}) {
            this.start_server(is_synchronized);
            Thread simulator = (Thread) simulator_thread.get(this.server);
            // The pause lets the simulator loop run before it is killed.
            Thread.sleep(200);
            this.server.kill();
            // The join is bounded, so a simulator that never ends fails the test instead of
            // hanging it.
            simulator.join(2000);
            assertFalse(simulator.isAlive());
        }
    }

    @Test
    void synchronized_game_goes_on_when_a_player_leaves() throws Exception {
        int port = this.start_server(true);
        TestClient alice = TestClient.connect(port);
        TestClient bob = TestClient.connect(port);
        alice.send_message(MessageType.NEW_PLAYER, "player_name", "alice");
        bob.send_message(MessageType.NEW_PLAYER, "player_name", "bob");
        Map<String, Object> frame = null;
        // Both players send an input in each round, for up to 20 rounds, until a frame that lists
        // alice also lists bob.
        for (int i = 0; i < 20 && (frame == null || !TestClient.names(frame).contains("bob")); i++) {
            alice.send_message(MessageType.INPUT_CONTROLLER, "input_x", 0.1, "input_y", 0.0);
            bob.send_message(MessageType.INPUT_CONTROLLER, "input_x", 0.0, "input_y", 0.1);
            frame = alice.frame_with("alice", true);
        }
        assertTrue(TestClient.names(frame).contains("bob"));

        bob.closeBlocking();
        // Frames from before bob left are dropped, so the next frames answer alice's inputs alone.
        alice.drain(500);
        // Twice, so that an input bob left waiting can't stand in for his leaving
        for (int i = 0; i < 2; i++) {
            alice.send_message(MessageType.INPUT_CONTROLLER, "input_x", 0.1, "input_y", 0.0);
            // Each of alice's inputs alone must get a frame within 5 s.
            assertNotNull(alice.next(5000));
        }
        alice.closeBlocking();
    }
}
