import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Storage {
    // Loading progress, drawn by MainCanvas.paint: step loadStep of loadSteps,
    // stepProgress 0..256 within the step.
    public static int loadSteps;
    public static int loadStep;
    public static int stepProgress;

    // Saved data: key/value pairs kept in the one record of one record store.
    private static final String recordStoreName = "SaveData";
    private static Hashtable records = new Hashtable();

    // The entries of one .pak archive: images become Animation, sounds Player.
    private Hashtable entries = new Hashtable();

    // A .pak archive: a byte with the entry count, then per entry its name (UTF),
    // a type byte and its data. Type -1 is an image: a byte with the frame count,
    // then each frame as an int length and a PNG. Any other type is a sound,
    // indexing MainCanvas.mimeTypes: an int length and the sound file.
    public Storage(DataInputStream in) {
        try {
            // Unsigned, so a pak holds 0 to 255 entries; with 0 the loop never runs, so count is
            // never a divisor.
            int count = in.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                int type = in.readByte();
                if (type < 0) {
                    // Also unsigned: 0 to 255 frames. With 0 frames, draw and the size getters
                    // throw for any frame number.
                    Image[] frames = new Image[in.readUnsignedByte()];
                    for (int f = 0; f < frames.length; f++) {
                        byte[] data = readData(in);
                        frames[f] = Image.createImage(data, 0, data.length);
                    }
                    entries.put(name, new Animation(frames));
                } else {
                    // The sound bytes are read into memory first, so the player gets a stream of
                    // its own, apart from the pak stream.
                    entries.put(name, MainCanvas.createPlayer(new DataInputStream(new ByteArrayInputStream(readData(in))), type));
                }
                // Shift binds looser than +, so this is ((i + 1) * 256) / count: with 4 entries,
                // the second gives 128 and the last 256.
                stepProgress = (i + 1 << 8) / count;
                MainCanvas.repaintView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] readData(DataInputStream in) throws IOException {
        // A negative length throws, and the constructor catches it.
        byte[] data = new byte[in.readInt()];
        GameUtils.readFully(in, data, 0, data.length);
        return data;
    }

    public Object getResource(String name) {
        return entries.get(name);
    }

    public void close() {
        entries.clear();
    }

    public static DataInputStream openStream(String name) {
        return new DataInputStream(Storage.class.getResourceAsStream("/" + name));
    }

    public static void close(DataInputStream in) {
        try {
            // A failed close is ignored.
            in.close();
        } catch (IOException e) {}
    }

    // --- Loading progress ---

    public static void beginLoading(int steps, boolean showProgress, boolean clearScreen) {
        loadSteps = steps;
        loadStep = 0;
        stepProgress = 0;
        MainCanvas.showLoadProgress = showProgress;
        MainCanvas.clearScreen = clearScreen;
        MainCanvas.repaintView();
    }

    public static void stepLoading() {
        loadStep++;
        stepProgress = 0;
        MainCanvas.repaintView();
    }

    public static void endLoading() {
        loadSteps = 0;
        MainCanvas.repaintView();
    }

    // --- Saved data ---

    // Returns false when nothing was saved yet.
    public static boolean loadRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            try {
                // First start: nothing is saved yet, and records is left as it is.
                if (store.getNumRecords() == 0) {
                    return false;
                }
                // The store only ever holds record 1, written by saveRecords.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // Cleared only after the record was fetched; a failure while reading pairs leaves
                // just the pairs read so far and returns false.
                records.clear();
                for (int n = in.readInt(); n > 0; n--) {
                    records.put(in.readUTF(), in.readUTF());
                }
                return true;
            } finally {
                // Runs on every return above too, so the store is never left open here.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void saveRecords() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The layout loadRecords reads back: an int count, then each key and value as UTF; the
            // order of pairs does not matter.
            out.writeInt(records.size());
            for (Enumeration keys = records.keys(); keys.hasMoreElements();) {
                String key = (String)keys.nextElement();
                out.writeUTF(key);
                out.writeUTF((String)records.get(key));
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            try {
                if (store.getNumRecords() == 0) {
                    // In a new store the first added record gets ID 1, the one loadRecords reads.
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Kept only in memory until saveRecords.
     */
    public static void putString(String key, String value) {
        records.put(key, value);
    }

    public static void putInt(String key, int value) {
        records.put(key, String.valueOf(value));
    }

    public static String getString(String key) {
        return (String)records.get(key);
    }

    public static int getInt(String key) {
        // A missing key or a value that is not a number throws.
        return Integer.parseInt(getString(key));
    }
}
