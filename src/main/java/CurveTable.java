/*
 * Reads up to six per-channel piecewise-linear curves from a stream and maps input values through
 * them. The constructor reads a kind byte, then an enable bitmask, then four shorts for each
 * enabled channel. interpolate turns a value into a percentage of max, then clamps it or
 * interpolates it on that channel's curve.
 */
import java.io.DataInputStream;

public final class CurveTable {
    public byte kind;
    private boolean[] enabled = new boolean[6];
    private short[] inStart = new short[6];
    private short[] inEnd = new short[6];
    private short[] outStart = new short[6];
    private short[] outEnd = new short[6];

    public CurveTable(DataInputStream dataInputStream) {
        try {
            this.kind = dataInputStream.readByte();
            byte mask = dataInputStream.readByte();
            for (int i = 0; i < 6; i++) {
                if ((mask & (1 << i)) != 0) {
                    this.enabled[i] = true;
                }
            }
            // Each enabled channel reads its shorts in the order inStart, outStart, inEnd, outEnd.
            // A read failure is swallowed, which leaves every unread value at zero.
            for (int i = 0; i < 6; i++) {
                if (this.enabled[i]) {
                    this.inStart[i] = dataInputStream.readShort();
                    this.outStart[i] = dataInputStream.readShort();
                    this.inEnd[i] = dataInputStream.readShort();
                    this.outEnd[i] = dataInputStream.readShort();
                }
            }
        } catch (Exception e) {
        }
    }

    public final int interpolate(int channel, int value, int max) {
        if (!this.enabled[channel]) {
            return 100;
        }
        // max must be nonzero. Example: value 30 and max 120 give percent 75; with inStart 50,
        // inEnd 100, outStart 0 and outEnd 200 the result is 0 + 200 * 25 / 50 = 100.
        int percent = 100 - ((value * 100) / max);
        if (percent < this.inStart[channel]) {
            return this.outStart[channel];
        }
        if (percent >= this.inEnd[channel]) {
            return this.outEnd[channel];
        }
        return this.outStart[channel] + (((this.outEnd[channel] - this.outStart[channel]) * (percent - this.inStart[channel])) / (this.inEnd[channel] - this.inStart[channel]));
    }
}
