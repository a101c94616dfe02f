/*
 * Rectangle made of a Point origin and a Size, both public and mutable.
 */
package app.graphics;

public class Rect2 {

    public Point origin;
    public Size size;

    public static final Rect2 ZERO = new Rect2(0, 0, 0, 0);

    // auxiliary constructor
    public Rect2(int rX, int rY, int rW, int rH) {
        origin = new Point(rX, rY);
        size = new Size(rW, rH);
    }

    // base constructor
    public Rect2(Point rPoint, Size rSize) {
        // Keeps the given objects, so later changes to them show through this rectangle.
        origin = rPoint;
        size = rSize;
    }
}
