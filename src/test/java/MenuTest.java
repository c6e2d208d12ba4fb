/*
 * Drives the started game through its menus on an en-US locale, with one emulator for all tests.
 * The class setup writes a saved-score record into the "sys" store while the intro runs, so that
 * the game loads it. Each test then waits for phase 0 with music playing and must leave the game
 * there again. Keys go through Phone's press, which returns once the game has taken them, so
 * fields read right after a press already show its effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start, main menu, song select, about, help and hiding, on an English phone. */
public class MenuTest extends Phone {
    /** Song 1, difficulty 2: a score whose bytes have their top bit set. */
    static final int SAVED_BEST = 98765432;

    @BeforeClass
    public static void startGame() throws Exception {
        start("en-US");
        assertEquals("the intro runs first", 0, number("gameMode"));
        // The "sys" store is read when the intro ends.
        byte[] saved = new byte[104];
        saved[2] = 4;
        // Song 1 at difficulty 2 lands at byte 4 + (1 * 5 + 2) * 4 = 32, and the loop writes the
        // score lowest byte first into bytes 32 to 35.
        int at = 4 + (1 * 5 + 2) * 4;
        for (int i = 0; i < 4; i++) {
            saved[at + i] = (byte) (SAVED_BEST >> (8 * i));
        }
        RecordStore sys = RecordStore.openRecordStore("sys", true);
        sys.addRecord(saved, 0, saved.length);
        sys.closeRecordStore();
        waitFor("the main menu", () -> number("gameMode") == 1);
    }

    @Before
    public void backToMenu() throws Exception {
        waitFor("the main menu", () -> number("phase") == 0 && musicPlaying());
    }

    @Test
    public void startShowsTheMenuWithMusicAndSavesTheLocaleLanguage() throws Exception {
        // The en-US locale gives language 0, which the game stores in record 1 of "DDR" with all
        // four bytes zero; the store holds a second record as well.
        assertEquals(0, number("languageIndex"));
        byte[] language = record("DDR", 1);
        assertEquals(0, language[3] | language[2] | language[1] | language[0]);
        assertEquals(2, RecordStore.openRecordStore("DDR", false).getNumRecords());
    }

    @Test
    public void mainMenuWrapsOverSixEntries() throws Exception {
        // Entering song select and backing out leaves the cursor on entry 0, so Up wraps to 5 and
        // Down goes back to 0.
        enter(0);
        press(BACK);
        assertEquals(0, number("cursor"));
        press(UP);
        assertEquals(5, number("cursor"));
        press(DOWN);
        assertEquals(0, number("cursor"));
    }

    @Test
    public void songSelectChangesSongMusicAndDifficultyAndShowsTheSavedBest() throws Exception {
        enter(0);
        assertEquals(1, number("phase"));
        press(RIGHT);
        assertEquals(1, number("songIndex"));
        waitFor("the new song's music", () -> number("currentMusic") == 1 && musicPlaying());
        press(RIGHT);
        // A second Right within 2 s of the first is ignored, so the song stays 1.
        assertEquals("one change per 2 s", 1, number("songIndex"));
        press(UP);
        // Up from difficulty 0 wraps to 4, and three Downs then step 4, 0, 1, 2.
        assertEquals(4, number("cursor"));
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(2, number("cursor"));
        // The score written at bytes 32 to 35 comes back whole as highScores[1][2].
        assertEquals(SAVED_BEST, ((int[][]) get("highScores"))[1][2]);
        // Waits out the 2 s limit so that Left is taken.
        Thread.sleep(2100);
        press(LEFT);
        assertEquals(0, number("songIndex"));
        press(BACK);
        assertEquals(0, number("phase"));
    }

    @Test
    public void aboutShowsTitleVersionAndTextAndScrolls() throws Exception {
        enter(3);
        assertEquals(4, number("phase"));
        String text = text("aboutPanel");
        assertTrue(text, text.startsWith("DDR\n1.0.0\n2004 2006 Example Publisher\n"));
        assertTrue(text, text.contains("All Rights Reserved."));
        // Holding Down scrolls one line each frame; holding Up as long brings the panel back to 0,
        // where scroll clamps it.
        hold(DOWN, 1000);
        int scrolled = ((TextPanel) get("aboutPanel")).scrollPosition;
        assertTrue(scrolled > 0);
        hold(UP, 1000);
        assertEquals(0, ((TextPanel) get("aboutPanel")).scrollPosition);
        press(OK);
        assertEquals(0, number("phase"));
        assertFalse(number("aboutShown") == 1);
    }

    @Test
    public void helpShowsTheTextScrollsAndClosesOnOk() throws Exception {
        enter(4);
        assertEquals(1, number("helpShown"));
        assertTrue(text("infoPanel").startsWith("Game Settings-\n"));
        hold(DOWN, 1000);
        assertTrue(((TextPanel) get("infoPanel")).scrollPosition > 0);
        press(OK);
        assertEquals(0, number("helpShown"));
        // Closing help also resets the panel's scroll to the top.
        assertEquals(0, ((TextPanel) get("infoPanel")).scrollPosition);
    }

    @Test
    public void hidingStopsTheMusicAndShowingBringsItBack() throws Exception {
        // show sleeps 300 ms after switching, so the checks run once the game has seen the change.
        show(new Form("call"));
        assertFalse(musicPlaying());
        show(game);
        assertTrue(musicPlaying());
    }
}
