/*
 * Keeps thrown cells in a map keyed by their id and forwards time steps, overlap queries and dumps
 * to each one. Loops run in HashMap order, so the returned lists carry no fixed order.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class ThrownCellContainer extends Container {

    private final Game game;
    private final Map<String, ThrownCell> container;

    ThrownCellContainer(Game game) {
        this.game = game;
        this.container = new HashMap<>();
    }

    @Override
    public Object get_item(Object[] identifier) {
        // The first identifier element must be a String id; an empty array or another type throws
        // at this line.
        String id = (String) identifier[0];
        return this.container.get(id);
    }

    @Override
    public void add_item(Object item) {
        ThrownCell cell = (ThrownCell) item;
        // Putting by id means a cell whose id is already present replaces the stored one.
        this.container.put(cell.get_id(), cell);
    }

    @Override
    public void remove_item(Object item) {
        ThrownCell cell = (ThrownCell) item;
        // Removal goes by id, so it drops whatever cell is stored under that id.
        this.container.remove(cell.get_id());
    }

    @Override
    public ArrayList<Object> get_overlapping(HitBox hitbox) {
        ArrayList<Object> ret = new ArrayList<>();
        for(Map.Entry<String, ThrownCell> entry : this.container.entrySet()) {
            ThrownCell thrown_cell = entry.getValue();
            // Collects the ids of matching cells rather than the cells themselves.
            if(thrown_cell.is_overlapping(hitbox)) ret.add(thrown_cell.get_id());
        }
        return ret;
    }

    @Override
    public void update(double delta_t) {
        for(Map.Entry<String, ThrownCell> entry : this.container.entrySet()) {
            ThrownCell thrown_cell = entry.getValue();
            thrown_cell.update(delta_t);
        }
    }

    @Override
    public Object get_dump() {
        ArrayList<Object> dump = new ArrayList<>();

        for(Map.Entry<String, ThrownCell> entry : this.container.entrySet()) {
            ThrownCell thrown_cell = entry.getValue();
            dump.add(thrown_cell.get_dump());
        }

        return dump;
    }

    @Override
    public Object get_dump(Scopes scopes) {
        ArrayList<Object> dump = new ArrayList<>();

        for(Map.Entry<String, ThrownCell> entry : this.container.entrySet()) {
            ThrownCell thrown_cell = entry.getValue();
            HitBox hit_box = thrown_cell.get_hitbox();

            // The hitbox checked is the one built at the last update or at construction, and the
            // cell is dumped only when scopes reports it as overlapping.
            if(scopes.is_overlapping(hit_box)) dump.add(thrown_cell.get_dump());
        }

        return dump;
    }

    public ThrownCell get_item(String thrown_cell_id) { return this.container.get(thrown_cell_id); }
}
