/**
 * Places the operands of a scaled frame record. A record is two bytes then four shorts: the
 * bytes are not read here, then scaleX and scaleY (2048 is 1.0, a negative scale mirrors on that
 * axis) and the origin x and y that scaled points are moved by.
 */
public final class CoordinateCursor {

	/**
	 * 2048 is 1.0 with 11 fractional bits, hence the >> 11 below.
	 */
	public int scaleX = 2048;

	public int scaleY = 2048;

	private int originX;

	private int originY;

	private int y;

	private final int[] line = new int[4];

	private final int[] triangle = new int[6];

	public final void setRecord(short[] records, int pos) {
		this.scaleX = records[pos + 2];
		this.scaleY = records[pos + 3];
		this.originX = records[pos + 4];
		this.originY = records[pos + 5];
	}

	/**
	 * Moves the cursor to the scaled point (x, y) and returns its x; currentY gives its y.
	 */
	public final int advance(int x, int y) {
		// Example: y 10 with scaleY -1024 gives -5 before the origin, half size and mirrored. The
		// shift rounds toward negative infinity.
		this.y = this.originY + (y * this.scaleY >> 11);
		return this.originX + (x * this.scaleX >> 11);
	}

	public final int currentY() {
		return this.y;
	}

	public final int[] readLine(short[] cmds, int pos) {
		return readPoints(cmds, pos, this.line);
	}

	public final int[] readTriangle(short[] cmds, int pos) {
		return readPoints(cmds, pos, this.triangle);
	}

	/**
	 * The returned array is shared by every call of the same kind; copy it to keep the points.
	 */
	private int[] readPoints(short[] cmds, int pos, int[] points) {
		for (int i = 0; i < points.length; i += 2) {
			points[i] = advance(cmds[pos + i], cmds[pos + i + 1]);
			points[i + 1] = this.y;
		}
		return points;
	}
}
