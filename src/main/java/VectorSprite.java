/*
 * Loads and draws vector sprites whose shapes come from two resources: "/vi" holds one offset per
 * sprite and "/vd" begins with shared palette, mask and dependency tables, then holds one data
 * block per sprite. load must run first; it reads the offsets and globals and creates every
 * VectorSprite unloaded. Callers take references with acquire and drop them with release, and
 * unloadUnused then reads blocks for referenced sprites, frees unreferenced ones and keeps the
 * shared part sprites in step. The drawing methods walk short[] command streams, choosing colours
 * from the active palette and negating x coordinates when mirroring.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Each instance owns one sprite's command streams, frame tables and reference count, while the
 * palettes, mask data, dependencies and part sprites are static and shared by all instances.
 */
public final class VectorSprite extends Effect {

    /**
     * Reused by command type 12: render sets its record and then hands it to renderScaled, so one
     * nested scaled draw uses it at a time.
     */
    private CoordinateCursor cursor;
    /**
     * Remaps a part sprite's anchor byte when mirroring, for anchors 0 to 8: 2 and 6 swap, 4 and 8
     * swap, and every other index maps to 0.
     */
    private byte[] lookup;
    /**
     * Number of six-short entries in records.
     */
    private int recordCount;
    /**
     * Six shorts per record: two sign-extended bytes, then four shorts; command type 12 selects
     * one at record index times 6.
     */
    private short[] records;
    /**
     * Commands for this sprite; each group starts at a commandOffsets entry with a count in its
     * low byte, followed by the commands.
     */
    private short[] drawCommands;
    /**
     * Start positions in drawCommands, indexed by the group number in command types 11 and 12.
     */
    private int[] commandOffsets;
    /**
     * Second command stream; paint and command types 13 and 14 pick groups from it through
     * sharedOffsets.
     */
    private short[] sharedCommands;
    private int[] sharedOffsets;
    /**
     * One bit per command across all masks, read from the byte at a maskOffsets entry by command
     * type 14.
     */
    private static byte[] maskData;
    private static short[] maskOffsets;
    /**
     * One byte per layer; a value of 1 means two extra bytes per frame were read into frameExtras
     * for that layer.
     */
    private byte[] frameFlags;
    private byte[][] frameExtras;
    private byte[] frameParams;
    /**
     * For each sprite, the indices into parts that its type 23 commands draw; null when the stored
     * count is zero or negative.
     */
    private static byte[][] dependencies;
    /**
     * Shared part sprites indexed by part number; unloadUnused creates an entry when a loaded
     * sprite lists it and clears it when none does.
     */
    private static Sprite[] parts;
    /**
     * Active colour table read by every draw; it is the array read from the resource until
     * selectPalette points it at colors or grayPalette.
     */
    private static int[] palette;
    private static int[] colors;
    private static int[] grayPalette;
    /**
     * When non-zero it replaces the main colour of each command in render; outline colours and
     * renderScaled still come from the palette.
     */
    public static int overrideColor;
    /**
     * Set only when readSprite finishes; unloadUnused uses it with refCount to decide whether to
     * read or free this sprite's data.
     */
    private boolean loaded;
    /**
     * Position of each sprite's block in "/vd", one big-endian int per four bytes of "/vi".
     */
    private static int[] spriteOffsets;
    private static VectorSprite[] sprites;
    private static int spriteCount;
    /**
     * Counts outstanding acquire calls; unloadUnused keeps data loaded only while it is above
     * zero.
     */
    private byte refCount;

    // Number of operands following each command type
    private static final byte[] operandCounts = {
        0, 4, 4, 4, 6, 6, 4, 4,
        3, 6, 6, 3, 4, 1, 2, 7,
        5, 5, 8, 6, 6, 6, 7, 6,
        -1, -1, -1
    };

    /**
     * Sets up only the cursor and the mirror anchor table; the sprite's data arrays stay empty
     * until unloadUnused calls readSprite.
     */
    private VectorSprite(short index) {
        this.cursor = new CoordinateCursor();
        this.lookup = new byte[]{0, 0, 6, 0, 8, 0, 2, 0, 4};
    }

