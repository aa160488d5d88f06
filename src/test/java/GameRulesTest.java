/*
 * Checks single rules of GameEngine and the entity classes by calling update, keyPressed,
 * startLevel, storeRecord and onHit directly, and reads or writes private fields through Harness.
 * The class boots once to the main menu from cleared records. Before each test it restarts level
 * (0, 0) and forces state 3 with nothing pending, so one update applies the rule under test. The
 * helpers create a blob or monster with reset already called, and touch repeats the order in which
 * GameEngine.update resolves a contact.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a level rests on: aim, walls, target order, results, progress, paths and contacts. */
public class GameRulesTest {
    static GameEngine e;

    @BeforeClass
    public static void boot() throws Exception {
        e = (GameEngine) Harness.get(Harness.toMainMenu(true), "engine");
    }

    @Before
    public void level() throws Exception {
        // Sets nextState to -1 so that no pending switch overrides the forced state 3 on the next
        // update.
        e.startLevel(0, 0);
        Harness.set(e, "state", 3);
        Harness.set(e, "nextState", -1);
    }

    static Player2 blobAt(int x, int y) {
        Player2 p = new Player2(x, y);
        p.reset();
        return p;
    }

    /** Contact as GameEngine.update makes it: the entity first, then the blob. */
    static Player2 touch(Entity m, Player2 p) {
        // Kinds 6 and 11 get no entity-side onHit here; only the blob reacts to them.
        if (m.kind != 6 && m.kind != 11) m.onHit(p);
        p.onHit(m);
        return p;
    }

    static Monster monster(int kind, int x, int y) {
        Monster m = new Monster(x, y, kind);
        m.reset();
        return m;
    }

    @Test
    public void shotsFlyWhereTheCannonPoints() {
        // isqrt rounds down: 2304 is 48 squared, and 2303 gives 47.
        assertEquals(48, GameEngine.isqrt(2304));
        assertEquals(47, GameEngine.isqrt(2303));
        assertEquals(0, GameEngine.isqrt(0));
        // Angles are in degrees and the result is scaled by the second argument: sin 30° × 100 =
        // 50, sin −90° × 100 = −100, cos 360° × 100 = 100.
        assertEquals(50, GameEngine.sinMul(30, 100));
        assertEquals(-100, GameEngine.sinMul(-90, 100));
        assertEquals(100, GameEngine.cosMul(360, 100));
        // stepAlong moves d pixels along angle a, with 0° pointing up (y falling) and angles
        // turning clockwise. So 90° from (100, 100) gives (148, 100) and 180° gives (100, 148).
        for (int a = 0; a < 360; a += 15) {
            int[] p = Entity.stepAlong(100, 100, 48, a);
            assertEquals(-GameEngine.sinMul(a, -48) + 100, p[0]);
            assertEquals(GameEngine.cosMul(a, -48) + 100, p[1]);
        }
        assertArrayEquals(new int[] { 100, 148 }, Entity.stepAlong(100, 100, 48, 180));
        assertArrayEquals(new int[] { 148, 100 }, Entity.stepAlong(100, 100, 48, 90));
        // The vector (30, 40) has length 50, so scaling it to 10 gives (6, 8).
        assertArrayEquals(new int[] { 6, 8 }, Entity.directionTo(0, 0, 30, 40, 10));
    }

    @Test
    public void wallsTurnTheBlobBack() {
        // Positions are in sixteenths of a pixel, so 10 << 4 is pixel 10. Moving left from there,
        // one update turns velX positive, holds posX at pixel 10 and starts a flip with speed at
        // least 2.
        e.player.posX = 10 << 4;
        e.player.velX = -100;
        e.update();
        assertTrue(e.player.velX > 0);
        assertEquals(10 << 4, e.player.posX);
        assertTrue(e.player.flipSpeedX >= 2 && e.player.flipAngleX < 180);
    }

