/*
 * Walks LaunchActivity through its start. It must be the launcher activity and ask for fine
 * location. On a denial it hides the spinner and shows the permission text, and it asks again when
 * the check button is tapped. On a grant with no stored credentials it opens LoginActivity and
 * starts no service. With a username and password stored, a fresh launch instead starts
 * PulseService and opens MainActivity.
 */
package ir.syvoza.b2b.driver.ui.activities

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View

import ir.syvoza.b2b.driver.R
import ir.syvoza.b2b.driver.services.PulseService
import ir.syvoza.b2b.driver.utils.AppData

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun asksForLocationThenOpensLoginOrMain() {
        assertEquals(LaunchActivity::class.java.name,
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)

        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())

        // A new request object after the click shows the button really asked again rather than
        // leaving the old request in place.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_circular).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.text_permissions).visibility)
        activity.findViewById<View>(R.id.button_check_permissions).performClick()
        assertNotSame(asked, shadowOf(activity).lastRequestedPermission)

        // The permission is granted both on the shadow app and in the result array, so the
        // activity sees it allowed whichever it reads.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(null, shadowOf(app).nextStartedService)

        // Stored credentials count as a login, so the next launch skips LoginActivity.
        AppData(app).username = "driver"
        AppData(app).password = "secret"
        val loggedIn = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertEquals(PulseService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(MainActivity::class.java.name, shadowOf(loggedIn).nextStartedActivity.component!!.className)
    }
}
