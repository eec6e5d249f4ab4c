/*
 * Reads a spawn pattern from a stream and replays it. The stream holds a frame delay, a repeat
 * limit, a flag byte and one record per part. After start(), each update() counts ticks. Once the
 * delay has passed, it hands part records and the position from setPosition to Sound.spawn: one
 * part per firing when sequential, otherwise all parts at once. cycleCount counts completed
 * passes, and running is cleared once it reaches a nonzero repeatLimit.
 */
import java.io.DataInputStream;

public final class Dialog
{
    private byte  repeatLimit;
    private boolean sequential;
    private byte  frameDelay;
    private byte  partCount;
    private boolean mirrored;
    private byte[]  steps;
    private byte[]  imageIndex;
    private byte[]  curveIndex;
    private short[] originX;
    private short[] originY;
    private short[] targetX;
    private short[] targetY;

    private boolean running;
    private byte currentPart;
    private byte tick;
    private byte cycleCount;
    private int  posX;
    private int  posY;

    public Dialog(DataInputStream in)
    {
        // Any read failure is swallowed. Fields keep whatever was read before it, and arrays not
        // yet created stay null.
        try
        {
            this.frameDelay = in.readByte();
            this.repeatLimit = in.readByte();

            // Bit 2 selects sequential mode, bit 4 mirroring and the high nibble the part count,
            // so there are at most 15 parts. For example, 0x32 gives three sequential, unmirrored
            // parts.
            int flags = in.readUnsignedByte();
            this.sequential = (flags & 2) != 0;
            this.mirrored   = (flags & 4) != 0;
            this.partCount  = (byte)(flags >> 4);

            this.steps   = new byte[this.partCount];
            this.imageIndex   = new byte[this.partCount];
            this.curveIndex   = new byte[this.partCount];
            this.originX = new short[this.partCount];
            this.originY = new short[this.partCount];
            this.targetX = new short[this.partCount];
            this.targetY = new short[this.partCount];

            for(int i = 0; i < this.partCount; i++)
            {
                this.steps[i]   = in.readByte();
                this.imageIndex[i]   = in.readByte();
                this.curveIndex[i]   = in.readByte();
                this.originX[i] = in.readShort();
                this.originY[i] = in.readShort();
                this.targetX[i] = in.readShort();
                this.targetY[i] = in.readShort();
            }
        }
        catch(Exception e)
        {
        }
    }

    public final void update()
    {
        if(this.running)
        {
            // The limit is checked before counting, so with repeatLimit 2 running is cleared on
            // the update after the second pass ends. A limit of 0 never stops.
            if(this.repeatLimit != 0 && this.cycleCount >= this.repeatLimit)
            {
                this.running = false;
                return;
            }
            // tick is pre-incremented and compared with >, so a frameDelay of 2 fires on every
            // third update.
            if(++this.tick > this.frameDelay)
            {
                this.tick = 0;
                if(this.sequential)
                {
                    byte p = this.currentPart;
                    Sound.spawn(this.posX, this.posY, this.originX[p], this.originY[p], this.targetX[p], this.targetY[p], this.imageIndex[p], this.curveIndex[p], this.steps[p], this.mirrored);
                    if(++this.currentPart >= this.partCount)
                    {
                        this.currentPart = 0;
                        this.cycleCount++;
                    }
                }
                else
                {
                    for(int i = 0; i < this.partCount; i++)
                        Sound.spawn(this.posX, this.posY, this.originX[i], this.originY[i], this.targetX[i], this.targetY[i], this.imageIndex[i], this.curveIndex[i], this.steps[i], this.mirrored);
                    this.cycleCount++;
                }
            }
        }
    }

    public final void start()
    {
        // tick is left as it was, so the first firing after a restart depends on the count carried
        // over.
        this.currentPart = 0;
        this.cycleCount  = 0;
        this.running     = true;
    }

    public final void stop()
    {
        this.running = false;
    }

    public final boolean isRunning()
    {
        return this.running;
    }

    public final void setPosition(int x, int y)
    {
        this.posX = x;
        this.posY = y;
    }
}
