/*
 * Routes messages between named endpoints, each owning its own blocking queue in a concurrent map.
 * A party calls join to create its queue, then others send to it by identifier or broadcast to
 * all, while the owner pulls with receive, waiting without limit or for a time limit. remove takes
 * the queue out of the map and pushes the REMOVED marker into it, so a receive already blocked on
 * that queue wakes and throws instead of waiting on.
 */
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Messenger {
    /**
     * Identifier to queue; a queue lives here from join until remove.
     */
    private final ConcurrentMap<String, BlockingQueue<Object>> queues;
    // Most messages a queue holds; 0 for no bound
    private final int capacity;
    // Put in a removed queue to wake the receive waiting on it
    private static final Object REMOVED = new Object();

    Messenger(int capacity) {
        this.queues = new ConcurrentHashMap<>();
        this.capacity = capacity;
    }

    public void join(String identifier) throws Exception {
        if(this.queues.containsKey(identifier)) {
            throw new Exception("Message queue identifier already exists.");
        }
        // A capacity of 0 or less gives an unbounded queue; otherwise a blocking send to a full
        // queue waits for space.
        this.queues.put(identifier, this.capacity > 0 ? new LinkedBlockingQueue<>(this.capacity) : new LinkedBlockingQueue<>());
    }

    public void remove(String identifier) throws Exception {
        if(!this.queues.containsKey(identifier)) {
            throw new Exception("Remove: Message queue identifier does not exist.");
        }
        // A receive that fetched the queue before removal still holds it, and the marker is what
        // reaches that waiting call.
        this.queues.remove(identifier).offer(REMOVED);
    }

    // blocking
    public Object receive(String identifier) throws Exception {
        if(!this.queues.containsKey(identifier)) {
            throw new Exception("Receive: Message queue identifier does not exist.");
        }
        // take waits until a message or the REMOVED marker arrives; removed_check turns the marker
        // into an exception.
        return this.removed_check(this.queues.get(identifier).take());
    }

    // timed blocking
    public Object receive(String identifier, int timeout) throws Exception {
        if(!this.queues.containsKey(identifier)) {
            throw new Exception("Receive: Message queue identifier does not exist.");
        }
        // poll returns null when the timeout in milliseconds runs out, and removed_check passes
        // null through, so a timed-out receive returns null rather than throwing.
        return this.removed_check(this.queues.get(identifier).poll(timeout, TimeUnit.MILLISECONDS));
    }

    private Object removed_check(Object message) throws Exception {
        if(message == REMOVED) {
            throw new Exception("Receive: Message queue identifier does not exist.");
        }
        return message;
    }

    public void send(String identifier, Object message, boolean blocking) throws Exception {
        if(!this.queues.containsKey(identifier)) {
            throw new Exception("Send: Message queue identifier does not exist.");
        }
        if(blocking) {
            this.queues.get(identifier).put(message);
        } else {
            // offer on a full bounded queue returns false, which is not checked, so a non-blocking
            // send to a full queue drops the message.
            this.queues.get(identifier).offer(message);
        }
    }

    public void broadcast(Object message, boolean blocking) throws Exception {
        for(Map.Entry<String, BlockingQueue<Object>> entry : this.queues.entrySet()) {
            String identifier = entry.getKey();

            // Any failure, including interruption of a blocking put, is reported with this one
            // message and ends the loop, so queues later in the iteration do not get the message.
            try {
                this.send(identifier, message, blocking);
            } catch (Exception err) {
                throw new Exception("Message queue identifier disappeared during broadcast.");
            }
        }
    }

}
