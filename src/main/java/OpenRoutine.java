/*
 * Turns connection callbacks into a blocking hand-off: routine queues each address string, and
 * wait_connection waits until one is queued, then splits it on ":" into host and port.
 */
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class OpenRoutine implements OnOpenRoutine {
    // this class is used internally to get the new connection
    private final BlockingQueue<String> queue;

    OpenRoutine() {
        this.queue = new LinkedBlockingQueue<>();
    }

    public void routine(String address) {
        try {
            this.queue.put(address);
        } catch (InterruptedException e) {
            // When interrupted, the address is dropped after the stack trace is printed.
            e.printStackTrace();
        }
    }

    public Address wait_connection() throws InterruptedException {
        String address = this.queue.take();
        // "a:5000" gives host "a" and port 5000; a string with no colon makes pieces[1] throw.
        String[] pieces = address.split(":");
        String host = pieces[0];
        int port = Integer.parseInt(pieces[1]);
        return new Address(host, port);
    }
}
