/*
 * Tests PulseService under Robolectric against a mock backend. Each test grants fine location and
 * stores a username and password. It starts a MockWebServer through TestBackend with the given
 * answers queued, then creates and starts the service. Pulses are driven by advancing the main
 * looper. Each pulse's URL is taken from the server, and the test then waits until the service's
 * private isWorking flag is false, so the assertions and the next pulse come after the answer is
 * handled.
 */
package ir.syvoza.b2b.driver.services

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

import ir.syvoza.b2b.driver.R
import ir.syvoza.b2b.driver.TestBackend
import ir.syvoza.b2b.driver.ui.activities.LaunchActivity
import ir.syvoza.b2b.driver.utils.AppData

import java.time.Duration
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PulseServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer
    private lateinit var service: PulseService

    @Before
    fun logIn() {
        // Granted and stored before start() creates the service, so the first pulse already
        // carries these credentials, as the query parameters checked below show.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        AppData(app).username = "driver"
        AppData(app).password = "secret"
    }

    @After
    fun stopServer() {
        server.shutdown()
    }

    private fun start(vararg answers: MockResponse) {
        server = TestBackend.start(*answers)
        // The server must listen on TestBackend's single port before the service exists, and it
        // serves its answers in the order given.
        service = Robolectric.buildService(PulseService::class.java).create().startCommand(0, 1).get()
    }

    /**
     * Reads a private field of the running service by reflection, such as isWorking or
     * locationCallback, because the service does not expose them.
     */
    private fun field(name: String) = PulseService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service)

    /** Runs the main looper to the next pulse; returns what it sent once its answer is handled. */
    private fun pulse(after: Duration): HttpUrl {
        // Advances virtual time so the pending pulse runs; takeRequest then waits up to 5 s of
        // real time for it to reach the server, and the !! fails the test if none arrives.
        shadowOf(Looper.getMainLooper()).idleFor(after)
        val url = server.takeRequest(5, TimeUnit.SECONDS)!!.requestUrl!!
        TestBackend.idleUntil { field("isWorking") == false }
        return url
    }

    @Test
    fun sendsTheFixFromTheForeground() {
        start(MockResponse())
        // The service must run in the foreground on the pulse channel, with a notification whose
        // tap opens LaunchActivity.
        val notification = shadowOf(service).lastForegroundNotification
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId)
        assertEquals(app.getString(R.string.pulse_service_channel_name), channel.name)
        assertEquals(LaunchActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // Feeds a fix straight into the service's callback; the pulse 1 ms later must send it as
        // JSON with delay 0 and total 1.
        val fix = Location("fused").apply { latitude = 35.7; longitude = 51.4 }
        (field("locationCallback") as LocationCallback).onLocationResult(LocationResult.create(listOf(fix)))
        val sent = pulse(Duration.ofMillis(1))

        assertEquals("/admin/api/driver_location/add", sent.encodedPath)
        assertEquals(listOf("driver", "secret", """{"lat":35.7,"long":51.4}""", "0", "1"),
            listOf("username", "password", "locations[]", "delay", "total").map { sent.queryParameter(it) })
    }

    @Test
    fun keepsTheLocationsUntilTheyAreSent() {
        // Three answers: the first send gets a 500 and the next two succeed.
        start(MockResponse().setResponseCode(500), MockResponse(), MockResponse())
        val unknown = """{"lat":-1000.0,"long":-1000.0}"""
        val off = """{"lat":-2000.0,"long":-2000.0}"""
        assertEquals(listOf(unknown), pulse(Duration.ofMillis(1)).queryParameterValues("locations[]"))

        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        // Real time passes here so the entry kept from the failed send is old enough for its
        // delay, checked below, to be at least 1.
        Thread.sleep(1100)
        val again = pulse(Duration.ofSeconds(15))
        // The 500 kept the unknown entry, so it is resent together with the off entry, giving
        // total 2.
        assertEquals(listOf(unknown, off), again.queryParameterValues("locations[]"))
        assertTrue(again.queryParameter("delay")!!.toLong() >= 1)
        assertEquals("2", again.queryParameter("total"))

        val next = pulse(Duration.ofSeconds(15))
        // The successful send dropped both entries, so only the newest off entry goes, with delay
        // 0 and total 1.
        assertEquals(listOf(off), next.queryParameterValues("locations[]"))
        assertEquals(listOf("0", "1"), listOf(next.queryParameter("delay"), next.queryParameter("total")))
    }
}
