 /**
  * Relation between message 'types' and a unique interger ID.
  */

class MessageType {

    /** Any received invalid message is sent with an ERROR message. Not a MUST. */
    public static final int ERROR = -1;

    /** Reply from server when Keep-alive PING. WIP: The aliveness is also tracked with application messages.*/
    public static final int IS_ALIVE = 0;

    /** Reply from client when Keep-alive PING. WIP: The aliveness is also tracked with application messages. */
    public static final int ALIVE = 1;

    /** Message sent from client/server. (DEPRECATED)*/
    public static final int GUI_REFRESH = 2;

    /**
     * Message sent from client (client_entry_handler). State of controls of the client is sent.
     */
    public static final int INPUT_CONTROLLER = 3;

    /** Message sent from client with a new player.*/
    public static final int NEW_PLAYER = 4;

    // Server -> Client messages - NEW_FRAME to be displayed.
    public static final int NEW_FRAME = 5;
}
