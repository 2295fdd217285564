package unnamed;

/**
 * Terrain as a polyline of count points. findSegment and interpolate need at least 2 points and x
 * values that strictly ascend.
 */
public final class TrackCurve {

    private int   sign = -1;
    public Rect scratch;
    public int[] table;  // terrain polyline [x, y, x, y, …]

    public int   count;



    public TrackCurve(boolean trackEnd) {
        scratch = new Rect();
    }



    public final void copyPoseTo(Rect out) {
        out.copyFrom(scratch);
    }



    /**
     * Returns the height of the curve at worldX, linearly interpolated between
     * the points of the segment (10 bit fixed point).
     */
    public final int interpolate(int worldX) {
        int rows  = count - 1;
        int[] data = table;
        int left, right, h;

        // find segment containing worldX
        left = findSegment(worldX);
        // Positions outside the curve use the first or last segment, so the line is extended past
        // its ends.
        if (left < 0) {
            left = 0;
        }

        if (left >= rows) {
            left = rows - 1;
        }

        right = left + 1;
        if (right > rows) {
            right = rows;
        }

        int l2 = left << 1;
        int r2 = right << 1;
        // A 10 bit fraction along the segment. For points (0,0) and (100,50) at worldX 40: 40960 /
        // 100 = 409, then 409 * 50 >> 10 = 19.
        h  = ((worldX - data[l2])
                << 10) / (data[r2] - data[l2]);
        h = data[l2 + 1] + ((h * (data[r2 + 1] - data[l2 + 1])) >> 10);

        return h;
    }




    /**
     * Pushes pos out of the curve, onto the closest segment within the x range
     * of pos and other.
     *
     * @param pos
     *            point to correct, moved towards the curve
     * @param other
     *            second point, only its x widens the searched range
     * @param dir
     *            receives the unit direction of the closest segment, may be null
     * @param amt
     *            part of the correction to apply, 1024 applies all of it
     * @return signed penetration of pos relative to the segment, 0 when pos
     *         is on the outer side
     */
    public final int project(Point pos,
                             Point other,
                             Point dir,
                             int   amt) {

        long vX, vY, bX, bY;

        int  segment, b1, b2,
                start, fin;

        long projection, distBeam, closestDist = 0x7FFFFFFFFFFFFFFFL,

                len,

                tX, tY,

                t;

        int   sign = this.sign;
        int[] data   = table;
        long posX = pos.x, posY = pos.y;

        // x range spanned by both points
        int initialXFinal, finalX ;
        // The two x values are ordered so the segments are searched from low to high.
        if ((finalX = other.x) < ( initialXFinal = pos.x)) {
            finalX = initialXFinal;
            initialXFinal = other.x;
        }

        b1 = findSegment(finalX);
        b2 = findSegment(initialXFinal);
        if (b1 > b2) {
            start = b2;
            fin = b1;
        } else {
            start = b1;
            fin = b2;
        }

        // find the segment closest to pos
        segment = start;
        for (; start <= fin; start++) {
            b1 = start << 1;
            // get beam
            bX = data[b1];
            bY = data[b1 + 1];
            vX = data[b1 + 2] - bX;
            vY = data[b1 + 3] - bY;
            // get center->beam pointer
            tX = posX - bX;
            tY = posY - bY;
            // project onto beam
            projection = tX * vX + tY * vY;

            if (projection <= 0) {
                // projection is before the first beam point
                distBeam = (tX * tX + tY * tY) >> 10;

            } else {
                len = vX * vX + vY * vY;
                if (projection >= len) {
                    // projection is after the last beam point
                    tX = posX - (bX + vX);
                    tY = posY - (bY + vY);
                    distBeam = (tX * tX + tY * tY) >> 10;

                    // projection is between the beam points
                } else {
                    // Squared distance minus squared projection over squared length leaves the
                    // squared perpendicular distance; the max avoids dividing by zero on very
                    // short segments.
                    distBeam = (tX * tX + tY * tY) >> 10;
                    tX = projection >> 10;
                    distBeam -= (tX * tX / Math.max(len >> 10, 1));
                }
            }

            if (distBeam < closestDist) {
                closestDist = distBeam;
                segment = start;
            }
        }

        b1 = segment << 1;
        bX = data[b1];    // start of projection beam
        bY = data[b1 + 1];

        vX = data[b1 + 2] - bX;
        vY = data[b1 + 3] - bY; // projection beam vector

        tX = posX - bX;
        tY = posY - bY; // center->beam pointer

        // side of the beam pos is on
        projection = (sign) * (tX * -vY + tY * vX);
        if (projection > 0) {
            return 0;
        }

        // normalized projection onto beam
        t = vX * tX + vY * tY;
        if ((len = (vX * vX + vY * vY) >> 10) == 0) {
            len = 1;
        }
        t /= len;

        // closest point on the beam
        tX  = bX + ((t * vX) >> 10);
        tY  = bY + ((t * vY) >> 10);

        // offset from pos to the closest point
        tX -= posX;
        tY -= posY;

        // amt is a 10 bit fraction: 512 moves pos half way.
        if (amt != 1024) {
            tX *= amt;
            tX >>= 10;
            tY *= amt;
            tY >>= 10;
        }

        // apply the offset; small horizontal offsets are ignored
        if (tX > 256
                || tX < -256) {
            pos.x += tX;
        }
        pos.y += tY;

        // unit direction of the beam
        t = MathUtil.sqrt(len);
        if (dir != null) {
            dir.x = (int) ((vX << 10) / t);
            dir.y = (int) ((vY << 10) / t);
        }

        return (int) (projection / len);
    }



    /**
     * Returns the segment containing the given worldX coordinate using a binary search.
     */
    public final int findSegment(long worldX) {
        int[] t = table;
        int b = count - 1;
        int a = 0;
        int m;
        int i, j;

        do {
            // m stays below count - 1, so t[(m << 1) + 2] is in range. The loop stops once worldX
            // lies in [t[m], t[m+1]) or the range is used up, so x outside the curve gives an end
            // segment.
            m = (b + a) >> 1;
            i = t[m << 1];
            j = t[(m << 1) + 2];
            if (worldX < i) {
                b = m;
            } else {
                a = m + 1;
            }
        } while ((worldX < i || worldX >= j) && a < b);

        return m;
    }


}
