/*
 * Runs a welcome socket that master connections reach, and gives each master a daemon receiver
 * thread that reads its JSON requests. A new-game request starts a synchronized GameServer on a
 * random free port above the pool's own port and replies with that port. It also records a binding
 * of port to master address in bindings. A remove request kills the game on the given port. When a
 * master's receiver fails, every game bound to that master's address is removed and the receiver
 * stops. The servers map and the bindings list are shared by all receiver threads.
 */
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import javafx.util.Pair;

public class GameServerPool extends Thread {

    /**
     * Running games keyed by their port; after construction it is read and written only inside the
     * synchronized add_game and remove_game.
     */
    private final Map<Integer, GameServer> servers;

    /**
     * Pairs of game port and address of the master that asked for it, so a failing master's games
     * can be found and removed.
     */
    private final List<Pair<Integer, String>> bindings;

    private final AppWebSocketServer welcome_server;

    private final String host;

    private final int port;

    private final OpenRoutine open_routine;

    /**
     * Width of the port range for games: ports are drawn from port+1 up to port+max_games
     * inclusive.
     */
    private final int max_games = 2048;

    public GameServerPool(String host, int port) {
        servers = new HashMap<>();
        // Copy-on-write so that error can iterate the list while remove_game deletes entries with
        // removeIf, and receiver threads can add to it without a lock.
        bindings = new CopyOnWriteArrayList<>();

        this.host = host;
        this.port = port;

        open_routine = new OpenRoutine();
        welcome_server = new AppWebSocketServer(this.host, this.port, open_routine);
    }

    class ClientMessageReceiver implements Runnable {
        private final String address;

        private final Gson gson;

        private boolean is_running;

        ClientMessageReceiver(Address address) {
            this.address = address.toString();
            this.gson = new Gson();
            this.is_running = true;
        }

        @Override
        public void run() {
            while (is_running) {
                try {
                    // For now, all messages are 'String (JSON) messages'.
                    String message = welcome_server.receive(this.address, false);

                    if (message == null)
                        error("Client timed out.");

                    Map<String, Object> parsed_message = gson.fromJson(message, Map.class);

                    if (NetworkProtocol.parse_valid_message(parsed_message) == false) {
                        error("Invalid message - bad protocol");
                        continue;
                    }

                    int message_intention = NetworkProtocol.parse_intention(parsed_message);

                    if (message_intention == MasterMessageType.NEW_GAME_REQUEST) {
                        new_game_request(parsed_message);

                    } else if (message_intention == MasterMessageType.REMOVE_GAME) {
                        remove_game(parsed_message);
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    error("Client disconnected");
                }
            }

            System.out.println("GameServerPool: Message receiver dies.");
        }

        public void new_game_request(Map<String, Object> parsed_message) {
            Response rsp_new_game_request = NetworkProtocol.parse_new_game_request(parsed_message);

            if (rsp_new_game_request.get_code() == -1) {
                error("New game request - bad protocol");

            } else {
                // Gson parses numbers in an untyped Map as Double, so the seed arrives as a Double
                // and is truncated to int.
                int seed = ((Double)rsp_new_game_request.get_payload("seed")).intValue();

                int port = add_game(seed);
                String rsp_to_send = NetworkProtocol.build_new_game_accepted(port).to_json();
                // The binding is stored before the reply is sent, so if sending fails, error finds
                // this new game and removes it.
                bindings.add(new Pair<>(port, address));

                try {
                    welcome_server.send(this.address, rsp_to_send);

                } catch (Exception disconnected) {
                    error("Client disconnected");
                }
            }
        }

        public void remove_game(Map<String, Object> parsed_message) {
            System.out.println("REMOVE GAME REMOVE GAME REMOVE GAME");

            Response rsp_remove_game = NetworkProtocol.parse_remove_game(parsed_message);

            if (rsp_remove_game.get_code() == -1) {
                error("Remove game - bad protocol");

            } else {
                // The port also comes back from Gson as a Double and is truncated to int.
                int port = ((Double)rsp_remove_game.get_payload("port")).intValue();
                // The qualified call reaches the pool's synchronized remove_game instead of
                // recursing into this method of the same name.
                GameServerPool.this.remove_game(port);
            }
        }

        /**
         * Removes every game bound to this master's address and then stops the receive loop; a
         * failure during cleanup is only logged, and the finally block still stops the loop.
         */
        private void error(String reason) {
            try {
                System.err.println(String.format("ERROR_CLIENT: %s", reason));
                System.err.println("Kill and remove all bounded games.");
                int n_games_removed = 0;
                for (Pair<Integer, String> binding : bindings) {
                    if (binding.getValue().equals(address)) {
                        GameServerPool.this.remove_game(binding.getKey());
                        ++n_games_removed;
                    }
                }
                System.err.println(String.format("%d were removed for %s", n_games_removed, address));

            } catch (Exception e) {
                System.err.println(String.format("RCV %s", e));

            } finally {
                is_running = false;
            }
        }
    }

    @Override
    public void start() {
        this.welcome_server.start();
        super.start();
    }

    @Override
    public void run() {

        // No exit condition: an interruption or other failure while waiting for a master is
        // printed and the wait starts again.
        while (true) {
            try {
                Address address = this.open_routine.wait_connection();
                ClientMessageReceiver receiver = new ClientMessageReceiver(address);

                Thread t_receiver = new Thread(receiver);
                t_receiver.setDaemon(true);
                t_receiver.start();

                System.out.println("Master connected.");

            } catch (InterruptedException e) {
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws random ports until one is not in servers, e.g. with port 9000 the range is 9001 to
     * 11048, then starts a daemon GameServer there in synchronous mode. Because the method is
     * synchronized and the port is put in servers before returning, two concurrent requests cannot
     * get the same port.
     */
    private synchronized int add_game(int seed) {
        int random_port;
        do {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            random_port = random.nextInt(this.port+1, this.port + this.max_games + 1);

        } while (servers.containsKey(random_port));


        GameServer game_server = new GameServer(host, random_port, true, seed);

        this.servers.put(random_port, game_server);

        game_server.setDaemon(true);
        game_server.start();

        return random_port;
    }

    /**
     * An unknown port is ignored, so removing the same port twice does nothing the second time;
     * otherwise the game is killed and every binding pointing at that port is dropped.
     */
    private synchronized void remove_game(int port) {
        if (servers.containsKey(port)) {
            System.out.println(String.format("REMOVE GAME PORT %s", port));
            GameServer game_server = servers.remove(port);
            game_server.kill();
            bindings.removeIf(binding -> binding.getKey() == port);
        }
    }

    public static void main(String[] args) {
        GameServerPool server = new GameServerPool("localhost", 9000);
        server.setDaemon(true);
        server.start();
    }
}
