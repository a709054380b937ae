/*
 * Declares the GET call that uploads queued driver positions. It sends the stored credentials as
 * query parameters, and Retrofit repeats locations[] once for each JSON string in the list. It
 * also sends the accumulated delay in seconds and the total number of queued positions, and
 * returns the raw body unparsed.
 */
package ir.syvoza.b2b.driver.network

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

interface PulseApiService {
    @GET("driver_location/add")
    @Headers("Content-Type: application/json")
    fun pulse(
        @Query("username") username: String?,
        @Query("password") password: String?,
        @Query("locations[]") locations: List<String>,
        @Query("delay") delay: Long?,
        @Query("total") total: Int?
    ): Call<ResponseBody>
}
