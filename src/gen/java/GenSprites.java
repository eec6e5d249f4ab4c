/*
 * Builds placeholder sprite art in two pipelines. entries() describes 23 raster sprites as frames
 * plus animation rows. writeRaster lays each sprite's frames onto one PNG and writes /si with the
 * images and /sd with a shared region table and per-sprite frame and row records. writeVector
 * builds seven vector sprites whose commands refer to colours through the static palette list. It
 * then writes /vd with the palette followed by each sprite, and /vi with each sprite's byte offset
 * in /vd. Because the palette fills while the sprites are built, it must be written only after all
 * of them exist.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the sprite data: /sd and /si, the 23 raster sprites read by Effects (one PNG per
 * sprite, its frames side by side), and /vi and /vd, the 7 vector sprites read by VectorSprite.
 * Placeholder art: flat colours and simple shapes.
 */
final class GenSprites {
	// frame shapes
	private static final int BLANK = 0, RECT = 1, OVAL = 2, RING = 3, DIAMOND = 4, FIGURE = 5, ARROW = 6;

	/**
	 * The hud uses all five colours in order; the vector sprites use entries 1 to 4.
	 */
	private static final int[] KART = { 0x19b602, 0x0da6fd, 0x990000, 0xfe9719, 0xbc02da };

	/** One raster sprite: frames {w, h, tx, ty, hitX, hitY, hitW, hitH, shape, colour, inset, mark}, rows {repeat, end, ticks, tile...}. */
	private static final class Entry {
		/**
		 * A frame's position in this list is the number that rows refer to.
		 */
		final List<int[]> frames = new ArrayList<int[]>();
		final List<int[]> rows = new ArrayList<int[]>();

		/**
		 * Returns the new frame's index so it can go straight into row, as the hud, icon and
		 * cursor sprites do.
		 */
		int frame(int w, int h, int tx, int ty, int[] hit, int shape, int colour, int inset, int mark) {
			frames.add(new int[] { w, h, tx, ty, hit[0], hit[1], hit[2], hit[3], shape, colour, inset, mark });
			return frames.size() - 1;
		}

		/**
		 * r[1], the end byte, is never set and stays 0. The ticks are written later as ticks - 1
		 * after each tile. For example, row(0, 4, 1, 2) becomes {0, 0, 4, 1, 2}.
		 */
		void row(int repeat, int ticks, int... tiles) {
			int[] r = new int[3 + tiles.length];
			r[0] = repeat;
			r[2] = ticks;
			System.arraycopy(tiles, 0, r, 3, tiles.length);
			rows.add(r);
		}
	}

	static void write(File out) throws Exception {
		writeRaster(out, entries());
		writeVector(out);
	}

	// ---- raster sprites ----