    @Test
    public void targetsCountOnlyInTheirOrder() throws Exception {
        // Trying target 1 first must leave targetIndex at 0, and target 0 then raises it to 1. The
        // blob and its trap point are set on the target with a small downward speed, and two
        // updates let it land.
        Entity[] t = (Entity[]) Harness.get(e, "targets");
        for (int i : new int[] { 1, 0 }) {
            Harness.set(e, "state", 3);
            Harness.set(e, "nextState", -1);
            e.player.posX = e.player.trapX = t[i].posX;
            e.player.posY = e.player.trapY = t[i].posY;
            e.player.velY = 2;
            e.update();
            e.update();
            assertEquals(1 - i, Harness.get(e, "targetIndex"));
        }
        assertEquals(500, e.player.score);
        assertEquals(3, e.player.shotsLeft);
    }

    @Test
    public void resultsCountInHundredsAndTakeBackTheOvershoot() throws Exception {
        // Results tally in state 5. The bonuses total 250 + 30 + 2 × 100 = 480. The first update
        // adds 100, and after ten more the score stops at exactly 480, not at the next multiple of
        // 100.
        Harness.set(e, "state", 5);
        Harness.set(e, "pointsBonus", 250);
        Harness.set(e, "timeBonus", 30);
        Harness.set(e, "shotBonus", 2);
        e.update();
        assertEquals(100, Harness.get(e, "score"));
        for (int i = 0; i < 10; i++) e.update();
        assertEquals(480, Harness.get(e, "score"));
    }

    @Test
    public void aFirstCompletionUnlocksAndABetterReplayIsARecord() throws Exception {
        // Three results are confirmed against previousBest 300 at node 3. Round 0 scores 400 as a
        // first completion, round 1 scores 400 again and round 2 scores 200. Every round leaves
        // bit 3 (8) set in mask 0, and exitRequested is set in rounds 0 and 2 but not in round 1.
        GameScreen2.level = 0;
        GameScreen2.selectedNode = 3;
        GameScreen2.unlockMasks = new int[3];
        for (int round = 0; round < 3; round++) {
            e.levelComplete = true;
            Harness.set(e, "exitRequested", false);
            Harness.set(e, "state", 5);
            Harness.set(e, "previousBest", 300);
            Harness.set(e, "score", round == 2 ? 200 : 400);
            // With the bonuses zeroed, key 21 ends the results without any tally.
            for (String f : new String[] { "pointsBonus", "timeBonus", "shotBonus" }) Harness.set(e, f, 0);
            e.keyPressed(21);
            assertEquals(8, GameScreen2.unlockMasks[0]);
            assertEquals(round == 0, Harness.get(e, "firstCompletion"));
            assertEquals(round != 1, Harness.get(e, "exitRequested"));
        }
        // After the rounds, the menu's first line is strings[126].
        assertEquals(GameScreen2.strings[126], ((String[]) Harness.get(Harness.get(e, "menu"), "lines"))[0]);
    }

    @Test
    public void clearingAGalaxySavesTheNextOne() throws Exception {
        // With mask 0 full (1023 is ten set bits), storeRecord(3, false) sets levelUp and writes
        // "1" as field 2 of record 3 only when mask 1 is still 0. If mask 1 already holds 1,
        // levelUp stays false and the field is "0".
        GameScreen2.level = 0;
        e.levelComplete = true;
        Harness.set(e, "firstCompletion", true);
        for (int next : new int[] { 0, 1 }) {
            GameScreen2.unlockMasks = new int[] { 1023, 1 - next, 0 };
            e.storeRecord(3, false);
            assertEquals(next == 1, GameScreen2.levelUp);
            assertEquals(String.valueOf(next), GameScreen2.readRecord(3).split(" ")[2]);
        }
    }

