/*
 * Checks the NetworkProtocol parsers on plain maps with Double numbers, as Gson would give them.
 * Each parser returns code -1 when message_intention or a required field is missing, 0 when the
 * intention is another message's, and 1 with the fields as payload. The intentions are 4 for a new
 * player, 3 for input, 1 for a new game and 2 for removing one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class NetworkProtocolTest {

    @Test
    void parsers_answer_missing_field_other_intention_and_payload() {
        Map<String, Object> no_intention = Map.of("player_name", "alice");
        assertEquals(-1, NetworkProtocol.parse_new_player(no_intention).get_code());
        // The intention matches but player_name is missing, so the code is -1.
        assertEquals(-1, NetworkProtocol.parse_new_player(Map.of("message_intention", 4.0)).get_code());
        assertEquals(0, NetworkProtocol.parse_new_player(Map.of("message_intention", 3.0, "player_name", "alice")).get_code());
        Response new_player = NetworkProtocol.parse_new_player(Map.of("message_intention", 4.0, "player_name", "alice"));
        assertEquals(1, new_player.get_code());
        assertEquals("alice", new_player.get_payload("player_name"));

        assertEquals(-1, NetworkProtocol.parse_input_controller(Map.of("message_intention", 3.0)).get_code());
        // The intention is checked before the fields: a wrong intention gives 0 even though
        // input_y is missing.
        assertEquals(0, NetworkProtocol.parse_input_controller(Map.of("message_intention", 4.0, "input_x", 1.0)).get_code());
        Response input = NetworkProtocol.parse_input_controller(Map.of("message_intention", 3.0, "input_x", 1.0, "input_y", -1.0));
        assertEquals(1, input.get_code());
        assertEquals(-1.0, input.get_payload("input_y"));

        assertEquals(-1, NetworkProtocol.parse_new_game_request(Map.of("message_intention", 1.0)).get_code());
        assertEquals(0, NetworkProtocol.parse_new_game_request(Map.of("message_intention", 2.0, "seed", 1.0)).get_code());
        // The seed comes back in the payload as the same Double.
        assertEquals(7.0, NetworkProtocol.parse_new_game_request(Map.of("message_intention", 1.0, "seed", 7.0)).get_payload("seed"));

        assertEquals(-1, NetworkProtocol.parse_remove_game(Map.of("message_intention", 2.0)).get_code());
        assertEquals(0, NetworkProtocol.parse_remove_game(Map.of("message_intention", 1.0, "port", 9001.0)).get_code());
        assertEquals(9001.0, NetworkProtocol.parse_remove_game(Map.of("message_intention", 2.0, "port", 9001.0)).get_payload("port"));
    }
}
