/*
 * Holds every pallet in a fixed 5 by 5 grid of PalletContainerSub cells laid over the game area,
 * so lookups touch only the cells a box covers. Cell widths are recomputed on each call from the
 * game's current width and height. get_overlapping returns pairs of cell column/row and pallet id,
 * and remove_item takes such a pair back to delete that pallet from its cell. Dumps list cells,
 * either all of them or only those under the players' scopes, alongside the total pallet count.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.util.Pair;

class PalletContainer extends Container {
    // object responsible to hold all pallets
    // implements a grid to accelerate search on hitboxes

    private final Game game;
    private final int width_divisions = 5;
    private final int height_divisions = 5;
    /**
     * Indexed [row][column], i.e. [y index][x index]; each cell is given (column, row) so its
     * results point back here.
     */
    private final PalletContainerSub[][] container;
    /**
     * Running total for the dump, raised by add_item and lowered by remove_item.
     */
    private int n_pallets = 0;

    PalletContainer(Game game) {
        this.game = game;
        this.container = new PalletContainerSub[this.height_divisions][this.width_divisions];
        for (int i = 0; i < this.height_divisions; i++) {
            for (int j = 0; j < this.width_divisions; j++) {
                this.container[i][j] = new PalletContainerSub(j, i);
            }
        }
    }

    public Object get_item(Object[] identifier) {
        // NOT IMPLEMENTED
        return null;
    }

    public void add_item(Object item) {
        Pallet pallet = (Pallet) item;

        double w = this.game.get_width();
        double h = this.game.get_height();

        double grid_size_w = w / this.width_divisions;
        double grid_size_h = h / this.height_divisions;

        double pos_x = pallet.get_pos_x();
        double pos_y = pallet.get_pos_y();

        // With width 100 each column is 20 wide, so pos_x 45 goes to column 2; positions must lie
        // in [0, width) and [0, height) or the index falls outside the array.
        int index_x = (int) Math.floor(pos_x / grid_size_w);
        int index_y = (int) Math.floor(pos_y / grid_size_h);
        this.container[index_y][index_x].add_item(pallet);
        this.n_pallets++;
    }

    public void remove_item(Object item) {
        // The pair has the shape produced by PalletContainerSub.get_overlapping: key {column,
        // row}, value pallet id.
        Pair<Integer[], String> pair = (Pair<Integer[], String>) item;

        Integer[] subset_pos = pair.getKey();
        int index_x = subset_pos[0];
        int index_y = subset_pos[1];

        String pallet_id = pair.getValue();

        this.container[index_y][index_x].remove_item(pallet_id);
        this.n_pallets--;
    }

    public ArrayList<Object> get_overlapping(HitBox hitbox) {
        double w = this.game.get_width();
        double h = this.game.get_height();

        double grid_size_w = w / this.width_divisions;
        double grid_size_h = h / this.height_divisions;

        // The low index is floored and the high one ceiled and used as an exclusive bound, both
        // clamped to the grid: a box from x 15 to 45 with 20-wide columns gives columns 0 to 2.
        int index_x_low = (int) Math.max(0, Math.floor(hitbox.left_up.x / grid_size_w));
        int index_x_high = (int) Math.min(this.width_divisions, Math.ceil(hitbox.right_down.x / grid_size_w));

        int index_y_low = (int) Math.max(0, Math.floor(hitbox.left_up.y / grid_size_h));
        int index_y_high = (int) Math.min(this.height_divisions, Math.ceil(hitbox.right_down.y / grid_size_h));

        ArrayList<Object> ret = new ArrayList<>();
        for(int i = index_y_low; i < index_y_high; i++) {
            for(int j = index_x_low; j < index_x_high; j++) {
                ret.addAll(this.container[i][j].get_overlapping(hitbox));
            }
        }
        return ret;
    }

    public Object get_dump() {
        Map<String, Object> dump = new HashMap<>();
        dump.put("n_remaining_pallets", this.n_pallets);

        ArrayList<Object> pallets_dump = new ArrayList<>();
        dump.put("pallets", pallets_dump);

        for(int i = 0; i < this.height_divisions; i++) {
            for(int j = 0; j < this.width_divisions; j++) {
                pallets_dump.add(this.container[i][j].get_dump());
            }
        }
        return dump;
    }

    public Object get_dump(Scopes scopes) {
        // only dumps the grid cells covered by some scope
        double w = this.game.get_width();
        double h = this.game.get_height();
        double grid_size_w = w / this.width_divisions;
        double grid_size_h = h / this.height_divisions;

        Map<String, Object> dump = new HashMap<>();
        // The count covers the whole grid, not just the cells dumped below.
        dump.put("n_remaining_pallets", this.n_pallets);

        ArrayList<Object> pallets_dump = new ArrayList<>();
        dump.put("pallets", pallets_dump);

        // One flag per grid cell, shared across all scopes for this single dump.
        boolean[][] used = new boolean[this.height_divisions][this.width_divisions];

        for(Scope scope: scopes.get_values()) {
            double[] bounding_box = scope.get_bounding_box();

            double left_up_x = bounding_box[0];
            double left_up_y = bounding_box[1];
            double right_down_x = bounding_box[2];
            double right_down_y = bounding_box[3];

            // Same clamped floor/ceil range as get_overlapping, taken from the scope's bounding
            // box.
            int index_x_low = (int) Math.max(0, Math.floor(left_up_x / grid_size_w));
            int index_x_high = (int) Math.min(this.width_divisions, Math.ceil(right_down_x / grid_size_w));

            int index_y_low = (int) Math.max(0, Math.floor(left_up_y / grid_size_h));
            int index_y_high = (int) Math.min(this.height_divisions, Math.ceil(right_down_y / grid_size_h));

            for(int i = index_y_low; i < index_y_high; i++) {
                for(int j = index_x_low; j < index_x_high; j++) {
                    if(used[i][j]) continue;
                    // in case some pallet is in the intersection of the scopes
                    used[i][j] = true;
                    pallets_dump.add(this.container[i][j].get_dump());
                }
            }
        }

        return dump;
    }

    public void update(double delta_t) {
        // do nothing
    }

    /**
     * The key is the column and the value the row, matching the cell's own pos_x and pos_y.
     */
    public Pallet get_pallet(Pair<Integer, Integer> sub_pos, String pallet_id) {
        int pos_x = sub_pos.getKey();
        int pos_y = sub_pos.getValue();
        return this.container[pos_y][pos_x].get_pallet(pallet_id);
    }

}
