/*
 * Checks the helpers behind the menus and saves: score tables, records, text wrapping, the bitmap
 * font, name entry and the string files. Most calls go to statics of GameScreen2 and Menu or to
 * BitmapFont and T9TextBox objects, and private ones are reached through Harness.call. The class
 * boots once to the main menu from cleared records, so the string table and fonts are loaded
 * before any test builds its own input.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus rest on: score tables, records, text wrapping, fonts, name entry, strings. */
public class RulesTest {
    static GameScreen2 g;
    static GameEngine engine;

    @BeforeClass
    public static void boot() throws Exception {
        g = Harness.toMainMenu(true);
        engine = (GameEngine) Harness.get(g, "engine");
    }

    @Test
    public void scoreTablesSurviveParseAndJoin() throws Exception {
        // Table 2 holds fifteen name and score pairs and table 1 holds five, and each must join
        // back to the exact text it was parsed from.
        String three = "A 9 B 8 C 7 D 6 E 5 F 50 G 40 H 30 I 20 J 10 K 5 L 4 M 3 N 2 O 1";
        GameScreen2.parseTable(2, three);
        assertEquals(three, Harness.call(GameScreen2.class, "joinTable", 2));
        GameScreen2.parseTable(1, "Zed 900 B 8 C 7 D 6 E 5");
        assertEquals("Zed 900 B 8 C 7 D 6 E 5", Harness.call(GameScreen2.class, "joinTable", 1));
    }

    @Test
    public void nthScoreIsReadAndReplaced() throws Exception {
        // Field indexes start at 0.
        assertEquals(5, GameScreen2.parseNthInt("5 12 7", " ", 0));
        assertEquals(7, GameScreen2.parseNthInt("5 12 7", " ", 2));
        // Each case reads as index:expected. updateScoreText(20, 0, index) writes 20 into that
        // field of score record 0, and charAt(0) − '0' turns the digit into the index.
        String[] cases = { "0:20 12 7", "1:5 20 7", "2:5 12 20" };
        for (String c : cases) {
            GameScreen2.scoreRecords[0] = "5 12 7";
            Harness.call(GameScreen2.class, "updateScoreText", 20, 0, c.charAt(0) - '0');
            assertEquals(c.substring(2), GameScreen2.scoreRecords[0]);
        }
    }

    @Test
    public void everySavePointIsStoredAndReadBack() throws Exception {
        // storeRecord(point, true) writes defaults for points 1 to 7. Loading points 3, 5 and 7
        // then gives zero progress, the default best table, an 11-field score record, an empty
        // name and scrollIndex 11.
        for (int point = 1; point <= 7; point++) {
            engine.storeRecord(point, true);
        }
        engine.loadRecord(3, false);
        engine.loadRecord(5, false);
        engine.loadRecord(7, false);
        assertEquals("ACE 75000 BLAZE 70000 COMET 65000 DASH 60000 ECHO 50000", GameScreen2.readRecord(1));
        assertEquals(0, GameEngine.savedTotal + GameScreen2.level + GameScreen2.unlockMasks[0]);
        assertEquals(11, GameScreen2.scoreRecords[1].split(" ").length);
        assertEquals("", GameScreen2.playerName);
        assertEquals(11, GameScreen2.scrollIndex);

        GameEngine.savedTotal = 1234;
        GameScreen2.level = 1;
        GameScreen2.selectedNode = 2;
        GameScreen2.unlockMasks = new int[] { 1023, 5, 0 };
        // While levelComplete is false, point 3 stores seven zeros even though the statics are
        // set. Once it is true, the set values are stored.
        engine.storeRecord(3, false);
        assertEquals("0 0 0 0 0 0 0", GameScreen2.readRecord(3));
        engine.levelComplete = true;
        engine.storeRecord(3, false);
        GameScreen2.playerName = "Zed";
        GameScreen2.scrollIndex = 4;
        engine.storeRecord(7, false);
        GameScreen2.scoreRecords[1] = "1 2 3 4 5 6 7 8 9 10 11";
        engine.storeRecord(5, false);
        engine.loadRecord(3, true);
        engine.loadRecord(5, true);
        GameEngine.savedTotal = 0;
        // savedTotal is zeroed first, so reading 1234 back proves it came from record 3.
        engine.loadRecord(3, false);
        engine.loadRecord(5, false);
        engine.loadRecord(7, false);
        assertEquals(1234, GameEngine.savedTotal);
        assertEquals(2, GameScreen2.selectedNode);
        assertEquals(5, GameScreen2.unlockMasks[1]);
        assertEquals("Zed", GameScreen2.playerName);
        assertEquals(4, GameScreen2.scrollIndex);
        assertEquals("1 2 3 4 5 6 7 8 9 10 11", GameScreen2.scoreRecords[1]);
        engine.levelComplete = false;
    }

