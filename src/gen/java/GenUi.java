import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes the interface data read by GameCanvas: /tx, the strings (u16 count + writeUTF each for
 * the text table, the same for the story texts, then the credits), and /mi,
 * the menu images (u8 count, then per image u16 length + PNG bytes, length 0 for none).
 * Placeholder art: flat colours and simple shapes.
 */
final class GenUi {
	/**
	 * Frame colour shared by the ringed corners, the straight edges and the story pointer, so the
	 * pieces join without a seam.
	 */
	private static final int BORDER = 0x304080;

	static void write(File out) throws Exception {
		writeTexts(new File(out, "tx"));
		writeImages(new File(out, "mi"));
	}

	// ---- strings ----

	private static String[] texts() {
		// Ids must match the constants GameCanvas reads (0 to 8 menu labels, 10 title, 12 stage
		// label). Every slot is filled first because writeUTF throws on null; unused ids go out as
		// empty strings.
		String[] t = new String[53];
		for (int i = 0; i < t.length; i++) {
			t[i] = "";
		}
		t[0] = "Continue";
		t[1] = "New game";
		t[2] = "Stage select";
		t[3] = "Options";
		t[5] = "Exit";
		t[6] = "Sound: on";
		t[7] = "Sound: off";
		t[8] = "Volume";
		t[10] = "Colour Roads";
		t[12] = "Stage";
		t[17] = "New record!";
		t[33] = "Loading...";
		t[35] = "Total";
		t[36] = "Stage clear!";
		t[37] = "Running total";
		t[40] = "The far hill at last! Every colour road is behind you.";
		t[41] = "You fell or the time ran out.";
		t[42] = "Select: retry, back: menu";
		t[48] = "Results";
		t[49] = "All gems";
		t[50] = "Press a key or tap to start";
		t[52] = "v1.0";
		return t;
	}

	/** One per step of each story scene, in order; 0 = Pip (hero), 1 = Tam (guide), 2 = Rook (rival). */
	private static final String[] STORY = {
			// before stage 1: hero, rival, guide, hero, rival, guide
			"Pip: Morning! Today I walk the colour roads all the way to the far hill.",
			"Rook: You? You can't tell green from grey. I'll be there first.",
			"Tam: Pay him no mind, Pip. A road only holds you while its colour is on.",
			"Pip: So I switch the colours and my feet do the rest?",
			"Rook: Feet, yes. Brains, we'll see.",
			"Tam: This stage has green roads. Press 1 or tap the green button to switch them. Reach the flags, then the goal.",
			// stage 2
			"Pip: That was easy! What's next?",
			"Tam: Blue joins green now. Key 2 or the blue button switches it.",
			"Rook: Two colours. I'll wait at the goal. Bring a chair.",
			// stage 3
			"Rook: Still walking? I thought you'd have tripped by now.",
			"Tam: Red comes next, on key 3. Look before you switch.",
			"Rook: Good luck, little walker.",
			// stage 4
			"Tam: Orange is key 4. Some paths need two colours on at once.",
			"Rook: Or none at all, if you jump like me.",
			"Tam: He doesn't jump. He falls with style. Mind the clock, Pip.",
			// stage 6
			"Pip: Four colours in my head now. Is that all of them?",
			"Rook: Purple, key 5. The last one. After that you have no excuses.",
			// stage 12
			"Pip: All five colours. From here the roads get longer and the clock gets shorter.",
			// stage 15
			"Pip: What are those glowing doors?",
			"Tam: Teleporters. Walk into one and you come out at its twin.",
			"Rook: Or somewhere worse. Who knows!",
			// stage 17
			"Rook: I found a shortcut. Don't follow me.",
			"Tam: Collect the gems on the way. All of them give a bonus at the end.",
			// stage 18
			"Rook: Ha! Halfway there and you're still behind.",
			"Rook: Wait, how are you behind and ahead of me?",
			"Tam: Keep going, Pip. Checkpoints first, then the goal.",
			// stage 20
			"Rook: My feet hurt.",
			"Tam: Some pickups give you time, some take it away. Look before you grab.",
			"Rook: Pickups are for show-offs.",
			"Tam: Then show off, Pip.",
			// stage 22
			"Tam: Some pickups freeze you for a moment. Plan around them.",
			"Rook: I like those. They slow you down.",
			// stage 23
			"Tam: The roads grow tricky here. Switch only what you need.",
			"Rook: Or switch everything and hope.",
			// stage 24
			"Rook: Fine. You're not bad. For a walker.",
			"Tam: Was that a compliment?",
			"Rook: No.",
			"Tam: It was.",
			// stage 26
			"Rook: Listen. The far hill is close now.",
			"Tam: The last stages mix every colour at once.",
			"Rook: And every trap.",
			"Tam: Take it one road at a time.",
			"Rook: I'll race you.",
			"Rook: No, really. Let's race.",
			"Rook: ...Please?",
			// stage 27
			"Rook: Go on then. I'll catch up.",
			// stage 28
			"Rook: I got lost. Don't tell anyone.",
			"Tam: Your secret is safe.",
			"Rook: Pip, which way is the hill?",
			"Tam: Follow the arrow at the edge of the screen. It points to the next checkpoint.",
			"Rook: I knew that.",
			"Rook: Mostly.",
			// stage 30
			"Rook: Last road. Make it count.",
			// ending
			"Rook: You made it. The far hill.",
			"Tam: Well walked, Pip.",
			"Rook: I was only a little behind.",
			"Tam: A whole stage behind.",
			"Rook: A little whole stage.",
			"Pip: The view is worth every colour.",
			"Pip: Same time tomorrow?",
			"Rook: You're on.",
			"Tam: Then rest now. The roads will wait." };

