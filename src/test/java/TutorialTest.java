/*
 * Plays the game's tutorial on a 128×160 screen through the Phone base class's helpers. The game
 * starts once for the class, and each test then waits until it is back at the main menu. A test
 * enters the tutorial, waits for each hint's text to appear while the song's timing is held, and
 * checks when that stop was entered before OK releases it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TutorialTest extends Phone {
    @BeforeClass
    public static void startGame() throws Exception {
        // On this small screen the last hint is taller than its box.
        start("en-US", "memory", "128", "160");
        waitFor("the main menu", () -> number("gameMode") == 1);
        // The window's host logs each println with its caller, which takes longer than a frame.
        System.setOut(new PrintStream(System.out) {
            public void println(String line) {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                }
                super.println(line);
            }
        });
    }

    @Before
    public void backToMenu() throws Exception {
        // The other test may have left the game in the tutorial, so each test waits here until it
        // is back at the menu.
        waitFor("the main menu", () -> number("phase") == 0);
    }

    static void waitForHint(int hint) throws InterruptedException {
        // Row 0 of stepHints holds the tutorial's hints; stripping whitespace from both texts
        // compares only their characters, not their spacing or line breaks.
        String expected = ((String[][]) get("stepHints"))[0][hint].replaceAll("\\s", "");
        // stopCount runs one ahead of the hint index, so hint 0 shows at stop count 1.
        waitFor("hint " + hint, () -> number("timingHeld") == 1 && number("stopCount") == hint + 1
                && text("tutorialPanel").replaceAll("\\s", "").equals(expected));
    }

    @Test
    public void theFiveHintsShowAtTheirStopsAndTheTutorialEndsAtTheMenu() throws Exception {
        enter(1);
        assertEquals(2, number("phase"));
        for (int hint = 0; hint < 5; hint++) {
            waitForHint(hint);
            // The chart's stops start at 2,000, 7,000, … ms; each is entered a frame or so later,
            // well inside a second.
            long stop = 2000 + 5000 * hint;
            long entered = ((Long) get("timingInputTime")).longValue();
            assertTrue("stop " + hint + " entered at " + entered, entered >= stop && entered < stop + 1000);
            // Only the last hint overflows its box, so DOWN must scroll it and UP must return it
            // to the top.
            if (hint == 4) {
                TextPanel panel = (TextPanel) get("tutorialPanel");
                press(DOWN);
                assertTrue(panel.scrollPosition > 0);
                press(UP);
                assertEquals(0, panel.scrollPosition);
            }
            press(OK);
            assertEquals(0, number("timingHeld"));
        }
        waitFor("the end of the tutorial", () -> number("phase") == 0);
        assertEquals(1, number("gameMode"));
    }

    @Test
    public void backLeavesTheTutorial() throws Exception {
        enter(1);
        waitForHint(0);
        // BACK at the first hint must return to the menu and release the held timing.
        press(BACK);
        assertEquals(0, number("phase"));
        assertEquals(0, number("timingHeld"));
    }
}
