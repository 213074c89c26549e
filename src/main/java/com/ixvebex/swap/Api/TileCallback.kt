/*
 * Retrofit callback that sends a successful response body to callback and routes every other
 * outcome to the optional errorHandler.
 */
package com.ixvebex.swap.Api

import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TileCallback(val errorHandler: ((String)->Unit)?, val callback: (Any)->Unit): Callback<Any> {

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        // The 401 check comes before isSuccessful, and the handler receives the string "401".
        if (response.code() == 401) {
            errorHandler?.invoke(response.code().toString())
            Log.i("401", "detected")

        } else if (response.isSuccessful) {
            // A successful response with a null body calls neither callback.
            response.body()?.also(callback)
            Log.i("isSuccessful", "detected")

        } else {
           errorHandler?.invoke(response.message()) // Произошла ошибка в асинхронном отклике с API

        }
    }

    override fun onFailure(call: Call<Any>, t: Throwable) {
      // A throwable without a message is reported as an empty string.
      errorHandler?.invoke(t.message ?: "") // Произошла ошибка в соединении с сервером
    }

}
