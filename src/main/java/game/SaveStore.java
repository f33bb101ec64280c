/*
 * Persists a fixed block of 128 ints to a MIDP record store and reads it back. save and load first
 * open the store without creating it, just to count records; a count of zero, including a store
 * that does not exist, means a blank save. In that case save creates the store and adds a record,
 * while load first saves the current values so there is a record to read. Otherwise both use the
 * first record the enumeration yields, and close runs in finally even after a failure.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore {
    int[] values;
    
    /**
     * At 128 ints the record is 512 bytes; load reads exactly this many, so changing it breaks
     * existing saves.
     */
    private int saveLength = 128;
    
    /**
     * 存档构造
     */
    public SaveStore() {
	values = new int[saveLength];
	for (int j = 0; j < saveLength; j++) {
	    values[j] = 0;
	}
    }

    /**
     * 保存游戏文件
     * 
     * @param file_name
     *            文件名
     */
    public final void save(String file_name) {
	int sum = 0;
	try {
	    // Opening without creation makes a missing store throw, which leaves sum at 0.
	    RecordStore probe = RecordStore.openRecordStore(file_name, false);
	    sum = probe.getNumRecords();
	    probe.closeRecordStore();
	} catch (Exception e) {
	}

	boolean isBlank = (sum == 0);
	RecordStore store = null;
	RecordEnumeration records = null;
	try {
	    store = RecordStore.openRecordStore(file_name,
		    isBlank);
	    records = store.enumerateRecords(null, null,
		    true);
	    System.out.println(new StringBuffer("i : ").append(sum).toString());
	    // An existing save is overwritten in place under the first enumerated record id.
	    int index = isBlank ? 0 : records.nextRecordId();

	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    DataOutputStream data = new DataOutputStream(bytes);
	    // Layout is consecutive big-endian ints in index order.
	    for (int j = 0; j < saveLength; j++) {
		data.writeInt(values[j]);
	    }

	    byte record[] = bytes.toByteArray();
	    if (isBlank) {
		store.addRecord(record, 0, record.length);
	    } else {
		store.setRecord(index, record, 0, record.length);
	    }
	    System.gc();
	} catch (Exception e) {
	    e.printStackTrace();
	    System.out.println("Save Error!!!");
	} finally {
	    close(store, records);
	}
    }

    /**
     * 读取游戏文件
     * 
     * @param file_name
     *            文件名
     */
    public final void load(String file_name) {
	int sum = 0;

	try {
	    RecordStore probe = RecordStore.openRecordStore(file_name, false);
	    sum = probe.getNumRecords();
	    probe.closeRecordStore();
	} catch (Exception e) {
	    System.out.println("Load File ...");
	}

	if (sum == 0) {
	    save(file_name);
	}
	System.out.println(new StringBuffer("Read Store:").append(sum)
		.toString());
	RecordStore store = null;
	RecordEnumeration records = null;
	try {
	    store = RecordStore.openRecordStore(file_name, false);
	    records = store.enumerateRecords(null, null,
		    true);
	    int index = records.nextRecordId();
	    ByteArrayInputStream bytes = new ByteArrayInputStream(
		    store.getRecord(index));
	    DataInputStream data = new DataInputStream(bytes);
	    int[] read = new int[saveLength]; // 读完整条记录才换上
	    for (int j = 0; j < saveLength; j++) {
		read[j] = data.readInt();
	    }
	    values = read;
	    System.gc();
	} catch (Exception e) {
	    // A short record, such as one under 512 bytes, ends up here through an EOFException, and
	    // values keeps its previous contents.
	    System.out.println("Load Error!!!");

	} finally {
	    close(store, records);
	}
    }

    // 出错时也关闭记录库, 销毁枚举
    private static void close(RecordStore store, RecordEnumeration records) {
	if (records != null) {
	    // The enumeration is destroyed before its store is closed.
	    records.destroy();
	}
	try {
	    if (store != null) {
		store.closeRecordStore();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
}
