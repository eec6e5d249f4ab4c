import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The game's particles and pop-ups. Sound.load reads /p: a byte count and that many Sprite2
 * images, a byte count and that many CurveTables, a byte count and that many Dialog emitters.
 * A running Dialog calls spawn for its parts; each spawn starts one particle (two when
 * mirrored) in a fixed pool that update moves and ages and paint draws.
 */
public final class Sound {
	public static Dialog[] dialogs;

	private static Sprite2[] images;

	private static CurveTable[] curves;

	/**
	 * The pool never grows: a spawn that finds every slot in use is dropped, and a mirrored spawn
	 * needs a second free slot for its twin.
	 */
	private static final int POOL = 64;

	private static boolean[] alive = new boolean[POOL];

	private static int[] startX = new int[POOL];

	private static int[] startY = new int[POOL];

	private static int[] endX = new int[POOL];

	private static int[] endY = new int[POOL];

	private static int[] age = new int[POOL];

	private static int[] life = new int[POOL];

	private static byte[] image = new byte[POOL];

	private static byte[] curve = new byte[POOL];

	public static void load() {
		try {
			// The three sections are read in this order from one stream. On any exception the
			// arrays read so far stay set and the later ones stay null.
			DataInputStream in = new DataInputStream(Main.openResource("/p"));
			// Counts are single unsigned bytes, so each section holds 0 to 255 entries.
			images = new Sprite2[in.readUnsignedByte()];
			for (int i = 0; i < images.length; i++) {
				images[i] = new Sprite2(in);
			}
			curves = new CurveTable[in.readUnsignedByte()];
			for (int i = 0; i < curves.length; i++) {
				curves[i] = new CurveTable(in);
			}
			dialogs = new Dialog[in.readUnsignedByte()];
			for (int i = 0; i < dialogs.length; i++) {
				dialogs[i] = new Dialog(in);
			}
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Starts a particle at (posX + originX, posY + originY) that moves in a straight line to
	 * (posX + targetX, posY + targetY) over steps ticks and is dropped when steps ticks have
	 * passed, with image imageIndex and curve table curveIndex. A mirrored emitter also starts the
	 * twin with both x offsets negated. A full pool drops the particle.
	 */
	public static void spawn(int posX, int posY, int originX, int originY, int targetX, int targetY, int imageIndex,
			int curveIndex, int steps, boolean mirrored) {
		for (int i = 0; i < POOL; i++) {
			if (!alive[i]) {
				alive[i] = true;
				startX[i] = posX + originX;
				startY[i] = posY + originY;
				endX[i] = posX + targetX;
				endY[i] = posY + targetY;
				age[i] = 0;
				life[i] = steps;
				image[i] = (byte) imageIndex;
				curve[i] = (byte) curveIndex;
				if (mirrored) {
					// The twin is spawned after this slot is filled, so it takes a later free
					// slot. Passing false stops the recursion after one level.
					spawn(posX, posY, -originX, originY, -targetX, targetY, imageIndex, curveIndex, steps, false);
				}
				return;
			}
		}
	}

	/** Ages and drops the live particles, then lets every emitter fire (new ones start at age 0). */
	public static void update() {
		for (int i = 0; i < POOL; i++) {
			// Pre-increment: a particle with life n is dropped on its n-th update. For n of at
			// least 1, paint sees ages 0 to n-1 only, so it stops one step short of the end point.
			if (alive[i] && ++age[i] >= life[i]) {
				alive[i] = false;
			}
		}
		// Emitters fire after the aging pass, so a particle they start is not aged in the tick
		// that spawned it.
		for (int i = 0; i < dialogs.length; i++) {
			dialogs[i].update();
		}
	}

	/**
	 * Draws the live particles moved by the camera offset (x, y). Their curve table gives, over
	 * their life, channel 0 alpha, 1 to 3 red, green and blue, 4 and 5 width and height, all in
	 * percent; curve kind 0 draws unscaled (drawTinted), kind 1 scaled (drawScaled). flag is
	 * unused (every caller passes false).
	 */
	public static void paint(Graphics g, int x, int y, boolean flag) {
		for (int i = 0; i < POOL; i++) {
			if (alive[i]) {
				CurveTable c = curves[curve[i]];
				int a = age[i];
				int n = life[i];
				// The multiply comes before the integer division. With start 0, end 100, age 1 and
				// life 3 this gives 33.
				int px = x + startX[i] + (endX[i] - startX[i]) * a / n;
				int py = y + startY[i] + (endY[i] - startY[i]) * a / n;
				if (c.kind == 0) {
					images[image[i]].drawTinted(g, px, py, c.interpolate(0, a, n), c.interpolate(1, a, n),
							c.interpolate(2, a, n), c.interpolate(3, a, n), 0);
				} else {
					images[image[i]].drawScaled(g, px, py, c.interpolate(0, a, n), c.interpolate(1, a, n),
							c.interpolate(2, a, n), c.interpolate(3, a, n), c.interpolate(4, a, n),
							c.interpolate(5, a, n), 0);
				}
			}
		}
	}

	/** Stops every emitter and clears the particles. */
	public static void reset() {
		for (int i = 0; i < dialogs.length; i++) {
			dialogs[i].stop();
		}
		for (int i = 0; i < POOL; i++) {
			alive[i] = false;
		}
	}
}
