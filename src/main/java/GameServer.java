import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.util.Pair;

/**
 * GameServer runs a single Game and serves its clients.
 *
 */
public class GameServer extends Thread {

    private final AppWebSocketServer web_socket_server;

    /** Frames per second */
    private final double fps = 60;

    /** Milliseconds between frames. */
    private final long time_between_frames = (long) (1000 * (1 / fps));

    /** One simulation of the game. */
    private final Game game;

    /** All clients that are currently connected. */
    private final ServerSideClientContainer client_container;

    /** Container of dumps of the game state and waits for consumers. */
    private final SnapShot snapshot_broadcaster;

    /** Logic to accept connections from clients. */
    private final OpenRoutine open_routine;

    /** Flag to indicate if the server should be running */
    private boolean is_running = true;

    /** True if the game uses synchronous simulation. */
    private final boolean is_synchronized;

    /** Sync mechanism to make all clients act at the same time (tick). */
    private final Synchronizer synchronizer = new Synchronizer();


    /**
     * Synchronizer purpose is to send dumps to all clients at the same time with equal delta_time.
     */
    class Synchronizer {
        /**
         *  A single synchronization queue per client waiting for a message.
         *  When all synchronization queues have a value in them, all clients are able to respond.
         */
        private final ConcurrentHashMap<String, BlockingQueue<Boolean>> synchronization_queues;

        /** Release queue to keep the server running when there is no clients. */
        private final BlockingQueue<Boolean> release_queue;

        public Synchronizer() {
            synchronization_queues = new ConcurrentHashMap<>();
            // Capacity 1, so only one pending wake-up token is ever held; further offers are
            // dropped.
            release_queue = new LinkedBlockingQueue<>(1);
        }

        /**
         * Join a new address to be watched by the synchronizer.
         * Threads will wait for new address in the beginning of the queue to prevent unsynchronized ticks.
         * @param address of client that is being controlled.
         */
        public void join(String address) {
            // Capacity 1: replies beyond the first before the next await are dropped, so a client
            // counts at most once per tick. A repeated join for the same address replaces its
            // queue and any pending reply.
            synchronization_queues.put(address, new LinkedBlockingQueue<>(1));

            // The first client after an empty map wakes an await blocked on release_queue. If no
            // await is blocked, the token stays and the next await on an empty map returns at
            // once.
            if (synchronization_queues.size() == 1) {
                release_queue.offer(true);
            }
        }

        /**
         * Leave the address that is being watched.
         * @param address of client that is being controlled.
         * @throws Exception address does not exist in synchronizer.
         */
        public void leave(String address) throws Exception {
            // Sender and receiver can both call leave for one client; the second call throws here.
            if (!this.synchronization_queues.containsKey(address))
                throw new Exception("SYNCHRONIZER: address to leave not registered yet.");
            this.synchronization_queues.remove(address);
        }

        /**
         * Offer a reply from address.
         * For the synchronizer to release the awaiting thread, a reply is needed.
         * @param address of the client that is being controlled.
         */
        public void offer(String address) {
            // The address must currently be joined; after leave, get returns null and offer throws
            // NullPointerException.
            BlockingQueue<Boolean> queue = synchronization_queues.get(address);
            queue.offer(true);
        }

        /**
         * Locks the current thread until all clients has replied to have processed messages in a "tick".
         * @throws InterruptedException when current thread is interrupted.
         */
        public void await() throws InterruptedException {
            // When finishes the loop of synchronization queue, then it means all values are synchronized.
            if (synchronization_queues.size() == 0)
                release_queue.take();
            // After an empty-map wake-up, the loop waits on whatever clients are joined by then.
            // ConcurrentHashMap iteration is weakly consistent, so a client joining mid-await may
            // or may not be waited on this tick.
            for (Map.Entry<String, BlockingQueue<Boolean>> entry : synchronization_queues.entrySet()) {
                BlockingQueue<Boolean> queue = entry.getValue();
                String address = entry.getKey();

                // If the address was removed by a `leave` call, then just quit.
                while (synchronization_queues.containsKey(address)) {
                    // The bounded poll lets the loop recheck membership, so a client that leaves
                    // stops blocking the tick within about 250 ms.
                    Boolean val = queue.poll(250, TimeUnit.MILLISECONDS);
                    if (val != null)
                        break;
                }
            }
        }
    }

