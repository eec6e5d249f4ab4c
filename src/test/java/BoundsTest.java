/*
 * Tests the hero (Bounds) against blocks (Kart) built from TrackData shapes sized in 24-pixel
 * tiles. Each test builds a world array whose slot 0 is a placeholder kart, followed by its
 * blocks. The hero is settled with tick-0 updates until his finished field is set. walk then runs
 * numbered ticks, moving all karts before updating and moving the hero. Every update and isSolid
 * call reads the shared flags array, and JUnit makes a new test instance per method, so a test
 * that clears an entry does not affect the others.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The hero's rules, on blocks made the way LevelScreen.readLevel makes them. */
public class BoundsTest {
	/**
	 * One entry per colour group, read by every update and isSolid call; a fresh copy exists for
	 * each test method.
	 */
	private boolean[] flags = { true, true, true, true, true };

	@BeforeClass
	public static void load() {
		// Runs once for the class, before any @Before method.
		TestHost.loadSprites();
	}

	@Before
	public void arena() {
		// Resets the arena and the static kart lists before every test so that karts and race
		// start from an earlier test do not leak in.
		TrackData.setRect(0, 20 * 36, 16 * 36);
		Kart.raceStarted = false;
		Kart.karts = new Kart[0];
		Kart.playerKarts = new Kart[0];
	}

	/** A w x h tile block of a colour (record key) with its top-left at tile (tx, ty). */
	private static Kart block(int key, boolean switched, int tx, int ty, int w, int h) {
		int shape = 0;
		// Linear search for the first shape of the wanted size whose bounds[1] is 0.
		// Multiplication binds tighter than the shift, so 8 tiles gives (8*24)<<10 = 196608.
		while (TrackData.get(shape) == null || TrackData.get(shape).bounds[2] != w * 24 << 10
				|| TrackData.get(shape).bounds[3] != h * 24 << 10 || TrackData.get(shape).bounds[1] != 0) {
			shape++;
		}
		Kart kart = new Kart(key, shape);
		kart.flipped = switched;
		// Tile to pixel: a block at ty 13 has its top at 312, the y the tests expect the hero to
		// rest on.
		kart.setPosition(tx * 24, ty * 24);
		return kart;
	}

	private static Kart[] world(Kart... blocks) {
		Kart[] karts = new Kart[blocks.length + 1];
		// Placeholder in slot 0, so the blocks start at index 1, as karts[1] in the solid-look
		// test shows.
		karts[0] = new Kart(-1, -1);
		System.arraycopy(blocks, 0, karts, 1, blocks.length);
		return karts;
	}

	private Bounds hero(int x, int y, Kart[] karts) {
		Bounds hero = new Bounds();
		hero.setup(x, y, false);
		Effects.refresh();
		// The loop stops on the finished field, but isFinished() is asserted on its own and is
		// false after he falls below the map.
		while (!hero.finished) {
			hero.update(0, karts, this.flags);
		}
		return hero;
	}

	private void walk(Bounds hero, Kart[] karts, int ticks) {
		// Ticks start at 1 because settling used 0; karts move first, so the hero sees their new
		// positions.
		for (int t = 1; t <= ticks; t++) {
			Kart.updateAll(this.flags);
			hero.update(t, karts, this.flags);
			hero.move();
		}
	}

	@Test
	public void settlingLandsOnGroundOrEndsBelowTheMap() {
		Kart[] karts = world(block(0, false, 0, 13, 8, 2));
		Bounds hero = hero(36, 100, karts);
		assertEquals(312, hero.getBase().getY());
		assertTrue(hero.isFinished());
		// x 300 is past the 8-tile floor, which ends at 192, so he drops below 16*24 = 384.
		hero = hero(300, 100, karts);
		assertFalse(hero.isFinished());
		assertTrue(hero.getBase().getY() > 16 * 24);
	}

