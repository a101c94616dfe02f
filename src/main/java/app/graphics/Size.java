/*
 * Mutable int width and height pair; the constructor stores the values as given.
 */
package app.graphics;

public class Size {

    public int width;
    public int height;

    public Size(int rWidth, int rHeight) {
        width = rWidth;
        height = rHeight;
    }
}