    /**
     * Sends messages to a given client given their address.
     * (currently all messages sent are frame dumps)
     */
    class ClientMessageSender implements Runnable {
        private final ServerSideClient client;

        private final String address;

        private boolean is_running;

        ClientMessageSender(ServerSideClient client) {
            this.client = client;
            // This string is the key used in the snapshot broadcaster, the synchronizer, the
            // client container and the web socket server.
            this.address = client.get_address().toString();
            this.is_running = true;
        }

        /**
         * Generates the JanelaMinimal frame dump that will be sent.
         * @param snapshot that was consumed.
         * @return a frame dump message as a JSON string.
         */
        private String generate_frame_dump(Map<String, Object> snapshot) {
            Map<String, Object> frame_dump = new HashMap<>();

            frame_dump.put("borders", snapshot.get("borders"));
            frame_dump.put("world_size", snapshot.get("world_size"));

            ArrayList<Map<String, Object>> rectangles = new ArrayList<>();
            frame_dump.put("rectangles", rectangles);

            // Retrieve player
            Map<String, Object> players = (Map<String, Object>)snapshot.get("player_container");
            String name = client.get_name();
            // Before this client's NEW_PLAYER is handled it has no player, so main_coordinates and
            // scope are left out of the dump.
            if (players.containsKey(name)) {
                Map<String, Object> player = (Map<String, Object>)players.get(name);
                frame_dump.put("main_coordinates", new Double[]{
                        (Double)player.get("pos_x"),
                        (Double)player.get("pos_y")
                });
                frame_dump.put("scope", player.get("scope"));
            }

            for (Map.Entry<String,Object> entry : players.entrySet()) {
                String buffer_name = entry.getKey();
                Map<String, Object> player = (Map<String, Object>)entry.getValue();
                // Each player must have at least one cell; the rectangle size comes from the first
                // cell only.
                ArrayList<Object> cells = (ArrayList<Object>)player.get("cells");

                // LinkedHashMap keeps the key order in the JSON output.
                Map<String, Object> buffer = new LinkedHashMap<>();
                buffer.put("name", buffer_name);
                buffer.put("size", ((Map<String, Object>)cells.get(0)).get("size"));
                buffer.put("pos_x", player.get("pos_x"));
                buffer.put("pos_y", player.get("pos_y"));
                buffer.put("color", player.get("color"));
                rectangles.add(buffer);
            }

            // Pallets are nested two levels: pallet_container.pallets is a list of sub-containers,
            // each with its own "pallets" list.
            Map<String, Object> pallets_snapshot = (Map<String, Object>)snapshot.get("pallet_container");
            ArrayList<Map<String, Object>> pallets = (ArrayList<Map<String, Object>>)pallets_snapshot.get("pallets");
            frame_dump.put("n_pallets", pallets_snapshot.get("n_remaining_pallets"));
            for (Map<String, Object> sub_pallets_container : pallets) {
                ArrayList<Map<String, Object>> sub_pallets = (ArrayList<Map<String, Object>>)sub_pallets_container.get("pallets");
                for (Map<String, Object> pallet : sub_pallets) {
                    Map<String, Object> buffer = new LinkedHashMap<>();
                    buffer.put("size", pallet.get("size"));
                    buffer.put("pos_x", pallet.get("pos_x"));
                    buffer.put("pos_y", pallet.get("pos_y"));
                    buffer.put("color", pallet.get("color"));
                    rectangles.add(buffer);
                }
            }

            // Thrown cells are a flat list, unlike pallets.
            ArrayList<Map<String, Object>> thrown_cells = (ArrayList<Map<String, Object>>)snapshot.get("thrown_cell_container");
            for (Map<String, Object> thrown_cell : thrown_cells) {
                Map<String, Object> buffer = new LinkedHashMap<>();
                buffer.put("size", thrown_cell.get("size"));
                buffer.put("pos_x", thrown_cell.get("pos_x"));
                buffer.put("pos_y", thrown_cell.get("pos_y"));
                buffer.put("color", thrown_cell.get("color"));
                rectangles.add(buffer);
            }

            return NetworkProtocol.build_frame_dump_msg(frame_dump).to_json();
        }

