/*
 * Lets the user type a one-time code and send it to activateFA with the access token stored in
 * preferences. onViewCreated builds the preferences, client and request helpers, reads the token
 * and hands it to init, which wires the verify and back buttons. An ok reply sets FA_FLAG to true
 * and shows a success dialog whose button opens SettingsFragment through openFragment. A reply
 * that is not ok shows an error dialog instead.
 */
package com.ixvebex.swap.ui.Fragments.Auth

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.OtpRequest
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.Constants
import com.ixvebex.swap.ui.Fragments.SettingsFragment

/**
 * mCtx is the fragment's own context, used for preferences and both dialogs.
 */
class FragmentAuth4() : Fragment() {
    /**
     * The passed context is not stored; mCtx resolves lazily from requireContext instead.
     */
    constructor(mCtx: Context) : this()
    /**
     * The first access must come after attach, or requireContext throws IllegalStateException;
     * here it is first read in onViewCreated.
     */
    val mCtx: Context by lazy { requireContext() }

    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fr_auth4, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These three fields are only assigned here, so init and both dialogs depend on
        // onViewCreated having run first.
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()

        // If the key is absent, the empty-string default is returned.
        val jwt = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")

        if (jwt != null) {
            init(jwt)
        }

    }

    private fun init(jwt: String) {

        // The typed text is sent as entered, with no trimming or length check, so an empty field
        // sends an empty code.
        requireView().findViewById<Button>(R.id.verify_button).setOnClickListener {
            val enter = requireView().findViewById<EditText>(R.id.codeEnter)
            val code = enter.text.toString()
            val data = OtpRequest(code)
            requests.activateFA(restClient, jwt, data) {
                // A null reply is dropped silently, and neither dialog appears.
                if (it != null) {
                    if (it.ok) {
                        Log.i("activated: ", it.message)
                        sharedPreferences.edit().putBoolean(Constants.FA_FLAG, true).apply()
                        // The reply can arrive after the view is destroyed, so dialogs are shown
                        // only while a view still exists.
                        if (view != null) successDialog()
                    } else {
                        if (view != null) errorDialog()
                    }
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.back_butt_fa4).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Popping the back stack returns to whatever screen added this fragment.
                        fragmentManager?.popBackStack()
                    }
                })

    }


    private fun openFragment(fragment: Fragment) {
        // The simple class name serves as both tag and back-stack entry, so Back from the new
        // screen returns here. If there is no activity, nothing happens.
        activity
                ?.supportFragmentManager
                ?.beginTransaction()
                ?.replace(
                        R.id.container,
                        fragment,
                        fragment.javaClass.simpleName
                )
                ?.addToBackStack(fragment.javaClass.simpleName)
                ?.commit()
    }

    internal fun successDialog() {
        val dlgAlert: AlertDialog.Builder = AlertDialog.Builder(mCtx)
        dlgAlert.setTitle(getString(R.string._success_title))
                .setMessage(getString(R.string.fa_activated_dialog))
                .setNegativeButton("Ok",
                        DialogInterface.OnClickListener { dialog, which ->
                            openFragment(SettingsFragment(mCtx))
                        }).create().show()
    }

    internal fun errorDialog() {
        val dlgAlert: AlertDialog.Builder = AlertDialog.Builder(mCtx)
        dlgAlert.setTitle(getString(R.string._error_title))
                .setMessage(getString(R.string.code_error))
                .setNegativeButton(
                        "Ok",
                        DialogInterface.OnClickListener { dialog, which -> dialog.cancel() }).create()
                .show()
    }



}
