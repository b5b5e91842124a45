/*
 * A mass thrown off without a supporting cell, drifting under its own velocity and a
 * speed-dependent drag. Its size is derived from mass once, at construction. update advances
 * position, velocity and acceleration by one explicit step, then rebuilds the hitbox at the new
 * position. get_dump reports size, position and color, not mass or id.
 */
import java.util.HashMap;
import java.util.Map;

class ThrownCell extends UpdatableEntity {

    /*
        This is a thrown mass from player, the main difference with normal player is
        that this entity exist without cellule supporting it.
     */

    private static final double DRAG_COEFF = 1.0;
    private static final double DENSITY = 1.0;

    private final String id;

    private double mass;
    private double size;
    private double pos_x;
    private double pos_y;

    private final int[] color;

    private HitBox hitbox;

    // Velocity of object
    private double vel_x;
    private double vel_y;

    // Acceleration of object
    private double acc_x;
    private double acc_y;

    ThrownCell(String id, double init_mass, double init_pos_x, double init_pos_y, double init_vel_x, double init_vel_y, int[] color) {

        this.id = id;

        this.mass = init_mass;
        // Must follow the mass assignment, since size_from_mass reads this.mass; acceleration
        // starts at zero because those fields keep their default.
        this.size = size_from_mass();
        this.pos_x = init_pos_x;
        this.pos_y = init_pos_y;
        this.vel_x = init_vel_x;
        this.vel_y = init_vel_y;

        this.color = color;

        this.hitbox = new HitBox(
                new Point(this.pos_x, this.pos_y),
                this.size
        );
    }

    private double size_from_mass() {
        // Size is the square root of mass over density, so mass 100 with density 1.0 gives size
        // 10.
        return Math.pow(
                this.mass / DENSITY,
                (double)1/2
        );
    }

    @Override
    public void update(double delta_t) {
        // Apply delta_t
        double new_pos_x = this.pos_x + this.vel_x * delta_t;
        // Every new value is computed from the old state before any field is written, so position
        // uses the old velocity and velocity the old acceleration.
        double new_pos_y = this.pos_y + this.vel_y * delta_t;
        double new_vel_x = this.vel_x + this.acc_x * delta_t;
        double new_vel_y = this.vel_y + this.acc_y * delta_t;

        // Drag on acceleration
        double vel_norm = Math.pow(
                this.vel_x*this.vel_x + this.vel_y*this.vel_y,
                (double)1/2
        );

        // Example with mass 4, velocity (2, 0) and zero acceleration: speed is 2, so new acc_x is
        // 0.25 times (0 minus 1.0*2*2), giving -1.
        double new_acc_x = (1/this.mass) * (this.acc_x - DRAG_COEFF * vel_norm * this.vel_x);
        double new_acc_y = (1/this.mass) * (this.acc_y - DRAG_COEFF * vel_norm * this.vel_y);

        // Update state
        this.pos_x = new_pos_x;
        this.pos_y = new_pos_y;
        this.vel_x = new_vel_x;
        this.vel_y = new_vel_y;
        this.acc_x = new_acc_x;
        this.acc_y = new_acc_y;

        // Move the hitbox to the new position
        this.hitbox = new HitBox(
                new Point(this.pos_x, this.pos_y),
                this.size
        );
    }

    @Override
    public HitBox get_hitbox() {
        return this.hitbox;
    }

    @Override
    public boolean is_overlapping(HitBox hitbox) {
        return false;
    }

    @Override
    public Object get_dump() {
        Map<String, Object> dump = new HashMap<>();

        dump.put("size", this.size);
        dump.put("pos_x", this.pos_x);
        dump.put("pos_y", this.pos_y);
        dump.put("color", this.color);

        return dump;
    }

    public double get_mass() { return this.mass; }
    public String get_id() { return this.id; }
}
