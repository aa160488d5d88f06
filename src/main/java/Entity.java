import javax.microedition.lcdui.Graphics;

/**
 * Something in a level: the player's blob, a pick-up, an obstacle or a moving actor. Positions,
 * sizes and velocities are kept in 1/16 pixel; kind is the index into GameEngine.resourceGroups.
 */
public abstract class Entity {
    /**
     * Velocities are in 1/16 pixel per frame, so this many make a pixel.
     */
    public static int speedScale = 16;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int kind;
    public int width;
    public int height;
    public int size;
    public int order;
    public int strength;
    public int collisionWidth;
    public int timeout;
    public boolean active;
    public boolean visible;
    public boolean exploding;
    /**
     * Spent: a target that was hit, an item that was taken, a bomb that struck.
     */
    public boolean hit;
    public Entity partner;
    /**
     * Path points in pixels, the first one being the start.
     */
    public short[] path;
    protected int prevX;
    protected int prevY;
    private int startX;
    private int startY;

    public Entity(int x, int y, int kind) {
        startX = x << 4;
        startY = y << 4;
        this.kind = kind;
        posX = prevX = startX;
        posY = prevY = startY;
        active = visible = true;
    }

    /**
     * Back to the start state: at the start point, still, shown and in play.
     */
    public void reset() {
        posX = prevX = startX;
        posY = prevY = startY;
        velX = 0;
        velY = 0;
        active = true;
        visible = true;
        exploding = false;
        hit = false;
    }

    public void move() {
        prevX = posX;
        prevY = posY;
        posX += velX;
        posY += velY;
    }

    /**
     * Undoes the last move.
     */
    public void bounce() {
        posX = prevX;
        posY = prevY;
    }

    /**
     * A spent entity stops where it is and explodes.
     */
    public void tick() {
        if (hit) {
            exploding = true;
        }
        if (exploding) {
            velX = 0;
            velY = 0;
        }
    }

    public void animate() {
    }

    public void draw(Graphics g) {
    }

    public void onHit(Entity other) {
    }

    /**
     * Box test of the two entities around their centres. The ring of a moon or a black hole (kinds
     * 10 and 12) reaches 76 pixels from its centre, the rings GameEngine draws.
     */
    public boolean collidesWith(Entity other) {
        int halfW = kind == 10 || kind == 12 ? 76 << 4 : width / 2;
        int halfH = kind == 10 || kind == 12 ? 76 << 4 : height / 2;
        return GameEngine.rectOverlap(posX - halfW, posY - halfH, posX + halfW, posY + halfH,
                other.posX - other.width / 2, other.posY - other.height / 2, other.posX + other.width / 2, other.posY + other.height / 2);
    }

    /**
     * The point len pixels from x, y along a cannon angle, rotated as the cannon is drawn: angle 180
     * points down.
     */
    public static int[] stepAlong(int x, int y, int len, int angle) {
        return new int[] { x - GameEngine.sinMul(angle, -len), y + GameEngine.cosMul(angle, -len) };
    }

    /**
     * The point len pixels from the first point towards the second; the first point when they are
     * the same.
     */
    public static int[] directionTo(int x1, int y1, int x2, int y2, int len) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int dist = GameEngine.isqrt(dx * dx + dy * dy);
        if (dist == 0) {
            return new int[] { x1, y1 };
        }
        return new int[] { x1 + dx * len / dist, y1 + dy * len / dist };
    }
}
