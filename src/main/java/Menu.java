/*
 * Keeps an ordered list of MenuItems with a cursor and an inclusive window of item indices that
 * fits the available height, and turns key, pointer and drag input into cursor or scroll moves.
 * The type field picks the behaviour: 0 steps the cursor one entry at a time, 1 pages whole
 * windows, and 2 scrolls the whole content by pixels through scrollY. Moves go through move, which
 * respects wrap and then calls updateVisibleRange to slide the window. paint calls update first,
 * which redoes the layout whenever the screen area changes. Activations and value changes are
 * passed to the GameCanvas handler, and opening a linked menu sets handler.currentMenu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {
    private Vector items;
    /**
     * Alignment bits passed to every item's paintAt. Bit 1 centres items on scrollX = half the
     * inner width and also centres their touch boxes; bit 4 puts scrollX at 0. The constructor
     * sets 17, which has bit 1 set.
     */
    private int layoutFlags;
    /**
     * Only compared with -1: when it is set and the screen is wider than it is tall, getTopY lifts
     * the menu by 123 pixels.
     */
    protected int mode;
    public int x;
    public int y;
    private int rightMargin;
    public int bottomMargin;
    /**
     * Vertical pixel offset added to the top of the first row. In type 2 it runs from 0 down to
     * -(contentHeight - availableHeight); with centered it holds half the spare height.
     */
    public int scrollY;
    /**
     * Drag distance in pixels not yet turned into moves; its sign is flipped for types 1 and 2.
     */
    private int dragAccum;
    /**
     * Soft-key entry painted at the left; the fire keys check it before they look at the cursor
     * entry.
     */
    public MenuItem headItem;
    /**
     * Soft-key entry painted at the right and activated by raw key 4 while it is visible.
     */
    public MenuItem tailItem;
    public GameCanvas handler;
    private int lastHeight;
    /**
     * Time of the last animate call that produced at least one pixel of scroll.
     */
    private long lastTick;
    private int scrollX;
    /**
     * Summed item height set by reset: all items in type 2, only visible ones otherwise. The type
     * 2 scroll limits derive from it.
     */
    public int contentHeight;
    public byte kind = -1;
    public boolean wrap = true;
    public byte type = 0;
    public boolean hidden = false;
    /**
     * Whether some visible item lies before firstVisible or after lastVisible; in type 0 these
     * flags gate the scroll arrows.
     */
    private boolean hasPrevious;
    private boolean hasNext;
    /**
     * -1 marks no drag in progress, so the next drag event only records its position.
     */
    private int pointerX;
    private int pointerY;
    public boolean centered = false;
    private int lastWidth;
    /**
     * Set by the navigation keys in type 2; while one of them is true, each animate call scrolls
     * that way.
     */
    public boolean pendingBack;
    public boolean pendingForward;
    /**
     * Inclusive index range of the items that are painted and hit-tested; hidden items inside it
     * are skipped.
     */
    private int firstVisible = 0;
    private int lastVisible = 0;
    /**
     * Index of the selected item, or -1 when the list is empty at reset. In type 2 it stays at 0
     * while only scrollY changes.
     */
    public int cursor = -1;
    /**
     * Widest visible item and summed visible height, both filled by recalcLayout.
     */
    public int maxWidth;
    public int totalHeight;

    public Menu(int x, int y, int rightMargin, int bottomMargin, int mode) {
        this(x, y, rightMargin, bottomMargin, mode, true);
    }

    /**
     * With scaled, each coordinate is multiplied by 1.5 and truncated, so x 7 becomes 105 / 10 =
     * 10. The cursor stays -1 until reset is called.
     */
    public Menu(int x, int y, int rightMargin, int bottomMargin, int mode, boolean scaled) {
        this.layoutFlags = 17;
        this.mode = -1;
        if (scaled) {
            this.x = (x * 15) / 10;
            this.y = (y * 15) / 10;
            this.rightMargin = (rightMargin * 15) / 10;
            this.bottomMargin = (bottomMargin * 15) / 10;
        } else {
            this.x = x;
            this.y = y;
            this.rightMargin = rightMargin;
            this.bottomMargin = bottomMargin;
        }
        this.mode = mode;
        this.items = new Vector();
    }

    /**
     * Refreshes the layout sizes but leaves the cursor and window alone; reset is what selects the
     * first visible entry.
     */
    public final void addItem(MenuItem menuItem) {
        this.items.addElement(menuItem);
        recalcLayout();
    }

    public final void recalcLayout() {
        this.maxWidth = 0;
        this.totalHeight = 0;
        for (int index = this.items.size() - 1; index >= 0; index--) {
            MenuItem menuItem = (MenuItem) this.items.elementAt(index);
            if (menuItem.visible) {
                this.maxWidth = Math.max(this.maxWidth, menuItem.width);
                this.totalHeight += menuItem.height;
            }
        }
    }

    /**
     * Kind 2 takes a String array and adds one kind-1 entry per string, and it switches the menu
     * to paged type 1. Any other kind wraps obj in a single entry.
     */
    public final void addTyped(byte itemKind, Object obj) {
        if (itemKind == 2) {
            this.type = 1;
            for (int i = 0; i < ((String[]) obj).length; i++) {
                addItem(new MenuItem((byte) 1, ((String[]) obj)[i]));
            }
            return;
        }
        addItem(new MenuItem(itemKind, obj));
    }

    /**
     * Needs the cursor to be inside the list; with cursor -1, Vector.elementAt throws
     * ArrayIndexOutOfBoundsException.
     */
    public final MenuItem getSelectedItem() {
        return (MenuItem) this.items.elementAt(this.cursor);
    }

    public final void clear() {
        this.items.removeAllElements();
    }

    /**
     * Selects the first entry and recomputes contentHeight. In type 2 the window spans every item
     * and scrolling restarts at 0. Otherwise leading hidden items are skipped, which requires at
     * least one visible item. lastVisible is set equal to firstVisible, so updateVisibleRange
     * takes its downward-filling branch from the cursor.
     */
    public final void reset() {
        this.firstVisible = 0;
        this.contentHeight = 0;
        if (this.type == 2) {
            this.cursor = this.firstVisible;
            this.lastVisible = this.items.size() - 1;
            this.scrollY = 0;
            int total = 0;
            for (int index = this.items.size() - 1; index >= 0; index--) {
                total += ((MenuItem) this.items.elementAt(index)).height;
            }
            this.contentHeight = total;
        } else if (!this.items.isEmpty()) {
            while (!((MenuItem) this.items.elementAt(this.firstVisible)).visible) {
                this.firstVisible++;
            }
            this.cursor = this.firstVisible;
            this.lastVisible = this.firstVisible;
            for (int index = this.items.size() - 1; index >= 0; index--) {
                MenuItem menuItem = (MenuItem) this.items.elementAt(index);
                if (menuItem.visible) {
                    this.contentHeight += menuItem.height;
                }
            }
        } else {
            this.cursor = -1;
        }
        updateVisibleRange();
        recalcLayout();
    }

    /**
     * The side soft keys are painted even when hidden is set, because hidden suppresses only the
     * scroll arrows. In type 0 an arrow also needs an entry that is actually outside the window,
     * so wrap alone does not show one.
     */
    public final void paintArrows(Graphics graphics) {
        if (this.headItem != null && this.headItem.visible) {
            this.headItem.paintLeft(graphics);
        }
        if (this.tailItem != null && this.tailItem.visible) {
            this.tailItem.paintRight(graphics);
        }
        if (this.hidden) {
            return;
        }
        boolean canBack = canScrollBack();
        boolean canForward = canScrollForward();
        if (canBack && this.type == 0) {
            canBack = this.hasPrevious;
        }
        if (canForward && this.type == 0) {
            canForward = this.hasNext;
        }
        int centerX = GameCanvas.screenWidth / 2;
        // The arrow image holds two frames stacked vertically, so height is half the image. arrowY
        // centres one frame in the bottom 26 pixels: with height 10 the frame spans screenHeight -
        // 18 to screenHeight - 8.
        Image image = GameCanvas.images[2];
        int width = image.getWidth();
        int height = image.getHeight() / 2;
        int arrowY = GameCanvas.screenHeight - ((26 + height) / 2);
        if (canForward) {
            GameCanvas.saveClip(graphics);
            // Drawing the image height pixels above the clip shows its lower frame for the forward
            // arrow, left of centre. The back arrow, right of centre, shows the upper frame.
            // Anchor 20 is TOP | LEFT.
            GameCanvas.setClip(graphics, centerX - width, arrowY, width, height);
            graphics.drawImage(image, centerX - width, arrowY - height, 20);
            GameCanvas.restoreClip(graphics);
        }
        if (canBack) {
            GameCanvas.saveClip(graphics);
            GameCanvas.setClip(graphics, centerX, arrowY, width, height);
            graphics.drawImage(image, centerX, arrowY, 20);
            GameCanvas.restoreClip(graphics);
        }
    }

    /**
     * Relayout happens only when the inner width or available height differs from the last seen
     * values. The first call therefore resets the menu unless both values are 0.
     */
    public final void update() {
        int innerWidth = getInnerWidth();
        int availableHeight = getAvailableHeight();
        if (innerWidth != this.lastWidth || availableHeight != this.lastHeight) {
            this.lastWidth = innerWidth;
            this.lastHeight = availableHeight;
            int previousCursor = this.cursor;
            reset();
            if (this.type == 0) {
                // step back to the previously selected entry after the relayout
                for (int index = 0; index < previousCursor; index++) {
                    if (((MenuItem) this.items.elementAt(index)).visible) {
                        // Action 32 advances the cursor through handleKey, which also skips hidden
                        // and unselectable entries. It is replayed once for each visible item
                        // before the old cursor.
                        handleKey(0, 32);
                    }
                }
            }
            if ((this.layoutFlags & 1) != 0) {
                this.scrollX = innerWidth / 2;
            } else if ((this.layoutFlags & 4) != 0) {
                this.scrollX = 0;
            }
        }
        // Centering is redone on every call. For example, available height 200 and content 120
        // give scrollY 40, while content taller than the area keeps 0.
        if (this.centered) {
            this.scrollY = 0;
            if (availableHeight > this.contentHeight) {
                this.scrollY = (availableHeight - this.contentHeight) / 2;
            }
        }
    }

    /**
     * Only the window firstVisible..lastVisible is drawn, with rows stacked by height from the top
     * plus scrollY.
     */
    public final void paint(Graphics graphics) {
        update();
        int innerWidth = getInnerWidth();
        int availableHeight = getAvailableHeight();
        GameCanvas.saveClip(graphics);
        int itemX = this.x + this.scrollX;
        int topY = getTopY() + this.scrollY;
        // Type 2 clips to the menu rectangle, so rows that are scrolled partly out are cut off.
        if (this.type == 2) {
            graphics.setClip(this.x, getTopY(), innerWidth, availableHeight);
            ClipUtil.reset();
        }
        if (!this.items.isEmpty()) {
            for (int index = this.firstVisible; index <= this.lastVisible; index++) {
                MenuItem menuItem = (MenuItem) this.items.elementAt(index);
                if (menuItem.visible) {
                    // Selected entries of kind 0 or 4 are drawn with font 32, and the item's own
                    // font is put back afterwards.
                    if (menuItem.kind == 0 || menuItem.kind == 4) {
                        if (this.cursor == index) {
                            int savedMode = menuItem.font;
                            menuItem.font = 32;
                            menuItem.paintAt(graphics, itemX, topY, this.layoutFlags, innerWidth);
                            menuItem.font = savedMode;
                        } else {
                            menuItem.paintAt(graphics, itemX, topY, this.layoutFlags, innerWidth);
                        }
                    } else {
                        menuItem.paintAt(graphics, itemX, topY, this.layoutFlags, innerWidth);
                    }
                    topY += menuItem.height;
                }
            }
        }
        GameCanvas.restoreClip(graphics);
    }

    /**
     * Elapsed time converts to pixels with rounding: 50 ms gives (4500 + 500) / 1000 = 5. lastTick
     * moves only when step is positive, so short frames add up until at least 6 ms have passed.
     * The cap also limits the first call, when lastTick is 0, to 90 pixels.
     */
    public final void animate() {
        long now = System.currentTimeMillis();
        // scroll by 90 pixels per second, elapsed time capped at one second
        int step = (int) ((90 * Math.min(now - this.lastTick, 1000L) + 500L) / 1000L);
        if (step > 0) {
            this.lastTick = now;
        }
        // Animated scrolls are continuous moves, which never wrap.
        if (this.pendingBack) {
            move(false, true, step);
        } else if (this.pendingForward) {
            move(true, true, step);
        }
    }

    /**
     * Handles the fire keys, the right soft key, the two navigation directions and the two
     * value-change keys in that order. The fire and soft-key branches return once they are
     * handled.
     */
    public final void handleKey(int raw, int action) {
        // For fire, a visible head item with a linked menu wins, then any head item in type 2.
        // Otherwise the cursor entry either opens its linked menu, which is reset, or is
        // activated. That last branch needs both a cursor and a non-null head item.
        if (raw == 2 || raw == 8192 || action == 8) {
            if (this.headItem != null && this.headItem.visible && this.headItem.linkedMenu != null) {
                // Activating the head item first moves focus to its linked menu, so the handler
                // sees the new focus when it is called.
                this.handler.currentMenu = this.headItem.linkedMenu;
                this.handler.onItemActivated(this, this.headItem);
                return;
            } else if (this.type == 2 && this.headItem != null) {
                this.handler.onItemActivated(this, this.headItem);
                return;
            } else {
                if (this.cursor >= 0 && this.headItem != null) {
                    MenuItem selectedItem = getSelectedItem();
                    if (selectedItem.linkedMenu != null) {
                        this.handler.currentMenu = selectedItem.linkedMenu;
                        selectedItem.linkedMenu.reset();
                        return;
                    } else {
                        this.handler.onItemActivated(this, selectedItem);
                        return;
                    }
                }
                return;
            }
        }
        // The tail item's linked menu becomes current before the handler runs; without a linked
        // menu the handler still gets the activation.
        if (raw == 4) {
            if (this.tailItem == null || !this.tailItem.visible) {
                return;
            }
            if (this.tailItem.linkedMenu != null) {
                this.handler.currentMenu = this.tailItem.linkedMenu;
            }
            this.handler.onItemActivated(this, this.tailItem);
            return;
        }
        // Outside type 2 the step repeats in the same direction until the cursor lands on a
        // visible, selectable entry, so navigation needs at least one such entry. raw 65536 or
        // action 32 advances, and raw 1024 or action 16 goes back.
        if (this.type != 2) {
            do {
                if (raw == 65536 || action == 32) {
                    move(false, false, 0);
                } else if (raw == 1024 || action == 16) {
                    move(true, false, 0);
                }
            } while (this.items.size() != 0 && (!((MenuItem) this.items.elementAt(this.cursor)).visible || !((MenuItem) this.items.elementAt(this.cursor)).selectable));
        } else if (raw == 65536 || action == 32) {
            this.pendingBack = true;
        } else if (raw == 1024 || action == 16) {
            this.pendingForward = true;
        }
        // Value keys are passed to the cursor entry, and then the handler receives its new
        // selectedIndex.
        if (raw == 16384 || action == 128) {
            if (this.items.size() > 0) {
                MenuItem menuItem = (MenuItem) this.items.elementAt(this.cursor);
                menuItem.handleKey(16384);
                this.handler.onItemChanged(menuItem, menuItem.selectedIndex);
                return;
            }
            return;
        }
        if ((raw != 4096 && action != 64) || this.items.size() <= 0) {
            return;
        }
        MenuItem menuItem = (MenuItem) this.items.elementAt(this.cursor);
        menuItem.handleKey(4096);
        this.handler.onItemChanged(menuItem, menuItem.selectedIndex);
    }

    /**
     * A touch picks the row whose band contains touchY, walking the visible rows of the window
     * from the top plus scrollY. Type 2 ignores presses.
     */
    public final void handlePointerPressed(int touchX, int touchY) {
        this.pointerX = -1;
        this.pointerY = -1;
        if (this.type == 2 || this.items.isEmpty()) {
            return;
        }
        int originX = this.x + this.scrollX;
        int topY = getTopY() + this.scrollY;
        for (int index = this.firstVisible; index <= this.lastVisible; index++) {
            MenuItem menuItem = (MenuItem) this.items.elementAt(index);
            if (menuItem.visible) {
                if (touchY >= topY && touchY < topY + menuItem.height) {
                    int hitLeft = originX;
                    // Kind 4 entries are hit only on the width of their current value. Entries
                    // with an icon use valueOffset instead when it is wider, centred the same way
                    // under bit 1.
                    int hitWidth = menuItem.kind == 4 ? menuItem.currentValueWidth() : menuItem.width;
                    if ((this.layoutFlags & 1) != 0) {
                        hitLeft -= hitWidth / 2;
                    }
                    if (menuItem.iconWidth > 0) {
                        int valueLeft = originX;
                        if ((this.layoutFlags & 1) != 0) {
                            valueLeft = originX - (menuItem.valueOffset / 2);
                        }
                        if (menuItem.valueOffset > hitWidth) {
                            hitLeft = valueLeft;
                            hitWidth = menuItem.valueOffset;
                        }
                    }
                    // A tap on the selected row sets tapOnSelected. A tap on another row steps the
                    // cursor there one move at a time. A touch inside the row band but beside the
                    // hit box does nothing.
                    if (touchX >= hitLeft && touchX < hitLeft + hitWidth) {
                        if (index == this.cursor) {
                            GameCanvas.screen.tapOnSelected = true;
                            return;
                        }
                        while (index < this.cursor) {
                            move(true, false, 0);
                        }
                        while (index > this.cursor) {
                            move(false, false, 0);
                        }
                        return;
                    }
                    return;
                }
                topY += menuItem.height;
            }
        }
    }

    public final void handlePointerReleased() {
        this.pointerX = -1;
        this.pointerY = -1;
    }

    /**
     * Drags are measured in pixels against the previous position. In type 2 the whole accumulated
     * amount scrolls at once, and a negative total scrolls back toward scrollY 0. Other types turn
     * every full 45 pixels into one cursor move.
     */
    public final void handlePointerDragged(int dragX, int dragY) {
        if (this.pointerX == -1) {
            this.pointerX = dragX;
            this.pointerY = dragY;
            this.dragAccum = 0;
            return;
        }
        int delta = dragY - this.pointerY;
        this.pointerX = dragX;
        this.pointerY = dragY;
        if (this.type == 1 || this.type == 2) {
            this.dragAccum -= delta;
        } else {
            this.dragAccum += delta;
        }
        if (this.dragAccum == 0) {
            return;
        }
        if (this.type == 2) {
            move(this.dragAccum < 0, true, Math.abs(this.dragAccum));
            this.dragAccum = 0;
            return;
        }
        // every 45 pixels of dragging moves the cursor by one entry
        while (Math.abs(this.dragAccum) >= 45) {
            // Example in type 0: deltas of 20, 20 and 10 give 50, which makes one forward move and
            // leaves 5. A step onto a hidden or unselectable entry keeps the total, so the loop
            // steps again. Stuck on such an entry at the first index, the total becomes +45; at
            // the last index it becomes -45, which turns the next step around.
            if (this.dragAccum <= -45) {
                move(true, true, 0);
                if (this.items.isEmpty() || (((MenuItem) this.items.elementAt(this.cursor)).visible && ((MenuItem) this.items.elementAt(this.cursor)).selectable)) {
                    this.dragAccum += 45;
                } else if (this.cursor == 0) {
                    this.dragAccum = 45;
                }
            }
            if (this.dragAccum >= 45) {
                move(false, true, 0);
                if (this.items.isEmpty() || (((MenuItem) this.items.elementAt(this.cursor)).visible && ((MenuItem) this.items.elementAt(this.cursor)).selectable)) {
                    this.dragAccum -= 45;
                } else if (this.cursor == this.items.size() - 1) {
                    this.dragAccum = -45;
                }
            }
        }
    }

    /**
     * backward lowers the cursor or raises scrollY. At either end of the list, outside type 2, the
     * move wraps to the other end only when wrap is on and the move is not continuous.
     */
    private void move(boolean backward, boolean continuous, int amount) {
        if (backward) {
            if (!canScrollBack()) {
                return;
            }
        } else if (!canScrollForward()) {
            return;
        }
        int size = this.items.size();
        if (backward) {
            if (this.cursor <= 0 && this.type != 2) {
                if (!this.wrap || continuous) {
                    return;
                }
                this.cursor = size - 1;
                updateVisibleRange();
                return;
            }
            if (this.type != 1) {
                if (this.type == 2) {
                    // Type 2 scrolls by at most amount without passing the top: with scrollY -30
                    // and amount 50, scrollY gains 30 and stops at 0.
                    int distance = -this.scrollY;
                    this.scrollY += Math.min(distance, amount);
                    return;
                }
                this.cursor--;
                updateVisibleRange();
                return;
            }
            // Paged mode makes the entry just before the page the cursor, with the window below it,
            // so that updateVisibleRange fills the page backward from it.
            if (this.firstVisible - 1 >= 0) {
                this.cursor = this.firstVisible - 1;
                this.firstVisible = this.lastVisible = this.cursor - 1;
                updateVisibleRange();
                return;
            }
            return;
        }
        if (this.cursor >= size - 1 && this.type != 2) {
            if (!this.wrap || continuous) {
                return;
            }
            this.cursor = 0;
            updateVisibleRange();
            return;
        }
        if (this.type != 1) {
            if (this.type == 2) {
                // remaining is how far scrolling can still go: content 300, available 200 and
                // scrollY -80 give 20, so amount 50 leaves scrollY at -100.
                int remaining = (this.contentHeight - getAvailableHeight()) + this.scrollY;
                this.scrollY -= Math.min(remaining, amount);
                return;
            }
            this.cursor++;
            updateVisibleRange();
            return;
        }
        // Paging forward starts the next window just after the current one, with the cursor on its
        // first entry. On the last page nothing changes.
        if (this.lastVisible + 1 < size) {
            this.firstVisible = this.lastVisible + 1;
            this.cursor = this.firstVisible;
            updateVisibleRange();
        }
    }

    public final int getTopY() {
        if (this.mode != -1 && GameCanvas.screenWidth > GameCanvas.screenHeight) {
            return this.y - 123;
        }
        return this.y;
    }

    /**
     * Both sizes are read from the current screen, so they change when the screen size changes,
     * which update detects.
     */
    public final int getInnerWidth() {
        return GameCanvas.screenWidth - this.x - this.rightMargin;
    }

    public final int getAvailableHeight() {
        return GameCanvas.screenHeight - getTopY() - this.bottomMargin;
    }

    /**
     * Outside type 2 the window slides only when the cursor leaves it. A cursor at or before
     * firstVisible starts the window there and extends it down; a cursor past lastVisible ends the
     * window there and extends it up, in both cases while the visible heights still fit. Example:
     * heights of 40, available 100 and cursor 5 past lastVisible 3 give a window of 4..5.
     */
    private void updateVisibleRange() {
        int size = this.items.size();
        int availableHeight = getAvailableHeight();
        if (this.type != 2) {
            if (this.cursor == -1) {
                return;
            }
            if (this.cursor <= this.firstVisible) {
                this.firstVisible = this.cursor;
                for (int index = this.firstVisible; index < size; index++) {
                    MenuItem menuItem = (MenuItem) this.items.elementAt(index);
                    if (menuItem.visible) {
                        availableHeight -= menuItem.height;
                        if (availableHeight < 0) {
                            break;
                        }
                        this.lastVisible = index;
                    }
                }
            } else if (this.cursor > this.lastVisible) {
                this.lastVisible = this.cursor;
                for (int index = this.lastVisible; index >= 0; index--) {
                    MenuItem menuItem = (MenuItem) this.items.elementAt(index);
                    if (menuItem.visible) {
                        availableHeight -= menuItem.height;
                        if (availableHeight < 0) {
                            break;
                        }
                        this.firstVisible = index;
                    }
                }
            }
            // The flags scan past hidden items, so they report a visible entry anywhere beyond the
            // window, not only the adjacent one.
            this.hasPrevious = false;
            if (this.firstVisible > 0) {
                int index = this.firstVisible - 1;
                while (true) {
                    if (index >= 0) {
                        if (!((MenuItem) this.items.elementAt(index)).visible) {
                            index--;
                        } else {
                            this.hasPrevious = true;
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
            this.hasNext = false;
            if (this.lastVisible < this.items.size() - 1) {
                int index = this.lastVisible + 1;
                while (true) {
                    if (index < this.items.size()) {
                        if (!((MenuItem) this.items.elementAt(index)).visible) {
                            index++;
                        } else {
                            this.hasNext = true;
                            return;
                        }
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Outside type 2, wrap allows a move from anywhere; without wrap, the entry immediately before
     * the cursor must be visible.
     */
    private boolean canScrollBack() {
        if (this.type == 2) {
            return this.scrollY < 0;
        }
        if (this.wrap || (this.cursor > 0 && ((MenuItem) this.items.elementAt(this.cursor - 1)).visible)) {
            return true;
        }
        return false;
    }

    /**
     * Type 2 can scroll forward while -scrollY is under the overflow: content 300 in a height of
     * 200 allows it until scrollY reaches -100.
     */
    private boolean canScrollForward() {
        if (this.type == 2) {
            return -this.scrollY < this.contentHeight - getAvailableHeight();
        }
        if (this.wrap || (this.cursor < this.items.size() - 1 && ((MenuItem) this.items.elementAt(this.cursor + 1)).visible)) {
            return true;
        }
        return false;
    }
}
