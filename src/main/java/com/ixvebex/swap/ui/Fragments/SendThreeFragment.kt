/*
 * Shows the last step of a coin send (amount, USD value, destination address and fee) and, on a
 * swipe, checks the amount and either sends it or passes the built request on to 2FA confirmation.
 * The send values travel in the fragment arguments and are read back lazily. onViewCreated sets up
 * preferences and the REST helpers, shows a progress overlay and, given a stored access token,
 * runs init: first the views, then the fee lookup, then the swipe and back handlers. Fee and send
 * results arrive in callbacks that check whether the view still exists before touching it, and
 * stopAnimate ends the overlay once the fee is known.
 */
package com.ixvebex.swap.ui.Fragments

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.ebanx.swipebtn.SwipeButton
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.ConvertCurrencies
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.ContactByCoinRqst
import com.ixvebex.swap.RequestsData.NewCurrSendRequest
import com.ixvebex.swap.RequestsData.NewFeeCountRqst
import com.ixvebex.swap.RequestsData.WalletDetailsRqst
import com.ixvebex.swap.Responses.Crypto
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.hideKeyboard
import com.ixvebex.swap.ui.Constants
import com.ixvebex.swap.ui.Fragments.Auth.ConfirmationFaFragment
import com.ebanx.swipebtn.OnActiveListener
import java.io.IOException
import java.text.NumberFormat
import java.util.Locale

/**
 * The empty primary constructor lets the framework recreate the fragment. The secondary
 * constructor puts every send value into arguments so the values survive that recreation.
 */
class SendThreeFragment() : Fragment() {
    constructor(
        ctx: Context,
        crypto: Crypto,
        address: String,
        amount: String,
        fee: Double?,
        feeName: String?,
        isInternal: Boolean
    ) : this() {
        // The keys here must match the ones read by the lazy properties below, including the
        // spelling "mAdress". A null fee or fee name is stored as a null value.
        arguments = bundleOf("mCrypto" to crypto, "mAdress" to address, "mAmount" to amount, "mFee" to fee,
            "mFeeName" to feeName, "mIsInternal" to isInternal)
    }

    /**
     * Read from arguments on first access and cached after that. requireArguments throws if no
     * arguments were set, and the cast needs Crypto to have been stored as a Serializable.
     */
    val mCrypto: Crypto by lazy { requireArguments().getSerializable("mCrypto") as Crypto }
    /**
     * The coin's held amount as a string. The swipe handlers parse it to Double and compare it
     * with mAmount.
     */
    val maxBalance: String by lazy { mCrypto.amount }
    val mIsInternal: Boolean by lazy { requireArguments().getBoolean("mIsInternal") }
    /**
     * requireContext throws if the fragment is not attached. Whatever context is returned first is
     * kept for later dialogs and fragments.
     */
    val mCtx: Context by lazy { requireContext() }
    /**
     * The !! throws if the address key is absent.
     */
    val mAddress: String by lazy { requireArguments().getString("mAdress")!! }
    val mAmount: String by lazy { requireArguments().getString("mAmount")!! }
    /**
     * get returns null when no fee was stored. A null fee makes getFees and sendBtc fetch the fee
     * themselves.
     */
    val mFee: Double? by lazy { requireArguments().get("mFee") as Double? }
    val mFeeName: String? by lazy { requireArguments().getString("mFeeName") }

    /**
     * Set in onViewCreated. Any use before that throws UninitializedPropertyAccessException.
     */
    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fr_send3, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.i("amount: ",convertBalanceBTC(mAmount))
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()
        // Shows the overlay before any request starts. stopAnimate hides it once the fee result is
        // handled.
        animateSome()
        val jwt = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        // init only runs when getString returns a non-null token. It fills the views and attaches
        // the swipe and back handlers.
        if (jwt != null) {
            init(jwt)
        }

