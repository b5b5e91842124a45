/*
 * A food item at a fixed point: mass, position and color are set once, the size comes from the
 * mass, and update does nothing. Overlap is judged by whether the pallet's position lies inside
 * the given hitbox, and the dump carries only the fields for drawing it.
 */
import java.util.HashMap;
import java.util.Map;

class Pallet extends UpdatableEntity {
    private static final double DENSITY = 1.0;

    private final String id;
    private final double mass;
    private final double size;
    private final double pos_x;
    private final double pos_y;
    private final int[] color;

    Pallet(String id, double mass, double pos_x, double pos_y, int[] color) {
        this.id = id;

        this.color = color;
        this.mass = mass;
        this.size = this.size_from_mass();

        this.pos_x = pos_x;
        this.pos_y = pos_y;
    }

    private double size_from_mass() {
        // Size is the square root of mass over density: mass 9 gives size 3.
        return Math.pow(this.mass / DENSITY, 0.5);
    }

    public void update(double delta_t) {
        // nothing happens
    }

    public HitBox get_hitbox() {
        // No box of its own; collision uses is_overlapping's point test instead.
        return null;
    }

    public boolean is_overlapping(HitBox hitbox) {
        // pallets are treated as points
        return hitbox.is_point_in(this.pos_x, this.pos_y);
    }

    /**
     * id and mass are left out of the dump.
     */
    public Object get_dump() {
        Map<String, Object> dump = new HashMap<>();

        dump.put("color", this.color);
        dump.put("size", this.size);
        dump.put("pos_x", this.pos_x);
        dump.put("pos_y", this.pos_y);

        return dump;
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
