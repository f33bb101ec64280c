package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: starts game.GmMidlet in MicroEmulator (headless, in this JVM) as the player's start
 * command does, presses keys through the emulator's display, and reads the game's fields by name.
 */
final class Handset {
	final Object canvas;

	private Handset(Object canvas) {
		this.canvas = canvas;
	}

	static Handset start(RecordStoreManager rms, String... extra) throws Exception {
		Headless headless = new Headless();
		// The Common instance is private inside Headless and is reached by reflection.
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		Common common = (Common) f.get(headless);
		List<String> params = new ArrayList<String>(Arrays.asList(extra));
		// The 240 by 320 size matches the screen image below and the widths the tests expect.
		params.addAll(Arrays.asList("--resizableDevice", "240", "320", "--propertiesjad", "src/main/jad/game.jad", "game.GmMidlet"));
		common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		common.setRecordStoreManager(rms);
		common.initMIDlet(true);
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// MIDletAccess is null until the MIDlet has started.
			Displayable d = MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
			if (d != null && d.getClass().getName().equals("game.GameCanvas")) {
				Handset h = new Handset(d);
				h.paintScreen();
				h.waitFor("phase", 5);
				return h;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the game did not start");
	}

	final Image screen = Image.createImage(240, 320);

	/** Paints the game onto {@link #screen} at the device's pace, as a phone's display does. */
	private void paintScreen() {
		// The canvas is painted every 40 ms while it is current. The loop ends when the emulator
		// throws.
		Thread t = new Thread(() -> {
			Graphics g = screen.getGraphics();
			try {
				while (true) {
					if (display().getCurrent() == canvas) {
						display().paint(g);
					}
					Thread.sleep(40);
				}
			} catch (Exception e) {
				// 模拟器已结束
			}
		});
		// A daemon thread does not keep the JVM alive after the tests finish.
		t.setDaemon(true);
		t.start();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, then gives the game a few frames to take it. */
	void key(int code) throws InterruptedException {
		display().keyPressed(code);
		// The key is held for 60 ms so the game's frames see it pressed. The 250 ms afterwards
		// lets the game act on it.
		Thread.sleep(60);
		if (MIDletBridge.getMIDletAccess() != null) { // 按键可能结束了 MIDlet
			display().keyReleased(code);
		}
		Thread.sleep(250);
	}

	/** Holds a key down until the field path reaches (or passes) the value or the hero stops moving, then lets it go. */
	void holdUntil(int code, String path, int value) throws Exception {
		// The loop stops once the value is reached or passed, after a second with no movement, or
		// after 15 s. A value already reached gives a sign of 0 and releases the key at once.
		int sign = Integer.signum(value - num(path));
		display().keyPressed(code);
		long end = System.currentTimeMillis() + 15000;
		String last = "";
		long still = System.currentTimeMillis();
		while (Integer.signum(value - num(path)) == sign && sign != 0 && System.currentTimeMillis() < end && System.currentTimeMillis() - still < 1000) {
			Thread.sleep(20);
			String place = get("world.hero.posX") + "," + get("world.hero.posY");
			if (!place.equals(last)) {
				last = place;
				still = System.currentTimeMillis();
			}
		}
		display().keyReleased(code);
		Thread.sleep(200);
	}

	void keys(int... codes) throws InterruptedException {
		for (int c : codes) {
			key(c);
		}
	}

	/** Types into the text input (InputScreen's form) and presses its 确定 command. */
	void type(String text) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!(display().getCurrent() instanceof Form)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no text input open");
			}
			Thread.sleep(20);
		}
		Form form = (Form) display().getCurrent();
		((TextField) form.get(0)).setString(text);
		display().commandAction((Command) get("menu.okCommand"), form);
		while (display().getCurrent() != canvas) {
			Thread.sleep(20);
		}
		Thread.sleep(250);
	}

	/** Reads a field path such as "login.state" or "login.roles.0.name" from the canvas. */
	Object get(String path) throws Exception {
		Object o = canvas;
		for (String name : path.split("\\.")) {
			// A numeric part indexes an array; any other part names a field.
			o = Character.isDigit(name.charAt(0)) ? Array.get(o, Integer.parseInt(name)) : field(o.getClass(), name).get(o);
		}
		return o;
	}

	static Field field(Class<?> c, String name) throws NoSuchFieldException {
		// Fields declared in superclasses are found too.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// 查父类
			}
		}
		throw new NoSuchFieldException(name);
	}

	int num(String path) throws Exception {
		return ((Number) get(path)).intValue();
	}

	String text(String path) throws Exception {
		return String.valueOf(get(path));
	}

	void waitFor(String path, int value) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (num(path) != value) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(path + " is " + num(path) + ", expected " + value);
			}
			Thread.sleep(40);
		}
	}

	/** The ints SaveStore wrote to the record store "record". */
	static int[] record(RecordStoreManager rms) throws Exception {
		RecordStore rs = rms.openRecordStore("record", false);
		// Only the first record is read. Any trailing bytes short of a full 4-byte int are
		// ignored.
		byte[] data = rs.enumerateRecords(null, null, false).nextRecord();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int[] values = new int[data.length / 4];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}
}
