import javax.microedition.lcdui.Graphics;

// ──────────────────────────────────────────────────────────
//  Kart – movement, hit testing and drawing.
// ──────────────────────────────────────────────────────────
public final class Kart {

    // ── palette (RGB) ────────────────────────────────────
    private static final int[] palette = {
        0x0019b602,    // green
        0x000da6fd,    // blue
        0x00990000,    // dark red
        0x00fe9719,    // orange
        0x00bc02da     // magenta
    };
    private static int[] greyPalette;   // grey-scale variants of the above

    // ── greyscale mode flag ──────────────────────────────
    public static boolean greyscale;

    // ── animation step layout ────────────────────────────
    private static final int[] frameOffsets = {
        0,  4,  8, 12, 16, 20  // offset added per animation step
    };
    private static final int[] frameSteps = {
        4,  4,  4,  4,  4,  4  // movement per animation step
    };
    private static final int frameCount = frameOffsets.length;

    // ── position & path ──────────────────────────────────
    private TrackData track;                          // shape data
    private Point position = new Point();           // current world position
    private Point screenPosition = new Point();       // scratch copy used for screen conversion
    private Point startPos;                       // path start
    private Point waypointA;                      // path endpoint A
    private Point waypointB;                      // path endpoint B
    private Point target;                        // current travel target
    private Point velocity;                      // fixed per-frame velocity vector
    private Point movement;                      // movement delta for this frame

    // ── state flags ──────────────────────────────────────
    private boolean reversing;               // target was reached on the last update
    private int type;                    // palette index / type id
    private int startRow;                       // row used when flipped
    private int endRow;                         // row used otherwise
    private int row = -1;                  // current row (-1 = not on a row)
    private int stepIndex;                       // sub-step within the row
    private Sprite sprite;
    public boolean flipped;
    public boolean mirrored;
    public boolean horizontal;           // true = moves along the y axis
    public boolean moving;           // true while stepping forward
    private boolean onTrack;                // true when the last draw was not culled

    // ── static shared state ──────────────────────────────
    public static Kart[] karts;
    public static Kart[] playerKarts;

    private static int[] scratchInts = new int[4];      // shared scratch extents
    private static Point[] scratchPoints;                // shared scratch corners
    public static boolean raceStarted;

    // ── shared row pixel height ──────────────────────────
    private static int rowHeight;

    // ── constructor ──────────────────────────────────────
    public Kart(int type, int trackIndex) {
        if (scratchPoints == null) {
            // initialise static helpers on first use
            scratchPoints = new Point[5];
            for (int i = 0; i < scratchPoints.length; i++) {
                scratchPoints[i] = new Point();
            }
            // Point 4 is the same object as point 0, so the corner list closes itself without
            // being copied.
            scratchPoints[4] = scratchPoints[0];  // corners form a closed loop
            rowHeight = 36;
            // build grey palette
            greyPalette = new int[palette.length];
            for (int i = 0; i < palette.length; i++) {
                // The palette entries have alpha 0, which is kept. The grey uses 30/59/11 percent
                // weights. For example, 0x990000 gives 153*30/100 = 45 (0x2D) on each channel.
                int alpha = palette[i] >>> 24;
                int r = (palette[i] >> 16) & 255;
                int g = (palette[i] >> 8) & 255;
                int b = palette[i] & 255;
                int grey = (r * 30 + g * 59 + b * 11) / 100;
                greyPalette[i] = (alpha << 24) | (grey << 16) | (grey << 8) | grey;
            }
        }
        this.type = type;
        track = TrackData.get(trackIndex);
        // A track index of -1 gets no sprite, and draw() then returns straight away.
        if (trackIndex != -1) {
            sprite = new Sprite(type, (byte) 0);
            sprite.setFrameSub(0, track.getIndex());
        }
    }

    // ── position helpers ─────────────────────────────────
    public final void setPosition(int x, int y) {
        position.set(x, y);
    }

