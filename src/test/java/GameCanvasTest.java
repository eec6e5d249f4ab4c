import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.*;

import org.junit.Test;

/** GameCanvas: start-up, the main menu and its keys and taps, starting stages, saved progress. */
public class GameCanvasTest {
	/** Starts a canvas as the MIDlet does, up to the main menu. */
	private static GameCanvas start() throws Exception {
		GameCanvas canvas = TestHost.startGame();
		// Lays the menu out as the screen shows it.
		canvas.paint(Image.createImage(360, 640).getGraphics());
		return canvas;
	}

	private static void press(GameCanvas canvas, int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	private static void tap(GameCanvas canvas, int x, int y) {
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
	}

	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		// Needed to read private fields; static fields are read with a null owner.
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The stage the canvas runs: asserts it is a LevelScreen set to level, in replay or not. */
	private static void assertStage(GameCanvas canvas, int level, boolean replay) throws Exception {
		assertTrue(field(canvas, GameCanvas.class, "stage") instanceof LevelScreen);
		assertEquals(level, field(null, LevelScreen.class, "levelIndex"));
		assertEquals(replay, field(null, LevelScreen.class, "replayMode"));
	}

	@Test
	public void startLoadsTheDataAndShowsTheMainMenu() throws Exception {
		GameCanvas canvas = start();
		assertEquals("Loading...", GameCanvas.texts[33]);
		assertEquals(62, GameCanvas.menuTexts.length);
		assertTrue(GameCanvas.titleText.length() > 0);
		assertEquals(36, GameCanvas.images[3].getWidth());
		assertNull(GameCanvas.images[5]);
		assertSame(field(canvas, GameCanvas.class, "mainMenu"), canvas.currentMenu);
		assertEquals(0, canvas.currentMenu.cursor);
	}

	@Test
	public void newGameContinueAndStageSelectStartTheRightStage() throws Exception {
		GameCanvas canvas = start();
		canvas.setNextStage(4, 1234);
		canvas.showMain();
		// The second entry starts a new game: stage 0 with record base 0, ignoring the stored next
		// stage.
		press(canvas, Canvas.KEY_NUM8);
		// -6 selects the highlighted entry.
		press(canvas, -6);
		assertStage(canvas, 0, false);
		assertEquals(0, GameCanvas.recordBase);

		canvas.showMain();
		// Leaving to the main menu drops the running stage.
		assertNull(field(canvas, GameCanvas.class, "stage"));
		press(canvas, -6);
		assertStage(canvas, 4, false);
		assertEquals(1234, GameCanvas.recordBase);

		// Stage select lists the unlocked stages from the first; its fourth entry replays index 3.
		canvas.showMain();
		press(canvas, Canvas.KEY_NUM8);
		press(canvas, Canvas.KEY_NUM8);
		press(canvas, -6);
		press(canvas, Canvas.KEY_NUM8);
		press(canvas, Canvas.KEY_NUM8);
		press(canvas, Canvas.KEY_NUM8);
		press(canvas, -6);
		assertStage(canvas, 3, true);
		canvas.showMain();
	}

	@Test
	public void savedProgressIsReadBackByTheNextStart() throws Exception {
		GameCanvas first = start();
		first.setNextStage(7, 5000);
		// 900 is the first score for stage 3, so it counts as a record.
		assertTrue(first.checkRecord(3, 900));
		// Sound is off while saving and on again afterwards, so the next start can show that the
		// setting was read back.
		GameCanvas.soundEnabled = false;
		GameCanvas.saveProgress();
		GameCanvas.soundEnabled = true;

		GameCanvas second = start();
		assertFalse(GameCanvas.soundEnabled);
		// 800 does not beat the 900 read back from storage.
		assertFalse(second.checkRecord(3, 800));
		press(second, -6);
		assertStage(second, 7, false);
		assertEquals(5000, GameCanvas.recordBase);

		// Finishing the game opens every stage and Continue starts over.
		second.finishGame(false, Stage.stageCount);
		GameCanvas.soundEnabled = true;
		GameCanvas.saveProgress();
		GameCanvas third = start();
		press(third, -6);
		assertStage(third, 0, false);
		assertEquals(0, GameCanvas.recordBase);
		third.showMain();
		press(third, Canvas.KEY_NUM8);
		press(third, Canvas.KEY_NUM8);
		press(third, -6);
		// Up from the first entry selects the last one, whose tag is the last stage index.
		press(third, Canvas.KEY_NUM2);
		assertEquals(Stage.stageCount - 1, third.currentMenu.getSelectedItem().tag);
	}

	@Test
	public void keysAndTapsDriveTheMenus() throws Exception {
		GameCanvas canvas = start();
		Menu main = canvas.currentMenu;
		// Digits are raw codes 256 << k: 8 moves down, 2 up; other keys give game actions.
		press(canvas, Canvas.KEY_NUM8);
		assertEquals(1, main.cursor);
		press(canvas, Canvas.KEY_NUM2);
		assertEquals(0, main.cursor);
		press(canvas, canvas.getKeyCode(Canvas.DOWN));
		press(canvas, canvas.getKeyCode(Canvas.DOWN));
		press(canvas, canvas.getKeyCode(Canvas.DOWN));
		assertEquals(3, main.cursor);
		// Options: fire opens it, 6 and right step the sound setting, Backspace goes back.
		press(canvas, canvas.getKeyCode(Canvas.FIRE));
		assertEquals(3, canvas.currentMenu.kind);
		press(canvas, Canvas.KEY_NUM6);
		assertFalse(GameCanvas.soundEnabled);
		press(canvas, canvas.getKeyCode(Canvas.RIGHT));
		assertTrue(GameCanvas.soundEnabled);
		press(canvas, -8);
		assertSame(main, canvas.currentMenu);
		// The left corner selects, the right corner goes back.
		tap(canvas, 10, 620);
		assertEquals(3, canvas.currentMenu.kind);
		tap(canvas, 350, 620);
		assertSame(main, canvas.currentMenu);
		// While a screen change runs, keys are ignored.
		GameCanvas.setBusy(false);
		press(canvas, Canvas.KEY_NUM8);
		// Input is restored before the tap steps that follow.
		GameCanvas.setBusy(true);
		assertEquals(3, main.cursor);
		// A tap moves to an entry (Options, the fourth row); a second tap on it selects it.
		press(canvas, Canvas.KEY_NUM2);
		// Top of the fourth row: menu y plus scroll plus three line heights. The extra 5 puts the
		// tap inside the row.
		int optionsY = main.y + main.scrollY + 3 * ClipUtil.lineHeight(0) + 5;
		tap(canvas, 180, optionsY);
		assertEquals(3, main.cursor);
		assertSame(main, canvas.currentMenu);
		tap(canvas, 180, optionsY);
		assertEquals(3, canvas.currentMenu.kind);
	}

	@Test
	public void wrapTextBreaksBetweenWordsAndAtNewlines() {
		TestHost.start();
		String[] lines = ClipUtil.wrapText("one two three four five six seven\nend", 80, 2);
		assertEquals("end", lines[lines.length - 1]);
		assertTrue(lines.length > 2);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length - 1; i++) {
			assertTrue(lines[i], ClipUtil.textWidth(2, lines[i]) <= 80);
			joined.append(i == 0 ? "" : " ").append(lines[i]);
		}
		assertEquals("one two three four five six seven", joined.toString());
	}

