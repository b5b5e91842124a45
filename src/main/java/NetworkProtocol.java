import java.util.Map;

public class NetworkProtocol {


    // generators
    public static Message build_error_msg(String error_msg) {
        return new Message(-1)
                    .push_payload("message", error_msg);
    }

    public static Message build_frame_dump_msg(Map<String, Object> dump) {
        return new Message(5)
                    .push_payload("frame_dump", dump);
    }

    public static Message build_new_game_accepted(int port) {
        return new Message(3)
                    .push_payload("port", String.valueOf(port));
    }

    public static Message build_is_alive_msg() {
        return new Message(0);
    }

    public static Message build_alive_msg() {
        return new Message(1);
    }

    // parsers
    public static boolean parse_valid_message(Map<String, Object> dict) {
        if(!dict.containsKey("message_intention")) return false;
        if(!(dict.get("message_intention") instanceof Double)) return false;

        return true;
    }

    public static int parse_intention(Map<String, Object> dict) {
        return Double.valueOf(((Double) dict.get("message_intention"))).intValue();
    }

    public static Response parse_new_player(Map<String, Object> dict) {
        if(!dict.containsKey("message_intention")) return new Response(-1);
        if(((Double) dict.get("message_intention")).intValue() != 4) return new Response(0);
        if(!dict.containsKey("player_name")) return new Response(-1);
        return new Response(1).push_payload("player_name", dict.get("player_name"));
    }

    public static Response parse_input_controller(Map<String, Object> dict) {
        if(!dict.containsKey("message_intention")) return new Response(-1);
        if(((Double) dict.get("message_intention")).intValue() != 3) return new Response(0);
        if(!dict.containsKey("input_x") && !dict.containsKey("input_y")) return new Response(-1);
        return new Response(1)
                    .push_payload("input_x", dict.get("input_x"))
                    .push_payload("input_y", dict.get("input_y"));
    }

    public static Response parse_new_game_request(Map<String, Object> dict) {
        if(!dict.containsKey("message_intention")) return new Response(-1);
        if(((Double) dict.get("message_intention")).intValue() != 1) return new Response(0);
        if(!dict.containsKey("seed")) return new Response(-1);
        return new Response(1).push_payload("seed", dict.get("seed"));
    }

    public static Response parse_remove_game(Map<String, Object> dict) {
        if(!dict.containsKey("message_intention")) return new Response(-1);
        if(((Double) dict.get("message_intention")).intValue() != 2) return new Response(0);
        if(!dict.containsKey("port")) return new Response(-1);
        return new Response(1).push_payload("port", dict.get("port"));
    }

}
