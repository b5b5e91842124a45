/**
 * Entity contract: time-step update, hitbox, overlap test and dumpable state.
 */
abstract class UpdatableEntity {

    public abstract void update(double delta_t);

    public abstract HitBox get_hitbox();

    public abstract boolean is_overlapping(HitBox hitbox);

    public abstract Object get_dump();

}
