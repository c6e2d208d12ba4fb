import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A first start on a Spanish phone picks Spanish. */
public class SpanishPhoneTest extends Phone {
    @Test
    public void spanishLocalePicksSpanishTexts() throws Exception {
        startToMenu("es-ES");
        assertEquals(1, number("languageIndex"));
        enter(4);
        assertTrue(text("infoPanel").startsWith("Configuraciones-\n"));
    }
}
