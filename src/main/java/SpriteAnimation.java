/*
 * Cuts a ResourceStore image into equal frame cells and paints one of them at the Bounds position.
 * The constructor checks that the frame size divides the image evenly. init then records each
 * cell's top-left corner in row-major order and fills sequence with an identity mapping. setFrame
 * picks a position in sequence, and paint maps that position to a cell and draws it with
 * drawRegion using the stored transform code. transformX and transformY map a point inside a frame
 * to where it lands under a transform code, which the constructor uses to shift the position.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation extends Bounds {
    private ResourceStore source;
    private int frameCount;
    private int[] frameX;
    private int[] frameY;
    private int frameWidth;
    private int frameHeight;
    int[] sequence;
    private int frameIndex;
    private int offsetX;
    private int offsetY;
    private int refX;
    private int refY;
    private int transform;

    public SpriteAnimation(ResourceStore  store, int w, int h) {
        super(w, h);
        int width = store.getWidth();
        int height = store.getHeight();

        // Frame size must be positive and divide the image exactly, which also keeps init's
        // divisions valid: a 64x32 image with 16x16 frames gives 4 columns, 2 rows and 8 frames,
        // while 24-pixel-wide frames fail because 64 % 24 is 16.
        if (w >= 1 && h >= 1 && width % w == 0 && height % h == 0) {
            // Initialize
            init(store, w, h, false);
            this.offsetX = 0;
            this.offsetY = 0;
            this.refX = super.width;
            this.refY = super.height;
            int trans = 0;
            // The shift is the difference between the frame origin under the old and new
            // transform; both are 0 here, so x and y stay unchanged.
            super.x += this.transformX(0, 0, this.transform) - this.transformX(0, 0, trans);
            super.y += this.transformY(0, 0, this.transform) - this.transformY(0, 0, trans);
            // Transform codes 4–7 swap the axes, so the bounds take the frame height as width and
            // the frame width as height; codes outside 0–7 throw.
            switch (trans) {
                case 0:
                    super.width = this.frameWidth;
                    super.height = this.frameHeight;
                    break;
                case 1:
                    super.width = this.frameWidth;
                    super.height = this.frameHeight;
                    break;
                case 2:
                    super.width = this.frameWidth;
                    super.height = this.frameHeight;
                    break;
                case 3:
                    super.width = this.frameWidth;
                    super.height = this.frameHeight;
                    break;
                case 4:
                    super.width = this.frameHeight;
                    super.height = this.frameWidth;
                    break;
                case 5:
                    super.width = this.frameHeight;
                    super.height = this.frameWidth;
                    break;
                case 6:
                    super.width = this.frameHeight;
                    super.height = this.frameWidth;
                    break;
                case 7:
                    super.width = this.frameHeight;
                    super.height = this.frameWidth;
                    break;
                default:
                    throw new IllegalArgumentException();
            }

            this.transform = trans;
        } else {
            throw new IllegalArgumentException((new StringBuffer()).append("Sprite ").append(store.name).append(" (iw:").append(store.getWidth()).append(",ih:").append(store.getHeight()).append(", frameSize:").append(w).append(",").append(h).append(")").toString());
        }
    }

    public final void setFrame(int frameSequenceIndex) {
        // The argument is a position in sequence, not a cell number; paint resolves it through
        // sequence to a cell.
        if (frameSequenceIndex >= 0 && frameSequenceIndex < this.sequence.length) {
            this.frameIndex = frameSequenceIndex;
        } else {
            throw new IndexOutOfBoundsException((new StringBuffer()).append("setFrame frameSequence.length: ").append(this.sequence.length).append(", sequenceIndex: ").append(frameSequenceIndex).append(", ").append(this.source.name).toString());
        }
    }

    public final int getFrame() {
        return this.frameIndex;
    }

    public final void paint(Graphics g) {
        // A null Graphics throws even when the sprite is hidden.
        if (g == null) {
            throw new NullPointerException();
        } else {
            if (super.visible) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so super.x and super.y are the
                // frame's top-left corner on screen.
                this.source.drawRegion(g, this.frameX[this.sequence[this.frameIndex]], this.frameY[this.sequence[this.frameIndex]], this.frameWidth, this.frameHeight, this.transform, super.x, super.y, 20);
            }
        }
    }

    private void init(ResourceStore  store, int w, int h, boolean  flag) {
        int width = store.getWidth();
        int height = store.getHeight();
        int cols = width / w;
        int rows = height / h;
        this.source = store;
        this.frameWidth = w;
        this.frameHeight = h;
        this.frameCount = cols * rows;
        this.frameX = new int[this.frameCount];
        this.frameY = new int[this.frameCount];
        this.frameIndex = 0;
        this.sequence = new int[this.frameCount];
        int index = 0;

        int y;
        int x;
        // Cells are numbered row by row: with 16x16 frames in a 64-pixel-wide image, index 5 gets
        // x = 16 and y = 16.
        for (y = 0; y < height; y += h) {
            for (x = 0; x < width; x += w) {
                this.frameX[index] = x;
                this.frameY[index] = y;
                this.sequence[index] = index;
                ++index;
            }
        }
    }

    /**
     * Returns where column x, row y of an untransformed frame lands horizontally under trans; for
     * example, trans 2 with frameWidth 16 sends x = 0 to 15.
     */
    private int transformX(int x, int y, int trans) {
        byte offset = 0;
        int result;
        switch (trans) {
            case 0:
                result = x + offset;
                break;
            case 1:
                result = x + offset;
                break;
            case 2:
                result = this.frameWidth - x - 1 - offset;
                break;
            case 3:
                result = this.frameWidth - x - 1 - offset;
                break;
            case 4:
                result = y + offset;
                break;
            case 5:
                result = this.frameHeight - y - 1 - offset;
                break;
            case 6:
                result = y + offset;
                break;
            case 7:
                result = this.frameHeight - y - 1 - offset;
                break;
            default:
                throw new IllegalArgumentException();
        }

        return result;
    }

    /**
     * Vertical counterpart of transformX: trans 1 with frameHeight 16 sends y = 0 to 15, and codes
     * 4–7 take the value from x because the axes swap.
     */
    private int transformY(int x, int y, int trans) {
        byte offset = 0;
        int result;
        switch (trans) {
            case 0:
                result = y + offset;
                break;
            case 1:
                result = this.frameHeight - y - 1 - offset;
                break;
            case 2:
                result = y + offset;
                break;
            case 3:
                result = this.frameHeight - y - 1 - offset;
                break;
            case 4:
                result = x + offset;
                break;
            case 5:
                result = x + offset;
                break;
            case 6:
                result = this.frameWidth - x - 1 - offset;
                break;
            case 7:
                result = this.frameWidth - x - 1 - offset;
                break;
            default:
                throw new IllegalArgumentException();
        }

        return result;
    }
}
