import javax.microedition.lcdui.Graphics;

/**
 * Subclasses supply sampling and painting over row and column tables indexed by position.
 */
public abstract class Effect {
    protected byte[][] rowData;
    protected byte[][] colData;
    protected byte[] rowIndex;
    protected byte[] colIndex;
    protected long[] timestamps;
    protected int[][] pixelTable;

    public abstract void render(Sprite sprite, int x, int y);

    public abstract void paint(Graphics graphics, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int frame, int flags);

    public abstract void setPalette(byte from, byte to);

    public abstract int sample(int x, int y, int frame);

    public abstract long getTimestamp(int x, int y);

    public abstract int getIndex(int x, int y);
}
