/*
 * Walks the options screen on an en-US phone: wrapping in each of its three rows, saving on Back,
 * and the effect of the chosen appearance, sound and language. It then plays song 0 with the sound
 * off to show that the song's clock runs without a player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest extends Phone {
    @Test
    public void optionsWrapAreSavedOnLeavingAndALanguageChangesTheTexts() throws Exception {
        startToMenu("en-US");
        waitFor("the menu music", () -> musicPlaying());
        enter(2);
        assertEquals(3, number("phase"));
        assertFalse("options stop the music", musicPlaying());
        // Left wraps appearance from 0 to 3, and two OKs then step it 3, 0, 1.
        press(LEFT);
        assertEquals("appearance wraps", 3, number("appearance"));
        press(OK);
        press(OK);
        assertEquals(1, number("appearance"));
        press(DOWN);
        press(RIGHT);
        assertEquals(0, number("soundLevel"));
        assertEquals(0, number("soundOn"));
        press(DOWN);
        press(LEFT);
        // Left wraps the language from 0 to 2, and two Rights step it 2, 0, 1.
        assertEquals("language wraps", 2, number("languageIndex"));
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, number("languageIndex"));
        press(DOWN);
        assertEquals("rows wrap", 0, number("cursor"));
        press(BACK);
        assertEquals(0, number("phase"));
        byte[] sys = record("sys", 1);
        assertEquals(1, sys[1]);
        assertEquals(0, sys[2]);
        assertEquals(1, record("DDR", 1)[3]);
        // Appearance 1 makes the B sprite and glyph sets the current tables.
        assertSame(get("spriteSetB"), get("spriteTable"));
        assertSame(get("glyphSetB"), get("glyphTable"));
        Thread.sleep(300);
        assertFalse("sound is off", musicPlaying());
        enter(4);
        assertTrue(text("infoPanel").startsWith("Configuraciones-\n"));
        press(OK);

        // With the sound off no player starts, and the song's clock runs all the same.
        startSong(0, 0);
        waitFor("the song to move", () -> ((Long) get("songPosition")).longValue() > 2048);
        assertFalse(musicPlaying());
    }
}
