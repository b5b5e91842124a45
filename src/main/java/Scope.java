/**
 * An axis-aligned square view box: a center plus a half-width size, with the four edges cached and
 * recomputed by every setter and by update as center minus and plus size. Center (10, 10) with
 * size 3 gives corners (7, 7) and (13, 13). The constructor copies the given point so later
 * changes to it do not move the box. Both the point and hitbox tests include the edges, so
 * touching counts, and the hitbox test needs overlap on both axes. get_bounding_box returns a new
 * array ordered left-up x, left-up y, right-down x, right-down y.
 */
class Scope {
    private Point center;
    private double size;

    private double left_up_x;
    private double left_up_y;
    private double right_down_x;
    private double right_down_y;

    Scope(Point center, double size) {
        this.center = new Point(center.x, center.y);
        this.set_size(size);
    }

    public boolean is_point_in(double x, double y) {
        return this.left_up_x <= x && x <= this.right_down_x &&
                this.left_up_y <= y && y <= this.right_down_y;
    }

    public boolean is_overlapping(HitBox hitbox) {
        return hitbox.left_up.x <= this.right_down_x && this.left_up_x <= hitbox.right_down.x &&
                hitbox.left_up.y <= this.right_down_y && this.left_up_y <= hitbox.right_down.y;
    }

    public double[] get_bounding_box() {
        return new double[] {
                this.left_up_x,
                this.left_up_y,
                this.right_down_x,
                this.right_down_y
        };
    }

    public void set_center(double x, double y) {
        this.center.x = x;
        this.center.y = y;

        this.left_up_x = this.center.x - this.size;
        this.left_up_y = this.center.y - this.size;
        this.right_down_x = this.center.x + this.size;
        this.right_down_y = this.center.y + this.size;
    }

    public void set_size(double size) {
        this.size = size;

        this.left_up_x = this.center.x - this.size;
        this.left_up_y = this.center.y - this.size;
        this.right_down_x = this.center.x + this.size;
        this.right_down_y = this.center.y + this.size;
    }

    public void update(double size, double x, double y) {
        // update center and size at same time
        this.center.x = x;
        this.center.y = y;

        this.size = size;

        this.left_up_x = this.center.x - this.size;
        this.left_up_y = this.center.y - this.size;
        this.right_down_x = this.center.x + this.size;
        this.right_down_y = this.center.y + this.size;
    }
}
