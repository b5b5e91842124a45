/*
 * A player made of Cells, where the first cell stands for the whole player. update advances every
 * cell, sums their masses into total_score, copies the first cell's position, recomputes the view
 * size from that cell's size, and moves the Scope box in place. Because that same Scope object is
 * registered with PlayerContainer's Scopes, the area the player sees follows it without
 * re-registration. The last input given to set_input is kept for reading through the getters.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.util.Pair;

class Player extends UpdatableEntity {
    /**
     * Exponent for the view size formula in get_scope.
     */
    private static final double SCOPE_EXPONENT_FACTOR = 0.8;

    private final Game game;
    private final String name;
    private final int[] color;
    private final ArrayList<Cell> cells;
    private double total_score;
    private double scope;
    /**
     * Created once and changed in place by update, never replaced, so outside holders of it stay
     * current.
     */
    private final Scope scope_bounding_box;

    private double pos_x;
    private double pos_y;

    private double input_x;
    private double input_y;


    public double get_input_x() {
        return this.input_x;
    }

    public double get_input_y() {
        return this.input_y;
    }

    Player(Game game, String name, double init_mass, double init_pos_x, double init_pos_y, int[] color) {
        this.game = game;
        this.name = name;
        this.color = color;
        this.cells = new ArrayList<>();

        // The first cell's id is "<name>_cell_0"; the starting mass also becomes the starting
        // score.
        this.cells.add(new Cell(String.format("%s_cell_0", this.name), this, init_mass, init_pos_x, init_pos_y));
        this.total_score = init_mass;
        this.scope = this.get_scope();
        this.scope_bounding_box = new Scope(new Point(this.cells.get(0).get_pos_x(), this.cells.get(0).get_pos_y()), this.scope);

        this.pos_x = init_pos_x;
        this.pos_y = init_pos_y;
        this.input_x = 0.0;
        this.input_y = 0.0;
    }

    public Game get_game() {
        return this.game;
    }
    public void set_input(double input_x, double input_y) {
        this.input_x = input_x;
        this.input_y = input_y;
    }

    private double get_scope() {
        double size = this.cells.get(0).get_size();
        // TODO: think about the right scope formula
        return 1 + Math.pow(size, Player.SCOPE_EXPONENT_FACTOR);
    }
    
    public Scope get_scope_bounding_box() {
        return this.scope_bounding_box;
    }

    public void update(double delta_t) {
        for(Cell cell: this.cells) {
            cell.update(delta_t);
        }
        // The score is rebuilt after the cells move, so after update it equals the sum of the
        // current cell masses.
        this.total_score = 0;
        for(Cell cell: this.cells) {
            this.total_score += cell.get_mass();
        }
        this.pos_x = this.cells.get(0).get_pos_x();
        this.pos_y = this.cells.get(0).get_pos_y();
        this.scope = this.get_scope();
        this.scope_bounding_box.update(this.scope, this.pos_x, this.pos_y);
    }

    public HitBox get_hitbox() {
        // Only the first cell's box is used, as in PlayerContainer's scope filtering.
        return this.cells.get(0).get_hitbox();
    }

    public boolean is_overlapping(HitBox hitbox) {
        // Returns false for any box; cell-level checks go through get_overlapping instead.
        return false;
    }

    public Object get_dump() {
        Map<String, Object> dump = new HashMap<>();
        dump.put("pos_x", this.pos_x);
        dump.put("pos_y", this.pos_y);
        dump.put("scope", this.scope);
        dump.put("total_score", this.total_score);
        dump.put("color", this.color);

        ArrayList<Object> cells_dump = new ArrayList<>();
        dump.put("cells", cells_dump);

        for(Cell cell: this.cells) {
            cells_dump.add(cell.get_dump());
        }
        return dump;
    }

    ArrayList<Pair<String, String>> get_overlapping(HitBox hitbox) {
        // also return the owner
        ArrayList<Pair<String, String>> ret = new ArrayList<>();
        for(Cell cell: cells) {
            if(cell.is_overlapping(hitbox)) {
                // Pairs are (player name, cell id) so the caller knows whose cell was hit.
                ret.add(new Pair<>(this.name, cell.get_id()));
            }
        }
        return ret;
    }

    public String get_name() {
        return this.name;
    }
}
