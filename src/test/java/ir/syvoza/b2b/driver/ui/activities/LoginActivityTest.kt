/*
 * Tests LoginActivity's form against TestBackend. login() starts a mock server only when given an
 * answer, fills and submits the form, and checks that the form locks and the spinner shows. It
 * then runs the looper until the activity either starts another activity or shows a snackbar. A
 * 200 answer carrying a user must store the pair, start PulseService and open MainActivity. A 404,
 * a 500 and no server at all must each show their own message, unlock the form, and store or start
 * nothing.
 */
package ir.syvoza.b2b.driver.ui.activities

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView

import ir.syvoza.b2b.driver.R
import ir.syvoza.b2b.driver.TestBackend
import ir.syvoza.b2b.driver.services.PulseService
import ir.syvoza.b2b.driver.utils.AppData

import java.time.Duration

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Null for the case with no server, so stopServer shuts one down only if it was started.
     */
    private var server: MockWebServer? = null

    @After
    fun stopServer() {
        server?.shutdown()
    }

    /**
     * Finds the Material snackbar's text view in the window, or null while no snackbar is shown;
     * login() treats it as the sign that an error was handled.
     */
    private fun LoginActivity.snackbar() =
        window.decorView.findViewById<TextView?>(com.google.android.material.R.id.snackbar_text)

    /** Types the pair, taps the button and waits until the answer is handled; [answer] null: no server. */
    private fun login(answer: MockResponse?): LoginActivity {
        // With answer null nothing listens on the port, so the call cannot connect, which the
        // unknown_error case relies on.
        server = answer?.let { TestBackend.start(it) }
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.input_username).setText("driver")
        activity.findViewById<EditText>(R.id.input_password).setText("secret")
        activity.findViewById<View>(R.id.button_login).performClick()
        // The form must be locked and the spinner shown while the request is in flight.
        assertFalse(activity.findViewById<View>(R.id.layout_username).isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress_circular).visibility)
        // A started activity (success) or a snackbar (failure) ends the wait; idleUntil fails the
        // test if neither appears within its 500 rounds.
        TestBackend.idleUntil {
            shadowOf(activity).peekNextStartedActivity() != null || activity.snackbar() != null
        }
        return activity
    }

    @Test
    fun rightPairIsStoredAndOpensMain() {
        val activity = login(MockResponse().setBody(
            """{"data":{"user":{"user_id":7,"username":"driver","full_name":"A"},"token":"t"},"message":null,"time":null}"""))

        // The pair travels as query parameters on user/driverLogin under the base path.
        assertEquals("/admin/api/user/driverLogin?username=driver&password=secret", server!!.takeRequest().path)
        assertEquals("driver", AppData(app).username)
        assertEquals("secret", AppData(app).password)
        assertEquals(PulseService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun errorsShowTheirMessageAndLeaveTheFormUsable() {
        // The 404 case has its own fixed message checked as literal text, while a 500 and a
        // missing server map to the server_error and unknown_error strings.
        val cases = listOf(
            MockResponse().setResponseCode(404) to "نام کاربری یا رمز عبور اشتباه است",
            MockResponse().setResponseCode(500) to app.getString(R.string.server_error),
            null to app.getString(R.string.unknown_error)
        )
        for ((answer, message) in cases) {
            val activity = login(answer)
            // Shut down inside the loop so the next case can start its server on the same port.
            server?.shutdown()
            assertEquals(message, activity.snackbar()!!.text.toString())
            assertTrue(activity.findViewById<View>(R.id.layout_username).isEnabled)
            assertTrue(activity.findViewById<View>(R.id.layout_password).isEnabled)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.button_login).visibility)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_circular).visibility)
            // A failed login must neither store the username nor start PulseService.
            assertNull(AppData(app).username)
            assertNull(shadowOf(app).nextStartedService)
            // SnackbarManager holds a snackbar queued behind a shown one only weakly: let this one time out first
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        }
    }
}
