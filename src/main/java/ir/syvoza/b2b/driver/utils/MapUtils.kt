/*
 * Decides whether a coordinate pair is usable by rejecting null values and the sentinel constants
 * declared below.
 */
package ir.syvoza.b2b.driver.utils

object MapUtils {
    fun isLocationKnown(lat: Double?, long: Double?): Boolean
    {
        if (lat == null || long == null) return false
        // One bad coordinate spoils the pair, e.g. (35.7, -1000.0) returns false.
        if (lat == UNKNOWN_LAT || lat == BAD_LAT || long == UNKNOWN_LONG || long == BAD_LONG) return false
        return true
    }

    const val UNKNOWN_LAT = -1000.0
    const val BAD_LAT = -2000.0
    const val BAD_LONG = -2000.0
    const val UNKNOWN_LONG = -1000.0
}
