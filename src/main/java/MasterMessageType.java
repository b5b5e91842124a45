/**
 * Intention codes for pool-level messages; the values 1 to 3 also occur in MessageType.
 */
class MasterMessageType {

    // Requests a new game -> NEW_GAME_ACCEPTED
    public static final int NEW_GAME_REQUEST = 1;

    // Request a master to kill a specific game given the port
    public static final int REMOVE_GAME = 2;

    // Accepted the new game and responses the server port.
    public static final int NEW_GAME_ACCEPTED = 3;
}
