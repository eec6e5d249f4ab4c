/*
 * Checks the generated sprite resources against the code that reads them. Raster entries must draw
 * and report hit boxes, block shapes must give the expected bounds and bridge lengths, and the
 * frozen look must place its crystals. Each private reader must consume exactly the bytes its
 * block's length or offset table gives. Hand-built entries, wired up by reflection, probe marker
 * rows, sample packing, masks, loop limits and counts past 127. Tests that overwrite
 * VectorSprite's static tables call load again afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The generated sprite data (/sd, /si, /vi, /vd) as Effects, VectorSprite and TrackData read it. */
public class SpriteDataTest {
	/**
	 * Fill colour; drew reports any pixel that differs from it.
	 */
	private static final int BACK = 0x123456;

	@BeforeClass
	public static void load() {
		TestHost.loadSprites();
	}

	@Test
	public void rasterSpritesDrawAndGiveTheirHitBoxes() {
		Effects[] used = new Effects[23];
		for (int i = 0; i < used.length; i++) {
			// Entry 3 is left out. Every other entry, painted in every row and step on a fresh
			// fill, must change a pixel.
			if (i != 3) {
				used[i] = Effects.acquire(i, 0, 0);
			}
		}
		Entity hero = new Entity(0, 0, 0, (byte) 8, 0);
		Entity tall = new Entity(9, 0, 0, (byte) 8, 2);
		Sprite hud = new Sprite(2);
		Sprite gem = new Sprite(20);
		// Called after all acquires and before any paint.
		Effects.refresh();

		Image image = Image.createImage(200, 200);
		Graphics g = image.getGraphics();
		for (int i = 0; i < used.length; i++) {
			if (used[i] == null) {
				continue;
			}
			g.setColor(BACK);
			g.fillRect(0, 0, 200, 200);
			for (int row = 0; row < used[i].rowData.length; row++) {
				for (int step = 0; step < used[i].rowData[row].length; step++) {
					used[i].paint(g, 100, 100, row, step, 8, 0, 0, 0);
				}
			}
			assertTrue("sprite " + i + " drew nothing", drew(image));
		}

		hero.updateBounds();
		assertEquals(16, hero.boundsWidth);
		assertEquals(24, hero.boundsHeight);
		// The box is centred on x and sits above the base: -8 is half the width of 16, and -24 is
		// the full height.
		assertEquals(-8, hero.sprite.boxX(0, 0));
		assertEquals(-24, hero.sprite.boxY(0));
		tall.updateBounds();
		assertEquals(36, tall.boundsHeight);
		// For row 2 the box starts 36 above the base.
		assertEquals(-36, tall.sprite.boxY(2));
		assertEquals(41, hud.boxHeight(0, 0));
		assertEquals(48, gem.boxWidth(1, 0));
	}

	@Test
	public void trackDataGetsTheShapesAndBridgeLengths() {
		for (int i = 0; i < 48; i++) {
			assertEquals(5, TrackData.get(i).points.length);
		}
		// shape 0 is the shortest bridge along x, 17 the shortest along y, 1 a one-tile block
		assertBounds(new int[] { 0, -24, 48, 0 }, TrackData.get(0));
		assertBounds(new int[] { 0, -48, 24, 0 }, TrackData.get(17));
		assertBounds(new int[] { 0, 0, 24, 24 }, TrackData.get(1));
		for (int j = 0; j < 19; j++) {
			// Lengths grow by 4 within each group of six and by 24 between groups, all times 1.5.
			// Index 0 gives 2*24*3/2 = 72; index 7 gives (3*24 + 4)*3/2 = 114.
			assertEquals(((2 + j / 6) * 24 + 4 * (j % 6)) * 3 / 2, TrackData.xOffsets[j]);
		}
		for (int k = 0; k < 13; k++) {
			assertEquals(((2 + k / 6) * 24 + 4 * (k % 6)) * 3 / 2, TrackData.yOffsets[k]);
		}
	}