        public void kill() {
            this.is_running = false;
        }

        @Override
        public void run() {
            // Any exception other than an interrupt goes through error, which also clears
            // is_running, so the loop ends either way.
            while (is_running) {
                try {
                    // this wait might throw interrupted exception...
                    Object snapshot = snapshot_broadcaster.consumer_wait(client.get_address().toString());
                    final Map<String, Object> map_snapshot = (Map<String, Object>)snapshot;

                    String frame_dump = generate_frame_dump(map_snapshot);

                    // Throws if the client is gone; the generic catch below turns that into error.
                    web_socket_server.send(this.address, frame_dump);

                } catch (InterruptedException e) {
                    // Server is dying.
                    is_running = false;

                } catch (Exception disconnected) {
                    // Client disconnected.
                    error("Client disconnected");
                }
            }

            System.out.println("Message sender dies.");
        }

        /**
         * Order matters: the broadcaster stops waiting on this address and the synchronizer stops
         * blocking ticks on it before the player and client are removed. The receiver runs the
         * same steps, so on the second call the first exception skips the rest.
         */
        private void error(String reason) {
            try {
                snapshot_broadcaster.remove_consumer(address);
                synchronizer.leave(address);
                ServerSideClient client = client_container.get_client(Address.fromString(address));
                game.remove_player(client.get_name());
                client_container.remove_client(client);

                System.err.println(String.format("ERROR_CLIENT: %s", reason));

            } catch (Exception e) {
                System.err.println(String.format("SNDR %s", e));

            } finally {
                // Runs even when cleanup threw, so the sender always stops after an error.
                is_running = false;
            }
        }

    }

    /**
     * Receives messages from clients and process them.
     * (currently MessageType.NEW_PLAYER, MessageType.INPUT_CONTROLLER)
     */
    class ClientMessageReceiver implements Runnable {
        private final ServerSideClient client;

        private final String address;

        private final Gson gson;

        private boolean is_running;

        private final boolean is_synchronized;

        ClientMessageReceiver(ServerSideClient client, boolean is_synchronized) {
            this.client = client;
            this.address = client.get_address().toString();
            this.gson = new Gson();
            this.is_running = true;

            this.is_synchronized = is_synchronized;
        }

        @Override
        public void run() {
            while (is_running) {
                try {
                    // For now, all messages are 'String (JSON) messages'.
                    String message = web_socket_server.receive(this.address, true);

                    // error clears is_running, so continue ends the loop.
                    if (message == null) {
                        error("Client timed out.");
                        continue;
                    }

                    // Gson parses untyped JSON numbers as Double, hence the Double casts further
                    // down.
                    Map<String, Object> parsed_message = gson.fromJson(message, Map.class);

                    if (NetworkProtocol.parse_valid_message(parsed_message) == false) {
                        error("Invalid message - bad protocol");
                        continue;
                    }

                    int message_intention = NetworkProtocol.parse_intention(parsed_message);

                    // Other intentions are ignored without an error.
                    if (message_intention == MessageType.NEW_PLAYER) {
                        new_player(parsed_message);

                    } else if (message_intention == MessageType.INPUT_CONTROLLER) {
                        input_controller(parsed_message);
                    }
                } catch (InterruptedException e) {
                    is_running = false;
                } catch (Exception e) {
                    error("Client disconnected");
                }
            }

            System.out.println("Message receiver dies.");
        }

