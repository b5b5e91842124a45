/*
 * Named Scope boxes; is_overlapping reports whether a hitbox touches at least one of them, giving
 * false when none are registered, and get_values is a live view of the map's values.
 */
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class Scopes {
    private final Map<String, Scope> scopes;

    Scopes() {
        this.scopes = new HashMap<>();
    }

    public Collection<Scope> get_values() {
        return this.scopes.values();
    }

    public void add_scope(String key, Scope scope) {
        this.scopes.put(key, scope);
    }

    public void remove_scope(String key) {
        this.scopes.remove(key);
    }

    public boolean is_overlapping(HitBox hitBox) {
        for(Map.Entry<String, Scope> entry: this.scopes.entrySet()) {
            Scope scope = entry.getValue();
            if(scope.is_overlapping(hitBox)) {
                return true;
            }
        }
        return false;
    }
}
