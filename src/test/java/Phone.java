import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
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
        start(locale, rms, "320", "240");
    }

    static void start(String locale, String rms, String width, String height) throws Exception {
        System.setProperty("microedition.locale", locale);
        Headless.main(new String[] {"--rms", rms, "--resizableDevice", width, height,
                "--appclassloader", "system", "--propertiesjad", "ddr.jad", "ddr"});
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

    /** Hands a key to the host, which calls the game on its event thread. */
    static void key(int key, boolean down) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        if (down) {
            display.keyPressed(key);
        } else {
            display.keyReleased(key);
        }
    }

    /** Presses and releases a key and waits until the game has taken both. */
    static void press(int key) throws InterruptedException {
        key(key, true);
        key(key, false);
        sync();
    }

    /** Waits until the host's event thread has handed on all keys so far. */
    static void sync() throws InterruptedException {
        final Object done = new Object();
        synchronized (done) {
            Display.getDisplay(midlet).callSerially(() -> {
                synchronized (done) {
                    done.notify();
                }
            });
            done.wait(5000);
        }
    }

    static void hold(int key, long millis) throws InterruptedException {
        key(key, true);
        Thread.sleep(millis);
        key(key, false);
        sync();
    }

    /** Moves the main menu cursor to an entry and enters it. */
    static void enter(int entry) throws InterruptedException {
        while (number("cursor") != entry) {
            press(DOWN);
        }
        press(OK);
    }

    static final int[] LANE_KEYS = {LEFT, DOWN, UP, RIGHT};

    /** Starts a song at a difficulty from the main menu and waits for its lead-in. */
    static void startSong(int song, int difficulty) throws InterruptedException {
        enter(0);
        while (number("songIndex") != song) {
            Thread.sleep(2100);
            press(RIGHT);
        }
        while (number("cursor") != difficulty) {
            press(DOWN);
        }
        long pressed = System.currentTimeMillis();
        press(OK);
        waitFor("the song's clock", () -> number("gameMode") == 2
                && ((Long) get("startTime")).longValue() >= pressed);
    }

    /**
     * Presses the lanes of each note as it comes within a frame of the receptors, until done
     * holds. The first heldFreezes freezes are held until their end is scored; later ones are
     * let go half a beat after their start.
     */
    static void dance(Condition done, int heldFreezes) throws InterruptedException {
        int[][] notes = (int[][]) get("noteTable");
        int next = 0;
        int freezes = 0;
        long[] letGoAt = new long[4];
        int[] endNote = new int[4];
        boolean[] held = new boolean[4];
        while (!done.holds()) {
            long position = ((Long) get("songPosition")).longValue();
            for (; next < number("noteCount") && notes[next][1] - position < 200; next++) {
                int type = notes[next][0];
                for (int lane = 0; lane < 4; lane++) {
                    if ((type & (0x10 << lane)) != 0) {
                        endNote[lane] = next;
                    } else if ((type & (1 << lane)) != 0) {
                        key(LANE_KEYS[lane], true);
                        if ((type & (0x100 << lane)) == 0) {
                            key(LANE_KEYS[lane], false);
                        } else {
                            held[lane] = true;
                            letGoAt[lane] = freezes < heldFreezes ? Long.MAX_VALUE : notes[next][1] + 512;
                        }
                    }
                }
                if ((type & 0xf00) != 0) {
                    freezes++;
                }
            }
            for (int lane = 0; lane < 4; lane++) {
                if (held[lane] && (position >= letGoAt[lane]
                        || endNote[lane] > 0 && (notes[endNote[lane]][0] & 0x1000) != 0)) {
                    key(LANE_KEYS[lane], false);
                    held[lane] = false;
                    endNote[lane] = 0;
                }
            }
            Thread.sleep(5);
        }
    }

    /** Paints a frame on the host's event thread, as a repaint does, and returns its pixels. */
    static int[] frame() throws InterruptedException {
        Image image = Image.createImage(320, 240);
        Display.getDisplay(midlet).callSerially(() -> game.paint(image.getGraphics()));
        sync();
        int[] pixels = new int[320 * 240];
        image.getRGB(pixels, 0, 320, 0, 0, 320, 240);
        return pixels;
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
