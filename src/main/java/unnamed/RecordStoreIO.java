package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * RMS (Record Management Services) allow J2ME applications to save 
 * state between runs.  These methods read (load) and write (save) 
 * single records.
 * 
 */
public class RecordStoreIO {

    /**
     * Read a record from a named record store.  If it cannot be 
     * read for any reason (e.g. does not exist), return false.  In 
     * all other cases, return true.
     * 
     * @param storeName the name of the record store to read
     * @param recordNum the 1-based number of the record to read
     * @param dstData the array receiving the record data
     * @param dstOffset the offset in dstData at which to start copying
     * @return true if the record was read
     */
    public static boolean readRecord(String storeName, int recordNum, byte[] dstData, int dstOffset) {
        try {
            // Opening with create set makes a missing store empty, so the count check returns
            // false instead of throwing.
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (recordNum <= store.getNumRecords()) {
                // A too-small dstData or an invalid record number throws and is reported as false.
                store.getRecord(recordNum, dstData, dstOffset);
                store.closeRecordStore();
                return true;
            } else {
                store.closeRecordStore();
                return false;
            }
        } catch (Exception rmsException) {
            return false;
        }
    }

    /**
     * Write a record.  Swallow all exceptions.
     * 
     * @param storeName the name of the record store to write.
     * @param recordNum the 1-based number of the record
     * @param srcData data to write
     * @param offset in bytes to srcData
     * @param len length in bytes to write
     */
    public static void writeRecord(String storeName, int recordNum, byte[] srcData, int offset, int len) {
        // Failures are silent; callers cannot tell whether anything was written.
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                // Appending gives the record the store's next ID, not recordNum: in a one-record
                // store never deleted from, recordNum 5 adds record 2.
                if (store.getNumRecords() < recordNum) {
                    store.addRecord(srcData, offset, len);
                } else {
                    store.setRecord(recordNum, srcData, offset, len);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception rmsException) {
        }
    }
}
