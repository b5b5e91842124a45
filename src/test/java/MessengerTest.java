/*
 * Checks Messenger's per-identifier queues and ServerSideClientContainer's bookkeeping on their
 * own, with no sockets, using "host:port" identifiers. Joining or adding a duplicate and removing
 * an unknown client are expected to throw. Removing an identifier must wake a receive that is
 * blocked on it, and a queue must drop what exceeds its capacity.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MessengerTest {

    @Test
    void duplicates_and_unknown_clients_are_refused() throws Exception {
        Messenger messenger = new Messenger(0);
        messenger.join("127.0.0.1:5000");
        // A second join with the same identifier throws.
        assertThrows(Exception.class, () -> messenger.join("127.0.0.1:5000"));

        ServerSideClientContainer container = new ServerSideClientContainer(null);
        container.add_client(new ServerSideClient(new Address("127.0.0.1", 5000)));
        // Address.fromString gives back the same "host:port" key, so this is a duplicate.
        assertThrows(Exception.class, () -> container.add_client(new ServerSideClient(Address.fromString("127.0.0.1:5000"))));
        // Removing a client that was never added throws.
        assertThrows(Exception.class, () -> container.remove_client(new ServerSideClient(new Address("127.0.0.1", 5001))));
    }

    @Test
    void removing_an_identifier_wakes_its_waiting_receive() throws Exception {
        Messenger messenger = new Messenger(0);
        messenger.join("127.0.0.1:5000");
        // The receive without a timeout blocks on another thread; its checked exception is wrapped
        // so the future fails with it.
        CompletableFuture<Object> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                return messenger.receive("127.0.0.1:5000");
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
        // The pause lets the receive start waiting before the identifier is removed.
        Thread.sleep(200);
        messenger.remove("127.0.0.1:5000");
        // A receive still blocked would give a TimeoutException, not the ExecutionException
        // expected here.
        assertThrows(ExecutionException.class, () -> waiting.get(2, TimeUnit.SECONDS));
    }

    @Test
    void a_queue_holds_no_more_than_its_capacity() throws Exception {
        // With capacity 1, the second send finds the queue full and "second" is never received.
        Messenger messenger = new Messenger(1);
        messenger.join("127.0.0.1:5000");
        messenger.send("127.0.0.1:5000", "first", false);
        messenger.send("127.0.0.1:5000", "second", false);
        assertEquals("first", messenger.receive("127.0.0.1:5000", 100));
        assertNull(messenger.receive("127.0.0.1:5000", 100));
    }
}
