/*
 * Checks that menu entry 7 of the in-game menu ends the MIDlet and leaves the account in the saved
 * record. It reuses LoginTest's server process through the class hooks and enters the world
 * through WorldTest.enter.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Leaving the game from the menu (a class of its own: the ended MIDlet's threads run on). */
public class LeaveTest {
	@BeforeClass
	public static void startServer() throws Exception {
		LoginTest.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		LoginTest.stopServer();
	}

	@Test
	public void leavingTheGameSavesAndEndsTheMidlet() throws Exception {
		Handset h = WorldTest.enter("bye1");
		MenuTest.open(h, 7);
		long end = System.currentTimeMillis() + 5000;
		// While the game runs, the current MIDlet's string starts with the class name and '@'. The
		// loop polls every 50 ms and stops when that changes or after five seconds.
		while (String.valueOf(MIDletBridge.getCurrentMIDlet()).startsWith("game.GmMidlet@") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertFalse(String.valueOf(MIDletBridge.getCurrentMIDlet()).startsWith("game.GmMidlet@"));
		int[] saved = Handset.record(MIDletBridge.getRecordStoreManager());
		// Slot 56 reads 1 after leaving. Slot 12 holds the first account character, in the
		// writeUTF layout that StartTest patches into slots 10 onward.
		assertEquals(1, saved[56]);
		assertEquals('b', saved[12]); // 帐号 bye1
	}
}
