/**
 * Axis-aligned box held by its smaller-coordinate and larger-coordinate corners, with inclusive
 * point and overlap tests, so boxes touching at an edge overlap. The center constructor builds a
 * square of side size: center (1,1), size 2 gives corners (0,0) and (2,2).
 */
class HitBox {
    public Point left_up;

    public Point right_down;

    HitBox(Point left_up, Point right_down) {
        this.left_up = left_up;
        this.right_down = right_down;
    }

    HitBox(Point center, double size) {
        this.left_up = new Point(center.x - (size/2.0), center.y - (size/2.0));
        this.right_down = new Point(center.x + (size/2.0), center.y + (size/2.0));
    }

    public boolean is_point_in(double x, double y) {
        return (left_up.x <= x && x <= right_down.x) && (left_up.y <= y && y <= right_down.y);
    }

    public boolean is_overlapping(HitBox hitbox) {
        return (hitbox.left_up.x <= right_down.x && left_up.x <= hitbox.right_down.x) &&
               (hitbox.left_up.y <= right_down.y && left_up.y <= hitbox.right_down.y);
    }
}
