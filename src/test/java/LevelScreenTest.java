/*
 * Drives LevelScreen through its states one update at a time, on a GameCanvas that all tests
 * share. Private fields and formatScore are reached by reflection, and states are compared as
 * plain ints. Keys are raw codes sent with game action 0: 2 acts as select, 4 as back, and 512 <<
 * k as group keys. play forces a stage into its running state, and runTo ticks until a wanted
 * state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's flow in LevelScreen, run the way GameCanvas runs it, a tick at a time. */
public class LevelScreenTest {
	private static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = TestHost.startGame();
		// soundEnabled is static on GameCanvas, so it stays off for the whole class.
		GameCanvas.soundEnabled = false;
	}

	private static Object get(Object owner, String name) throws Exception {
		// A null owner is not an instance of GameCanvas, so static fields are looked up on
		// LevelScreen.
		Field field = (owner instanceof GameCanvas ? GameCanvas.class : LevelScreen.class).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static void set(Object owner, String name, int value) throws Exception {
		Field field = LevelScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		// setInt fits only int fields of LevelScreen.
		field.setInt(owner, value);
	}

	private static int state(LevelScreen screen) throws Exception {
		return ((Integer) get(screen, "state")).intValue();
	}

	private static void press(LevelScreen screen, int raw) {
		// Game action 0 makes the screen react to the raw code alone.
		screen.keyPressed(raw, 0);
		screen.keyReleased(raw, 0);
	}

	/** Ticks until the screen reaches the state; false if it does not within the ticks. */
	private static boolean runTo(LevelScreen screen, int state, int ticks) throws Exception {
		// The state is checked before each tick, so a state already reached costs no update; false
		// comes after ticks updates without it.
		for (int i = 0; i < ticks && state(screen) != state; i++) {
			screen.update();
		}
		return state(screen) == state;
	}

	/** Loads a stage, skips the flyover and starts play. */
	private static LevelScreen play(int level, boolean replay) throws Exception {
		LevelScreen screen = new LevelScreen(canvas);
		screen.setLevel(level, replay);
		set(screen, "state", 11);
		assertTrue(runTo(screen, 1, 5));
		press(screen, 2);
		assertTrue(runTo(screen, 15, 400));
		press(screen, 2);
		assertTrue(runTo(screen, 3, 2));
		return screen;
	}

	@Test
	public void aNewGameTellsTheStoryThenShowsTheDemoThenLoadsTheStage() throws Exception {
		LevelScreen screen = new LevelScreen(canvas);
		screen.setLevel(0, false);
		screen.update();
		// A new game's first tick shows state 5; six select presses, each with a tick, lead to 10.
		assertEquals(5, state(screen));
		for (int step = 0; step < 6; step++) {
			press(screen, 2);
			screen.update();
		}
		assertEquals(10, state(screen));
		assertTrue(runTo(screen, 4, 600));
		// The demo script presses key 1, key 1 again and key 2: only the blue group ends switched.
		assertTrue(runTo(screen, 8, 600));
		assertArrayEquals(new boolean[] { true, false, true, true, true }, (boolean[]) get(screen, "arrowEnabled"));
		// Integer math: 204 * 15 / 10 = 306.
		assertEquals(204 * 15 / 10, ((int[]) get(screen, "tapX"))[0]);
		assertTrue(runTo(screen, 1, 5));
		screen.release();
	}

	@Test
	public void tapsAndKeysSwitchOnlyGroupsInTheStageAndPauseWorksButNotOnTheFirstStage() throws Exception {
		LevelScreen screen = play(1, true);
		// A tap on the orange block in the first gap switches the orange group.
		ClipUtil.graphics = Image.createImage(360, 640).getGraphics();
		screen.paint(ClipUtil.graphics, 360, 640);
		screen.onPointer(288, 480, 360, 640);
		press(screen, 512 << 1);
		screen.update();
		// Only entry 3 turns false.
		assertArrayEquals(new boolean[] { true, true, true, false, true }, (boolean[]) get(screen, "arrowEnabled"));
		press(screen, 2);
		screen.update();
		// Select during play pauses stage 1; on stage 0 the same press leaves paused false.
		assertTrue(((Boolean) get(screen, "paused")).booleanValue());
		screen.release();
		screen = play(0, true);
		press(screen, 2);
		screen.update();
		assertFalse(((Boolean) get(screen, "paused")).booleanValue());
		screen.release();
	}

	@Test
	public void fallingOrRunningOutOfTimeFailsAndSelectRetriesAfterTheFlyover() throws Exception {
		LevelScreen screen = play(0, true);
		assertTrue(runTo(screen, 7, 400));
		// With no input, stage 0 ends within 400 ticks with resultType 1.
		assertEquals(1, ((Integer) get(screen, "resultType")).intValue());
		press(screen, 2);
		screen.update();
		assertEquals(15, state(screen));
		// On a retry, back shows the flyover once more.
		press(screen, 4);
		screen.update();
		assertEquals(1, state(screen));
		press(screen, 2);
		assertTrue(runTo(screen, 15, 400));
		press(screen, 2);
		screen.update();
		set(screen, "elapsedTicks", Stage.timeLimits[0] * 18);
		screen.update();
		assertEquals(7, state(screen));
		assertEquals(0, ((Integer) get(screen, "timeLeft")).intValue());
		screen.release();
	}

	@Test
	public void winningScoresKeepsTheBestAndUnlocksTheNextStage() throws Exception {
		LevelScreen screen = play(0, false);
		// On the first attempt the first checkpoint of the path already shows as the next one.
		Entity next = (Entity) ((Object[]) get(screen, "path"))[((Integer) get(screen, "currentPathIndex")).intValue()];
		// Node type 11, shown with frame 1.
		assertEquals(11, next.getType());
		assertEquals(1, next.sprite.frameIndex);
		press(screen, 512 << 2);
		press(screen, 512 << 3);
		assertTrue(runTo(screen, 7, 600));
		assertEquals(0, ((Integer) get(screen, "resultType")).intValue());
		// The checkpoint came first; the goal is the last node of the path.
		assertEquals(1, ((Integer) get(screen, "currentPathIndex")).intValue());
		press(screen, 2);
		screen.update();
		assertEquals(9, state(screen));
		int left = ((Integer) get(screen, "timeLeft")).intValue();
		// Example: timeLeft 45 gives 45000 + 2000 + 10000 = 57000, shown as "57.000".
		assertEquals(formatScore(left * 1000 + 2000 + 10000), get(screen, "totalText"));
		assertEquals("10.000", get(screen, "bonusText"));
		// The score is already stored as best, and an equal score is not a new record.
		assertFalse(canvas.checkRecord(0, left * 1000 + 12000));
		// Winning stage 0 sets nextStage to 1.
		assertEquals(1, ((Integer) get(canvas, "nextStage")).intValue());
		// Select goes on to the story before stage 1.
		press(screen, 2);
		screen.update();
		assertEquals(5, state(screen));
		screen.release();
	}

	@Test
	public void afterTheLastStageComeTheEndingTheCreditsAndTheMenu() throws Exception {
		LevelScreen screen = play(Stage.stageCount - 1, false);
		press(screen, 512 << 2);
		press(screen, 512 << 3);
		press(screen, 512 << 4);
		assertTrue(runTo(screen, 7, 900));
		press(screen, 2);
		screen.update();
		press(screen, 2);
		screen.update();
		// Two selects after the last stage's win reach 6; back then leads to 12 and to 13 within 2
		// ticks.
		assertEquals(6, state(screen));
		press(screen, 4);
		screen.update();
		assertEquals(12, state(screen));
		assertTrue(runTo(screen, 13, 2));
		screen.keyPressed(8192, 0);
		// Clearing currentMenu lets the loop detect the return to the main menu; Continue then
		// starts again at stage 0.
		canvas.currentMenu = null;
		for (int i = 0; i < 2000 && canvas.currentMenu == null; i++) {
			screen.update();
		}
		assertSame(get(canvas, "mainMenu"), canvas.currentMenu);
		assertEquals(0, ((Integer) get(canvas, "nextStage")).intValue());
	}

	@Test
	public void scoresAreWrittenWithAPointEveryThreeDigits() throws Exception {
		// Points are put every three digits from the right; 0 stays "0".
		assertEquals("0", formatScore(0));
		assertEquals("1.000", formatScore(1000));
		assertEquals("43.000", formatScore(43000));
		assertEquals("1.234.567", formatScore(1234567));
	}

	private static String formatScore(int value) throws Exception {
		Method method = LevelScreen.class.getDeclaredMethod("formatScore", int.class);
		method.setAccessible(true);
		// A null receiver works because formatScore is static.
		return (String) method.invoke(null, value);
	}
}
