/*
 * Plays charts through the real game, either with Phone's dance, which presses each note's lanes
 * as it nears, or with autoPlay. It checks scores, rank, saved bests, the failing gauge, freeze
 * judging, the pause menu and hiding. Each test starts in the main menu and must return there,
 * often by Back to pause, Up to wrap the pause cursor from 0 to 3, and OK to quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Song 0 played with the lane keys: results, failing, freezes, pause and hiding. */
public class PlayTest extends Phone {
    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu("en-US");
    }

    @Before
    public void backToMenu() throws Exception {
        waitFor("the main menu", () -> number("gameMode") == 1 && number("phase") == 0);
    }

    static int[] counts() {
        return (int[]) get("judgeCounts");
    }

    @Test
    public void playingToTheEndShowsTheResultsAndSavesANewBest() throws Exception {
        startSong(0, 0);
        dance(() -> number("phase") >= 2, 0);
        assertTrue("cleared", number("danceGauge") > 0);
        // Read as play ends and before the results add the per-judgement scores, so it holds only
        // the combo bonus that scoreJudgement adds during play.
        int comboBonus = counts()[6];
        waitFor("the results", () -> number("phase") == 3, 6000);
        int[] counts = counts();
        int notes = number("noteCount");
        assertEquals(0, counts[4]);
        assertEquals(notes, counts[0] + counts[1] + counts[2] + counts[3]);
        assertEquals(notes, counts[5]);
        // A note's base is 100,000,000 less 10 times each combo step, shared among the notes: with
        // 3 notes it is (100,000,000 − 30) / 3 = 33,333,323. Judges 1 and 2 earn 80% and 50% of
        // it.
        int base = 100000000;
        for (int i = 1; i < notes; i++) {
            base -= 10 * i;
        }
        base /= notes;
        int score = comboBonus + counts[0] * base + counts[1] * (base * 8 / 10)
                + counts[2] * (base * 5 / 10);
        assertEquals(score, counts[6]);
        Thread.sleep(300);
        // The rank index is 9 less the score in tens of millions, held to 0..5: 55,000,000 gives 4
        // and 100,000,000 gives 0.
        assertEquals(Math.min(5, Math.max(0, 9 - score / 10000000)), number("rankIndex"));
        byte[] sys = record("sys", 1);
        // Song 0 at difficulty 0 is stored at bytes 4 to 7 of "sys", lowest byte first.
        assertEquals(score, (sys[7] << 24) | (sys[6] & 0xff) << 16 | (sys[5] & 0xff) << 8 | sys[4] & 0xff);

        press(OK);
        waitFor("song select", () -> number("gameMode") == 1 && number("phase") == 1);
        assertEquals(score, ((int[][]) get("highScores"))[0][number("cursor")]);
        press(BACK);
    }

    @Test
    public void anAllPerfectRunScoresExactlyAHundredMillionAndDrawsOnlyItsOwnNotes() throws Exception {
        // Song 2's chart leaves a left arrow at 63,488 in the row after song 1's last note.
        startSong(2, 0);
        // Back, Up and OK quit song 2 to the menu right after it starts, so song 1 follows it.
        press(BACK);
        press(UP);
        press(OK);
        set("autoPlay", Boolean.TRUE);
        // autoPlay is reset in finally, so a failure here does not leave later tests playing by
        // themselves.
        try {
            startSong(1, 0);
            waitFor("the last notes", () -> ((Long) get("songPosition")).longValue() > 60000, 60000);
            // Song 1's last left arrow has passed, so below the receptors the left lane shows no
            // grey sprite.
            int[] frame = frame();
            for (int y = 70; y < 220; y++) {
                assertTrue("left lane at y " + y, frame[y * 320 + 109] != 0xff808080);
            }
            waitFor("the results", () -> number("phase") == 3, 60000);
        } finally {
            set("autoPlay", Boolean.FALSE);
        }
        assertEquals(number("noteCount"), counts()[0]);
        // With every note judged 0, the combo bonuses 10 × (0 + 1 + …) and the base scores add up
        // to exactly 100,000,000.
        assertEquals(100000000, counts()[6]);
        Thread.sleep(300);
        assertEquals(0, number("rankIndex"));
        assertEquals(100000000, ((int[][]) get("highScores"))[1][0]);
        press(OK);
        waitFor("song select", () -> number("gameMode") == 1 && number("phase") == 1);
        press(BACK);
    }

    @Test
    public void anEmptyGaugeFailsTheSongWithoutResults() throws Exception {
        // No key is pressed at difficulty 4, so the gauge empties; the loop watches the whole song
        // to catch any frame that shows results.
        startSong(0, 4);
        boolean results = false;
        while (number("gameMode") == 2) {
            results |= number("phase") == 3;
            Thread.sleep(20);
        }
        assertFalse(results);
        assertTrue(number("danceGauge") <= 0);
        assertEquals(1, number("phase"));
        assertEquals(0, ((int[][]) get("highScores"))[0][4]);
        press(BACK);
    }

    @Test
    public void aFreezeHeldToItsEndIsScoredAndOneLetGoEarlyIsBroken() throws Exception {
        startSong(0, 2);
        int[][] notes = (int[][]) get("noteTable");
        int first = 0;
        // The first note with a freeze bit in 0xf00 starts the first freeze, and its end note
        // follows it, so the second search starts two notes on.
        while ((notes[first][0] & 0xf00) == 0) {
            first++;
        }
        int second = first + 2;
        while ((notes[second][0] & 0xf00) == 0) {
            second++;
        }
        int firstEnd = first + 1;
        int secondEnd = second + 1;
        int lane = Integer.numberOfTrailingZeros(notes[second][0] & 0xf);
        // The first freeze is held until its end is scored, and the second is let go 512 positions
        // after its start; the run stops once the second freeze's end is scored.
        dance(() -> (notes[secondEnd][0] & 0x1000) != 0, 1);

        // Column 3 of an end note takes its lane bits when the freeze is held to the end, and 0x10
        // shifted by the lane when it is broken.
        assertEquals(notes[firstEnd][0] & 0xf, notes[firstEnd][3] & 0xf);
        assertEquals(0, notes[firstEnd][3] & 0xf0);
        assertEquals(0x10 << lane, notes[secondEnd][3] & 0xf0);
        assertEquals(0, notes[secondEnd][3] & 0xf);
        // Every note up to the second freeze was hit, and only the held freeze counts at its end.
        int[] counts = counts();
        assertEquals(0, counts[4]);
        assertEquals(second - 1, counts[0] + counts[1] + counts[2] + counts[3]);
        press(BACK);
        press(UP);
        press(OK);
    }

    @Test
    public void pauseOffersOptionsAndHelpAndResumeRestartsTheLevel() throws Exception {
        // In the pause menu, entry 1 opens options (subPhase 1), 2 opens help, 0 restarts the
        // level from its start, and 3, reached by Up from 0, quits to the menu.
        startSong(0, 0);
        waitFor("play", () -> ((Long) get("songPosition")).longValue() > 3000);
        press(BACK);
        assertEquals(1, number("paused"));
        assertFalse(musicPlaying());
        press(DOWN);
        press(OK);
        assertEquals(1, number("subPhase"));
        press(BACK);
        assertEquals(0, number("subPhase"));
        assertEquals(1, number("cursor"));
        press(DOWN);
        press(OK);
        assertEquals(1, number("helpShown"));
        press(OK);
        assertEquals(0, number("helpShown"));
        press(UP);
        press(UP);
        press(OK);
        waitFor("the level to restart", () -> number("gameMode") == 2 && number("paused") == 0
                && ((Long) get("songPosition")).longValue() < 3000 && musicPlaying());
        press(BACK);
        press(UP);
        assertEquals(3, number("cursor"));
        press(OK);
        assertEquals(1, number("gameMode"));
        assertEquals(0, number("phase"));
    }

    @Test
    public void hidingTheCanvasPausesTheSong() throws Exception {
        startSong(0, 0);
        waitFor("play", () -> number("phase") == 1 && musicPlaying());
        // Hiding pauses the song and stops the music, and showing the canvas again keeps it
        // paused; Up and OK then quit to the menu.
        show(new Form("call"));
        assertEquals(1, number("paused"));
        assertFalse(musicPlaying());
        show(game);
        assertEquals(1, number("paused"));
        assertFalse(musicPlaying());
        press(UP);
        press(OK);
    }
}
