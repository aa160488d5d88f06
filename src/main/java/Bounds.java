/**
 * A rectangle on the screen, in pixels, that can be hidden; like a MIDP Layer. Sprites and menus
 * extend it.
 */
public class Bounds {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean visible = true;

    public Bounds(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * Moves the top left corner to x, y.
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
