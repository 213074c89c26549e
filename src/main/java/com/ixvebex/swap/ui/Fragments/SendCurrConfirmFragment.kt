/*
 * Shows a confirmation screen for sending a currency amount to an address, then sends it when the
 * user swipes. The currency, amount and address travel in the fragment's argument bundle and are
 * read lazily. onViewCreated creates the preferences, client and request helpers before init sets
 * up the back button, fills the labels and attaches the swipe listener. When the two-factor flag
 * is stored, the swipe hands the request to ConfirmationFaFragment; otherwise the request is sent
 * here. After a successful send, the contacts for the currency are looked up so the success screen
 * can show the recipient's name.
 */
package com.ixvebex.swap.ui.Fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.ebanx.swipebtn.OnActiveListener
import com.ebanx.swipebtn.SwipeButton
import com.squareup.picasso.Picasso
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.R
import com.ixvebex.swap.hideKeyboard
import com.ixvebex.swap.RequestsData.ContactByCoinRqst
import com.ixvebex.swap.RequestsData.NewCurrSendRequest
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.Constants
import com.ixvebex.swap.ui.Fragments.Auth.ConfirmationFaFragment

class SendCurrConfirmFragment() : Fragment() {
    /**
     * Putting the values into arguments rather than fields lets them survive recreation, because
     * the system rebuilds fragments with the no-argument constructor and restores the bundle.
     */
    constructor(mCtx: Context, mCurrency: String, mAmount: String, mAddress: String) : this() {
        arguments = bundleOf("mCurrency" to mCurrency, "mAmount" to mAmount, "mAddress" to mAddress)
    }
    private val mCtx: Context by lazy { requireContext() }
    /**
     * Each getter throws if its key is missing, so the bundle must hold all three keys before
     * setView or the swipe listener reads them.
     */
    val mCurrency: String by lazy { requireArguments().getString("mCurrency")!! }
    val mAmount: String by lazy { requireArguments().getString("mAmount")!! }
    val mAddress: String by lazy { requireArguments().getString("mAddress")!! }


