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

	protected void startApp() {
		display.setCurrent(canvas);
	}
}