	private static Entry[] entries() {
		// Each slot index doubles as the sprite's PNG id in /sd. Every slot is filled below, 3
		// with a blank frame.
		Entry[] e = new Entry[23];
		// The anchor sits at the bottom centre: the box spans x -8..8 and y -16..0.
		int[] objHit = { -8, -16, 16, 16 };
		int[] iconHit = { 0, 0, 48, 48 };
		// Indexed by sprite id. Entries 0 and 2..7 are never read because those sprites are built
		// separately.
		int[] objColour = { 0, 0xf0c000, 0, 0, 0, 0, 0, 0, 0x8000ff, 0x806040, 0x00c0c0, 0x40c040, 0xff8000,
				0x0080ff, 0xff00a0, 0xa0e000, 0x6060ff, 0xe0a080, 0x00a060, 0xb05000, 0xff4080, 0x4080a0 };
		int[] objShape = { 0, RECT, 0, 0, 0, 0, 0, 0, RING, RECT, OVAL, DIAMOND, OVAL, RECT, DIAMOND, OVAL, RECT,
				DIAMOND, OVAL, RECT, DIAMOND, OVAL };

		// 0 hero: 15 frames, 12 rows
		Entry hero = e[0] = new Entry();
		int[] heroHit = { -8, -24, 16, 24 };
		for (int i = 0; i < 15; i++) {
			// Frames 9..12 get insets 2, 4, 6 and 8, so they shrink; frame 10, for instance, is
			// drawn 16x28. mark i gives each frame its own bar.
			hero.frame(24, 36, -12, -36, heroHit, RECT, 0xe04040, i >= 9 && i <= 12 ? (i - 8) * 2 : 0, i);
		}
		hero.row(0, 4, 0);
		hero.row(0, 4, 1, 2);
		hero.row(0, 4, 3);
		hero.row(0, 4, 4);
		hero.row(0, 4, 5);
		hero.row(0, 4, 6);
		hero.row(0, 2, 7, 8);
		// Row 7 runs the four shrinking frames at 2 ticks each.
		hero.row(0, 2, 9, 10, 11, 12);
		hero.row(0, 4, 0);
		hero.row(0, 4, 0);
		hero.row(0, 4, 0);
		hero.row(0, 5, 13, 14);

		// 1 goal and 8..21 level objects
		for (int t = 1; t <= 21; t++) {
			if (t >= 2 && t <= 7) {
				continue;
			}
			Entry o = e[t] = new Entry();
			int c = objColour[t];
			int s = objShape[t];
			if (t == 8) {
				// The insets 10, 8, 6, 4, 2 make five growing frames, which row 0 plays twice.
				for (int k = 0; k < 5; k++) {
					o.frame(24, 24, -12, -24, objHit, s, c, 10 - k * 2, 0);
				}
				int exit = o.frame(24, 24, -12, -24, objHit, s, c, 0, 1);
				int entrance = o.frame(24, 24, -12, -24, objHit, s, c, 0, 2);
				o.row(1, 2, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4);
				o.row(0, 4, exit);
				o.row(0, 4, entrance);
			} else if (t == 9) {
				o.frame(24, 24, -12, -24, objHit, s, c, 0, 0);
				o.frame(24, 24, -12, -24, objHit, s, c, 0, 1);
				// This frame is 54 px tall, with a 36-px hit box standing on the anchor.
				o.frame(24, 54, -12, -54, new int[] { -8, -36, 16, 36 }, s, c, 0, 2);
				o.row(0, 4, 0);
				o.row(0, 4, 1);
				o.row(0, 4, 2);
			} else if (t == 11) {
				for (int k = 0; k < 4; k++) {
					o.frame(24, 24, -12, -24, objHit, s, c, k == 3 ? 6 : 0, k);
				}
				o.row(0, 4, 0);
				o.row(0, 6, 1, 2);
				o.row(0, 4, 3);
			} else {
				o.frame(24, 24, -12, -24, objHit, s, c, 0, 0);
				o.row(0, 4, 0);
				// Sprites 15 and 20 add a 48x48 frame anchored top-left. Sprite 20 also adds a
				// grey copy of it, and each extra frame gets its own row.
				if (t == 15 || t == 20) {
					o.frame(48, 48, 0, 0, iconHit, s, c, 0, 0);
					o.row(0, 4, 1);
				}
				if (t == 20) {
					o.frame(48, 48, 0, 0, iconHit, s, 0x808080, 0, 0);
					o.row(0, 4, 2);
				}
			}
		}

		// 2 hudPanel: row = button * 3 + state
		Entry hud = e[2] = new Entry();
		for (int b = 0; b < 5; b++) {
			int[] colours = { KART[b], darker(KART[b]), 0x808080 };
			for (int s = 0; s < 3; s++) {
				// Row b * 3 + s holds one 72x41 frame anchored at its bottom-left, in the button's
				// colour, its darker shade or grey.
				hud.row(0, 1, hud.frame(72, 41, 0, -41, new int[] { 0, -41, 72, 41 }, RECT, colours[s], 2, 0));
			}
		}

		// 3 unused
		e[3] = new Entry();
		// A 1x1 blank frame gives this sprite the single frame and row that /sd expects.
		e[3].row(0, 1, e[3].frame(1, 1, 0, 0, new int[4], BLANK, 0, 0, 0));

		// 4 small icon: ring (tap up), disc (tap down)
		Entry icon = e[4] = new Entry();
		int[] iconHit24 = { -12, -12, 24, 24 };
		icon.row(0, 1, icon.frame(24, 24, -12, -12, iconHit24, RING, 0xffffff, 0, 0));
		icon.row(0, 1, icon.frame(24, 24, -12, -12, iconHit24, OVAL, 0xffffff, 0, 0));

		// 5, 6, 7 story characters
		int[] people = { 0xc08040, 0x40a0c0, 0xa040c0 };
		for (int i = 0; i < 3; i++) {
			e[5 + i] = new Entry();
			e[5 + i].row(0, 1, e[5 + i].frame(120, 160, 0, 0, new int[] { 0, 0, 120, 160 }, FIGURE, people[i], 0, 0));
		}

		// 22 cursor arrows, one row per direction
		Entry cursor = e[22] = new Entry();
		for (int d = 0; d < 8; d++) {
			// Shape ARROW + d selects entry d of the direction table in draw.
			cursor.row(0, 1, cursor.frame(30, 30, -15, -15, new int[] { -15, -15, 30, 30 }, ARROW + d, 0xffff00, 0, 0));
		}
		return e;
	}