    /**
     * These are assigned in onViewCreated, so any use before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var restClient: RestClient
    lateinit var requests: Requests

    lateinit var sharedPreferences: SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fr_send_curr_confirm, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()
        val jwtToken = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        // init, and with it the back button, labels and swipe listener, runs only when getString
        // returns a non-null token.
        if (jwtToken != null) {
            init(jwtToken)
        }

    }

    private fun init(jwt: String) {
        backButt()
        setView()
        sendCurrConfirm(jwt)
    }

    private fun backButt() {
        val back = requireView().findViewById<ImageView>(R.id.back_send_c_v)
        back.setOnClickListener {
            hideKeyboard()
            // openFragment adds every screen to the back stack, so popping returns to the screen
            // that opened this one.
            fragmentManager?.popBackStack()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    private fun setView() {
        //Currency icon
        val iconUrl = "https://wallet-assets.example/icons/" + mCurrency + ".png"
        Log.i("url:", iconUrl)
        Picasso.get().load(iconUrl).into(requireView().findViewById<ImageView>(R.id.curr_cl))

        //Amount
        val amount = requireView().findViewById<TextView>(R.id.amountTitle)
        // For amount "0.5" and currency "BTC" the label reads "0.5 (BTC)".
        amount.text = "$mAmount ($mCurrency)"

        //Recipient address
        val wallet = requireView().findViewById<TextView>(R.id.address_to)
        wallet.text = mAddress


        //Toolbar title with currency name
        val currName = requireView().findViewById<TextView>(R.id.toolbar_title)
        currName.text = "${this.getString(R.string.send)} $mCurrency"
    }

    private fun sendCurrConfirm(jwt: String) {
        //2FA enabled: confirm with a code before sending
        if (sharedPreferences.getBoolean(Constants.FA_FLAG, false)) {
            val swipeButton = requireView().findViewById<SwipeButton>(R.id.swipe_btn_cv)
            swipeButton.setOnActiveListener(object : OnActiveListener {
                override fun onActive() {
                    // The request is built when the swipe fires and passed to the confirmation
                    // screen with this class's simple name, so that screen receives the request
                    // instead of it being sent from here.
                    val sendRequest = NewCurrSendRequest(mCurrency, mAddress, 0.0, mAmount)

                    //OPEN FA CONFIRMATION
                    openFragment(
                        ConfirmationFaFragment(
                            mCtx,
                            this@SendCurrConfirmFragment::class.java.simpleName,
                            null,
                            null,
                            sendRequest
                        )
                    )
                }
            })
        } else {   //No 2FA: send right away
            val swipeButton = requireView().findViewById<SwipeButton>(R.id.swipe_btn_cv)
            swipeButton.setOnActiveListener(object : OnActiveListener {
                override fun onActive() {
                    val sendRequest = NewCurrSendRequest(mCurrency, mAddress, 0.0, mAmount)

                    //DO ORDER
                    requests.sendCurrNew(restClient, jwt, sendRequest, errorHandler = {
                        if (view != null) {
                            // The view check skips UI work if this fragment's view was destroyed
                            // while the call was in flight; toggleState flips the swipe button
                            // back so the user can swipe again.
                            errorDialog(getString(R.string.some_error_text))
                            requireView().findViewById<SwipeButton>(R.id.swipe_btn_cv).toggleState()
                        }
                    }) {
                        // The same guard applies on the response path; return@sendCurrNew leaves
                        // only this lambda.
                        if (view == null) return@sendCurrNew

                        if (it.ok) {
                            Log.i("super", " puper")
                            // Only a response with ok set moves on to the contact lookup and
                            // success screen.
                            openSuccessFragment(jwt, mAddress)
                        } else {
                            errorDialog(getString(R.string.some_error_text))
                        }
                    }
                }
            })
        }

    }

    private fun openFragment(fragment: Fragment) {
        // If the fragment is detached, activity is null and the safe calls skip navigation without
        // any error; the class's simple name serves as both the tag and the back-stack entry name.
        val fm = activity?.supportFragmentManager
        hideKeyboard()
        fm?.beginTransaction()
            ?.replace(R.id.container, fragment, fragment.javaClass.getSimpleName())
            ?.addToBackStack(fragment.javaClass.getSimpleName())?.commit()
    }

    /**
     * If the contact lookup fails, the success screen opens without a name.
     */
    internal fun openSuccessFragment(jwt: String, address: String) {

        // Only contacts for the sent currency are requested.
        val rqst = ContactByCoinRqst(mCurrency)

        // The send has already succeeded, so a failed lookup still opens the success screen, just
        // without a name.
        requests.getContactsByCoin(restClient, jwt, rqst, errorHandler = { openFragment(TransactionSuccessFragment(mCtx, address, null)) }) {
            if (it != null) {

                if (it.contactList.isNullOrEmpty())
                    openFragment(TransactionSuccessFragment(mCtx, address, null))
                else {
                    // found ensures the no-name fallback opens only when no contact matched, so
                    // exactly one success screen is opened.
                    var found = false
                    //Check if receiver address exists in the contact list
                    for (iContact in it.contactList) {
                        //If exist show contact
                        if (address == iContact.wallet) {
                            // The first contact whose wallet equals the address exactly wins; with
                            // contacts A at "x" and B at "y" and address "y", the screen opens
                            // with "B".
                            found = true
                            openFragment(
                                TransactionSuccessFragment(
                                    mCtx,
                                    address,
                                    iContact.name
                                )
                            )
                            break
                        }
                    }
                    if (!found)
                        openFragment(TransactionSuccessFragment(mCtx, address, null))
                }


            }

        }
    }

    private fun successDialog() {
        val builder = AlertDialog.Builder(mCtx)
        builder.setTitle(this.getString(R.string._success_title))
            .setMessage(this.getString(R.string._trans_successful_dialog))
            .setNegativeButton(
                "Ok",
                DialogInterface.OnClickListener { di, i ->
                    openFragment(
                        NewWalletFragment(mCtx)
                    )

                })
            .setOnCancelListener {
                //NAVIGATION
                openFragment(
                    NewWalletFragment(mCtx)

                )

            }
        builder.create().show()
    }

    internal fun errorDialog(errorText: String) {
        val builder = AlertDialog.Builder(mCtx)
        // The Ok button only cancels the dialog, leaving the user on this screen.
        builder.setTitle(this.getString(R.string._error_title))
            .setMessage(errorText)
            .setNegativeButton(
                "Ok",
                DialogInterface.OnClickListener { di, i ->
                    di.cancel()
                })

        builder.create().show()
    }


}
