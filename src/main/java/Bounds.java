import javax.microedition.lcdui.Graphics;

/**
 * The hero. He walks by himself the way he faces, falls when nothing holds him, stands on solid
 * blocks, turns round at walls and at the arena's sides and rides what he stands on. His feet
 * are kept in level units, 10-bit fixed point; screen pixels are level units through
 * Point.scale(682L), as for every other object of the level.
 */
public final class Bounds {

	/**
	 * Every distance below is shifted by 10: 8 << 10 is 8 level units.
	 */
	private static final int HALF_WIDTH = 8 << 10;
	private static final int BODY_HEIGHT = 24 << 10;
	private static final int WALK = 2 << 10;
	private static final int FAST_WALK = 3 << 10;
	private static final int GRAVITY = 1 << 10;
	private static final int MAX_FALL = 8 << 10;
	private static final int LEAP = 9 << 10;
	private static final int BOUNCE = 12 << 10;
	/**
	 * Ledges up to 6 units above his feet are stepped onto instead of turning him.
	 */
	private static final int STEP_UP = 6 << 10;

	// The start outlasts the instance: a retry makes a fresh Bounds and only resets it.
	private static int startX;
	private static int startY;
	private static boolean startLeft;

	public boolean finished;
	public boolean frozen;
	public boolean stunned;
	public boolean leaping;
	public boolean fast;
	public boolean magnetic;
	public boolean controllable;
	public Sprite sprite;
	public int offsetX;
	public int offsetY;
	public int width;
	public int height;

	private int x;
	private int y;
	private int speedY;
	private int stepX;
	private int stepY;
	private boolean facingLeft;
	private Kart support;
	private int[] box = new int[4];
	private Point base = new Point();
	private Point position = new Point();
	private Point front = new Point();
	private Point target = new Point();

	public Bounds() {
		this.sprite = new Sprite(0, (char) 0);
	}

	/**
	 * Records the start from the level's type-0 record (level units) and puts him there.
	 */
	public final void setup(int x, int y, boolean facingLeft) {
		// Stored in fixed point so reset can copy them straight into x and y.
		startX = x << 10;
		startY = y << 10;
		startLeft = facingLeft;
		reset();
		prepare();
	}

	public final void reset() {
		this.x = startX;
		this.y = startY;
		this.facingLeft = startLeft;
		this.speedY = 0;
		this.stepX = 0;
		this.stepY = 0;
		this.support = null;
		this.finished = false;
		this.frozen = false;
		this.stunned = false;
		this.leaping = false;
		this.fast = false;
		this.magnetic = false;
		this.controllable = true;
	}

	public final void prepare() {
		setBox();
		this.sprite.setFrame(0);
	}

	public final void release() {
		this.sprite.release();
	}

