/*
 * A Java-WebSocket client that the tests use both as players and as masters. onMessage decodes
 * each incoming JSON text with Gson into a map and queues it for the test thread, which reads it
 * through next, drain and frame_with. Static helpers pick a free port, connect with retries, and
 * poll until a port refuses connections. Gson maps untyped JSON numbers to Double, so the tests
 * compare numbers as doubles.
 */
import com.google.gson.Gson;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

// A game client of the tests' own: keeps every JSON message it gets
class TestClient extends WebSocketClient {
    /**
     * The queue is unbounded; the library's thread fills it and the test thread reads it.
     */
    private final BlockingQueue<Map<String, Object>> messages = new LinkedBlockingQueue<>();
    private final Gson gson = new Gson();

    private TestClient(int port) throws Exception {
        super(new URI("ws://localhost:" + port));
    }

    // Connects, trying again for a few seconds while the server starts
    static TestClient connect(int port) throws Exception {
        // Up to 50 tries, each waiting 5 s and then pausing 100 ms; a fresh client each time,
        // since a WebSocketClient can't connect twice.
        for (int i = 0; i < 50; i++) {
            TestClient client = new TestClient(port);
            if (client.connectBlocking(5, TimeUnit.SECONDS)) return client;
            Thread.sleep(100);
        }
        throw new Exception("No server on port " + port);
    }

    static int free_port() throws IOException {
        // Port 0 lets the system choose; the socket is closed before return, so the port is only
        // likely to still be free.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static boolean refuses(int port) throws InterruptedException {
        // It polls for about 5 s. A connection that succeeds means the port still listens, and the
        // first refusal returns true.
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                Thread.sleep(100);
            } catch (IOException refused) {
                return true;
            }
        }
        return false;
    }

    void send_message(int intention, Object... keys_and_values) {
        Map<String, Object> message = new HashMap<>();
        message.put("message_intention", intention);
        // Arguments are read as key, value pairs after message_intention; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keys_and_values.length; i += 2) {
            message.put((String) keys_and_values[i], keys_and_values[i + 1]);
        }
        this.send(this.gson.toJson(message));
    }

    Map<String, Object> next(long millis) throws InterruptedException {
        // Returns null if nothing arrives in time.
        return this.messages.poll(millis, TimeUnit.MILLISECONDS);
    }

    void drain(long millis) throws InterruptedException {
        // Everything that arrives during the wait is thrown away as well.
        Thread.sleep(millis);
        this.messages.clear();
    }

    // Names of the players that a NEW_FRAME message lists
    @SuppressWarnings("unchecked")
    static List<Object> names(Map<String, Object> frame) {
        List<Map<String, Object>> rectangles = (List<Map<String, Object>>) ((Map<String, Object>) frame.get("frame_dump")).get("rectangles");
        // Rectangles with no name are skipped.
        return rectangles.stream().filter(rectangle -> rectangle.containsKey("name")).map(rectangle -> rectangle.get("name")).toList();
    }

    // The first message within a few seconds that lists (or, if listed is false, leaves out) the player
    Map<String, Object> frame_with(String name, boolean listed) throws InterruptedException {
        // It waits 5 s in all, in 500 ms polls; frames that don't match are used up and lost.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Map<String, Object> frame = this.next(500);
            if (frame != null && names(frame).contains(name) == listed) return frame;
        }
        return null;
    }

    @Override
    public void onMessage(String message) {
        // Decoding into a raw Map gives nested maps, lists and Double numbers.
        this.messages.add(this.gson.fromJson(message, Map.class));
    }

    @Override
    public void onOpen(ServerHandshake handshake) { }

    @Override
    public void onClose(int code, String reason, boolean remote) { }

    /**
     * Errors are ignored; a failed connection shows up as next returning null.
     */
    @Override
    public void onError(Exception ex) { }
}
