/*
 * Loads resources from the jar's /res folder on demand, caches them per numeric id, and keeps
 * small save records in RMS record stores. Int tables come from id.txt, byte blobs from id.bin and
 * images from id.png. Each cache fills on first lookup and keeps its entry until release(id) drops
 * it. A table is held as a flat row-major int array plus a {rows, cols} pair, so the cell
 * accessors check bounds against that pair and answer -1 outside it. Saving takes two steps:
 * putBytes or putInts stages bytes and marks the store dirty, and only flush writes them to record
 * 1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Resources (res/<id>.txt int tables, res/<id>.bin bytes, res/<id>.png images, res/sprites.txt) and the record
 * store (store i = RMS store getStoreNames()[i], data in record 1).
 */
public final class DataStore {

    /**
     * Each value is a two-element array of the flat cells and then {rows, cols}; cell (r, c) sits
     * at index r * cols + c.
     */
    private static final Hashtable tables = new Hashtable(); // id -> int[][] {flat, {rows, cols}}
    private static final Hashtable blobs = new Hashtable();  // id -> byte[]
    private static final Hashtable images = new Hashtable(); // id -> Image
    private static short[] layouts;
    private static String[] storeNames;
    /**
     * Bytes waiting for flush, keyed by store index; a store is written only when it has an entry
     * both here and in dirty.
     */
    private static final Hashtable staged = new Hashtable(); // store -> byte[]
    private static final Hashtable dirty = new Hashtable();  // store -> Boolean
    /**
     * Keyed and valued by file name. Once a name is here, readAll returns null without opening the
     * stream again, and release does not clear it.
     */
    private static final Hashtable missing = new Hashtable(); // names looked for once and absent

    // ---- loading ----

    static InputStream resource(String name) {
        // The leading slash makes the path absolute from the jar root, whatever this class's
        // package is.
        return DataStore.class.getResourceAsStream("/res/" + name);
    }

