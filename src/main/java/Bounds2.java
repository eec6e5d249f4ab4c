/**
 * Stores a rectangle from setBounds and tests a column or a point against it, widened on every
 * side by the margin.
 */
final class Bounds2 {

	private int originX;

	private int originY;

	private int width;

	private int height;

	final void setBounds(int x, int y, int width, int height) {
		this.originX = x;
		this.originY = y;
		this.width = width;
		this.height = height;
	}

	// Both checks allow a 5 pixel margin around the bounds.
	final boolean isColumnVisible(int x) {
		// With originX 10 and width 20, columns 5 through 34 pass.
		return x >= this.originX - 5 && x < this.originX + this.width + 5;
	}

	final boolean containsPoint(int x, int y) {
		return this.isColumnVisible(x) && y >= this.originY - 5 && y < this.originY + this.height + 5;
	}
}
