package ir.syvoza.b2b.driver

import android.os.Looper

import java.time.Duration

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The backend of a test. The app's Retrofit clients read ConfigUtils.BASE_URL once, so every test's server takes one port. */
object TestBackend {
    private const val PORT = 18452

    /**
     * This must run before the app's Retrofit clients first initialize, because they read the base
     * URL only once.
     */
    init {
        System.setProperty("driver.base_url", "http://localhost:$PORT/admin/api/")
        // Retrofit then calls back on the main looper, as it does on a phone
        System.setProperty("java.vm.name", "Dalvik")
    }

    fun start(vararg responses: MockResponse) = MockWebServer().apply {
        responses.forEach(::enqueue)
        start(PORT)
    }

    /** Runs the main looper, 10 ms at a time, until [done], while the calls go on OkHttp's threads. */
    fun idleUntil(done: () -> Boolean) {
        // 500 rounds of 10 ms give about 5 seconds before the assertion fails.
        repeat(500) {
            if (done()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        assertTrue(done())
    }
}
