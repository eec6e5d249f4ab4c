public final class ClipUtil {
	public static void drawText(int font, String s, int x, int y, int anchor) {
	}

	public static int textWidth(int font, String s) {
		return 0;
	}

	public static int lineHeight(int font) {
		return 0;
	}

	public static int fontHeight(int font) {
		return 0;
	}

	public static int iconHeight() {
		return 0;
	}

	public static String[] wrapText(String s, int width, int font) {
		return new String[] { s };
	}

	public static void reset() {
	}
}
