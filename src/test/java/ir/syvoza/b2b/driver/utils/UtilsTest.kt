/*
 * Checks two helpers. AppData ignores a null assignment to username or password and keeps the
 * stored value, and only clear() removes them. MapUtils.isLocationKnown is false for a null
 * latitude and for the UNKNOWN and BAD marker pairs, and true for a real fix.
 */
package ir.syvoza.b2b.driver.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Test
    fun appDataKeepsTheCredentialsOnNullAndForgetsThemOnClear() {
        val appData = AppData(RuntimeEnvironment.getApplication())
        appData.username = "driver"
        appData.password = "secret"
        // Setting null is a no-op here, not a removal; only clear() below forgets the pair.
        appData.username = null
        appData.password = null
        assertEquals("driver", appData.username)
        assertEquals("secret", appData.password)

        appData.clear()
        assertNull(appData.username)
        assertNull(appData.password)
    }

    @Test
    fun onlyARealFixIsAKnownLocation() {
        assertFalse(MapUtils.isLocationKnown(null, 51.4))
        assertFalse(MapUtils.isLocationKnown(MapUtils.UNKNOWN_LAT, MapUtils.UNKNOWN_LONG))
        assertFalse(MapUtils.isLocationKnown(MapUtils.BAD_LAT, MapUtils.BAD_LONG))
        assertTrue(MapUtils.isLocationKnown(35.7, 51.4))
    }
}
