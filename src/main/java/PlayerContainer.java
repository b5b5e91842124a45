/*
 * Holds players by name and keeps a Scopes registry keyed by the same name, holding each player's
 * Scope box; add_item and remove_item change both together. The exposed scopes are what
 * PalletContainer's get_dump(Scopes) and this class's own get_dump(Scopes) filter by. update just
 * advances each player.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class PlayerContainer extends Container {

    private final Game game;
    private final Map<String, Player> container;

    private final Scopes scopes;

    PlayerContainer(Game game) {
        this.game = game;
        this.container = new HashMap<>();
        this.scopes = new Scopes();
    }

    public Object get_item(Object[] identifier) {
        // The first identifier element is the player name; an unknown name gives null.
        String name = (String) identifier[0];
        return this.container.get(name);
    }

    public void add_item(Object item) {
        Player player = (Player) item;
        // A repeated name replaces the earlier player and its scope.
        this.container.put(player.get_name(), player);
        this.scopes.add_scope(player.get_name(), player.get_scope_bounding_box());
    }

    public void remove_item(Object item) {
        String name = (String) item;
        this.container.remove(name);
        this.scopes.remove_scope(name);
    }

    public Scopes get_scopes() {
        return this.scopes;
    }

    public ArrayList<Object> get_overlapping(HitBox hitbox) {
        return null;
    }

    public Object get_dump() {
        Map<String, Object> dump = new HashMap<>();
        for(Map.Entry<String, Player> entry: this.container.entrySet()) {
            Player player = entry.getValue();
            dump.put(entry.getKey(), player.get_dump());
        }
        return dump;
    }

    public Object get_dump(Scopes scopes) {
        Map<String, Object> dump = new HashMap<>();
        for(Map.Entry<String, Player> entry: this.container.entrySet()) {
            Player player = entry.getValue();
            HitBox hit_box = player.get_hitbox();

            // A player is included when its first cell's hitbox touches any scope.
            if(scopes.is_overlapping(hit_box)) {
                dump.put(entry.getKey(), player.get_dump());
            }
        }
        return dump;
    }

    public void update(double delta_t) {
        for(Map.Entry<String, Player> entry: this.container.entrySet()) {
            Player player = entry.getValue();
            player.update(delta_t);
        }
    }

}
