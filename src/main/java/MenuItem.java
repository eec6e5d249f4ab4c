/*
 * Holds one menu row whose kind decides how its payload is measured, drawn and edited: a caption
 * from GameCanvas.texts or a String, several lines, an Image, a spinner over a String[] or text
 * ids, a Sprite, or a two-column pair. Each constructor sets kind, then font, then width and
 * height, because the size helpers read both. paintLeft and paintRight pick a screen-corner anchor
 * and pass it to paintAt, which follows the same kind cases as the size helpers. handleKey moves
 * selectedIndex for spinners, and paintAt and currentValueWidth read it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ──────────────────────────────────────────────────────────
//  MenuItem – a single row in a menu.
// ──────────────────────────────────────────────────────────
public final class MenuItem {

    // ── fields ──────────────────────────────────────
    public int tag;
    public byte kind;                 // item type
    private Object value;               // type-specific payload
    private int iconIndex = -1;       // label id for optional icon (-1 = none)
    private int labelIndex = -1;       // label id for main caption  (-1 = use value)
    public int font;                  // font constant passed to ClipUtil
    public int height;               // pre-computed row height
    public int width;                // pre-computed row width

    public boolean visible = true;          // false suppresses painting
    public boolean selectable = true;
    /**
     * Indexes the String[] or int[] payload in paintAt and currentValueWidth; handleKey wraps it
     * within the option count.
     */
    public byte selectedIndex = 0;  // for spinner / cycle types

    public int iconWidth;            // pre-computed icon width
    /**
     * Set only as a side effect of computeHeight, so it stays current only if the height is
     * recomputed after iconIndex changes.
     */
    public int valueOffset;          // height added by the icon

    public Menu linkedMenu;

    // ── constructors ────────────────────────────────
    public MenuItem(int labelIndex) {
        // A negative argument leaves labelIndex at -1; with no value either, the item measures 0
        // wide and 0 high.
        if (labelIndex >= 0) this.labelIndex = labelIndex;
        kind = 0;
        // defaultFont switches on kind, so kind must already be set; computeWidth and
        // computeHeight then read font.
        font = defaultFont();
        width = computeWidth();
        height = computeHeight();
    }

    public MenuItem() {
        labelIndex = 52;
        kind = 0;
        font = 64;
        width = computeWidth();
        height = computeHeight();
    }

    public MenuItem(byte kind, Object value) {
        this.kind = kind;
        this.value = value;
        font = defaultFont();
        width = computeWidth();
        height = computeHeight();
    }

    public MenuItem(byte kind, int font, Object value) {
        this.kind = kind;
        this.value = value;
        this.font = font;
        width = computeWidth();
        height = computeHeight();
    }

    // ── icon setter ─────────────────────────────────
    public final void refreshIcon() {
        // The height is recomputed after iconIndex is set because computeHeight adds the icon
        // height and refreshes valueOffset.
        iconIndex = 17;
        height = computeHeight();
        if (iconIndex >= 0) {
            iconWidth = ClipUtil.textWidth(0, GameCanvas.texts[iconIndex]);
        }
    }

    // ── default font per kind ────────────────────────
    private int defaultFont() {
        // Kinds 0 and 4 get font 0 and kind 6 gets 32; every other kind, unknown ones included,
        // gets 2.
        switch (kind) {
            case 0:
            case 4:              // SPINNER
                return 0;
            case 1:
            case 2:
                return 2;
            case 6:
                return 32;
            case 3:              // IMAGE
            case 5:              // SPRITE_ICON
            case 7:              // DUAL_LABEL
            default:
                return 2;
        }
    }

    private int computeHeight() {
        // The icon height goes into valueOffset and is added to every case with a nonzero base
        // height; the cases that return 0 drop it.
        int extra = 0;
        if (iconIndex >= 0) extra = ClipUtil.iconHeight();
        valueOffset = extra;

        switch (kind) {
            case 0:              // text
            case 1:
            case 6:
                // A String value or a label id gives one line; a String[] value gives one line per
                // entry, so 2 strings at lineHeight 10 give 20 plus the icon.
                if (value instanceof String || labelIndex >= 0) {
                    return ClipUtil.lineHeight(font) + extra;
                } else if (value instanceof String[]) {
                    return ClipUtil.lineHeight(font) * ((String[]) value).length + extra;
                }
                return 0;

            case 2:              // MULTI_LINE_TEXT
                // One line height per line, as paintAt steps them. For example, 3 lines with
                // lineHeight 12 give 36, plus the icon. A null value throws here.
                return ClipUtil.lineHeight(font) * ((String[]) value).length
                        + extra;

            case 3:              // IMAGE
                Image img = (Image) value;
                return img != null ? img.getHeight() + extra : 0;

            case 4:              // SPINNER
                return ClipUtil.lineHeight(font) + extra;

            case 7:              // DUAL_LABEL
                return ClipUtil.lineHeight(font) + extra;

            default:             // SPRITE_ICON (5) and anything else
                return 0;
        }
    }

    // ── width helpers ───────────────────────────────
    private int computeWidth() {
        // Only single-line captions and images are measured; kinds 2, 5 and 7 stay 0 wide, and so
        // does a spinner without a label, since its payload is an array rather than a String.
        int w = 0;
        switch (kind) {
            case 0:              // text
            case 1:
            case 4:              // SPINNER
            case 6:
                // A label id wins over a String payload, in the same order paintAt checks them.
                if (labelIndex >= 0) {
                    w = ClipUtil.textWidth(font, GameCanvas.texts[labelIndex]);
                } else if (value instanceof String) {
                    w = ClipUtil.textWidth(font, (String) value);
                }
                break;
            case 3:              // IMAGE
                Image img = (Image) value;
                if (img != null) w = img.getWidth();
                break;
        }
        return w;
    }

    // ── value accessor for selectable items ─────────
    public final int currentValueWidth() {
        // Measures only the option the spinner is showing; an int[] holds ids into
        // GameCanvas.texts, and any other payload returns -1.
        if (value instanceof String[]) {
            return ClipUtil.textWidth(font, ((String[]) value)[selectedIndex]);
        }
        if (value instanceof int[]) {
            return ClipUtil.textWidth(font, GameCanvas.texts[((int[]) value)[selectedIndex]]);
        }
        return -1;
    }

    // ── paint: left-aligned ──────────────────────────
    public final void paintLeft(Graphics graphics) {
        if (kind != 3) {
            // Text rows are anchored at their bottom edge, 6 pixels above the screen bottom;
            // images are anchored at their top: with screenHeight 320 and height 21, y is 320 - 30
            // = 290, so the image spans 290 to 311.
            int x = 3;
            int y = GameCanvas.screenHeight - 6;
            paintAt(graphics, x, y, 36, 0);   // 36 = LEFT | BOTTOM
        } else {
            int x = 3;
            int y = GameCanvas.screenHeight - (39 + height) / 2;
            paintAt(graphics, x, y, 20, 0);   // 20 = LEFT | TOP
        }
    }

    // ── paint: right-aligned ─────────────────────────
    public final void paintRight(Graphics graphics) {
        if (kind != 3) {
            // Same placement as paintLeft, measured 3 pixels in from the right edge with RIGHT in
            // place of LEFT.
            int x = GameCanvas.screenWidth - 3;
            int y = GameCanvas.screenHeight - 6;
            paintAt(graphics, x, y, 40, 0);   // 40 = RIGHT | BOTTOM
        } else {
            int x = GameCanvas.screenWidth - 3;
            int y = GameCanvas.screenHeight - (39 + height) / 2;
            paintAt(graphics, x, y, 24, 0);   // 24 = RIGHT | TOP
        }
    }

    // ── paint: explicit anchor ───────────────────────
    public final void paintAt(Graphics graphics, int x, int y, int anchor, int spacing) {
        // Kind -1 and hidden items draw nothing; the spacing argument is read only by kind 7.
        if (kind == -1) return;
        if (!visible) return;

        // icon label (drawn above the item)
        if (iconIndex >= 0) {
            // The icon caption is drawn at the given point and the body moves down by the icon
            // height, the same amount computeHeight counts in valueOffset.
            ClipUtil.drawText(font, GameCanvas.texts[iconIndex], x, y, anchor);
            y += ClipUtil.iconHeight();
        }

        // vertical centering offset for non-sprite, non-image rows
        if (kind != 5 && kind != 3) {
            // Text kinds shift down by half the font height; images and sprites are drawn exactly
            // at y.
            y += ClipUtil.fontHeight(font) / 2;
        }

        switch (kind) {
            case 0:          // text
            case 1:
            case 6:
                if (labelIndex >= 0) {
                    ClipUtil.drawText(font, GameCanvas.texts[labelIndex], x, y, anchor);
                } else {
                    ClipUtil.drawText(font, (String) value, x, y, anchor);
                }
                break;

            case 2: {       // MULTI_LINE_TEXT
                String[] lines = (String[]) value;
                int lh = ClipUtil.lineHeight(font);
                // Each line is drawn lineHeight below the previous one, which matches the height
                // computeHeight gives kind 2.
                for (int i = 0; i < lines.length; i++, y += lh) {
                    ClipUtil.drawText(font, lines[i], x, y, anchor);
                }
                break;
            }

            case 3:          // IMAGE
                Image img = (Image) value;
                if (img != null) graphics.drawImage(img, x, y, anchor);
                break;

            case 4:          // SPINNER
                // Strings are drawn directly, while an int[] holds ids into GameCanvas.texts.
                if (value instanceof String[]) {
                    ClipUtil.drawText(font, ((String[]) value)[selectedIndex], x, y, anchor);
                } else if (value instanceof int[]) {
                    ClipUtil.drawText(font, GameCanvas.texts[((int[]) value)[selectedIndex]], x, y, anchor);
                }
                break;

            case 5:          // SPRITE_ICON
                ((Sprite) value).paint(graphics, x, y);
                break;

            case 7: {        // DUAL_LABEL (left + right columns)
                // The anchor argument is not used here: the first string is anchored LEFT|TOP (20)
                // half the spacing left of x, and the second RIGHT|TOP (24) half the spacing
                // right; with x 120 and spacing 200 they anchor at 20 and 220.
                String[] pair = (String[]) value;
                ClipUtil.drawText(font, pair[0], x - spacing / 2, y, 20);
                ClipUtil.drawText(font, pair[1], x + spacing / 2, y, 24);
                break;
            }
        }
    }

    // ── input handling for interactive types ────────
    public final void handleKey(int keyCode) {
        // Both directions wrap: with 3 options, next from index 2 goes to 0 and previous from 0
        // goes to 2; other key codes and other payload types leave the index unchanged.
        if (kind != 4) return;          // only SPINNER responds to keys

        if (keyCode == 16384) {         // next option
            if (value instanceof String[]) {
                String[] opts = (String[]) value;
                if (++selectedIndex > opts.length - 1) selectedIndex = 0;
            } else if (value instanceof int[]) {
                int[] opts = (int[]) value;
                if (++selectedIndex > opts.length - 1) selectedIndex = 0;
            }
        } else if (keyCode == 4096) {   // previous option
            if (value instanceof String[]) {
                String[] opts = (String[]) value;
                if (--selectedIndex < 0) selectedIndex = (byte) (opts.length - 1);
            } else if (value instanceof int[]) {
                int[] opts = (int[]) value;
                if (--selectedIndex < 0) selectedIndex = (byte) (opts.length - 1);
            }
        }
    }

    // ── static lookup table ─────────────────────────
    public static final String[] tallyMarks = {
            "",
            "II",
            "IIII",
            "IIIIII",
            "IIIIIIII"
    };
}
