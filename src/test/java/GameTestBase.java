import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.junit.BeforeClass;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts DiceMIDlet once under MicroEmulator's headless launcher, then drives games of its own
 * the way DiceMIDlet joins them, ticking `update` itself and pressing keys through the handlers.
 */
public abstract class GameTestBase {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int WAIT_STEPS = 3000;

    static MIDlet midlet;
    /**
     * How the host pauses and starts the MIDlet, taken at launch.
     */
    static MIDletAccess access;
    static DiceGame launched;
    /**
     * The launched game's state when it left the loading screen.
     */
    static int launchedState;

    DiceGame game;

    @BeforeClass
    public static void launch() throws Exception {
        // The fields are static, so every test class that runs `@BeforeClass` in one JVM shares a
        // single launch.
        if (midlet != null) return;
        // The system class loader lets the test and the emulator share `DiceGame`, which the casts
        // to `DiceGame` below rely on. The JAD supplies properties such as `MIDlet-Version`.
        Headless.main(new String[] {"--appclassloader", "system", "DiceMIDlet", "--propertiesjad", "target/dicegame.jad"});
        midlet = MIDletBridge.getCurrentMIDlet();
        access = MIDletBridge.getMIDletAccess(midlet);
        // The launched game runs on its own loop: wait for it, at most five minutes.
        for (int i = 0; i < 15000 && launched == null; i++) {
            Thread.sleep(20);
            launched = (DiceGame) Display.getDisplay(midlet).getCurrent();
        }
        // State 1 is the loading screen. This waits under the same five-minute cap.
        for (int i = 0; i < 15000 && launched.state == 1; i++) Thread.sleep(20);
        launchedState = launched.state;
    }

    /**
     * A new game as DiceMIDlet makes it, ticked through the loading screen. A first run deletes
     * the record store first.
     */
    DiceGame start(boolean firstRun) throws Exception {
        if (firstRun) {
            try {
                RecordStore.deleteRecordStore("dicegame");
            } catch (RecordStoreNotFoundException ex) {
            }
        }
        game = new DiceGame();
        game.midlet = midlet;
        game.versionText = midlet.getAppProperty("MIDlet-Version");
        // A fixed seed makes the deals repeat from run to run. It is set before `init`, so any
        // draws `init` makes also use it.
        field(GameScreen.class, "random").set(game, new Random(7));
        // `init` is called directly with no loop thread, so only the test calls `update` and
        // nothing repaints on its own.
        game.init();
        tickWhile(1);
        return game;
    }

    /**
     * A first run through language, disclaimer, sound question and title to the main menu.
     */
    DiceGame startAtMenu() throws Exception {
        start(true);
        press(LEFT_SOFT);
        return toMenu();
    }

    /**
     * From the disclaimer past the sound question (No) and the title to the main menu.
     */
    DiceGame toMenu() {
        tickUntil(6);
        press(RIGHT_SOFT);
        tickUntil(5);
        press(LEFT_SOFT);
        tickUntil(8);
        return game;
    }

    void tick(int n) {
        for (int i = 0; i < n; i++) game.update();
    }

    void tickWhile(int state) {
        // 3000 ticks are 150 seconds of game time at 50 ms a tick.
        for (int i = 0; i < WAIT_STEPS && game.state == state; i++) game.update();
        if (game.state == state) fail("still in state " + state);
    }

    void tickUntil(int state) {
        for (int i = 0; i < WAIT_STEPS && game.state != state; i++) game.update();
        if (game.state != state) fail("state " + state + " not reached, in " + game.state);
    }

    /**
     * Press, one tick, release.
     */
    void press(int keyCode) {
        game.keyPressed(keyCode);
        game.update();
        // Releasing fire while `firePressed` is set also sets `fireQueued`.
        game.keyReleased(keyCode);
    }

    void pressAction(int action) {
        // `getKeyCode` gives the device key for the action, so the handlers map it back through
        // `getGameAction`.
        press(game.getKeyCode(action));
    }

    void fire() {
        pressAction(Canvas.FIRE);
    }

    /**
     * Moves the main menu cursor to `entry` and selects it.
     */
    void choose(int entry) {
        while (getInt("cursor") < entry) pressAction(Canvas.DOWN);
        fire();
    }

    Image render() {
        Image image = Image.createImage(game.width, game.height);
        // This draws off screen, whatever `repaintPending` holds.
        game.render(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    static Field field(Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) {
        try {
            return field(DiceGame.class, name).get(game);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    int getInt(String name) {
        return ((Integer) get(name)).intValue();
    }

    boolean getBool(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    void set(String name, Object value) {
        try {
            field(DiceGame.class, name).set(game, value);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    Object call(String name, Object... args) {
        try {
            for (Method m : DiceGame.class.getDeclaredMethods()) {
                // Methods are matched only by name and parameter count, so the first such overload
                // found is the one called.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(game, args);
                }
            }
        } catch (java.lang.reflect.InvocationTargetException ex) {
            // The exception is unwrapped so that a failure shows the game's own exception.
            throw new RuntimeException(ex.getCause());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        throw new IllegalArgumentException(name);
    }

    String text(int index) {
        return (String) call("getString", Integer.valueOf(index));
    }

    /**
     * Cards from "2s 7h Td Ac" style names: rank 2..9 T J Q K A, suit s h d c.
     */
    static int[] cards(String names) {
        String[] parts = names.split(" ");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            int rank = "23456789TJQKA".indexOf(parts[i].charAt(0));
            int suit = "shdc".indexOf(parts[i].charAt(1));
            // A card is rank * 4 + suit. "2s" is 0 and "Ac" is 12 << 2 | 3 = 51.
            result[i] = rank << 2 | suit;
        }
        return result;
    }
}