    @Test
    public void menuWrapsScrollsAndReplaces() throws Exception {
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Every wrapped line must fit 40 px and the over-long word must be broken. The blank line
        // from "\n\n" must survive after "four", and empty input gives one empty line. The
        // trailing newline adds no third line, and replace changes every occurrence.
        String[] lines = Menu.wrap("one two three four\n\nsupercalifragilistic", 40, f);
        for (String l : lines) assertTrue(l, f.stringWidth(l) <= 40);
        assertTrue(lines.length > 5);
        assertEquals("", lines[java.util.Arrays.asList(lines).indexOf("four") + 1]);
        assertEquals("", Menu.wrap("", 40, f)[0]);
        assertEquals(2, Menu.wrapLines("AB\nCD\n", 100, GameScreen2.textFont).length);
        assertEquals("v 1.2 v 1.2", Menu.replace("v [Ver] v [Ver]", "[Ver]", "1.2"));

        // Key 17 scrolls the text until finished is set, within 40 presses, and key 50 clears
        // finished again.
        Menu box = new Menu(100, 40, 2);
        box.setText(new String[] { GameScreen2.strings[103] }, 4);
        assertFalse(box.finished);
        for (int i = 0; i < 40 && !box.finished; i++) box.handleKey(17);
        assertTrue(box.finished);
        box.handleKey(50);
        assertFalse(box.finished);
    }

    @Test
    public void bitmapFontAlignsTrimmedTextAndFallsBack() throws Exception {
        BitmapFont font = GameScreen2.textFont;
        int w = font.getCharSpacing();
        // textWidth ignores leading and trailing spaces, so " AB " measures two characters.
        assertEquals(2 * w, font.textWidth(" AB "));
        // MIDP anchors TOP|LEFT, TOP|HCENTER and TOP|RIGHT at x 50 must put the first non-white
        // pixel of row 5 at 50, 50 − w and 50 − 2w.
        int[] anchors = { 20, 17, 24 };
        int[] lefts = { 50, 50 - w, 50 - 2 * w };
        for (int i = 0; i < 3; i++) {
            Image img = Image.createImage(100, 20);
            font.drawString(img.getGraphics(), "AB", 50, 0, anchors[i]);
            int[] row = new int[100];
            img.getRGB(row, 0, 100, 0, 5, 100, 1);
            int first = 0;
            while ((row[first] & 0xffffff) == 0xffffff) first++;
            assertEquals(lefts[i], first);
        }
        int[] tops = new int[2];
        for (int i = 0; i < 2; i++) {
            Image img = Image.createImage(100, 40);
            // TOP at y 10 and BOTTOM|LEFT one line lower must give the same first dark pixel in
            // column 51.
            font.drawString(img.getGraphics(), "AB", 50, 10 + i * font.getLineHeight(), i == 0 ? 20 : 36);
            int[] column = new int[40];
            img.getRGB(column, 0, 1, 51, 0, 1, 40);
            while ((column[tops[i]] & 0xffffff) == 0xffffff) tops[i]++;
        }
        assertEquals(tops[0], tops[1]);
        // extraCharIndex depends on languageId: code 252 is extra glyph 6 for language 1 and has
        // none (−1) for language 7. Drawing characters without a glyph must not throw.
        Harness.set(GameScreen2.class, "languageId", 1);
        assertEquals(6, GameScreen2.extraCharIndex(252));
        Harness.set(GameScreen2.class, "languageId", 7);
        assertEquals(-1, GameScreen2.extraCharIndex(252));
        font.drawString(Image.createImage(10, 10).getGraphics(), "\u00fc\u20ac", 0, 0, 20);
    }

    @Test
    public void nameEntryTapsLongPressesSpacesDeletesAndOverwrites() throws Exception {
        // Three taps of key 50 append C after the preset text, and 35 appends a space that 20
        // deletes. A press held for 2 seconds adds the key's digit, and the next key then replaces
        // that digit with its first letter. Moving with 18 and pressing 53 leaves the eight
        // characters unchanged.
        T9TextBox box = new T9TextBox(132, 88, 8, 2);
        for (int i = 0; i < 3; i++) {
            box.keyPressed(50);
            box.keyReleased(50);
        }
        assertEquals("playerC", box.text.toString());
        box.keyPressed(35);
        box.keyReleased(35);
        assertEquals("playerC ", box.text.toString());
        box.keyPressed(20);
        assertEquals("playerC", box.text.toString());
        box.keyPressed(51);
        Harness.set(box, "lastKeyTime", System.currentTimeMillis() - 2000);
        box.keyReleased(51);
        assertEquals("playerC3", box.text.toString());
        box.keyPressed(52);
        assertEquals("playerCG", box.text.toString());
        for (int i = 0; i < 9; i++) box.keyPressed(18);
        box.keyPressed(53);
        box.keyPressed(53);
        assertEquals("playerCG", box.text.toString());
    }

    @Test
    public void everyStringTableHasTheEntriesTheCodeReads() throws Exception {
        // Each file holds a count and then that many UTF strings. Every language must have 150
        // entries, no empty entry at any index the code reads, and the [Ver] placeholder in entry
        // 34.
        for (String code : new String[] { "en", "de", "fr", "es", "it" }) {
            DataInputStream in = new DataInputStream(String.class.getResourceAsStream("/strings_" + code + ".mas"));
            String[] s = new String[in.readInt()];
            for (int i = 0; i < s.length; i++) s[i] = in.readUTF();
            assertEquals(150, s.length);
            for (int i : new int[] { 0, 19, 23, 34, 53, 54, 98, 101, 103, 124, 130, 140, 149 }) assertNotEquals(code + i, "", s[i]);
            assertTrue(s[34].contains("[Ver]"));
        }
    }
}
