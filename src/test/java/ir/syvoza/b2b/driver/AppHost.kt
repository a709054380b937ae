package ir.syvoza.b2b.driver

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's host here, not a test (`mvn test` leaves it out; the README's start command runs it): it does what
 * a phone and its user do. It launches the manifest's launcher activity, allows what the app asks for, starts
 * the activities and services that the app starts, types -Dusername and -Dpassword into the login form and
 * taps its button, and runs the main looper for -Dseconds (60), printing each screen the app shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * This cast is unchecked: the intent must name a class of type T, or it fails where the result
     * is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> classOf(intent: Intent) = Class.forName(intent.component!!.className) as Class<T>

    /**
     * This collects visible text depth first. An empty TextView gives its hint, and hidden views
     * give nothing, children included.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOfNotNull(view.text.ifEmpty { view.hint }?.toString())
        else -> emptyList()
    }

    @Test
    fun run() {
        System.setProperty("java.vm.name", "Dalvik") // Retrofit calls back on the main looper, as on a phone
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity = Robolectric.buildActivity(classOf<Activity>(launcher), launcher).setup().get()
        var answered: Any? = null
        var typed = false
        var shown = ""
        // Each round takes 100 ms, so ten rounds make a second: the default of 60 seconds gives
        // 600 rounds.
        repeat(10 * (System.getProperty("seconds") ?: "60").toInt()) {
            val screen = "${activity.javaClass.simpleName}: ${texts(activity.window.decorView)}"
            // A screen is printed only when its text differs from the last one printed.
            if (screen != shown) println(screen)
            shown = screen
            // lastRequestedPermission stays set after it is answered, so comparing it by identity
            // with the last answered request answers each request only once.
            shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }?.let { asked ->
                answered = asked
                shadowOf(app).grantPermissions(*asked.requestedPermissions)
                // The IntArray is all zeros, which is PERMISSION_GRANTED, so every requested
                // permission reports granted.
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
            }
            shadowOf(app).nextStartedService?.let {
                Robolectric.buildService(classOf<Service>(it), it).create().startCommand(0, 1)
            }
            val username = activity.findViewById<EditText?>(R.id.input_username)
            // The form is filled in only once, on the first screen that has the username field,
            // and only if -Dusername is given.
            if (username != null && !typed && System.getProperty("username") != null) {
                typed = true
                username.setText(System.getProperty("username"))
                activity.findViewById<EditText>(R.id.input_password).setText(System.getProperty("password"))
                activity.findViewById<View>(R.id.button_login).performClick()
            }
            // classOf needs a class name, so intents without a component are ignored.
            shadowOf(activity).nextStartedActivity?.takeIf { it.component != null }?.let {
                activity = Robolectric.buildActivity(classOf<Activity>(it), it).setup().get()
            }
            // Advancing the looper clock and then sleeping real time gives OkHttp's threads a
            // chance to answer before the next round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }
}
