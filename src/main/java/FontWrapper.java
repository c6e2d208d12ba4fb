import javax.microedition.lcdui.Font;

/**
 * The font a text panel draws with.
 */
public final class FontWrapper {
    public final Font font;

    public FontWrapper(Font font) {
        this.font = font;
    }
}
