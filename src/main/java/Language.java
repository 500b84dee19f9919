/*
 * Loads a key-to-text table for the language chosen by index from a UTF-16LE resource into two
 * parallel Vectors. lookup searches them in order and falls back to the key itself. load appends
 * to what is already held, so clear should run before another language is loaded.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class Language {
    private static Vector keys = new Vector();
    private static Vector values = new Vector();
    private static final String[] fileNames = new String[]{"langENG.txt", "langGER.txt"};
    public static int language;

    public static void load(int index) {
        DataInputStream stream = null;
        try {
            language = index;
            stream = Storage.openStream(fileNames[index]);
            // Without this mark, nothing is read and the table stays as it was.
            int bom = stream.readUnsignedShort();
            // UTF-16LE byte order mark
            if (bom == 0xFFFE) {
                boolean done = false;
                while (!done) {
                    Character prev;
                    boolean readingLine = true;
                    String str = "";
                    prev = null;
                    while (readingLine) {
                        try {
                            // Two bytes make one character, low byte first. When the read throws
                            // at end of file, it ends both the line and the file, and the partial
                            // last line is still parsed.
                            Character ch = new Character((char)(stream.readUnsignedByte() + (stream.readUnsignedByte() << 8)));
                            if (prev == null) {
                                prev = ch;
                            }
                            if (ch != '\n' && ch != '\r') {
                                // an escaped "\n" becomes a line break
                                if (ch.charValue() == 'n' && str.length() > 0 && str.charAt(str.length() - 1) == '\\') {
                                    str = str.substring(0, str.length() - 1);
                                    str = new StringBuffer().append(str).append("\n").toString();
                                } else {
                                    str = new StringBuffer().append(str).append(ch).toString();
                                }
                            }
                            // A line ends only at a CR LF pair; a lone CR or LF is dropped but
                            // does not split the line.
                            if (ch == '\n' && prev == '\r') {
                                readingLine = false;
                            }
                            prev = ch;
                            continue;
                        } catch (Exception e) {
                            readingLine = false;
                            done = true;
                        }
                    }
                    if (str != null) {
                        String line = str.trim();
                        // Lines without '=' are skipped. The key ends at the first '=', so a value
                        // may itself contain '='.
                        if (!line.equals("") && line.indexOf("=") >= 0) {
                            String key = line.substring(0, line.indexOf("=")).trim();
                            String value = line.substring(line.indexOf("=") + 1, line.length()).trim();
                            // Drops one character from each end of the value. A value shorter than
                            // two characters throws, and the outer catch then stops loading.
                            value = value.substring(1, value.length() - 1);
                            // A repeated key is stored again, but lookup always returns the first
                            // one.
                            keys.addElement(key);
                            values.addElement(value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                Storage.close(stream);
            }
        }
    }

    /**
     * Linear search. A null or missing key is returned unchanged, so untranslated keys show as
     * they are.
     */
    public static String lookup(String key) {
        if (key != null) {
            int count = keys.size();
            for (int i = 0; i < count; ++i) {
                if (!((String)keys.elementAt(i)).equals(key)) continue;
                return (String)values.elementAt(i);
            }
            return key;
        }
        return key;
    }

    public static void clear() {
        keys.removeAllElements();
        values.removeAllElements();
    }
}
