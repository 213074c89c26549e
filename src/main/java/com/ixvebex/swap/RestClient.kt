/*
 * Builds one OkHttp client with basic request logging and wraps it in a Retrofit instance that
 * exposes its Api proxy through api. The constructor does both steps, so api is set once a
 * RestClient exists, and each new instance builds its own client and proxy.
 */
package com.ixvebex.swap

import android.os.Handler
import android.os.Looper
import com.google.gson.GsonBuilder
import com.ixvebex.swap.Api.Api
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RestClient {

    lateinit var api: Api
    private val gson = GsonConverterFactory.create(GsonBuilder().create())
    var okHttpClient: OkHttpClient

    /**
     * okHttpClient must be assigned before setRetrofitClient runs, because the Retrofit builder
     * reads it.
     */
    init {

        var builder = OkHttpClient.Builder()
        var loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
        builder.addInterceptor(loggingInterceptor)
        okHttpClient = builder.build()
        setRetrofitClient()
    }

    private fun setRetrofitClient() {
        val builder = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(System.getProperty("swap.baseUrl", "https://wallet-backend.example/back-api/"))
            // Callbacks touch views, so they run on the main thread, as Retrofit does on Android.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(gson)
        val retrofit = builder.build()
        api = retrofit.create(Api::class.java)
    }

}
