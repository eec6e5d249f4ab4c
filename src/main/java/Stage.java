import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas runs: the stage count and time limits of the game, and the calls that
 * the canvas makes on the running screen.
 */
public interface Stage {

	/** Stages in the map data; the 18 tutorial maps and 3 backgrounds follow them. */
	int stageCount = 30;

	/** Seconds allowed for each stage. */
	int[] timeLimits = { 60, 60, 60, 70, 70, 70, 80, 80, 80, 80, 90, 90, 90, 90, 90, 100, 100, 100, 100, 100,
			110, 110, 110, 110, 110, 120, 120, 120, 120, 120 };

	void update();

	boolean isRacing();

	void paint(Graphics graphics, int screenW, int screenH);

	/**
	 * LevelScreenTest drives this with raw codes only and passes game action 0.
	 */
	void keyPressed(int rawCode, int gameAction);

	void keyReleased(int rawCode, int gameAction);

	void onPointer(int pointerX, int pointerY, int screenW, int screenH);

	void hideOverlay();

	void pointerMoved(int pointerX, int pointerY);

	/**
	 * LevelScreenTest calls this at the end of each screen's use, before making the next screen.
	 */
	void release();
}
