/*
 * Lets the user create a subaccount on the server using the access token stored in the private app
 * preferences. onViewCreated builds the preferences, RestClient and Requests, then init wires
 * three listeners that share that token. A text watcher asks the server whether the typed name
 * exists and shows an available or not-available label. The create button sends the name and
 * answers with a success or error dialog. The back image pops the back stack. The success dialog's
 * button replaces the container with SubaccountFragment and adds it to the back stack.
 */
package com.ixvebex.swap.ui.Mining

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.SubCreateRequest
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.Constants

class CreateSubFragment() : Fragment() {
    constructor(mCtx: Context) : this()
    val mCtx: Context by lazy { requireContext() }



        /**
         * These lateinit fields are set only in onViewCreated, so reading them earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var requests: Requests
        lateinit var restClient: RestClient
        lateinit var sharedPreferences: SharedPreferences


        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.fr_create_sub, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
            restClient= RestClient()
            requests = Requests()

            // A missing key yields the default "", so init still runs and the requests go out with
            // an empty token.
            val accessToken = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
            if (accessToken != null) {
                init(accessToken)
            }



        }


        /**
         * Each call only attaches a listener, so their order does not matter; nothing reaches the
         * server until the user types or clicks.
         */
        private fun init(jwt: String) {

            checkName(jwt)
            createSub(jwt)
            backButt()

        }

        private fun backButt() {

            requireView().findViewById<ImageView>(R.id.back_butt_create).setOnClickListener {

                fragmentManager?.popBackStack()

            }

        }

        private fun createSub(jwt: String) {

            requireView().findViewById<Button>(R.id.new_sub_butt).setOnClickListener {

                // The name is read when the button is clicked, so the request carries the current
                // text. A failed request shows the same error as ok=false.
                val subData = requireView().findViewById<EditText>(R.id.new_sub_input)
                val data = subData.text.toString()
                val dataToServer = SubCreateRequest(data)
                // A null response shows no dialog at all. Only a non-null response with ok=true
                // leads to the success dialog.
                requests.subCreate(restClient, jwt, dataToServer, errorHandler = { errorDialog() }) { response ->
                    if (response != null) {

                        if (response.ok) {
                            successDialog()
                        } else {
                            errorDialog()

                        }
                    }
                }


            }



        }

    // Checks on every edit whether the entered subaccount name is already taken
    private fun checkName(jwt: String) {

        requireView().findViewById<EditText>(R.id.new_sub_input).
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Emptying the field hides the label without sending any request.
                if (s == null || s.isEmpty()) {

                    val nameStatus = requireView().findViewById<TextView>(R.id.check_name)
                    nameStatus.visibility = View.GONE

                } else {

                    // Every non-empty edit sends its own check. Typing "ab" sends one request for
                    // "a" and another for "ab", and each reply updates the same label.
                    val dataToServer = SubCreateRequest(s.toString())
                    // The reply can arrive after the view is gone, so the view null check at the
                    // start of the callback stops requireView from throwing.
                    requests.checkSubName(restClient, jwt, dataToServer) { response ->
                        if (view == null) return@checkSubName
                        if (response != null) {

                            // exists=true shows a red "not available" label and false shows a
                            // green "available" label. Either way the label becomes visible.
                            if (response.exists) {

                                val nameStatus = requireView().findViewById<TextView>(R.id.check_name)
                                nameStatus.text = mCtx.resources.getString(R.string.not_available)
                                requireView().findViewById<TextView>(R.id.check_name).setTextColor(Color.RED)
                                nameStatus.visibility = View.VISIBLE

                            } else {

                                val nameStatus = requireView().findViewById<TextView>(R.id.check_name)
                                nameStatus.text = mCtx.resources.getString(R.string.available)
                                requireView().findViewById<TextView>(R.id.check_name).setTextColor(Color.GREEN)
                                nameStatus.visibility = View.VISIBLE
                            }

                        }
                    }

                }

            }

        })
    }

        /**
         * The title, message and button text here are fixed English strings rather than string
         * resources. "Ok" moves on to the subaccount list.
         */
        fun successDialog() {

            val builder: AlertDialog.Builder? = AlertDialog.Builder(mCtx)

            builder?.setTitle("Success")
                ?.setMessage("Subaccount is created")
                ?.setNegativeButton("Ok") { _, _ ->

                    openFragment(SubaccountFragment(mCtx))

                }

            val alertDialog: AlertDialog? = builder?.create()
            alertDialog?.show()

        }
        /**
         * "Ok" only closes the dialog, leaving the typed name in place so the user can change it
         * and try again.
         */
        fun errorDialog() {

            val builder: AlertDialog.Builder? = AlertDialog.Builder(mCtx)

            builder?.setTitle("Error")
                ?.setMessage("Subaccount wasnt created")
                ?.setNegativeButton("Ok") { dialog, _ ->

                    dialog.cancel()

                }

            val alertDialog: AlertDialog? = builder?.create()
            alertDialog?.show()

        }

    /**
     * The tag and back stack name are the class's simple name, for example "SubaccountFragment",
     * so Back returns to this form. Nothing happens when the fragment has no activity.
     */
    private fun openFragment(fragment: Fragment) {

        activity
            ?.supportFragmentManager
            ?.beginTransaction()
            ?.replace(R.id.container, fragment, fragment.javaClass.simpleName)
            ?.addToBackStack(fragment.javaClass.simpleName)
            ?.commit()

    }









}
