/*
 * Signs the driver in: the login button sends the typed username and password to UserApi
 * asynchronously. On success it saves both through AppData, starts the pulse foreground service
 * and opens MainActivity in a fresh task. While the call is pending, the inputs and button are
 * disabled and the spinner is shown. Both the failure path and the error-response path restore
 * that state and show a Snackbar. Credentials are stored only after the server accepts them, and
 * these are what LaunchActivity later reads to skip this screen.
 */
package ir.syvoza.b2b.driver.ui.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import ir.syvoza.b2b.driver.R
import ir.syvoza.b2b.driver.data.BaseProperty
import ir.syvoza.b2b.driver.data.UserTokenProperty
import ir.syvoza.b2b.driver.network.UserApi
import ir.syvoza.b2b.driver.services.PulseService
import ir.syvoza.b2b.driver.utils.AppData

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it is in effect when the layout is
        // inflated.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        findViewById<AppCompatButton>(R.id.button_login).setOnClickListener { login() }
    }

    private fun login() {
        //region disable views
        findViewById<TextInputLayout>(R.id.layout_username).isEnabled = false
        findViewById<TextInputLayout>(R.id.layout_password).isEnabled = false
        findViewById<AppCompatButton>(R.id.button_login).isEnabled = false
        // The button is hidden as well as disabled while the spinner shows, until a callback
        // restores both.
        findViewById<AppCompatButton>(R.id.button_login).visibility = AppCompatButton.INVISIBLE
        findViewById<ProgressBar>(R.id.progress_circular).visibility = ProgressBar.VISIBLE
        //endregion

        //region call login api
        val call = UserApi.userService.login(
            findViewById<TextInputEditText>(R.id.input_username).text.toString(),
            findViewById<TextInputEditText>(R.id.input_password).text.toString()
        )
        // Each callback path must re-enable the views disabled above, or the form stays locked.
        call.enqueue(object : Callback<BaseProperty<UserTokenProperty>> {
            // Reached when no HTTP response was obtained, such as a network error, so only a
            // generic message can be shown.
            override fun onFailure(call: Call<BaseProperty<UserTokenProperty>>, t: Throwable) {
                Snackbar.make(
                    findViewById<AppCompatButton>(R.id.button_login),
                    getString(R.string.unknown_error),
                    Snackbar.LENGTH_LONG
                ).show()

                findViewById<TextInputLayout>(R.id.layout_username).isEnabled = true
                findViewById<TextInputLayout>(R.id.layout_password).isEnabled = true
                findViewById<AppCompatButton>(R.id.button_login).isEnabled = true
                findViewById<AppCompatButton>(R.id.button_login).visibility = AppCompatButton.VISIBLE
                findViewById<ProgressBar>(R.id.progress_circular).visibility = ProgressBar.GONE
            }

            override fun onResponse(
                call: Call<BaseProperty<UserTokenProperty>>,
                response: Response<BaseProperty<UserTokenProperty>>
            ) {
                // isSuccessful means any HTTP code from 200 to 299; the body is not inspected, so
                // any 2xx response counts as a login.
                if (response.isSuccessful) {
                    // The fields are saved only after the server accepts them; LaunchActivity
                    // treats both being non-empty as logged in.
                    AppData(this@LoginActivity).username =
                        findViewById<TextInputEditText>(R.id.input_username).text.toString()
                    AppData(this@LoginActivity).password =
                        findViewById<TextInputEditText>(R.id.input_password).text.toString()

                    navigateMain()
                } else {
                    var errorMessage =  getString(R.string.server_error)

                    // A 404 is shown with a fixed credentials-error literal; any other non-2xx
                    // code, e.g. 500, keeps the generic server_error string.
                    if(response.code() == 404)
                        errorMessage = "نام کاربری یا رمز عبور اشتباه است"

                    Snackbar.make(
                        findViewById<AppCompatButton>(R.id.button_login),
                        errorMessage,
                        Snackbar.LENGTH_LONG
                    ).show()

                    // The same restore as in onFailure, so the user can correct the input and
                    // retry.
                    findViewById<TextInputLayout>(R.id.layout_username).isEnabled = true
                    findViewById<TextInputLayout>(R.id.layout_password).isEnabled = true
                    findViewById<AppCompatButton>(R.id.button_login).isEnabled = true
                    findViewById<AppCompatButton>(R.id.button_login).visibility = AppCompatButton.VISIBLE
                    findViewById<ProgressBar>(R.id.progress_circular).visibility = ProgressBar.GONE
                }
            }
        })
        //endregion
    }
    private fun startService() {
        ContextCompat.startForegroundService(
            this,
            Intent(this, PulseService::class.java)
        )
    }

    private fun navigateMain() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        // The service is started before MainActivity, matching navigateMain in LaunchActivity.
        startService()
        startActivity(intent)
    }
}
