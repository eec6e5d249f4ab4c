/*
 * Loads every map into a fresh LevelScreen and checks it through private fields read by
 * reflection. It checks the path from the hero to the end, the object and block kinds the maps
 * use, and the result of playing each stage with its SOLUTIONS keys and with none. A wide map
 * built in memory checks the camera and buffer. One GameCanvas, started once with sound turned
 * off, backs every screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped maps, read through TileMap and LevelScreen.readLevel, and every stage played. */
public class MapDataTest {
	/** The colour keys (bit per key 1..5) that win each stage when pressed at the start. */
	private static final int[] SOLUTIONS = { 12, 8, 12, 4, 2, 16, 4, 24, 1, 5, 12, 12, 4, 12, 8, 12, 20, 4, 6, 25, 12, 28,
			3, 9, 28, 8, 7, 28, 25, 28 };

	/**
	 * Shared by all tests; each map check and each play builds its own LevelScreen on it.
	 */
	private static GameCanvas canvas;

	@BeforeClass
	public static void start() throws InterruptedException {
		canvas = TestHost.startGame();
		GameCanvas.soundEnabled = false;
	}

	private static Object get(LevelScreen screen, String name) throws Exception {
		Field field = LevelScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(screen);
	}

	private static int state(LevelScreen screen) throws Exception {
		return ((Integer) get(screen, "state")).intValue();
	}

	@Test
	public void everyMapsPathLeadsFromTheHeroPastItsCheckpointsToTheGoal() throws Exception {
		boolean[] seen = new boolean[22];
		boolean[] blocks = new boolean[12];
		// Maps at stageCount and beyond are checked for path and objects only; block kinds are
		// gathered from playable stages alone.
		for (int map = 0; map < Stage.stageCount + 18; map++) {
			LevelScreen screen = new LevelScreen(canvas);
			new TileMap(screen, map, false, true);
			Entity[] objects = (Entity[]) get(screen, "objects");
			Point start = ((Bounds) get(screen, "player")).getBase();
			// The start node is the last frame whose width and height match the hero's base; with
			// no match node stays -1 and the walk throws.
			int node = -1;
			for (int i = 0; i < Frame.frames.length; i++) {
				if (Frame.frames[i].width == start.getX() && Frame.frames[i].height == start.getY()) {
					node = i;
				}
			}
			int checkpoints = 0;
			int last = -1;
			// Each node's pixels hold neighbour indices, and each step takes the one that is not
			// the node just left. The walk stops at a node with one neighbour; while prev is -1
			// the start node, itself such an end, still steps off.
			for (int prev = -1; prev == -1 || Frame.frames[node].pixels.length > 1;) {
				int next = Frame.frames[node].pixels[0] == prev ? Frame.frames[node].pixels[1] : Frame.frames[node].pixels[0];
				prev = node;
				node = next;
				// Every object standing on the new node counts: last keeps the type met most
				// recently, and each type 11 adds a checkpoint.
				for (int i = 0; i < objects.length; i++) {
					if (objects[i].getX() == Frame.frames[node].width && objects[i].getY() == Frame.frames[node].height) {
						last = objects[i].getType();
						checkpoints += last == 11 ? 1 : 0;
					}
				}
			}
			assertEquals("map " + map, 1, last);
			for (int i = 0; i < objects.length; i++) {
				seen[objects[i].getType()] = true;
				// Subtracting every type 11 object in the map leaves zero only when the walk met
				// as many checkpoints as the map holds.
				checkpoints -= objects[i].getType() == 11 ? 1 : 0;
			}
			assertEquals("map " + map, 0, checkpoints);
			Kart[] karts = (Kart[]) get(screen, "sprites");
			// Sprite 0 is skipped. Kinds 0 to 3 take slots 0, 2, 4 and 6, and other kinds take 8
			// or 10 by orientation, plus 1 when flipped. For example, kind 2 flipped is slot 5,
			// and a horizontal kind 5 unflipped is slot 10.
			for (int i = 1; i < karts.length && map < Stage.stageCount; i++) {
				int kind = karts[i].getFrameIndex();
				blocks[(kind < 4 ? kind * 2 : karts[i].horizontal ? 10 : 8) + (karts[i].flipped ? 1 : 0)] = true;
			}
		}
		for (int type = 8; type < 22; type++) {
			assertTrue("type " + type, seen[type]);
		}
		for (int kind = 0; kind < 12; kind++) {
			assertTrue("block " + kind, blocks[kind]);
		}
	}

