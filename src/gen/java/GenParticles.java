import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes /p, the particle data Sound.load reads: a byte count and the Sprite2 images, a byte count
 * and the CurveTables, a byte count and the Dialog emitters. A Dialog part's stepX is the index of
 * its image and stepY the index of its curve table; offsets are in pixels, steps is the life in ticks.
 */
public final class GenParticles {
	/** Play-bar colours (the Kart palette). */
	private static final int[] KART = { 0x19b602, 0x0da6fd, 0x990000, 0xfe9719, 0xbc02da };

	static void write(File out) throws Exception {
		DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(out, "p")));

		// Images, opaque squares (MicroEmulator's drawRGB copies pixels without blending, so
		// transparent ones would show black): 0 yellow gem, 1..5 the play-bar colours, 6 white,
		// 7 a flat rect.
		o.writeByte(8);
		image(o, 9, 0xffe040);
		for (int i = 0; i < 5; i++) {
			image(o, 7, KART[i]);
		}
		image(o, 5, 0xffffff);
		// Image 7 is written by hand as type 2, 3 by 3, rather than through image().
		o.writeByte(2);
		o.writeByte(3);
		o.writeByte(3);
		o.writeByte(0xff);
		o.writeByte(0xff);
		o.writeByte(0xa0);

		// Curves: kind 0 draws unscaled, 1 scaled; the input is the life left in percent (100 at
		// birth, 0 at the end), every channel in percent.
		o.writeByte(2);
		// 0: alpha full for the first half then fading, size shrinking to 20%.
		o.writeByte(1);
		// This is a channel mask: one channel() call follows per set bit, so 1 | 16 | 32 takes
		// three calls and 63 takes six.
		o.writeByte(1 | 16 | 32);
		// The order is channel(inStart, outStart, inEnd, outEnd). Here alpha is 0 at 0% life left,
		// rises to 100 at 50%, and stays there.
		channel(o, 0, 0, 50, 100);
		channel(o, 0, 20, 100, 100);
		channel(o, 0, 20, 100, 100);
		// 1: colours at 200% at birth down to 100% at half life, alpha fading, size to 40%.
		o.writeByte(1);
		o.writeByte(63);
		channel(o, 0, 0, 100, 100);
		for (int c = 0; c < 3; c++) {
			// Colour channels are at 100% at 50% life left and 200% at birth.
			channel(o, 50, 100, 100, 200);
		}
		channel(o, 0, 40, 100, 100);
		channel(o, 0, 40, 100, 100);

		o.writeByte(8);
		// 0: gem pick-up, one burst of 4 mirrored parts flying up and out.
		dialog(o, 0, 1, false, true, new int[][] {
				{ 12, 0, 0, 0, 0, 10, -46 }, { 12, 0, 0, 0, 0, 28, -36 },
				{ 12, 0, 0, 0, 0, 40, -14 }, { 12, 0, 0, 0, 0, 30, 10 } });
		// 1..6: started by nothing, empty so that the results firework keeps index 7.
		for (int i = 1; i <= 6; i++) {
			dialog(o, 0, 1, false, false, new int[0][]);
		}
		// 7: results firework, one ray per tick round the compass, once round (9 updates).
		int[][] rays = new int[8][];
		for (int i = 0; i < 8; i++) {
			double t = Math.PI * i / 4;
			// Rays are 45 degrees apart and 64 pixels long: ray 0 goes to (0, -64), straight up,
			// and ray 2 to (64, 0). Ray i uses image i.
			rays[i] = new int[] { 16, i, 1, 0, 0, (int) Math.round(64 * Math.sin(t)),
					(int) Math.round(-64 * Math.cos(t)) };
		}
		dialog(o, 0, 1, true, false, rays);
		o.close();
	}

	/** A type 0 image size x size of one colour with a darker rim; the palette holds opaque ARGB. */
	private static void image(DataOutputStream o, int size, int rgb) throws Exception {
		o.writeByte(0);
		o.writeByte(size);
		o.writeByte(size);
		o.writeByte(2);
		o.writeInt(0xff000000 | rgb);
		// The rim colour is a half plus a quarter of each channel, and the masks stop bits
		// spilling into the next channel. White gives 0x7f7f7f + 0x3f3f3f = 0xbebebe.
		o.writeInt(0xff000000 | (rgb >> 1 & 0x7f7f7f) + (rgb >> 2 & 0x3f3f3f));
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Palette index 1 on the border pixels, 0 inside.
				o.writeByte(x == 0 || y == 0 || x == size - 1 || y == size - 1 ? 1 : 0);
			}
		}
	}

	private static void channel(DataOutputStream o, int inStart, int outStart, int inEnd, int outEnd)
			throws Exception {
		o.writeShort(inStart);
		o.writeShort(outStart);
		o.writeShort(inEnd);
		o.writeShort(outEnd);
	}

	/** parts: {steps, image, curve, originX, originY, targetX, targetY}. */
	private static void dialog(DataOutputStream o, int frameDelay, int repeatLimit, boolean sequential,
			boolean mirrored, int[][] parts) throws Exception {
		o.writeByte(frameDelay);
		o.writeByte(repeatLimit);
		// The part count sits in the high four bits, so a dialog holds at most 15 parts. The
		// firework's 8 sequential rays give 0x82.
		o.writeByte(parts.length << 4 | (sequential ? 2 : 0) | (mirrored ? 4 : 0));
		for (int[] p : parts) {
			o.writeByte(p[0]);
			o.writeByte(p[1]);
			o.writeByte(p[2]);
			for (int k = 3; k < 7; k++) {
				o.writeShort(p[k]);
			}
		}
	}
}