    /**
     * Converts the point (x, y) into the kart's local space and tests it
     * against the kart's outline.
     *
     * Return value semantics:
     * <p><ul>
     * <li>-1  — kart has no type, was culled on the last draw, or the point lies
     *           outside the bounding rect</li>
     * <li> 0  — point is inside the outline</li>
     * <li>>0  — point is inside the bounding rect but outside the outline; value is
     *           the squared distance to the center, scaled by 2^-10 (at least 1)</li>
     * </ul>
     */
    public final long sampleTrack(int x, int y) {
        if (type == -1 || !onTrack) return -1L;

        // convert pixel coords into world units
        int px = x * 682;
        int py = y * 682;

        // pick the bounding rect for the current row
        int[] bounds = row == -1
            ? track.bounds
            : (horizontal
                ? TrackData.get(17 + (endRow - 2)).bounds
                : TrackData.get(endRow - 2 << 2).bounds);

        int dx = px - position.x;
        int dy = py - position.y;

        // check whether the point is inside the local axis-aligned bounding rect
        if (dx < bounds[0] || dx >= bounds[2] || dy < bounds[1] || dy >= bounds[3]) {
            return -1L;
        }

        // ray-casting point-in-polygon test against the outline
        Point[] outline = track.points;
        int crossings = 0;

        // Walks each edge from outline[i] to outline[i+1]; the last point repeats the first, so
        // the loop stops at length - 2.
        for (int edge = outline.length - 2; edge >= 0; --edge) {
            Point lo = outline[edge];
            Point hi;
            if ((hi = outline[edge + 1]).y < lo.y) {
                lo = hi;
                hi = outline[edge];
            }
            // Horizontal edges are skipped, and each edge holds its lower end's y but not its
            // upper end's, so a vertex at the point's y is counted once where the outline passes it.
            if (hi.y > dy && dy >= lo.y && lo.y != hi.y) {
                if (lo.x > dx || hi.x > dx) {
                    // The products are done in long to avoid overflow when coordinates are scaled
                    // by 1024.
                    long dyRatio = (long)(hi.x - lo.x) * (dy - lo.y);
                    long span    = hi.y - lo.y;
                    if ((int)(dyRatio / span) + lo.x < dx) {
                        ++crossings;
                    }
                } else {
                    ++crossings;
                }
            }
        }

        if (crossings % 2 == 1) return 0L;

        // distance from the center of the current row's shape
        Point center = row == -1
            ? track.centroid
            : (horizontal
                ? TrackData.get(17 + (endRow - 2)).centroid
                : TrackData.get(endRow - 2 << 2).centroid);

        // squared distance from the center, scaled by 2^-10
        long result = ((long)(center.x - dx) * (center.x - dx)
                     + (long)(center.y - dy) * (center.y - dy)) >> 10;
        // The result is shifted by 10, so distances under 32 units would become 0; forcing 1 keeps
        // 0 meaning inside only.
        return result == 0L ? 1L : result;   // never return exactly 0 (that means inside the outline)
    }

