import javax.microedition.lcdui.Graphics;

public final class Bounds {
	public boolean finished;
	public boolean frozen;
	public boolean stunned;
	public boolean leaping;
	public boolean fast;
	public boolean magnetic;
	public boolean controllable = true;
	public Sprite sprite;
	public int offsetX;
	public int offsetY;
	public int width;
	public int height;
	private Point base = new Point();

	public void setup(int x, int y, boolean facingLeft) {
	}

	public void reset() {
	}

	public void prepare() {
	}

	public void release() {
	}

	public void update(int clockTicks, Kart[] karts, boolean[] flags) {
		finished = true;
	}

	public void move() {
	}

	public Point getBase() {
		return base;
	}

	public Point getPosition() {
		return base;
	}

	public Point getFront() {
		return base;
	}

	public Point getTarget() {
		return base;
	}

	public void aim() {
	}

	public void moveTo(int x, int y) {
	}

	public void attach(Entity entity) {
	}

	public void advance(int anim) {
	}

	public void paint(Graphics g, int x, int y) {
	}

	public boolean isFinished() {
		return true;
	}
}