	/**
	 * Read back by GameCanvas as titleText, after the two string tables.
	 */
	private static final String CREDITS = "Colour Roads\n\nA small walking puzzle\n\nDesign and code\nThe team\n\n"
			+ "Art\nPlaceholder shapes\n\nMusic\nThree small tunes\n\nThanks for playing!";

	/**
	 * GameCanvas.loadTexts reads in this order: text table, story table, then this one string.
	 */
	private static void writeTexts(File file) throws Exception {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		writeStrings(out, texts());
		writeStrings(out, STORY);
		out.writeUTF(CREDITS);
		out.close();
	}

	private static void writeStrings(DataOutputStream out, String[] strings) throws Exception {
		// The reader takes the count as an unsigned short, so a table holds at most 65535 strings;
		// writeUTF also fails on a string over 65535 encoded bytes.
		out.writeShort(strings.length);
		for (String s : strings) {
			out.writeUTF(s);
		}
	}

	// ---- images ----

	private static void writeImages(File file) throws Exception {
		// Unset slots are written as length 0 and load as null. Slots 3 and 4 are the ok and back
		// buttons GameCanvas sizes its corner tap areas from, so they must be set. The count goes
		// out as one byte, so at most 255 images.
		BufferedImage[] images = new BufferedImage[25];
		images[2] = arrows();
		images[3] = button(0x30a030, 'v');
		images[4] = button(0xc03030, '<');
		images[6] = button(0x3060c0, '=');
		images[7] = button(0x30a030, '>');
		images[8] = button(0x20a0a0, 'p');
		images[9] = button(0xe08020, '|');
		images[10] = button(0x9040c0, 'o');
		// panel corners: top-left, top-right, bottom-right, bottom-left (centres of the rounding)
		int[][] centres = { { 12, 12 }, { 0, 12 }, { 0, 0 }, { 12, 0 } };
		// Slots 12 to 15 are ringed corners with a white inside; 21 to 24 carry only a white ring
		// and leave the inside clear.
		for (int i = 0; i < 4; i++) {
			images[12 + i] = corner(centres[i][0], centres[i][1], BORDER, 0xffffff);
			images[21 + i] = corner(centres[i][0], centres[i][1], 0xffffff, -1);
		}
		// The straight edges are 3 px thick to match the corner ring, which runs from radius 9 to
		// 12.
		images[16] = filled(3, 12, BORDER);
		images[17] = filled(12, 3, BORDER);
		images[18] = pointer();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeByte(images.length);
		for (BufferedImage image : images) {
			if (image == null) {
				out.writeShort(0);
			} else {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				// Read back as an unsigned short, so a PNG of 65536 bytes or more would throw
				// every later image out of step. A real PNG is never empty, so 0 stays free to
				// mean no image.
				out.writeShort(png.size());
				png.writeTo(out);
			}
		}
		out.close();
	}