	private static void writeRaster(File out, Entry[] entries) throws Exception {
		int n = entries.length;
		ByteArrayOutputStream si = new ByteArrayOutputStream();
		DataOutputStream siOut = new DataOutputStream(si);
		ByteArrayOutputStream regions = new ByteArrayOutputStream();
		DataOutputStream regionOut = new DataOutputStream(regions);
		int regionCount = 0;
		// firstRegion[i] is the global index of sprite i's first region, because the /sd frame
		// records address regions across all sprites.
		int[] firstRegion = new int[n];
		for (int i = 0; i < n; i++) {
			List<int[]> frames = entries[i].frames;
			int[][] place = layout(frames);
			int w = 1, h = 1;
			for (int f = 0; f < frames.size(); f++) {
				w = Math.max(w, place[f][0] + frames.get(f)[0]);
				h = Math.max(h, place[f][1] + frames.get(f)[1]);
			}
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			firstRegion[i] = regionCount;
			regionOut.writeByte(frames.size());
			for (int f = 0; f < frames.size(); f++) {
				int[] fr = frames.get(f);
				draw(g, place[f][0], place[f][1], fr);
				// x, y, w and h must each fit in a byte. For example, hero frame 10 wraps to (0,
				// 36) and packs as 0, 36, 24, 36, giving the hero a 240x72 image.
				regionOut.writeInt(place[f][0] << 24 | place[f][1] << 16 | fr[0] << 8 | fr[1]);
				regionCount++;
			}
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			// a single image: leading byte 0, then its length and bytes
			siOut.writeByte(0);
			siOut.writeShort(png.size());
			png.writeTo(siOut);
		}

		ByteArrayOutputStream shared = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(shared);
		// The shared block holds the sprite count, a 1 per sprite, the group count, a 1 per group,
		// then the region count and every region in sprite order.
		s.writeByte(n);
		for (int i = 0; i < n; i++) {
			s.writeByte(1); // one use slot
		}
		s.writeByte(n); // one group per sprite, each of one image
		for (int i = 0; i < n; i++) {
			s.writeByte(1);
		}
		s.writeShort(regionCount);
		regions.writeTo(s);

		ByteArrayOutputStream sd = new ByteArrayOutputStream();
		DataOutputStream sdOut = new DataOutputStream(sd);
		// The shared block is length-prefixed, like each sprite entry below.
		sdOut.writeShort(shared.size());
		shared.writeTo(sdOut);
		for (int i = 0; i < n; i++) {
			ByteArrayOutputStream entry = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(entry);
			// header: flags 4 (hit boxes), one image id
			d.writeByte(4);
			d.writeByte(1);
			// Sprite i uses image i, the i-th PNG in /si.
			d.writeByte(i);
			List<int[]> frames = entries[i].frames;
			d.writeByte(frames.size());
			for (int f = 0; f < frames.size(); f++) {
				int[] fr = frames.get(f);
				d.writeByte(1);
				d.writeShort(firstRegion[i] + f);
				// writeByte keeps the low 8 bits, so an anchor of -36 is stored as 0xDC.
				d.writeByte(fr[2]);
				d.writeByte(fr[3]);
				d.writeByte(1 | 2 | 4);
				for (int k = 4; k < 8; k++) {
					d.writeByte(fr[k]);
				}
			}
			List<int[]> rows = entries[i].rows;
			d.writeByte(rows.size());
			for (int[] r : rows) {
				// Each row stores its tile count, repeat and end, then a frame index and ticks - 1
				// per tile. For example, hero row (0, 2, 7, 8) becomes 2, 0, 0, 7, 1, 8, 1.
				d.writeByte(r.length - 3);
				d.writeByte(r[0]);
				d.writeByte(r[1]);
				for (int k = 3; k < r.length; k++) {
					d.writeByte(r[k]);
					d.writeByte(r[2] - 1);
				}
			}
			sdOut.writeShort(entry.size());
			entry.writeTo(sdOut);
		}
		save(new File(out, "sd"), sd);
		save(new File(out, "si"), si);
	}