	@Test
	public void pagedMenuStepsBackAWholePageAndTextRowsHoldTheirLines() throws Exception {
		start();
		String[] lines = new String[60];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = "line " + i;
		}
		Menu paged = new Menu(0, 0, 0, 0, -1, false);
		paged.addTyped((byte) 2, lines);
		paged.reset();
		int pageEnd = ((Integer) field(paged, Menu.class, "lastVisible")).intValue();
		// 32 steps past the last visible row onto the next page, and 16 steps back. The check is
		// that stepping back shows the whole previous page again.
		paged.handleKey(0, 32);
		assertEquals(pageEnd + 1, paged.cursor);
		paged.handleKey(0, 16);
		assertEquals(pageEnd, paged.cursor);
		assertEquals(0, field(paged, Menu.class, "firstVisible"));
		assertEquals(pageEnd, field(paged, Menu.class, "lastVisible"));

		// A three-line text row is as tall as the lines paintAt draws.
		MenuItem text = new MenuItem((byte) 2, new String[] { "Agy", "Agy", "Agy" });
		Image image = Image.createImage(200, 200);
		ClipUtil.graphics = image.getGraphics();
		ClipUtil.graphics.setColor(0);
		ClipUtil.graphics.fillRect(0, 0, 200, 200);
		text.paintAt(ClipUtil.graphics, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
		int[] rgb = new int[200 * 200];
		image.getRGB(rgb, 0, 200, 0, 0, 200, 200);
		int bottom = 0;
		for (int i = 0; i < rgb.length; i++) {
			// Any non-black pixel counts, so bottom ends as the lowest row with drawn text.
			if ((rgb[i] & 0xFFFFFF) != 0) {
				bottom = i / 200;
			}
		}
		// The last drawn row must lie within the height of the third line.
		assertTrue(bottom + " in " + text.height, bottom > text.height - ClipUtil.fontHeight(2) && bottom < text.height);
	}

	@Test
	public void anInterruptionPausesTheLoopUntilTheCanvasIsShownAgain() throws Exception {
		GameCanvas canvas = start();
		Object before = field(canvas, GameCanvas.class, "backgroundOffset");
		// The loop is not running before showNotify, so the offset must not change.
		Thread.sleep(300);
		assertEquals(before, field(canvas, GameCanvas.class, "backgroundOffset"));
		canvas.showNotify();
		Thread.sleep(300);
		// hideNotify stops the loop before the offset is compared.
		canvas.hideNotify();
		assertFalse(before.equals(field(canvas, GameCanvas.class, "backgroundOffset")));
	}
}
