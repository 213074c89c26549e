/*
 * Checks the code the user types against the value passed in the launching intent's "code" extra
 * by calling Requests.newOtpCheck with a RestClient. On success it saves the returned refresh and
 * access tokens to the app's shared preferences and opens PinActivity. On failure it shows an
 * error dialog and removes the loading overlay. animateSome and stopAnimate show and hide that
 * overlay around the request.
 */
package com.ixvebex.swap.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.NewOtpRequest
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.EmailCodeActivity.EmailActivity
import com.ixvebex.swap.ui.PinActivity.PinActivity
import kotlinx.android.synthetic.main.activity_check_otp.*

class CheckOtpActivity : AppCompatActivity() {

    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_otp)

        // A new client and request helper are made for each activity, and newOtpCheck receives the
        // client as an argument.
        restClient = RestClient()
        requests = Requests()

        sharedPreferences = getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)

        // Read once in onCreate and captured by the click listener; the !! below throws if the
        // extra was never supplied.
        val otpSecret = intent.getStringExtra("code")

        back_butt_fa4.setOnClickListener {
            val intent = Intent(this, EmailActivity::class.java)
            startActivity(intent)
        }

        verif_butt.setOnClickListener {
            val code = codeEnter.text.toString()

            val newOtpRequest = NewOtpRequest(otpSecret!!, code)

            // The overlay goes up before the request, and only the failure branch takes it down
            // again.
            animateSome()

            requests.newOtpCheck(restClient, newOtpRequest) {
                if (it.ok) {

                    // If the call succeeds but carries no jwt, nothing is saved and no screen
                    // opens.
                    it.jwt?.let { jwt ->
                        sharedPreferences.edit()
                            .putString(Constants.APP_PREFERENCES_REFRESH, jwt.refresh)
                            .putString(Constants.APP_PREFERENCES_ACCESS, "Bearer ${jwt.access}")
                            .apply()

                        val intent = Intent(this, PinActivity::class.java)
                        startActivity(intent)
                    }

                } else {
                    errorDialog()
                    stopAnimate()
                }
            }
        }
    }

    //Error dialog
    fun errorDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Error")
            .setMessage("The code is incorrect")
            .setNegativeButton("Ok") { dialog, _ ->
                dialog.cancel()
            }
        val errorDialog = builder.create()
        errorDialog.show()
    }

    // The overlay fades to half opacity with the spinner shown, and the layout's elevation drops
    // to 0; stopAnimate puts it back to 4, so the two must stay paired.
    fun animateSome() {
        faconf_view.visibility = View.VISIBLE
        faconf_view.animate().alpha(0.5F).start()
        faconf_pb.visibility = View.VISIBLE
        fa_conf_cl.elevation = 0F
    }

    fun stopAnimate() {
        faconf_view.animate().alpha(0F).start()
        // Visibility becomes GONE right away, so the fade to 0 that starts on the line above is
        // not visible.
        faconf_view.visibility = View.GONE
        faconf_pb.visibility = View.GONE
        fa_conf_cl.elevation = 4F
    }
}
