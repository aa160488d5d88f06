/*
 * Plays levels from the main menu mostly by pressing keys and ticking GameScreen2, and sets engine
 * fields only where play would take too long. The tests share one screen and engine and run in
 * name order, each going on from where the last one left off. The tutorial reaches the map, then a
 * campaign level is cleared and its save survives a restart. Next the pause menu is used, and last
 * a challenge score is entered. shoot aims by choosing how long fire is held, using flight to
 * predict the distance covered.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Levels from the archive, played by keys through GameScreen2 and GameEngine, and their rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameplayTest {
    /**
     * Test b replaces both after its restart.
     */
    static GameScreen2 g;
    static GameEngine e;

    @BeforeClass
    public static void boot() throws Exception {
        g = Harness.toMainMenu(true);
        e = (GameEngine) Harness.get(g, "engine");
    }

    static int state() throws Exception {
        return (Integer) Harness.get(e, "state");
    }

    static Entity[] targets() throws Exception {
        return (Entity[]) Harness.get(e, "targets");
    }

    static void ticks(int n) throws Exception {
        for (int i = 0; i < n; i++) Harness.tick(g);
    }

    /** Holds fire until the panel gives a shot of about the distance, lets go and waits for the landing. */
    static void shoot(int pixels) throws Exception {
        // Tries fills from 4 to 100 in steps of 4 and keeps the one whose predicted flight is
        // nearest to the wanted distance. Fire is held until panelFill reaches that fill in state
        // 2, then released. The test ticks until state 1 returns (after at least 3 ticks) or the
        // level ends in state 4, with at most 400 ticks.
        int best = 4;
        for (int p = 4; p <= 100; p += 4) {
            if (Math.abs(flight(p) - pixels) < Math.abs(flight(best) - pixels)) best = p;
        }
        g.keyPressed(21);
        while ((Integer) Harness.get(e, "panelFill") < best || state() != 2) Harness.tick(g);
        g.keyReleased(21);
        for (int i = 0; i < 400 && (i < 3 || state() != 1) && state() != 4; i++) Harness.tick(g);
        Harness.tick(g);
    }

    static int flight(int fill) {
        // Starts at 48 × 7 × fill / 153 in sixteenths of a pixel and cuts the speed to 11/12 each
        // step until it rounds to 0, summing as it goes. For fill 100 the speed starts at 219 and
        // then drops to 200. The sum >> 4 gives pixels.
        int v = 48 * 7 * fill / 153, s = 0;
        for (; v != 0; v = v * 11 / 12) s += v;
        return s >> 4;
    }

    @Test
    public void a_tutorialIsPlayedByItsPromptsToTheMap() throws Exception {
        // Reuses FrontEndTest.open by pointing its screen at this one. With no name, Play entry 0
        // and then entry 0 reach screen 39, and confirming starts the tutorial (level type 6) in
        // state 10.
        FrontEndTest.g = g;
        GameScreen2.playerName = null;
        FrontEndTest.open(0);
        FrontEndTest.open(0);
        assertEquals(39, Harness.screenId());
        Harness.press(g, 21);
        assertEquals(6, e.levelType());
        assertEquals(10, state());
        Harness.press(g, 21);
        for (int i = 0; i < 300 && state() != 1; i++) Harness.tick(g);
        // These keys answer the prompts up to step 5. There the tutorial stops blocking play, so
        // one real shot at the first target moves it to step 6 and ends the level (state 4).
        Harness.press(g, 21, 21, 16, 21, 18, 21);
        assertEquals(5, Harness.get(e, "tutorialStep"));
        assertFalse(e.isTutorialActive());
        shoot((targets()[0].posY - e.player.posY) >> 4);
        assertEquals(6, Harness.get(e, "tutorialStep"));
        assertEquals(4, state());
        Harness.press(g, 21, 21, 21, 21, 21);
        assertFalse(e.isTutorialActive());
        Harness.press(g, 21);
        assertEquals(11, GameScreen2.mode);
    }

    @Test
    public void b_campaignLevelIsNarratedPreviewedAndCleared() throws Exception {
        // Key 21 is pressed until mode 7. The narration in state 6 takes two presses to reach the
        // preview in state 8, which ends by itself in state 1.
        for (int i = 0; i < 100 && GameScreen2.mode != 7; i++) Harness.press(g, 21);
        assertEquals(6, state());
        Harness.press(g, 21, 21);
        assertEquals(8, state());
        for (int i = 0; i < 400 && state() == 8; i++) Harness.tick(g);
        assertEquals(1, state());
        for (int t = 0; t < 2; t++) {
            // Each target is hit in its order with a shot over its vertical distance from the
            // blob.
            shoot((targets()[t].posY - e.player.posY) >> 4);
            assertTrue(targets()[t].hit);
        }
        assertEquals(4, state());
        assertTrue(e.levelComplete);
        Harness.press(g, 21);
        // The expected total is the level score plus 100 per shot left plus the time bonus, and 60
        // ticks are enough to tally it.
        int sum = e.player.score + 100 * e.player.shotsLeft + (Integer) Harness.get(e, "timeBonus");
        ticks(60);
        assertEquals(sum, (int) (Integer) Harness.get(e, "score"));
        Harness.press(g, 21);
        assertEquals(11, GameScreen2.mode);
        assertEquals(1, GameScreen2.unlockMasks[0]);
        assertTrue(GameScreen2.parseNthInt(GameScreen2.scoreRecords[0], " ", 0) > 0);
        assertTrue(GameScreen2.readRecord(3).endsWith(" 1 0 0"));

        // The name, first score record and savedTotal are cleared and the game restarted without
        // clearing records, so equality proves that all three were saved and loaded again.
        String kept = GameScreen2.playerName + GameScreen2.scoreRecords[0] + GameEngine.savedTotal;
        GameScreen2.playerName = GameScreen2.scoreRecords[0] = null;
        GameEngine.savedTotal = 0;
        g = Harness.toMainMenu(false);
        e = (GameEngine) Harness.get(g, "engine");
        assertEquals(kept, GameScreen2.playerName + GameScreen2.scoreRecords[0] + GameEngine.savedTotal);
        FrontEndTest.g = g;
        FrontEndTest.open(0);
        FrontEndTest.open(1);
        assertEquals(1, GameScreen2.unlockMasks[0]);
    }

    @Test
    public void c_pauseMenuContinuesRestartsAndLeaves() throws Exception {
        // The test enters the level until state 1. Key 19 opens pause screen 52, and 21 there
        // leads to 51. Keys 19, 17 and 21 then restart the level into its preview (state 8).
        // hideNotify pauses in mode 8, and 19 resumes mode 7. Pause entry 3 leaves for the main
        // menu (20).
        for (int i = 0; i < 100 && GameScreen2.mode != 7; i++) Harness.press(g, 21);
        for (int i = 0; i < 400 && state() != 1; i++) Harness.press(g, 21);
        Harness.press(g, 19);
        assertEquals(52, Harness.screenId());
        Harness.press(g, 21);
        assertEquals(51, Harness.screenId());
        Harness.press(g, 19, 17, 21);
        assertEquals(8, state());
        Harness.screen.hideNotify();
        assertEquals(8, GameScreen2.mode);
        Harness.press(g, 19);
        assertEquals(7, GameScreen2.mode);
        Harness.press(g, 21, 19);
        Harness.menu(g).setSelection(3);
        Harness.press(g, 21);
        assertEquals(20, Harness.screenId());
    }

    @Test
    public void d_challengeKeepsHalfItsTargetsAndEntersABetterScore() throws Exception {
        // Challenge level (3, 0) keeps three targets in order 0 to 2 and hides three kind 11
        // entities.
        e.startLevel(3, 0);
        assertEquals(3, targets().length);
        int hidden = 0;
        for (Entity t : (Entity[]) Harness.get(e, "entities")) {
            if (t.kind == 11 && !t.visible) hidden++;
        }
        assertEquals(3, hidden);
        for (int i = 0; i < 3; i++) assertEquals(i, targets()[i].order);
        FrontEndTest.open(0);
        FrontEndTest.open(2);
        Harness.press(g, 21);
        assertEquals(3, e.levelType());
        // A high score with every target taken, so the key presses reach name entry (screen 49).
        // Confirming it puts the default name and bonusScore first in the table and in record 2.
        e.player.score = 9999;
        Harness.set(e, "targetIndex", 3);
        for (int i = 0; i < 12 && Harness.screenId() != 49; i++) Harness.press(g, 21);
        Harness.press(g, 21);
        String[] table = (String[]) Harness.get(GameScreen2.class, "scoresA");
        assertEquals("player " + GameEngine.bonusScore, table[0] + " " + table[1]);
        assertTrue(GameScreen2.readRecord(2).startsWith("player "));
    }
}