	@Test
	public void everyStageIsWonBySwitchingAndLostByFalling() throws Exception {
		for (int stage = 0; stage < Stage.stageCount; stage++) {
			assertEquals("stage " + stage, 0, play(stage, SOLUTIONS[stage]));
			assertEquals("stage " + stage, -1, play(stage, 0));
		}
	}

	@Test
	public void wideMapCentresOnItsLastColumnsAndClipsAQuarterOverlay() throws Exception {
		TileMap.initBuffer(360, 557);
		// Built with no screen; readMap below then fills it from the stream.
		TileMap map = new TileMap(null, Stage.stageCount + 18, true, false);
		// 200 by 17 cells of one tile: column 0 of sky 0, with column 3 over its top-left quarter
		// (clip type 8).
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Written in the order readMap reads: header bytes, a count of one with its int and a
		// byte, then width 200, height 17 and the zero cells.
		out.write(new byte[] { 0, 1, 0, 0 });
		out.writeShort(1);
		out.writeInt(0x80030000);
		out.writeByte(0);
		out.writeShort(200);
		out.writeShort(17);
		out.write(new byte[200 * 17]);
		Method read = TileMap.class.getDeclaredMethod("readMap", LevelScreen.class, DataInputStream.class, boolean.class);
		read.setAccessible(true);
		read.invoke(map, null, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), false);
		// With the target at the far right, centerCamera clamps so the leftmost shown column is
		// 200 - 11 = 189.
		map.setTarget(200 * 36, 0);
		map.centerCamera();
		Field column = TileMap.class.getDeclaredField("tileCol");
		column.setAccessible(true);
		assertEquals((short) (200 - 11), column.get(null));
		int[] rgb = new int[2];
		// The samples at (5, 5) and (27, 27) must differ, so the overlay covers only part of the
		// cell.
		TileMap.buffer.getRGB(rgb, 0, 1, 5, 5, 1, 1);
		TileMap.buffer.getRGB(rgb, 1, 1, 27, 27, 1, 1);
		assertEquals(0x8fafdf, rgb[0] & 0xFFFFFF);
		assertEquals(0x1d2b53, rgb[1] & 0xFFFFFF);
	}

	/** Plays a stage pressing the keys at the start: 0 won, -1 lost by falling, 1 lost otherwise. */
	private static int play(int stage, int keys) throws Exception {
		LevelScreen screen = new LevelScreen(canvas);
		screen.setLevel(stage, true);
		screen.update();
		screen.update();
		// Key 2 is pressed, then updates run until state reaches 15 or 400 updates pass; a second
		// press and update come before the colour keys.
		screen.keyPressed(2, 0);
		for (int i = 0; i < 400 && state(screen) != 15; i++) {
			screen.update();
		}
		screen.keyPressed(2, 0);
		screen.update();
		for (int key = 0; key < 5; key++) {
			// Bit k of keys presses code 512 << k: keys 12 sets bits 2 and 3, pressing 2048 and
			// 4096.
			if ((keys & 1 << key) != 0) {
				screen.keyPressed(512 << key, 0);
			}
		}
		// Updates continue while state stays 3, for at most the stage's time limit times 18.
		for (int i = 0; i < Stage.timeLimits[stage] * 18 && state(screen) == 3; i++) {
			screen.update();
		}
		int result = ((Integer) get(screen, "resultType")).intValue();
		boolean fell = ((Bounds) get(screen, "player")).getFront().getY() >= 16 * 36;
		screen.release();
		// A result of 1 with the player's front at or below y 16*36 becomes -1; other results pass
		// through unchanged.
		return result == 1 && fell ? -1 : result;
	}
}