	@Test
	public void frozenLookDrawsItsCrystalsWhereTheFrameRecordPlacesThem() throws Exception {
		Image image = Image.createImage(300, 300);
		Graphics g = image.getGraphics();
		g.setColor(BACK);
		g.fillRect(0, 0, 300, 300);
		// shape 20 is a 6 by 2 tile block, its top-left corner at the position
		int shape = 20;
		// The block is drawn with its top-left at (10, 10), so every expected point adds 10.
		TrackData.kartSpriteAlt.setFrameSub(0, shape);
		TrackData.kartSpriteAlt.paint(g, 10, 10);

		// The generator's record 20, for the 216 by 72 px box: scale 3072 (1.5) and origin (108, 36).
		// The middle crystal (-3, 6), (0, -10), (3, 6) lands at (103, 45), (108, 21), (112, 45),
		// the left one (-10, 6), (-6, -6), (-2, 6) at (93, 45), (99, 27), (105, 45).
		assertEquals(0x2e86c1, pixel(image, 10 + 108, 10 + 36));
		assertEquals(0x2e86c1, pixel(image, 10 + 108, 10 + 25));
		assertEquals(0x2e86c1, pixel(image, 10 + 99, 10 + 33));
		// Unscaled, the left crystal would cover (102, 33), between the scaled ones.
		assertEquals(0xb0f0ff, pixel(image, 10 + 102, 10 + 33));
		assertEquals(0xb0f0ff, pixel(image, 12, 12));
	}

	@Test
	public void everyBlockEndsWhereItsLengthSays() throws Exception {
		byte[] sd = read("/sd");
		// The header holds its own length, an entry count, that many bytes, a length-prefixed run
		// and region runs of four bytes per region. Walking it must stop exactly at 2 plus the
		// stated length.
		DataInputStream in = stream(sd, 0);
		int end = 2 + in.readUnsignedShort();
		int count = in.readUnsignedByte();
		in.skipBytes(count);
		in.skipBytes(in.readUnsignedByte());
		int regions = in.readUnsignedShort();
		for (int j = 0; j < regions;) {
			int run = in.readUnsignedByte();
			in.skipBytes(4 * run);
			j += run;
		}
		// Bytes read are the array length less what the stream still holds.
		assertEquals(end, sd.length - in.available());
		Effects[] entries = (Effects[]) field(Effects.class, "entries", null);
		Object[] sprites = (Object[]) field(VectorSprite.class, "sprites", null);
		for (int i = 0; i < count; i++) {
			// Each entry starts with a two-byte length that leaves itself out, so readTileData on
			// the loaded entry must read that length plus two.
			int length = 2 + stream(sd, end).readUnsignedShort();
			assertEquals("entry " + i, length, consumed(entries[i], "readTileData", sd, end));
			end += length;
		}
		assertEquals(sd.length, end);

		byte[] si = read("/si");
		int images = 0;
		// Each /si record is a zero byte, a two-byte length and a body; there must be one record
		// per /sd entry.
		for (end = 0; end < si.length; images++) {
			assertEquals(0, si[end]);
			end += 3 + stream(si, end + 1).readUnsignedShort();
		}
		assertEquals(si.length, end);
		assertEquals(count, images);

		byte[] vd = read("/vd");
		DataInputStream vi = stream(read("/vi"), 0);
		// /vi holds one int offset per sprite. The extra last slot, set to the /vd length, sizes
		// the final sprite, and readGlobals must read exactly up to the first offset.
		int[] offsets = new int[vi.available() / 4 + 1];
		for (int i = 0; i < offsets.length - 1; i++) {
			offsets[i] = vi.readInt();
		}
		offsets[offsets.length - 1] = vd.length;
		assertEquals(offsets[0], consumed(null, "readGlobals", vd, 0));
		for (int i = 0; i < offsets.length - 1; i++) {
			assertEquals("vector sprite " + i, offsets[i + 1] - offsets[i], consumed(sprites[i], "readSprite", vd, offsets[i]));
		}
		// readGlobals made new sprites: load again as the start does
		load();
	}

	@Test
	public void rasterEntryTakesTheCallersFrameAtMarker255AndReadsEachRowsSamples() throws Exception {
		// Entry 0 is acquired and refreshed before the hand-built entry, which uses image 0, is
		// painted.
		Effects.acquire(0, 0, 0);
		Effects.refresh();
		// Header: offsets (2) and samples (8), image 0, one offset row holding the marker 255.
		byte[] header = { 10, 1, 0, 1, (byte) 255 };
		// Tile 0 without samples, tile 1 with the pair 0x03FB; row 0 shows tile 0, row 1 tile 1.
		byte[] tiles = { 2, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 8, 1, 0x03, (byte) 0xFB, 2, 1, 0, 0, 0, 0, 1, 0, 0, 1, 0 };
		ByteArrayOutputStream entry = new ByteArrayOutputStream();
		entry.write(0);
		// The length prefix is big-endian: high byte 0, then low byte 5 + 27 = 32.
		entry.write(header.length + tiles.length);
		entry.write(header);
		entry.write(tiles);
		Constructor<Effects> make = Effects.class.getDeclaredConstructor(int.class, int.class);
		make.setAccessible(true);
		Effects e = make.newInstance(0, 1);
		// readHeader starts after the prefix, while readTileData starts at the prefix and must
		// read the whole entry.
		consumed(e, "readHeader", entry.toByteArray(), 2);
		assertEquals(entry.size(), consumed(e, "readTileData", entry.toByteArray(), 0));

		Image image = Image.createImage(200, 200);
		Graphics g = image.getGraphics();
		g.setColor(BACK);
		g.fillRect(0, 0, 200, 200);
		e.paint(g, 100, 100, 0, 0, 8, 0, 0, 0);
		assertTrue(drew(image));
		assertEquals(0, e.getIndex(0, 0));
		assertEquals(1, e.getIndex(1, 0));
		// The sample keeps the pair's first byte in the high half and the second byte, read
		// signed, in the low short: 0xFB is -5.
		assertEquals(3, e.sample(1, 0, 0) >> 16);
		assertEquals(-5, (short) e.sample(1, 0, 0));
	}