	/** Frames left to right, starting a new line when one would pass x 256 (regions hold bytes). */
	private static int[][] layout(List<int[]> frames) {
		int[][] place = new int[frames.size()][];
		int x = 0, y = 0, lineH = 0;
		for (int f = 0; f < frames.size(); f++) {
			int[] fr = frames.get(f);
			// The line wraps only when this frame would pass x 256. A frame wider than that still
			// goes at x 0 on a line of its own.
			if (x + fr[0] > 256) {
				x = 0;
				y += lineH;
				lineH = 0;
			}
			place[f] = new int[] { x, y };
			x += fr[0];
			lineH = Math.max(lineH, fr[1]);
		}
		return place;
	}

	private static void draw(Graphics2D g, int x, int y, int[] fr) {
		// The inset shrinks the rectangle, oval, ring and mark bar, while the diamond, figure and
		// arrow use the full frame.
		int w = fr[0], h = fr[1], shape = fr[8], inset = fr[10], mark = fr[11];
		g.setColor(new Color(fr[9]));
		int ix = x + inset, iy = y + inset, iw = w - 2 * inset, ih = h - 2 * inset;
		if (shape == BLANK) {
			return;
		} else if (shape == RECT) {
			g.fillRect(ix, iy, iw, ih);
		} else if (shape == OVAL) {
			g.fillOval(ix, iy, iw, ih);
		} else if (shape == RING) {
			g.fillOval(ix, iy, iw, ih);
			// Clear punches a transparent hole 4 px inside the ring in the ARGB image. SrcOver
			// must be restored afterwards, or the mark bar would erase pixels too.
			g.setComposite(java.awt.AlphaComposite.Clear);
			g.fillOval(ix + 4, iy + 4, iw - 8, ih - 8);
			g.setComposite(java.awt.AlphaComposite.SrcOver);
		} else if (shape == DIAMOND) {
			g.fillPolygon(new int[] { x + w / 2, x + w - 2, x + w / 2, x + 2 }, new int[] { y + 2, y + h / 2, y + h - 2, y + h / 2 }, 4);
		} else if (shape == FIGURE) {
			// The head is an oval over the top third, and the body is a rectangle three quarters
			// wide over the lower two thirds.
			g.fillOval(x + w / 4, y, w / 2, h / 3);
			g.fillRect(x + w / 8, y + h / 3, w * 3 / 4, h * 2 / 3);
		} else {
			int[][] dirs = { { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 }, { 1, -1 }, { -1, -1 }, { -1, 1 }, { 1, 1 } };
			double dx = dirs[shape - ARROW][0], dy = dirs[shape - ARROW][1];
			double len = Math.sqrt(dx * dx + dy * dy);
			dx /= len;
			dy /= len;
			double cx = x + w / 2.0, cy = y + h / 2.0;
			// The tip lies 13 px ahead of the centre and the base corners 10 px behind, 7 px to
			// either side. For direction 4 in a 30-px frame, the tip lands at about (24, 6) from
			// the frame corner.
			int[] px = { (int) Math.round(cx + dx * 13), (int) Math.round(cx - dx * 10 - dy * 7), (int) Math.round(cx - dx * 10 + dy * 7) };
			int[] py = { (int) Math.round(cy + dy * 13), (int) Math.round(cy - dy * 10 + dx * 7), (int) Math.round(cy - dy * 10 - dx * 7) };
			g.fillPolygon(px, py, 3);
		}
		if (mark > 0) {
			// a darker bar whose height tells frames of one sprite apart
			g.setColor(new Color(darker(fr[9])));
			// The offset stays below ih - 3 so the 3-px bar fits. For example, mark 7 with ih 36
			// gives 35 % 33 = 2.
			g.fillRect(ix, iy + (mark * 5) % Math.max(1, ih - 3), iw, 3);
		}
	}

