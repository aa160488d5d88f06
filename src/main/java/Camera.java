/**
 * The view on the level. It looks at a world point in 1/16 pixel: setTarget jumps there at once,
 * moveTo glides there over the next updates, faster in play (mode 2) than in the preview,
 * narration (3) and tutorial (4). hasFlag tells its state: 64 once it is on the point it glides
 * to, 128 once it has come to rest there.
 */
public final class Camera {
    private int centerX;
    private int centerY;
    private int targetX;
    private int targetY;
    private int mode;
    private int flags;

    public Camera(int x, int y) {
        setTarget(x, y);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTarget(int x, int y) {
        centerX = targetX = x;
        centerY = targetY = y;
        flags = 64 | 128;
    }

    public void moveTo(int x, int y) {
        if (x != targetX || y != targetY) {
            targetX = x;
            targetY = y;
            flags = 0;
        }
    }

    public int getTargetX() {
        return targetX;
    }

    /**
     * Left edge of the view: the screen is centred on the point the camera looks at.
     */
    public int getX() {
        return centerX - (GameScreen2.screenWidth << 3);
    }

    /**
     * Top edge of the view; the play field is 146 pixels high, so its centre is 73 pixels down.
     */
    public int getY() {
        return centerY - (73 << 4);
    }

    /**
     * Moves a share of the way left each frame, at least 1/16 pixel; within a pixel it snaps on.
     */
    public void update() {
        int share = mode == 2 ? 3 : 6;
        int dx = targetX - centerX;
        int dy = targetY - centerY;
        if (Math.abs(dx) <= 16 && Math.abs(dy) <= 16) {
            centerX = targetX;
            centerY = targetY;
            // Resting needs a frame on the point after arriving.
            flags = (flags & 64) != 0 ? 64 | 128 : 64;
            return;
        }
        centerX += dx / share + (dx > 0 ? 1 : dx < 0 ? -1 : 0);
        centerY += dy / share + (dy > 0 ? 1 : dy < 0 ? -1 : 0);
        flags = 0;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }
}
