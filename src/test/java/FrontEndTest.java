/*
 * Drives the menu screens end to end through one GameScreen2 that each test takes over from the
 * test before, which is why the tests run in name order. Test a makes a first start from cleared
 * records and reaches the main menu, and the later tests move from there and check screen ids,
 * titles, statics and saved records. open picks a menu entry by its position and confirms it, and
 * title reads the current menu's heading by reflection. GameplayTest reuses open and g as well.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus, driven by game keys through GameScreen2 as GameScreen hands them on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    /**
     * Shared across the tests. Test a sets it, and tests d and i replace it after a restart.
     */
    static GameScreen2 g;

    /**
     * Resets the selection to 0 first, so the number of presses of key 17 equals the entry index
     * reached. For example, open(2) presses 17 twice and then 21. It needs a menu to be on screen.
     */
    static void open(int entry) throws Exception {
        Harness.menu(g).setSelection(0);
        for (int i = 0; i < entry; i++) Harness.press(g, 17);
        Harness.press(g, 21);
    }

    static String title() throws Exception {
        return (String) Harness.get(Harness.menu(g), "title");
    }

    @Test
    public void a_firstStartShowsLanguagesSoundQuestionSplashTitleAndMenu() throws Exception {
        // boot(true) clears the records, so the start shows the language list (mode 2) with
        // English already selected.
        g = Harness.boot(true);
        assertEquals(2, GameScreen2.mode);
        assertEquals("English", Harness.menu(g).getSelectedKey());
        // Confirming the language leads to screen 61, the sound question. Key 20 answers it with
        // music off and moves the game to mode 4.
        Harness.press(g, 21);
        assertEquals(61, Harness.screenId());
        Harness.press(g, 20);
        assertFalse(GameScreen2.musicEnabled);
        assertEquals(4, GameScreen2.mode);
        // Zeroing startTime and then screenTimer lets each of the two timed screens end on one
        // tick instead of after real time, which brings the game from mode 4 to mode 5. Key 53
        // then leaves for mode 6 and the main menu.
        Harness.set(g, "startTime", 0L);
        Harness.tick(g);
        Harness.set(g, "screenTimer", 0L);
        Harness.tick(g);
        assertEquals(5, GameScreen2.mode);
        Harness.press(g, 53);
        assertEquals(6, GameScreen2.mode);
        assertEquals(20, Harness.screenId());
        assertEquals("Main menu", title());
    }

    @Test
    public void b_everySubmenuOpensAndGoesBack() throws Exception {
        int[] ids = { 21, 22, 33, 23, 24 };
        String[] titles = { "Play", "High scores", "Settings", "Help", "About" };
        for (int i = 0; i < ids.length; i++) {
            open(i);
            assertEquals(ids[i], Harness.screenId());
            assertEquals(titles[i], title());
            Harness.press(g, 20);
            assertEquals(20, Harness.screenId());
            assertEquals(i, Harness.menu(g).selectedIndex);
        }
    }

    @Test
    public void c_musicEntryTogglesItsLabel() throws Exception {
        // open(2) reaches Settings, and open(1) confirms its second entry, which turns music on
        // from the off set in test a.
        open(2);
        open(1);
        assertTrue(GameScreen2.musicEnabled);
        assertEquals("Music: On", Harness.menu(g).getSelectedKey());
        Harness.press(g, 21);
        assertEquals("Music: Off", Harness.menu(g).getSelectedKey());
        Harness.press(g, 20);
    }

    @Test
    public void d_languageChoiceLoadsItsTableAndOutlivesARestart() throws Exception {
        // The second open(2) reaches a language list of five entries. open(1) picks the second
        // language, returns to Settings (33) and stores "1" in record 0.
        open(2);
        open(2);
        assertEquals(5, ((String[]) Harness.get(Harness.menu(g), "items")).length);
        open(1);
        assertEquals(33, Harness.screenId());
        assertEquals("1", GameScreen2.readRecord(0));
        String play = GameScreen2.strings[0];
        assertNotEquals("Play", play);
        // A restart without clearing records must load the same table again from record 0.
        g = Harness.toMainMenu(false);
        assertEquals(play, GameScreen2.strings[0]);
        open(2);
        open(2);
        // Picking entry 0 again brings the English table back, so that later tests can compare
        // with English titles.
        open(0);
        assertEquals("Play", GameScreen2.strings[0]);
        Harness.press(g, 20);
    }

    @Test
    public void e_resetProgressAsksFirst() throws Exception {
        // Seeds a name and a nonzero record 3, so the reset has something to clear.
        GameScreen2.playerName = "bob";
        GameScreen2.saveRecord("500 0 0 3 1 0 0", 3);
        open(2);
        open(0);
        // Settings entry 0 opens a confirmation message first. Key 20 closes it and keeps the
        // name. Pressing 21 twice confirms, which clears the name and writes seven zeros into
        // record 3.
        assertTrue((Boolean) Harness.get(g, "messageOpen"));
        Harness.press(g, 20);
        assertFalse((Boolean) Harness.get(g, "messageOpen"));
        assertEquals("bob", GameScreen2.playerName);
        Harness.press(g, 21, 21);
        assertNull(GameScreen2.playerName);
        assertEquals("0 0 0 0 0 0 0", GameScreen2.readRecord(3));
        Harness.press(g, 20);
    }

    @Test
    public void f_helpShowsBothTexts() throws Exception {
        // Help has two entries, and they show strings 103 and 104 as their text.
        open(3);
        open(0);
        assertEquals(GameScreen2.strings[103], Harness.text(Harness.menu(g)));
        Harness.press(g, 20);
        open(1);
        assertEquals(GameScreen2.strings[104], Harness.text(Harness.menu(g)));
        Harness.press(g, 20, 20);
    }

    @Test
    public void g_aboutShowsTheVersion() throws Exception {
        // About puts Main.version into its text.
        Main.version = "4.5.6";
        open(4);
        assertTrue(Harness.text(Harness.menu(g)).contains("Version 4.5.6"));
        Harness.press(g, 20);
    }

    @Test
    public void h_highScoresShowTheBestAndTheChallengeTables() throws Exception {
        // High scores entry 0 shows the default best table with dotted leaders between names and
        // scores. Entry 1 leads to a list of three tables titled strings 141 to 143, and each of
        // them holds the default 5000 to 3000 entries.
        open(1);
        open(0);
        assertTrue(Harness.text(Harness.menu(g)).matches("ACE\\.+75000 BLAZE.*ECHO\\.+50000"));
        Harness.press(g, 20);
        open(1);
        for (int i = 0; i < 3; i++) {
            open(i);
            assertEquals(GameScreen2.strings[141 + i], title());
            assertTrue(Harness.text(Harness.menu(g)).matches("ACE\\.+5000 .*ECHO\\.+3000"));
            Harness.press(g, 20);
        }
        Harness.press(g, 20, 20);
    }

    @Test
    public void i_exitAsksFirst() throws Exception {
        // Exit (entry 5) asks on screen 63. Key 20 returns without stopping, and key 19 sets
        // GameScreen.stopRequested. The test then clears that flag and reboots so that later tests
        // start from the main menu again.
        open(5);
        assertEquals(63, Harness.screenId());
        Harness.press(g, 20);
        assertEquals(20, Harness.screenId());
        assertFalse(GameScreen.stopRequested);
        open(5);
        Harness.press(g, 19);
        assertTrue(GameScreen.stopRequested);
        GameScreen.stopRequested = false;
        g = Harness.toMainMenu(false);
    }

    @Test
    public void j_continueCannotBeTakenWithoutAName() throws Exception {
        // With no name set, entry 1 of the Play menu is disabled, and confirming it leaves the
        // game on screen 21.
        GameScreen2.playerName = null;
        open(0);
        assertFalse(Harness.menu(g).enabled[1]);
        open(1);
        assertEquals(21, Harness.screenId());
        Harness.press(g, 20);
    }
}