	private static int darker(int rgb) {
		// Each channel drops to 60% with integer division, so 0x19b602 becomes 0x0f6d01.
		return ((rgb >> 16 & 255) * 6 / 10) << 16 | ((rgb >> 8 & 255) * 6 / 10) << 8 | (rgb & 255) * 6 / 10;
	}

	// ---- vector sprites ----

	private static final List<Integer> palette = new ArrayList<Integer>();

	/**
	 * Adds rgb the first time it is seen and returns its palette index, the number the commands
	 * store.
	 */
	private static int colour(int rgb) {
		if (!palette.contains(rgb)) {
			palette.add(rgb);
		}
		return palette.indexOf(rgb);
	}

	/** A vector sprite: its frames' command groups, the layers' frame lists, pixel tables, frame records and draw commands. */
	private static final class VSprite {
		/**
		 * Each group is one frame's commands. tables, when not empty, must match groups one to
		 * one, because writeSprite flags every frame alike.
		 */
		final List<short[]> groups = new ArrayList<short[]>();
		final List<int[]> layers = new ArrayList<int[]>();
		final List<int[]> tables = new ArrayList<int[]>();
		final List<short[]> records = new ArrayList<short[]>();
		short[] drawCommands = new short[0];
	}

	private static void writeVector(File out) throws Exception {
		// Clearing the palette makes the indexes restart at 0 on every call, so ghost is 0 and
		// hatch is 1.
		palette.clear();
		VSprite[] v = new VSprite[7];

		// 0 ghost: outline and hatch lines; drawn in its own colours (the solid green look) the
		// hatch is light, drawn with Kart's override colour all of it takes that colour
		v[0] = new VSprite();
		int ghost = colour(0x19b602), hatch = colour(0xd8f8d0);
		for (int i = 0; i < Shapes.COUNT; i++) {
			int[] b = box(i);
			List<Integer> c = group();
			outline(c, b, ghost);
			for (int k = b[0] + b[1] + 12; k < b[2] + b[3]; k += 12) {
				// The hatch lines x + y = k run every 12 px, clipped to the box. In a box 0, 0,
				// 36, 36, k = 12 gives a line from (0, 12) to (12, 0).
				int xa = Math.max(b[0], k - b[3]), xb = Math.min(b[2], k - b[1]);
				cmd(c, 1, hatch, xa, k - xa, xb, k - xb);
			}
			v[0].groups.add(toShorts(c));
		}
		v[0].layers.add(range(0, Shapes.COUNT));

		// 1, 2, 3 solid: filled in the kart colour with a darker border
		for (int s = 1; s <= 3; s++) {
			v[s] = new VSprite();
			int fill = colour(KART[s]), border = colour(darker(KART[s]));
			for (int i = 0; i < Shapes.COUNT; i++) {
				List<Integer> c = group();
				fillShape(c, i, fill);
				outline(c, box(i), border);
				v[s].groups.add(toShorts(c));
			}
			v[s].layers.add(range(0, Shapes.COUNT));
		}

		// 4 bridge: layer 0 grows along x, layer 1 along y; tables give the lengths
		v[4] = new VSprite();
		int bridge = colour(KART[4]);
		// Bridge frames 0..18 grow along x, and the table keeps the length in the high 16 bits.
		// Frame 7, for example, is (3 * 24 + 4) * 3 / 2 = 114 px.
		for (int j = 0; j < 19; j++) {
			int len = bridgeLength(j);
			v[4].groups.add(toShorts(cmd(group(), 3, bridge, 0, -36, len, 36)));
			v[4].tables.add(new int[] { len << 16 });
		}
		// Frames 19..31 grow along y, with the length in the low 16 bits; layer 1 lists them.
		for (int k = 0; k < 13; k++) {
			int len = bridgeLength(k);
			v[4].groups.add(toShorts(cmd(group(), 3, bridge, 0, -len, 36, len)));
			v[4].tables.add(new int[] { len & 0xFFFF });
		}
		v[4].layers.add(range(0, 19));
		v[4].layers.add(range(19, 13));

		// 5 geometry: no drawing, the shapes' corner points in level units
		v[5] = new VSprite();
		for (int i = 0; i < Shapes.COUNT; i++) {
			int[] p = Shapes.points(i);
			int[] t = new int[p.length / 2];
			for (int k = 0; k < t.length; k++) {
				// Each point packs x in the high half and y, masked to 16 bits, in the low half.
				// The points stay in level units, and the group {0} holds no commands.
				t[k] = p[2 * k] << 16 | (p[2 * k + 1] & 0xFFFF);
			}
			v[5].groups.add(new short[] { 0 });
			v[5].tables.add(t);
		}
		v[5].layers.add(range(0, Shapes.COUNT));

		// 6 frozen: light cyan fill and a crystal group drawn through a scaled frame record
		v[6] = new VSprite();
		int ice = colour(0xb0f0ff), crystal = colour(0x2e86c1);
		List<Integer> crystals = group();
		cmd(crystals, 5, crystal, -10, 6, -6, -6, -2, 6);
		cmd(crystals, 5, crystal, -3, 6, 0, -10, 3, 6);
		cmd(crystals, 5, crystal, 2, 6, 6, -6, 10, 6);
		v[6].drawCommands = toShorts(crystals);
		for (int i = 0; i < Shapes.COUNT; i++) {
			int[] b = box(i);
			// The shortest side decides the scale: a 54-px side gives 1024 * (1 + 1) = 2048. The
			// record then holds two zero bytes, both scales and the box centre.
			int scale = 1024 * (1 + Math.min(b[2] - b[0], b[3] - b[1]) / 36);
			v[6].records.add(new short[] { 0, 0, (short) scale, (short) scale, (short) ((b[0] + b[2]) / 2), (short) ((b[1] + b[3]) / 2) });
			List<Integer> c = group();
			fillShape(c, i, ice);
			// command 12: group 0 of drawCommands at (0, 0) with frame record i
			cmd(c, 12, 0, 0, 0, 0, i);
			v[6].groups.add(toShorts(c));
		}
		v[6].layers.add(range(0, Shapes.COUNT));

		ByteArrayOutputStream vd = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(vd);
		// The palette goes first, yet it is already complete because every sprite has been built
		// above.
		d.writeShort(palette.size());
		for (int c : palette) {
			d.writeInt(c);
		}
		d.writeShort(0); // no masks
		d.writeInt(0);
		d.writeByte(v.length);
		for (int i = 0; i < v.length; i++) {
			d.writeByte(0); // no dependencies
		}
		ByteArrayOutputStream vi = new ByteArrayOutputStream();
		DataOutputStream vo = new DataOutputStream(vi);
		for (VSprite s : v) {
			// d.size() counts every byte written so far, header included, so /vi holds each
			// sprite's offset from the start of /vd.
			vo.writeInt(d.size());
			writeSprite(d, s);
		}
		save(new File(out, "vd"), vd);
		save(new File(out, "vi"), vi);
	}

