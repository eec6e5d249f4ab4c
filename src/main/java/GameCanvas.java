/*
 * Loads the game data and builds the menus, then loops on one thread: each pass runs tick,
 * repaints, and sleeps the rest of its slot. The running stage, when there is one, takes every
 * update, paint, key and tap; otherwise the current menu does. Key and pointer events turn into
 * raw bits and game action bits and are passed on. inputBlocked stops input while the screen
 * changes. Progress is one record in the "progress" store: read once at start and written after
 * settings change or a game ends.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's screen and main loop: loads the data, runs the menus and the running stage at 18
 * ticks a second, turns keys and taps into the codes the screens expect, and keeps the saved
 * progress in a record store.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Filled from /mi in file order; an entry whose stored length was 0 stays null. Entries 3 and
	 * 4 are the select and back corner buttons.
	 */
	public static Image[] images;
	/**
	 * The first string table of /tx; menuTexts and titleText take the second table and the single
	 * string after it, in the order GenUi writes them.
	 */
	public static String[] texts;
	public static String[] menuTexts;
	public static String titleText;
	/**
	 * Defaults only; run replaces both with the real canvas size before anything is laid out.
	 */
	public static int screenWidth = 360;
	public static int screenHeight = 640;
	public static GameCanvas screen;
	/**
	 * True while the screen is changing; pointer presses and all keys are then dropped.
	 */
	public static boolean inputBlocked;
	public static boolean soundEnabled = true;
	public static int recordBase;
	public boolean tapOnSelected;
	public Sprite hudPanel;
	public Menu currentMenu;

	/** Text ids of the menu labels in the strings file. */
	private static final int CONTINUE = 0, NEW_GAME = 1, STAGES = 2, OPTIONS = 3, EXIT = 5,
			SOUND_ON = 6, SOUND_OFF = 7, VOLUME = 8, TITLE = 10, STAGE = 12;

	/**
	 * One generator serves all the random helpers below.
	 */
	private static Random random = new Random();
	/**
	 * A stack of saved clips, four ints per entry, so it holds eight nested saves; saveClip and
	 * restoreClip must be called in matching pairs.
	 */
	private static int[] clips = new int[32];
	private static int clipCount;

	private Main midlet;
	private Stage stage;
	private boolean running = true;
	private boolean paused;
	private boolean leaveRequested;
	private int backgroundOffset;
	/**
	 * Tap areas of the two corner buttons; cornerKey is the raw bit a tap on one of them is
	 * holding down, 0 when none is.
	 */
	private Bounds2 leftCorner = new Bounds2();
	private Bounds2 rightCorner = new Bounds2();
	private int cornerKey;

	private Menu mainMenu;
	private Menu stageMenu;
	private Menu optionsMenu;
	private MenuItem continueItem;
	private MenuItem newGameItem;
	private MenuItem exitItem;
	private MenuItem soundItem;
	private MenuItem volumeItem;

	// Saved progress.
	private int nextStage;
	private int total;
	private int[] bestScores = new int[Stage.stageCount];
	private int unlocked;
	/**
	 * A volume step; SoundPlayer gets it times 25, so the default 2 gives 50.
	 */
	private int volume = 2;

	/** The new canvas is the screen at once, so its static helpers work before run starts. */
	public GameCanvas(Main midlet) {
		this.midlet = midlet;
		screen = this;
	}

	/**
	 * Data modules load before the images they depend on. Progress is read before the menus are
	 * built, because buildMenus lists stages up to unlocked with their best scores.
	 */
	public void run() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		Effects.load();
		VectorSprite.load();
		TrackData.init();
		SoundPlayer.load();
		Sound.load();
		try {
			loadTexts();
			loadImages();
		} catch (IOException e) {
		}
		this.hudPanel = new Sprite(2, (char) 0);
		Effects.refresh();
		readProgress();
		Image select = images[3];
		Image back = images[4];
		// Centres each button on a line inside the bottom strip: a 36x30 button gives a top of
		// screenHeight - 34. The right button sits at x = 360 - 3 - 36 = 321 on a 360-wide screen.
		this.leftCorner.setBounds(3, screenHeight - (39 + select.getHeight()) / 2, select.getWidth(), select.getHeight());
		this.rightCorner.setBounds(screenWidth - 3 - back.getWidth(), screenHeight - (39 + back.getHeight()) / 2,
				back.getWidth(), back.getHeight());
		showMain();
		while (this.running) {
			long start = System.currentTimeMillis();
			if (!this.paused) {
				tick();
				repaint();
				serviceRepaints();
			}
			// A slot is 1000 / 18 = 55 ms; a pass that took 50 ms sleeps 5, one that overran
			// sleeps 1. While paused the loop still sleeps a slot each pass.
			delay(Math.max(1, start + 1000 / 18 - System.currentTimeMillis()));
		}
	}

	/** One of the 18 updates a second. */
	private void tick() {
		// Back is seen on the input thread, but the stage is released and the menus rebuilt here,
		// between ticks, with input blocked throughout.
		if (this.leaveRequested) {
			this.leaveRequested = false;
			setBusy(false);
			showMain();
			setBusy(true);
		}
		// Read once, so a stage set from an input event between the test and the update is not
		// mixed in.
		Stage running = this.stage;
		if (running != null) {
			running.update();
		} else if (this.currentMenu != null) {
			tickCanvas();
			this.currentMenu.animate();
		}
	}

	/**
	 * Must read in the order GenUi writes: text table, story table, then one UTF string.
	 */
	private static void loadTexts() throws IOException {
		DataInputStream in = new DataInputStream(Main.openResource("/tx"));
		texts = readStrings(in);
		menuTexts = readStrings(in);
		titleText = in.readUTF();
		in.close();
	}

	private static String[] readStrings(DataInputStream in) throws IOException {
		String[] strings = new String[in.readUnsignedShort()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = in.readUTF();
		}
		return strings;
	}

	private static void loadImages() throws IOException {
		DataInputStream in = new DataInputStream(Main.openResource("/mi"));
		// An unsigned byte count, then one length-prefixed PNG per image.
		images = new Image[in.readUnsignedByte()];
		for (int i = 0; i < images.length; i++) {
			images[i] = loadImage(in, 0, true);
		}
		in.close();
	}

	protected void paint(Graphics g) {
		// Set first: all ClipUtil text drawing during this paint uses this Graphics.
		ClipUtil.graphics = g;
		Stage running = this.stage;
		Menu menu = this.currentMenu;
		if (running != null) {
			running.paint(g, screenWidth, screenHeight);
		} else if (menu != null) {
			paintBackground(g);
			if (menu == this.mainMenu) {
				// Anchor 17 is HCENTER | TOP. Other menus use their kind as the text id of their
				// title, set by newMenu.
				ClipUtil.drawText(4, texts[TITLE], screenWidth / 2, 60, 17);
			} else {
				ClipUtil.drawText(0, texts[menu.kind], screenWidth / 2, 40, 17);
			}
			// Drawn in order, so the bottom strip covers the entries and the arrows go on top of
			// everything.
			menu.paint(g);
			drawFrame(g);
			paintOverlay(g);
			menu.paintArrows(g);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	public void showNotify() {
		this.paused = false;
		if (soundEnabled) {
			LevelScreen.resumeMusic();
		}
	}

	public void hideNotify() {
		this.paused = true;
		LevelScreen.stopSound();
	}

	/** LevelScreen brackets each change of screen with setBusy(false) ... setBusy(true). */
	public static void setBusy(boolean busy) {
		// The sense is inverted: setBusy(false) blocks input and setBusy(true) unblocks it and
		// asks for a repaint.
		inputBlocked = !busy;
		if (busy) {
			requestRepaint();
		}
	}

	public static void requestRepaint() {
		screen.repaint();
	}

	public static void delay(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/** The bottom strip under the play bar: clock and corner buttons. */
	public static void drawFrame(Graphics g) {
		g.setColor(0x182848);
		// A 42 px strip along the bottom, with a 2 px lighter line on its top edge.
		g.fillRect(0, screenHeight - 42, screenWidth, 42);
		g.setColor(0x5070b0);
		g.fillRect(0, screenHeight - 42, screenWidth, 2);
	}

	public static void saveClip(Graphics g) {
		clips[clipCount++] = g.getClipX();
		clips[clipCount++] = g.getClipY();
		clips[clipCount++] = g.getClipWidth();
		clips[clipCount++] = g.getClipHeight();
	}

	public static void restoreClip(Graphics g) {
		clipCount -= 4;
		g.setClip(clips[clipCount], clips[clipCount + 1], clips[clipCount + 2], clips[clipCount + 3]);
	}

	public static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	/** A random signed number of the given number of bits. */
	public static int randomInt(int n) {
		// The arithmetic shift keeps the top n bits with their sign: n = 4 gives -8 to 7.
		return random.nextInt() >> (32 - n);
	}

	/** 0 to n - 1. */
	public static int randomIndex(int n) {
		return random.nextInt(n);
	}

	/** from to to, both included. */
	public static int randomRange(int from, int to) {
		// to must not be below from. For example, (3, 5) gives 3 + nextInt(3), so 3, 4 or 5.
		return from + random.nextInt(to - from + 1);
	}

	public static void readBytes(InputStream in, byte[] buffer) throws IOException {
		readFully(in, buffer);
	}

	public static void readFully(InputStream in, byte[] buffer) throws IOException {
		new DataInputStream(in).readFully(buffer);
	}

	/**
	 * skip may return 0 even before the end, so a single read tells a stall from EOF and counts as
	 * one skipped byte.
	 */
	public static void skip(InputStream in, int n) throws IOException {
		while (n > 0) {
			long skipped = in.skip(n);
			if (skipped <= 0) {
				if (in.read() < 0) {
					throw new EOFException();
				}
				skipped = 1;
			}
			n -= skipped;
		}
	}

	/** Skips offset bytes of a freshly opened stream. */
	public static void seek(InputStream in, int offset) throws IOException {
		// The offset counts from the current position, so it is only an absolute seek on a stream
		// at its start.
		skip(in, offset);
	}

	/** One image: u16 length then PNG bytes; length 0 is no image. */
	public static Image loadImage(DataInputStream in, int variant, boolean keep) throws IOException {
		// A length of 0 returns null at once without reading further, matching the empty slots
		// GenUi writes.
		byte[] png = new byte[in.readUnsignedShort()];
		if (png.length == 0) {
			return null;
		}
		in.readFully(png);
		return Image.createImage(png, 0, png.length);
	}

	public static void skipImage(DataInputStream in, int n, boolean keep) throws IOException {
		for (int i = 0; i < n; i++) {
			// Each image is skipped by its own u16 length.
			skip(in, in.readUnsignedShort());
		}
	}

	public static void saveProgress() {
		screen.writeProgress();
	}

	/** Record layout: next stage, running total, best score of each stage, unlocked, sound, volume. */
	private void writeProgress() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Bytes: 1 + 4 + 4 per stage + 1 + 1 + 1. The next stage, unlocked and volume are
			// single bytes and are read back signed.
			out.writeByte(this.nextStage);
			out.writeInt(this.total);
			for (int i = 0; i < Stage.stageCount; i++) {
				out.writeInt(this.bestScores[i]);
			}
			out.writeByte(this.unlocked);
			out.writeBoolean(soundEnabled);
			out.writeByte(this.volume);
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("progress", true);
			// The first save adds the record, which becomes id 1 in a new store; every later save
			// overwrites record 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private void readProgress() {
		try {
			RecordStore store = RecordStore.openRecordStore("progress", true);
			// With no record the fields keep their defaults: stage 0, total 0, only the first
			// stage listed.
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				this.nextStage = in.readByte();
				this.total = in.readInt();
				for (int i = 0; i < Stage.stageCount; i++) {
					this.bestScores[i] = in.readInt();
				}
				this.unlocked = in.readByte();
				soundEnabled = in.readBoolean();
				this.volume = in.readByte();
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		// Runs whether or not a record was found, so the sound level always matches the stored or
		// default step.
		SoundPlayer.setVolume(this.volume * 25);
	}

	public void onItemActivated(Menu menu, MenuItem item) {
		if (item == this.continueItem) {
			startStage(this.nextStage, false, this.total);
		} else if (item == this.newGameItem) {
			startStage(0, false, 0);
		} else if (item == this.exitItem) {
			this.running = false;
			this.midlet.destroyApp(true);
		} else if (menu == this.stageMenu && item != menu.tailItem && item != menu.headItem) {
			startStage(item.tag, true, 0);
		} else if (item.kind == 4) {
			// Selecting a setting steps it, like the right key.
			item.handleKey(16384);
			onItemChanged(item, item.selectedIndex);
		}
	}

	public void onItemChanged(MenuItem item, int index) {
		if (item == this.soundItem) {
			// Index 0 is the SOUND_ON entry, index 1 SOUND_OFF, in buildMenus order.
			soundEnabled = index == 0;
			if (!soundEnabled) {
				LevelScreen.stopMusic();
			}
		} else if (item == this.volumeItem) {
			this.volume = index;
			SoundPlayer.setVolume(index * 25);
		} else {
			// Other items change nothing saved, so nothing is written.
			return;
		}
		saveProgress();
	}

	private void startStage(int level, boolean replay, int base) {
		LevelScreen levelScreen = new LevelScreen(this);
		levelScreen.setLevel(level, replay);
		recordBase = base;
		// Assigned last, so tick and paint only see the stage once setLevel has run.
		this.stage = levelScreen;
	}

	/** Keeps the better score; true when it changed. */
	public boolean checkRecord(int stage, int score) {
		// A tie keeps the old best and reports no record.
		if (score <= this.bestScores[stage]) {
			return false;
		}
		this.bestScores[stage] = score;
		return true;
	}

	public void setNextStage(int stage, int total) {
		this.nextStage = stage;
		this.total = total;
		recordBase = total;
		// unlocked only ever grows, so going back to an earlier stage never relocks later ones.
		if (stage > this.unlocked) {
			this.unlocked = stage;
		}
	}

	/** Every stage is open afterwards and Continue starts over. */
	public void finishGame(boolean won, int stage) {
		// With stage equal to the stage count, unlocked becomes the last stage index, so
		// buildMenus lists every stage.
		this.unlocked = stage - 1;
		this.nextStage = 0;
		this.total = 0;
		saveProgress();
	}

	public void showMain() {
		if (this.stage != null) {
			this.stage.release();
			this.stage = null;
		}
		LevelScreen.stopMusic();
		// Rebuilt on each return, so the stage list picks up new best scores and unlocked stages.
		buildMenus();
		this.currentMenu = this.mainMenu;
	}

	private void buildMenus() {
		// One select and one back item are shared by all menus; back always links to the main
		// menu, which has only the select item.
		MenuItem select = new MenuItem((byte) 3, images[3]);
		MenuItem back = new MenuItem((byte) 3, images[4]);
		this.mainMenu = newMenu(TITLE, 200);
		this.mainMenu.headItem = select;
		back.linkedMenu = this.mainMenu;

		this.stageMenu = newMenu(STAGES, 90);
		this.stageMenu.centered = false;
		// Entries 0 through unlocked, labelled like "Stage 3:  1200" with the best score.
		for (int i = 0; i <= this.unlocked; i++) {
			MenuItem item = new MenuItem((byte) 0, texts[STAGE] + " " + (i + 1) + ":  " + this.bestScores[i]);
			item.tag = i;
			this.stageMenu.addItem(item);
		}
		this.stageMenu.headItem = select;
		this.stageMenu.tailItem = back;

		this.optionsMenu = newMenu(OPTIONS, 160);
		this.soundItem = new MenuItem((byte) 4, new int[] { SOUND_ON, SOUND_OFF });
		this.soundItem.selectedIndex = (byte) (soundEnabled ? 0 : 1);
		this.optionsMenu.addItem(this.soundItem);
		MenuItem label = new MenuItem(VOLUME);
		label.selectable = false;
		this.optionsMenu.addItem(label);
		String[] levels = new String[MenuItem.tallyMarks.length];
		for (int i = 0; i < levels.length; i++) {
			levels[i] = "< " + MenuItem.tallyMarks[i] + " >";
		}
		this.volumeItem = new MenuItem((byte) 4, levels);
		// The stored volume step is used directly as the index into these tally labels.
		this.volumeItem.selectedIndex = (byte) this.volume;
		this.optionsMenu.addItem(this.volumeItem);
		this.optionsMenu.headItem = select;
		this.optionsMenu.tailItem = back;

		this.continueItem = addEntry(CONTINUE, null);
		this.newGameItem = addEntry(NEW_GAME, null);
		addEntry(STAGES, this.stageMenu);
		addEntry(OPTIONS, this.optionsMenu);
		this.exitItem = addEntry(EXIT, null);
		this.mainMenu.reset();
		this.stageMenu.reset();
		this.optionsMenu.reset();
	}

	private Menu newMenu(int title, int top) {
		Menu menu = new Menu(24, top, 24, 100, -1, false);
		menu.kind = (byte) title;
		menu.centered = true;
		menu.handler = this;
		return menu;
	}

	private MenuItem addEntry(int label, Menu linked) {
		MenuItem item = new MenuItem(label);
		item.linkedMenu = linked;
		this.mainMenu.addItem(item);
		return item;
	}

	public void tickCanvas() {
		// Cycles 0 to 23, one step per menu tick; with stripes 24 px apart they scroll 1 px a tick
		// and wrap seamlessly.
		this.backgroundOffset = (this.backgroundOffset + 1) % 24;
	}

	/** Plain background of the menus, story and results: dark blue with slowly moving stripes. */
	public void paintBackground(Graphics g) {
		g.setColor(0x10204a);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x18306a);
		// Starting one period above the top means a stripe still covers the top rows when the
		// offset is small.
		for (int y = this.backgroundOffset - 24; y < screenHeight; y += 24) {
			g.fillRect(0, y, screenWidth, 6);
		}
	}

	/** Called over the frame of the menu, story and results screens; they need nothing more drawn there. */
	public void paintOverlay(Graphics g) {
	}

	/** Background of the play bar above the bottom strip. */
	public void paintHud(Graphics g) {
		g.setColor(0x283860);
		// The 41 px bar sits right above the 42 px strip, from screenHeight - 83 to screenHeight -
		// 42.
		g.fillRect(0, screenHeight - 83, screenWidth, 41);
	}

	protected void keyPressed(int keyCode) {
		onKey(keyCode, true);
	}

	protected void keyReleased(int keyCode) {
		onKey(keyCode, false);
	}

	/**
	 * Raw bits: 2 left soft, 4 right soft or Backspace, KEY_NUMk 256 << k. Other keys give game
	 * action bits: FIRE 8, UP 16, DOWN 32, LEFT 64, RIGHT 128.
	 */
	private void onKey(int keyCode, boolean pressed) {
		int raw = 0;
		int action = 0;
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// The digit codes are consecutive, so KEY_NUM3 gives 256 << 3 = 2048.
			raw = 256 << (keyCode - KEY_NUM0);
		} else if (keyCode == -6) {
			raw = 2;
		} else if (keyCode == -7 || keyCode == -8) {
			raw = 4;
		} else {
			switch (getGameAction(keyCode)) {
			case FIRE:
				action = 8;
				break;
			case UP:
				action = 16;
				break;
			case DOWN:
				action = 32;
				break;
			case LEFT:
				action = 64;
				break;
			case RIGHT:
				action = 128;
				break;
			}
		}
		sendKey(raw, action, pressed);
	}

	private void sendKey(int raw, int action, boolean pressed) {
		if (inputBlocked) {
			return;
		}
		Stage running = this.stage;
		if (running != null) {
			// Releases always reach the stage, with no back handling.
			if (!pressed) {
				running.keyReleased(raw, action);
				return;
			}
			// Back is ignored by the stage while it runs; here it leaves for the main menu.
			if (raw == 4 && running.isRacing()) {
				this.leaveRequested = true;
			}
			running.keyPressed(raw, action);
		} else if (this.currentMenu != null) {
			if (pressed) {
				this.currentMenu.handleKey(raw, action);
			} else {
				// A release only clears the menu's held arrow flags; which key was released does
				// not matter.
				this.currentMenu.pendingBack = false;
				this.currentMenu.pendingForward = false;
			}
		}
	}

	protected void pointerPressed(int x, int y) {
		if (inputBlocked) {
			return;
		}
		// A tap on a corner acts as the matching soft key, held until the pointer is released.
		if (this.leftCorner.containsPoint(x, y)) {
			this.cornerKey = 2;
		} else if (this.rightCorner.containsPoint(x, y)) {
			this.cornerKey = 4;
		}
		if (this.cornerKey != 0) {
			sendKey(this.cornerKey, 0, true);
		} else if (this.stage != null) {
			this.stage.onPointer(x, y, screenWidth, screenHeight);
		} else if (this.currentMenu != null) {
			this.currentMenu.handlePointerPressed(x, y);
			// Menu flags a tap on the entry that is already selected: that selects it.
			if (this.tapOnSelected) {
				this.tapOnSelected = false;
				// Sends a left soft key press with no matching release.
				sendKey(2, 0, true);
			}
		}
	}

	protected void pointerReleased(int x, int y) {
		if (this.cornerKey != 0) {
			sendKey(this.cornerKey, 0, false);
			this.cornerKey = 0;
		} else if (this.stage != null) {
			// A release after a tap that reached the stage hides its overlay.
			this.stage.hideOverlay();
		} else if (this.currentMenu != null) {
			this.currentMenu.handlePointerReleased();
		}
	}

	protected void pointerDragged(int x, int y) {
		if (this.stage != null) {
			this.stage.pointerMoved(x, y);
		} else if (this.currentMenu != null) {
			this.currentMenu.handlePointerDragged(x, y);
		}
	}
}
