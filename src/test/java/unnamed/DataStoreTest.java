/*
 * Checks DataStore on a booted emulator: parsing text tables into words, reading cells, row counts
 * and entries of built-in tables, and writing, reopening and deleting record stores addressed by
 * index through the names given to setStoreNames.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataStoreTest {

    @BeforeClass
    public static void boot() {
        Emu.boot();
    }

    @Test
    public void parsesTableWords() {
        int[][] t = DataStore.parseTable("# c\n1 -2 7:3\n\n0x10 5 # tail\n".getBytes());
        // The a:b form packs as b << 10 | a, so 7:3 gives 3079, and 0x10 reads as hex 16; the
        // comment text and the blank line add no words, and the row ends with -1.
        assertArrayEquals(new int[] {1, -2, 3 << 10 | 7, 16, 5, -1}, t[0]);
        assertArrayEquals(new int[] {2, 3}, t[1]);
    }

    @Test
    public void readsCellsAndRows() {
        assertEquals(4, DataStore.getRowCount(203));
        assertEquals(230, DataStore.getValue(203, 0, 0));
        // A negative row, a column past the row (7) or an unknown table id each give -1 instead of
        // failing.
        assertEquals(-1, DataStore.getValue(203, -1, 0));
        assertEquals(-1, DataStore.getValue(203, 0, 7));
        assertEquals(-1, DataStore.getValue(12345, 0, 0));
        assertEquals(1, DataStore.getEntry(203, 0, 231));
        assertEquals(-1, DataStore.getEntry(203, 0, -1));
        assertEquals(4044 / 3, DataStore.getCount(230));
    }

    @Test
    public void recordSurvivesReopen() throws Exception {
        // Index 0 names the store "t_opt" and index 1 names it "t"; index 3 has no name, and
        // readInts on it gives null.
        DataStore.setStoreNames(new String[] {"t_opt", "t"});
        DataStore.putInts(0, new int[] {1, -2, 3});
        DataStore.flush(0);
        assertArrayEquals(new int[] {1, -2, 3}, DataStore.readInts(0));
        DataStore.putBytes(1, new byte[] {0, 0, 0, 42, 9});
        DataStore.flush(1);
        DataInputStream in = DataStore.openStore(1);
        // The first four bytes 0, 0, 0, 42 read back as the big-endian int 42.
        assertEquals(42, in.readInt());
        DataStore.closeInput(in);
        DataStore.deleteStore(1);
        assertNull(DataStore.openStore(1));
        assertNull(DataStore.readInts(3));
    }
}
