/*
 * MIDlet entry point: it builds the game canvas when constructed and makes it current on every
 * startApp call, while pause and destroy do nothing.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GmMidlet extends MIDlet {
	private GameCanvas canvas = new GameCanvas(this);
	private Display display = Display.getDisplay(this);

	protected void destroyApp(boolean flag) {
	}

	protected void pauseApp() {
	}

	// JAD 属性, 未设置时用默认值
	final String setting(String name, String value) {
		String s = getAppProperty(name);
		return s == null ? value : s;
	}

	protected void startApp() {
		display.setCurrent(canvas);
	}
}
