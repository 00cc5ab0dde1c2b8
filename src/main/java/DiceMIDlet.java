import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start. The first `startApp` creates the game, shows it and starts its loop; a later one
 * resumes it. `pauseApp` pauses it.
 */
public class DiceMIDlet extends MIDlet {
    private DiceGame game;

    protected void startApp() {
        // A host restart after `pauseApp` comes here, and it must not make a second game or loop
        // thread.
        if (game != null) {
            game.resume();
            return;
        }
        game = new DiceGame();
        game.midlet = this;
        game.versionText = getAppProperty("MIDlet-Version");
        Display.getDisplay(this).setCurrent(game);
        // The loop calls `init` first, and that happens after `midlet` and `versionText` are set.
        new Thread(game).start();
    }

    protected void pauseApp() {
        game.pause();
    }

    protected void destroyApp(boolean unconditional) {
    }
}