        public void kill() {
            this.is_running = false;
        }

        public void new_player(Map<String, Object> parsed_message) {
            Response rsp_new_player = NetworkProtocol.parse_new_player(parsed_message);

            if (rsp_new_player.get_code() == -1) {
                error("New player - bad protocol");

            } else {
                String name = (String)rsp_new_player.get_payload("player_name");

                ServerSideClient client = client_container.get_client(Address.fromString(address));
                client.set_name(name);

                game.add_player(name, 1, 1.5, 1.5);
            }
        }

        public void input_controller(Map<String, Object> parsed_message) {
            Response rsp_input_controller = NetworkProtocol.parse_input_controller(parsed_message);

            if (rsp_input_controller.get_code() == -1) {
                error("Input controller - bad protocol");

            } else {
                double input_x = (Double)rsp_input_controller.get_payload("input_x");
                double input_y = (Double)rsp_input_controller.get_payload("input_y");

                ServerSideClient client = client_container.get_client(Address.fromString(address));
                game.set_input(client.get_name(), input_x, input_y);

                // Only in synchronized mode does an input count as this client's reply for the
                // tick; the simulation advances only after every joined client has sent one.
                if (is_synchronized) {
                    synchronizer.offer(address);
                }
            }
        }

        /**
         * Same teardown as the sender's error; whichever runs second fails at leave and only logs.
         */
        private void error(String reason) {
            try {
                snapshot_broadcaster.remove_consumer(address);
                synchronizer.leave(address);

                ServerSideClient client = client_container.get_client(Address.fromString(address));

                game.remove_player(client.get_name());
                client_container.remove_client(client);

                System.err.println(String.format("ERROR_CLIENT: %s", reason));
            }
            catch(Exception e) {
                System.err.println(String.format("RCV %s", e));
            }
            finally {
                is_running = false;
            }
        }
    }

    /**
     * Constantly update and broadcast dumps according
     * to the Game.
     */
    class Simulator implements Runnable {

        /** Semaphore to hold the thread until it receives a `non-paused` signal */
        private final Semaphore semaphore;

        /** Tells if the simulation is running.*/
        private final AtomicBoolean is_running;

        /** Tells the simulator to keep working indefinitely. */
        private final AtomicBoolean is_working;

        /** Clock to measure time spent in a cycle. */
        private final DeltaMeasurer delta_measurer;

        /** Tells if the simulation should be synchronized with clients ticks.*/
        private final boolean is_synchronized;

        /**
         * Measure the time delta of a simulation scope.
         * Smooth the delta time with a factor.
         * Returned times are in milliseconds.
         */
        class DeltaMeasurer {
            /** Keep coefficient of what it is kept in smoothing the delta. */
            private final double remember_factor;

            /** Temporary start time. */
            private double last_time;

            /** Last asynchronous_simulation delta of time (smoothed). */
            private double last_delta;


            DeltaMeasurer(double remember_factor) {
                this.remember_factor = remember_factor;
                this.last_time = 0;
                this.last_delta = 0;
            }

            /**
             * Start taking note of time.
             */
            public void start() {
                this.last_time = System.nanoTime();
            }

            /**
             * Stops the timer and makes the calculations of delta smoothing.
             * @return the delta of time taken between `start` and `end`.
             */
            public long end() {
                double now = System.nanoTime();
                double delta = now - this.last_time;
                // Exponential smoothing. With factor 0.5, last 10 ms and a new 20 ms, the result
                // is 15 ms. With factor 0 it is the raw delta.
                double smooth_delta = (last_delta * remember_factor) + (delta * (1.0 - remember_factor));
                this.last_delta = smooth_delta;

                // Nanoseconds to milliseconds, truncated: 16.9e6 ns gives 16.
                return (long) (smooth_delta / 1e6);
            }
        }

