/*
 * Holds a user's id, username and full name, each of which may be null.
 */
package ir.syvoza.b2b.driver.data

data class UserProperty (
    val user_id: Long?,
    val username: String?,
    val full_name: String?
)
