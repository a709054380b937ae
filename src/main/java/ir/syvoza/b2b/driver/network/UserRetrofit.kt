/*
 * Builds the Retrofit instance for user calls, with a strict Moshi converter that uses Kotlin
 * reflection adapters.
 */
package ir.syvoza.b2b.driver.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import ir.syvoza.b2b.driver.utils.ConfigUtils
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

private val userMoshi = Moshi.Builder()
    .add(KotlinJsonAdapterFactory())
    .build()

internal val userRetrofit = Retrofit.Builder()
    .addConverterFactory(MoshiConverterFactory.create(userMoshi))
    .baseUrl(ConfigUtils.BASE_URL)
    .build()
