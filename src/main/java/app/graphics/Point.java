/*
 * Mutable pair of int coordinates, with a shared ZERO instance.
 */
package app.graphics;

public class Point {

    public int x;
    public int y;

    public static final Point ZERO = new Point(0, 0);

    public Point(int rX, int rY) {
        x = rX;
        y = rY;
    }
}
