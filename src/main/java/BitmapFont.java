import javax.microedition.lcdui.Graphics;

/**
 * Draws text with sprite glyphs. Every character advances by the same fixed amount: the primary
 * glyph width plus the extra advance.
 */
public final class BitmapFont {

    private SpriteAnimation primaryFont;
    private SpriteAnimation secondaryFont;
    private int lineHeight;
    private int charSpacing;

    /**
     * A negative secondaryId loads no secondary font. Any character then drawn from it fails
     * unless extraCharIndex returns a negative value.
     */
    public BitmapFont(int primaryId, int secondaryId, int advance) {
        primaryFont = GameScreen2.loadSprite(primaryId);
        if (secondaryId >= 0) {
            secondaryFont = GameScreen2.loadSprite(secondaryId);
        }
        lineHeight = primaryFont.height;
        charSpacing = primaryFont.width + advance;
    }

    /**
     * Spaces at either end are not counted, so the alignment offsets in drawString work from
     * trimmed text while all characters are still drawn.
     */
    public final int textWidth(String text) {
        return text.trim().length() * charSpacing;
    }

    public final int charsWidth(int len) {
        return len * charSpacing;
    }

    public final int getCharSpacing() {
        return charSpacing;
    }

    public final int getLineHeight() {
        return lineHeight;
    }

    /**
     * The align bits follow the Graphics anchors; BOTTOM and BASELINE both put y at the glyphs'
     * bottom. With TOP or LEFT, or no vertical or horizontal bit, y or x is left unchanged.
     */
    public final void drawString(Graphics g, String text, int x, int y, int align) {
        SpriteAnimation font = null;
        int total = textWidth(text);
        int baseY = y;

        if ((align & Graphics.TOP) == 0) {
            if ((align & Graphics.VCENTER) != 0) {
                baseY = y - (lineHeight >> 1);
            } else if ((align & (Graphics.BASELINE | Graphics.BOTTOM)) != 0) {
                baseY = y - lineHeight;
            }
        }

        if ((align & Graphics.LEFT) == 0) {
            if ((align & Graphics.HCENTER) != 0) {
                x = x - (total >> 1);
            } else if ((align & Graphics.RIGHT) != 0) {
                x = x - total;
            }
        }

        for (int i = 0; i < text.length(); ++i) {
            int mapped = text.charAt(i);
            // Lower case is folded to upper case, then ASCII 32 to 90 maps to primary frames 0 to
            // 58; for example 'A' (65) becomes frame 33.
            if (mapped >= 97 && mapped <= 122) {
                mapped -= 32;
            }
            if (mapped >= 32 && mapped <= 90) {
                mapped = mapped - 32;
                font = primaryFont;
            } else if ((mapped = GameScreen2.extraCharIndex(mapped)) < 0) {
                mapped = 10;
                font = primaryFont;
            } else {
                font = secondaryFont;
            }

            // Frame 10 of the primary font is the fallback for anything outside the chosen font's
            // sequence.
            if (mapped < 0 || mapped >= font.sequence.length) {
                mapped = 10;
                font = primaryFont;
            }

            font.setFrame(mapped);
            font.setPosition(x, baseY);
            font.paint(g);
            x += charSpacing;
        }
    }
}
