/*
 * MIDlet entry point that copies the descriptor's version, volume and vibration properties into
 * static settings, builds the single GameScreen canvas on the first start, then shows it and
 * pauses the game on every start or resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static String version = "1.10.5";

    private boolean started = false;

    public static Display display;
    public static Main main;
    public static GameScreen canvas;

    // Constructor
    public Main() {
    }

    // Method used in the initialization of the program
    // after its launch
    public void startApp() {
        String s = getAppProperty("MIDlet-Version");
        if (s != null) version = s;

        // Get the global volume in the properties
        s = getAppProperty("Sound-Volume-Percentage");
        if (s != null) {
            try {
                // Volume is clamped to 10–90: "5" gives 10 and "95" gives 90, while a non-numeric
                // value such as "loud" lands in the catch and sets 50.
                int vol = Integer.parseInt(s.toLowerCase());
                if (vol <= 10) vol = 10;
                else if (vol >= 90) vol = 90;
                GameScreen2.volume = vol;
            } catch (Exception e) {
                GameScreen2.volume = 50;
                e.printStackTrace();
            }
        }

        // Get the vibration support in the properties
        s = getAppProperty("Vibration");
        if (s != null) {
            // Only the text "on", in any letter case, enables vibration, and effects follow the
            // same flag.
            GameScreen2.vibrateEnabled = s.toLowerCase().compareTo("on") == 0;
            GameScreen2.fxEnabled = GameScreen2.vibrateEnabled;
        }

        // startApp runs again on resume after pauseApp, so this guard keeps the one canvas and its
        // state.
        if (!started) {
            main = this;
            display = Display.getDisplay(this);
            canvas = new GameScreen();
            canvas.updateSize();
            started = true;
        }
        display.setCurrent(canvas);
        canvas.pauseGame();
    }

    public void pauseApp() {
        canvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void exitMidlet() {
        destroyApp(true);
    }
}