    // ── drawing ──────────────────────────────────────────
    public final void draw(Graphics graphics, int offsetX, int offsetY,
                           boolean[] flags, int leftClip, int topClip,
                           int rightClip, int bottomClip) {

        if (sprite == null) return;

        // copy position and convert it to screen pixels
        screenPosition.copy(position);
        screenPosition.scale(682L);

        int screenX = screenPosition.getX();
        int screenY = screenPosition.getY();

        // onTrack is cleared before culling, so sampleTrack returns -1 for a kart that was not
        // drawn.
        onTrack = false;

        // -- off-screen cull using the extent rect ---
        if (row == -1) {
            int[] ext = track.bounds;
            // Extents are fixed-point shifted by 10, then scaled by 1.5. For example, 20480 >> 10
            // = 20, and 20 * 1.5 = 30 pixels. Only karts off a row are culled.
            int leftEdge  = (ext[0] >> 10) * 15 / 10;  // 1.5× scale
            int rightEdge = (ext[2] >> 10) * 15 / 10;

            if (screenX + leftEdge > rightClip || screenX + rightEdge < leftClip) return;

            int topEdge    = (ext[1] >> 10) * 15 / 10;
            int bottomEdge = (ext[3] >> 10) * 15 / 10;

            if (screenY + topEdge > bottomClip || screenY + bottomEdge < topClip) return;
        }

        onTrack = true;

        int drawX = offsetX + screenX;
        int drawY = offsetY + screenY;

        if (type == 4) {
            // ── sprite-pair draw path ─────────────────────
            Sprite activeSprite;

            if (horizontal) {
                // Row-based offsets are indexed by (row - 2) * 6 + stepIndex, so row must be at
                // least 2 here.
                int stepOffset = TrackData.yOffsets[(row - 2) * frameCount + stepIndex];
                int rowOffset  = endRow * rowHeight;

                // A kart resting on an end row after the race starts draws only the rest frame and
                // returns when its flip matches flags[0].
                if (raceStarted && (row == -1 || ((row == endRow || row == startRow) && stepIndex == 0))) {
                    if (flags[0] == flipped) {
                        TrackData.kartSprite.setFrameSub(0, 17 + (row - 2));
                        // overrideColor is global; it is set just for this paint and then cleared
                        // back to 0 before any return.
                        VectorSprite.overrideColor = greyscale ? greyPalette[0] : palette[0];
                        if (mirrored) {
                            TrackData.kartSprite.paint(graphics, drawX, drawY);
                        } else {
                            TrackData.kartSprite.paint(graphics, drawX, drawY + stepOffset);
                        }
                        VectorSprite.overrideColor = 0;
                        return;
                    }
                    activeSprite = TrackData.kartSpriteAlt;
                    activeSprite.setFrameSub(0, 17 + (row - 2));
                } else {
                    TrackData.kartSprite.setFrameSub(0, 17 + (endRow - 2));
                    VectorSprite.overrideColor = greyscale ? greyPalette[type] : palette[type];
                    if (mirrored) {
                        TrackData.kartSprite.paint(graphics, drawX, drawY);
                    } else {
                        TrackData.kartSprite.paint(graphics, drawX, drawY + rowOffset);
                    }
                    VectorSprite.overrideColor = 0;
                    activeSprite = sprite;
                    sprite.setFrameSub(1, (row - 2) * frameCount + stepIndex);
                }

                if (!mirrored) {
                    activeSprite.paint(graphics, drawX, drawY + stepOffset);
                    return;
                }
            } else {
                // ── vertical kart sprite ──────────────────
                int stepOffset = TrackData.xOffsets[(row - 2) * frameCount + stepIndex];
                int rowOffset  = endRow * rowHeight;

                if (raceStarted && (row == -1 || ((row == endRow || row == startRow) && stepIndex == 0))) {
                    if (flags[0] == flipped) {
                        VectorSprite.overrideColor = greyscale ? greyPalette[0] : palette[0];
                        TrackData.kartSprite.setFrameSub(0, (row - 2) << 2);
                        if (mirrored) {
                            TrackData.kartSprite.paint(graphics, drawX - stepOffset, drawY);
                        } else {
                            TrackData.kartSprite.paint(graphics, drawX, drawY);
                        }
                        VectorSprite.overrideColor = 0;
                        return;
                    }
                    activeSprite = TrackData.kartSpriteAlt;
                    activeSprite.setFrameSub(0, (row - 2) << 2);
                } else {
                    VectorSprite.overrideColor = greyscale ? greyPalette[type] : palette[type];
                    TrackData.kartSprite.setFrameSub(0, (endRow - 2) << 2);
                    if (mirrored) {
                        TrackData.kartSprite.paint(graphics, drawX - rowOffset, drawY);
                    } else {
                        TrackData.kartSprite.paint(graphics, drawX, drawY);
                    }
                    VectorSprite.overrideColor = 0;
                    activeSprite = sprite;
                    sprite.setFrameSub(0, (row - 2) * frameCount + stepIndex);
                }

                if (mirrored) {
                    // The mirrored vertical sprite is drawn one pixel further left than the base
                    // offset.
                    activeSprite.paint(graphics, drawX - stepOffset - 1, drawY);
                    return;
                }
            }

            activeSprite.paint(graphics, drawX, drawY);

        } else if (raceStarted && flags[0] != flipped) {
            TrackData.kartSpriteAlt.setFrameSub(sprite.frameIndex, sprite.subFrame);
            TrackData.kartSpriteAlt.paint(graphics, drawX, drawY);

        } else if (!raceStarted && flags[type] != flipped) {
            sprite.paint(graphics, drawX, drawY);

        } else {
            // After the start every tinted kart uses palette 0; before it, each kart uses its own
            // type.
            int colorIdx = raceStarted ? 0 : type;
            VectorSprite.overrideColor = greyscale ? greyPalette[colorIdx] : palette[colorIdx];
            TrackData.kartSprite.setFrameSub(sprite.frameIndex, sprite.subFrame);
            TrackData.kartSprite.paint(graphics, drawX, drawY);
            VectorSprite.overrideColor = 0;
        }
    }

