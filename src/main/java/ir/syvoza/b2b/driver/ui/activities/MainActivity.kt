/*
 * Sets activity_main as this activity's content view; it keeps no state and does nothing else.
 */
package ir.syvoza.b2b.driver.ui.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import ir.syvoza.b2b.driver.R

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
