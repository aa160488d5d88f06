import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game's classes in MicroEmulator's headless host with the device profile of stubs/ and
 * a record store in memory, and drives GameScreen2 by game key codes as GameScreen does.
 */
public class Harness {
    static GameScreen screen;

    /** A first start: empty records, then up to the language list. */
    static GameScreen2 boot(boolean clearRecords) throws Exception {
        if (screen == null) {
            Headless h = new Headless();
            Common common = (Common) get(h, "emulator");
            ArrayList<String> args = new ArrayList<>();
            args.add("--rms");
            args.add("memory");
            common.initParams(args, new DeviceEntry("phone", null, "device/device.xml", true, false), J2SEDevice.class);
            // The canvas's own game loop ends at once; the tests step the game themselves.
            GameScreen.stopRequested = true;
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
            screen = new GameScreen();
            screen.updateSize();
            ((Thread) get(screen, "gameThread")).join();
            GameScreen.stopRequested = false;
        }
        if (clearRecords) {
            try {
                RecordStore.deleteRecordStore("ds");
            } catch (Exception e) {
            }
        }
        // A start of the program: the screen statics hold their first values again.
        for (String f : new String[] { "screenId", "prevScreenId", "nextScreenId", "prevMode", "nextMode", "variant" }) {
            set(GameScreen2.class, f, -1);
        }
        set(GameEngine.class, "narratedKinds", 0);
        GameEngine.savedTotal = GameScreen2.level = GameScreen2.selectedNode = 0;
        GameScreen2.playerName = null;
        GameScreen2.musicEnabled = GameScreen2.levelUp = false;
        GameScreen2.tickCount = 1;
        GameScreen2 g = new GameScreen2(screen);
        set(screen, "game", g);
        for (int i = 0; i < 4; i++) {
            tick(g);
        }
        return g;
    }

    /** Boots to the main menu; a first start picks English and no sound. */
    static GameScreen2 toMainMenu(boolean clearRecords) throws Exception {
        GameScreen2 g = boot(clearRecords);
        if (GameScreen2.mode == 2) {
            press(g, 21);
        }
        press(g, 20);
        set(g, "startTime", 0L);
        tick(g);
        set(g, "screenTimer", 0L);
        tick(g);
        press(g, 21);
        return g;
    }

    static void tick(GameScreen2 g) throws Exception {
        try {
            g.update();
        } catch (Exception e) {
            // GameScreen.run prints it and goes on: a frame that starts a transition races its worker.
            e.printStackTrace();
        }
        // Waits for a transition's worker, as a player waits out its 600 ms loading screen.
        Thread worker = (Thread) get(g, "worker");
        if (worker != null) worker.join();
    }

    static void press(GameScreen2 g, int... keys) throws Exception {
        for (int key : keys) {
            g.keyPressed(key);
            tick(g);
            g.keyReleased(key);
        }
    }

    static int screenId() throws Exception {
        return (Integer) get(GameScreen2.class, "screenId");
    }

    static Menu menu(GameScreen2 g) throws Exception {
        return (Menu) get(g, "menu");
    }

    static String text(Menu m) throws Exception {
        return String.join(" ", (String[]) get(m, "lines"));
    }

    static Field field(Class<?> c, String name) throws Exception {
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) throw e;
            }
        }
    }

    /** A field of an object, or a static one when o is a Class. */
    static Object get(Object o, String name) throws Exception {
        return o instanceof Class ? field((Class<?>) o, name).get(null) : field(o.getClass(), name).get(o);
    }

    static void set(Object o, String name, Object v) throws Exception {
        if (o instanceof Class) field((Class<?>) o, name).set(null, v);
        else field(o.getClass(), name).set(o, v);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(o instanceof Class ? null : o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
