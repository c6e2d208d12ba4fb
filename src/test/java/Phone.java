import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet under MicroEmulator's headless device and drives its game with keys.
 */
abstract class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, BACK = -7;

    static ddr midlet;
    static DanceGame game;

    /** Starts the MIDlet with its record stores in memory; the intro is still running then. */
    static void start(String locale) throws Exception {
        start(locale, "memory");
    }

    /** rms: "memory", or "file" for stores that outlive the MIDlet. */
    static void start(String locale, String rms) throws Exception {
        System.setProperty("microedition.locale", locale);
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system",
                "--propertiesjad", "ddr.jad", "ddr"});
        waitFor("the game", () -> MIDletBridge.getCurrentMIDlet() instanceof ddr
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        midlet = (ddr) MIDletBridge.getCurrentMIDlet();
        game = (DanceGame) Display.getDisplay(midlet).getCurrent();
    }

    static void startToMenu(String locale) throws Exception {
        startToMenu(locale, "memory");
    }

    static void startToMenu(String locale, String rms) throws Exception {
        start(locale, rms);
        waitFor("the main menu", () -> number("gameMode") == 1);
    }

    static void press(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
    }

    static void hold(int key, long millis) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(millis);
        game.keyReleased(key);
    }

    /** Moves the main menu cursor to an entry and enters it. */
    static void enter(int entry) {
        while (number("cursor") != entry) {
            press(DOWN);
        }
        press(OK);
    }

    static void show(Displayable displayable) throws InterruptedException {
        Display.getDisplay(midlet).setCurrent(displayable);
        Thread.sleep(300);
    }

    static Object get(String name) {
        try {
            Field f = field(name);
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : game);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = field(name);
            f.set(Modifier.isStatic(f.getModifiers()) ? null : game, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = DanceGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int number(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0)
                : ((Number) value).intValue();
    }

    static boolean musicPlaying() {
        Player player = (Player) get("midiPlayer");
        return player != null && player.getState() == Player.STARTED;
    }

    /** The lines of a text panel, one a row. */
    static String text(String panel) {
        try {
            Field f = TextPanel.class.getDeclaredField("lines");
            f.setAccessible(true);
            Vector lines = (Vector) f.get(get(panel));
            StringBuffer all = new StringBuffer();
            for (int i = 0; i < lines.size(); i++) {
                all.append(lines.elementAt(i)).append('\n');
            }
            return all.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        waitFor(what, condition, 10000);
    }

    static void waitFor(String what, Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what);
            }
            Thread.sleep(20);
        }
    }

    static byte[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }
}
