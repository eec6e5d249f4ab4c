/*
 * Manages a table of animated effects whose data lives in the resource /sd and whose images live
 * in /si, both loaded on demand. load() runs first and reads the entry count, the image group
 * sizes, the table of packed source regions and each entry's header. acquire() and release()
 * adjust an entry's useCount and the per-image imageUse counts. refresh() then frees frame data
 * and images whose counts are zero and reads in those now needed. After that, render() steps a
 * Sprite through an entry's rows, paint() draws the current frame tile by tile, and getBox, sample
 * and getIndex read optional per-frame tables.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effects extends Effect
{
    protected static int count;

    private static Effects[] entries;
    /**
     * Stays -1 until readHeader has run; after that it is the number of header bytes following the
     * record's length, which readTileData skips.
     */
    private byte          headerSize     = -1;
    private boolean       loaded         = false;
    /**
     * Reference count kept by acquire and release. refresh frees frame data when it is 0 and loads
     * it when it is positive, reading it as unsigned.
     */
    private byte          useCount;
    private byte[]        hitCounts;

    /**
     * Shared by all entries: images is indexed by global image number, imageUse holds each image's
     * reference count and frameOf its group, and frameCounts gives each group's image count in its
     * low nibble.
     */
    private static Image[] images;
    private static byte[]  frameCounts;
    private static byte[]  imageUse;
    /**
     * Holds one packed source region per entry of the region table, and frameIndex gives the first
     * image of the group that region belongs to.
     */
    private static int[]   pixels;
    private static byte[]  frameIndex;
    private static byte[]  frameOf;

    /**
     * offsets[row][j] is added to the image id tileIds[j], with 255 special-cased by each reader.
     * These header arrays survive refresh.
     */
    private byte[]        tileIds;
    private byte[][]      offsets;
    private boolean       useOffsets;
    private short[][]     tiles;
    private byte[][]      tileX;
    private byte[][]      tileY;
    private byte[]        flags;
    private boolean       hasMasks       = false;
    private byte[][][]    masks;
    private byte[][]      maskBits;

    private boolean       hasBoxes;
    private boolean       hasPalette;

    public static void load()
    {
        DataInputStream in;

        try
        {
            in = new DataInputStream(Main.openResource("/sd"));
            // The leading unsigned short is the length of this global header. It is skipped here,
            // and the second pass uses it to jump past the header.
            in.skipBytes(2);

            count   = in.readUnsignedByte();
            entries = new Effects[count];

            // Each entry's byte sets the length of its hitCounts array.
            for(int i = 0; i < count; i++)
                entries[i] = new Effects(i, in.readByte());

            int n = in.readUnsignedByte();
            frameCounts = new byte[n];
            int totalImages = 0;
            for(int i = 0; i < n; i++)
            {
                byte b = in.readByte();
                frameCounts[i] = b;
                // Only the low nibble counts images. frameOf then maps each image to its group, so
                // low nibbles 3 and 1 give frameOf [0, 0, 0, 1].
                totalImages += b & 0xF;
            }

            images   = new Image[totalImages];
            imageUse = new byte[totalImages];
            frameOf  = new byte[totalImages];
            int idx = 0;
            for(int i = 0; i < n; i++)
            {
                int c = frameCounts[i] & 0xF;
                for(int j = 0; j < c; j++)
                    frameOf[idx++] = (byte)i;
            }

            int p = in.readUnsignedShort();
            pixels     = new int[p];
            frameIndex = new byte[p];
            int group = 0; byte firstImage = 0;
            // Regions arrive in runs, one per group in order, each prefixed by its length, and
            // every region of a run records the group's first image. With low nibbles 3 and 1, the
            // first run points at image 0 and the second at image 3. The run lengths must add up
            // to p.
            for(int j = 0; j < p;)
            {
                int x = in.readUnsignedByte();
                for(int k = 0; k < x; k++, j++)
                {
                    frameIndex[j] = firstImage;
                    pixels[j]     = in.readInt();
                }
                firstImage = (byte)(firstImage + (frameCounts[group] & 0xF));
                group++;
            }
            in.close();

            in = new DataInputStream(Main.openResource("/sd"));
            // For each entry, the second pass reads its record length, lets readHeader parse the
            // header and skips the remainder by subtracting the bytes readHeader reports.
            GameCanvas.skip(in, in.readUnsignedShort());
            for(int i = 0; i < count; i++)
                try
                {
                    GameCanvas.skip(in, in.readUnsignedShort() - entries[i].readHeader(in));
                }
                catch(Exception ex) {}
            in.close();
        }
        catch(Exception ee)
        {
        }
    }

    public static Effects acquire(int id, int param1, int param2)
    {
        entries[id].useCount++;
        Effects e = entries[id];
        // Only index 0 of hitCounts is counted here. For each tile id, the image number is shifted
        // by offsets row 0 when offsets are used; 255 leaves it unchanged, as i is 0. That image's
        // imageUse is then raised, and the image itself is read only at the next refresh().
        for(int i = 0; i < e.hitCounts.length; i++)
        {
            if(i == 0)
            {
                for(int j = 0; j < e.tileIds.length; j++)
                {
                    int idx = e.tileIds[j] & 0xFF;
                    if(e.useOffsets)
                    {
                        int o = e.offsets[0][j] & 0xFF;
                        if(o == 255)
                        {
                            if((frameCounts[frameOf[idx] & 0xFF] & 0xF) > 1)
                                idx += i;
                        }
                        else
                        {
                            idx += o;
                        }
                    }
                    imageUse[idx]++;
                }
                e.hitCounts[i]++;
            }
        }
        return entries[id];
    }

    private Effects(int id, int hitLen)
    {
        this.hitCounts = new byte[hitLen];
    }

    /**
     * Advances sprite s by one update. s.step counts updates within the current step, colData
     * holds each step's duration, s.subFrame moves to the next step and s.mode counts completed
     * passes through the row.
     */
    public final void render(Sprite s, int effectIdx, int step)
    {
        byte[] steps = this.rowData[effectIdx];
        s.step++;
        if(s.step >= this.colData[effectIdx][step])
        {
            s.step = 0;
            if(step < steps.length - 1)
            {
                s.subFrame++;
            }
            else
            {
                s.mode++;
                byte loop = this.rowIndex[effectIdx];
                // rowIndex is the number of passes to play, with 0 meaning endless. When mode
                // first equals it, pending is cleared and an end mode of 2 turns drawing off; with
                // rowIndex 2 this happens after the second pass. Below it the row restarts at step
                // 0, and past it nothing changes, so subFrame stays on the last step.
                if(loop != 0 && loop <= s.mode)
                {
                    if(loop == s.mode)
                    {
                        s.pending = false;
                        byte mode = this.colIndex[effectIdx];
                        if(mode != 1 && mode == 2)
                            s.drawEnabled = false;
                    }
                }
                else
                {
                    s.subFrame = 0;
                }
            }
        }
    }

    public final void paint(Graphics g, int x, int y, int effectIdx, int step, int flags,
                            int paletteIdx, int frameOffset, int extra)
    {
        int tileIdx = this.rowData[effectIdx][step] & 0xFF;
        short[] tileList = this.tiles[tileIdx];
        byte[] tx = this.tileX[tileIdx];
        byte[] ty = this.tileY[tileIdx];
        int numTiles = tileList.length;
        // Only the low two bits of the frame's flag byte are used; they allow horizontal (1) and
        // vertical (2) flips.
        int actualFlags = this.flags[tileIdx] & 3;

        int maskIdx = 0; byte[] maskData = null; byte[] maskBitMap = null;
        int maskCount = 0; short nextMask = -1;
        // maskBits marks every tile position named in any mask list, but only mask list 0 is
        // walked here.
        if(this.hasMasks && this.masks[tileIdx] != null)
        {
            maskData  = this.masks[tileIdx][0];
            maskBitMap = this.maskBits[tileIdx];
            maskCount  = maskData.length;
            if(maskCount > 0)
                nextMask = maskData[0];
        }

        for(int t = 0; t < numTiles; t++)
        {
            short v = tileList[t];

            // A tile marked in maskBits is drawn only if it is the next position of mask list 0,
            // so that list must be in ascending order. Marked tiles that are not in list 0 are
            // skipped.
            if(this.hasMasks && maskCount > 0)
            {
                int byteIdx = t >> 3;
                boolean isMask = (maskBitMap[byteIdx] & (1 << (t - (byteIdx << 3)))) != 0;
                if(isMask)
                {
                    if(t != nextMask) continue;
                    maskIdx++;
                    if(maskIdx < maskCount)
                        nextMask = maskData[maskIdx];
                }
            }

            int px = tx[t], py = ty[t];

            // source region packed as x, y, width, height (one byte each)
            int w = pixels[v];
            int xx = ((w & 0xFF000000) >>> 24) & 0xFF;
            int yy = ((w >> 16) & 0xFF) & 0xFF;
            int cw = (w >> 8)  & 0xFF;
            int ch = w & 0xFF;

            int rot = 0;

            // Flag bit 4 requests a horizontal flip, and the frame must allow it. The tile is
            // mirrored about the anchor by -px - cw, and transform 2 is TRANS_MIRROR.
            if((flags & 4) != 0 && (actualFlags & 1) != 0)
            {
                px = -px - cw; rot = 2;
            }
            // Bit 2 flips vertically the same way. Alone it yields transform 1
            // (TRANS_MIRROR_ROT180); combined with the horizontal flip it yields 3 (TRANS_ROT180).
            if((flags & 2) != 0 && (actualFlags & 2) != 0)
            {
                py = -py - ch; rot |= 1;
            }

            int imgIdx = frameIndex[v] & 0xFF;
            if(this.useOffsets)
            {
                int off = 0;
                // The search runs from the last tile id down, so with duplicate ids the last one
                // wins. An offset of 255 substitutes frameOffset, and with no matching id the
                // image number stays unshifted.
                for(int k = this.tileIds.length - 1; k >= 0; k--)
                {
                    if((this.tileIds[k] & 0xFF) == imgIdx)
                    {
                        off = this.offsets[paletteIdx][k] & 0xFF;
                        if(off == 255) off = frameOffset;
                        imgIdx += off;
                        break;
                    }
                }
            }
            else
            {
                imgIdx += frameOffset;
            }
            // Anchor 20 is TOP | LEFT. The chosen image must already have been loaded by
            // refresh().
            g.drawRegion(images[imgIdx], xx, yy, cw, ch, rot, x + px, y + py, 20);
        }
    }

    public final long getBox(int effectIdx, int step)
    {
        if(this.hasBoxes)
        {
            int tileIdx = this.rowData[effectIdx][step] & 0xFF;
            // Only tiles with flag bit 4 carry a box; the rest give 0.
            if((this.flags[tileIdx] & 4) != 0)
                return this.boxes[tileIdx];
        }
        return 0L;
    }

    public final int sample(int effectIdx, int step, int k)
    {
        // Returns 0 unless the header enabled sample tables and the frame's flag has bit 8 set. k
        // must be below getIndex() for the same frame.
        if(this.hasPalette)
        {
            int tileIdx = this.rowData[effectIdx][step] & 0xFF;
            if((this.flags[tileIdx] & 8) != 0)
                return this.pixelTable[tileIdx][k];
        }
        return 0;
    }

    /**
     * Gives the length of the frame's sample table, or 0 in every case where sample() gives 0.
     */
    public final int getIndex(int effectIdx, int step)
    {
        if(this.hasPalette)
        {
            int tileIdx = this.rowData[effectIdx][step] & 0xFF;
            if((this.flags[tileIdx] & 8) != 0)
                return this.pixelTable[tileIdx].length;
        }
        return 0;
    }

    private void readTileData(DataInputStream in)
    {
        try
        {
            // Skips the record's length and the header bytes readHeader already parsed, so the
            // stream must sit at the start of this entry's record.
            in.skipBytes(2);
            if(this.headerSize > -1)
                GameCanvas.skip(in, this.headerSize);

            int n = in.readUnsignedByte();
            this.tiles = new short[n][];
            this.tileX = new byte[n][];
            this.tileY = new byte[n][];
            this.flags = new byte[n];
            // Optional tables exist only when the header enabled them; per tile, flag bit 4 adds a
            // box, bit 8 a sample table and bit 16 masks, read in that order.
            if(this.hasBoxes)
                this.boxes = new long[n];
            if(this.hasPalette)
                this.pixelTable = new int[n][];
            if(this.hasMasks)
            {
                this.masks    = new byte[n][][];
                this.maskBits = new byte[n][];
            }

            for(int i = 0; i < n; i++)
            {
                // Each tile is a region index (short) followed by its x and y offsets (signed
                // bytes). The frame's flag byte comes after all its tiles.
                int cnt = in.readUnsignedByte();
                this.tiles[i] = new short[cnt];
                this.tileX[i] = new byte[cnt];
                this.tileY[i] = new byte[cnt];

                for(int k = 0; k < cnt; k++)
                {
                    this.tiles[i][k] = in.readShort();
                    this.tileX[i][k] = in.readByte();
                    this.tileY[i][k] = in.readByte();
                }

                byte f = in.readByte();
                this.flags[i] = f;

                if(this.hasBoxes && (f & 4) != 0)
                {
                    // Packs two signed bytes and two unsigned ones into four 16-bit lanes, first
                    // byte highest. The & 0xFFFF keeps a negative byte as its 16-bit two's
                    // complement.
                    long b0 = in.readByte() & 0xFFFF;
                    long b1 = in.readByte() & 0xFFFF;
                    long b2 = in.read();
                    long b3 = in.read();
                    this.boxes[i] = (b0 << 48) | (b1 << 32) | (b2 << 16) | b3;
                }

                if(this.hasPalette && (f & 8) != 0)
                {
                    int sz = in.readUnsignedByte();
                    this.pixelTable[i] = new int[sz];
                    for(int k = 0; k < sz; k++)
                    {
                        int tmp = in.readShort();
                        // Keeps the two signed bytes of the short apart, moving the high one up 16
                        // bits: 0x0305 becomes 0x00030005 and 0x03FB 0x0003FFFB (3 and -5).
                        tmp = (((byte)(tmp >> 8)) << 16) | ((byte)tmp & 0xFFFF);
                        this.pixelTable[i][k] = tmp;
                    }
                }

                if(this.hasMasks && (f & 16) != 0)
                {
                    byte nm = in.readByte();
                    // A count of 0 or less leaves masks[i] null, and paint then draws every tile
                    // of the frame.
                    if(nm > 0)
                    {
                        this.masks[i]    = new byte[nm][];
                        this.maskBits[i] = new byte[this.tiles[i].length];
                        for(int m = 0; m < nm; m++)
                        {
                            int ms = in.readUnsignedByte();
                            this.masks[i][m] = new byte[ms];
                            for(int mi = 0; mi < ms; mi++)
                            {
                                byte pos = in.readByte();
                                this.masks[i][m][mi] = pos;
                                // Position pos sets bit pos & 7 of byte pos >> 3, so position 11
                                // sets bit 3 of byte 1.
                                this.maskBits[i][pos >> 3] |= (1 << (pos - (pos >> 3 << 3)));
                            }
                        }
                    }
                }
            }

            // Each row holds its step count, its pass count (rowIndex) and its end mode
            // (colIndex), then pairs of frame index and duration.
            int rows = in.readUnsignedByte();
            this.rowData  = new byte[rows][];
            this.colData  = new byte[rows][];
            this.rowIndex = new byte[rows];
            this.colIndex = new byte[rows];

            for(int i = 0; i < rows; i++)
            {
                int cols = in.readUnsignedByte();
                this.rowIndex[i] = in.readByte();
                this.colIndex[i] = in.readByte();
                this.rowData[i]  = new byte[cols];
                this.colData[i]  = new byte[cols];

                for(int j = 0; j < cols; j++)
                {
                    this.rowData[i][j] = in.readByte();
                    // Durations are stored one less than used, so a stored 0 lasts one update.
                    this.colData[i][j] = (byte)(in.readByte() + 1);
                }
            }
            // Set only after the whole record has parsed. A failure leaves it false, so the next
            // refresh tries again while the entry is still held.
            this.loaded = true;
        }
        catch(Exception e)
        {
        }
    }

    public static void refresh()
    {
        boolean dirty = false;
        int i;
        // The first pass frees the frame data of entries with no users and notes whether any held
        // entry still lacks its data.
        for(i = 0; i < count; i++)
        {
            // Only frame data is released; tileIds and offsets stay because acquire and release
            // read them while the entry is unloaded.
            if(entries[i].useCount == 0 && entries[i].loaded)
            {
                entries[i].loaded = false;
                entries[i].tiles  = null;
                entries[i].tileX  = null;
                entries[i].tileY  = null;
                entries[i].flags  = null;
                entries[i].rowData  = null;
                entries[i].colData  = null;
                entries[i].rowIndex = null;
                entries[i].colIndex = null;
                entries[i].boxes = null;
            }
            else if((entries[i].useCount & 0xFF) > 0 && !entries[i].loaded)
            {
                dirty = true;
            }
        }
        if(dirty)
        {
            try
            {
                DataInputStream in = new DataInputStream(Main.openResource("/sd"));
                GameCanvas.skip(in, in.readUnsignedShort());
                // Records are visited in file order, and entries not being read are skipped by
                // their length prefix. readTileData consumes the record itself, so it must read
                // exactly that record's bytes to keep later entries aligned.
                for(i = 0; i < count; i++)
                {
                    if((entries[i].useCount & 0xFF) > 0 && !entries[i].loaded)
                        entries[i].readTileData(in);
                    else
                        GameCanvas.skip(in, in.readUnsignedShort());
                }
                in.close();
            }
            catch(Exception ex) {}
        }

        dirty = false;
        // Images with no users are dropped, and any used image that is still null triggers a pass
        // over /si.
        for(i = 0; i < imageUse.length; i++)
        {
            if(imageUse[i] == 0 && images[i] != null)
            {
                images[i] = null;
            }
            if(imageUse[i] > 0 && images[i] == null)
                dirty = true;
        }
        if(dirty)
        {
            try
            {
                DataInputStream in = new DataInputStream(Main.openResource("/si"));
                i = 0;
                while(i < imageUse.length)
                {
                    // Each group starts with a flag byte. If bit 2 is set, a count byte follows
                    // holding the group size minus 1; otherwise the group holds one image. Every
                    // image then has a length prefix.
                    int count = 1;
                    if((in.readByte() & 2) != 0)
                        count = in.readByte() + 1;

                    boolean needed = false;
                    for(int k = i; k < i + count; k++)
                        if(imageUse[k] > 0 && images[k] == null)
                            needed = true;

                    if(!needed)
                    {
                        for(int k = 0; k < count; k++)
                            GameCanvas.skip(in, in.readUnsignedShort());
                    }
                    else
                    {
                        // the first image is read whole; later ones of the group patch its data from offset 41
                        byte[] palette = new byte[in.readUnsignedShort()];
                        // This read happens even when the first image itself is unused, since
                        // later members need its bytes. createImage always uses the whole buffer.
                        GameCanvas.readFully(in, palette);
                        for(int k = i; k < i + count; k++)
                        {
                            // An unneeded first image needs no skip, because its bytes are already
                            // in the buffer; unneeded later images are skipped by length.
                            if(imageUse[k] > 0 && images[k] == null)
                            {
                                if(k != i)
                                    in.readFully(palette, 41, in.readUnsignedShort());
                                images[k] = Image.createImage(palette, 0, palette.length);
                            }
                            else if(k != i)
                            {
                                GameCanvas.skip(in, in.readUnsignedShort());
                            }
                        }
                    }

                    // Moves i to the first image of the next group. The groups in /si must line up
                    // with imageUse for the indices to match.
                    i += (count - 1); i++;
                }
                in.close();
            }
            catch(Exception ex2)
            {
            }
        }
    }

    private byte readHeader(DataInputStream in)
    {
        try
        {
            // Bit 1 enables masks, bit 2 per-row image offsets, bit 4 boxes and bit 8 sample
            // tables.
            byte mask = in.readByte();
            this.hasMasks   = (mask & 1) != 0;
            this.useOffsets = (mask & 2) != 0;
            this.hasBoxes  = (mask & 4) != 0;
            this.hasPalette = (mask & 8) != 0;

            // headerSize counts the flag byte, the id count and the ids. With offsets it adds the
            // row count byte and every row, so 3 ids and 2 rows give 5 + 1 + 6 = 12.
            int n = in.readUnsignedByte();
            this.tileIds = new byte[n];
            GameCanvas.readFully(in, this.tileIds);
            this.headerSize = (byte)(n + 2);

            if(this.useOffsets)
            {
                n = in.readUnsignedByte();
                this.offsets = new byte[n][this.tileIds.length];
                for(int i = 0; i < n; i++)
                    GameCanvas.readFully(in, this.offsets[i]);
                this.headerSize += (n * this.tileIds.length) + 1;
            }
        }
        catch(Exception e) {}
        // A failed read returns -1 if the ids were not fully read, or the size without offsets if
        // the offset rows fail.
        return this.headerSize;
    }

    public final void release(byte effectId, byte paletteIdx)
    {
        // Undoes acquire. For hitCounts index effectId, or every index when effectId is -1, it
        // lowers imageUse for each tile id shifted by offsets row paletteIdx. Offset 255 adds i
        // only when the image's group has more than one image, and counts are clamped at 0.
        this.useCount--;
        for(int i = 0; i < this.hitCounts.length; i++)
        {
            if(i == effectId || effectId == -1)
            {
                for(int j = 0; j < this.tileIds.length; j++)
                {
                    int idx = this.tileIds[j] & 0xFF;
                    if(this.useOffsets)
                    {
                        int o = this.offsets[paletteIdx][j] & 0xFF;
                        if(o == 255)
                        {
                            if((frameCounts[frameOf[idx] & 0xFF] & 0xF) > 1)
                                idx += i;
                        }
                        else
                        {
                            idx += o;
                        }
                    }
                    if(--imageUse[idx] < 0)
                        imageUse[idx] = 0;
                }
                this.hitCounts[i]--;
            }
        }
    }

    static
    {
        byte[] order        = new byte[]{0, 1, 2, 3, 3};
        byte[] swappedOrder = new byte[]{0, 2, 1, 3, 3};
    }
}
