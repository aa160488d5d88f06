import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The loading indicator: a text centred on its position, followed by running dots, and a progress
 * bar under it. Type bit 1 shows the text, bit 2 the bar.
 */
public final class Animation extends Bounds {
    private String text;
    private int type;
    private int progress;
    private int frame;

    public Animation(int x, int y, String text, int type) {
        super(0, 0);
        setPosition(x, y);
        this.text = text;
        this.type = type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * progress runs from 0 to 100; a null text keeps the current one.
     */
    public void setText(int progress, String text) {
        this.progress = Math.max(0, Math.min(100, progress));
        if (text != null) {
            this.text = text;
        }
    }

    /**
     * Stops the running dots and empties the bar, ready for the next load.
     */
    public void stop() {
        frame = 0;
        progress = 0;
    }

    public void paint(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0);
        if ((type & 1) != 0 && text != null) {
            String dots = "...".substring(0, frame / 4 % 4);
            g.drawString(text + dots, x - font.stringWidth(text) / 2, y - font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if ((type & 2) != 0) {
            int w = GameScreen2.screenWidth * 2 / 3;
            g.drawRect(x - w / 2, y + 2, w, 6);
            g.setColor(39679);
            g.fillRect(x - w / 2 + 1, y + 3, (w - 1) * progress / 100, 5);
        }
        frame++;
    }
}
