/*
 * Three scaling mode constants with no fields or methods of their own.
 */
package app.graphics;

public enum ScaleMode {
    fill, aspectFill, aspectFit
}