    static byte[] readAll(String name) {
        // A name already known to be absent skips the resource lookup altogether.
        InputStream in = missing.get(name) == null ? resource(name) : null;
        if (in == null) {
            missing.put(name, name);
            return null;
        }
        // Copies in 1 KB chunks until read returns 0 or -1. A read error gives null but, unlike an
        // absent file, is not remembered in missing, so a later call tries again.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            // The stream is closed on success and on failure alike, and a failing close is
            // ignored.
            try { in.close(); } catch (Exception e) { }
        }
    }

    /** Parses an int table: one row per line, '#' comments, "code:arg" = arg<<10|code, 0x.. hex. */
    static int[][] parseTable(byte[] data) {
        String s;
        try {
            // Decodes as UTF-8 and falls back to the platform default encoding if UTF-8 is not
            // supported.
            s = new String(data, "UTF-8");
        } catch (Exception e) {
            s = new String(data);
        }
        // Rows are kept in a growable array that starts with 16 slots and doubles when full.
        int[][] rows = new int[16][];
        int count = 0, cols = 0;
        int pos = 0, len = s.length();
        while (pos < len) {
            int end = s.indexOf('\n', pos);
            if (end < 0) {
                end = len;
            }
            String line = s.substring(pos, end);
            pos = end + 1;
            // Everything from the first '#' on is a comment.
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            // A line of length L holds at most L/2+1 words, because each word after the first
            // needs a separator, so this buffer cannot overflow; for example "1 2 3" (5 chars)
            // gets 3 slots.
            int[] row = new int[line.length() / 2 + 1];
            int n = 0;
            for (int i = 0, l = line.length(); i < l; ) {
                // Any char up to and including space separates words, tabs and '\r' among them, so
                // files with CRLF line ends parse the same.
                while (i < l && line.charAt(i) <= ' ') {
                    i++;
                }
                int j = i;
                while (j < l && line.charAt(j) > ' ') {
                    j++;
                }
                if (j > i) {
                    row[n++] = parseWord(line.substring(i, j));
                }
                i = j;
            }
            // Blank and comment-only lines add no row.
            if (n == 0) {
                continue;
            }
            int[] r = new int[n];
            System.arraycopy(row, 0, r, 0, n);
            if (count == rows.length) {
                int[][] t = new int[count * 2][];
                System.arraycopy(rows, 0, t, 0, count);
                rows = t;
            }
            rows[count++] = r;
            cols = Math.max(cols, n);
        }
        // Rows shorter than the widest are padded with -1; for example lines "1 2 3" and "4" give
        // cols 3, flat {1,2,3,4,-1,-1} and dims {2,3}.
        int[] flat = new int[count * cols];
        for (int r = 0; r < count; r++) {
            for (int c = 0; c < cols; c++) {
                flat[r * cols + c] = c < rows[r].length ? rows[r][c] : -1;
            }
        }
        return new int[][] {flat, {count, cols}};
    }

    private static int parseWord(String w) {
        int colon = w.indexOf(':');
        // "code:arg" packs as arg<<10|code, with both halves parsed by this same method; for
        // example "3:2" gives 2<<10|3 = 2051. A colon at index 0 does not count as a separator.
        if (colon > 0) {
            return (parseWord(w.substring(colon + 1)) << 10) | parseWord(w.substring(0, colon));
        }
        // The minus sign is applied outside the hex parse, so "-0x10" gives -16.
        boolean neg = w.startsWith("-");
        if (neg) {
            w = w.substring(1);
        }
        // Hex is parsed as a long and then cast, so values up to 0xFFFFFFFF keep their bit
        // pattern; 0xFFFFFFFF becomes -1.
        int v = w.startsWith("0x") ? (int) Long.parseLong(w.substring(2), 16) : Integer.parseInt(w);
        return neg ? -v : v;
    }

    private static int[][] table(int id) {
        Integer key = new Integer(id);
        int[][] t = (int[][]) tables.get(key);
        // Negative ids never touch resources. An absent file is not cached here, but readAll's
        // missing map stops repeated reads.
        if (t == null && id >= 0) {
            byte[] data = readAll(id + ".txt");
            if (data != null) {
                t = parseTable(data);
                tables.put(key, t);
            }
        }
        return t;
    }

    private static Image image(int id) {
        Integer key = new Integer(id);
        Image img = (Image) images.get(key);
        // A decode failure is swallowed and leaves nothing cached, so the next call decodes again.
        if (img == null && id >= 0) {
            try {
                byte[] data = readAll(id + ".png");
                if (data != null) {
                    img = Image.createImage(data, 0, data.length);
                    images.put(key, img);
                }
            } catch (Exception e) {
            }
        }
        return img;
    }

    // ---- start-up ----

    public static void open(int set) {
    }

    public static boolean step() {
        return false;
    }

    public static boolean isReady() {
        return true;
    }

    public static void setViewSize(int w, int h) {
    }

    /** Loads a table, blob or image. */
    public static void request(int id) {
        // Tries the image first, then the table, and reads the .bin blob only when neither exists,
        // so an id with both a .png and a .bin gets only its image here.
        if (image(id) == null && table(id) == null) {
            loadData(id);
        }
    }

    /**
     * The next access reloads from resources, so values changed by setValue are lost.
     */
    public static void release(int id) {
        Integer key = new Integer(id);
        tables.remove(key);
        blobs.remove(key);
        images.remove(key);
    }

    /** Loads every id listed in the 1-D array id. */
    public static void loadGroup(int id) {
        // The group's cells are ids, read row-major; -1 padding cells load nothing, because
        // request ignores negative ids.
        int[] ids = getInts(id);
        for (int i = 0; ids != null && i < ids.length; i++) {
            request(ids[i]);
        }
    }

    public static boolean exists(int id) {
        // Each probe loads and caches whatever it finds, so this check also loads. Probes run in
        // order: table, blob, image.
        return table(id) != null || loadData(id) != null || image(id) != null;
    }

    public static boolean isLoaded(int id) {
        return exists(id);
    }

    // ---- tables ----

    public static int getValue(int t, int r, int c) {
        int[][] tb = table(t);
        // -1 also stands for padding cells and absent tables, so callers cannot tell those apart
        // from a stored -1.
        if (tb == null || r < 0 || r >= tb[1][0] || c < 0 || c >= tb[1][1]) {
            return -1;
        }
        return tb[0][r * tb[1][1] + c];
    }

    public static int getCell(int t, int r, int c) {
        return getValue(t, r, c);
    }

    public static void setValue(int t, int r, int c, int v) {
        int[][] tb = table(t);
        // Writes go only into the cached array and last until release. Out-of-range writes are
        // ignored without notice.
        if (tb != null && r >= 0 && r < tb[1][0] && c >= 0 && c < tb[1][1]) {
            tb[0][r * tb[1][1] + c] = v;
        }
    }

    /** The flat row-major ints of a table or 1-D array (live). */
    public static int[] getInts(int id) {
        int[][] tb = table(id);
        // The returned array is the cache itself, so writing to it changes what getValue returns.
        return tb == null ? null : tb[0];
    }

    public static int[] getTable(int id) {
        return getInts(id);
    }

    /** Element i of a 1-D array, -1 if absent. */
    public static int getField(int id, int i) {
        int[] a = getInts(id);
        return a == null || i < 0 || i >= a.length ? -1 : a[i];
    }

    public static int getEntry(int id, int i) {
        return getField(id, i);
    }

    /** First row of table t whose column col equals value, else -1. */
    public static int getEntry(int t, int col, int value) {
        // A linear scan. An absent table has 0 rows, so the result is -1.
        for (int r = 0, n = getRowCount(t); r < n; r++) {
            if (getValue(t, r, col) == value) {
                return r;
            }
        }
        return -1;
    }

    public static int findRow(int t, int col, int value) {
        return getEntry(t, col, value);
    }

    public static int getRowCount(int t) {
        int[][] tb = table(t);
        return tb == null ? 0 : tb[1][0];
    }

    /** Rows of a table, or entries of a 3-byte-entry blob. */
    public static int getCount(int id) {
        if (table(id) != null) {
            return getRowCount(id);
        }
        byte[] b = loadData(id);
        // The blob is counted in whole 3-byte entries; 10 bytes give 3 entries, and the leftover
        // byte is ignored.
        return b == null ? 0 : b.length / 3;
    }

    /** Column count (side of the square grid 70). */
    public static int getSize(int id) {
        int[][] tb = table(id);
        return tb == null ? 0 : tb[1][1];
    }

    /** Rows of a table, or the pixel height of an image. */
    public static int getHeight(int id) {
        // If an id has both a table and an image, the table wins.
        if (table(id) != null) {
            return getRowCount(id);
        }
        Image img = image(id);
        return img == null ? 0 : img.getHeight();
    }

    public static int getWidth(int id) {
        Image img = image(id);
        return img == null ? 0 : img.getWidth();
    }

    /** Element slot of the 1-D array skinId, -1 if absent. */
    public static int lookup(int skinId, int slot) {
        return getField(skinId, slot);
    }

    public static int getSpriteId(int bg) {
        return bg;
    }

    public static void fill(byte[] a, byte v) {
        for (int i = a.length; --i >= 0; ) {
            a[i] = v;
        }
    }

    // ---- bytes, images, sprites ----

    public static byte[] loadData(int id) {
        Integer key = new Integer(id);
        byte[] b = (byte[]) blobs.get(key);
        if (b == null && id >= 0) {
            b = readAll(id + ".bin");
            if (b != null) {
                blobs.put(key, b);
            }
        }
        return b;
    }

    public static byte[] getBytes(int id) {
        return loadData(id);
    }

    public static void loadImage(int id) {
        image(id);
    }

    /** The image id (loaded on first use), null if there is none. */
    public static Image getImage(int id) {
        return image(id);
    }

    /** 7 shorts per sprite: image, unused, hot-spot x, y, frame width, height, frames per row. */
    public static short[] getSpriteLayouts() {
        // Parsed once and cached for the whole run; release does not clear it. If sprites.txt is
        // absent, the array is empty.
        if (layouts == null) {
            byte[] data = readAll("sprites.txt");
            int[] flat = data == null ? new int[0] : parseTable(data)[0];
            layouts = new short[flat.length];
            for (int i = 0; i < flat.length; i++) {
                // Cells are narrowed to short, keeping their low 16 bits.
                layouts[i] = (short) flat[i];
            }
        }
        return layouts;
    }

    public static int getImageWidth(int sprite) {
        // Each sprite has 7 entries, so for sprite 2 the width is at index 18 and the height at
        // 19.
        return getSpriteLayouts()[sprite * 7 + 4];
    }

    public static int getImageHeight(int sprite) {
        return getSpriteLayouts()[sprite * 7 + 5];
    }

    /** Frame code for Widget.setFrame: sprite<<10 | frame. */
    public static int getFrame(int sprite, int frame) {
        // For example sprite 3, frame 5 gives 3<<10|5 = 3077, the same packing as parseWord's
        // "code:arg".
        return sprite << 10 | frame;
    }

    // ---- record store ----

    public static String[] getStoreNames() {
        return storeNames;
    }

    public static void setStoreNames(String[] names) {
        storeNames = names;
    }

    private static String storeName(int i) {
        String n = storeNames != null && i < storeNames.length ? storeNames[i] : null;
        // Falls back to "s"+i when no names are set, when i is past the list, or when the entry is
        // null or empty; store 2 with no names becomes "s2".
        return n == null || n.length() == 0 ? "s" + i : n;
    }

    public static boolean isStorageAvailable() {
        return true;
    }

    public static int getMode() {
        return 0;
    }

    private static byte[] readRecord(int i) {
        RecordStore rs = null;
        try {
            // false means the store is not created, so an absent store throws and the result is
            // null. Data always lives in record 1.
            rs = RecordStore.openRecordStore(storeName(i), false);
            return rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            try { rs.closeRecordStore(); } catch (Exception e) { }
        }
    }

    /** The ints written by putInts for store i, or null. */
    public static int[] readInts(int i) {
        byte[] b = readRecord(i);
        if (b == null) {
            return null;
        }
        // One int per 4 bytes, with leftover bytes ignored; 10 bytes give 2 ints. Any read failure
        // returns null for the whole record.
        int[] a = new int[b.length >> 2];
        try {
            readInts(new DataInputStream(new ByteArrayInputStream(b)), a);
        } catch (Exception e) {
            return null;
        }
        return a;
    }

    public static DataInputStream openStore(int i) {
        byte[] b = readRecord(i);
        return b == null ? null : new DataInputStream(new ByteArrayInputStream(b));
    }

    public static void readInts(DataInputStream in, int[] a) throws java.io.IOException {
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readInt();
        }
    }

    public static void readBytes(DataInputStream in, byte[] a) throws java.io.IOException {
        in.readFully(a);
    }

    public static void skip(DataInputStream in, int n) throws java.io.IOException {
        while (n > 0) {
            // skipBytes may skip fewer bytes or none. Reading one byte forces progress and throws
            // EOFException at the end of the data, so the loop cannot spin forever.
            int k = in.skipBytes(n);
            if (k <= 0) {
                in.readByte();
                k = 1;
            }
            n -= k;
        }
    }

    public static void closeInput(DataInputStream in) {
        try { in.close(); } catch (Exception e) { }
    }

    public static void closeOutput(DataOutputStream out) {
        try { out.close(); } catch (Exception e) { }
    }

    public static void putBytes(int i, byte[] data) {
        // Kept in memory only, and nothing reaches RMS until flush(i). A later put replaces bytes
        // already staged.
        staged.put(new Integer(i), data);
        markModified(i);
    }

    public static void putInts(int i, int[] data) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        try {
            // Each int is written as four big-endian bytes, the layout readInts reads back.
            for (int k = 0; k < data.length; k++) {
                out.writeInt(data[k]);
            }
        } catch (Exception e) {
        }
        putBytes(i, bo.toByteArray());
    }

    public static void markModified(int i) {
        dirty.put(new Integer(i), Boolean.TRUE);
    }

    /** Writes the staged data of store i into its record 1, if it changed. */
    public static void flush(int i) {
        Integer key = new Integer(i);
        byte[] b = (byte[]) staged.get(key);
        // Needs both staged data and the dirty flag, so markModified on its own writes nothing.
        if (b == null || dirty.get(key) == null) {
            return;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName(i), true);
            // A newly created store is empty, so addRecord makes record 1; otherwise record 1 is
            // overwritten.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }
            // Both entries are cleared only after a successful write. A failure keeps them, so a
            // later flush tries again.
            dirty.remove(key);
            staged.remove(key);
        } catch (Exception e) {
        } finally {
            try { rs.closeRecordStore(); } catch (Exception e) { }
        }
    }

    public static void deleteRecord(int i) {
        deleteStore(i);
    }

    public static void deleteStore(int i) {
        // Dropping the staged bytes means a pending flush cannot recreate the store. Errors, such
        // as deleting a store that does not exist, are ignored.
        staged.remove(new Integer(i));
        try {
            RecordStore.deleteRecordStore(storeName(i));
        } catch (Exception e) {
        }
    }
}
