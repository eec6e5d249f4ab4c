/*
 * Holds a table of sound clips loaded from a resource and plays at most one of them at a time
 * through a shared MMAPI Player. load must run before play. play stops the current clip, builds a
 * player from the clip's bytes with a MIME type chosen by its type byte, and records the player
 * together with the clip index. stop releases that player. The volume level is stored statically
 * and applied to each player, and again on its events through the shared listener instance.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    /**
     * Indexed by each clip's type byte from the resource, and prefixed with audio/ to form the
     * MIME type.
     */
    private static String[] mimeTypes = {"midi", "x-wav", "mpeg", "amr", "x-tone-seq", "x-smaf", "x-mid"};
    private static VolumeControl volume;
    private static byte[][] sounds;
    private static byte[] soundTypes;
    private static Player player;
    /**
     * Index of the playing clip, or -1 when none is playing; stop checks it before releasing the
     * player.
     */
    private static int currentSound = -1;
    private static byte volumeLevel = 50;
    private static SoundPlayer instance = new SoundPlayer();

    /**
     * Resource format: an unsigned byte count, then for each clip a type byte, an unsigned short
     * length and that many bytes, so a clip holds at most 65535 bytes. Any failure is swallowed,
     * which leaves the tables unset or partly filled.
     */
    public static void load() {
        try {
            DataInputStream dataInputStream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/s"));
            int count = dataInputStream.readUnsignedByte();
            sounds = new byte[count][];
            soundTypes = new byte[count];
            for (int i = 0; i < count; i++) {
                soundTypes[i] = dataInputStream.readByte();
                sounds[i] = new byte[dataInputStream.readUnsignedShort()];
                dataInputStream.readFully(sounds[i]);
            }
            dataInputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * A sound of -1 stops the current clip and is ignored when nothing is playing. Only indices
     * below 3 are played; a higher index returns at once and leaves current playback alone.
     */
    public static void play(int sound, int loopCount) {
        if (sound == -1 && currentSound == -1) {
            return;
        }
        if (sound < 3) {
            stop();
        } else {
            return;
        }
        if (sound < 0) {
            return;
        }
        byte[] data = sounds[sound];
        String mimeType = new StringBuffer().append("audio/").append(mimeTypes[soundTypes[sound]]).toString();
        InputStream stream = new ByteArrayInputStream(data, 0, data.length);
        Player newPlayer = null;
        try {
            newPlayer = Manager.createPlayer(stream, mimeType);
            stream.close();
            newPlayer.realize();
            newPlayer.prefetch();
            newPlayer.addPlayerListener(instance);
            // wait until the player is prefetched
            while (newPlayer.getState() != Player.PREFETCHED) {
            }
            newPlayer.setLoopCount(loopCount);
            volume = (VolumeControl) newPlayer.getControl("VolumeControl");
            volume.setLevel(volumeLevel);
            newPlayer.start();
            volume = (VolumeControl) newPlayer.getControl("VolumeControl");
            volume.setLevel(volumeLevel);
            // player and currentSound change only after success. On failure the new player is
            // closed and the earlier clip stays stopped.
            player = newPlayer;
            currentSound = sound;
        } catch (Exception e) {
            if (newPlayer != null) {
                newPlayer.close();
            }
        }
    }

    /**
     * An exception from stop is ignored; the player is still deallocated and closed. currentSound
     * is cleared even when nothing was playing.
     */
    public static void stop() {
        if (currentSound >= 0 && player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.deallocate();
            player.close();
            player = null;
        }
        currentSound = -1;
    }

    /**
     * The level is kept for later players; it reaches the live player only through the
     * VolumeControl fetched last.
     */
    public static void setVolume(int level) {
        volumeLevel = (byte) level;
        if (player != null && volume != null) {
            volume.setLevel(level);
        }
    }

    public static byte getVolume() {
        return volumeLevel;
    }

    public final void playerUpdate(Player updatedPlayer, String event, Object eventData) {
        // Volume is re-applied on every event while playing, so the chosen level holds.
        if (updatedPlayer.getState() == Player.STARTED) {
            ((VolumeControl) updatedPlayer.getControl("VolumeControl")).setLevel(volumeLevel);
        }
    }
}
