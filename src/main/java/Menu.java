import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Box of the menu screens (type 1, with a title row) and of the in-game info boxes (type 2). It
 * holds either a list of entries to choose from or a text wrapped to the box, which the up and down
 * keys scroll; finished tells that the end of the text is in view.
 */
public final class Menu extends Bounds {
    /**
     * Colour of the bar behind the selected entry; -1 draws no bar.
     */
    public static int highlightColor = -1;
    public int backgroundTopColor = -1;
    public int backgroundBottomColor = -1;
    public int focusColor = 39679;
    public int disabledColor = 8421504;
    public int borderColor = -1;
    public Font font;
    public int lineHeight;
    public int padding = 2;
    /**
     * Scroll marks: frame 0 points up, frame 1 down.
     */
    public SpriteAnimation arrow;
    public int selectedIndex;
    public boolean[] enabled = new boolean[0];
    public boolean finished;
    private int type;
    private int state;
    private int shownHeight;
    private int gap;
    private int anchor;
    private int scroll;
    private String title;
    private String[] items;
    private String[] text;
    private String[] lines = new String[0];

    public Menu(int width, int height, int type) {
        super(width, height);
        this.type = type;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = font.getHeight() + 1;
        arrow = GameScreen2.loadSprite(66);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        if (text != null) {
            setText(text, anchor);
        }
    }

    /**
     * gap is the most space put between list entries; padding is the inner margin.
     */
    public void setSpacing(int gap, int padding) {
        this.gap = gap;
        this.padding = padding;
    }

