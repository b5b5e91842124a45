/*
 * Declares what each game container must provide: item add, remove and lookup, hitbox overlap
 * queries, plain or scoped dumps, and timed updates.
 */
import java.util.ArrayList;

abstract class Container {
    public abstract void add_item(Object item);
    public abstract void remove_item(Object item);
    public abstract Object get_item(Object[] args);
    public abstract ArrayList<Object> get_overlapping(HitBox hitbox);
    public abstract Object get_dump();
    public abstract Object get_dump(Scopes scopes);
    public abstract void update(double delta_t);
}
