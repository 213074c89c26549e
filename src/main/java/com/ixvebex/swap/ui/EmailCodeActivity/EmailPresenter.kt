/*
 * Runs the two-step email sign-in for its view. sendEmail posts the address with no code, and
 * checkCode posts the same address with the code the user typed. A successful send saves the
 * address in private preferences, and checkCode reads it back from there, so the calls must happen
 * in that order. Any network failure only stops the view's animation.
 */
package com.ixvebex.swap.ui.EmailCodeActivity

import android.content.Context
import android.content.SharedPreferences

import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.RequestsData.NewEmailRequest
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.Constants

class EmailPresenter(var mView: EmailContract.View, var mCtx: Context) : EmailContract.Presenter {

    lateinit var restClient: RestClient
    lateinit var requests: Requests
    lateinit var sharedPreferences: SharedPreferences

    /**
     * Creates the client, the request helper and the preferences that checkCode also uses, so
     * checkCode must not run before this method.
     */
    override fun sendEmail(email: String){
        restClient = RestClient()
        requests = Requests()
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        val newEmailRequest = NewEmailRequest(email = email, code = null)

        requests.newEmailSend(restClient, newEmailRequest, errorHandler = { mView.stopAnimate() }){ newEmailResponse ->
            if (newEmailResponse.ok){
                sharedPreferences.edit().putString(Constants.APP_PREFERENCES_EMAIL, email).apply()
                mView.showNextStep()
            } else {
                mView.showErrorEmail()
                mView.stopAnimate()
            }
        }
    }

    override fun checkCode(code: String) {

        val email = sharedPreferences.getString(Constants.APP_PREFERENCES_EMAIL, "")!!
        val newCodeRequest = NewEmailRequest(email = email, code = code)

        requests.newEmailCheck(restClient, newCodeRequest, errorHandler = { mView.stopAnimate() }){ newCodeResponse ->
            if (newCodeResponse.ok && !newCodeResponse.otp){
                val jwt = newCodeResponse.jwt
                if (jwt != null){
                    sharedPreferences.edit().putString(Constants.APP_PREFERENCES_REFRESH, jwt.refresh).putString(Constants.APP_PREFERENCES_ACCESS, "Bearer ${jwt.access}").apply()
                    mView.goToPinScreen()
                }
            }
            if (newCodeResponse.ok && newCodeResponse.otp) {
                val otpToken = newCodeResponse.otpToken
                if (otpToken != null) {
                    mView.goToConfirmOTP(otpToken)
                }
            }
            if (!newCodeResponse.ok){
                mView.showErrorCode()
                mView.stopAnimate()
            }

        }
    }

    override fun invalidEmail() {
        TODO("not implemented")
    }



}