    /**
     * Reads the offset index and the global tables, sizing parts to Effects.count so that part
     * numbers index it directly.
     */
    public static void load() {
        parts = new Sprite[Effects.count];

        try {
            DataInputStream stream = new DataInputStream(Main.openResource("/vi"));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int b;
            // Copies the resource one byte at a time until end of stream, so the offset count
            // comes from the bytes actually read.
            while ((b = stream.read()) != -1) {
                buffer.write(b);
            }

            stream.close();
            byte[] data = buffer.toByteArray();
            // Integer division drops trailing bytes: 12 bytes give 3 offsets, and 13 bytes also
            // give 3.
            spriteOffsets = new int[data.length / 4];
            DataInputStream offsetStream = new DataInputStream(new ByteArrayInputStream(data));

            for (int i = 0; i < spriteOffsets.length; i++) {
                spriteOffsets[i] = offsetStream.readInt();
            }

            offsetStream.close();
            // Only the head of "/vd" is read here; sprite blocks are read later by seeking to
            // their spriteOffsets entry.
            DataInputStream resourceStream = new DataInputStream(Main.openResource("/vd"));
            readGlobals(resourceStream);
            resourceStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Swaps only the reference, so the next draw uses the new table; both choices are null until
     * load has read the globals.
     */
    public static void selectPalette(boolean grayscale) {
        palette = grayscale ? grayPalette : colors;
    }

    /**
     * Reads in this order: palette size and ARGB ints, mask offset count and offsets, mask byte
     * length and bytes, sprite count, then each sprite's dependency list; the order must match the
     * resource.
     */
    private static void readGlobals(DataInputStream input) throws IOException {
        palette = new int[input.readShort()];

        int i;
        for (i = 0; i < palette.length; i++) {
            palette[i] = input.readInt();
        }

        colors = new int[palette.length];
        grayPalette = new int[palette.length];

        for (i = 0; i < palette.length; i++) {
            colors[i] = palette[i];
            // Unsigned shift keeps alpha in 0..255 even when the top bit is set.
            int alpha = palette[i] >>> 24;
            // Weighted luminance of the RGB channels
            int gray = ((palette[i] >> 16 & 255) * 30 + (palette[i] >> 8 & 255) * 59 + (palette[i] & 255) * 11) / 100;
            // For 0xFF804020: 128*30 + 64*59 + 32*11 = 7968, divided by 100 gives 79, so the entry
            // becomes 0xFF4F4F4F; the weights sum to 100, so white stays 255.
            grayPalette[i] = alpha << 24 | gray << 16 | gray << 8 | gray;
        }

        short maskCount;
        maskOffsets = new short[maskCount = input.readShort()];

        for (i = 0; i < maskCount; i++) {
            maskOffsets[i] = input.readShort();
        }

        maskData = new byte[input.readInt()];
        GameCanvas.readBytes(input, maskData);
        // Read as an unsigned byte, so up to 255 sprites.
        sprites = new VectorSprite[spriteCount = input.readUnsignedByte()];
        dependencies = new byte[spriteCount][];

        byte dependencyCount;
        for (i = 0; i < spriteCount; i++) {
            // The count is a signed byte; when it is zero or negative no dependency bytes are read
            // and the entry stays null.
            if ((dependencyCount = input.readByte()) > 0) {
                dependencies[i] = new byte[dependencyCount];
                GameCanvas.readBytes(input, dependencies[i]);
            }
        }

        for (i = 0; i < spriteCount; i++) {
            // Every sprite object exists from here on, but none is loaded until it is acquired and
            // unloadUnused runs.
            sprites[i] = new VectorSprite((short) i);
        }

    }

    /**
     * This reads one sprite's block and must follow the file layout exactly: draw commands, group
     * offsets, frame records, per-layer tables, boxes, shared commands, shared offsets, and
     * finally optional pixel tables. Any change in the order shifts every field after it.
     */
    private void readSprite(DataInputStream stream) throws IOException {
        drawCommands = new short[stream.readInt()];

        int i;
        int k;
        for (k = 0; k < drawCommands.length; k++) {
            drawCommands[k] = stream.readShort();
        }

        // A signed short group count, then one int start offset per group.
        commandOffsets = new int[i = stream.readShort()];

        for (short groupIndex = 0; groupIndex < i; groupIndex++) {
            commandOffsets[groupIndex] = stream.readInt();
        }

        recordCount = stream.readShort();
        // Both leading bytes are widened to shorts with their sign kept, so each record occupies
        // exactly six slots.
        records = new short[recordCount * 6];
        i = 0;

        for (k = 0; k < recordCount; k++) {
            records[i++] = stream.readByte();
            records[i++] = stream.readByte();
            records[i++] = stream.readShort();
            records[i++] = stream.readShort();
            records[i++] = stream.readShort();
            records[i++] = stream.readShort();
        }

        int layerCount = stream.readUnsignedByte();
        // rowIndex and colIndex are per-layer tables held by the parent class; render(Sprite, int,
        // int) reads them as the loop limit and the end action.
        rowIndex = new byte[layerCount];
        colIndex = new byte[layerCount];
        frameParams = new byte[layerCount];
        frameFlags = new byte[layerCount];
        GameCanvas.readBytes(stream, rowIndex);
        GameCanvas.readBytes(stream, colIndex);
        GameCanvas.readBytes(stream, frameParams);
        GameCanvas.readBytes(stream, frameFlags);
        frameExtras = new byte[layerCount][];
        super.rowData = new byte[layerCount][];
        super.colData = new byte[layerCount][];

        for (i = 0; i < layerCount; i++) {
            // k is the frame count of this layer; the extras take 2k bytes only when the layer's
            // flag is 1, and rowData and colData take k bytes each.
            k = stream.readUnsignedByte();
            if (frameFlags[i] == 1) {
                frameExtras[i] = new byte[k << 1];
                GameCanvas.readBytes(stream, frameExtras[i]);
            }

            super.rowData[i] = new byte[k];
            super.colData[i] = new byte[k];
            GameCanvas.readBytes(stream, super.rowData[i]);
            GameCanvas.readBytes(stream, super.colData[i]);
        }

        short frameCount = stream.readShort();
        // One long per frame, indexed by the frame byte that getBox reads from rowData.
        boxes = new long[frameCount];

        int frameIndex;
        for (frameIndex = 0; frameIndex < frameCount; frameIndex++) {
            boxes[frameIndex] = stream.readLong();
        }

        sharedCommands = new short[stream.readInt()];

        for (frameIndex = 0; frameIndex < sharedCommands.length; frameIndex++) {
            sharedCommands[frameIndex] = stream.readShort();
        }

        sharedOffsets = new int[stream.readShort()];

        for (frameIndex = 0; frameIndex < sharedOffsets.length; frameIndex++) {
            sharedOffsets[frameIndex] = stream.readInt();
        }

        // One flag byte per frame precedes the pixel tables, and only frames flagged 1 have a
        // table, whose length is a signed byte.
        byte[] flags = new byte[frameCount];
        GameCanvas.readBytes(stream, flags);
        pixelTable = new int[frameCount][];

        for (frameIndex = 0; frameIndex < frameCount; frameIndex++) {
            if (flags[frameIndex] == 1) {
                pixelTable[frameIndex] = new int[stream.readByte()];

                for (int pixelIndex = 0; pixelIndex < pixelTable[frameIndex].length; pixelIndex++) {
                    pixelTable[frameIndex][pixelIndex] = stream.readInt();
                }
            }
        }

        // Reached only when every read succeeded, so an IOException leaves loaded false.
        loaded = true;
    }

    /**
     * Runs the group at pos: its first short holds the command count, and each command is an info
     * short, a colour byte and operands whose count depends on the type; mirror negates x
     * coordinates, and an optional mask skips commands.
     */
    private void render(Graphics g, short[] cmds, int pos, byte[] mask, int maskByteIndex, boolean mirror) {
        // The low byte bounds a group to 0..255 commands.
        int cmdCount = cmds[pos++] & 255;
        boolean useMask = mask != null;
        int maskBits = 0;
        byte maskByte = useMask ? mask[maskByteIndex] : 0;

        for (int i = 0; i < cmdCount; i++) {
            short info = cmds[pos++];
            int colorIndex = cmds[pos++] & 255;
            // Bits 6 and 7 of info become bits 8 and 9 of the palette index: info 0x83 with colour
            // byte 5 gives type 3 and index 512 + 5 = 517.
            int color = palette[colorIndex | (info & 192) << 2];
            int cmdType = info & 63;

            if (overrideColor != 0) {
                g.setColor(overrideColor);
            } else {
                g.setColor(color);
            }

            // One mask bit per command decides whether it is drawn or skipped; the next mask byte is
            // read after eight commands, when a command follows.
            if (useMask) {
                boolean keep = (maskByte & 1) != 0;
                if (++maskBits < 8) {
                    maskByte = (byte) (maskByte >> 1);
                } else if (i + 1 < cmdCount) {
                    maskByteIndex++;
                    maskBits = 0;
                    maskByte = mask[maskByteIndex];
                }

                if (!keep) {
                    // A masked command still consumes its operands so that pos stays on the next
                    // command.
                    pos += operandCounts[cmdType];
                    continue;
                }
            }

            int x;
            int y;
            int width;
            int height;

            switch (cmdType) {
                case 1:
                    // With mirroring the call is drawLine(-x1, y1, -x2, y2); the local names here
                    // do not match the roles of the values they hold.
                    if (mirror) {
                        int x1 = -cmds[pos++];
                        x = cmds[pos++];
                        y = -cmds[pos++];
                        width = cmds[pos++];
                        g.drawLine(x1, x, y, width);
                    } else {
                        x = cmds[pos++];
                        y = cmds[pos++];
                        width = cmds[pos++];
                        height = cmds[pos++];
                        g.drawLine(x, y, width, height);
                    }
                    break;
                case 2:
                    x = cmds[pos++];
                    y = cmds[pos++];
                    // Sizes are masked to 0..255, while positions keep their sign.
                    width = cmds[pos++] & 255;

                    if (mirror) {
                        // Reflects the rectangle about x = 0; for x = 10 and width 20 the result
                        // is -30, so 10..30 becomes -30..-10.
                        x = -(x + (width >> 1)) - (width >> 1);
                    }

                    height = cmds[pos++] & 255;
                    g.drawRect(x, y, width, height);
                    break;
                case 3:
                    x = cmds[pos++];
                    y = cmds[pos++];
                    width = cmds[pos++] & 255;

                    if (mirror) {
                        x = -(x + (width >> 1)) - (width >> 1);
                    }

                    height = cmds[pos++] & 255;
                    g.fillRect(x, y, width, height);
                    break;
                case 4:
                    // The helper reads the six coordinates without moving pos, so pos is advanced
                    // here.
                    drawTriangleEdges(g, cmds, pos, mirror);
                    pos += 6;
                    break;
                case 5:
                    if (mirror) {
                        int x2 = -cmds[pos++];
                        x = cmds[pos++];
                        y = -cmds[pos++];
                        width = cmds[pos++];
                        height = -cmds[pos++];
                        int height2 = cmds[pos++];
                        g.fillTriangle(x2, x, y, width, height, height2);
                    } else {
                        x = cmds[pos++];
                        y = cmds[pos++];
                        width = cmds[pos++];
                        height = cmds[pos++];
                        int width2 = cmds[pos++];
                        int height2 = cmds[pos++];
                        g.fillTriangle(x, y, width, height, width2, height2);
                    }
                    break;
                case 6:
                    x = cmds[pos++];
                    y = cmds[pos++];
                    width = cmds[pos++] & 255;

                    if (mirror) {
                        x = -(x + (width >> 1)) - (width >> 1);
                    }

                    height = cmds[pos++] & 255;
                    // Angles 0 to 360 draw a complete ellipse inside the box.
                    g.drawArc(x, y, width, height, 0, 360);
                    break;
                case 7:
                    x = cmds[pos++];
                    y = cmds[pos++];
                    width = cmds[pos++] & 255;

                    if (mirror) {
                        x = -(x + (width >> 1)) - (width >> 1);
                    }

                    height = cmds[pos++] & 255;
                    g.fillArc(x, y, width, height, 0, 360);
                    break;
                case 8:
                    x = cmds[pos++];

                    if (mirror) {
                        x = -x;
                    }

                    // Both end points take their y from the same operand
                    y = cmds[pos];
                    width = x;
                    height = cmds[pos++];
                    // Skips the third operand, keeping the three operands that operandCounts lists
                    // for type 8; the call draws a single point.
                    pos++;
                    g.drawLine(x, y, width, height);
                    break;
                // Unknown types draw nothing and consume no operands, so whatever follows is read
                // as the next command.
                default:
                    break;
                // Operands are a drawCommands group number, x and y; the translate is undone
                // afterwards so later commands keep the caller's origin.
                case 11:
                    colorIndex = cmds[pos++] & 255;
                    x = cmds[pos++];
                    y = cmds[pos++];

                    if (mirror) {
                        x = -x;
                    }

                    g.translate(x, y);
                    render(g, drawCommands, commandOffsets[colorIndex], null, -1, mirror);
                    g.translate(-x, -y);
                    break;
                // Operands: info (bits 0 to 6 are the group, bit 7 is bit 8 of the record), x, y
                // and the record's low byte; info 0x85 with byte 3 gives group 5 and record 259,
                // at records offset 1554.
                case 12:
                    info = cmds[pos++];
                    x = cmds[pos++];
                    y = cmds[pos++];
                    int frameIndex = cmds[pos++] & 255 | (info & 128) << 1;
                    colorIndex = info & 127;

                    if (mirror) {
                        x = -x;
                    }

                    // The record must be set before renderScaled, which reads positions and scale
                    // through the cursor.
                    cursor.setRecord(records, frameIndex * 6);
                    g.translate(x, y);
                    renderScaled(g, drawCommands, commandOffsets[colorIndex], cursor, mirror);
                    g.translate(-x, -y);
                    break;
                case 13:
                    // Single operand: a sharedCommands group, drawn without a mask.
                    render(g, sharedCommands, sharedOffsets[cmds[pos++] & 255], null, -1, mirror);
                    break;
                case 14:
                    // Operands are a shared group and a mask number; maskOffsets turns the number
                    // into the first mask byte for that group.
                    colorIndex = cmds[pos++] & 255;
                    x = cmds[pos++] & 255;
                    render(g, sharedCommands, sharedOffsets[colorIndex], maskData, maskOffsets[x], mirror);
                    break;
                case 15:
                    // The first operand is an outline colour taken straight from the palette,
                    // which overrideColor does not replace.
                    colorIndex = palette[cmds[pos++] & 255];
                    if (mirror) {
                        x = -cmds[pos++];
                        y = cmds[pos++];
                        width = -cmds[pos++];
                        height = cmds[pos++];
                        int width2 = -cmds[pos++];
                        int height2 = cmds[pos++];
                        g.fillTriangle(x, y, width, height, width2, height2);
                    } else {
                        x = cmds[pos++];
                        y = cmds[pos++];
                        width = cmds[pos++];
                        height = cmds[pos++];
                        int width2 = cmds[pos++];
                        int height2 = cmds[pos++];
                        g.fillTriangle(x, y, width, height, width2, height2);
                    }

                    g.setColor(colorIndex);
                    // Steps pos back over the six coordinates just read so that the outline uses
                    // the same points as the fill.
                    drawTriangleEdges(g, cmds, pos - 6, mirror);
                    break;
                case 16:
                    colorIndex = palette[cmds[pos++] & 255];
                    x = cmds[pos++];
                    y = cmds[pos++];
                    width = cmds[pos++] & 255;
                    height = cmds[pos++] & 255;
                    if (mirror) {
                        x = -(x + (width >> 1)) - (width >> 1);
                    }

                    // Fills with the main colour first, then outlines with the operand colour on
                    // top.
                    g.fillArc(x, y, width, height, 0, 360);
                    g.setColor(colorIndex);
                    g.drawArc(x, y, width, height, 0, 360);
                    break;
                case 17:
                    colorIndex = palette[cmds[pos++] & 255];
                    x = cmds[pos++];
                    y = cmds[pos++];
                    width = cmds[pos++] & 255;
                    height = cmds[pos++] & 255;
                    if (mirror) {
                        x = -(x + (width >> 1)) - (width >> 1);
                    }

                    g.fillRect(x, y, width, height);
                    g.setColor(colorIndex);
                    g.drawRect(x, y, width, height);
                    break;
                // Operands: outline colour, edge bits, then three vertices; bit 1 outlines vertex
                // 1 to 2, bit 4 vertex 1 to 3, and bit 2 vertex 3 to 2.
                case 18:
                    colorIndex = palette[cmds[pos++] & 255];
                    info = cmds[pos++];
                    x = cmds[pos++];
                    y = cmds[pos++];
                    width = cmds[pos++];
                    height = cmds[pos++];
                    int width2 = cmds[pos++];
                    int height2 = cmds[pos++];
                    if (mirror) {
                        g.fillTriangle(-x, y, -width, height, -width2, height2);
                    } else {
                        g.fillTriangle(x, y, width, height, width2, height2);
                    }

                    g.setColor(colorIndex);
                    // Edge bits select which triangle sides get outlined
                    if (mirror) {
                        if ((info & 1) != 0) {
                            g.drawLine(-x, y, -width, height);
                        }
                        if ((info & 4) != 0) {
                            g.drawLine(-x, y, -width2, height2);
                        }
                        if ((info & 2) != 0) {
                            g.drawLine(-width2, height2, -width, height);
                        }
                    } else {
                        if ((info & 1) != 0) {
                            g.drawLine(x, y, width, height);
                        }
                        if ((info & 4) != 0) {
                            g.drawLine(x, y, width2, height2);
                        }
                        if ((info & 2) != 0) {
                            g.drawLine(width2, height2, width, height);
                        }
                    }
                    break;
                case 9:
                case 10:
                case 19:
                case 20:
                case 21:
                case 22:
                    // These types draw nothing here but consume their listed operands so that
                    // later commands stay aligned.
                    pos += operandCounts[cmdType];
                    break;
                // Operands: x, y, part number, two sub-frame values and an anchor byte; parts
                // entries are filled by unloadUnused from this sprite's dependencies.
                case 23:
                    x = cmds[pos++];
                    if (mirror) {
                        x = -x;
                    }

                    y = cmds[pos++];
                    colorIndex = cmds[pos++];
                    Sprite partSprite = parts[colorIndex];
                    // Java evaluates arguments left to right, so the first of the two operands is
                    // always passed first.
                    partSprite.setFrameSub(cmds[pos++], cmds[pos++]);
                    colorIndex = (byte) cmds[pos++];
                    // Mirroring swaps the anchor through lookup, so the part is placed on the
                    // opposite side of its position.
                    partSprite.anchor = (byte) (mirror ? lookup[colorIndex] : colorIndex);
                    partSprite.paint(g, x, y);
            }
        }

    }

    /**
     * Draws a group like render, but positions come from the cursor, sizes are scaled by its
     * factors, and there is no mask, colour override or nested group.
     */
    private void renderScaled(Graphics g, short[] cmds, int pos, CoordinateCursor cursor, boolean mirror) {
        int cmdCount = cmds[pos++] & 255;
        // Scales are fixed point with 2048 as 1.0: a width of 100 at scaleX 1024 gives 100 * 1024
        // >> 11 = 50.
        int scaleX = Math.abs(cursor.scaleX);
        int scaleY = Math.abs(cursor.scaleY);

        for (int i = 0; i < cmdCount; i++) {
            short info = cmds[pos++];
            int color = palette[cmds[pos++] & 255 | (info & 192) << 2];
            int cmdType = info & 63;
            g.setColor(color);

            int x;
            int y;
            int width;
            int height;

            switch (cmdType) {
                case 1:
                    // The cursor gets pos by value and cannot move it, so pos is advanced by four
                    // here.
                    int[] line = cursor.readLine(cmds, pos);
                    pos += 4;
                    if (mirror) {
                        g.drawLine(-line[0], line[1], -line[2], line[3]);
                    } else {
                        g.drawLine(line[0], line[1], line[2], line[3]);
                    }
                    break;
                case 2:
                    // Operands are read left to right, so advance receives the first operand
                    // first; it returns x and leaves y for currentY.
                    x = cursor.advance(cmds[pos++], cmds[pos++]);
                    y = cursor.currentY();
                    width = (cmds[pos++] & 255) * scaleX >> 11;
                    height = (cmds[pos++] & 255) * scaleY >> 11;
                    if (mirror) {
                        g.drawRect(-(x + (width >> 1)) - (width >> 1), y, width, height);
                    } else {
                        g.drawRect(x, y, width, height);
                    }
                    break;
                case 3:
                    x = cursor.advance(cmds[pos++], cmds[pos++]);
                    y = cursor.currentY();
                    width = (cmds[pos++] & 255) * scaleX >> 11;
                    height = (cmds[pos++] & 255) * scaleY >> 11;
                    if (mirror) {
                        g.fillRect(-(x + (width >> 1)) - (width >> 1), y, width, height);
                    } else {
                        g.fillRect(x, y, width, height);
                    }
                    break;
                case 4:
                    int[] tri = cursor.readTriangle(cmds, pos);
                    pos += 6;
                    drawTriangleEdges(g, tri, 0, mirror);
                    break;
                case 5:
                    int[] tri2 = cursor.readTriangle(cmds, pos);
                    pos += 6;
                    if (mirror) {
                        g.fillTriangle(-tri2[0], tri2[1], -tri2[2], tri2[3], -tri2[4], tri2[5]);
                    } else {
                        g.fillTriangle(tri2[0], tri2[1], tri2[2], tri2[3], tri2[4], tri2[5]);
                    }
                    break;
                case 6:
                    x = cursor.advance(cmds[pos++], cmds[pos++]);
                    y = cursor.currentY();
                    width = (cmds[pos++] & 255) * scaleX >> 11;
                    height = (cmds[pos++] & 255) * scaleY >> 11;
                    if (mirror) {
                        g.drawArc(-(x + (width >> 1)) - (width >> 1), y, width, height, 0, 360);
                    } else {
                        g.drawArc(x, y, width, height, 0, 360);
                    }
                    break;
                case 7:
                    x = cursor.advance(cmds[pos++], cmds[pos++]);
                    y = cursor.currentY();
                    width = (cmds[pos++] & 255) * scaleX >> 11;
                    height = (cmds[pos++] & 255) * scaleY >> 11;
                    if (mirror) {
                        g.fillArc(-(x + (width >> 1)) - (width >> 1), y, width, height, 0, 360);
                    } else {
                        g.fillArc(x, y, width, height, 0, 360);
                    }
                    break;
                case 8:
                    x = cursor.advance(cmds[pos++], cmds[pos++]);
                    if (mirror) {
                        x = -x;
                    }

                    // The third operand is skipped, matching the three operands of type 8.
                    g.drawLine(x, cursor.currentY(), x, cursor.currentY());
                    pos++;
                    break;
                default:
                    break;
                case 15:
                    // The outline colour comes before the triangle operands.
                    int outlineColor = palette[cmds[pos++] & 255];
                    int[] triData = cursor.readTriangle(cmds, pos);
                    pos += 6;
                    if (mirror) {
                        g.fillTriangle(-triData[0], triData[1], -triData[2], triData[3], -triData[4], triData[5]);
                    } else {
                        g.fillTriangle(triData[0], triData[1], triData[2], triData[3], triData[4], triData[5]);
                    }

                    g.setColor(outlineColor);
                    drawTriangleEdges(g, triData, 0, mirror);
                    break;
                case 16:
                    int outlineColor2 = palette[cmds[pos++] & 255];

                    x = cursor.advance(cmds[pos++], cmds[pos++]);
                    y = cursor.currentY();
                    width = (cmds[pos++] & 255) * scaleX >> 11;
                    height = (cmds[pos++] & 255) * scaleY >> 11;
                    if (mirror) {
                        x = -(x + (width >> 1)) - (width >> 1);
                    }

                    g.fillArc(x, y, width, height, 0, 360);
                    g.setColor(outlineColor2);
                    g.drawArc(x, y, width, height, 0, 360);
                    break;
                case 17:
                    outlineColor2 = palette[cmds[pos++] & 255];

                    x = cursor.advance(cmds[pos++], cmds[pos++]);
                    y = cursor.currentY();
                    width = (cmds[pos++] & 255) * scaleX >> 11;
                    height = (cmds[pos++] & 255) * scaleY >> 11;
                    if (mirror) {
                        x = -(x + (width >> 1)) - (width >> 1);
                    }

                    g.fillRect(x, y, width, height);
                    g.setColor(outlineColor2);
                    g.drawRect(x, y, width, height);
                    break;
                case 18:
                    outlineColor2 = palette[cmds[pos++] & 255];

                    int edgeMask = cmds[pos++];
                    int[] triData2 = cursor.readTriangle(cmds, pos);
                    pos += 6;
                    int x2;
                    int y2;
                    int x3;
                    int y3;
                    int x4;
                    int y4;
                    if (mirror) {
                        g.fillTriangle(-triData2[0], triData2[1], -triData2[2], triData2[3], -triData2[4], triData2[5]);
                    } else {
                        g.fillTriangle(triData2[0], triData2[1], triData2[2], triData2[3], triData2[4], triData2[5]);
                    }

                    g.setColor(outlineColor2);
                    x2 = triData2[0];
                    y2 = triData2[1];
                    x3 = triData2[2];
                    y3 = triData2[3];
                    x4 = triData2[4];
                    y4 = triData2[5];
                    if (mirror) {
                        if ((edgeMask & 1) != 0) {
                            g.drawLine(-x2, y2, -x3, y3);
                        }
                        if ((edgeMask & 4) != 0) {
                            g.drawLine(-x2, y2, -x4, y4);
                        }
                        if ((edgeMask & 2) != 0) {
                            g.drawLine(-x4, y4, -x3, y3);
                        }
                    } else {
                        if ((edgeMask & 1) != 0) {
                            g.drawLine(x2, y2, x3, y3);
                        }
                        if ((edgeMask & 4) != 0) {
                            g.drawLine(x2, y2, x4, y4);
                        }
                        if ((edgeMask & 2) != 0) {
                            g.drawLine(x4, y4, x3, y3);
                        }
                    }
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 19:
                case 20:
                case 21:
                case 22:
                    // Nested groups and the other listed types are skipped here, consuming their
                    // operands, so scaled drawing never recurses.
                    pos += operandCounts[cmdType];
                    break;
                case 23:
                    // The anchor position goes through the cursor like other points, and the x
                    // from the cursor is negated when mirroring.
                    x = cursor.advance(cmds[pos++], cmds[pos++]);
                    y = cursor.currentY();
                    if (mirror) {
                        x = -x;
                    }

                    int partIndex = cmds[pos++];
                    Sprite partSprite = parts[partIndex];
                    partSprite.setFrameSub(cmds[pos++], cmds[pos++]);
                    int partFrame = (byte) cmds[pos++];
                    partSprite.anchor = (mirror ? lookup[partFrame] : (byte) partFrame);
                    partSprite.paint(g, x, y);
            }
        }

    }

    /**
     * Every acquire must be balanced by one release call, which decrements the count. The count
     * is a byte, so it wraps past 127.
     */
    public static VectorSprite acquire(int index) {
        // Only counts; the sprite's data is read on the next unloadUnused call that finds the
        // count above zero.
        sprites[index].refCount++;
        return sprites[index];
    }

    /**
     * Advances a Sprite's animation by one tick: colData holds each frame's duration, rowIndex the
     * loop limit and colIndex the action at the end.
     */
    public final void render(Sprite sprite, int layer, int frame) {
        sprite.step++;
        // Durations are signed bytes, so a duration of 0 or below moves on at every tick.
        if (sprite.step >= super.colData[layer][frame]) {
            sprite.step = 0;
            if (frame < super.rowData[layer].length - 1) {
                sprite.subFrame++;
            } else {
                // mode counts completed passes over the layer; with a limit of 2, the first pass
                // rewinds and the second stops.
                sprite.mode++;
                byte loopLimit;
                // A limit of 0 loops forever, and below its limit a layer rewinds to sub-frame 0
                // too. At the limit pending is cleared and the action in colIndex is applied.
                if ((loopLimit = rowIndex[layer]) == 0 || loopLimit > sprite.mode) {
                    sprite.subFrame = 0;
                } else {
                    sprite.pending = false;
                    // Low two bits choose the action once the loop limit is reached
                    int type = colIndex[layer] & 3;

                    if (type == 2) {
                        sprite.drawEnabled = false;
                    } else if (type == 3) {
                        // Upper six bits give the new frame: colIndex 0x1F is type 3 with frame 7;
                        // types 0 and 1 only clear pending.
                        sprite.setFrame((colIndex[layer] & 255) >> 2);
                    }

                }
            }
        }
    }

    /**
     * Draws the shared group chosen by the frame byte in rowData, relative to (x, y); only
     * flipFlags 4 mirrors the drawing.
     */
    public final void paint(Graphics g, int x, int y, int layer, int frame, int flipFlags, int spare1, int spare2, int spare3) {
        g.translate(x, y);
        render(g, sharedCommands, sharedOffsets[super.rowData[layer][frame] & 255], null, -1, flipFlags == 4);
        g.translate(-x, -y);
    }

    /**
     * Frees the data of each loaded sprite with no references, reads each referenced sprite that
     * is not loaded and creates its parts, then releases parts no loaded sprite lists.
     */
    public static void unloadUnused() {
        boolean changed = false;

        int i;
        int j;
        for (i = 0; i < spriteCount; i++) {
            if (sprites[i].refCount == 0 && sprites[i].loaded) {
                sprites[i].sharedCommands = null;
                sprites[i].drawCommands = null;
                sprites[i].frameParams = null;
                sprites[i].frameFlags = null;
                sprites[i].colIndex = null;
                sprites[i].rowIndex = null;
                // maskData and maskOffsets are static and shared by all sprites, so they stay.
                sprites[i].boxes = null;
                sprites[i].sharedOffsets = null;
                sprites[i].commandOffsets = null;
                sprites[i].frameExtras = null;
                sprites[i].colData = null;
                sprites[i].rowData = null;
                sprites[i].loaded = false;
            } else if (sprites[i].refCount > 0 && !sprites[i].loaded) {
                try {
                    // A separate stream is opened for each sprite and moved to that sprite's
                    // offset before its block is read.
                    DataInputStream stream = new DataInputStream(Main.openResource("/vd"));
                    GameCanvas.seek(stream, spriteOffsets[i]);
                    sprites[i].readSprite(stream);
                    stream.close();
                    if (dependencies[i] != null) {
                        for (j = 0; j < dependencies[i].length; j++) {
                            // Parts are shared, so a part is created only when no other sprite has
                            // created it already.
                            if (parts[dependencies[i][j]] == null) {
                                parts[dependencies[i][j]] = new Sprite(dependencies[i][j]);
                                changed = true;
                            }
                        }
                    }
                } catch (IOException e) {
                }
            }
        }

        // Counts sprites loaded earlier in this call too, so a part stays while any loaded sprite
        // lists it.
        byte[] used = new byte[parts.length];

        for (i = 0; i < spriteCount; i++) {
            if (sprites[i].loaded && dependencies[i] != null) {
                for (j = 0; j < dependencies[i].length; j++) {
                    used[dependencies[i][j]] = 1;
                }
            }
        }

        for (i = 0; i < used.length; i++) {
            if (used[i] == 0 && parts[i] != null) {
                // release is called before the reference is dropped.
                parts[i].release();
                parts[i] = null;
                changed = true;
            }
        }

        if (changed) {
            // Called only when parts were added or removed.
            Effects.refresh();
        }

    }

    /**
     * Reads six coordinates from pos without moving the caller's position and outlines vertex 1 to
     * 2, 1 to 3 and 3 to 2, negating x when mirroring.
     */
    private static void drawTriangleEdges(Graphics g, short[] cmds, int pos, boolean mirror) {
        int x1 = cmds[pos++];
        int y1 = cmds[pos++];
        int x2 = cmds[pos++];
        int y2 = cmds[pos++];
        int x3 = cmds[pos++];
        int y3 = cmds[pos];
        if (mirror) {
            g.drawLine(-x1, y1, -x2, y2);
            g.drawLine(-x1, y1, -x3, y3);
            g.drawLine(-x3, y3, -x2, y2);
        } else {
            g.drawLine(x1, y1, x2, y2);
            g.drawLine(x1, y1, x3, y3);
            g.drawLine(x3, y3, x2, y2);
        }
    }

    /**
     * Same outline as the short[] form, but always reads points[0] to points[5]; callers pass 0.
     */
    private static void drawTriangleEdges(Graphics g, int[] points, int pos, boolean mirror) {
        int x1 = points[0];
        int y1 = points[1];
        int x2 = points[2];
        int y2 = points[3];
        int x3 = points[4];
        int y3 = points[5];
        if (mirror) {
            g.drawLine(-x1, y1, -x2, y2);
            g.drawLine(-x1, y1, -x3, y3);
            g.drawLine(-x3, y3, -x2, y2);
        } else {
            g.drawLine(x1, y1, x2, y2);
            g.drawLine(x1, y1, x3, y3);
            g.drawLine(x3, y3, x2, y2);
        }
    }

    /**
     * Releases one reference taken by acquire; the count never goes below zero.
     */
    public final void release(byte first, byte second) {
        // Dropping to zero frees nothing here; data is released on the next unloadUnused call.
        if (refCount > 0) {
            refCount--;
        }
    }

    /**
     * Returns the length of the pixel table for the frame byte in rowData, or 0 when that frame
     * had no table.
     */
    public final int getIndex(int layer, int frame) {
        int frameIndex = super.rowData[layer][frame] & 255;
        return pixelTable[frameIndex] == null ? 0 : pixelTable[frameIndex].length;
    }

    /**
     * index must be below the length that getIndex returns for the same layer and frame.
     */
    public final int sample(int layer, int frame, int index) {
        return pixelTable[super.rowData[layer][frame] & 255][index];
    }

    /**
     * One long per frame, read unchanged from the sprite block.
     */
    public final long getBox(int layer, int frame) {
        return boxes[super.rowData[layer][frame] & 255];
    }
}