	@Test
	public void vectorSpritesKeepMasksAndLoopLimitsAndCountPast127() throws Exception {
		Constructor<VectorSprite> make = VectorSprite.class.getDeclaredConstructor(short.class);
		make.setAccessible(true);
		VectorSprite v = make.newInstance((short) 0);
		// Group 0 draws group 1 through mask 0; group 1 fills ten 5 px squares 10 px apart. Mask
		// bytes 0x00 and 0x01 keep the ninth square alone.
		short[] commands = new short[5 + 1 + 10 * 6];
		short[] group0 = { 1, 14, 0, 1, 0 };
		System.arraycopy(group0, 0, commands, 0, 5);
		commands[5] = 10;
		for (int i = 0; i < 10; i++) {
			short[] square = { 3, 0, (short) (10 * i), 0, 5, 5 };
			System.arraycopy(square, 0, commands, 6 + 6 * i, 6);
		}
		set(v, "sharedCommands", commands);
		set(v, "sharedOffsets", new int[] { 0, 5 });
		v.rowData = new byte[][] { { 0, 0 } };
		v.colData = new byte[][] { { 1, 1 } };
		v.rowIndex = new byte[] { 2 };
		v.colIndex = new byte[] { 2 };
		set(null, "maskData", new byte[] { 0, 1 });
		set(null, "maskOffsets", new short[] { 0 });
		int colour = ((int[]) field(VectorSprite.class, "palette", null))[0] & 0xFFFFFF;

		// Freeing another sprite leaves the shared masks.
		VectorSprite other = VectorSprite.acquire(4);
		VectorSprite.unloadUnused();
		other.release((byte) 0, (byte) 0);
		VectorSprite.unloadUnused();
		Image image = Image.createImage(200, 200);
		Graphics g = image.getGraphics();
		// Filling with the inverse of palette colour 0 tells drawn pixels from background.
		g.setColor(colour ^ 0xFFFFFF);
		g.fillRect(0, 0, 200, 200);
		v.paint(g, 10, 10, 0, 0, 0, 0, 0, 0);
		// Square i covers x 10i to 10i + 4. The ninth square (i = 8) spans 80 to 84, so 82 is lit
		// while 72 and 92, in the eighth and tenth, are not.
		assertEquals(colour, pixel(image, 10 + 82, 12));
		assertEquals(colour ^ 0xFFFFFF, pixel(image, 10 + 72, 12));
		assertEquals(colour ^ 0xFFFFFF, pixel(image, 10 + 92, 12));
		// Eight squares under a one-byte mask that ends the table: 0x80 keeps the eighth.
		commands[5] = 8;
		set(null, "maskData", new byte[] { (byte) 0x80 });
		v.paint(g, 10, 30, 0, 0, 0, 0, 0, 0);
		// With eight squares the eighth, i = 7 at x 70 to 74, is the one kept.
		assertEquals(colour, pixel(image, 10 + 72, 32));

		// Loop limit 2, end action 2: the first pass rewinds, the second hides the sprite.
		Sprite sprite = new Sprite(4, (byte) 0);
		set(sprite, "renderer", v);
		sprite.setFrame(0);
		// Two commits finish a pass. After the first pass the sprite rewinds to subframe 0, still
		// pending and drawn; after the second it stops and hides.
		sprite.commit();
		sprite.commit();
		assertEquals(0, sprite.subFrame);
		assertTrue(sprite.pending && sprite.drawEnabled);
		sprite.commit();
		sprite.commit();
		assertTrue(!sprite.pending && !sprite.drawEnabled);

		// 200 sprites, no palette, masks or dependencies.
		byte[] globals = new byte[9 + 200];
		// Byte 8 holds the sprite count. (byte) 200 is -56 read signed, so sprite 199 exists only
		// when the count is read unsigned.
		globals[8] = (byte) 200;
		consumed(null, "readGlobals", globals, 0);
		assertNotNull(((Object[]) field(VectorSprite.class, "sprites", null))[199]);
		// Restores the tables readGlobals replaced.
		load();
	}

