/*
 * A result code plus a key-value payload; push_payload returns the same object so entries can be
 * chained, and get_payload gives null for absent keys.
 */
import java.util.HashMap;
import java.util.Map;

class Response {
    private final Map<String, Object> container;
    private final int code;

    Response(int code) {
        this.container = new HashMap<>();
        this.code = code;
    }

    public int get_code() {
        return this.code;
    }

    public Object get_payload(String key) {
        return this.container.get(key);
    }

    public Response push_payload(String key, Object payload) {
        this.container.put(key, payload);
        return this;
    }
}
