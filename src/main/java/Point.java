/**
 * Holds a 2D point in 10-bit fixed point, where 1024 is one unit. The int constructor and set()
 * shift whole values up, while setRaw, translate and the arithmetic methods work on raw fixed
 * values. getX and getY round back to whole units through toPixels.
 */
public final class Point
{
    public int x;
    public int y;

    public Point() {}

    public Point(int x, int y)
    {
        this.x = x << 10;
        this.y = y << 10;
    }

    public Point(Point p)
    {
        this.x = p.x;
        this.y = p.y;
    }

    public final void translate(long dx, long dy)
    {
        this.x = (int)(this.x + dx);
        this.y = (int)(this.y + dy);
    }

    public final void add(Point p)
    {
        this.x += p.x;
        this.y += p.y;
    }

    public final void subtract(Point p)
    {
        this.x -= p.x;
        this.y -= p.y;
    }

    public final void setDifference(Point p, Point k)
    {
        this.x = p.x - k.x;
        this.y = p.y - k.y;
    }

    public final void set(int rx, int ry)
    {
        this.x = rx << 10;
        this.y = ry << 10;
    }

    public final void setRaw(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public final void copy(Point p)
    {
        this.x = p.x;
        this.y = p.y;
    }

    public final void scale(long s)
    {
        // Divides by a fixed-point factor, widening and shifting first so the quotient stays fixed
        // point. For example, 2048 with s 512 gives 4096. An s of 0 throws ArithmeticException.
        this.x = (int)(((long) this.x << 10) / s);
        this.y = (int)(((long) this.y << 10) / s);
    }

    public final int lengthSquared()
    {
        // The long products carry 20 fraction bits, and the shift brings them back to 10.
        return (int)((long)this.x * this.x + (long)this.y * this.y >> 10);
    }

    public final int length()
    {
        // Axis-aligned vectors skip the square root. Otherwise the root of the summed squares is
        // already fixed point, so (3072, 4096) gives 5120.
        if(this.x == 0)
            return (this.y < 0) ? -this.y : this.y;
        if(this.y == 0)
            return (this.x < 0) ? -this.x : this.x;
        return (int) Math.sqrt((long)this.x * this.x + (long)this.y * this.y);
    }

    public final int getX()
    {
        return toPixels((long) this.x);
    }

    public final int getY()
    {
        return toPixels((long) this.y);
    }

    public final boolean equals(Object o)
    {
        Point p = (Point) o;
        if (this.x == p.x && this.y == p.y)
            return true;
        return false;
    }

    public final String toString()
    {
        return new StringBuffer().append("(").append(this.x).append(", ").append(this.y).append(")").toString();
    }

    // rounds a 10-bit fixed-point value to the nearest integer, symmetric around zero
    public static int toPixels(long f)
    {
        // For example, 1536 gives 2, 1535 gives 1 and -1536 gives -2.
        if(f >= 0L)
            return (int)(f + 512L >> 10);
        return (int)-(-f + 512L >> 10);
    }
}
