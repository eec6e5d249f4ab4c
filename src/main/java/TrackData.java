/**
 * Builds a table of polygons once and serves it by id. init() reads point counts and points for 48
 * slots from one sprite and two offset tables from another, then releases both. Slot 0 holds a
 * four-corner rectangle that setRect sizes later, so get(-1) returns it and get(n) returns slot n
 * + 1. Each polygon keeps its points in 10-bit fixed point, its bounding box, its centroid and a
 * box widened around that centroid.
 */
public final class TrackData
{
    private final int     index;
    private final int     pointCount;
    protected final Point[] points;
    protected final int[]   bounds;
    protected final int[]   expandedBounds;
    protected Point          centroid;

    private static TrackData[] shapes;
    public  static Sprite       kartSprite;
    public  static Sprite       kartSpriteAlt;

    public static final int[] xOffsets;
    private static int[]      xDeltas      = new int[(xOffsets = new int[19]).length - 1];
    public static final int[] yOffsets;
    private static int[]      yDeltas      = new int[(yOffsets = new int[13]).length - 1];

    public static void init()
    {
        Sprite idx = new Sprite(4, (byte) 0);
        Sprite geo = new Sprite(5, (byte) 0);
        kartSprite = new Sprite(0, (byte) 0);
        kartSpriteAlt = new Sprite(6, (byte) 0);
        VectorSprite.unloadUnused();

        shapes      = new TrackData[49];
        shapes[0]   = new TrackData(0);
        for(int i = 0; i < 48; i++)
        {
            // A slot whose point count is 0 stays null, so get() returns null for it.
            if(geo.getValueAt(i) != 0)
                shapes[i + 1] = new TrackData(geo, i + 1);
        }

        // x offsets come from the high 16 bits of row 0 and y offsets from the signed low 16 bits
        // of row 1. Both are stored as magnitudes, and each delta is the step from the previous
        // entry.
        for(int j = 0; j < xOffsets.length; j++)
        {
            int p = idx.query(0, j, 0 );
            p = p >> 16;
            if(p < 0) p = -p;
            xOffsets[j] = p;
            if(j > 0)
                xDeltas[j - 1] = p - xOffsets[j - 1];
        }
        for(int k = 0; k < yOffsets.length; k++)
        {
            int p2 = idx.query(1, k, 0 );
            p2 = (short) p2;
            if(p2 < 0) p2 = -p2;
            yOffsets[k] = p2;
            if(k > 0)
                yDeltas[k - 1] = p2 - yOffsets[k - 1];
        }
        geo.release();
        idx.release();
        VectorSprite.unloadUnused();
    }

    public static TrackData get(int id)
    {
        return shapes[id + 1];
    }

    private TrackData(int dummy)
    {
        this.index = 0;
        this.pointCount = 4;
        this.points = new Point[this.pointCount + 1];
        for(int i = 0; i < this.pointCount; i++)
            this.points[i] = new Point();
        // The extra slot aliases the first point, so edge loops can read points[j + 1] without
        // wrapping.
        this.points[this.pointCount] = this.points[0];
        this.bounds         = new int[] {0, 0, 0, 0};
        this.expandedBounds = new int[] {0, 0, 0, 0};
    }

    public static void setRect(int id, int w, int h)
    {
        TrackData arena       = shapes[0];
        arena.points[0].setRaw(0, 0);
        // Corners are written raw rather than shifted, scaled by 682 per unit of w and h. bounds
        // then takes the first corner as the minimum and the third as the maximum.
        arena.points[1].setRaw(0, h * 682 );
        arena.points[2].setRaw(w * 682, h * 682 );
        arena.points[3].setRaw(w * 682, 0);
        arena.bounds[0]     = arena.points[0].x;
        arena.bounds[1]     = arena.points[0].y;
        arena.bounds[2]     = arena.points[2].x;
        arena.bounds[3]     = arena.points[2].y;
    }

    private TrackData(Sprite sprite, int i)
    {
        this.index      = i;
        i--;
        this.pointCount = sprite.getValueAt(i);
        this.points     = new Point[this.pointCount + 1];
        for(int j = 0; j < this.pointCount; j++)
        {
            this.points[j] = new Point();
            int point = sprite.query(0, i, j);
            // Each queried int holds x in its high 16 bits and y in its signed low 16 bits, and
            // set() shifts both into fixed point.
            this.points[j].set(point >> 16, (short) point);
        }
        this.points[this.pointCount] = this.points[0];
        int minX = this.points[0].x;
        int minY = this.points[0].y;
        int maxX = this.points[0].x;
        int maxY = this.points[0].y;
        for(int k = 1; k < this.pointCount; k++)
        {
            minX       = Math.min(this.points[k].x, minX);
            minY       = Math.min(this.points[k].y, minY);
            maxX       = Math.max(this.points[k].x, maxX);
            maxY       = Math.max(this.points[k].y, maxY);
        }
        this.bounds = new int[] { minX, minY, maxX, maxY };
        // polygon centroid by the shoelace formula, in 10-bit fixed point
        long area = 0L;
        long sumX = 0L;
        long sumY = 0L;
        for(int j = 0; j < this.pointCount; j++)
        {
            // cross is twice the signed area of the triangle formed with the origin, kept at 10
            // fraction bits, so area sums to twice the polygon's signed area.
            long cross = ((long) this.points[j].x * this.points[j + 1].y - (long) this.points[j + 1].x * this.points[j].y) >> 10;
            area   += cross;
            sumX   += (this.points[j].x + this.points[j + 1].x) * cross >> 10;
            sumY   += (this.points[j].y + this.points[j + 1].y) * cross >> 10;
        }
        // The centroid divides by six times the area, which is three times the doubled sum. A
        // polygon whose area sums to 0 makes the division throw ArithmeticException.
        long area3 = area * 3L;
        long cx = (sumX << 10) / area3;
        long cy = (sumY << 10) / area3;
        this.centroid = new Point();
        this.centroid.setRaw((int) cx, (int) cy);
        // Each side moves away from the centroid by twice its distance, giving three times the
        // minimum minus twice the centroid. For example, minX 1024 with centroid x 3072 gives
        // -3072.
        this.expandedBounds = new int[] {
            minX + (minX - (int) cx << 1),
            minY + (minY - (int) cy << 1),
            maxX + (maxX - (int) cx << 1),
            maxY + (maxY - (int) cy << 1)
        };
    }

    public final int getIndex()
    {
        return this.index - 1;
    }
}
