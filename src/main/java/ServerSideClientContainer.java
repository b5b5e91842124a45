import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

class ServerSideClientContainer {

    /**
     * Reentrant so methods already holding it can call is_client_in and get_client, which lock
     * again, without deadlocking.
     */
    private final ReentrantLock lock;
    /**
     * Keyed by address.toString(), so two Address objects with equal strings count as the same
     * client.
     */
    private final Map<String, ServerSideClient> addr_container;

    private final GameServer server;

    ServerSideClientContainer(GameServer server) {
        this.lock = new ReentrantLock();
        this.addr_container = new HashMap<>();
        this.server = server;
    }

    /*
        Main functions
     */

    public Boolean is_client_in(Address address) {
        Boolean ret = null;
        lock.lock();
        try {
            ret = addr_container.containsKey(address.toString());
        }
        finally { lock.unlock(); }
        return ret;
    }

    /**
     * Scans every client; a null name matches a client whose name is null.
     */
    public Boolean is_name_used(String name) {
        this.lock.lock();
        Boolean ret = null;
        try {
            ret = false;
            for (Map.Entry<String, ServerSideClient> entry : this.addr_container.entrySet()) {
                String client_name = entry.getValue().get_name();
                if(Objects.equals(name, client_name)) {
                    ret = true;
                    break;
                }
            }
        } finally {
            this.lock.unlock();
            // Any failure during the lookup is swallowed and the current result returned
            return ret;
        }
    }

    public void add_client(ServerSideClient client) throws Exception {
        lock.lock();
        boolean throw_exception = false;
        try {
            // If the address is already registered error otherwise add client to container
            if(is_client_in(client.get_address())) throw_exception = true;
            else addr_container.put(client.get_address().toString(), client);
        }
        finally {
            lock.unlock();
            // Thrown only after unlocking, so the caller never sees the error while the lock is
            // still held.
            if(throw_exception) throw new Exception("Address already taken !");
        }
    }

    public void remove_client(ServerSideClient client) throws Exception {
        lock.lock();
        boolean throw_exception = false;
        try {
            // If the address is registered remove the client otherwise error
            if(is_client_in(client.get_address())) addr_container.remove(client.get_address().toString());
            else throw_exception = true;
        }
        finally {
            lock.unlock();
            if(throw_exception) throw new Exception("Address does not exist !");
        }
    }

    /**
     * The app server connection is closed before the client is removed, all under the lock; if
     * that close throws, the client stays registered.
     */
    public void close_connection(Address address) throws Exception {
        lock.lock();
        boolean throw_exception = false;
        try {
            // If the address is registered close and remove the client otherwise error
            if(is_client_in(address)) {
                // Closing connection
                this.server.get_app_server().close_connection(address.toString());

                // Removing from memory
                ServerSideClient client = get_client(address);
                remove_client(client);
            }
            else { throw_exception = true; }
        }
        finally {
            lock.unlock();
            if(throw_exception) throw new Exception("Address does not exist !");
        }

    }

    /*
        For simplicity, it is assumed that verification on exact address presence have previously
        been checked using <code>is_client_in</code>

        @arg {Address} the address of wanted client
     */
    public ServerSideClient get_client(Address address) {
        // Returns null when the address is not registered.
        lock.lock();
        try { return this.addr_container.get(address.toString()); }
        finally { lock.unlock(); }
    }
}
