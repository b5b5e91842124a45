/*
 * Builds a JSON message from a map that starts with the integer message_intention, to which
 * payloads are added by key. push_payload returns the same message so calls can chain, and a
 * repeated key replaces the earlier payload.
 */
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Serializable JSON class representation for a message.
 */
class Message {
    private final Map<String, Object> container;

    Message(int message_intention) {
        container = new HashMap<>();
        container.put("message_intention", message_intention);
    }

    public Message push_payload(String key, Map<String, Object> payload) {
        container.put(key, payload);
        return this;
    }

    public Message push_payload(String key, String payload) {
        container.put(key, payload);
        return this;
    }

    public String to_json() {
        Gson gson = new Gson();
        return gson.toJson(container);
    }
}