	private static void writeSprite(DataOutputStream d, VSprite s) throws Exception {
		d.writeInt(s.drawCommands.length);
		for (short c : s.drawCommands) {
			d.writeShort(c);
		}
		// Sprites with draw commands declare one group at offset 0, the group that command 12
		// names.
		d.writeShort(s.drawCommands.length > 0 ? 1 : 0);
		if (s.drawCommands.length > 0) {
			d.writeInt(0);
		}
		d.writeShort(s.records.size());
		for (short[] r : s.records) {
			d.writeByte(r[0]);
			d.writeByte(r[1]);
			for (int k = 2; k < 6; k++) {
				d.writeShort(r[k]);
			}
		}
		int layers = s.layers.size();
		d.writeByte(layers);
		// Four zero bytes per layer.
		for (int k = 0; k < 4 * layers; k++) {
			d.writeByte(0); // loop limits, end actions, params, flags
		}
		for (int[] frames : s.layers) {
			d.writeByte(frames.length);
			for (int f : frames) {
				d.writeByte(f);
			}
			for (int f = 0; f < frames.length; f++) {
				d.writeByte(1);
			}
		}
		int frameCount = s.groups.size();
		d.writeShort(frameCount);
		for (int f = 0; f < frameCount; f++) {
			d.writeLong(0L);
		}
		int length = 0;
		for (short[] g : s.groups) {
			length += g.length;
		}
		d.writeInt(length);
		for (short[] g : s.groups) {
			for (short c : g) {
				d.writeShort(c);
			}
		}
		// These are the offsets, in shorts, of each group within the concatenation above; groups
		// of 5 and 7 shorts give offsets 0 and 5.
		d.writeShort(frameCount);
		int offset = 0;
		for (short[] g : s.groups) {
			d.writeInt(offset);
			offset += g.length;
		}
		for (int f = 0; f < frameCount; f++) {
			d.writeByte(s.tables.isEmpty() ? 0 : 1);
		}
		for (int[] t : s.tables) {
			d.writeByte(t.length);
			for (int p : t) {
				d.writeInt(p);
			}
		}
	}

