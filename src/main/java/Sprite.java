/*
 * Keeps the frame and sub-frame to show for one renderer and forwards painting, rendering and box
 * queries to it. The renderer comes from VectorSprite.acquire or Effects.acquire, depending on the
 * constructor. Frames start at -1. setFrame marks the frame pending so that commit renders it,
 * while setFrameSub sets the indices without a render; paint draws whatever indices are current.
 */
import javax.microedition.lcdui.Graphics;

// ──────────────────────────────────────────────────────────
//  Sprite — thin wrapper around a renderer obtained from
//  VectorSprite or Effects; tracks the current frame.
// ──────────────────────────────────────────────────────────
public final class Sprite {
    private Effect renderer;        // obtained from VectorSprite or Effects
    public int frameIndex;            // current frame index
    public int subFrame;              // current sub-index
    public boolean pending;           // true when commit() should render the frame
    public boolean drawEnabled = true; // false suppresses painting

    public byte mode;
    public byte step;

    public byte anchor = 8;           // passed to the renderer when painting

    private byte cellX, cellY, cellZ;
    public int index;
    private boolean released;

    // ── constructors ────────────────────────────────────
    protected Sprite(int index, byte flags) {
        this.index = index;
        renderer = VectorSprite.acquire(index);
        cellX = 0; cellY = 0; cellZ = 0;
        reset();
    }

    /**
     * The char argument only selects this overload; construction is the same as Sprite(int).
     */
    public Sprite(int index, char tag) {
        this(index);
    }

    public Sprite(int index) {
        this.index = index;
        cellX = 0;
        renderer = Effects.acquire(index, 0, 0);
        cellY = 0; cellZ = 0;
        reset();
    }

    private void reset() {
        // A frame of -1 keeps commit from rendering until a frame is set.
        frameIndex = -1;
        subFrame = -1;
        pending = false;
    }

    // ── frame manipulation ──────────────────────────────
    public final void setFrame(int frameIndex) {
        this.frameIndex = frameIndex;
        subFrame = 0;
        mode = 0;
        step = 0;
        pending = true;
    }

    public final void setFrameSub(int frameIndex, int subFrame) {
        this.frameIndex = frameIndex;
        this.subFrame = subFrame;
        mode = 0;
        step = 0;
        // Leaves pending false, so a following commit does nothing; paint still uses the new
        // indices.
        pending = false;
    }

    // ── rendering ───────────────────────────────────────
    public final void commit() {
        if (frameIndex >= 0 && pending) {
            renderer.render(this, frameIndex, subFrame);
        }
    }

    public final void paint(Graphics graphics, int x, int y) {
        if (!drawEnabled) return;
        renderer.paint(graphics, x, y, frameIndex, subFrame, anchor, 0, 0, 0);
    }

    public final void paintFrame(Graphics graphics, int x, int y, int frame, byte variant) {
        if (!drawEnabled) return;
        // Draws frame 0 with frame as its sub-index, and variant goes in the argument slot that
        // paint fills from the anchor field.
        renderer.paint(graphics, x, y, 0, frame, variant, 0, 0, 0);
    }

    public final void release() {
        // The renderer is released once per sprite; later calls do nothing.
        if (!released) {
            renderer.release((byte) 0, (byte) 0);
            released = true;
        }
    }

    // ── value queries ───────────────────────────────────
    public final int getValueAt(int part) {
        return renderer.getIndex(0, part);
    }

    public final int query(int pX, int pY, int pZ) {
        return renderer.sample(pX, pY, pZ);
    }

    public final short boxX(int pX, int pY) {
        // getBox packs four 16-bit fields into a long: x in the top 16 bits, then y and width,
        // with height in the lowest 16; the cast to short restores each field's sign.
        return (short) ((renderer.getBox(pX, pY) >> 48) & 0xFFFF);
    }

    public final short boxY(int pX) {
        // Reads the y field, passing 0 as the second getBox argument.
        return (short) ((renderer.getBox(pX, 0) >> 32) & 0xFFFF);
    }

    public final int boxWidth(int pX, int pY) {
        // Returned as int but still sign-extended from 16 bits, so a field of 0xFFFF reads as -1.
        return (short) ((renderer.getBox(pX, pY) >> 16) & 0xFFFF);
    }

    public final int boxHeight(int pX, int pY) {
        return (short) (renderer.getBox(pX, pY) & 0xFFFF);
    }

    // ── shortcut accessors for the current frame ────────
    public final short currentBoxX() {
        // Same unpacking as boxX, but for the current frame and sub-frame.
        return (short) ((renderer.getBox(frameIndex, subFrame) >> 48) & 0xFFFF);
    }

    public final short currentBoxY() {
        return (short) ((renderer.getBox(frameIndex, subFrame) >> 32) & 0xFFFF);
    }

    public final int currentBoxWidth() {
        return (short) ((renderer.getBox(frameIndex, subFrame) >> 16) & 0xFFFF);
    }

    public final int currentBoxHeight() {
        return (short) (renderer.getBox(frameIndex, subFrame) & 0xFFFF);
    }
}
