/*
 * One cell of the pallet grid: a map from pallet id to pallet, plus the cell's own column and row.
 * Matches from get_overlapping are tagged with that column and row so the grid can find the cell
 * again when removing, and the dump lists the cell position with each pallet's dump.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.util.Pair;

class PalletContainerSub extends Container {
    // this class is used to implement a grid on pallets,
    // to accelerate hitbox search

    private final int pos_x;
    private final int pos_y;
    private final Map<String, Pallet> container;

    PalletContainerSub(int pos_x, int pos_y) {
        this.pos_x = pos_x;
        this.pos_y = pos_y;
        this.container = new HashMap<>();
    }

    public void add_item(Object item) {
        Pallet pallet = (Pallet) item;
        // A pallet whose id is already present replaces the old one.
        this.container.put(pallet.get_id(), pallet);
    }

    public void remove_item(Object item) {
        // Takes the bare id, not the pair the grid's remove_item receives.
        String id = (String) item;
        this.container.remove(id);
    } 

    public ArrayList<Object> get_overlapping(HitBox hitbox) {
        ArrayList<Object> ret = new ArrayList<>();

        for(Map.Entry<String, Pallet> entry: this.container.entrySet()) {
            Pallet pallet = entry.getValue();
            if(pallet.is_overlapping(hitbox)) {
                // A fresh array for each match; the key is {column, row}, the value the pallet id.
                ret.add(new Pair<>(new Integer[]{this.pos_x, this.pos_y}, pallet.get_id()));
            }
        }
        return ret;
    }

    public Object get_dump() {
        Map<String, Object> dump = new HashMap<>();

        dump.put("pos", new int[]{this.pos_x, this.pos_y});

        ArrayList<Object> pallets = new ArrayList<>();
        for(Map.Entry<String, Pallet> entry: this.container.entrySet()) {
            Pallet pallet = entry.getValue();
            pallets.add(pallet.get_dump());
        }
        dump.put("pallets", pallets);
        return dump;
    }

    public Object get_dump(Scopes scopes) {
        // NOT IMPLEMENTED
        return null;
    }

    public void update(double delta_t) {
        // do nothing
    }

    public Object get_item(Object[] identifier) {
        // NOT IMPLEMENTED
        return null;
    }

    public Pallet get_pallet(String pallet_id) {
        return this.container.get(pallet_id);
    }

}