    /**
     * State 2 opens the box: it grows to its full height over the next frames.
     */
    public void setState(int state) {
        this.state = state;
        shownHeight = 0;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Shows a list; every entry can be taken until disable says otherwise. The title is cleared.
     */
    public void setItems(String[] labels, int anchor) {
        items = labels;
        text = null;
        title = null;
        this.anchor = anchor;
        enabled = new boolean[labels.length];
        for (int i = 0; i < enabled.length; i++) {
            enabled[i] = true;
        }
        selectedIndex = 0;
    }

    /**
     * Shows the texts, each wrapped to the box, from their start. The title is cleared.
     */
    public void setText(String[] texts, int anchor) {
        Vector all = new Vector();
        for (int i = 0; i < texts.length; i++) {
            String[] wrapped = wrap(texts[i], width - arrow.width - 2 * padding, font);
            for (int j = 0; j < wrapped.length; j++) {
                all.addElement(wrapped[j]);
            }
        }
        if (text != texts) {
            title = null;
            scroll = 0;
        }
        items = null;
        text = texts;
        this.anchor = anchor;
        lines = new String[all.size()];
        all.copyInto(lines);
        scroll = Math.max(0, Math.min(scroll, lines.length - visibleLines()));
        finished = scroll + visibleLines() >= lines.length;
    }

    public void setSelection(int index) {
        if (items != null && index >= 0 && index < items.length) {
            selectedIndex = index;
        }
    }

    /**
     * Marks the entry as one that cannot be taken; it is drawn in disabledColor.
     */
    public void disable(int index) {
        enabled[index] = false;
    }

    public void setItemText(String label, int index) {
        items[index] = label;
    }

    public String getSelectedKey() {
        return items[selectedIndex];
    }

    /**
     * Width of the widest entry, 0 without entries.
     */
    public int getMaxWidth() {
        int max = 0;
        for (int i = 0; items != null && i < items.length; i++) {
            max = Math.max(max, font.stringWidth(items[i]));
        }
        return max;
    }

    /**
     * Up (15, 2) and down (17, 8) move the selection round the list, or scroll the text by a line.
     */
    public void handleKey(int key) {
        int step = key == 15 || key == 50 ? -1 : key == 17 || key == 56 ? 1 : 0;
        if (items != null) {
            if (items.length > 0) {
                selectedIndex = (selectedIndex + step + items.length) % items.length;
            }
            return;
        }
        scroll = Math.max(0, Math.min(scroll + step, lines.length - visibleLines()));
        finished = scroll + visibleLines() >= lines.length;
    }

    private int titleHeight() {
        return type == 1 && title != null ? lineHeight + padding : 0;
    }

    private int visibleLines() {
        return Math.max(1, (height - titleHeight() - 2 * padding) / lineHeight);
    }

    public void paint(Graphics g) {
        int h = height;
        if (state == 2) {
            shownHeight += height / 4;
            if (shownHeight >= height) {
                state = 1;
            }
            h = Math.min(height, shownHeight);
        }
        GameScreen2.drawGradient(g, x, y, width, h, backgroundTopColor, backgroundBottomColor, 16, 16, true);
        g.setColor(borderColor);
        g.drawRect(x, y, width - 1, h - 1);
        if (state == 2) {
            return;
        }
        g.setFont(font);
        int top = y + padding;
        if (titleHeight() > 0) {
            g.setColor(-1);
            g.drawString(title, x + width / 2, top, Graphics.TOP | Graphics.HCENTER);
            top += titleHeight();
            g.setColor(borderColor);
            g.drawLine(x, top - padding, x + width - 1, top - padding);
        }
        int textX = anchor == Graphics.HCENTER ? x + (width - arrow.width) / 2 : x + padding;
        if (items != null) {
            int pitch = items.length == 0 ? lineHeight : Math.min(lineHeight + gap, (y + height - padding - top) / items.length);
            top += (pitch - lineHeight) / 2;
            for (int i = 0; i < items.length; i++) {
                if (i == selectedIndex && highlightColor != -1) {
                    g.setColor(highlightColor);
                    g.fillRect(x + 1, top + i * pitch, width - 2, lineHeight);
                }
                g.setColor(!enabled[i] ? disabledColor : i == selectedIndex ? focusColor : 0);
                g.drawString(items[i], anchor == Graphics.HCENTER ? x + width / 2 : textX, top + i * pitch, Graphics.TOP | anchor);
            }
            return;
        }
        g.setColor(0);
        for (int i = scroll; i < lines.length && i < scroll + visibleLines(); i++) {
            g.drawString(lines[i], textX, top + (i - scroll) * lineHeight, Graphics.TOP | anchor);
        }
        arrow.setPosition(x + width - padding - arrow.width, top);
        if (scroll > 0) {
            arrow.setFrame(0);
            arrow.paint(g);
        }
        if (!finished) {
            arrow.setFrame(1);
            arrow.setPosition(arrow.x, y + height - padding - arrow.height);
            arrow.paint(g);
        }
    }

    /**
     * Wraps a text into lines no wider than width in a MIDP font; "\n" breaks a line.
     */
    public static String[] wrap(String text, int width, Font font) {
        return split(text, width, font, null);
    }

    /**
     * The same for a bitmap font.
     */
    public static String[] wrapLines(String text, int width, BitmapFont font) {
        return split(text, width, null, font);
    }

    private static int measure(String s, Font font, BitmapFont bitmap) {
        return font != null ? font.stringWidth(s) : bitmap.textWidth(s);
    }

    private static String[] split(String text, int width, Font font, BitmapFont bitmap) {
        Vector out = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int i = start;
            while (i < end) {
                int space = text.indexOf(' ', i);
                int wordEnd = space < 0 || space > end ? end : space;
                String word = text.substring(i, wordEnd);
                String joined = line.length() == 0 ? word : line + " " + word;
                if (measure(joined, font, bitmap) <= width) {
                    line = joined;
                } else if (line.length() > 0) {
                    out.addElement(line);
                    line = word;
                } else {
                    line = word;
                }
                // A word wider than the box is cut where it no longer fits.
                while (line.length() > 1 && measure(line, font, bitmap) > width) {
                    int cut = line.length() - 1;
                    while (cut > 1 && measure(line.substring(0, cut), font, bitmap) > width) {
                        cut--;
                    }
                    out.addElement(line.substring(0, cut));
                    line = line.substring(cut);
                }
                i = wordEnd + 1;
            }
            if (end < text.length() || line.length() > 0 || out.size() == 0) {
                out.addElement(line);
            }
            start = end + 1;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    public static void clearLines(String[] lines) {
        for (int i = 0; lines != null && i < lines.length; i++) {
            lines[i] = null;
        }
    }

    public static String replace(String text, String from, String to) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        int found;
        while ((found = text.indexOf(from, start)) >= 0) {
            out.append(text.substring(start, found)).append(to);
            start = found + from.length();
        }
        return out.append(text.substring(start)).toString();
    }
}
