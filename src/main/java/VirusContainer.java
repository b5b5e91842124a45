/*
 * Keeps viruses in a map keyed by id and, like the thrown-cell container, steps, queries and dumps
 * each of them in HashMap order.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class VirusContainer extends Container {

    private final Game game;
    private final Map<String, Virus> container;

    @Override
    public Object get_item(Object[] identifier) {
        return null;
    }

    VirusContainer(Game game) {
        this.game = game;
        this.container = new HashMap<>();
    }

    @Override
    public void add_item(Object item) {
        Virus virus = (Virus) item;
        // An existing id is overwritten rather than rejected.
        this.container.put(virus.get_id(), virus);
    }

    @Override
    public void remove_item(Object item) {
        Virus virus = (Virus) item;
        // Removal is by id, dropping whatever virus is stored under it.
        this.container.remove(virus.get_id());
    }

    @Override
    public ArrayList<Object> get_overlapping(HitBox hitbox) {
        ArrayList<Object> ret = new ArrayList<>();
        for(Map.Entry<String, Virus> entry : this.container.entrySet()) {
            Virus virus = entry.getValue();
            // Returns the ids of matches, not the virus objects.
            if(virus.is_overlapping(hitbox)) ret.add(virus.get_id());
        }
        return ret;
    }

    @Override
    public Object get_dump() {
        ArrayList<Object> dump = new ArrayList<>();

        for(Map.Entry<String, Virus> entry : this.container.entrySet()) {
            Virus virus = entry.getValue();
            dump.add(virus.get_dump());
        }

        return dump;
    }

    @Override
    public Object get_dump(Scopes scopes) {
        ArrayList<Object> dump = new ArrayList<>();

        for(Map.Entry<String, Virus> entry : this.container.entrySet()) {
            Virus virus = entry.getValue();
            HitBox hit_box = virus.get_hitbox();

            // Only viruses whose current hitbox scopes reports as overlapping are dumped; that
            // hitbox is the one built at the last update or at construction.
            if(scopes.is_overlapping(hit_box)) dump.add(virus.get_dump());
        }

        return dump;
    }

    @Override
    public void update(double delta_t) {
        for(Map.Entry<String, Virus> entry : this.container.entrySet()) {
            Virus virus = entry.getValue();
            // Each virus advances in place by the same delta_t.
            virus.update(delta_t);
        }
    }
}
