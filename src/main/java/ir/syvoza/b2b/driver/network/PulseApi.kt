/*
 * Exposes the pulse endpoint, which is built from the pulse Retrofit instance on first access.
 */
package ir.syvoza.b2b.driver.network

object PulseApi {
    val pulseService: PulseApiService by lazy { pulseRetrofit.create(PulseApiService::class.java) }
}