    @Test
    public void actorsWalkOpenPathsBackAndClosedPathsRound() throws Exception {
        // Paths are flat x,y pairs: an open two-point line and a loop that ends at its start. Over
        // 200 ticks each actor must reach x 60 and later come back near (10, 10), and only the
        // loop takes it down to y 60.
        short[][] paths = { { 10, 10, 60, 10 }, { 10, 10, 60, 10, 60, 60, 10, 10 } };
        for (short[] path : paths) {
            Character c = new Character(10, 10, 2, 4, 18);
            c.path = path;
            c.reset();
            int far = 0, low = 0, back = 0;
            for (int i = 0; i < 200; i++) {
                c.tick();
                far = Math.max(far, c.posX >> 4);
                low = Math.max(low, c.posY >> 4);
                c.move();
                if (far >= 59 && (c.posX >> 4) < 12 && (c.posY >> 4) < 12) back++;
            }
            assertEquals(60, far);
            assertTrue(back > 0);
            assertEquals(path.length > 4 ? 60 : 10, low);
        }
        // A kind 13 actor on a three-point path. The first time its reverse flag is seen, bounce
        // is called once more, and the actor must still get back below x 15.
        Character enemy = new Character(10, 10, 2, 4, 13);
        enemy.path = new short[] { 10, 10, 35, 10, 60, 10 };
        enemy.reset();
        boolean undone = false, home = false;
        for (int i = 0; i < 200; i++) {
            enemy.tick();
            enemy.move();
            // the move that turns it at the far end is undone once
            if (!undone && (Boolean) Harness.get(enemy, "reverse")) {
                undone = true;
                enemy.bounce();
            }
            home |= undone && enemy.posX >> 4 < 15;
        }
        assertTrue(home);
    }

    @Test
    public void theEnemyThrowsBombsAgainAndABombFreezesTheBlob() throws Exception {
        // Level (1, 6) in state 1. A throw is counted each time effects[0] turns from not flying
        // to active and not exploding, and two throws must appear within 600 updates.
        e.startLevel(1, 6);
        Harness.set(e, "state", 1);
        Entity[] effects = (Entity[]) Harness.get(e, "effects");
        int throwsSeen = 0;
        boolean wasActive = false;
        for (int i = 0; i < 600 && throwsSeen < 2; i++) {
            e.update();
            boolean active = effects[0] != null && effects[0].active && !effects[0].exploding;
            if (active && !wasActive) throwsSeen++;
            wasActive = active;
        }
        assertEquals(2, throwsSeen);
        Entity bomb = effects[0];
        assertEquals(30, bomb.kind);
        // With the bomb moved onto the blob, one update marks it hit and freezes the blob. Key 21
        // then leaves the phase at 1, and after 40 updates the freeze has ended.
        bomb.posX = e.player.posX;
        bomb.posY = e.player.posY;
        e.update();
        assertTrue(bomb.hit && e.player.frozen);
        e.keyPressed(21);
        e.update();
        assertEquals(1, e.getPhase());
        for (int i = 0; i < 40; i++) e.update();
        assertFalse(e.player.frozen);
        // animateAll drops the inactive effect and moves the live one down to slot 0, which lowers
        // effectCount from 2 to 1.
        Character spent = new Character(0, 0, 1, 1, 30), live = new Character(0, 0, 1, 1, 30);
        live.reset();
        spent.active = false;
        effects[0] = spent;
        effects[1] = live;
        Harness.set(e, "effectCount", 2);
        e.animateAll();
        assertEquals(1, Harness.get(e, "effectCount"));
        assertSame(live, effects[0]);
    }

    @Test
    public void aVortexDrawsACaughtBlobToItsMiddleAndLetsAFastOneGo() throws Exception {
        // Three starts near the kind 15 vortex in level (1, 4): 30 px right at speed 40, 45 px
        // right at speed 120, and 6 px up and left at rest. Each start uses one shot. The first
        // and third must end at the vortex's exact centre, and the fast one must end elsewhere.
        e.startLevel(1, 4);
        Entity v = null;
        for (Entity m : (Entity[]) Harness.get(e, "entities")) if (m.kind == 15) v = m;
        for (int off : new int[] { 30, 45, -6 }) {
            Harness.set(e, "state", 3);
            Harness.set(e, "nextState", -1);
            int shots = e.player.shotsLeft;
            e.player.posX = v.posX + (off << 4);
            e.player.posY = v.posY + (off < 0 ? off << 4 : 0);
            e.player.velX = off == 30 ? 40 : off == 45 ? 120 : 0;
            e.player.velY = 0;
            for (int i = 0; i < 600 && e.getPhase() == 3; i++) e.update();
            assertEquals(shots - 1, e.player.shotsLeft);
            assertEquals(off != 45, e.player.posY == v.posY && e.player.posX == v.posX);
        }
    }