	/**
	 * Works out one tick's step; move() applies it. With clockTicks 0 (the settling before play)
	 * he only falls, and the step is applied at once.
	 */
	public final void update(int clockTicks, Kart[] karts, boolean[] flags) {
		// Steps are cleared first so every early return leaves him still for move().
		this.stepX = 0;
		this.stepY = 0;
		// Done before the control check so the pick-up box follows the magnetic flag even while he
		// is not controlled.
		setBox();
		if (!this.controllable) {
			return;
		}
		if (this.frozen) {
			animate(4);
			return;
		}
		// The carrier's movement comes first, so walls and ledges are tested from where it takes
		// him.
		if (this.support != null && this.support.getMovement() != null) {
			this.stepX = this.support.getMovement().x;
			this.stepY = this.support.getMovement().y;
		}
		int feet = this.y + this.stepY;
		// Walking stops while settling or stunned; gravity below still applies.
		int speed = clockTicks == 0 || this.stunned ? 0 : this.fast ? FAST_WALK : WALK;
		int dx = this.facingLeft ? -speed : speed;
		if (dx != 0) {
			int left = this.x + this.stepX - HALF_WIDTH;
			// Kart 0 is the arena; its corners bound him, and blocks start at index 1.
			int[] arena = karts[0].getCornerCoords();
			if (left + dx < arena[0] || left + dx + 2 * HALF_WIDTH > arena[2]) {
				this.facingLeft = !this.facingLeft;
				dx = 0;
			}
			for (int i = 1; i < karts.length && dx != 0; i++) {
				// A block he already overlaps is skipped so he cannot keep turning inside it; only
				// a block the step would newly enter counts.
				if (!solidBox(karts[i], flags) || overlaps(left, feet) || !overlaps(left + dx, feet)) {
					continue;
				}
				// Only while not rising: a rising hero meeting the edge turns instead.
				if (this.box[1] >= feet - STEP_UP && this.speedY >= 0) {
					// A low edge is stepped onto.
					this.stepY += this.box[1] - feet;
					feet = this.box[1];
				} else {
					this.facingLeft = !this.facingLeft;
					dx = 0;
				}
			}
			// A leaping hero who stands on something jumps when no top lies exactly level with his
			// feet under his leading half after the step.
			if (this.leaping && this.support != null && dx != 0
					&& findTop(karts, flags, left + dx + (this.facingLeft ? 0 : HALF_WIDTH), HALF_WIDTH, feet, feet) == null) {
				this.speedY = -LEAP;
			}
		}
		this.stepX += dx;
		int left = this.x + this.stepX - HALF_WIDTH;
		// Fall speed is capped at 8 units a tick; the search below reaches as far as this tick's
		// fall, so a top crossed within one tick is still found.
		this.speedY = Math.min(this.speedY + GRAVITY, MAX_FALL);
		this.support = null;
		if (this.speedY >= 0) {
			// The window starts STEP_UP above the feet so a top he has slightly sunk into still
			// catches him.
			this.support = findTop(karts, flags, left, 2 * HALF_WIDTH, feet - STEP_UP, feet + this.speedY);
			if (this.support != null) {
				this.speedY = 0;
				// findTop leaves the found block's box loaded, which this reads.
				feet = this.box[1];
			}
		} else {
			for (int i = 1; i < karts.length; i++) {
				// The block's bottom must lie between his head now and his head after this tick's
				// rise.
				if (solidBox(karts[i], flags) && this.box[3] <= feet - BODY_HEIGHT
						&& this.box[3] > feet - BODY_HEIGHT + this.speedY && overlaps(left, this.box[3] + BODY_HEIGHT)) {
					// He bumps his head.
					this.speedY = 0;
					feet = this.box[3] + BODY_HEIGHT;
				}
			}
		}
		// Recomputed from the final feet, so the carry and step-up added to stepY above count only
		// through feet.
		this.stepY = feet + this.speedY - this.y;
		// Also true once his head is below the arena's bottom, unlike isFinished, which needs a
		// support.
		this.finished = this.support != null || this.y - BODY_HEIGHT > karts[0].getCornerCoords()[3];
		if (clockTicks == 0) {
			move();
			return;
		}
		// Rows: 1 walk, 2 fall, 3 stunned, 4 frozen, 5 leap in the air, 6 fast walk.
		animate(this.stunned ? 3 : this.support == null ? (this.leaping ? 5 : 2) : this.fast ? 6 : 1);
	}

	public final void move() {
		this.x += this.stepX;
		this.y += this.stepY;
		this.stepX = 0;
		this.stepY = 0;
	}

	/**
	 * The highest solid top between from and to (feet heights) under the span from left, wide
	 * units wide; the box of the kart found is left in box.
	 */
	private Kart findTop(Kart[] karts, boolean[] flags, int left, int wide, int from, int to) {
		Kart found = null;
		// y grows downward, so the smallest top is the highest.
		int best = Integer.MAX_VALUE;
		for (int i = 1; i < karts.length; i++) {
			if (solidBox(karts[i], flags) && this.box[1] >= from && this.box[1] <= to && this.box[1] < best
					&& this.box[0] < left + wide && this.box[2] > left) {
				found = karts[i];
				best = this.box[1];
			}
		}
		if (found != null) {
			// The loop leaves box holding the last block tested; this reloads the found one for
			// the caller.
			solidBox(found, flags);
		}
		return found;
	}

