/*
 * Drives the static particle system in Sound. Particles come from a Dialog emitter or from
 * Sound.spawn; Sound.update moves and ages them, and Sound.paint draws them onto a black 360x640
 * image whose pixels are sampled or counted. setUp loads and resets before each test, and one test
 * swaps in its own emitter. The last test draws Sprite2 flat images directly.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Sound: particles spawned by the Dialog emitters of /p, moved, aged and drawn. */
public class SoundTest {
	/** Image 6 of /p is a white 5x5 square; curve 0 shrinks it (scaled). */
	private static final int WHITE = 6;

	@Before
	public void setUp() {
		TestHost.start();
		Sound.load();
		Sound.reset();
	}

	/** Paints the particles with the camera offset (dx, dy) over black. */
	private static Image paint(int dx, int dy) {
		// The black fill makes any nonzero pixel a particle. The camera offset is added, so a
		// point at (100, 300) painted with (20, -50) lands on (120, 250).
		Image image = Image.createImage(360, 640);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 360, 640);
		Sound.paint(g, dx, dy, false);
		return image;
	}

	private static int rgb(Image image, int x, int y) {
		int[] p = new int[1];
		image.getRGB(p, 0, 1, x, y, 1, 1);
		// Alpha is dropped, so colours compare as 0xRRGGBB.
		return p[0] & 0xffffff;
	}

	/**
	 * Counts nonblack pixels over the whole screen.
	 */
	private static int litCount(Image image) {
		int[] p = new int[360 * 640];
		image.getRGB(p, 0, 360, 0, 0, 360, 640);
		int n = 0;
		for (int i = 0; i < p.length; i++) {
			if ((p[i] & 0xffffff) != 0) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void gemPopUpBurstsAtThePointAndFadesAway() {
		// The first update bursts at the point, 40 px to the right stays dark, and the emitter
		// stops after the second update. After five more the point is dark but particles remain;
		// six more clear the screen.
		Sound.dialogs[0].setPosition(100, 300);
		Sound.dialogs[0].start();
		Sound.update();
		Image first = paint(20, -50);
		assertEquals(0xffe040, rgb(first, 120, 250));
		assertEquals(0, rgb(first, 160, 250));
		Sound.update();
		assertFalse(Sound.dialogs[0].isRunning());
		for (int i = 0; i < 5; i++) {
			Sound.update();
		}
		Image later = paint(20, -50);
		assertEquals(0, rgb(later, 120, 250));
		assertTrue(litCount(later) > 0);
		for (int i = 0; i < 6; i++) {
			Sound.update();
		}
		assertEquals(0, litCount(paint(20, -50)));
	}

	@Test
	public void particleMovesFromOriginToTargetOverItsLifeAndMirrors() {
		// At birth the particle is drawn 10 px left of the spawn point. Two updates into its
		// four-update life it sits at (110, 220), halfway along the path from (-10, 0) to (30,
		// 40); after four it is gone.
		Sound.spawn(100, 200, -10, 0, 30, 40, WHITE, 0, 4, false);
		assertEquals(0xffffff, rgb(paint(0, 0), 90, 200));
		Sound.update();
		Sound.update();
		Image half = paint(0, 0);
		assertEquals(0, rgb(half, 90, 200));
		assertNotEquals(0, rgb(half, 110, 220));
		Sound.update();
		Sound.update();
		assertEquals(0, litCount(paint(0, 0)));

		// Mirrored, the half-life particle shows at x +20 and -20 with the centre left dark.
		Sound.spawn(100, 200, 0, 0, 40, 0, WHITE, 0, 4, true);
		Sound.update();
		Sound.update();
		Image twins = paint(0, 0);
		assertNotEquals(0, rgb(twins, 120, 200));
		assertNotEquals(0, rgb(twins, 80, 200));
		assertEquals(0, rgb(twins, 100, 200));
	}

	@Test
	public void sequentialEmitterFiresOnePartPerDelayAndStopsAfterItsRepeats() throws Exception {
		// Every second call, repeat limit 2, sequential, two still parts at x -50 and +50.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1);
		out.writeByte(2);
		out.writeByte(2 << 4 | 2);
		// Each part's start and end offsets are equal, so it does not move.
		for (int x = -50; x <= 50; x += 100) {
			out.writeByte(100);
			out.writeByte(WHITE);
			out.writeByte(0);
			out.writeShort(x);
			out.writeShort(0);
			out.writeShort(x);
			out.writeShort(0);
		}
		Dialog d = new Dialog(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// Replacing the table makes update drive this emitter.
		Sound.dialogs = new Dialog[] { d };
		d.setPosition(180, 100);
		d.start();
		// The first update draws nothing, the second draws the part at x -50 (130), and two more
		// draw the part at +50 (230).
		Sound.update();
		assertEquals(0, litCount(paint(0, 0)));
		Sound.update();
		Image one = paint(0, 0);
		assertNotEquals(0, rgb(one, 130, 100));
		assertEquals(0, rgb(one, 230, 100));
		Sound.update();
		Sound.update();
		assertNotEquals(0, rgb(paint(0, 0), 230, 100));

		// Moved, the emitter repeats at y 200 with both parts. One more update ends it, and at y
		// 300 nothing appears.
		d.setPosition(180, 200);
		for (int i = 0; i < 4; i++) {
			Sound.update();
		}
		Image two = paint(0, 0);
		assertNotEquals(0, rgb(two, 130, 200));
		assertNotEquals(0, rgb(two, 230, 200));
		Sound.update();
		assertFalse(d.isRunning());
		d.setPosition(180, 300);
		for (int i = 0; i < 4; i++) {
			Sound.update();
		}
		Image none = paint(0, 0);
		assertEquals(0, rgb(none, 130, 300));
		assertEquals(0, rgb(none, 230, 300));
	}

	@Test
	public void curveChannelsSetColourAndSize() {
		// Alpha (channel 0) cannot be seen here: MicroEmulator's drawRGB copies pixels unblended.
		// Curve 1: colours at 200% at birth (image 1 is 0x19b602).
		Sound.spawn(100, 100, 0, 0, 0, 0, 1, 1, 10, false);
		// Doubling each channel of 0x19b602 gives 0x32, then 0x16c clamped to 0xff, then 0x04:
		// 0x32ff04.
		assertEquals(0x32ff04, rgb(paint(0, 0), 100, 100));
		// Curve 0, kind 1 (scaled): the 9 px gem (image 0) shrinks to 36% at 8 of 10 ticks.
		Sound.reset();
		Sound.spawn(100, 100, 0, 0, 0, 0, 0, 0, 10, false);
		assertEquals(9, rowWidth(paint(0, 0), 100));
		for (int i = 0; i < 8; i++) {
			Sound.update();
		}
		// 36% of 9 px is 3.24, drawn as 3.
		assertEquals(3, rowWidth(paint(0, 0), 100));
	}

	@Test
	public void flatImagesDrawOpaqueAndCentredOnTheirPoint() {
		// Type 1, 4x4 pixels of one colour: drawn with full alpha.
		final int[][] drawn = new int[1][];
		// A Graphics stub keeps the array drawRGB receives, so its alpha can be read, which
		// painting to an image would not keep.
		new Sprite2(flat(1, 0x00ff00)).drawTinted(new Graphics() {
			public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
				drawn[0] = rgb;
			}
		}, 100, 100, 100, 100, 100, 100, 0);
		assertEquals(0xff00ff00, drawn[0][0]);
		// Type 2, a 6x6 rectangle at 100%: it covers 97..102 round (100, 100).
		Image image = Image.createImage(360, 640);
		// A new mutable image starts white, so 96, just outside the square, stays white.
		new Sprite2(flat(2, 0xff0000)).drawScaled(image.getGraphics(), 100, 100, 100, 100, 100, 100, 100, 100, 0);
		assertEquals(0xff0000, rgb(image, 97, 97));
		assertEquals(0xff0000, rgb(image, 102, 102));
		assertEquals(0xffffff, rgb(image, 96, 96));
	}

	/**
	 * Bytes are type, width, height and the three colour channels; type 1 is 4 px square, others
	 * 6.
	 */
	private static DataInputStream flat(int type, int rgb) {
		int size = type == 1 ? 4 : 6;
		return new DataInputStream(new ByteArrayInputStream(new byte[] { (byte) type, (byte) size, (byte) size,
				(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb }));
	}

	/**
	 * Counts nonblack pixels in row y.
	 */
	private static int rowWidth(Image image, int y) {
		int[] p = new int[360];
		image.getRGB(p, 0, 360, 0, y, 360, 1);
		int n = 0;
		for (int i = 0; i < 360; i++) {
			if ((p[i] & 0xffffff) != 0) {
				n++;
			}
		}
		return n;
	}
}