	private static BufferedImage filled(int w, int h, int rgb) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return image;
	}

	/** Both menu arrows, 24x16 each: up (back) in the upper half, down (forward) in the lower. */
	private static BufferedImage arrows() {
		BufferedImage image = new BufferedImage(24, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xffdd33));
		// The up arrow spans y 3 to 13 and the down arrow y 19 to 29, mirror images about the 16
		// px split.
		g.fillPolygon(new int[] { 2, 12, 22 }, new int[] { 13, 3, 13 }, 3);
		g.fillPolygon(new int[] { 2, 12, 22 }, new int[] { 19, 29, 19 }, 3);
		g.dispose();
		return image;
	}

	/** A 36x30 corner button: a coloured block with a white mark. */
	private static BufferedImage button(int rgb, char mark) {
		BufferedImage image = new BufferedImage(36, 30, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRoundRect(0, 0, 36, 30, 8, 8);
		g.setColor(Color.WHITE);
		switch (mark) {
		case 'v': // ok: a tick
			g.fillPolygon(new Polygon(new int[] { 8, 15, 28, 28, 15, 8 }, new int[] { 14, 21, 8, 12, 25, 18 }, 6));
			break;
		case '<': // back
			g.fillPolygon(new int[] { 8, 18, 18 }, new int[] { 15, 6, 24 }, 3);
			g.fillRect(17, 12, 12, 6);
			break;
		case '=': // menu
			g.fillRect(8, 7, 20, 4);
			g.fillRect(8, 13, 20, 4);
			g.fillRect(8, 19, 20, 4);
			break;
		case '>': // next
			g.fillRect(7, 12, 12, 6);
			g.fillPolygon(new int[] { 18, 28, 18 }, new int[] { 6, 15, 24 }, 3);
			break;
		case 'p': // play
			g.fillPolygon(new int[] { 12, 26, 12 }, new int[] { 6, 15, 24 }, 3);
			break;
		case '|': // pause
			g.fillRect(11, 7, 5, 16);
			g.fillRect(20, 7, 5, 16);
			break;
		// Also covers 'o', the only other mark passed in.
		default: // replay the flyover: an eye
			g.fillOval(7, 8, 22, 14);
			// The pupil is painted in the block colour, cutting a hole through the white.
			g.setColor(new Color(rgb));
			g.fillOval(14, 11, 8, 8);
		}
		g.dispose();
		return image;
	}

	/**
	 * A 12x12 quarter of a rounded frame, rounded about (cx, cy): a 3 px ring of ringRgb, the
	 * inside fillRgb (-1: clear), the outside clear.
	 */
	private static BufferedImage corner(int cx, int cy, int ringRgb, int fillRgb) {
		BufferedImage image = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 12; y++) {
			for (int x = 0; x < 12; x++) {
				// Distance is measured to the pixel centre. For the top-left corner (12, 12):
				// pixel (11, 11) is 0.71 away and filled, (3, 6) is 10.1 away and ringed, (0, 0)
				// is 16.3 away and left clear.
				double d = Math.hypot(x + 0.5 - cx, y + 0.5 - cy);
				if (d <= 9) {
					if (fillRgb != -1) {
						image.setRGB(x, y, 0xff000000 | fillRgb);
					}
				} else if (d <= 12) {
					// The band 9 < d <= 12 gives the 3 px border; beyond 12 nothing is set, so the
					// pixel keeps the image's transparent start value.
					image.setRGB(x, y, 0xff000000 | ringRgb);
				}
			}
		}
		return image;
	}

	/** The 24x12 pointer under a story panel, towards the speaker; its top rows open the panel edge. */
	private static BufferedImage pointer() {
		BufferedImage image = new BufferedImage(24, 12, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(BORDER));
		g.fillPolygon(new int[] { 0, 12, 24 }, new int[] { 0, 12, 0 }, 3);
		g.setColor(Color.WHITE);
		// The white triangle sits 4 px in from each side on the top row, so the panel's bottom
		// border shows a gap where the pointer joins it.
		g.fillPolygon(new int[] { 4, 12, 20 }, new int[] { 0, 8, 0 }, 3);
		g.dispose();
		return image;
	}
}