	/** Bounds of shape i in pixels: x0, y0, x1, y1. */
	private static int[] box(int i) {
		int[] p = Shapes.points(i);
		int[] b = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
		for (int k = 0; k < p.length; k += 2) {
			// 3 / 2 turns units into pixels with truncation toward zero, so -5 becomes -7.
			b[0] = Math.min(b[0], p[k] * 3 / 2);
			b[1] = Math.min(b[1], p[k + 1] * 3 / 2);
			b[2] = Math.max(b[2], p[k] * 3 / 2);
			b[3] = Math.max(b[3], p[k + 1] * 3 / 2);
		}
		return b;
	}

	/** Bridge frame j: ((2 + j / 6) * 24 + 4 * (j % 6)) units, in pixels. */
	private static int bridgeLength(int j) {
		return ((2 + j / 6) * 24 + 4 * (j % 6)) * 3 / 2;
	}

	private static void outline(List<Integer> c, int[] b, int colour) {
		// Four lines of command 1 trace the box: top, right, bottom, left.
		cmd(c, 1, colour, b[0], b[1], b[2], b[1]);
		cmd(c, 1, colour, b[2], b[1], b[2], b[3]);
		cmd(c, 1, colour, b[2], b[3], b[0], b[3]);
		cmd(c, 1, colour, b[0], b[3], b[0], b[1]);
	}

	/** The shape's polygon as a fan of filled triangles (command 5). */
	private static void fillShape(List<Integer> c, int shape, int colour) {
		int[] p = Shapes.points(shape);
		// Fans out from point 0, one triangle per following pair of points, so m points give m - 2
		// triangles.
		for (int k = 2; k + 3 < p.length; k += 2) {
			cmd(c, 5, colour, p[0] * 3 / 2, p[1] * 3 / 2, p[k] * 3 / 2, p[k + 1] * 3 / 2, p[k + 2] * 3 / 2, p[k + 3] * 3 / 2);
		}
	}

	private static List<Integer> cmd(List<Integer> c, int type, int colour, int... operands) {
		c.set(0, c.get(0) + 1);
		// The type keeps the low 6 bits and the palette index's high bits sit above it. Palette
		// index 300, for example, gives type | 1 << 6 and then 44.
		c.add(type | (colour >> 8) << 6);
		c.add(colour & 255);
		for (int o : operands) {
			c.add(o);
		}
		return c;
	}

	/** A new command group: its first element counts the commands that cmd adds. */
	private static List<Integer> group() {
		List<Integer> c = new ArrayList<Integer>();
		c.add(0);
		return c;
	}

	private static short[] toShorts(List<Integer> c) {
		short[] g = new short[c.size()];
		for (int i = 0; i < g.length; i++) {
			// Values outside the short range wrap when cast.
			g[i] = (short) (int) c.get(i);
		}
		return g;
	}

	private static int[] range(int first, int n) {
		int[] r = new int[n];
		for (int i = 0; i < n; i++) {
			r[i] = first + i;
		}
		return r;
	}

	private static void save(File f, ByteArrayOutputStream data) throws Exception {
		FileOutputStream o = new FileOutputStream(f);
		data.writeTo(o);
		o.close();
	}
}
