/*
 * Maps a transfer rate to a gauge angle; for example, 5000 gives 90 degrees.
 */
package com.solsarel.app.utils;

public class Utils {

    /** The needle's angle for bytes per millisecond: 0 to 180 at 10,000 (10 MB/s), then 180. */
    public static float getDegree(long rate) {
        return Math.min(rate, 10000) * 180f / 10000;
    }
}
