/*
 * Hosts the game on a full-screen MIDP canvas. The constructor creates the GameScreen2 logic
 * object and starts a thread whose loop updates it, advances GameScreen2.tickCount, repaints
 * synchronously and sleeps so that a cycle takes about 62 ms. paint clears the screen and hands
 * drawing to GameScreen2, while key events are translated into the game's own key codes through a
 * static table that initKeyMap fills. Size changes go into GameScreen2's static layout fields, and
 * visibility changes ask GameScreen2 to pause.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
        extends GameCanvas
        implements Runnable, CommandListener {

    private GameScreen2 game;
    private Thread gameThread;
    /**
     * Duration of the last cycle in ms, held at 62 when a cycle runs past 500 ms and set to 62
     * whenever the loop sleeps.
     */
    private static int frameTime;
    /**
     * Checked once per cycle, so the loop finishes its current update and paint before stopping.
     */
    public static boolean stopRequested = false;
    /**
     * Platform key codes by slot: 0 left, 1 up, 2 right, 3 down, 4 fire, 5 to 7 soft keys, 8 end
     * or back, 9 clear; Integer.MAX_VALUE marks an empty slot.
     */
    private static int[] keyCodes = new int[10];

    public GameScreen() {
        // Passing false keeps game-action keys delivered to keyPressed and keyReleased instead of
        // suppressing them.
        super(false);

        this.setFullScreenMode(true);
        this.game = new GameScreen2(this);
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Copies the canvas size into GameScreen2's static layout fields; centerX and centerY are both
     * half of a dimension, e.g. 240x320 gives centerX 120 and centerY 160.
     */
    public final void updateSize() {
        GameScreen2.screenWidth = this.getWidth();
        GameScreen2.screenHeight = this.getHeight();
        GameScreen2.centerX = GameScreen2.screenWidth / 2;
        GameScreen2.centerY = GameScreen2.screenHeight / 2;

    }

    /**
     * Platform callback that uses the same arithmetic as updateSize, so both routes leave the
     * layout fields consistent.
     */
    protected final void sizeChanged(int width, int height) {
        GameScreen2.screenWidth = width;
        GameScreen2.screenHeight = height;
        GameScreen2.centerX = GameScreen2.screenWidth / 2;
        GameScreen2.centerY = GameScreen2.screenHeight / 2;
    }

    public final void run() {
        while (!stopRequested) {
            long start = System.currentTimeMillis();

            // An exception in one update is printed, and the loop carries on with the next cycle.
            try {
                game.update();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            GameScreen2.tickCount += 1L;

            // serviceRepaints waits until paint has run, so the timing below includes drawing.
            repaint();
            serviceRepaints();


            // frames slower than half a second are treated as a single cycle
            int len;
            if ((len = (int) (System.currentTimeMillis() - start)) > 500) {
                frameTime = 62;
            } else {
                frameTime = len;
            }

            // Example: a 20 ms cycle sleeps 42 ms, and a cycle of 62 ms or more does not sleep at
            // all.
            int delay = 62 - frameTime;


            if (delay > 0) {
                frameTime = 62;
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

        }

        // After the loop ends, music is stopped through playMusic(-1) if it is enabled, and then
        // the MIDlet exits.
        if (GameScreen2.musicEnabled) {
            GameScreen2.playMusic(-1);
        }
        Main.main.exitMidlet();
    }

    public final void paint(Graphics g) {
        // Clears to black over the size GameScreen2 last recorded, then draws the game; paint
        // errors are printed and not passed on to the platform.
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        try {
            game.paint(g);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void keyPressed(int keyCode) {
        // The game receives translated keys, and unmapped keys pass through with their raw code.
        game.keyPressed(mapKey(keyCode));
    }

    public final void keyReleased(int keyCode) {
        game.keyReleased(mapKey(keyCode));
    }

    /**
     * Showing and hiding the canvas both lead to the same pause request.
     */
    public final void showNotify() {
        pauseGame();

    }

    public final void hideNotify() {
        pauseGame();

    }

    public final void pauseGame() {
        // Skipped when the mode is already 8, the value passed to pause, or when it is 10 or 1.
        if (8 != GameScreen2.mode && 10 != GameScreen2.mode && 1 != GameScreen2.mode) {
            game.pause(8);
        }
    }

    public final void commandAction(Command cmd, Displayable displayable) {
    }

    /**
     * Finds the table slot that holds the key and returns that slot's game code; for example, a
     * code stored in slot 0 gives 18 and one in slot 8 gives 31. Slot 9 and unknown keys return
     * keyCode unchanged, sign included.
     */
    private static int mapKey(int keyCode) {

        // key code 8 keeps its sign, all others are compared by magnitude
        int code = keyCode;
        if (Math.abs(code) != 8) {
            code = Math.abs(keyCode);
        }
        int key;

        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == code) {
                key = i;
                switch (key) {
                    case 0:
                        return 18;
                    case 1:
                        return 15;
                    case 2:
                        return 16;
                    case 3:
                        return 17;
                    case 4:
                        return 21;
                    case 5:
                        return 19;
                    case 6:
                        return 20;
                    case 7:
                        return 22;
                    case 8:
                        return 31;
                    default:
                        return keyCode;
                }
            }
        }

        return keyCode;
    }

    /**
     * Probes every code from -127 to 126, once by its game action and once by its lowercased key
     * name. Each slot keeps the first code that fits, so negative codes take precedence over
     * positive ones.
     */
    public final void initKeyMap() {
        for (int i = 0; i < keyCodes.length; i++) {
            keyCodes[i] = Integer.MAX_VALUE;
        }

        // Slot 6 starts as -4, and because it then counts as set, the scan below never replaces
        // it.
        keyCodes[6] = -4;

        for (int i = -127; i < 127; i++) {
            int gameCode = Integer.MAX_VALUE;
            boolean validGameCode = false;
            String keyName = "n/a";
            boolean validKeyName = false;
            // Either probe may throw for a code the device does not know; the exception only
            // leaves the matching valid flag false.
            try {
                gameCode = getGameAction(i);
                validGameCode = true;
            } catch (Exception e) {
            }
            try {
                keyName = getKeyName(i).toLowerCase();
                validKeyName = true;
            } catch (Exception e) {
            }

            // Number keys are skipped so digits that carry a game action are not bound as
            // directions or fire.
            if (validGameCode && gameCode != Integer.MAX_VALUE && !isNumericKey(i)) {
                switch (gameCode) {
                    case Canvas.LEFT:
                        // Direction keys whose names contain "selection" are left out here; the
                        // name pass can bind them as soft keys instead.
                        if (!(isKeySet(0)) && !containsText(keyName, "selection")) {
                            keyCodes[0] = i;
                        }
                        break;

                    case Canvas.RIGHT:
                        if (!(isKeySet(2)) && !containsText(keyName, "selection")) {
                            keyCodes[2] = i;
                        }
                        break;

                    case Canvas.UP:
                        if (!(isKeySet(1)) && !containsText(keyName, "selection")) {
                            keyCodes[1] = i;
                        }
                        break;

                    case Canvas.DOWN:
                        if (!(isKeySet(3)) && !containsText(keyName, "selection")) {
                            keyCodes[3] = i;
                        }
                        break;

                    case Canvas.FIRE:
                        // Fire is not taken from soft, call, send or confirm keys.
                        if (!(isKeySet(4)) && !containsText(keyName, "soft")) {
                            if (!containsText(keyName, "call") && !containsText(keyName, "send") && !containsText(keyName, "confirm")) {
                                keyCodes[4] = i;
                            }
                        }
                        break;
                }
            }



            // The name pass needs a readable name and also skips number keys.
            if (!(validKeyName) || (keyName == null) || keyName.equals("n/a") || isNumericKey(i)) {
                continue;
            }

            // A name containing "soft" is tested only against the soft key slots: 1 or left gives
            // slot 5, 2 or right gives slot 6, and 3 gives slot 7.
            if (containsText(keyName, "soft")) {
                if (!(isKeySet(5))) {
                    if (containsText(keyName, "1") || containsText(keyName, "left")) {
                        keyCodes[5] = i;
                    }
                }

                if (!(isKeySet(6))) {
                    if (containsText(keyName, "2") || containsText(keyName, "right")) {
                        keyCodes[6] = i;
                    }
                }

                if (!(isKeySet(7))) {
                    if (containsText(keyName, "3")) {
                        keyCodes[7] = i;
                    }
                }
                continue;
            }

            // Only the first matching branch of this chain applies to a code, so a name containing
            // both "left" and "up" fills only slot 0 while that slot is empty; "up" and "down" are
            // ignored in names that also contain "side".
            if (containsText(keyName, "selection")) {
                if (!(isKeySet(5))) {
                    if (containsText(keyName, "left")) {
                        keyCodes[5] = i;
                    }
                }

                if (!(isKeySet(6))) {
                    if (containsText(keyName, "right")) {
                        keyCodes[6] = i;
                    }
                }
            } else if (!(isKeySet(4)) && (containsText(keyName, "navi-center") || containsText(keyName, "center") || containsText(keyName, "select"))) {
                keyCodes[4] = i;
            } else if (!(isKeySet(0)) && containsText(keyName, "left")) {
                keyCodes[0] = i;
            } else if (!(isKeySet(2)) && containsText(keyName, "right")) {
                keyCodes[2] = i;
            } else if (!(isKeySet(1)) && containsText(keyName, "up") && !containsText(keyName, "side")) {
                keyCodes[1] = i;
            } else if (!(isKeySet(3)) && containsText(keyName, "down") && !containsText(keyName, "side")) {
                keyCodes[3] = i;
            } else if (!(isKeySet(8)) && ((containsText(keyName, "end") && !containsText(keyName, "send")) || containsText(keyName, "on/off") || containsText(keyName, "back"))) {
                // "end" counts unless it is part of "send".
                keyCodes[8] = i;
            } else if (!(isKeySet(9))) {
                // A bare "c" counts only when getGameAction returned 0, meaning no game action; if
                // that call threw, gameCode stays at Integer.MAX_VALUE and "c" does not match.
                if (containsText(keyName, "clear") || (keyName.equals("c") && gameCode == 0)) {
                    keyCodes[9] = i;
                }
            }
        }

        // Stores magnitudes so mapKey, which also drops the sign, matches keys reported as either
        // negative or positive; 8 keeps its sign, and empty slots stay at Integer.MAX_VALUE.
        for (int i = 0; i < keyCodes.length; i++) {
            if (Math.abs(keyCodes[i]) != 8) {
                keyCodes[i] = Math.abs(keyCodes[i]);
            }
        }


    }

    /**
     * True for the codes of the keys 0 to 9, * and #.
     */
    private static boolean isNumericKey(int key) {
        if ((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9)) {
            return true;
        }
        return ((key == Canvas.KEY_STAR) || (key == Canvas.KEY_POUND));
    }

    /**
     * Case-sensitive; initKeyMap lowercases names before calling it.
     */
    private static boolean containsText(String text, String search) {
        return text.indexOf(search) != -1;
    }

    /**
     * Any value other than Integer.MAX_VALUE counts as set, including the preset -4.
     */
    private static boolean isKeySet(int keyCodesIndex) {
        return keyCodes[keyCodesIndex] != Integer.MAX_VALUE;
    }
}
