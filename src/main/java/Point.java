/**
 * Mutable two-dimensional coordinate pair whose public double fields callers can reassign
 * directly.
 */
class Point {
    public double x;

    public double y;

    Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
