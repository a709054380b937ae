/*
 * Exposes the login endpoint, which is built lazily from the user Retrofit instance.
 */
package ir.syvoza.b2b.driver.network

object UserApi {
    val userService : UserApiService by lazy { userRetrofit.create(UserApiService::class.java) }
}
