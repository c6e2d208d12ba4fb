import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It creates the game canvas once, shows it and runs its game
 * loop on a thread of its own.
 */
public class ddr extends MIDlet {
    private DanceGame game;

    protected void startApp() {
        if (game != null) {
            Display.getDisplay(this).setCurrent(game);
            return;
        }
        game = new DanceGame(this);
        Display.getDisplay(this).setCurrent(game);
        new Thread(game).start();
    }

    protected void pauseApp() {
    }

    /* Called by the game loop after Quit, Yes. */
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
