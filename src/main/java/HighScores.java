/*
 * Keeps the table in two parallel arrays and stores it in one record through GameCanvas.readRecord
 * and writeRecord. GameCanvas.gameOver asks enters before asking for a name, commandAction then
 * calls add and save, and paintScores reads the arrays up to count.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The high score table: ten names and scores, highest first, kept in a record store. It is read
 * when made; count is 0 when nothing was stored yet.
 */
public final class HighScores {
    private static final String STORE = "scores";
    public String[] names = new String[10];
    public int[] scores = new int[10];
    public int count;

    public HighScores() {
        byte[] data = GameCanvas.readRecord(STORE);
        if (data == null) return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Stored data that cannot be read fully resets count to 0 in the catch.
            count = in.readByte();
            for (int i = 0; i < count; i++) {
                names[i] = in.readUTF();
                scores[i] = in.readInt();
            }
        } catch (Exception e) {
            count = 0;
        }
    }

    /**
     * Puts the entry below those with the same or a higher score; when the table is full the
     * lowest entry drops out, or the new one does when it is the lowest.
     */
    public void add(String name, int score) {
        int place = count;
        // Moves up past strictly lower scores only: in 50, 40, 40, 10 a new 40 stops at place 3,
        // below both 40s.
        while (place > 0 && scores[place - 1] < score) {
            place--;
        }
        // A full table whose lowest score is not beaten leaves place at 10, and nothing changes.
        if (place >= names.length) return;
        if (count < names.length) count++;
        for (int i = count - 1; i > place; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[place] = name;
        scores[place] = score;
    }

    /**
     * True when a score would get a place in the table.
     */
    public boolean enters(int score) {
        // With an empty or part-filled table the first test holds, so scores[count - 1] is read
        // only when count is 10.
        return count < names.length || score > scores[count - 1];
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Count as a byte, then a UTF name and an int score per entry, the order the
            // constructor reads back.
            out.writeByte(count);
            for (int i = 0; i < count; i++) {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            GameCanvas.writeRecord(STORE, bytes.toByteArray());
        } catch (Exception ignored) {
        }
    }
}
