/*
 * Checks that Quit asks first and that Yes saves and ends the MIDlet. A second start with file
 * stores then reads back the language, appearance, sound and a high score. The emulator's home
 * folder is wiped first so that the file stores start empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends Phone {
    /**
     * Deletes a file, or a folder after its contents, depth first.
     */
    static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    @Test
    public void noReturnsYesSavesAndEndsAndTheNextStartReadsTheSavedState() throws Exception {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        startToMenu("en-US", "file");
        enter(2);
        // These options keys give the appearance 1, sound off and language 2 that the final checks
        // expect; Back then saves them.
        press(OK);
        press(DOWN);
        press(OK);
        press(DOWN);
        press(LEFT);
        press(BACK);
        ((int[][]) get("highScores"))[3][4] = 7654321;

        // Back in the main menu opens the quit prompt (phase 5), whose OK on the default No
        // returns to phase 0.
        press(BACK);
        assertEquals(5, number("phase"));
        press(OK);
        assertEquals("No returns to the menu", 0, number("phase"));
        enter(5);
        press(RIGHT);
        press(OK);
        ddr first = midlet;
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != first);

        // The next start must take these from the stores, not from what the last run left.
        set("languageIndex", Integer.valueOf(-1));
        set("appearance", Byte.valueOf((byte) 0));
        set("soundLevel", Byte.valueOf((byte) 4));
        ((int[][]) get("highScores"))[3][4] = 0;
        startToMenu("en-US", "file");
        assertNotSame(first, midlet);
        // The wait shows that the new MIDlet stays running.
        Thread.sleep(1000);
        assertEquals(midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(2, number("languageIndex"));
        assertEquals(1, number("appearance"));
        assertEquals(0, number("soundOn"));
        assertEquals(7654321, ((int[][]) get("highScores"))[3][4]);
    }
}
