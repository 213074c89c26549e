/*
 * Shows the start screen and opens EmailActivity when the start button is tapped. checkRegistered
 * handles users marked as registered in private preferences. It refreshes the access token through
 * Requests, stores the new token with a Bearer prefix and then opens PinActivity. A 401 error
 * clears all preferences instead.
 */
package com.ixvebex.swap

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.ui.Constants
import com.ixvebex.swap.ui.EmailCodeActivity.EmailActivity
import com.ixvebex.swap.ui.PinActivity.PinActivity

class WelcomeActivity : AppCompatActivity() {

    lateinit var sharedPreferences: SharedPreferences
    lateinit var requests: Requests
    lateinit var restClient: RestClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // A new restClient and requests are built on each onCreate, and checkRegistered's refresh
        // call uses them.
        restClient= RestClient()
        requests= Requests()

        sharedPreferences = getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)

        findViewById<Button>(R.id.start_button).setOnClickListener {
            startLogin()
        }
    }

    private fun startLogin() {

        val intent = Intent(this, EmailActivity::class.java)
        startActivity(intent)
    }

    private fun checkRegistered(){
        if(sharedPreferences.getBoolean(Constants.APP_PREFERENCES_REGISTERED, false)){
            // When no refresh entry exists this returns an empty string rather than null, so the
            // null check below still passes.
            val refreshToken = sharedPreferences.getString(Constants.APP_PREFERENCES_REFRESH, "")
            Log.i("Refresh: ", if (refreshToken.isNullOrEmpty()) "missing" else "present")

            if (refreshToken != null) {

                val request=RefreshRequest(refreshToken)
                // PinActivity opens whether or not a response arrives, and only a non-null
                // response updates the stored token.
                val callback = { response: AccessResponse? ->
                    if(response!=null){
                        Log.i("callback", "here")
                        Log.i("AccessResponse: ", response.toString())
                        val newAccessToken = response.access
                        Log.i("New Access: ", "received")
                        // The remove and putString share one editor, so the key ends up holding
                        // the new Bearer value, and apply writes it asynchronously.
                        sharedPreferences.edit().remove(Constants.APP_PREFERENCES_ACCESS).putString(Constants.APP_PREFERENCES_ACCESS, "Bearer " + newAccessToken).apply()
                        Log.i("PrefAcc: ", if (sharedPreferences.contains(Constants.APP_PREFERENCES_ACCESS)) "stored" else "missing")
                    }
                    val intent = Intent(this, PinActivity::class.java)
                    startActivity(intent)


                }
                // Only the exact string 401 triggers the reset, and null or any other code is
                // ignored. The intent started there is this activity's own launch intent.
                val errorHandler={s : String? ->
                    if (s != null) {
                        Log.i("errorHandler", "here")
                        // Unauthorized: wipe stored settings and restart this screen
                        if (s=="401"){
                            sharedPreferences.edit().clear().apply()
                            finish()
                            startActivity(intent)
                        }
                    }
                }
                requests.refreshAccess(restClient, request, callback, errorHandler)
            }



        }
    }
}
