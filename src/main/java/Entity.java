/*
 * Places a sprite on the map at a fixed position, draws it relative to a caller-given origin when
 * visible, and tests a rectangle against its collision box. updateBounds must run before
 * collidesWith, since the box offsets and size stay zero until then.
 */
import javax.microedition.lcdui.Graphics;

public final class Entity {
	
	public Sprite sprite;
	private int originX;
	private int originY;
	private int paintX;
	private int paintY;
	private int offsetX;
	private int offsetY;
	public int boundsWidth;
	public int boundsHeight;
	public boolean visible;
	public Object userData;
	private int type;
	private int frameIndex;

	/**
	 * The position goes through Point.scale(682L); the results become the paint offsets read
	 * by getPaintX and getPaintY.
	 */
	public Entity(int type, int x, int y, byte anchor, int frameNo) {
		this.visible = true;
		this.userData = null;
		this.sprite = new Sprite(type, '\0');
		this.sprite.anchor = anchor;
		this.sprite.setFrame(frameNo);
		this.originX = x;
		this.originY = y;
		Point point = new Point(x, y);
		point.scale(682L);
		this.paintX = point.getX();
		this.paintY = point.getY();
		this.type = type;
		this.frameIndex = frameNo;
	}
	
	public final void show() {
		visible = true;
		sprite.setFrame(frameIndex);
	}

	public final int getType() {
		return type;
	}

	/**
	 * The box comes from sprite frame 0, or frame 2 for type 9 showing frame 2; anchor bits 0x4
	 * and 0x2 mirror it, e.g. boxX 3 and width 10 give offsetX -13.
	 */
	public final void updateBounds() {
		int frameNo = 0;
		if ((type == 9) && (sprite.frameIndex == 2)) {
			frameNo = 2;
		}
		offsetX = sprite.boxX(frameNo, 0);
		offsetY = sprite.boxY(frameNo);
		boundsWidth = sprite.boxWidth(frameNo, 0);
		boundsHeight = sprite.boxHeight(frameNo, 0);
		if ((sprite.anchor & 0x4) != 0) {
			offsetX = -offsetX - boundsWidth;
		}
		if ((sprite.anchor & 0x2) != 0) {
			offsetY = -offsetY - boundsHeight;
		}
	}

	public final void paint(Graphics g, int x, int y) {
		if (!visible) {
			return;
		}
		x += paintX;
		y += paintY;
		sprite.paint(g, x, y);
	}
	
	public final int getX() {
		return originX;
	}

	public final int getY() {
		return originY;
	}

	public final int getPaintX() {
		return paintX;
	}

	public final int getPaintY() {
		return paintY;
	}

	/**
	 * Edges compare with >= on the hero's far side, so a hero whose right edge just touches the
	 * box's left edge still collides.
	 */
	public final boolean collidesWith(Bounds hero, int x, int y) {
		int baseX = originX + offsetX;
		int baseY = originY + offsetY;
		x += hero.offsetX;
		y += hero.offsetY;
		return (x + hero.width >= baseX) && (x < baseX + boundsWidth)
				&& (y + hero.height >= baseY) && (y < baseY + boundsHeight);
	}

}
