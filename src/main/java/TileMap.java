/*
 * Loads one map from the "/bd" resource, optionally its frame and level data, and the tile set
 * images from "/bi", then renders tiles into a shared off-screen buffer one tile larger than the
 * view. The buffer is a ring: a one-tile camera step redraws only the cells that entered and
 * shifts the wrap offsets, and paint stitches the wrapped pieces together. Buffer, tile images,
 * tile cursor and offsets are static, so initBuffer, the constructor, setTarget and centerCamera
 * must come before updateCamera and paint.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	private short mapCols;
	private short mapRows;
	private short pixelWidth;
	private short pixelHeight;
	private static Image[] tileImages;
	private int[] tileCodes;
	private byte[] tileSetIds;
	private byte[] tileSetVersions;
	private byte[] tileFlags;
	private static byte[] loadedVersions;
	private byte flagMode;
	private byte[] tileData;
	private byte[] extraData;
	private byte shiftBits;
	private byte flagMask;
	private static final int TILE_SIZE = 36; ///< Tile Edge Length
	public static Image buffer;
	private static Graphics graphics;
	private static int bufferWidth;
	private static int bufferHeight;
	private static byte tileCols;
	private static byte tileRows;
	private static short tileCol;
	private static short tileRow;
	private static int offsetX;
	private static int offsetY;
	public int targetX;
	public int targetY;
	public static int viewOriginX;
	public static int viewOriginY;
	private static int viewWidth;
	private static int viewHeight;
	public int cameraX;
	public int cameraY;

	/**
	 * Sizes round up to whole tiles plus one spare: 360 gives 11 columns (396 pixels) and 557
	 * gives 17 rows (612 pixels). The buffer is recreated only when that size changes.
	 */
	public static void initBuffer(int screenWidth, int screenHeight) {
		///< add at least 1 tile
		viewWidth = 360;
		viewHeight = 557;
		int width = ((viewWidth + TILE_SIZE - 1) / TILE_SIZE + 1) * TILE_SIZE;
		int height = ((viewHeight + TILE_SIZE - 1) / TILE_SIZE + 1) * TILE_SIZE;
		if ((buffer == null) || (width != bufferWidth)
				|| (height != bufferHeight)) {
			bufferWidth = width;
			bufferHeight = height;
			tileCols = (byte) (bufferWidth / TILE_SIZE);
			tileRows = (byte) (bufferHeight / TILE_SIZE);
			buffer = Image.createImage(bufferWidth, bufferHeight);
			graphics = buffer.getGraphics();
		}
		viewOriginX = 180;
		viewOriginY = 278;
	}

	public TileMap(LevelScreen gameScreen, int tileMapID, boolean update,
			boolean readLevel) {
		try {
			DataInputStream in = new DataInputStream(Main.openResource("/bd"));
			byte setCount = in.readByte();
			if (tileImages == null) {
				tileImages = new Image[setCount];
				loadedVersions = new byte[setCount];
			}
			// Each earlier map is prefixed by its length as an unsigned short, so skipping by that
			// length lands on the requested map.
			for (int mapID = 0; mapID < tileMapID; mapID++) {
				in.skipBytes(in.readUnsignedShort());
			}
			in.skipBytes(2);
			readMap(gameScreen, in, readLevel);
			in.close();
			if (!update) {
				return;
			}
			for (int tileSetID = 0; tileSetID < tileImages.length; tileSetID++) {
				if (tileImages[tileSetID] != null) {
					boolean unused = true;
					for (int slot = 0; slot < tileSetIds.length; slot++) {
						if (tileSetIds[slot] == tileSetID) {
							unused = false;
						}
					}
					if (unused) {
						tileImages[tileSetID] = null;
					}
				}
			}
			boolean anyMissing = false;
			for (int slot = 0; slot < tileSetIds.length; slot++) {
				byte setID = tileSetIds[slot];
				if ((tileImages[setID] == null)
						|| (loadedVersions[setID] != tileSetVersions[slot])) {
					anyMissing = true;
					break;
				}
			}
			// Reads "/bi" in set order, skipping images before each wanted set and loading every
			// set the map lists, so tileSetIds must be ascending.
			if (anyMissing) {
				DataInputStream imageIn = new DataInputStream(
					Main.openResource("/bi"));
				int slot = 0;
				int tileSetID = 0;
				do {
					byte setID = tileSetIds[slot];
					if (setID != tileSetID) {
						GameCanvas.skipImage(imageIn, 1, false);
					} else {
						tileImages[setID] =
							GameCanvas.loadImage(imageIn, tileSetVersions[slot], true);
						slot++;
						
					}
					tileSetID++;
				}while (slot < tileSetIds.length);
				imageIn.close();
			}
		} catch (Exception e) {
			return;
		}
	}

	private void readMap(LevelScreen gameScreen, DataInputStream in,
			boolean readLevel) {
		try {
			// The low two bits select packed extra tile ID bits: mode 1 uses shift 3 (eight cells
			// per byte) with mask 1, mode 3 uses shift 2 (four cells per byte) with mask 2.
			flagMode = (byte) (in.readByte() & 3);
			if (flagMode == 1) {
				shiftBits = 3;
				flagMask = 1;
			} else if (flagMode == 3) {
				shiftBits = 2;
				flagMask = 2;
			}
			byte setCount = in.readByte();
			tileSetIds = new byte[setCount];
			tileSetVersions = new byte[setCount];

			in.readFully(tileSetIds);
			in.readFully(tileSetVersions);

			short tileCount = in.readShort();
			tileCodes = new int[tileCount];
			for (int tileID = 0; tileID < tileCount; tileID++) {
				tileCodes[tileID] = in.readInt();
			}
			tileFlags = new byte[tileCount];
			in.readFully(tileFlags);

			mapCols = in.readShort();
			mapRows = in.readShort();
			int mapSize = mapCols * mapRows;
			tileData = new byte[mapSize];
			in.readFully(tileData);
			if (flagMode != 0) {
				// Rounds the packed length up, e.g. 100 cells at eight per byte need 13 bytes,
				// since 12 bytes cover only 96.
				int length = mapSize >> shiftBits;
				if (length << shiftBits < mapSize) {
					length++;
				}
				extraData = new byte[length];
				in.readFully(extraData);
			}
			pixelWidth = (short) (mapCols * TILE_SIZE);
			pixelHeight = (short) (mapRows * TILE_SIZE);
			if (readLevel) {
				try {
				int frameCount = in.readUnsignedByte(); 
				Frame.frames = new Frame[frameCount];
				 
				for(int i = 0; i < frameCount; i++) {
					
					boolean hasBytes = false; 
					
					// A set high bit is removed by subtracting 32768, which wraps the negative
					// short back to its low 15 bits, e.g. 0x8005 becomes 5. Only the height's high
					// bit means a byte block with an unsigned length prefix follows.
					short w = in.readShort();
					if ((w & 0x8000) != 0) {
						w -= 32768;  
					} 
					 
					short h = in.readShort();
					if ((h & 0x8000) != 0) {
						hasBytes = true;
						h -= 32768; 
					} 
					 
					if(hasBytes) {
						byte[] frame = new byte[in.readUnsignedByte()];
						in.readFully(frame);
						Frame.frames[i] = new Frame(w, h, frame);
					}  else {
						Frame.frames[i] = new Frame(w, h, null);
					}
				} 
				}catch(Exception e) {}
				in.readUnsignedByte();
				gameScreen.readLevel(in);
				
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Draws a block of map cells into the buffer from the ring offsets, wrapping at the buffer
	 * edges. A tile code packs base column (bits 0-7), set slot (8-11), drawRegion transform
	 * (12-13), overlay transform (14-15), overlay column (16-23, 0 for none), overlay slot (24-27)
	 * and clip type (28-31).
	 */
	private void drawTiles(int tileX, int tileY, int cols, int rows) {
		int x = offsetX;
		int y = offsetY;
		int startX = x;
		for (int row = tileY; row < tileY + rows; row++) {
			for (int col = tileX; col < tileX + cols; col++) {
				int mapIndex = row * mapCols + col;
				int tileID = tileData[mapIndex] & 255;
				// Extra bits raise the tile ID past 255, e.g. in mode 1 cell 13 reads bit 5 of
				// extraData[1] and adds 256 when it is set.
				if (flagMode != 0) {
					int index = mapIndex >> shiftBits;
					int offset = mapIndex - (index << shiftBits);
					tileID += ((extraData[index] & 255 & flagMask << offset) >> offset) << 8;
				}
				int code = tileCodes[tileID];
				int baseColumn = code & 0xFF;
				byte setID = tileSetIds[(code & 0xF00) >> 8];
				int overlayColumn = (code >> 16) & 0xFF;
				// Anchor 20 is top-left, and each image holds its tiles side by side in one strip,
				// so the column picks the source x.
				graphics.drawRegion(tileImages[setID], baseColumn * TILE_SIZE, 0,
						TILE_SIZE, TILE_SIZE, (code & 0x3000) >> 12, x, y, 20);
				if (overlayColumn > 0) {
					setID = tileSetIds[(code & 0xF000000) >> 24];
					// The shift is logical, so clip types 8 to 15 stay positive.
					int type = (code & 0xF0000000) >>> 28;
					// Types 1 to 4 keep the right, left, bottom or top half, and 5 to 8 the
					// top-right, bottom-right, bottom-left or top-left quarter; other types draw
					// the whole overlay.
					switch (type) {
					case 1:
						graphics.setClip(x + TILE_SIZE / 2, y, TILE_SIZE / 2,
								TILE_SIZE);
						break;
					case 2:
						graphics.setClip(x, y, TILE_SIZE / 2, TILE_SIZE);
						break;
					case 3:
						graphics.setClip(x, y + TILE_SIZE / 2, TILE_SIZE,
								TILE_SIZE / 2);
						break;
					case 4:
						graphics.setClip(x, y, TILE_SIZE, TILE_SIZE / 2);
						break;
					case 5:
						graphics.setClip(x + TILE_SIZE / 2, y, TILE_SIZE / 2,
								TILE_SIZE / 2);
						break;
					case 6:
						graphics.setClip(x + TILE_SIZE / 2, y + TILE_SIZE / 2,
								TILE_SIZE / 2, TILE_SIZE / 2);
						break;
					case 7:
						graphics.setClip(x, y + TILE_SIZE / 2, TILE_SIZE / 2,
								TILE_SIZE / 2);
						break;
					case 8:
						graphics.setClip(x, y, TILE_SIZE / 2, TILE_SIZE / 2);
					}
					graphics.drawRegion(tileImages[setID], overlayColumn * TILE_SIZE,
							0, TILE_SIZE, TILE_SIZE, (code & 0xC000) >> 14, x,
							y, 20);
					if (type > 0) {
						graphics.setClip(0, 0, bufferWidth, bufferHeight);
					}
				}
				x += TILE_SIZE;
				if (x >= bufferWidth) {
					x = 0;
				}
			}
			y += TILE_SIZE;
			if (y >= bufferHeight) {
				y = 0;
			}
			x = startX;
		}
	}

	public final void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
	}

	/**
	 * Keeps a centered view inside the map, e.g. with a 720-pixel map, x 100 becomes 180 and x 700
	 * becomes 540.
	 */
	public final int clampX(int x) {
		int xrel = x - viewOriginX;
		if (xrel < 0){
			xrel = 0;
		} else if (xrel + viewWidth > pixelWidth) {
			xrel = pixelWidth - viewWidth;
		}
		return xrel + viewOriginX;
	}

	public final int clampY(int y) {
		int yrel = y - viewOriginY;
		if (yrel < 0){
			yrel = 0;
		} else if (yrel + viewHeight > pixelHeight) {
			yrel = pixelHeight - viewHeight;
		}
		return yrel + viewOriginY;
	}

	/**
	 * The camera is the clamped top-left of the view. A one-tile difference moves the cursor:
	 * moving right draws the new last column at the old offset, which held the column just left
	 * behind, then advances the offset; moving left steps the offset back first and draws there.
	 */
	public final void updateCamera(boolean renderTiles) {
		cameraX = targetX - viewOriginX;
		cameraY = targetY - viewOriginY;
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
		if (cameraX + viewWidth > pixelWidth) {
			cameraX = pixelWidth - viewWidth;
		}
		if (cameraY + viewHeight > pixelHeight) {
			cameraY = pixelHeight - viewHeight;
		}
		if (renderTiles) {
			int dCol = tileCol - cameraX / TILE_SIZE;
			int dRow = tileRow - cameraY / TILE_SIZE;
			if ((dCol != 0) || (dRow != 0)) {
				if ((dCol == -1) && (tileCol + tileCols < mapCols)) {
					tileCol++;
					drawTiles(tileCol + tileCols - 1, tileRow, 1, tileRows);
					offsetX += TILE_SIZE;
					if (offsetX > bufferWidth - TILE_SIZE) {
						offsetX = 0;
					}
				} else if (dCol == 1) {
					tileCol--;
					offsetX -= TILE_SIZE;
					if (offsetX < 0) {
						offsetX += bufferWidth;
					}
					drawTiles(tileCol, tileRow, 1, tileRows);
				}
				if ((dRow == -1) && (tileRow + tileRows < mapRows)) {
					tileRow++;
					drawTiles(tileCol, tileRow + tileRows - 1, tileCols, 1);
					offsetY += TILE_SIZE;
					if (offsetY > bufferHeight - TILE_SIZE) {
						offsetY = 0;
					}
				} else if (dRow == 1) {
					tileRow--;
					offsetY -= TILE_SIZE;
					if (offsetY < 0) {
						offsetY += bufferHeight;
					}
					drawTiles(tileCol, tileRow, tileCols, 1);
				}
			}
		}
	}

	/**
	 * Since the buffer wraps at offsetX and offsetY, four copies put its pieces in order, e.g.
	 * with offsetX 108 and width 396, buffer x 108 lands at x and buffer x 0 at x + 288.
	 */
	public final void paint(Graphics g) {
		int x = -cameraX + tileCol * TILE_SIZE;
		int y = -cameraY + tileRow * TILE_SIZE;
		g.drawImage(buffer, x - offsetX, y - offsetY, 20);
		g.drawImage(buffer, x + (bufferWidth - offsetX), y - offsetY, 20);
		g.drawImage(buffer, x - offsetX, y + (bufferHeight - offsetY), 20);
		g.drawImage(buffer, x + (bufferWidth - offsetX), y
				+ (bufferHeight - offsetY), 20);
	}

	/**
	 * Redraws the whole buffer with the cursor taken from the target and clamped to the map, and
	 * the offsets at half the buffer rounded down to a tile (180 and 288 for 396 by 612).
	 */
	public final void centerCamera() {
		tileCol = (short) ((targetX - viewOriginX) / TILE_SIZE);
		tileRow = (short) ((targetY - viewOriginY) / TILE_SIZE);
		if (tileCol < 0) {
			tileCol = 0;
		}
		if (tileRow < 0) {
			tileRow = 0;
		}
		if (tileCol + tileCols > mapCols) {
			tileCol = (short) (mapCols - tileCols);
		}
		if (tileRow + tileRows > mapRows) {
			tileRow = (short) (mapRows - tileRows);
		}
		offsetX = (bufferWidth >> 1) / TILE_SIZE * TILE_SIZE;
		offsetY = (bufferHeight >> 1) / TILE_SIZE * TILE_SIZE;
		drawTiles(tileCol, tileRow, tileCols, tileRows);
	}

	/**
	 * Needs a TileMap to have been built first, since the array is created in the constructor.
	 */
	public static void clearTileImages() {
		for (int tileID = 0; tileID < tileImages.length; tileID++) {
			tileImages[tileID] = null;
		}
	}

	public final int getPixelWidth() {
		return pixelWidth;
	}

	public final int getPixelHeight() {
		return pixelHeight;
	}
}
