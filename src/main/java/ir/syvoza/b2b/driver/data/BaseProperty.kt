/*
 * Generic reply envelope: a typed payload plus an optional message and time.
 */
package ir.syvoza.b2b.driver.data

data class BaseProperty<T> (
    val data: T,
    val message: String?,
    val time: String?,
)
