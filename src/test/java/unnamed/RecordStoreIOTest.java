/*
 * Checks readRecord and writeRecord against MicroEmulator's in-memory record stores.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordStoreIOTest {
    @Test
    public void aMissingRecordReadsFalseAndANumberPastTheCountAppends() throws Exception {
        Phone.start();
        byte[] read = new byte[3];
        // A store with no records yet reads false.
        assertFalse(RecordStoreIO.readRecord("io", 1, read, 0));

        // Record 5 in an empty store is added as record 1; offset 1 and length 3 skip the leading
        // 9.
        RecordStoreIO.writeRecord("io", 5, new byte[] { 9, 1, 2, 3 }, 1, 3);
        assertTrue(RecordStoreIO.readRecord("io", 1, read, 0));
        assertArrayEquals(new byte[] { 1, 2, 3 }, read);
        assertFalse(RecordStoreIO.readRecord("io", 2, read, 0));

        // Writing a number that exists replaces that record, so the count stays at 1.
        RecordStoreIO.writeRecord("io", 1, new byte[] { 4, 5, 6 }, 0, 3);
        assertTrue(RecordStoreIO.readRecord("io", 1, read, 0));
        assertArrayEquals(new byte[] { 4, 5, 6 }, read);
        RecordStore store = RecordStore.openRecordStore("io", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