	@Test
	public void walksOnTurnsAtWallsAndAtTheArenaSide() {
		Kart[] karts = world(block(0, false, 0, 13, 8, 2), block(0, false, 8, 13, 8, 2), block(2, false, 6, 11, 1, 2));
		Bounds hero = hero(36, 312, karts);
		walk(hero, karts, 40);
		int x = hero.getBase().getX();
		// The colour-2 wall at tile 6 has its left edge at 144.
		assertTrue(x > 36 && x <= 144 - 8);
		walk(hero, karts, 30);
		assertTrue(hero.getBase().getX() < x);
		walk(hero, karts, 60);
		assertTrue(hero.getBase().getX() > 8);
		assertEquals(312, hero.getBase().getY());
	}

	@Test
	public void aBlockHoldsHimOnlyInItsSolidLook() {
		Kart gap = block(2, true, 3, 13, 2, 2);
		Kart[] karts = world(block(0, false, 0, 13, 3, 2), gap, block(0, false, 5, 13, 3, 2));
		Bounds hero = hero(36, 312, karts);
		walk(hero, karts, 60);
		assertTrue(hero.getFront().getY() > 16 * 36 || hero.getBase().getY() > 312);
		// With group 2's flag true the switched gap block let him fall; with it false he crosses
		// to the far floor, which starts at 120.
		this.flags[2] = false;
		hero = hero(36, 312, karts);
		walk(hero, karts, 60);
		assertEquals(312, hero.getBase().getY());
		assertTrue(hero.getBase().getX() > 120);
		// Frozen blocks follow the first colour group: the switched block lets him fall again.
		Kart.raceStarted = true;
		assertFalse(gap.isSolid(this.flags));
		assertTrue(karts[1].isSolid(this.flags));
	}

	@Test
	public void ridesAMovingPlatform() {
		Kart platform = block(1, false, 4, 13, 3, 1);
		platform.initPath(4 * 24 + 60, 13 * 24, 4 * 24 - 60, 13 * 24);
		// Listing the platform in Kart.karts lets updateAll move it.
		Kart.karts = new Kart[] { platform };
		Kart[] karts = world(platform);
		Bounds hero = hero(4 * 24 + 36, 312, karts);
		// Stunned, he does not walk, so any move comes from the platform: 40 pixels in 20 ticks.
		hero.stunned = true;
		walk(hero, karts, 20);
		assertEquals(4 * 24 + 36 + 40, hero.getBase().getX());
		assertEquals(312, hero.getBase().getY());
	}

	@Test
	public void pickUpsChangeHowHeMoves() {
		Kart[] karts = world(block(0, false, 0, 13, 5, 2), block(0, false, 6, 13, 8, 2));
		Bounds hero = hero(36, 312, karts);
		hero.frozen = true;
		walk(hero, karts, 10);
		assertEquals(36, hero.getBase().getX());
		hero.frozen = false;
		hero.stunned = true;
		walk(hero, karts, 10);
		assertEquals(36, hero.getBase().getX());
		hero.stunned = false;
		hero.fast = true;
		walk(hero, karts, 10);
		// Fast: 30 pixels in 10 ticks.
		assertEquals(66, hero.getBase().getX());
		hero.fast = false;
		// Leaping he clears the one-tile hole after the first block; without it he falls in.
		hero.leaping = true;
		walk(hero, karts, 60);
		assertEquals(312, hero.getBase().getY());
		// The hole runs from 120 to 144; the second floor starts at 6*24.
		assertTrue(hero.getBase().getX() > 6 * 24);
		hero = hero(36, 312, karts);
		walk(hero, karts, 60);
		assertTrue(hero.getBase().getY() > 312);
		hero.magnetic = true;
		walk(hero, karts, 1);
		// Magnetic: width 64, centred by offsetX -32.
		assertEquals(64, hero.width);
		assertEquals(-32, hero.offsetX);
	}

	@Test
	public void aSpringThrowsHimUpOntoAStep() {
		Kart[] karts = world(block(0, false, 0, 13, 3, 2), block(0, false, 3, 11, 4, 4));
		Bounds hero = hero(36, 312, karts);
		hero.attach(null);
		walk(hero, karts, 40);
		// 264 is 11*24, the step's top, two tiles above the floor at 312.
		assertEquals(264, hero.getBase().getY());
	}
}
