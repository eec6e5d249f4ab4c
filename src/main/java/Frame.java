/**
 * Holds a width, height and pixel bytes, plus a class-wide static array of frames.
 */
public final class Frame {

	public static Frame[] frames;

	public short width;

	public short height;

	public byte[] pixels;

	public Frame(final short width, final short height, final byte[] pixels) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}
}
