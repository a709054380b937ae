@file:JvmName("UserServiceKt")

package ir.syvoza.b2b.driver.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

private val userMoshi = Moshi.Builder()
    .add(KotlinJsonAdapterFactory())
    .build()

internal val userRetrofit = Retrofit.Builder()
    .addConverterFactory(MoshiConverterFactory.create(userMoshi))
    .baseUrl("https://driver-backend.example/admin/api/")
    .build()
