/*
 * Builds the Retrofit instance behind the pulse endpoint, using a Moshi that reads Kotlin classes
 * by reflection. Its converter is lenient, unlike the one the login client uses. Both instances
 * share the same configured base URL.
 */
package ir.syvoza.b2b.driver.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import ir.syvoza.b2b.driver.utils.ConfigUtils
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

private val pulseMoshi = Moshi.Builder()
    .add(KotlinJsonAdapterFactory())
    .build()

internal val pulseRetrofit = Retrofit.Builder()
    .addConverterFactory(MoshiConverterFactory.create(pulseMoshi).asLenient())
    .baseUrl(ConfigUtils.BASE_URL)
    .build()
