import javax.microedition.lcdui.Image;

/**
 * A frame animation drawn by `DiceGame.render` from pieces of `image`. Its resource starts with
 * the frame count as a short, then each frame: a header byte and the pieces `render` reads for it.
 * Header bit 0x80 marks pieces stored as bytes (6 a piece), else as shorts (12 a piece); either
 * way each group of pieces starts with a short of layer (6 bits) and piece count (10 bits).
 */
public class Animation {
    public Image image;
    public GameScreen screen;
    public ResourceReader data;
    public int frame;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public int[] frameOffsets;
    public int[] frameHeaders;
    public boolean[] layerVisible;
    private boolean playing;

    public Animation(GameScreen screen, ResourceReader data, int x, int y, int w, int h, int layers) {
        this.screen = screen;
        this.data = data;
        offsetX = x;
        offsetY = y;
        width = w;
        height = h;
        layerVisible = new boolean[layers];
        for (int i = 0; i < layers; i++) layerVisible[i] = true;
        int count = data.readShort();
        frameOffsets = new int[count];
        frameHeaders = new int[count];
        for (int f = 0; f < count; f++) {
            int header = data.readUnsignedByte();
            frameHeaders[f] = header;
            // Points just past the header byte, at the frame's first group, which is where
            // `render` starts reading.
            frameOffsets[f] = data.position;
            // With bit 0x80 clear, the whole header byte is the group count, from 0 to 127.
            int groups = header;
            int pieceSize = 12;
            if ((header & 0x80) != 0) {
                groups = header & 0x7f;
                pieceSize = 6;
            }
            while (groups-- > 0) {
                // Only the low 10 bits are the piece count, and the layer bits are dropped here. A
                // group short of 0x0403 with short pieces skips 3 * 12 = 36 bytes.
                data.skip((data.readShort() & 0x3ff) * pieceSize);
            }
        }
    }

    /**
     * Moves to the next frame while playing, and stays on the last one.
     */
    public void advance() {
        if (playing && frame < frameHeaders.length - 1) frame++;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