    /**
     * True when draw() shows this kart in a solid look (its own sprite, the frozen look, a
     * bridge's extension) rather than the override-colour outline; keep the two rules the same.
     */
    public final boolean isSolid(boolean[] flags) {
        if (sprite == null) return false;
        if (type == 4) {
            return !(raceStarted && (row == -1 || ((row == endRow || row == startRow) && stepIndex == 0))
                     && flags[0] == flipped);
        }
        return raceStarted ? flags[0] != flipped : flags[type] != flipped;
    }

    // ── animation query ──────────────────────────────────
    public final int getFrameIndex() {
        if (type == -1) return type;
        // This must stay the same as the resting test in draw(), so the reported frame matches
        // what is drawn.
        if (raceStarted && (row == -1 || ((row == endRow || row == startRow) && stepIndex == 0))) {
            return 0;
        }
        return type;
    }

    // ── misc accessors ───────────────────────────────────
    public final Point getPosition() {
        return position;
    }

    public final void placeOnRow(int rowA, int rowB) {
        startRow = rowA;
        endRow   = rowB;
        movement = new Point();
        resetRow();
    }

    public final void resetRow() {
        // Which end row is the start depends on flipped.
        row      = flipped ? startRow : endRow;
        stepIndex = 0;
    }

    // ── path management ──────────────────────────────────
    public final void initPath(int startX, int startY, int endX, int endY) {
        movement = new Point();
        velocity  = new Point();
        startPos  = new Point(position);
        waypointA = new Point(startX, startY);
        waypointB = new Point(endX, endY);
        normalizeVelocity();
    }

    /**
     * Moves the kart back to its start, aims it at waypointA and scales the
     * velocity vector to a fixed length.
     */
    public final void normalizeVelocity() {
        position.copy(startPos);
        target = waypointA;
        velocity.setDifference(target, position);

        // scale factor: 2^21 / currentDistance
        int scale = (int)(2097152L / velocity.length());
        velocity.x = (int)((long) velocity.x * scale >> 10);
        velocity.y = (int)((long) velocity.y * scale >> 10);

        reversing = false;
    }

    // ── static per-frame update ──────────────────────────
    public static void updateAll(boolean[] flags) {
        // move every path-following kart
        for (int i = karts.length - 1; i >= 0; --i) {
            Kart kart = karts[i];

            // This line is overwritten for path karts; it only leaves a zero for karts that do not
            // move.
            kart.movement.setRaw(0, 0);          // ← reset displacement each tick

            if (!raceStarted) {
                // movement becomes new position minus old position. It is stored negated here and
                // the new position is added at the end.
                kart.movement.setRaw(-kart.position.x, -kart.position.y);

                // handle reversal request from previous frame
                if (kart.reversing) {
                    // The target switches on the frame after arrival, so the kart rests exactly on
                    // the waypoint for one frame.
                    kart.reversing = false;
                    kart.target = (kart.target == kart.waypointA)
                                  ? kart.waypointB
                                  : kart.waypointA;
                    kart.velocity.x = -kart.velocity.x;
                    kart.velocity.y = -kart.velocity.y;
                }

                // record which side of the target we're on before moving
                boolean sideX = kart.target.x > kart.position.x;
                boolean sideY = kart.target.y > kart.position.y;

                kart.position.add(kart.velocity);

                // if a component crossed the target, snap to it and flag reversal
                if (sideX ^ (kart.target.x > kart.position.x)
                    || sideY ^ (kart.target.y > kart.position.y)) {
                    kart.position.copy(kart.target);
                    kart.reversing = true;
                }

                kart.movement.add(kart.position);
            }
        }

        // step the row-based karts toward their target row
        boolean reverseCheck = flags[4];

        for (int i = playerKarts.length - 1; i >= 0; --i) {
            Kart pk = playerKarts[i];

            // flags[4] compared with flipped decides which end row the kart is heading for.
            boolean needsFlip = (reverseCheck != playerKarts[i].flipped);
            int targetRow     = needsFlip ? pk.endRow : pk.startRow;

            // once the race has started, karts resting on an end row stay put
            if (raceStarted && (pk.row == pk.endRow || pk.row == pk.startRow)
                && pk.stepIndex == 0) continue;

            if (pk.row < targetRow) {
                // step forward
                if (pk.horizontal) {
                    pk.movement.set(0, pk.mirrored
                        ? -frameSteps[pk.stepIndex]
                        :  frameSteps[pk.stepIndex]);
                } else {
                    pk.movement.set(pk.mirrored
                        ? -frameSteps[pk.stepIndex]
                        :  frameSteps[pk.stepIndex], 0);
                }
                ++pk.stepIndex;
                // Six steps make one row; the row number rises after the last step.
                if (pk.stepIndex == frameCount) {
                    pk.stepIndex = 0;
                    ++pk.row;
                }
                pk.moving = true;

            } else if (pk.row > targetRow || (pk.row == targetRow && pk.stepIndex > 0)) {
                // step back
                if (pk.stepIndex == 0) {
                    // Stepping back from step 0 moves to the last step of the previous row.
                    // movement uses that step's size.
                    pk.stepIndex = frameCount - 1;
                    --pk.row;
                } else {
                    --pk.stepIndex;
                }
                if (pk.horizontal) {
                    pk.movement.set(0, pk.mirrored
                        ?  frameSteps[pk.stepIndex]
                        : -frameSteps[pk.stepIndex]);
                } else {
                    pk.movement.set(pk.mirrored
                        ?  frameSteps[pk.stepIndex]
                        : -frameSteps[pk.stepIndex], 0);
                }
                pk.moving = false;

            } else {
                // already at target
                pk.moving = false;
                pk.movement.setRaw(0, 0);
            }
        }
    }

