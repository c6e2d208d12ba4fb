/*
 * Checks the judging rules by setting the game's fields and calling its private methods through
 * reflection while it idles in the main menu. Before each case, clear resets the gauge to 32 and
 * zeroes the combo, difficulty, clock and counts. oneNoteAt builds a one-note chart with its tempo
 * map, so each row of a table test starts from the same state.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, run by the game's own methods while it waits in the main menu,
 * where its loop leaves the chart state alone.
 */
public class RulesTest extends Phone {
    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu("en-US");
    }

    @Before
    public void clear() {
        set("startTime", Long.valueOf(0));
        set("difficulty", Integer.valueOf(0));
        set("comboCount", Short.valueOf((short) 0));
        set("danceGauge", Integer.valueOf(32));
        int[] counts = (int[]) get("judgeCounts");
        for (int i = 0; i < counts.length; i++) {
            counts[i] = 0;
        }
    }

    /**
     * Invokes the first declared method with that name, so overloads are not told apart.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : DanceGame.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** One left arrow at position 1024, tick 150; the game's clock set to tick. */
    static void oneNoteAt(int tick) {
        // Rows pair a position with a tick, so 1024 positions take 150 ticks. elapsedMs, at 150
        // ticks a second, is rounded up: tick 140 gives (140,000 + 149) / 150 = 934 ms.
        int[][] tempo = (int[][]) get("tempoMap");
        tempo[0] = new int[] {0, 0};
        tempo[1] = new int[] {1024, 150};
        tempo[2] = new int[] {2048, 300};
        set("chartLength", Integer.valueOf(2));
        set("chartIndex", Integer.valueOf(1));
        set("noteCount", Integer.valueOf(1));
        set("noteStartIndex", Integer.valueOf(0));
        ((int[][]) get("noteTable"))[0] = new int[] {0x1, 1024, 0, 0, 0};
        set("elapsedMs", Long.valueOf((tick * 1000 + 149) / 150));
    }

    static int judged() {
        int[] counts = (int[]) get("judgeCounts");
        for (int judge = 0; judge < 5; judge++) {
            if (counts[judge] > 0) {
                return judge;
            }
        }
        return -1;
    }

    @Test
    public void judgementWindowsInTicks() throws Exception {
        // The clock runs early by the error in ticks: under 10 judges 0, 10 to 19 judge 1, 20 to
        // 24 judge 2, 25 to 29 judge 3, and 30 judges nothing.
        int[][] errorAndJudge = {{9, 0}, {10, 1}, {19, 1}, {20, 2}, {24, 2}, {25, 3}, {29, 3}, {30, -1}};
        for (int[] row : errorAndJudge) {
            clear();
            oneNoteAt(150 - row[0]);
            set("pressedLanes", Byte.valueOf((byte) 1));
            call("updateNotes");
            assertEquals("error " + row[0], row[1], judged());
        }
    }

    @Test
    public void gaugeAndComboFollowTheJudgements() throws Exception {
        // {combo before, judge, gauge change, combo after, score added}
        int[][] rows = {{0, 0, 2, 1, 0}, {3, 0, 2, 4, 30}, {4, 0, 4, 5, 40}, {8, 0, 6, 9, 80},
            {20, 0, 6, 21, 200}, {4, 1, 2, 5, 20}, {4, 2, 0, 4, 0}, {4, 3, -2, 4, 0}, {8, 4, -6, 8, 0}};
        for (int[] row : rows) {
            clear();
            set("comboCount", Short.valueOf((short) row[0]));
            call("scoreJudgement", Integer.valueOf(row[1]));
            int[] counts = (int[]) get("judgeCounts");
            assertEquals(1, counts[row[1]]);
            assertEquals("gauge", 32 + row[2], number("danceGauge"));
            assertEquals("combo", row[3], number("comboCount"));
            assertEquals("score", row[4], counts[6]);
            // Only judges 0 and 1 raise the best combo; judge 1 at combo 4 scores 20, half of
            // judge 0's 40.
            assertEquals("best combo", row[1] <= 1 ? row[3] : 0, counts[5]);
        }
        clear();
        set("difficulty", Integer.valueOf(4));
        call("scoreJudgement", Integer.valueOf(4));
        assertEquals("difficulty 4 keeps the gauge", 32, number("danceGauge"));
    }

    @Test
    public void aNoteLeftBehindIsAMissThatBreaksTheCombo() throws Exception {
        set("comboCount", Short.valueOf((short) 7));
        // Tick 310 is past the note's tick 150 plus the window, so updateNotes counts a miss. That
        // miss costs 2 gauge and resets the combo, unlike scoreJudgement(4) alone; at difficulty 4
        // the same miss drops the gauge from 32 to 16.
        oneNoteAt(310);
        call("updateNotes");
        assertEquals(4, judged());
        assertEquals(30, number("danceGauge"));
        assertEquals(0, number("comboCount"));
        clear();
        set("difficulty", Integer.valueOf(4));
        oneNoteAt(310);
        call("updateNotes");
        assertEquals(16, number("danceGauge"));
    }

    @Test
    public void freezeStartsAndLengthsComeFromTheChart() throws Exception {
        // In the menu the tutorial chart loads: its third note starts an up freeze that ends two
        // beats later, its fifth a left and right freeze; its second is a jump.
        call("loadChart");
        int[][] notes = (int[][]) get("noteTable");
        assertEquals(8, number("noteCount"));
        // 0x404 is the up lane bit 4 with its freeze bit 0x100 << 2, and the end note 0x44 pairs
        // 0x10 << 2 with the same lane bit.
        assertEquals(0x404, notes[2][0]);
        assertEquals(0x44, notes[3][0]);
        // Two beats of 1024 positions, divided by 64, sit in the upper half: 2048 >> 6 << 16.
        assertEquals(2048 >> 6 << 16, notes[3][2]);
        assertEquals(0x909, notes[4][0]);
        assertEquals(32 | 32 << 24, notes[5][2]);
        assertEquals("a jump starts no freeze", 0x09, notes[1][0]);
        int[][] tempo = (int[][]) get("tempoMap");
        assertEquals(0, tempo[0][0]);
        assertEquals(53248, tempo[13][0]);
        assertEquals(5400, tempo[13][1]);
    }
}