	@Test
	public void vectorSpritesStepOverUndrawnCommandsAndReadFramesPast127() throws Exception {
		Constructor<VectorSprite> make = VectorSprite.class.getDeclaredConstructor(short.class);
		make.setAccessible(true);
		VectorSprite v = make.newInstance((short) 0);
		// Types 9 and 22 draw nothing, then a 5 px square at (0, 0), then group 1 at (20, 0) under
		// record 1 (scale 1.0): type 19 draws nothing, then a square at (0, 0).
		set(v, "sharedCommands", new short[] { 4, 9, 0, 1, 1, 1, 1, 1, 1, 22, 0, 1, 1, 1, 1, 1, 1, 1,
				3, 0, 0, 0, 5, 5, 12, 0, 1, 20, 0, 1 });
		set(v, "sharedOffsets", new int[] { 0 });
		set(v, "drawCommands", new short[] { 2, 19, 0, 1, 1, 1, 1, 1, 1, 3, 0, 0, 0, 5, 5 });
		set(v, "commandOffsets", new int[] { 0, 0 });
		set(v, "records", new short[] { 0, 0, 2048, 2048, 0, 0, 0, 0, 2048, 2048, 0, 0 });
		int colour = ((int[]) field(VectorSprite.class, "palette", null))[0] & 0xFFFFFF;
		// (byte) 200 is a frame index past 127 that must come back as 200.
		v.rowData = new byte[][] { { 0, (byte) 200 }, { (byte) 200 } };
		Image image = Image.createImage(200, 200);
		Graphics g = image.getGraphics();
		g.setColor(colour ^ 0xFFFFFF);
		g.fillRect(0, 0, 200, 200);
		v.paint(g, 10, 10, 0, 0, 0, 0, 0, 0);
		// Group 0's square at (0, 0) and group 1's at x 20 are checked 2 px inside, at (12, 12)
		// and (32, 12).
		assertEquals(colour, pixel(image, 12, 12));
		assertEquals(colour, pixel(image, 32, 12));

		// Frame 200 of layer 1 has a one-entry pixel table; frame 0 of layer 0 has none.
		v.pixelTable = new int[201][];
		v.pixelTable[200] = new int[] { 7 };
		v.boxes = new long[201];
		v.boxes[200] = 9L;
		assertEquals(0, v.getIndex(0, 0));
		assertEquals(1, v.getIndex(1, 0));
		assertEquals(7, v.sample(0, 1, 0));
		assertEquals(9L, v.getBox(0, 1));
	}

	private static void set(Object target, String name, Object value) throws Exception {
		// A null target means VectorSprite's static fields; otherwise only fields declared on the
		// target's own class are found.
		Field f = (target == null ? VectorSprite.class : target.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	/**
	 * Stored bounds are shifted left by 10, so an expected 48 compares as 49152.
	 */
	private static void assertBounds(int[] units, TrackData shape) {
		for (int k = 0; k < 4; k++) {
			assertEquals(units[k] << 10, shape.bounds[k]);
		}
	}

	private static boolean drew(Image image) {
		int[] rgb = new int[200 * 200];
		image.getRGB(rgb, 0, 200, 0, 0, 200, 200);
		for (int p : rgb) {
			if ((p & 0xFFFFFF) != BACK) {
				return true;
			}
		}
		return false;
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	private static Object field(Class<?> type, String name, Object target) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	/** Runs a loader's private reader on data from offset and gives the bytes it read. */
	private static int consumed(Object target, String reader, byte[] data, int offset) throws Exception {
		Class<?> type = target == null ? VectorSprite.class : target.getClass();
		Method m = type.getDeclaredMethod(reader, DataInputStream.class);
		m.setAccessible(true);
		DataInputStream in = stream(data, offset);
		// available on a ByteArrayInputStream is exactly the bytes left, so the difference is what
		// the reader consumed.
		int before = in.available();
		m.invoke(target, in);
		return before - in.available();
	}

	private static DataInputStream stream(byte[] data, int offset) {
		// The stream reads the array from offset to its end without copying it.
		return new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
	}

	private static byte[] read(String name) throws Exception {
		InputStream in = Main.openResource(name);
		assertNotNull(name, in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads byte by byte until -1; the assertNotNull above fails the test when the resource is
		// missing.
		for (int b; (b = in.read()) != -1;) {
			out.write(b);
		}
		return out.toByteArray();
	}
}
