/*
 * Gates app entry on the fine-location permission, then routes either to the login screen or, when
 * credentials are stored, starts the pulse foreground service and opens the main screen. onCreate
 * and the retry button both run checkPermissions, which shows the spinner and then either asks the
 * system for the permission or goes straight to navigate. The system answers through
 * onRequestPermissionsResult, which either navigates or swaps the spinner for the explanation text
 * and the retry button. navigate reads the saved username and password from AppData to choose the
 * target screen.
 */
package ir.syvoza.b2b.driver.ui.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import ir.syvoza.b2b.driver.R
import ir.syvoza.b2b.driver.services.PulseService
import ir.syvoza.b2b.driver.utils.AppData

class LaunchActivity : AppCompatActivity() {

    /**
     * Matched in onRequestPermissionsResult so that results of other requests are passed through
     * untouched.
     */
    private val permissionRequestCode: Int = 103
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        findViewById<AppCompatButton>(R.id.button_check_permissions).setOnClickListener { checkPermissions() }

        // Checks at once on launch; the button is only for retrying after a denial.
        checkPermissions()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == permissionRequestCode) {
            // Starts false for an empty result array, as delivered for a cancelled request, so
            // that case counts as denied.
            var permissionGranted = grantResults.isNotEmpty();
            //region permissions result
            for (i in grantResults) {
                // Any single non-granted entry fails the whole check, e.g. [GRANTED, DENIED] gives
                // false.
                if(i != PackageManager.PERMISSION_GRANTED) permissionGranted = false
            }
            //endregion

            if(permissionGranted) navigate()
            else {
                // Denied: hide the spinner and reveal the explanation and retry button, reversing
                // what checkPermissions set.
                findViewById<ProgressBar>(R.id.progress_circular).visibility = ProgressBar.GONE
                findViewById<AppCompatTextView>(R.id.text_permissions).visibility = AppCompatTextView.VISIBLE
                findViewById<AppCompatButton>(R.id.button_check_permissions).visibility = AppCompatTextView.VISIBLE
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun checkPermissions() {
        // Reset to the waiting state before every attempt, so a retry hides the denial message
        // again.
        findViewById<ProgressBar>(R.id.progress_circular).visibility = ProgressBar.VISIBLE
        findViewById<AppCompatTextView>(R.id.text_permissions).visibility = AppCompatTextView.GONE
        findViewById<AppCompatButton>(R.id.button_check_permissions).visibility = AppCompatTextView.GONE

        //region check permissions
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The answer arrives later in onRequestPermissionsResult under permissionRequestCode.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                permissionRequestCode
            )
        } else navigate()
        //endregion
    }

    private fun startService() {
        ContextCompat.startForegroundService(
            this,
            Intent(this, PulseService::class.java)
        )
    }

    /** navigate to Login or Main upon login state */
    private fun navigate() {
        val appData = AppData(this)
        val username = appData.username
        val password = appData.password

        // Both values must be non-empty; a missing or empty value in either one sends the user to
        // login.
        if ( username.isNullOrEmpty() || password.isNullOrEmpty())
            navigateLogin()
        else navigateMain()
    }

    private fun navigateLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK empties the task, so Back does not return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        startActivity(intent)
    }

    private fun navigateMain() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // The service is started before the main screen opens, as LoginActivity also does after a
        // successful login.
        startService()

        startActivity(intent)
    }
}
