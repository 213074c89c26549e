/*
 * Chooses the first screen after a 500 ms splash. Users without the registered flag go to
 * WelcomeActivity. Registered users have their stored refresh token sent through
 * Requests.refreshAccess, and the result decides the next screen. A "401" error clears all stored
 * preferences and opens WelcomeActivity instead. Navigation happens only inside the two lambdas
 * handed to that request.
 */
package com.ixvebex.swap.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.ixvebex.swap.AccessResponse
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.R
import com.ixvebex.swap.RefreshRequest
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.WelcomeActivity
import com.ixvebex.swap.ui.PinActivity.PinActivity

class SplashActivity : AppCompatActivity() {

    lateinit var restClient: RestClient
    lateinit var requests: Requests
    lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        Log.i("blabla", "bla")

        restClient = RestClient()
        requests = Requests()

        sharedPreferences = getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)

        // Handler() binds to the looper of the calling thread, which is the main thread in
        // onCreate, so checkRegistered runs on it after about 500 ms.
        Handler().postDelayed({
            checkRegistered()
        }, 500)


    }

    private fun checkRegistered(){
        // A missing key reads as false, so a fresh install goes straight to WelcomeActivity.
        val isRegistered = sharedPreferences.getBoolean(Constants.APP_PREFERENCES_REGISTERED, false)
        if (isRegistered == true){

            // Because the default is "", a missing key yields an empty string rather than null, so
            // the refresh request is still built.
            var refreshToken = sharedPreferences.getString(Constants.APP_PREFERENCES_REFRESH, "")
            if (refreshToken != null) {

                var refreshRequest = RefreshRequest(refreshToken)

                // A null message matches neither branch, so no screen is started and the splash
                // stays shown.
                val errorHandler: (message: String?) -> Unit = {
                    if (it != null) {
                        Log.i("errorHandler", "here")

                        // Only the exact message "401" counts as a rejected refresh. clear()
                        // removes every key, including the registered flag, so later launches also
                        // go to WelcomeActivity.
                        if(it == "401"){
                            sharedPreferences.edit().clear().apply()
                            finish()
                            val newintent = Intent(this, WelcomeActivity::class.java)
                            startActivity(newintent)
                        } else {
                            // Any other failure (offline, a server error) keeps the stored access
                            // token and opens PinActivity, as a successful refresh does.
                            startActivity(Intent(this, PinActivity::class.java))
                        }

                    }
                }

                // PinActivity opens after a refresh, and the new token replaces the stored one.
                val callback: (user: AccessResponse?) -> Unit = {
                    if (it != null) {
                        // A null response skips saving, so PinActivity still opens with the old
                        // access token kept.
                        Log.i("callback", "here")
                        var newAccessToken = it.access
                        // The token is saved with a "Bearer " prefix; for example, an access value
                        // "abc" is stored as "Bearer abc".
                        sharedPreferences.edit().remove(Constants.APP_PREFERENCES_ACCESS).putString(Constants.APP_PREFERENCES_ACCESS, "Bearer "+newAccessToken).apply()
                    }
                    var newintent = Intent(this, PinActivity::class.java)
                    startActivity(newintent)
                }

                // The shared RestClient made in onCreate carries the request, and the outcome is
                // handled only by callback or errorHandler.
                requests.refreshAccess(restClient, refreshRequest, callback, errorHandler)
            }
        } else {
            startActivity(Intent(this, WelcomeActivity::class.java))
        }
    }
}