    @Test
    public void everyKindReactsToTheBlob() {
        // Each kind is touched by a fresh blob at the same spot. Kind 0 gives 100 points and kind
        // 1 gives 250. Kind 3 leaves 3 shots.
        assertEquals(100, touch(monster(0, 50, 50), blobAt(50, 50)).score);
        assertEquals(250, touch(monster(1, 50, 50), blobAt(50, 50)).score);
        assertEquals(3, touch(monster(3, 50, 50), blobAt(50, 50)).shotsLeft);
        touch(monster(4, 50, 50), blobAt(50, 50));
        assertTrue(Player2.immune);
        // Each power-up ends the one before it: slow (5) clears immune (4), and emp (2) clears
        // glued (7).
        touch(monster(5, 50, 50), blobAt(50, 50));
        assertTrue(GameEngine.slowActive && !Player2.immune);
        touch(monster(7, 50, 50), blobAt(50, 50));
        assertTrue(Player2.glued);
        touch(monster(2, 50, 50), blobAt(50, 50));
        assertTrue(GameEngine.empActive && !Player2.glued);
        // The mine (9) does nothing while emp is active. After setPowerUp(-1) it is hit and the
        // blob is lost. startLevel must then clear every power-up flag.
        Monster mine = monster(9, 50, 50);
        assertFalse(touch(mine, blobAt(50, 50)).lost || mine.hit);
        GameEngine.setPowerUp(-1);
        assertTrue(touch(mine, blobAt(50, 50)).lost && mine.hit);
        for (int k : new int[] {2, 4, 5, 7}) {
            touch(monster(k, 50, 50), blobAt(50, 50));
            e.startLevel(2, 9);
            assertFalse(Player2.immune || Player2.glued || GameEngine.empActive || GameEngine.slowActive);
        }

        // Touching kind 6 sends the blob to its partner's position, airborne.
        Monster in = monster(6, 50, 50), out = monster(6, 200, 90);
        in.partner = out;
        Player2 p = touch(in, blobAt(50, 50));
        assertTrue(p.posX == out.posX && p.posY == out.posY && p.isAirborne());

        // At 50 px, kind 10 pushes the blob away from it; at 10 px it bumps the blob. Kind 12
        // loses the blob. Kind 11 gives hitLevel 2 at the centre and 1 at 20 px.
        assertTrue(touch(monster(10, 100, 100), blobAt(150, 100)).velX < 0);
        assertTrue(touch(monster(10, 100, 100), blobAt(110, 100)).bumped);
        assertTrue(touch(monster(12, 100, 100), blobAt(100, 100)).lost);
        assertEquals(2, touch(monster(11, 100, 100), blobAt(100, 100)).hitLevel);
        assertEquals(1, touch(monster(11, 100, 100), blobAt(120, 100)).hitLevel);
        // Kind 15 pulls the blob inward and sets a drag with its trap at the centre, and kind 16
        // pushes outward.
        p = touch(monster(15, 100, 100), blobAt(140, 100));
        assertTrue(p.velX < 0 && p.dragActive && p.trapX == 100 << 4);
        assertTrue(touch(monster(16, 100, 100), blobAt(140, 100)).velX > 0);
        // The kind 18 rock bumps the blob, turns itself inactive and activates child 3.
        Character rock = new Character(100, 100, 2, 2, 18);
        rock.reset();
        assertTrue(touch(rock, blobAt(100, 100)).bumped && !rock.active && rock.children[3].active);
        Character enemy = new Character(100, 100, 1, 2, 13);
        enemy.reset();
        assertTrue(touch(enemy, blobAt(100, 100)).bumped);
        // Kinds 20 to 28 all bump the blob, and only kinds 26 to 28 also start a shake of 10.
        for (int k = 20; k <= 28; k++) {
            Monster box = monster(k, 100, 100);
            assertTrue(touch(box, blobAt(100, 100)).bumped);
            assertEquals(k >= 26 ? 10 : 0, box.shakeTimer);
        }
    }
}
