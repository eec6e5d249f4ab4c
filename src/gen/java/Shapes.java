/**
 * The 48 block shapes that vector sprite 5 gives TrackData, in level units (a 36 px tile is 24
 * units). Shapes (row - 2) * 4 for rows 2..5 are the full extents of bridges that grow along x,
 * shapes 17 + (row - 2) for rows 2..4 those of bridges that grow along y; every other shape is a
 * w by h tile rectangle with its top-left corner at the block's position.
 */
final class Shapes {
	static final int TILE = 24;
	static final int COUNT = 48;

	static boolean isBridgeX(int shape) {
		// Shapes 0, 4, 8 and 12: the bridges along x for rows 2 to 5.
		return shape <= 12 && shape % 4 == 0;
	}

	static boolean isBridgeY(int shape) {
		// Shapes 17, 18 and 19.
		return shape >= 17 && shape <= 19;
	}

	/** Width and height in tiles of a plain rectangle shape. */
	static int[] size(int shape) {
		// k counts the plain shapes before this one, filling rows of 8 widths. Shape 5 follows
		// plain 1, 2 and 3, so k is 3 and it is 4 by 1 tiles. Only meaningful for plain shapes.
		int k = 0;
		for (int i = 0; i < shape; i++) {
			if (!isBridgeX(i) && !isBridgeY(i)) {
				k++;
			}
		}
		return new int[] { 1 + k % 8, 1 + k / 8 };
	}

	/** The plain rectangle shape of w by h tiles (w 1..8). */
	static int index(int w, int h) {
		// Throws for sizes no plain shape has: the 41 plain shapes reach only 1 by 6 on the sixth
		// row, so 2 by 6 and any width over 8 fail.
		for (int i = 0; i < COUNT; i++) {
			if (!isBridgeX(i) && !isBridgeY(i) && size(i)[0] == w && size(i)[1] == h) {
				return i;
			}
		}
		throw new IllegalArgumentException(w + "x" + h);
	}

	/** Corner points (x, y pairs, level units) of the shape, clockwise on screen. */
	static int[] points(int shape) {
		if (isBridgeX(shape)) {
			// Shape 0 is 2 tiles (48 units) long, shape 12 is 5; the bridge rises one tile above
			// the block's position.
			int len = (shape / 4 + 2) * TILE;
			return rect(0, -TILE, len, 0);
		}
		if (isBridgeY(shape)) {
			// Shape 17 is 2 tiles tall and 19 is 4, all extending upward from the position.
			int len = (shape - 17 + 2) * TILE;
			return rect(0, -len, TILE, 0);
		}
		int[] s = size(shape);
		return rect(0, 0, s[0] * TILE, s[1] * TILE);
	}

	private static int[] rect(int x0, int y0, int x1, int y1) {
		// Top-left, top-right, bottom-right, bottom-left: clockwise with y growing downward.
		return new int[] { x0, y0, x1, y0, x1, y1, x0, y1 };
	}
}
