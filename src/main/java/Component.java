/**
 * An input widget with a box of its own size and position, in pixels, that takes keys only while
 * it is enabled.
 */
public class Component {
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public boolean enabled = true;

    public Component(int w, int h) {
        resize(w, h);
    }

    public void resize(int w, int h) {
        boxWidth = w;
        boxHeight = h;
    }

    public void setPosition(int x, int y) {
        boxX = x;
        boxY = y;
    }
}
