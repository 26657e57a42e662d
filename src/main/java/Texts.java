/*
 * Parses the UTF-8 text table into one static key-to-value table when an instance is made. get
 * then reads that table, and returns null for an absent key or when the file could not be read.
 */
import java.util.Hashtable;

/**
 * The game's words, read once from the text table /texts.txt: a line per text, key=value, with
 * \n in a value for a line break.
 */
public final class Texts {
    private static Hashtable table = new Hashtable();

    public Texts() {
        String text;
        try {
            text = new String(Resources.loadBytes("/texts.txt"), "UTF-8");
        } catch (Exception e) {
            return;
        }
        // Each pass takes one line up to the next newline. The line is kept only if an '=' lies
        // inside it after its first character, so blank and keyless lines are skipped.
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            int equals = text.indexOf('=', start);
            if (equals > start && equals < end) {
                StringBuffer value = new StringBuffer();
                for (int i = equals + 1; i < end; i++) {
                    // A backslash followed by n becomes a line break, and a lone backslash is kept
                    // as it is. Carriage returns are dropped anywhere in the value.
                    if (text.charAt(i) == '\\' && i + 1 < end && text.charAt(i + 1) == 'n') {
                        value.append('\n');
                        i++;
                    } else if (text.charAt(i) != '\r') {
                        value.append(text.charAt(i));
                    }
                }
                table.put(text.substring(start, equals), value.toString());
            }
            start = end + 1;
        }
    }

    public static String get(String key) {
        return (String) table.get(key);
    }
}
