/*
 * Starts the game on first launch by showing a canvas and running it on its own thread; later
 * starts resume it only if it is still displayed. openResource uses the instance set by startApp,
 * so startApp must have run first.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	private Display display;
	private GameCanvas canvas;
	public static Main instance;

	public void startApp() {
		instance = this;
		if (canvas == null) {
			display = Display.getDisplay(this);
			canvas = new GameCanvas(this);
			display.setCurrent(canvas);
			new Thread(canvas).start();
		} else if (display.getCurrent().equals(canvas)) {
			canvas.showNotify();
		}
	}

	public void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	protected void destroyApp(boolean unconditional) {
		System.gc();
		notifyDestroyed();
	}
	
	public static InputStream openResource(String name) {
		return instance.getClass().getResourceAsStream(name);
	}
}
