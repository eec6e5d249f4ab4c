import javax.microedition.lcdui.Graphics;

public final class Sound {
	public static Dialog[] dialogs;

	public static void load() {
	}

	public static void spawn(int posX, int posY, int originX, int originY, int targetX, int targetY, int stepX,
			int stepY, int steps, boolean mirrored) {
	}

	public static void update() {
	}

	public static void paint(Graphics g, int x, int y, boolean flag) {
	}

	public static void reset() {
	}
}
