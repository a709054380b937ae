/*
 * Pairs a user with a token; the login call returns this inside a reply envelope.
 */
package ir.syvoza.b2b.driver.data

data class UserTokenProperty (
    val user: UserProperty?,
    val token: String?
)
