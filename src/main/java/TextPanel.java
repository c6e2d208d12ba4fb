import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of word-wrapped text that scrolls up and down, used by the help, about and tutorial
 * screens.
 */
public final class TextPanel {
    /** Pixels the text is shifted up, from 0 to the text height less the area height. */
    public int scrollPosition;

    private final Rect area;
    private final int textColor;
    private final int backColor;
    private final Font font;
    /** The wrapped lines of all paragraphs. */
    private final Vector lines = new Vector();

    public TextPanel(Rect area, int textColor, int backColor, FontWrapper fontWrapper) {
        this.area = area;
        this.textColor = textColor;
        this.backColor = backColor;
        this.font = fontWrapper.font;
    }

    /**
     * Adds a paragraph on a line of its own. It breaks at '\n' and before a word that would pass
     * the right edge; a word wider than the area stands alone on its line.
     */
    public void addText(String text) {
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            wrapLine(text.substring(start, end));
            start = end + 1;
        }
    }

    private void wrapLine(String line) {
        StringBuffer current = new StringBuffer();
        int start = 0;
        while (start < line.length()) {
            int end = line.indexOf(' ', start + 1);
            if (end == -1) {
                end = line.length();
            }
            String word = line.substring(start, end);
            if (current.length() > 0
                    && font.stringWidth(current.toString() + word) > area.width) {
                lines.addElement(current.toString());
                current.setLength(0);
                word = word.trim();
            }
            current.append(word);
            start = end;
        }
        lines.addElement(current.toString());
    }

    /* Scrolls one step a frame while the up or down key is held. */
    public void update() {
        if (DanceGame.upHeld) {
            handleKey(-1);
        } else if (DanceGame.downHeld) {
            handleKey(-2);
        }
    }

    /* Up (−1) and down (−2) scroll one line. */
    public void handleKey(int keyCode) {
        if (keyCode == -1) {
            scroll(-font.getHeight());
        } else if (keyCode == -2) {
            scroll(font.getHeight());
        }
    }

    private void scroll(int delta) {
        int max = lines.size() * font.getHeight() - area.height;
        scrollPosition += delta;
        if (scrollPosition > max) {
            scrollPosition = max;
        }
        if (scrollPosition < 0) {
            scrollPosition = 0;
        }
    }

    /* Fills the area and draws the lines inside it, shifted up by scrollPosition. */
    public void draw(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(area.x, area.y, area.width, area.height);
        g.setColor(backColor);
        g.fillRect(area.x, area.y, area.width, area.height);
        g.setColor(textColor);
        g.setFont(font);
        int y = area.y - scrollPosition;
        for (int i = 0; i < lines.size(); i++, y += font.getHeight()) {
            g.drawString((String) lines.elementAt(i), area.x, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
