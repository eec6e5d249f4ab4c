/*
 * Abstract base for effects: subclasses fill the protected row, column, box and pixel tables and
 * implement rendering into a Sprite, painting with flip flags and offsets, slot release, and
 * per-layer, per-frame lookups.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Effect {
    protected byte[][] rowData;
    protected byte[][] colData;
    protected byte[] rowIndex;
    protected byte[] colIndex;
    protected long[] boxes;
    protected int[][] pixelTable;

    public abstract void render(Sprite sprite, int layer, int frame);

    public abstract void paint(Graphics graphics, int x, int y, int layer, int frame, int flipFlags, int offsetRow, int frameOffset, int extra);

    public abstract void release(byte slot, byte offsetRow);

    public abstract int sample(int layer, int frame, int index);

    public abstract long getBox(int layer, int frame);

    public abstract int getIndex(int layer, int frame);
}
