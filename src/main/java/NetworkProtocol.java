/*
 * Builds outgoing Message objects and checks incoming decoded maps. Builders set a message type
 * and chain payload entries. Parsers read the numeric "message_intention" field, which must be a
 * Double, and answer with a Response whose code is -1 when a needed key is missing, 0 when the
 * intention is some other message type, and 1 with the extracted fields as payload when it
 * matches. The typed parsers cast without checking the type, so parse_valid_message is the check
 * to run first.
 */
import java.util.Map;

public class NetworkProtocol {


    // generators
    public static Message build_error_msg(String error_msg) {
        return new Message(MessageType.ERROR)
                    .push_payload("message", error_msg);
    }

    public static Message build_frame_dump_msg(Map<String, Object> dump) {
        return new Message(MessageType.NEW_FRAME)
                    .push_payload("frame_dump", dump);
    }

    public static Message build_new_game_accepted(int port) {
        // The port goes out as its decimal string, so 5000 becomes "5000".
        return new Message(MasterMessageType.NEW_GAME_ACCEPTED)
                    .push_payload("port", String.valueOf(port));
    }

    public static Message build_is_alive_msg() {
        return new Message(MessageType.IS_ALIVE);
    }

    public static Message build_alive_msg() {
        return new Message(MessageType.ALIVE);
    }

    // parsers
    public static boolean parse_valid_message(Map<String, Object> dict) {
        if(!dict.containsKey("message_intention")) return false;
        // A present but non-Double value, such as a string, makes the message invalid.
        if(!(dict.get("message_intention") instanceof Double)) return false;

        return true;
    }

    public static int parse_intention(Map<String, Object> dict) {
        // intValue truncates toward zero, so 2.0 and 2.9 both give 2.
        return ((Double) dict.get("message_intention")).intValue();
    }

    public static Response parse_new_player(Map<String, Object> dict) {
        if(!dict.containsKey("message_intention")) return new Response(-1);
        if(((Double) dict.get("message_intention")).intValue() != MessageType.NEW_PLAYER) return new Response(0);
        if(!dict.containsKey("player_name")) return new Response(-1);
        return new Response(1).push_payload("player_name", dict.get("player_name"));
    }

    public static Response parse_input_controller(Map<String, Object> dict) {
        if(!dict.containsKey("message_intention")) return new Response(-1);
        if(((Double) dict.get("message_intention")).intValue() != MessageType.INPUT_CONTROLLER) return new Response(0);
        // Only both fields missing is rejected; with one present, the other goes into the payload
        // as null.
        if(!dict.containsKey("input_x") && !dict.containsKey("input_y")) return new Response(-1);
        return new Response(1)
                    .push_payload("input_x", dict.get("input_x"))
                    .push_payload("input_y", dict.get("input_y"));
    }

    public static Response parse_new_game_request(Map<String, Object> dict) {
        if(!dict.containsKey("message_intention")) return new Response(-1);
        if(((Double) dict.get("message_intention")).intValue() != MasterMessageType.NEW_GAME_REQUEST) return new Response(0);
        if(!dict.containsKey("seed")) return new Response(-1);
        return new Response(1).push_payload("seed", dict.get("seed"));
    }

    public static Response parse_remove_game(Map<String, Object> dict) {
        if(!dict.containsKey("message_intention")) return new Response(-1);
        if(((Double) dict.get("message_intention")).intValue() != MasterMessageType.REMOVE_GAME) return new Response(0);
        if(!dict.containsKey("port")) return new Response(-1);
        return new Response(1).push_payload("port", dict.get("port"));
    }

}