        Simulator(boolean is_synchronized) {
            // Starts with no permits; run releases the first one itself.
            this.semaphore = new Semaphore(0);
            this.is_running = new AtomicBoolean(false);
            this.is_working = new AtomicBoolean(true);
            // Factor 0 turns smoothing off, so end returns the last cycle's raw time.
            this.delta_measurer = new DeltaMeasurer(0.0);

            this.is_synchronized = is_synchronized;
        }

        /**
         * Resumes a 'paused' simulation.
         * This method ensures that loops will only not wait (if needed) anymore.
         */
        public void resume_simulation() {
            // Releases only when going from paused to running, so permits do not pile up and later
            // pauses still block in run.
            boolean previous = is_running.get();
            this.is_running.set(true);

            // If the thread was 'paused' before, then it is waiting in a semaphore.
            if (previous == false) {
                this.semaphore.release();
            }
        }

        /**
         * 'Pauses' the simulation (in the next iteration).
         * Current iteration can still happen before 'acquiring' the simulation again.
         */
        public void pause_simulation() {
            this.is_running.set(false);
        }

        @Override
        public void run() {
            this.is_working.set(true);
            this.is_running.set(true);
            // The permit lets the first acquire pass at once, so the simulation starts unpaused.
            this.semaphore.release();

            // Wait for a resume signal. If interrupted, stop working.
            while (this.is_working.get()) {
                try {
                    // After a simulation loop exits on pause, the thread blocks here until
                    // resume_simulation releases a permit.
                    this.semaphore.acquire();
                } catch (InterruptedException e) {
                    // Thread was interrupted (probably killing)
                    this.is_working.set(false);
                    continue;
                }

                if (this.is_synchronized) {
                    synchronous_simulation();
                } else {
                    asynchronous_simulation();
                }

            }
        }

        /**
         * Shuts the thread down - definitively.
         */
        public void kill() {
            this.is_working.set(false);
            this.is_running.set(false);
        }

        private void synchronous_simulation() {
            while (this.is_running.get()) {
                try {
                    // Blocks until every joined client has replied, or, with none joined, until a
                    // client joins.
                    synchronizer.await();

                    // Fixed step per tick regardless of wall time, so every client sees the same
                    // delta between dumps.
                    game.update(0.15,60*100);
                    Map<String, Object> dump = game.get_dump(true);
                    snapshot_broadcaster.push_resource(dump, false);

                } catch (InterruptedException e) {
                    // Kill called
                    this.is_running.set(false);
                    this.is_working.set(false);

                } catch (Exception e) {
                    // Other failures are logged and the next tick is tried.
                    e.printStackTrace();
                }
            }

        }

