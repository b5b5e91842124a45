/*
 * Runs a WebSocket server that identifies each client by its "host:port" remote address, so
 * callers can reach individual connections with plain strings. onOpen stores the connection in
 * address_connected, registers the address with messenger and then runs on_open_routine. onMessage
 * hands each incoming text to messenger under the sender's address, and onClose drops the address
 * from both. Outgoing text goes through send, which writes straight to the stored socket. Incoming
 * text is read back through receive, which pulls from messenger, optionally bounded by
 * rcv_timeout.
 */
import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class AppWebSocketServer extends WebSocketServer {
    private final Messenger messenger = new Messenger(0);
    /**
     * Entries exist from onOpen until onClose; send and close_connection throw for any address
     * outside that window.
     */
    private final ConcurrentMap<String, WebSocket> address_connected;
    private final String host;
    private final int port;
    /**
     * 1000*60*5 = 300000, five minutes in milliseconds; used only by receive when timed_out is
     * true.
     */
    private final static int rcv_timeout = 1000*60*5; // Socket timeout in milli second 
    // Called with the client address when a connection opens
    private final OnOpenRoutine on_open_routine;

    AppWebSocketServer(String host, int port, OnOpenRoutine on_open_routine)
    {
        super( new InetSocketAddress( host, port ) );
        address_connected = new ConcurrentHashMap<String, WebSocket>();
        this.host= host;
        this.port = port;
        System.out.println(String.format("New websocket server on port %d", this.port));
        this.on_open_routine = on_open_routine;
        // Disables Nagle's algorithm, so small messages go out at once instead of being batched.
        this.setTcpNoDelay(true);
    }

    public String get_host() {
        return this.host;
    }
    
    public int get_port() {
        return this.port;
    }

    static private String address_from_conn(WebSocket conn)
    {
        InetSocketAddress address = conn.getRemoteSocketAddress();
        return String.format("%s:%d", address.getHostString(), address.getPort());
    }
    
    public void send(String address, String message) throws Exception {
        if(!address_connected.containsKey(address))
        {
            throw new Exception("Client address does not exist.");
        }

        WebSocket conn = address_connected.get(address);
        conn.send(message);
    }
    
    public String receive(String address, boolean timed_out) throws Exception {
        if(!timed_out)
        {
            return (String)messenger.receive(address);
        }

        return (String)messenger.receive(address, rcv_timeout);
    }
    
    public void close_connection(String address) throws Exception{
        if(!address_connected.containsKey(address))
        {
            throw new Exception("Client address does not exist.");
        }
        
        WebSocket conn = address_connected.get(address);
        conn.close();
    }

    @Override
    public void onOpen( WebSocket conn, ClientHandshake handshake )
    {
        String address = AppWebSocketServer.address_from_conn(conn);
        System.out.println("Client connected");
        // Stored before join and the routine, so on_open_routine can already call send for this
        // address; if join or the routine throws, the error is only printed and the entry stays.
        address_connected.put(address, conn);
        try {
            messenger.join(address);
            on_open_routine.routine(address);
        } catch (Exception e) {
            System.err.println(e.toString());
        }
    }
    
    @Override
    public void onClose( WebSocket conn, int code, String reason, boolean remote )
    {
        String address = AppWebSocketServer.address_from_conn(conn);
        try {
            // messenger.remove runs first, so if it throws, the map entry is not removed either.
            messenger.remove(address);
            address_connected.remove(address);
        } catch (Exception e) {
            System.err.println(String.format("SRVR: %s", e));
        }
    }

    @Override
    public void onMessage( WebSocket conn, String message )
    {
        String address = AppWebSocketServer.address_from_conn(conn);
        try {
            messenger.send(address,message, false);
        } catch (Exception e) {
            System.err.println(e.toString());
        }
    }

    @Override
    public void onError( WebSocket conn, Exception ex )
    {
        System.err.println("an error occurred on connection " + (conn == null ? "none" : conn.getRemoteSocketAddress())  + ":" + ex);
    }

    @Override
    public void onStart()
    {
        System.out.println("Server started successfully");
    }
}
