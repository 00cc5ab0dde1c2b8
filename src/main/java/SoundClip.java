import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A MIDI clip played through the MIDP media API. A new player is made for every play, since a
 * player that reached its end is closed. Where no sound device can be had the clip stays silent.
 */
public class SoundClip {
    private byte[] data;
    private Player player;

    public SoundClip(byte[] data) {
        this.data = data;
    }

    /**
     * Plays the clip `loopCount` times, or until `stop` for -1.
     */
    public void play(int loopCount) {
        // Only one player is held at a time, and a replay starts from the beginning.
        stop();
        try {
            // When creation throws, `player` stays null, so `stop` has nothing to close.
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            // -1 loops until the player is closed.
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception ex) {
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception ex) {
            }
            player = null;
        }
    }
}
