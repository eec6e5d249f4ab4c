import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator for tests: boots it headless the way org.microemu.app.Headless does, with the
 * project's device (device/device.xml) and record stores in memory, and creates the Main MIDlet
 * without starting it, so lcdui images, fonts, RMS and Main.openResource work in JUnit.
 */
final class TestHost {
	private static boolean started;

	static synchronized void start() {
		// Synchronized and guarded, so the emulator boots once however many tests call this.
		if (started) {
			return;
		}
		// This must be set before any AWT class starts, since AWT reads the property when it
		// initialises.
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				// Resources resolve through the current MIDlet's class, which is only set further
				// below.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		Common common = new Common(context);
		List<String> params = new ArrayList<String>();
		// Record stores live in memory, so no test leaves files behind or sees stale ones.
		params.add("--rms");
		params.add("memory");
		params.add("--classpath");
		params.add(new File(".").getAbsoluteFile().toURI().toString());
		params.add("--device");
		params.add("device/device.xml");
		common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);

		// What Common does to start a MIDlet, less startApp (the game loop stays off).
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
		Main.instance = new Main();
		MIDletBridge.setCurrentMIDlet(Main.instance);
		MIDletBridge.setThreadMIDletContext(null);
		started = true;
	}

	/**
	 * Starts the game as MicroEmulator does, Main.instance cleared and a new Main's startApp
	 * called, until the main menu shows, then pauses its loop.
	 */
	static GameCanvas startGame() throws InterruptedException {
		start();
		// Cleared so startApp sets up a new game rather than reusing the Main from start.
		Main.instance = null;
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		Main midlet = new Main();
		MIDletBridge.setCurrentMIDlet(midlet);
		midlet.startApp();
		MIDletBridge.setThreadMIDletContext(null);
		GameCanvas canvas = GameCanvas.screen;
		// This polls up to 200 × 50 ms, 10 s in all, for the main menu.
		for (int i = 0; i < 200 && canvas.currentMenu == null; i++) {
			Thread.sleep(50);
		}
		// Pausing the loop lets tests drive updates themselves without the game thread racing
		// them.
		canvas.hideNotify();
		return canvas;
	}

	/** Loads the sprites and block shapes in the order GameCanvas.run does. */
	static void loadSprites() {
		start();
		// Effects load first, then vector sprites, then block shapes, matching GameCanvas.run.
		Effects.load();
		VectorSprite.load();
		TrackData.init();
	}
}