	/** Loads the kart's box (left, top, right, bottom, fixed-point level units) when it is solid. */
	private boolean solidBox(Kart kart, boolean[] flags) {
		if (!kart.isSolid(flags)) {
			return false;
		}
		int[] coords = kart.getCornerCoords();
		Point at = kart.getPosition();
		// Min and max allow the corners in either order.
		this.box[0] = at.x + Math.min(coords[0], coords[2]);
		this.box[1] = at.y + Math.min(coords[1], coords[3]);
		this.box[2] = at.x + Math.max(coords[0], coords[2]);
		this.box[3] = at.y + Math.max(coords[1], coords[3]);
		return true;
	}

	/** Whether his body, from left with his feet at feet, overlaps box. */
	private boolean overlaps(int left, int feet) {
		// Strict comparisons: a body that only touches a box at an edge does not overlap it.
		return this.box[0] < left + 2 * HALF_WIDTH && this.box[2] > left && this.box[1] < feet
				&& this.box[3] > feet - BODY_HEIGHT;
	}

	private void setBox() {
		// A magnetic hero pulls in pick-ups from a tile around him.
		int reach = this.magnetic ? 24 : 0;
		// A reach of 24 widens each side by 24, so width 16 becomes 64.
		this.offsetX = -8 - reach;
		this.offsetY = -24 - reach;
		this.width = 16 + 2 * reach;
		this.height = 24 + 2 * reach;
	}

	private void animate(int row) {
		// A new row starts from its first frame; the same row advances through commit.
		if (this.sprite.frameIndex != row) {
			this.sprite.setFrame(row);
		} else {
			this.sprite.commit();
		}
	}

	/** His feet, level units. */
	public final Point getBase() {
		this.base.setRaw(this.x, this.y);
		return this.base;
	}

	/** His middle, screen pixels. */
	public final Point getPosition() {
		this.position.setRaw(this.x, this.y - BODY_HEIGHT / 2);
		this.position.scale(682L);
		return this.position;
	}

	/** The top of his leading side, screen pixels. */
	public final Point getFront() {
		this.front.setRaw(this.x + (this.facingLeft ? -HALF_WIDTH : HALF_WIDTH), this.y - BODY_HEIGHT);
		this.front.scale(682L);
		return this.front;
	}

	/** Stops him where he is, to be walked into a teleporter. */
	public final void aim() {
		this.speedY = 0;
		this.stepX = 0;
		this.stepY = 0;
		this.support = null;
	}

	/** His middle, level units. */
	public final Point getTarget() {
		this.target.setRaw(this.x, this.y - BODY_HEIGHT / 2);
		return this.target;
	}

	public final void moveTo(int x, int y) {
		// Takes his middle in whole level units and puts his feet half a body below, the inverse
		// of getTarget.
		this.x = x << 10;
		this.y = (y << 10) + BODY_HEIGHT / 2;
	}

	/** A type-9 object he touches throws him up. */
	public final void attach(Entity entity) {
		// Only when not already rising, so touching the object again during the rise does not
		// restart it.
		if (this.speedY >= 0) {
			this.speedY = -BOUNCE;
			this.support = null;
		}
	}

	public final void advance(int anim) {
		animate(anim);
	}

	public final void paint(Graphics g, int x, int y) {
		this.sprite.anchor = (byte) (this.facingLeft ? 4 : 0);
		Point feet = getBase();
		feet.scale(682L);
		this.sprite.paint(g, x + feet.getX(), y + feet.getY());
	}

	/** Whether he rests on something. */
	public final boolean isFinished() {
		return this.support != null;
	}
}