        private void asynchronous_simulation() {
            while (this.is_running.get()) {
                try {
                    // Get current time
                    delta_measurer.start();

                    // Update game and broadcast dump
                    game.update(0.05,1000);
                    Map<String, Object> dump = game.get_dump(true);

                    long delta_millis = delta_measurer.end();
                    System.out.println(delta_millis);

                    snapshot_broadcaster.push_resource(dump, false);

                    // Sleeps the rest of the frame budget: 16 ms minus 5 ms of work gives 11 ms.
                    // If work takes longer than 16 ms, max keeps the argument non-negative;
                    // Thread.sleep rejects negative values.
                    Thread.sleep(Math.max(0, time_between_frames - delta_millis));

                } catch (InterruptedException e) {
                    // Kill called
                    this.is_running.set(false);
                    this.is_working.set(false);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /** List with pair of senders for all clients that connected to this server. */
    private final ArrayList<Pair<Thread, ClientMessageSender>> senders;

    /** List with pair of receivers for all clients that connected to this server. */
    private final ArrayList<Pair<Thread, ClientMessageReceiver>> receivers;

    /** Handle simulation of game. */
    private final Simulator simulator;

    /** Thread of simulation. */
    private final Thread simulator_thread;

    GameServer(String host, int port, boolean is_synchronized, int seed) {
        senders = new ArrayList<>();
        receivers = new ArrayList<>();

        this.is_synchronized = is_synchronized;

        // Must exist before the web socket server, which is built with it.
        open_routine = new OpenRoutine();
        // Create a new web socket for client connections.
        web_socket_server = new AppWebSocketServer(host, port, open_routine);

        // Make a new game.
        game = new Game(seed);
        // Seeds the game with 100 pallets named "0" to "99".
        for (int i = 0; i < 100; i++) {
            game.add_pallet(String.format("%d", i), 0.005);
        }

        // Containers to hold information of all clients
        client_container = new ServerSideClientContainer(this);
        // Shares the state of a game.
        snapshot_broadcaster = new SnapShot();

        // Create Simulator thread
        simulator = new Simulator(is_synchronized);
        // Created here but only started in start.
        simulator_thread = new Thread(simulator);
    }

    public AppWebSocketServer get_app_server() {
        return this.web_socket_server;
    }

    /**
     * Simulator first, then the socket server, then this thread accepting connections; the
     * simulator is ready before any client can join.
     */
    @Override
    public void start() {
        // Start simulation thread.
        this.simulator_thread.setDaemon(true);
        this.simulator_thread.start();

        // Start the server.
        this.web_socket_server.start();

        // Start this thread (the connection acceptor).
        super.start();
    }

    public void kill() {
        // Flags are set before the interrupts, so threads woken from blocking calls see them and
        // leave their loops.
        this.is_running = false;

        // Wakes run if it is blocked in wait_connection.
        this.interrupt();
        this.simulator.kill();
        // Interrupts await or sleep inside the simulation loops.
        this.simulator_thread.interrupt();

        for (Pair<Thread, ClientMessageReceiver> pair : this.receivers) {
            ClientMessageReceiver receiver = pair.getValue();
            receiver.kill();

            Thread thread = pair.getKey();
            thread.interrupt();
        }

        for (Pair<Thread, ClientMessageSender> pair : this.senders) {
            ClientMessageSender sender = pair.getValue();
            sender.kill();

            Thread thread = pair.getKey();
            thread.interrupt();
        }

        try {
            this.web_socket_server.stop();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (InterruptedException e) {
            // not handled.
        }
    }



    @Override
    public void run() {
        // Ends when kill clears is_running or the thread is interrupted.
        while (this.is_running) {
            try {
                Address address = this.open_routine.wait_connection();

                ServerSideClient client = new ServerSideClient(address);
                // The client is registered with the container, the broadcaster and the
                // synchronizer before its threads start, so the sender's consumer_wait and the
                // receiver's offer find the address. From the next tick, await also waits on this
                // client.
                client_container.add_client(client);
                snapshot_broadcaster.join_consumer(address.toString());
                synchronizer.join(address.toString());

                // Create the ClientMessageReceiver of given address.
                ClientMessageReceiver receiver = new ClientMessageReceiver(client, this.is_synchronized);
                Thread t_receiver = new Thread(receiver);
                this.receivers.add(new Pair<>(t_receiver, receiver));

                // Create the ClientMessageSender of given address.
                ClientMessageSender sender = new ClientMessageSender(client);
                Thread t_sender = new Thread(sender);
                this.senders.add(new Pair<>(t_sender, sender));

                // Daemon, so per-client threads never keep the JVM alive.
                t_receiver.setDaemon(true);
                t_sender.setDaemon(true);

                t_receiver.start();
                t_sender.start();
            } catch (InterruptedException e) {
                this.is_running = false;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Startup server and keep it running.
     * @param args none.
     */
    public static void main(String[] args) {
        // Standalone server: asynchronous simulation with seed 0.
        GameServer server = new GameServer("localhost", 9000, false, 0);
        server.start();
    }
}
