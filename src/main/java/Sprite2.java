/*
 * Reads a small image from a data stream and draws it centered at a point, with each channel
 * scaled in percent and, in drawScaled, the size resized. The constructor reads a type byte and
 * the dimensions, then builds an ARGB pixel array for types 0 and 1 or keeps only a color for type
 * 2. Both draw methods skip a sprite wholly off the 360x640 screen, build a new tinted buffer,
 * clip it and hand it to drawRGB with alpha; type 2 becomes a filled rectangle in the tinted
 * color.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite2 {

	/**
	 * Format code read first; it decides whether pixels or only color gets filled.
	 */
	private byte type;

	private int width;

	private int height;

	/**
	 * Row-major ARGB pixels, width entries per row; left unset for type 2.
	 */
	private int[] pixels;

	/**
	 * Equals width times height for types 0 and 1, and stays 0 for type 2.
	 */
	private int pixelCount;

	private int color;

	// Type 0: palette indexed pixels, type 1: pixels filled with one color, type 2: solid color rectangle.
	public Sprite2(final DataInputStream dataInputStream) {
		try {
			this.type = dataInputStream.readByte();
			// Unsigned reads keep each dimension in 0 to 255.
			this.width = dataInputStream.readUnsignedByte();
			this.height = dataInputStream.readUnsignedByte();
			int paletteSize;
			if (this.type == 0) {
				// Palette entries are whole ints, so each color's alpha byte comes from the stream
				// too.
				final int[] palette = new int[paletteSize = dataInputStream.readUnsignedByte()];
				for (int i = 0; i < paletteSize; i++) {
					palette[i] = dataInputStream.readInt();
				}
				this.pixels = new int[this.pixelCount = this.width * this.height];
				for (int i = 0; i < this.pixelCount; i++) {
					// Each pixel is one unsigned byte used as a palette index.
					this.pixels[i] = palette[dataInputStream.readUnsignedByte()];
				}
			} else if (this.type == 1) {
				// Reads three bytes as 0xRRGGBB; the pixels get full alpha, so drawRGB with alpha
				// processing draws them opaque.
				this.color = dataInputStream.readUnsignedByte() << 16 | dataInputStream.readUnsignedByte() << 8
						| dataInputStream.readUnsignedByte();
				this.pixels = new int[this.pixelCount = this.width * this.height];
				for (int i = 0; i < this.pixelCount; i++) {
					this.pixels[i] = 0xFF000000 | this.color;
				}
			} else if (this.type == 2) {
				this.color = dataInputStream.readUnsignedByte() << 16 | dataInputStream.readUnsignedByte() << 8
						| dataInputStream.readUnsignedByte();
			}
		} catch (final Exception exception) {
		}
	}

	// Draws the sprite centered at (x, y); a, r, g and b scale each channel in percent.
	public final void drawTinted(final Graphics graphics, int x, int y, final int a, final int r, final int g,
			final int b, final int unused) {
		// A 7-wide sprite at x 100 starts at 97, since 7 >> 1 is 3.
		x -= this.width >> 1;
		y -= this.height >> 1;
		if (x + this.width >= 0 && x < 360 && y + this.height >= 0 && y < 640) {
			if (this.type != 2) {
				// Tinting a copy keeps the stored pixels unchanged for later calls.
				final int[] tinted = new int[this.pixelCount];
				System.arraycopy(this.pixels, 0, tinted, 0, this.pixelCount);
				int index = this.pixelCount;
				while (--index >= 0) {
					int a2 = (tinted[index] & 0xFF000000) >>> 24;
					int r2 = tinted[index] >> 16 & 0xFF;
					int g2 = tinted[index] >> 8 & 0xFF;
					int b2 = tinted[index] & 0xFF;
					// Factors above 100 brighten: r 150 turns 200 into 300, which the check below
					// clamps to 255.
					a2 = a2 * a / 100;
					r2 = r2 * r / 100;
					g2 = g2 * g / 100;
					b2 = b2 * b / 100;
					if (a2 > 255) {
						a2 = 255;
					}
					if (r2 > 255) {
						r2 = 255;
					}
					if (g2 > 255) {
						g2 = 255;
					}
					if (b2 > 255) {
						b2 = 255;
					}
					tinted[index] = a2 << 24 | r2 << 16 | g2 << 8 | b2;
				}
				int offset = 0;
				int width2 = this.width;
				int height = this.height;
				// Clip to the 360x640 screen.
				if (x < 0) {
					width2 += x;
					// Offset skips the columns left of the screen in the first row.
					offset = -x;
					x = 0;
				}
				if (y < 0) {
					height += y;
					// Skipping rows moves the start by whole source rows: y -3 with width 10 adds
					// 30.
					offset -= y * this.width;
					y = 0;
				}
				if (x + width2 >= 360) {
					width2 = 360 - x;
				}
				if (y + height >= 640) {
					height = 640 - y;
				}
				// Scanlength stays the full sprite width, so each row of the clipped window starts
				// at the right source pixel.
				graphics.drawRGB(tinted, offset, this.width, x, y, width2, height, true);
				return;
			}
			// Type 2 uses the stored color directly, and the a factor plays no part here.
			int red = this.color >> 16 & 0xFF;
			int green = this.color >> 8 & 0xFF;
			int blue = this.color & 0xFF;
			red = red * r / 100;
			green = green * g / 100;
			blue = blue * b / 100;
			if (red > 255) {
				red = 255;
			}
			if (green > 255) {
				green = 255;
			}
			if (blue > 255) {
				blue = 255;
			}
			graphics.setColor(red << 16 | green << 8 | blue);
			graphics.fillRect(x, y, this.width, this.height);
		}
	}

	// Like drawTinted, with the size scaled by scaleX and scaleY percent.
	public final void drawScaled(final Graphics graphics, int x, int y, final int a, final int r, final int g,
			final int b, final int scaleX, final int scaleY, final int unused) {
		// Scale 50 on a 10-wide sprite gives 5; a result of 0 draws nothing.
		final int width = this.width * scaleX / 100;
		final int height = this.height * scaleY / 100;
		if (width > 0 && height > 0) {
			x -= width >> 1;
			y -= height >> 1;
			if (x + width >= 0 && x < 360 && y + height >= 0 && y < 640) {
				if (this.type != 2) {
					final int[] scaled = new int[width * height];
					// Source steps in 22.10 fixed point.
					final int stepX = (this.width << 10) / width;
					final int stepY = (this.height << 10) / height;
					int sourceX = 0;
					int sourceY = 0;
					for (int row = 0; row < height; ++row) {
						for (int column = 0; column < width; ++column) {
							// Shifting off the 10 fraction bits picks the source pixel at or
							// before the position, a nearest-neighbor sample.
							int a2 = (this.pixels[(sourceY >> 10) * this.width + (sourceX >> 10)] & 0xFF000000) >>> 24;
							int r2 = this.pixels[(sourceY >> 10) * this.width + (sourceX >> 10)] >> 16 & 0xFF;
							int g2 = this.pixels[(sourceY >> 10) * this.width + (sourceX >> 10)] >> 8 & 0xFF;
							int b2 = this.pixels[(sourceY >> 10) * this.width + (sourceX >> 10)] & 0xFF;
							a2 = a2 * a / 100;
							r2 = r2 * r / 100;
							g2 = g2 * g / 100;
							b2 = b2 * b / 100;
							if (a2 > 255) {
								a2 = 255;
							}
							if (r2 > 255) {
								r2 = 255;
							}
							if (g2 > 255) {
								g2 = 255;
							}
							if (b2 > 255) {
								b2 = 255;
							}
							scaled[row * width + column] = a2 << 24 | r2 << 16 | g2 << 8 | b2;
							sourceX += stepX;
						}
						// Each output row starts again at source column 0.
						sourceX = 0;
						sourceY += stepY;
					}
					int offset = 0;
					int width3 = width;
					int height2 = height;
					// Clip to the 360x640 screen.
					if (x < 0) {
						width3 += x;
						offset = -x;
						x = 0;
					}
					if (y < 0) {
						height2 += y;
						// The scaled width is used because the offset indexes the scaled buffer.
						offset -= y * width;
						y = 0;
					}
					if (x + width3 >= 360) {
						width3 = 360 - x;
					}
					if (y + height2 >= 640) {
						height2 = 640 - y;
					}
					// Scanlength is the scaled width, matching the rows of the scaled buffer.
					graphics.drawRGB(scaled, offset, width, x, y, width3, height2, true);
					return;
				}
				int red = this.color >> 16 & 0xFF;
				int green = this.color >> 8 & 0xFF;
				int blue = this.color & 0xFF;
				red = red * r / 100;
				green = green * g / 100;
				blue = blue * b / 100;
				if (red > 255) {
					red = 255;
				}
				if (green > 255) {
					green = 255;
				}
				if (blue > 255) {
					blue = 255;
				}
				// The rectangle's top-left corner is the already centered x and y.
				graphics.setColor(red << 16 | green << 8 | blue);
				graphics.fillRect(x, y, width, height);
			}
		}
	}
}
