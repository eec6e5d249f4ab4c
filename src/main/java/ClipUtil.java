import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text drawing: maps the font ids the screens use to MIDP fonts and colours, measures
 * and wraps text, and draws it on the Graphics the canvas is painting (set by GameCanvas.paint).
 */
public final class ClipUtil {
	/** The Graphics of the paint in progress. */
	static Graphics graphics;

	/**
	 * Ids in use: 0 large bold, 1 large plain, 2 medium plain (dark, for text on white panels), 4
	 * large bold yellow, 32 large bold yellow (the selected menu entry), 64 small.
	 */
	private static Font font(int font) {
		// Ids 0, 4, 32 and any unknown id get large bold.
		switch (font) {
		case 1:
			return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		case 2:
			return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		case 64:
			return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		default:
			return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		}
	}

	/**
	 * Colour is picked by id apart from the font, so 4 and 32 share large bold but are yellow.
	 */
	private static int color(int font) {
		switch (font) {
		case 2:
			return 0x202040;
		case 4:
		case 32:
			return 0xffdd33;
		default:
			return 0xffffff;
		}
	}

	public static void drawText(int font, String s, int x, int y, int anchor) {
		// graphics must be set by a paint in progress; textWidth and wrapText do not use it.
		graphics.setFont(font(font));
		graphics.setColor(color(font));
		graphics.drawString(s, x, y, anchor);
	}

	public static int textWidth(int font, String s) {
		return font(font).stringWidth(s);
	}

	/** Distance between two lines of text. */
	public static int lineHeight(int font) {
		int height = fontHeight(font);
		// One and a half font heights: a 20 px font gives 30 px.
		return height + height / 2;
	}

	public static int fontHeight(int font) {
		return font(font).getHeight();
	}

	/** Height of the label row drawn above an item with an icon. */
	public static int iconHeight() {
		return fontHeight(0);
	}

	/**
	 * Breaks s into lines no wider than width, between words; '\n' always breaks. A word wider
	 * than width gets a line of its own.
	 */
	public static String[] wrapText(String s, int width, int font) {
		Font f = font(font);
		Vector lines = new Vector();
		int start = 0;
		// The <= lets a trailing '\n' end in an empty line, and an empty string gives one empty
		// line.
		while (start <= s.length()) {
			int end = s.indexOf('\n', start);
			if (end < 0) {
				end = s.length();
			}
			String line = "";
			int pos = start;
			while (pos < end) {
				int space = s.indexOf(' ', pos);
				// A space past the newline belongs to the next segment.
				if (space < 0 || space > end) {
					space = end;
				}
				String word = s.substring(pos, space);
				String joined = line.length() == 0 ? word : line + " " + word;
				// Breaks only when the line already holds a word, so an overlong word stands alone
				// instead of leaving an empty line.
				if (line.length() > 0 && f.stringWidth(joined) > width) {
					lines.addElement(line);
					line = word;
				} else {
					line = joined;
				}
				// Runs of spaces yield empty words, which keep their spaces in the line.
				pos = space + 1;
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Called after a clip change; drawing keeps no clip state, so there is nothing to redo. */
	public static void reset() {
	}
}
