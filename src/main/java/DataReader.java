import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet that starts the game, and the source of its texts, setting ints, resources, saved
 * settings and high scores.
 */
public class DataReader extends MIDlet {

    /** One generator for the whole game, so a seeded map cell is rebuilt the same each time. */
    private static final Random random = new Random();
    /** Texts and setting ints by id, read once from /_text.txt and /_int.txt. */
    private static Hashtable texts;
    private static Hashtable ints;
    /** Number of entries kept in the high-score table. */
    private static final int MAX_ENTRIES = 10;

    public boolean musicEnabled = true;
    public boolean sfxEnabled = true;
    public boolean vibrationEnabled = true;
    public boolean helpEnabled = true;
    public int entryCount;
    public String[] entryNames = new String[MAX_ENTRIES];
    public int[] entryScores = new int[MAX_ENTRIES];
    GameCanvas canvas;

    protected void startApp() {
        // A start after a pause shows the screen that was up; the canvas is built only once.
        if (canvas != null) {
            // On a resume the current form or list is shown if there is one, otherwise the canvas.
            Display.getDisplay(this).setCurrent(canvas.currentScreen != null ? canvas.currentScreen : canvas);
            return;
        }
        try {
            canvas = new GameCanvas(this);
            canvas.readState(this);
            // Saved settings and scores are read before the first state is entered.
            readEntries();
            canvas.changeState(7);
        } catch (IOException e) {
            log("startApp: " + e);
            // Any I/O failure while building the game ends the MIDlet.
            notifyDestroyed();
        }
    }

    protected void pauseApp() {
        // Only a running game is paused; the list, the forms and the splash stay as they are.
        GameCanvas.paused = canvas.getCurrentState() == 2;
    }

    public void destroyApp(boolean unconditional) {
        // The canvas is null when the MIDlet is destroyed before its first start.
        if (canvas != null) {
            canvas.stopAll();
        }
        notifyDestroyed();
    }

    /**
     * The state the game loop switches to on a pause: the main list that goes back to the game, or
     * for a fallen hero the main list, whose continue takes him back to his last save.
     */
    public int mapState(int health) {
        return health > 0 ? 8 : 1;
    }

    public String readText(int id) {
        if (texts == null) {
            texts = readTable("/_text.txt");
        }
        // An absent id gives null.
        return (String) texts.get(new Integer(id));
    }

    /** @return the setting int with this id, or -1 when it is absent */
    public int readInt(int id) {
        if (ints == null) {
            ints = readTable("/_int.txt");
        }
        String value = (String) ints.get(new Integer(id));
        try {
            // An absent value makes parseInt throw, so an absent id and a non-numeric value both
            // give -1, the same as a stored "-1".
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads "id=value" lines. Values are interned, so an id always gives the same String and an
     * empty value gives the "" that the canvas compares by reference.
     */
    private static Hashtable readTable(String path) {
        Hashtable table = new Hashtable();
        byte[] data = readFile(path);
        String text;
        try {
            // A missing file gives null data, so the String constructor throws and the table stays
            // empty.
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            return table;
        }
        int start = 0;
        while (start < text.length()) {
            // A last line without a newline is still read, and trim drops a trailing '\r'.
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            int equals = line.indexOf('=');
            // Lines starting with "#" are skipped, as are lines with no '=' or with '=' first.
            if (!line.startsWith("#") && equals > 0) {
                table.put(Integer.valueOf(line.substring(0, equals)), line.substring(equals + 1).intern());
            }
            start = end + 1;
        }
        return table;
    }

    /** @return the bytes of resource "/_HEX.bin", or null when there is none */
    public static byte[] readResource(int id) {
        return readFile("/_" + Integer.toHexString(id).toUpperCase() + ".bin");
    }

    /** @return the whole resource at path, or null when there is none */
    public static byte[] readFile(String path) {
        InputStream in = DataReader.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            // A read error gives null, the same as a missing resource.
            return null;
        }
    }

    public static InputStream openStream(int id) throws IOException {
        InputStream in = DataReader.class.getResourceAsStream("/_" + Integer.toHexString(id).toUpperCase() + ".bin");
        if (in == null) {
            // Unlike readResource, a missing resource here is an exception.
            throw new IOException("no resource " + id);
        }
        return in;
    }

    /** Packed sounds are MIDI, the first of the canvas's MIME types, which it finds at this count - 3. */
    public int getMediaTypeCount() {
        return 3;
    }

    public void log(String message) {
        System.out.println(message);
    }

    /** @return a number from 0 to n - 1, or 0 when n is not positive */
    public static int random(int n) {
        return n > 0 ? random.nextInt(n) : 0;
    }

    public static void setSeed(long seed) {
        // All later random calls follow from this seed, since the whole game shares one generator.
        random.setSeed(seed);
    }

    /** @return the value kept in the record store named key, or null */
    public String readSetting(String key) {
        try {
            // An absent store is not created, so it ends in the exception and null. Record 1 is
            // the first record a store gives.
            RecordStore store = RecordStore.openRecordStore(key, false);
            String value = new String(store.getRecord(1), "UTF-8");
            store.closeRecordStore();
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    public void writeSetting(String key, String value, boolean create) {
        try {
            RecordStore store = RecordStore.openRecordStore(key, create);
            byte[] data = value.getBytes("UTF-8");
            // The first write adds record 1; later writes replace it, so the store holds one
            // record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            log("writeSetting: " + e);
        }
    }

    /** Puts a finished game's score in the high-score table, best first, and keeps the table. */
    public void addEntry(String name, int score) {
        // A full table ignores a score that does not beat the last entry, ties included.
        if (entryCount == MAX_ENTRIES && score <= entryScores[MAX_ENTRIES - 1]) {
            return;
        }
        // Insertion starts at the first free place, or at the last place when the table is full,
        // whose entry drops off.
        int i = Math.min(entryCount, MAX_ENTRIES - 1);
        // The comparison is strict, so an older equal score stays ahead: adding 40 to 50, 40, 30
        // gives 50, 40, 40 (new), 30.
        while (i > 0 && entryScores[i - 1] < score) {
            entryNames[i] = entryNames[i - 1];
            entryScores[i] = entryScores[i - 1];
            i--;
        }
        entryNames[i] = name;
        entryScores[i] = score;
        entryCount = Math.min(entryCount + 1, MAX_ENTRIES);
        StringBuffer table = new StringBuffer();
        for (int j = 0; j < entryCount; j++) {
            table.append(entryScores[j]).append(' ').append(entryNames[j]).append('\n');
        }
        writeSetting("scores", table.toString(), true);
    }

    /** Reads the table that addEntry keeps, one "score name" line an entry. */
    private void readEntries() {
        String table = readSetting("scores");
        int start = 0;
        while (table != null && start < table.length() && entryCount < MAX_ENTRIES) {
            int space = table.indexOf(' ', start);
            int end = table.indexOf('\n', space);
            // Each line must hold a space and end in '\n', as addEntry writes it. The name runs
            // from the first space to the end of the line.
            entryScores[entryCount] = Integer.parseInt(table.substring(start, space));
            entryNames[entryCount++] = table.substring(space + 1, end);
            start = end + 1;
        }
    }
}
