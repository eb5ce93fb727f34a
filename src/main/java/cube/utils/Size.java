/*
 * A mutable width and height pair that Utils fills from camera preview sizes.
 */
package cube.utils;

/**
 * 尺寸。
 */
public class Size {

    public int width;

    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