    public final Point getMovement() {
        return movement;
    }

    /**
     * Returns the corner points of the kart's current shape, relative to the
     * kart's origin. The fifth point is the first one again, closing the loop.
     */
    public final Point[] getCornerPoints() {
        if (row == -1) return track.points;

        if (horizontal) {
            // The shift applies to the whole sum. For example, row 3, step 2 gives (72 + 8) << 10
            // = 81920.
            int offset = row * 24 + frameOffsets[stepIndex] << 10;
            scratchPoints[0].x = 0;
            scratchPoints[0].y = mirrored ? -offset : 1024;
            scratchPoints[1].x = 24576;   // fixed extent (24 << 10)
            scratchPoints[1].y = scratchPoints[0].y;
            scratchPoints[2].x = scratchPoints[1].x;
            scratchPoints[2].y = mirrored ? -1024 : offset;
            scratchPoints[3].x = scratchPoints[0].x;
            scratchPoints[3].y = scratchPoints[2].y;
        } else {
            int offset = row * 24 + frameOffsets[stepIndex] << 10;
            scratchPoints[0].x = mirrored ? -offset : 0;
            scratchPoints[0].y = -24576;  // fixed extent (24 << 10)
            scratchPoints[1].x = mirrored ? 0 : offset;
            scratchPoints[1].y = scratchPoints[0].y;
            scratchPoints[2].x = scratchPoints[1].x;
            scratchPoints[2].y = -1024;
            scratchPoints[3].x = scratchPoints[0].x;
            scratchPoints[3].y = scratchPoints[2].y;
        }

        // The same shared scratch array is returned to every kart, so it is overwritten by the
        // next call.
        return scratchPoints;
    }

    /**
     * Returns the kart's bounding extents as [left, top, right, bottom],
     * relative to the kart's origin.
     */
    public final int[] getCornerCoords() {
        if (row == -1) return track.bounds;

        if (horizontal) {
            int offset = row * 24 + frameOffsets[stepIndex] << 10;
            scratchInts[0] = 0;                                   // left
            scratchInts[1] = mirrored ? -offset : 1024;           // top
            scratchInts[2] = 24576;    // right: fixed extent (24 << 10)
            scratchInts[3] = mirrored ? -1024 : offset;           // bottom
        } else {
            int offset = row * 24 + frameOffsets[stepIndex] << 10;
            scratchInts[0] = mirrored ? -offset : 0;              // left
            scratchInts[1] = -24576;   // top: fixed extent (24 << 10)
            scratchInts[2] = mirrored ? 0 : offset;               // right
            scratchInts[3] = -1024;                               // bottom
        }

        // This is also shared scratch; copy it before calling again on another kart.
        return scratchInts;
    }
}
