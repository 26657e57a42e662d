/*
 * Keeps two parallel vectors indexed by the id load returns: the resource names and their realized
 * players. The names stay so that player can make a player again when it is missing or closed.
 */
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's tunes: a MIDI player per tune, known by the id load gives. GameCanvas.playSound and
 * stopSound play one tune at a time.
 */
public final class Sound {
    private Vector names = new Vector();
    private Vector players = new Vector();

    public int load(String resource) {
        names.addElement(resource);
        players.addElement(create(resource));
        // Ids count up from 0 in the order tunes are loaded.
        return names.size() - 1;
    }

    /**
     * The tune's player. A player that played once closes itself at its end, so it is made again.
     * Null on a phone that cannot play it.
     */
    Player player(int id) {
        Player player = (Player) players.elementAt(id);
        // A player that could not be made is tried again on every call.
        if (player == null || player.getState() == Player.CLOSED) {
            player = create((String) names.elementAt(id));
            players.setElementAt(player, id);
        }
        return player;
    }

    private static Player create(String resource) {
        try {
            // Realized here, so a later start has less left to do.
            Player player = Manager.createPlayer(Sound.class.getResourceAsStream(resource), "audio/midi");
            player.realize();
            return player;
        } catch (Exception e) {
            return null;
        }
    }
}
