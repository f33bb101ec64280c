/*
 * Checks that the MIDlet writes its record on the first start and restores it on a later start
 * that shares the same MemoryRecordStoreManager. Handset.record reads the record as an int array.
 * The first test patches slots in that array and writes it back as big-endian ints with
 * DataOutputStream, then starts a new handset. The second changes settings through the screens and
 * restarts to see them applied.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/** Start and settings; the login main menu driven through GameCanvas. */
public class StartTest {
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5;

	@Test
	public void firstRunCreatesTheRecordAndALaterRunRestoresIt() throws Exception {
		MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
		Handset first = Handset.start(rms);
		first.waitFor("login.state", 10);
		// The pause gives the start time to write the record before it is read.
		Thread.sleep(300);
		int[] saved = Handset.record(rms);
		assertEquals(1, saved[0]);
		assertEquals(-2, saved[64]); // 默认按键存在 63..69

		// 上次进入游戏时存下的帐号与密码 (槽 10 与 30, writeUTF 的字节)
		saved[10] = 0;
		saved[11] = 4;
		int i = 12;
		for (char c : "hero".toCharArray()) {
			saved[i++] = c;
		}
		saved[30] = 0;
		saved[31] = 4;
		i = 32;
		for (char c : "pass".toCharArray()) {
			saved[i++] = c;
		}
		// Slot 55 holds the connection mode, expected back as client.mode 2 on the next start.
		saved[55] = 2;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int v : saved) {
			out.writeInt(v);
		}
		RecordStore rs = rms.openRecordStore("record", false);
		// The first record id from the enumeration is overwritten with the patched ints.
		rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), bytes.toByteArray(), 0, bytes.size());

		Handset later = Handset.start(rms);
		assertEquals("hero", later.text("login.accountText"));
		assertEquals("pass", later.text("login.passwordText"));
		assertEquals(2, later.num("client.mode"));
	}

	@Test
	public void settingsAreSavedAndInForceAfterARestart() throws Exception {
		MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
		Handset h = Handset.start(rms);
		h.waitFor("login.state", 10);
		h.keys(DOWN, DOWN, FIRE);
		h.waitFor("login.state", 26);
		// Two RIGHT presses set the values saved in slots 55 and 62 to 1. Fire then opens state
		// 27, where the next key pressed becomes a binding.
		h.keys(RIGHT, DOWN, RIGHT, DOWN, DOWN, FIRE);
		h.waitFor("login.state", 27);
		h.key(35); // 导航键(下) 改为 #
		h.waitFor("login.state", 26);
		Thread.sleep(300);
		int[] saved = Handset.record(rms);
		assertEquals(1, saved[55]);
		assertEquals(1, saved[62]);
		assertEquals(35, saved[64]);

		Handset again = Handset.start(rms);
		again.waitFor("login.state", 10);
		assertEquals(1, again.num("client.mode"));
		assertEquals(1, again.num("login.doubleBuffer"));
		// After the restart, '#' moves the cursor down as the rebound key: first 0 to 1, then 1 to
		// 2.
		again.key(35);
		assertEquals(1, again.num("login.cursorIndex"));
		again.key(35);
		assertEquals(2, again.num("login.cursorIndex"));
	}
}
