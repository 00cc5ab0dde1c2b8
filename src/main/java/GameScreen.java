import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas with its own loop: about 20 ticks a second it calls `update`, then repaints,
 * and `paint` calls `render` only while `repaintPending` is set. It keeps the key flags, the saved
 * data and loads the resources from the JAR's root.
 */
public abstract class GameScreen extends Canvas implements Runnable {
    private static final String STORE_NAME = "dicegame";
    private static final int TICK_MILLIS = 50;
    private static final int SCORE_ROWS = 8;

    protected int width;
    protected int height;
    protected int state;
    protected boolean repaintPending;
    /**
     * The MIDlet that shows this screen, set by `DiceMIDlet`.
     */
    protected Object midlet;
    /**
     * The `MIDlet-Version` property, set by `DiceMIDlet`.
     */
    protected String versionText;
    /**
     * Settings and progress, kept in the record store with the score tables.
     */
    protected int[] gameData;

    /**
     * Held flags are cleared when the key is released. `fireQueued` carries a fire press that was
     * released before any tick acted on it, so a short press of fire is seen once.
     */
    protected boolean upPressed;
    protected boolean downPressed;
    protected boolean leftPressed;
    protected boolean rightPressed;
    protected boolean firePressed;
    protected boolean fireQueued;
    protected boolean menuPressed;
    protected boolean backPressed;

    private Random random;
    private int[][] scores;
    private String[][] scoreNames;

    public abstract void init();

    public abstract void update();

    public abstract void render(Graphics gfx);

    public abstract void pause();

    public abstract void resume();

    public GameScreen() {
        // Full-screen mode is set first so that `getWidth` and `getHeight` report the whole
        // screen.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        random = new Random();
        // `loadData` reads exactly this many ints before the scores, so a changed count misreads
        // records that were saved earlier.
        gameData = new int[19];
        scores = new int[2][SCORE_ROWS];
        scoreNames = new String[2][SCORE_ROWS];
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < SCORE_ROWS; i++) {
                // Names start empty rather than null because `saveData` passes each one to
                // `writeUTF`.
                scoreNames[t][i] = "";
            }
        }
        loadData();
    }

    public void run() {
        init();
        while (true) {
            long start = System.currentTimeMillis();
            update();
            // `repaintPending` gates both the repaint here and `paint`, so a paint the system asks
            // for draws nothing unless a frame is pending.
            if (repaintPending) {
                repaint();
                // This blocks until `paint` has run, so `render` never overlaps the next `update`.
                serviceRepaints();
            }
            // A tick that took 30 ms sleeps 20 ms. A tick of 50 ms or more still sleeps 1 ms.
            long rest = TICK_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException ex) {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    protected void paint(Graphics gfx) {
        if (repaintPending) render(gfx);
    }

    /**
     * Left soft key (-6) is the positive key, right soft key (-7) the negative key.
     */
    protected void keyPressed(int keyCode) {
        setKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        setKey(keyCode, false);
    }

    private void setKey(int keyCode, boolean down) {
        // -6 sets `backPressed` and -7 sets `menuPressed`. They are checked before
        // `getGameAction`, so these two codes never set a direction or fire.
        if (keyCode == -6) {
            backPressed = down;
        } else if (keyCode == -7) {
            menuPressed = down;
        } else {
            int action = getGameAction(keyCode);
            if (action == UP) upPressed = down;
            if (action == DOWN) downPressed = down;
            if (action == LEFT) leftPressed = down;
            if (action == RIGHT) rightPressed = down;
            if (action == FIRE) {
                // `fireQueued` is set only when a held fire is released. `clearKeys` resets it.
                if (!down && firePressed) fireQueued = true;
                firePressed = down;
            }
        }
    }

    protected void clearKeys() {
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        fireQueued = false;
        menuPressed = false;
        backPressed = false;
    }

    /**
     * A random number from 0 to n - 1.
     */
    protected int randomInt(int n) {
        // `n` must be positive, because `Random.nextInt` throws on 0 or less.
        return random.nextInt(n);
    }

    /**
     * Null when the image is not in the JAR.
     */
    protected Image loadImage(String name) {
        try {
            // The leading slash loads from the JAR's root.
            return Image.createImage("/" + name + ".png");
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * The alternate colouring `altName` of image `name`, or `name` itself when there is none.
     */
    protected Image loadImagePair(String name, String altName) {
        Image image = loadImage(altName);
        if (image == null) image = loadImage(name);
        return image;
    }

    protected ResourceReader loadResource(String name) {
        return new ResourceReader(readBytes("/" + name));
    }

    protected SoundClip loadSound(String name) {
        return new SoundClip(readBytes("/" + name + ".mid"));
    }

    protected Animation createAnimation(String name, int x, int y, int w, int h, int layers) {
        return new Animation(this, loadResource(name), x, y, w, h, layers);
    }

    private byte[] readBytes(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            // `read` returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException ex) {
            return new byte[0];
        }
    }

    /**
     * Puts `score` into score table `table`, kept highest first. The lowest row drops out.
     */
    protected void setScore(int score, String name, int table) {
        int pos = 0;
        while (pos < SCORE_ROWS && scores[table][pos] >= score) pos++;
        // A score no higher than every row goes in nowhere.
        if (pos == SCORE_ROWS) return;
        // Rows are copied from the bottom up so each one is moved before it is overwritten. The
        // old last row is lost.
        for (int i = SCORE_ROWS - 1; i > pos; i--) {
            scores[table][i] = scores[table][i - 1];
            scoreNames[table][i] = scoreNames[table][i - 1];
        }
        scores[table][pos] = score;
        scoreNames[table][pos] = name;
    }

    /**
     * Writes `gameData` and the score tables as record 1 of the record store.
     */
    protected void saveData() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // This write order must match the reads in `loadData`.
            for (int i = 0; i < gameData.length; i++) out.writeInt(gameData[i]);
            for (int t = 0; t < 2; t++) {
                for (int i = 0; i < SCORE_ROWS; i++) {
                    out.writeInt(scores[t][i]);
                    out.writeUTF(scoreNames[t][i]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first record added gets ID 1, and later saves overwrite that same record.
            if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
            else store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads what `saveData` wrote. On a first start there is nothing, and all stays 0.
     */
    private void loadData() {
        try {
            // Opening with create set makes an empty store on a first start.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // A record shorter than this layout throws part way through. The fields read so
                // far keep their new values, and the rest keep their old ones.
                for (int i = 0; i < gameData.length; i++) gameData[i] = in.readInt();
                for (int t = 0; t < 2; t++) {
                    for (int i = 0; i < SCORE_ROWS; i++) {
                        scores[t][i] = in.readInt();
                        scoreNames[t][i] = in.readUTF();
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
