package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore {
    int[] values;
    
    private int __saveLen = 128;
    
    /**
     * 存档构造
     */
    public SaveStore() {
	values = new int[__saveLen];
	for (int j = 0; j < __saveLen; j++) {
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
	    RecordStore info_d3 = RecordStore.openRecordStore(file_name, false);
	    sum = info_d3.getNumRecords();
	    info_d3.closeRecordStore();
	} catch (Exception e) {
	}

	boolean isBlank = (sum == 0);
	RecordStore info_d = null;
	RecordEnumeration info_d2 = null;
	try {
	    info_d = RecordStore.openRecordStore(file_name,
		    isBlank);
	    info_d2 = info_d.enumerateRecords(null, null,
		    true);
	    System.out.println(new StringBuffer("i : ").append(sum).toString());
	    int index = isBlank ? 0 : info_d2.nextRecordId();

	    ByteArrayOutputStream info_d3 = new ByteArrayOutputStream();
	    DataOutputStream data = new DataOutputStream(info_d3);
	    for (int j = 0; j < __saveLen; j++) {
		data.writeInt(values[j]);
	    }

	    byte info_d4[] = info_d3.toByteArray();
	    if (isBlank) {
		info_d.addRecord(info_d4, 0, info_d4.length);
	    } else {
		info_d.setRecord(index, info_d4, 0, info_d4.length);
	    }
	    System.gc();
	} catch (Exception e) {
	    e.printStackTrace();
	    System.out.println("Save Error!!!");
	} finally {
	    close(info_d, info_d2);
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
	    RecordStore info_d3 = RecordStore.openRecordStore(file_name, false);
	    sum = info_d3.getNumRecords();
	    info_d3.closeRecordStore();
	} catch (Exception e) {
	    System.out.println("Load File ...");
	}

	if (sum == 0) {
	    save(file_name);
	}
	System.out.println(new StringBuffer("Read Store:").append(sum)
		.toString());
	RecordStore info_d = null;
	RecordEnumeration info_d2 = null;
	try {
	    info_d = RecordStore.openRecordStore(file_name, false);
	    info_d2 = info_d.enumerateRecords(null, null,
		    true);
	    int index = info_d2.nextRecordId();
	    ByteArrayInputStream info_d3 = new ByteArrayInputStream(
		    info_d.getRecord(index));
	    DataInputStream data = new DataInputStream(info_d3);
	    int[] read = new int[__saveLen]; // 读完整条记录才换上
	    for (int j = 0; j < __saveLen; j++) {
		read[j] = data.readInt();
	    }
	    values = read;
	    System.gc();
	} catch (Exception e) {
	    System.out.println("Load Error!!!");

	} finally {
	    close(info_d, info_d2);
	}
    }

    // 出错时也关闭记录库, 销毁枚举
    private static void close(RecordStore store, RecordEnumeration records) {
	if (records != null) {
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