        // Opens CommissionFragment with the current send data. When no fee name was passed, the
        // localized "normal" label is sent in its place.
        view.findViewById<ImageView>(R.id.fee_changer).setOnClickListener {
            if (mFeeName != null) {
                openFragment(CommissionFragment(mCtx, mCrypto, mAddress, mAmount, mFeeName, mIsInternal))
            } else {
                openFragment(CommissionFragment(mCtx, mCrypto, mAddress, mAmount, getString(R.string.normal), mIsInternal))

            }
        }
    }

    /**
     * Shows the amount with 4 to 8 decimals plus the coin code, and its USD value as amount ×
     * rateUSD. For example, "0.5" at a rate of "30000" gives 15000.0, shown as "15,000.00 (USD)".
     */
    private fun setView() {
        requireView().findViewById<TextView>(R.id.amountTitle).text = "${convertBalanceBTC(mAmount)} (${mCrypto.currData.code})"
        val amountUSD = "${convertUsd(mAmount.toDouble() * mCrypto.rateUSD.toDouble())} (USD)"
        requireView().findViewById<TextView>(R.id.amountUSD).text = amountUSD
        requireView().findViewById<TextView>(R.id.address_to).text = mAddress
        val btcTitleString = getString(R.string.send)+ " " + mCrypto.currData.title
        requireView().findViewById<TextView>(R.id.toolbar_title_s3).text = btcTitleString
        // Only BCH, BTC and LTC set an icon. Any other code leaves the image from the layout.
        when (mCrypto.currData.code) {
            "BCH" -> {requireView().findViewById<ImageView>(R.id.btcimg_cl_s3).setImageResource(R.drawable.ic_bch)}
            "BTC" -> {requireView().findViewById<ImageView>(R.id.btcimg_cl_s3).setImageResource(R.drawable.ic_btc)}
            "LTC" -> {requireView().findViewById<ImageView>(R.id.btcimg_cl_s3).setImageResource(R.drawable.ic_ltc_ic_new)}
        }
    }

    /**
     * Formats with the UK locale, so the decimal point is a dot and groups use commas whatever the
     * device locale is. It keeps 2 to 4 fraction digits, so 12.5 gives "12.50" and 1.23456 gives
     * "1.2346".
     */
    fun convertUsd(usd: Double):String{
        val formatter = NumberFormat.getNumberInstance(Locale.UK)
        formatter.minimumFractionDigits = 2
        formatter.maximumFractionDigits = 4
        return formatter.format(usd)
    }

    /**
     * setView runs first so the labels are filled while getFees waits for its requests. sendBtc
     * and backButt only attach listeners.
     */
    private fun init(jwt: String) {
        setView()
        getFees(jwt)
        sendBtc(jwt)
        backButt()
    }

    private fun backButt() {
        // Pops the top entry of the fragment back stack after hiding the keyboard.
        requireView().findViewById<ImageView>(R.id.back_send3).setOnClickListener {
            hideKeyboard()
            fragmentManager?.popBackStack()
        }
    }

    /**
     * With 2FA on, a swipe opens ConfirmationFaFragment carrying the built request instead of
     * sending. With it off, the request is sent straight from here.
     */
    private fun sendBtc(jwt: String) {
        // The 2FA flag is read once, when init runs. Changing the flag later has no effect on
        // listeners that are already attached.
        val twoFAEnabled = sharedPreferences.getBoolean(Constants.FA_FLAG, false)
        if (twoFAEnabled) {
            requireView().findViewById<SwipeButton>(R.id.swipe_btn).setOnActiveListener(object : OnActiveListener {
                override fun onActive() {
                    // Any zero spelling, such as "0" or "0.000", parses to 0.0. toggleState
                    // returns the swipe so the user can try again.
                    if (mAmount.toDouble() == 0.0) {
                        emptyDialog()
                        requireView().findViewById<SwipeButton>(R.id.swipe_btn).toggleState()
                    } else if (maxBalance.toDouble() < mAmount.toDouble()) {
                        errorDialog()
                        requireView().findViewById<SwipeButton>(R.id.swipe_btn).toggleState()
                    } else {
                        if(mFee == null){
                            Thread {
                                // getFeeNewExecute runs on a plain background thread. Only an
                                // IOException becomes null here, and any other exception is not
                                // caught.
                                val fees = try { requests.getFeeNewExecute(restClient, jwt, WalletDetailsRqst(mCrypto.currData.code)) } catch (e: IOException) { null }
                                // If the fragment is no longer attached or its view is gone, the
                                // fetched fee is dropped.
                                activity?.runOnUiThread {
                                    if (view == null) return@runOnUiThread
                                    // A failed fee request shows the error and resets the swipe.
                                    if (fees == null) { failedSend(); return@runOnUiThread }
                                    // Without a chosen fee, the fetched mid value is used as the
                                    // fee.
                                    val request = NewCurrSendRequest(mCrypto.currData.code, mAddress, fees.mid, mAmount)
                                    // The request is not sent here. It is handed to
                                    // ConfirmationFaFragment together with this class's simple
                                    // name.
                                    openFragment(ConfirmationFaFragment(mCtx, this@SendThreeFragment.javaClass.simpleName, null, null, request))
                                }
                            }.start()
                        } else {
                            // The !! is reached only in the branch where mFee was checked to be
                            // non-null.
                            val request = NewCurrSendRequest(mCrypto.currData.code, mAddress, mFee!!, mAmount)
                            openFragment(ConfirmationFaFragment(mCtx, this@SendThreeFragment.javaClass.simpleName, null, null, request))
                        }
                    }
                }
            })
        } else {
            // Without 2FA, the same amount and balance checks run, and then the request is sent
            // from this fragment.
            requireView().findViewById<SwipeButton>(R.id.swipe_btn).setOnActiveListener(object : OnActiveListener {
                override fun onActive() {
                    if (mAmount.toDouble() == 0.0) {
                        emptyDialog()
                        requireView().findViewById<SwipeButton>(R.id.swipe_btn).toggleState()
                    } else if (maxBalance.toDouble() < mAmount.toDouble()) {
                        errorDialog()
                        requireView().findViewById<SwipeButton>(R.id.swipe_btn).toggleState()
                    } else {
                        if(mFee == null){
                            Thread {
                                val fees = try { requests.getFeeNewExecute(restClient, jwt, WalletDetailsRqst(mCrypto.currData.code)) } catch (e: IOException) { null }
                                activity?.runOnUiThread {
                                    if (view == null) return@runOnUiThread
                                    // A failed fee request shows the error and resets the swipe.
                                    if (fees == null) { failedSend(); return@runOnUiThread }
                                    val request = NewCurrSendRequest(mCrypto.currData.code, mAddress, fees.mid, mAmount)
                                    // The send is asynchronous. Both the error handler and the
                                    // result callback do nothing if the view is gone.
                                    requests.sendCurrNew(restClient, jwt, request, errorHandler = { if (view != null) failedSend() }) {
                                        if (view == null) return@sendCurrNew
                                        // On success, goToSuccessFragment starts the contact
                                        // lookup and the swipe is toggled back.
                                        if (it.ok) {
                                            goToSuccessFragment(jwt, mAddress)
                                            requireView().findViewById<SwipeButton>(R.id.swipe_btn).toggleState()
                                        } else {
                                            // A refused send shows the message from the server,
                                            // and the !! needs that message to be present. This
                                            // branch does not toggle the swipe.
                                            customErrorDialog(it.message!!)
                                        }
                                    }
                                }
                            }.start()
                        } else {
                            // With a fee already chosen, no fee fetch is needed and the request
                            // goes out at once.
                            Log.i("mBalance",maxBalance)
                            val request = NewCurrSendRequest(mCrypto.currData.code, mAddress, mFee!!, mAmount)
                            requests.sendCurrNew(restClient, jwt, request, errorHandler = { if (view != null) failedSend() }) {
                                if (view == null) return@sendCurrNew
                                if (it.ok) {
                                    goToSuccessFragment(jwt, mAddress)
                                    requireView().findViewById<SwipeButton>(R.id.swipe_btn).toggleState()
                                } else {
                                    customErrorDialog(it.message!!)
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Looks up saved contacts for this coin. If one has this wallet address, the success screen
     * shows its name, otherwise null. A failed lookup opens it without a name.
     */
    fun goToSuccessFragment(jwt: String, address: String){
        val rqst = ContactByCoinRqst(mCrypto.currData.code)

        // If the contact lookup fails, the success screen still opens, just without a name.
        requests.getContactsByCoin(restClient, jwt, rqst, errorHandler = { openFragment(TransactionSuccessFragment(mCtx, address, null)) }) {
            // A null response opens no screen.
            if (it != null) {
                if (!it.contactList.isNullOrEmpty() && it.contactList != null){
                    for (contact in it.contactList) {
                        // Exact string match on the wallet address, and the first matching contact
                        // wins. For example, a contact whose wallet equals the address passes its
                        // name on.
                        if (address == contact.wallet) {
                            openFragment(TransactionSuccessFragment(mCtx, address, contact.name))
                            Log.i("btcSending",contact.name)
                            return@getContactsByCoin
                        }
                    }
                    Log.i("btcSending","name = null, after for cycle")
                    // The list was scanned and no contact matched, so no name is passed.
                    openFragment(TransactionSuccessFragment(mCtx, address, null))
                } else {
                    openFragment(TransactionSuccessFragment(mCtx, address, null))
                    Log.i("btcSending","name = null")
                }
            }
        }
    }

    /**
     * Shown when the swipe is made with a zero amount. The Ok button only cancels the dialog.
     */
    fun emptyDialog(){
        val builder = AlertDialog.Builder(mCtx)
        with(builder)
        {
            setTitle(getString(R.string._error_title))
            setMessage(getString(R.string.amount_to_send_is_0_error))
            setNegativeButton("Ok") { dialog, _ ->
                dialog.cancel()
            }
            show()
        }
    }

    /**
     * A send that failed before the server answered it: the error is shown and the swipe reset.
     */
    private fun failedSend() {
        // A generic error text, used because no server message exists for this kind of failure.
        customErrorDialog(getString(R.string.some_error_text))
        requireView().findViewById<SwipeButton>(R.id.swipe_btn).toggleState()
    }

    /**
     * Shows the server's refusal text as given. Ok only closes the dialog.
     */
    fun customErrorDialog(message: String) {
        val builder = AlertDialog.Builder(mCtx)
        with(builder)
        {
            setTitle(getString(R.string._error_title))
            setMessage(message)
            setNegativeButton("Ok") { dialog, _ ->
                dialog.cancel()
            }
            show()
        }
    }

    private fun successDialog() {
        val builder = AlertDialog.Builder(mCtx)
        with(builder)
        {
            setTitle(getString(R.string._success_title))
            setMessage(getString(R.string._trans_successful_dialog))
            setNegativeButton("Ok") { _, _ ->
                openFragment(NewWalletFragment(mCtx))
            }
            setOnCancelListener {
                openFragment(NewWalletFragment(mCtx))
            }
            show()
        }
    }

    /**
     * Shown when the amount is larger than maxBalance. The caller resets the swipe.
     */
    fun errorDialog(){
        val builder = AlertDialog.Builder(mCtx)
        with(builder)
        {
            setTitle(getString(R.string._error_title))
            setMessage(getString(R.string.insufficient_funds_error))
            setNegativeButton("Ok") { dialog, _ ->
                dialog.cancel()
            }
            show()
        }
    }

    private fun getFees(jwt: String) {
        // Without a preset fee, an internal send has no fee rows and needs no request. An external
        // send first fetches the fee types and then has the mid type counted.
        if(mFee == null){
            if (mIsInternal){
                // Hides the fee amount, USD value, changer and name, and puts the free-of-fee text
                // in the percent field.
                requireView().findViewById<TextView>(R.id.fee_btc).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.fee_usd).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.fee_changer).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.fee_name).visibility = View.GONE

                requireView().findViewById<TextView>(R.id.fee_percent).text = mCtx.resources.getString(R.string.free_to_fee)
                stopAnimate()
            }else{
                // The two requests are chained: the mid value from the fee types feeds
                // NewFeeCountRqst. A failure in either one still removes the overlay.
                requests.getNewFeeTypes(restClient, jwt, WalletDetailsRqst(mCrypto.currData.code), errorHandler = { if (view != null) stopAnimate() }, callback = {
                    if (view == null) return@getNewFeeTypes
                    requests.newCountFee(restClient, jwt, NewFeeCountRqst(mCrypto.currData.code, mAddress, it.mid, mAmount), errorHandler = { if (view != null) stopAnimate() }) {
                        if (view == null) return@newCountFee
                        // A refused count leaves the fee rows empty; the swipe checks the send.
                        if (!it.ok) { stopAnimate(); return@newCountFee }
                        requireView().findViewById<TextView>(R.id.fee_btc).text = "${it.fee} (${mCrypto.currData.code})"
                        requireView().findViewById<TextView>(R.id.fee_usd).text = "${convertUsd((it.fee.toDouble()) * mCrypto.rateUSD.toDouble())} (USD)"
                        // The fee as a percentage of the amount. For example, a fee of 0.0001 on
                        // an amount of 0.01 gives 1.0.
                        val feePercent = (it.fee.toDouble()/mAmount.toDouble()) * 100.0
                        val percent = "${ConvertCurrencies.convertBalanceCurrencyDouble4decimals(feePercent)} %"
                        Log.i("fee %", percent)
                        requireView().findViewById<TextView>(R.id.fee_percent).text = percent
                        stopAnimate()
                    }
                })
            }
        } else {
            // A fee passed in is counted directly, and the name that came with it is shown.
            requireView().findViewById<TextView>(R.id.fee_name).text = mFeeName
            requests.newCountFee(restClient, jwt, NewFeeCountRqst(mCrypto.currData.code, mAddress, mFee!!, mAmount)) {
                if (view == null) return@newCountFee
                // The rows are filled and the overlay removed only when the count succeeds.
                if (it.ok) {
                    requireView().findViewById<TextView>(R.id.fee_btc).text = "${it.fee} (${mCrypto.currData.code})"
                    requireView().findViewById<TextView>(R.id.fee_usd).text = "${convertUsd((it.fee.toDouble()) * mCrypto.rateUSD.toDouble())} (USD)"
                    val feePercent = (it.fee.toDouble()/mAmount.toDouble()) * 100.0
                    val percent = "${ConvertCurrencies.convertBalanceCurrencyDouble4decimals(feePercent)} %"
                    Log.i("fee %", percent)
                    requireView().findViewById<TextView>(R.id.fee_percent).text = percent
                    stopAnimate()
                }
            }
        }
    }

    fun openFragment(fragment: Fragment) {
        // Replaces whatever is in R.id.container and adds it to the back stack, using the class
        // simple name as both the tag and the back-stack name. With no activity attached, nothing
        // happens.
        activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.container, fragment, fragment.javaClass.simpleName)?.addToBackStack(fragment.javaClass.simpleName)?.commit()
    }

    private fun animateSome() {
        // Half-fades the overlay view and shows the progress bar while the fee loads.
        requireView().findViewById<View>(R.id.animatev_send3).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.animatev_send3).animate().alpha(0.5f).start()
        requireView().findViewById<ProgressBar>(R.id.progress_send3).visibility = View.VISIBLE
    }

    fun stopAnimate() {
        // The view is hidden as soon as the fade is started. The main window's elevation is then
        // set to 4.
        requireView().findViewById<View>(R.id.animatev_send3).animate().alpha(0.0f).start()
        requireView().findViewById<View>(R.id.animatev_send3).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progress_send3).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.mainBtcWindow).elevation = 4f
    }

    /**
     * Parses the amount and formats it in the UK locale with 4 to 8 fraction digits. For example,
     * "0.5" gives "0.5000" and "0.123456789" gives "0.12345679". An unparsable string throws
     * NumberFormatException.
     */
    private fun convertBalanceBTC(balance: String): String {
        val parseResult = balance.toDouble()
        val formatter = NumberFormat.getNumberInstance(Locale.UK)
        formatter.minimumFractionDigits = 4
        formatter.maximumFractionDigits = 8
        return formatter.format(parseResult)
    }
}
