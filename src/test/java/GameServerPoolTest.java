/*
 * Drives a GameServerPool over WebSocket. Each test starts a pool on a free port and connects a
 * master client. The master asks for a new game and gets back the game's own port. The test then
 * checks that the port stops taking connections once the game is removed, whether the master asks
 * for it, leaves, or sends a bad request.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GameServerPoolTest {
    private GameServerPool pool;
    private TestClient master;

    @BeforeEach
    void start_pool() throws Exception {
        int port = TestClient.free_port();
        this.pool = new GameServerPool("localhost", port);
        // As a daemon thread, the pool can't keep the test JVM running after the tests end.
        this.pool.setDaemon(true);
        this.pool.start();
        // The connection is retried while the pool thread is still binding its port.
        this.master = TestClient.connect(port);
    }

    // The pool has no stop of its own: its welcome server is stopped here
    @AfterEach
    void stop_pool() throws Exception {
        this.master.closeBlocking();
        // The welcome server is a private field, so it is reached by reflection.
        Field welcome_server = GameServerPool.class.getDeclaredField("welcome_server");
        welcome_server.setAccessible(true);
        ((AppWebSocketServer) welcome_server.get(this.pool)).stop();
    }

    private int new_game(int seed) throws Exception {
        this.master.send_message(MasterMessageType.NEW_GAME_REQUEST, "seed", seed);
        Map<String, Object> accepted = this.master.next(5000);
        // Gson decodes JSON numbers as Double, so the intention is compared as a double.
        assertEquals((double) MasterMessageType.NEW_GAME_ACCEPTED, accepted.get("message_intention"));
        // The accepted reply carries the game port as a string, not a number.
        return Integer.parseInt((String) accepted.get("port"));
    }

    @Test
    void master_starts_a_synchronized_game_and_removes_it() throws Exception {
        int game_port = this.new_game(7);
        TestClient player = TestClient.connect(game_port);
        player.send_message(MessageType.NEW_PLAYER, "player_name", "carol");
        player.send_message(MessageType.INPUT_CONTROLLER, "input_x", 0.5, "input_y", 0.5);
        assertNotNull(player.frame_with("carol", true));
        // Frames sent while the player was joining are dropped, so each round below starts from an
        // empty queue.
        player.drain(500);
        // In a synchronized game, each input gets exactly one frame within 5 s, and no second
        // frame within the next 300 ms.
        for (int i = 0; i < 3; i++) {
            player.send_message(MessageType.INPUT_CONTROLLER, "input_x", 0.5, "input_y", 0.5);
            assertNotNull(player.next(5000));
            assertNull(player.next(300));
        }
        // Once inputs stop, no frame arrives on its own.
        assertNull(player.next(1000));

        this.master.send_message(MasterMessageType.REMOVE_GAME, "port", game_port);
        assertTrue(TestClient.refuses(game_port));
    }

    @Test
    void games_of_a_master_that_leaves_are_removed() throws Exception {
        int game_port = this.new_game(3);
        TestClient.connect(game_port).closeBlocking();
        this.master.closeBlocking();
        assertTrue(TestClient.refuses(game_port));
    }

    @Test
    void games_of_a_master_that_sends_a_bad_request_are_removed() throws Exception {
        int game_port = this.new_game(5);
        // A new-game request with no seed counts as a bad one.
        this.master.send_message(MasterMessageType.NEW_GAME_REQUEST);
        assertTrue(TestClient.refuses(game_port));
    }
}
