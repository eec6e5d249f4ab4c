import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Writes the maps that TileMap and LevelScreen.readLevel read: /bd (30 stages, 18 tutorial maps,
 * 3 backgrounds) and /bi (the backgrounds' tile sets, one PNG strip each). Stage and tutorial maps
 * carry no tiles of their own (only the background is drawn), their path graph and their level
 * records. Stages are written left to right in a small route language, one token a piece:
 * Gn ground, Xn:c gap filled by a switched block of colour c, Wc wall of colour c, Pn / Qn gap
 * with a moving platform shown / switched, B / b gap with a short bridge growing from the left /
 * right, K gap with a long bridge, D / E gate that is closed / open, T teleporter over a high wall,
 * J spring before a step up, V step down, H hole, C checkpoint, iN pick-up of type N.
 */
final class GenMaps {
	static final int T = Shapes.TILE;
	static final int ROWS = 16;

	static final String[] STAGES = {
		"0 G7 i20 G2 X2:2 G3 i20 G2 C G3 X2:3 G5",
		"0 G7 X2:3 G3 i20 G2 C G3 W3 G3 i20 G3",
		"0 G7 X3:2 G2 W2 G3 C G3 X2:3 G2 i20 G3",
		"0 G7 X2:2 G2 P2 G3 i20 C G2 P3 G4",
		"0 G7 Q2 G3 i20 C G3 Q3 G4",
		"0 G7 B G3 i20 G2 C G3 B G4",
		"0 G7 K G3 i20 C G3 E G3 X2:2 G4",
		"0 G7 X2:3 G2 D G3 C i20 G3 b G4",
		"2 G7 X2:0 G3 i20 G2 C G3 W0 G3 i12 G3",
		"3 G7 X2:0 G3 i20 C G3 X2:2 G3 i18 G3",
		"0 G7 X2:2 G2 T G3 C i20 G3 X2:3 G4",
		"0 G7 X2:3 G2 J G3 i20 C G3 V G2 X2:2 G4",
		"0 G7 i16 G2 H G3 X2:2 G3 C H G2 i20 G3",
		"0 G7 X2:2 G3 i21 G3 C X2:3 G4 i14 G3 i20 G2 i20 G3",
		"0 G7 X2:3 G3 i10 G3 C G2 P2 G3 i20 G3",
		"0 G7 X2:2 G3 i17 G3 C G3 X2:3 G3",
		"0 G7 X2:2 G3 i15 G3 C G3 i19 G3 B G4",
		"0 G7 X2:2 G3 C G3 G8 i13 G8 G3",
		"3 G7 X2:2 G2 Q2 G3 C G3 W2 G3 i20 G3",
		"2 G7 X2:3 G3 D G3 C G3 X2:0 G3 B G3",
		"0 G7 X2:2 G3 P2 G3 C G3 W3 G3 K G3 i20 G3",
		"0 G7 X3:3 G3 T G3 C G3 B G3 i20 G3 X2:2 G4",
		"3 G7 X2:0 G3 J G3 C G3 V G3 Q2 G3 i20 G3",
		"2 G7 X2:3 G2 i16 G2 H G3 C G3 W0 G3 X2:0 G3",
		"0 G7 X2:2 G3 D G3 b G3 C G3 X2:3 G3 i20 G4",
		"0 G7 X2:3 G3 P3 G3 C G3 T G3 E G2 i20 G3",
		"3 G7 X2:2 G3 W2 G3 C G3 Q3 G3 i20 G3 X2:0 G3",
		"0 G7 X2:2 G3 J G3 C B G3 V G3 X2:3 G3 i20 G3",
		"2 G7 X2:0 G3 D G3 C G3 X3:3 G3 W0 G3 i20 G3",
		"0 G7 X2:2 G3 T G3 C G3 B G3 C G3 X2:3 G3 W3 G3 i20 G4",
	};

	/** Record dir of each block colour (LevelScreen.readLevel maps dir 0..3 to colours 3, 0, 2, 1). */
	static final int[] DIR = { 1, 3, 2, 0 };

	static final int[][] SKIES = { { 0x1d2b53, 0x2f4f8f, 0x5f7fbf, 0x8fafdf }, { 0x2b1d33, 0x4f2f5f, 0x7f4f7f, 0xaf7f9f },
			{ 0x12331d, 0x1f5f3f, 0x3f8f5f, 0x7fbf8f } };

	/** The tutorial maps are placed for LevelScreen.scripts, read from the game's source file. */
	static void write(File out, File levelScreen) throws Exception {
		String source = new String(Files.readAllBytes(levelScreen.toPath()), "UTF-8");
		// Only the text from the scripts array declaration to its first "};" is searched. If the
		// declaration is missing, indexOf gives -1 and substring throws.
		source = source.substring(source.indexOf("scripts = new String[]"), source.indexOf("};", source.indexOf("scripts = new String[]")));
		List<String> scripts = new ArrayList<String>();
		// Every quoted string in that span becomes one script, in source order, so tutorial map k
		// is built from script k.
		Matcher quoted = Pattern.compile("\"([^\"]*)\"").matcher(source);
		while (quoted.find()) {
			scripts.add(quoted.group(1));
		}
		ByteArrayOutputStream bd = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bd);
		// The leading byte is the background count. Maps follow as stages, then tutorials, then
		// backgrounds, so the backgrounds are always the last SKIES.length maps.
		d.writeByte(SKIES.length);
		for (int i = 0; i < STAGES.length; i++) {
			writeMap(d, stage(STAGES[i]));
		}
		for (int i = 0; i < scripts.size(); i++) {
			writeMap(d, tutorial(scripts.get(i)));
		}
		for (int i = 0; i < SKIES.length; i++) {
			writeMap(d, background(i));
		}
		write(new File(out, "bd"), bd.toByteArray());
		ByteArrayOutputStream bi = new ByteArrayOutputStream();
		DataOutputStream b = new DataOutputStream(bi);
		for (int i = 0; i < SKIES.length; i++) {
			// Four 36-pixel tiles side by side, one per sky band, matching the tile ids 0..3 that
			// writeMap gives a background.
			BufferedImage img = new BufferedImage(4 * 36, 36, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			for (int t = 0; t < 4; t++) {
				g.setColor(new Color(SKIES[i][t]));
				g.fillRect(t * 36, 0, 36, 36);
				g.setColor(new Color(SKIES[i][t]).brighter());
				g.fillRect(t * 36 + 16, 16, 3, 3);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			// The PNG length goes out as a short, so each strip must stay under 65536 bytes.
			b.writeShort(png.size());
			b.write(png.toByteArray());
		}
		write(new File(out, "bi"), bi.toByteArray());
	}

	static void write(File f, byte[] data) throws Exception {
		FileOutputStream o = new FileOutputStream(f);
		o.write(data);
		o.close();
	}

	/** One map: length prefix, tiles, and for a stage or tutorial map its path graph and records. */
	static void writeMap(DataOutputStream out, Level lv) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(buf);
		d.writeByte(0);
		// This byte is 1 only for a background, which then carries its sky index and the four tile
		// ids. Stage and tutorial maps write a zero count instead.
		d.writeByte(lv.sky < 0 ? 0 : 1);
		if (lv.sky >= 0) {
			d.writeByte(lv.sky);
			d.writeByte(0);
			d.writeShort(4);
			for (int t = 0; t < 4; t++) {
				d.writeInt(t);
			}
			d.write(new byte[4]);
		} else {
			d.writeShort(0);
		}
		d.writeShort(lv.cols);
		d.writeShort(lv.rows);
		for (int r = 0; r < lv.rows; r++) {
			for (int c = 0; c < lv.cols; c++) {
				// Backgrounds split their rows into four bands of tile ids: with 20 rows, rows 0-4
				// get 0, 5-9 get 1, 10-14 get 2 and 15-19 get 3. Other maps are all tile 0.
				d.writeByte(lv.sky < 0 ? 0 : Math.min(3, r * 4 / lv.rows));
			}
		}
		if (lv.sky < 0) {
			// The node count is a byte, so a map holds at most 255 nodes.
			d.writeByte(lv.nodes.size());
			for (int[] n : lv.nodes) {
				d.writeShort(n[0]);
				// Bit 15 of y flags that a link list follows, so y must stay below 0x8000. A node
				// with only x and y has no links.
				d.writeShort(n.length > 2 ? n[1] | 0x8000 : n[1]);
				if (n.length > 2) {
					d.writeByte(n.length - 2);
					for (int k = 2; k < n.length; k++) {
						d.writeByte(n[k]);
					}
				}
			}
			d.writeByte(0);
			d.writeByte(lv.records.size());
			for (int[] r : lv.records) {
				d.writeByte(r[0]);
				d.writeByte(r[1]);
				d.writeShort(r[2]);
				d.writeShort(r[3]);
				d.writeByte(r[4]);
				d.writeByte(r[5]);
			}
		}
		// Each map is prefixed with its byte length as a short.
		out.writeShort(buf.size());
		out.write(buf.toByteArray());
	}

	static final class Level {
		int sky = -1;
		int cols;
		int rows = ROWS;
		int ground;
		int floorRow = 13;
		int x;
		List<int[]> records = new ArrayList<int[]>();
		/** Path nodes first (start, checkpoints, goal), then the other nodes: x, y, links... */
		List<int[]> nodes = new ArrayList<int[]>();
		List<int[]> path = new ArrayList<int[]>();

		int floor() {
			return this.floorRow * T;
		}

		void record(int type, int dir, int x, int y, int flags, int param) {
			this.records.add(new int[] { type, dir, x, y, flags, param });
		}

		void block(int colour, boolean switched, int x, int y, int w, int h) {
			record(switched ? 3 : 2, DIR[colour], x, y, 0, Shapes.index(w, h));
		}

		void ground(int n) {
			// Ground goes down in blocks at most 8 tiles wide: G20 gives blocks of 8, 8 and 4.
			// Blocks reach from the floor row to the last row, which is 2 tiles with floorRow 13.
			for (int i = 0; i < n; i += 8) {
				block(this.ground, false, this.x + i * T, floor(), Math.min(8, n - i), ROWS - 1 - this.floorRow);
			}
			this.x += n * T;
		}

		void object(int type, int frame) {
			record(type, 0, this.x + T / 2, floor(), 0, frame);
			// A checkpoint (type 11) also becomes a path node, between the start and the goal.
			if (type == 11) {
				this.path.add(new int[] { this.x + T / 2, floor() });
			}
		}

		/** A moving platform of w tiles at (x, y) going 12 units either way along x. */
		void platform(boolean switched, int x, int y, int w) {
			record(switched ? 3 : 2, 3, x, y, 0, Shapes.index(w, 1));
			// The platform node links to the two nodes added next, its ends 12 units either side.
			// Links are local indices here; link() shifts them past the path nodes.
			this.nodes.add(new int[] { x, y, this.nodes.size() + 1, this.nodes.size() + 2 });
			this.nodes.add(new int[] { x - 12, y });
			this.nodes.add(new int[] { x + 12, y });
		}

		void bridge(int type, int x, int y, int flags) {
			record(type, 0, x, y, flags, 0);
		}
	}

	/** Lays out a route: the first token is the ground colour. */
	static Level stage(String route) {
		String[] tokens = route.split(" ");
		Level lv = new Level();
		lv.ground = Integer.parseInt(tokens[0]);
		// The start is 1.5 tiles in, with a path node and a type 0 record at the same spot.
		lv.path.add(new int[] { T + T / 2, lv.floor() });
		lv.record(0, 0, T + T / 2, lv.floor(), 0, 0);
		for (int i = 1; i < tokens.length; i++) {
			String t = tokens[i];
			char c = t.charAt(0);
			// This reads the number after the letter, up to any ':'. X2:3 gives 2 and i20 gives
			// 20; a token with no digit after its letter gives 0.
			int n = t.length() > 1 && Character.isDigit(t.charAt(1)) ? Integer.parseInt(t.substring(1).split(":")[0]) : 0;
			int top = lv.floor();
			if (c == 'G') {
				lv.ground(n);
			} else if (c == 'X') {
				// The gap is filled by a switched block n tiles wide, from the floor to the last
				// row. Its colour is the token's last digit.
				lv.block(t.charAt(t.length() - 1) - '0', true, lv.x, top, n, ROWS - 1 - lv.floorRow);
				lv.x += n * T;
			} else if (c == 'W') {
				// A wall two tiles high stands on one tile of ground.
				lv.block(t.charAt(1) - '0', false, lv.x, top - 2 * T, 1, 2);
				lv.ground(1);
			} else if (c == 'P' || c == 'Q') {
				// The platform is one tile wider than the n-tile gap it covers.
				lv.platform(c == 'Q', lv.x, top, n + 1);
				lv.x += n * T;
			} else if (c == 'B' || c == 'K') {
				lv.bridge(c == 'B' ? 6 : 4, lv.x, top + T, 0);
				lv.x += 3 * T;
			} else if (c == 'b') {
				// The bridge is anchored at the gap's far side with flags 4, so it grows from the
				// right.
				lv.bridge(6, lv.x + 3 * T, top + T, 4);
				lv.x += 3 * T;
			} else if (c == 'D' || c == 'E') {
				// The gate sits 3 tiles above the floor, over one tile of ground.
				lv.bridge(c == 'D' ? 5 : 7, lv.x, top - 3 * T, 0);
				lv.ground(1);
			} else if (c == 'T') {
				// The teleporter pair spans 6 tiles of ground: entrance on tile 0, exit on tile 4,
				// and a 4-tile wall on tile 2 between them. The entrance node links only to the
				// exit node.
				lv.record(8, 0, lv.x + T / 2, top, 0, 2);
				lv.nodes.add(new int[] { lv.x + T / 2, top, lv.nodes.size() + 1 });
				lv.nodes.add(new int[] { lv.x + 4 * T + T / 2, top });
				lv.record(8, 0, lv.x + 4 * T + T / 2, top, 0, 1);
				lv.ground(2);
				lv.block(lv.ground, false, lv.x, top - 4 * T, 1, 4);
				lv.ground(3);
			} else if (c == 'J') {
				// The spring stands on one ground tile, and the floor then rises 2 rows for
				// everything after it. V lowers the floor 2 rows again and uses no width.
				lv.object(9, 0);
				lv.ground(1);
				lv.floorRow -= 2;
			} else if (c == 'V') {
				lv.floorRow += 2;
			} else if (c == 'H') {
				// A one-tile hole, where no block is laid.
				lv.x += T;
			} else if (c == 'C') {
				lv.object(11, 2);
			} else if (c == 'i') {
				lv.object(n, 0);
			}
		}
		// Step back two tiles so the goal stands on the second-last tile of ground; cols adds the
		// two tiles back. After 30 tiles of route, the goal is at 28.5 tiles and cols is 30.
		lv.x -= 2 * T;
		lv.object(1, 0);
		lv.path.add(new int[] { lv.x + T / 2, lv.floor() });
		lv.cols = lv.x / T + 2;
		link(lv);
		return lv;
	}

	/**
	 * A flat walk to the goal that lasts past the demo script's waits, with a block of each
	 * colour the script presses where its tap marker points (or above the route).
	 */
	static Level tutorial(String script) {
		Level lv = new Level();
		int ticks = 0;
		int tapX = -1;
		int tapY = -1;
		String[] parts = script.split("-");
		// There is one slot per colour, C1..C5, and each colour is placed only once, at its first
		// press.
		boolean[] placed = new boolean[5];
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i];
			if (p.length() == 0) {
				continue;
			}
			if (p.charAt(0) == 'F') {
				ticks += Integer.parseInt(p.substring(1));
			} else if (p.charAt(0) == 'U' || p.charAt(0) == 'D') {
				// A U or D part reads as letter, x, comma, y. The position applies to the next C
				// part.
				tapX = Integer.parseInt(p.substring(1).split(",")[0]);
				tapY = Integer.parseInt(p.split(",")[1]);
			} else if (p.charAt(0) == 'C') {
				int colour = p.charAt(1) - '1';
				if (!placed[colour]) {
					placed[colour] = true;
					// A tap position is rounded down to the tile grid. Without one, colour k goes
					// 4 + 3k tiles along and 7 tiles down, so the default spots are 3 tiles apart.
					int bx = tapX >= 0 ? tapX / T * T : T * (4 + 3 * colour);
					int by = tapX >= 0 ? tapY / T * T : 7 * T;
					if (colour == 1) {
						lv.platform(false, bx, by, 2);
					} else if (colour == 4) {
						lv.bridge(4, bx, by + T, 0);
					} else {
						lv.block(colour, false, bx, by, 1, 1);
					}
				}
				// A tap position is used by at most one C part.
				tapX = -1;
			}
		}
		// The ground takes a colour that the script does not press.
		lv.ground = placed[0] ? (placed[2] ? 3 : 2) : 0;
		// The walk is long enough for ticks * 2 units plus 3 tiles, and never under 10 tiles:
		// ticks 0 gives (0 + 3T) / T + 3 = 6, which is raised to 10.
		int length = Math.max(10, (ticks * 2 + 3 * T) / T + 3);
		lv.path.add(new int[] { T + T / 2, lv.floor() });
		lv.record(0, 0, T + T / 2, lv.floor(), 0, 0);
		lv.ground(length);
		lv.x -= 2 * T;
		lv.object(1, 0);
		lv.path.add(new int[] { lv.x + T / 2, lv.floor() });
		// The map is at least 16 columns wide, even when the walk is shorter.
		lv.cols = Math.max(length, 16);
		link(lv);
		return lv;
	}

	/** Puts the path nodes first, each linked to its neighbours, and moves the other links on. */
	static void link(Level lv) {
		int n = lv.path.size();
		List<int[]> nodes = new ArrayList<int[]>();
		for (int i = 0; i < n; i++) {
			int[] p = lv.path.get(i);
			// Path nodes form a chain: the first links to 1, the last to n - 2, and each other
			// node to both neighbours. n is at least 2, since the start and the goal are always
			// added.
			nodes.add(i == 0 ? new int[] { p[0], p[1], 1 } : i == n - 1 ? new int[] { p[0], p[1], n - 2 }
					: new int[] { p[0], p[1], i - 1, i + 1 });
		}
		for (int[] node : lv.nodes) {
			for (int k = 2; k < node.length; k++) {
				// The other nodes move down n places, so their links shift by n.
				node[k] += n;
			}
			nodes.add(node);
		}
		lv.nodes = nodes;
	}

	/**
	 * A background has a sky and 20 by 20 tiles, but no nodes or records.
	 */
	static Level background(int sky) {
		Level lv = new Level();
		lv.sky = sky;
		lv.cols = 20;
		lv.rows = 20;
		return lv;
	}
}
