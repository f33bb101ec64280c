package game;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

/** Quit from the login main menu (a class of its own: the ended MIDlet's threads run on). */
public class QuitTest {
	static final int UP = -1, FIRE = -5;

	@Test
	public void quitFromTheMainMenuEndsTheMidlet() throws Exception {
		Handset h = Handset.start(new MemoryRecordStoreManager());
		h.waitFor("login.state", 10);
		// UP then FIRE picks quit on the main menu.
		h.keys(UP, FIRE);
		// The MIDlet ends on its own thread, so this polls for up to five seconds before
		// asserting.
		long end = System.currentTimeMillis() + 5000;
		while (String.valueOf(MIDletBridge.getCurrentMIDlet()).startsWith("game.GmMidlet@") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertFalse(String.valueOf(MIDletBridge.getCurrentMIDlet()).startsWith("game.GmMidlet@"));
	}
}
