/*
 * Declares the driver login call, which sends the username and password as query parameters and
 * parses the reply into a token-bearing envelope.
 */
package ir.syvoza.b2b.driver.network

import ir.syvoza.b2b.driver.data.BaseProperty
import ir.syvoza.b2b.driver.data.UserTokenProperty
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface UserApiService {
    @GET("user/driverLogin")
    fun login(@Query("username") username: String, @Query("password") password: String): Call<BaseProperty<UserTokenProperty>>
}
