/*
 * Wraps one private SharedPreferences file that holds the saved username and password. Every
 * access reopens the file by name, so separate AppData instances see the same values. Setters
 * ignore null, so a value can only be removed through clear, which wipes the whole file.
 */
package ir.syvoza.b2b.driver.utils

import android.content.Context

class AppData (private val context: Context) {
    var username : String?
        get() {
            return context.getSharedPreferences("paylaB2BDriver", Context.MODE_PRIVATE)
                .getString("username", null)
        }
        set(value) {
            // Null is ignored rather than removing the key, so username = null leaves the old
            // value in place.
            if (value == null) return

            val sharedPreferences = context.getSharedPreferences(
                "paylaB2BDriver",
                Context.MODE_PRIVATE
            )
            val editor = sharedPreferences.edit()
            editor.putString("username", value)
            // commit writes synchronously, so the value is stored before the caller moves on, as
            // LoginActivity does by navigating right away.
            editor.commit()
        }

    var password : String?
        get() {
            return context.getSharedPreferences("paylaB2BDriver", Context.MODE_PRIVATE)
                .getString("password", null)
        }
        set(value) {
            if (value == null) return

            val sharedPreferences = context.getSharedPreferences(
                "paylaB2BDriver",
                Context.MODE_PRIVATE
            )
            val editor = sharedPreferences.edit()
            editor.putString("password", value)
            editor.commit()
        }

    fun clear() {
        val editor = context.getSharedPreferences("paylaB2BDriver", Context.MODE_PRIVATE).edit()
        editor.clear()
        editor.commit()
    }
}
