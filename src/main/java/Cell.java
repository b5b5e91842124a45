/*
 * Simulates one player-owned cell. Each update advances position, velocity and acceleration by one
 * step, decays the mass, and absorbs any pallets and thrown cells the hitbox overlaps, removing
 * them from their game containers. All new values are computed from the state at the start of the
 * step and committed together at the end. Size and hitbox are then rebuilt from the new mass and
 * position, so overlap queries always use the hitbox from the previous step.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.util.Pair;

class Cell extends UpdatableEntity {
    
    private final static double DRAG_COEFF = 1.5;
    private final static double VIRUS_EXPLOSION_THRESHOLD = 100;
    private final static double MASS_DECAY_COEFF_VIRUS = 0.5;
    private final static double MASS_DECAY_COEFF_NORMAL = 0.05; // for 14s half life
    private final static double DENSITY = 1;
    private final static double MIN_MASS = 0.1; // Cells always keep at least MIN_MASS

    private final String id;
    private final Player player;
    private final Game game;

    private double size;
    private double mass;
    private double pos_x;
    private double pos_y;
    private double vel_x;
    private double vel_y;
    private double acc_x;
    private double acc_y;

    private HitBox hitbox;

    Cell(String id, Player player, double init_mass, double init_pos_x, double init_pos_y){
        this.id = id;
        this.player = player;
        this.game = player.get_game();
        this.mass = init_mass;
        this.pos_x = init_pos_x;
        this.pos_y = init_pos_y;

        this.size = this.size_from_mass();
        this.hitbox = new HitBox(
            new Point(this.pos_x, this.pos_y), 
            this.size
        );

        this.vel_x = 0;
        this.vel_y = 0;
        
        this.acc_x = 0;
        this.acc_y = 0;
    }

    private double size_from_mass() {
        // With DENSITY 1, a mass of 4 gives size 2.
        return Math.pow(this.mass/DENSITY, 1/2d);
    }

    public void update(double delta_t) {
        // Position uses the old velocity and velocity uses the old acceleration, so a change of
        // input reaches velocity one step later.
        double new_pos_x = this.pos_x + this.vel_x*delta_t;
        double new_pos_y = this.pos_y + this.vel_y*delta_t;

        double new_vel_x = this.vel_x + this.acc_x*delta_t;
        double new_vel_y = this.vel_y + this.acc_y*delta_t;

        double vel_norm = Math.pow(this.vel_x*this.vel_x + this.vel_y*this.vel_y, 1/2d);
        // Quadratic drag: the player's input minus DRAG_COEFF times speed times velocity, divided
        // by mass. With mass 1, zero input and velocity (3, 4), speed is 5 and acc_x = -(1.5*5*3)
        // = -22.5.
        double new_acc_x = 1/this.mass * (this.player.get_input_x() - DRAG_COEFF*vel_norm*this.vel_x);
        double new_acc_y = 1/this.mass * (this.player.get_input_y() - DRAG_COEFF*vel_norm*this.vel_y);
        
        ArrayList<Object> virus_overlap = this.game.get_virus_container().get_overlapping(this.hitbox); 
        double decay_coeff;
        if(virus_overlap.size() > 0){
            decay_coeff = MASS_DECAY_COEFF_VIRUS;
        }
        else {
            decay_coeff = MASS_DECAY_COEFF_NORMAL;
        }
        // Exponential decay per step: with the normal coefficient, mass 1 and delta_t 0.05, the
        // cell keeps 1 - 0.05*0.05 = 0.9975. Any virus overlap switches to a coefficient ten times
        // larger.
        double new_mass = this.mass - decay_coeff * this.mass * delta_t;

        ArrayList<Object> overlapped_pallets = this.game.get_pallet_container().get_overlapping(this.hitbox);
        for(Object item : overlapped_pallets){
            @SuppressWarnings("unchecked")
            Pair<Integer[], String> overlapping_pallet = (Pair<Integer[], String>) item;
            Integer[] sub_pos = overlapping_pallet.getKey();
            String pallet_id = overlapping_pallet.getValue();

            Pallet pallet = this.game.get_pallet_container().get_pallet(
                new Pair<Integer,Integer>(sub_pos[0], sub_pos[1]),
                pallet_id
            ); 
            new_mass += pallet.get_mass();
            this.game.get_pallet_container().remove_item(overlapping_pallet);
        }

        ArrayList<Object> thrown_cell_overlap = this.game.get_thrown_cell_container().get_overlapping(this.hitbox);
        for(Object item : thrown_cell_overlap){
            // Thrown-cell overlaps are plain ids, used both to look the cell up and to remove it.
            String thrown_cell_id = (String) item;
            ThrownCell thrown_cell = this.game.get_thrown_cell_container().get_item(thrown_cell_id);
            new_mass += thrown_cell.get_mass();
            this.game.get_thrown_cell_container().remove_item(item);
        }

        // Clamped after all gains. A large delta_t can drive decay below zero (virus coefficient
        // with delta_t 3 gives mass - 1.5*mass), and the clamp still leaves a positive mass for
        // the division in the next acceleration.
        if(new_mass <= MIN_MASS){
            new_mass = MIN_MASS;
        }
        
        this.pos_x = new_pos_x;
        this.pos_y = new_pos_y;
        this.vel_x = new_vel_x;
        this.vel_y = new_vel_y;
        this.acc_x = new_acc_x;
        this.acc_y = new_acc_y;

        // Update other variables
        this.mass = new_mass;
        this.size = this.size_from_mass();
        this.hitbox = new HitBox(
            new Point(this.pos_x, this.pos_y), 
            this.size
        );
    }

    public HitBox get_hitbox() {
        return this.hitbox;
    }

    public boolean is_overlapping(HitBox hitbox) {
        return false; // Cells are never reported as overlapping
    }

    /**
     * Only size, position and velocity are dumped; mass and acceleration stay internal.
     */
    public Object get_dump() {
        Map<String, Object> dump = new HashMap<>();

        dump.put("size", this.size);
        dump.put("pos_x", this.pos_x);
        dump.put("pos_y", this.pos_y);
        dump.put("vel_x", this.vel_x);
        dump.put("vel_y", this.vel_y);

        return dump;
    }

    public double get_size() {
        return this.size;
    }

    public double get_mass() {
        return this.mass;
    }

    public double get_pos_x() {
        return this.pos_x;
    }
    
    public double get_pos_y() {
        return this.pos_y;
    }

    public String get_id() {
        return this.id;
    }
}
