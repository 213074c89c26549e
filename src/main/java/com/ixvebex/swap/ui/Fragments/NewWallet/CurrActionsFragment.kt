/*
 * Shows one wallet currency's balance screen and wires up its action buttons, treating the passed
 * value as Crypto or Stable according to the stored flag. Most actions that call the network show
 * a loading overlay with animateSome and run one or more chained Requests calls through a
 * RestClient. On success they build models such as Rate, CurrencyS, Currencies or BTC, push a new
 * screen on top with openFragment, then call stopAnimate. The QR icon starts a ZXing scan whose
 * result comes back through onActivityResult to handleQr, which loads the user's wallet and asks
 * the server to parse the scanned text. The sharedPreferences, restClient and requests fields are
 * only set in onViewCreated, so no handler may run before it.
 */
package com.ixvebex.swap.ui.Fragments.NewWallet

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.DataSetObserver
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.zxing.integration.android.IntentIntegrator
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.BTC
import com.ixvebex.swap.Currencies
import com.ixvebex.swap.CurrencyS
import com.ixvebex.swap.LinkHandler
import com.ixvebex.swap.R
import com.ixvebex.swap.Rate
import com.ixvebex.swap.RequestsData.CardRqst
import com.ixvebex.swap.RequestsData.QrRequest
import com.ixvebex.swap.RequestsData.WalletDetailsRqst
import com.ixvebex.swap.Responses.Crypto
import com.ixvebex.swap.Responses.Stable
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.Constants
import com.ixvebex.swap.ui.Fragments.CurrExchangeFragment
import com.ixvebex.swap.ui.Fragments.ExchangeFragment
import com.ixvebex.swap.ui.Fragments.FragmentQR
import com.ixvebex.swap.ui.Fragments.SendBtcFragment
import com.ixvebex.swap.ui.Fragments.SendCurrConfirmFragment
import com.ixvebex.swap.ui.Fragments.SendThreeFragment
import com.ixvebex.swap.ui.Fragments.SendTwoFragment
import com.ixvebex.swap.ui.SendCurrencyFragment
import java.util.Locale

/**
 * The no-argument primary constructor is the one the fragment framework uses to recreate this
 * fragment, so every input lives in the arguments bundle rather than in fields.
 */
class CurrActionsFragment() : Fragment() {
    constructor(mCtx: Context, mCurrency: Any, mIsCrypto: Boolean) : this() {
        // bundleOf only accepts types a Bundle can hold and throws IllegalArgumentException for
        // others, so mCurrency has to be Serializable here; mCurrency below reads it back with
        // getSerializable.
        arguments = bundleOf("mCurrency" to mCurrency, "mIsCrypto" to mIsCrypto)
    }
    /**
     * The lazy value is resolved on first use with requireContext, which throws
     * IllegalStateException if the fragment is not attached at that moment.
     */
    val mCtx: Context by lazy { requireContext() }
    /**
     * The !! makes a missing "mCurrency" argument fail on first access, so the fragment cannot be
     * built with the empty constructor alone.
     */
    private val mCurrency: Any by lazy { requireArguments().getSerializable("mCurrency")!! }
    /**
     * This flag decides which cast setView makes: true means mCurrency must be a Crypto, false
     * means a Stable, and a mismatch throws ClassCastException at that cast.
     */
    private val mIsCrypto: Boolean by lazy { requireArguments().getBoolean("mIsCrypto") }

    /**
     * The three lateinit fields are filled in onViewCreated; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fr_curr_action, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences =
            mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()

        // The saved access token is passed to every request below; with the "" default, a missing
        // key still yields a non-null value.
        val jwt = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")

        //Back button
        backBtn()

        // setView builds the whole screen and its listeners, so if this check fails only the back
        // and QR buttons are wired.
        if (jwt != null) {
            setView(jwt)
        }

        // qr scan listener
        //Scanner
        val qrListener: ImageView =
            requireView().findViewById(R.id.qr_ic_curr_action)
        // The scan result is delivered to this fragment's onActivityResult, not to this listener.
        qrListener.setOnClickListener {
            openQr()
        }
    }

    //Basic set up
    private fun setView(jwt: String) {
        // The drawer button is wired the same way for both currency kinds.
        openDrawer()

        // Everything below branches on the flag: the crypto branch shows a pending line and hides
        // buttons by coin code, while the stable branch shows neither.
        if (mIsCrypto) {
            val currency = mCurrency as Crypto

            val title: TextView =
                requireView().findViewById(R.id.toolbar_title)
            title.text = currency.currData.title

            val curAmount: TextView =
                requireView().findViewById(R.id.total_curr_action)
            curAmount.text = "${currency.amount} ${currency.currData.code}"

            val usdText: TextView =
                requireView().findViewById(R.id.total_usd_curr_action)
            usdText.text = "$ ${currency.amountUSD}"

            // This is a plain text comparison, not a numeric one: "0.00000000" hides the line, but
            // a value such as "0.5" shows "+ 0.5" followed by the pending suffix string, and so
            // would "0" because it is different text.
            if (currency.pending != "0.00000000") {
                val pendingNumber: TextView =
                    requireView().findViewById(R.id.pending_curr_action)
                pendingNumber.visibility = View.VISIBLE
                pendingNumber.text =
                    "+ " + currency.pending + mCtx.getString(R.string.pending_wallet_suffix)
            } else {
                val pendingNumber: TextView =
                    requireView().findViewById(R.id.pending_curr_action)
                pendingNumber.visibility = View.GONE
            }

            //hide some btn depending on type of crypto
            when (currency.currData.code) {
                "BCH" -> {
                    // For BCH and LTC, sell and buy are hidden; BTC also hides them and sets
                    // exchange, deposit and withdraw visible; any other code leaves the layout's
                    // default visibility.
                    val sell_btn: LinearLayout =
                        requireView().findViewById(R.id.sell_ll)
                    sell_btn.visibility = View.GONE
                    val buy_btn: LinearLayout =
                        requireView().findViewById(R.id.buy_ll)
                    buy_btn.visibility = View.GONE
                }
                "BTC" -> {
                    val exchange_btn: LinearLayout =
                        requireView().findViewById(R.id.exchange_ll)
                    exchange_btn.visibility = View.VISIBLE
                    val deposit_btn: LinearLayout =
                        requireView().findViewById(R.id.deposit_ll)
                    deposit_btn.visibility = View.VISIBLE
                    val withdraw_btn: LinearLayout =
                        requireView().findViewById(R.id.withdraw)
                    withdraw_btn.visibility = View.VISIBLE
                    val sell_btn: LinearLayout =
                        requireView().findViewById(R.id.sell_ll)
                    sell_btn.visibility = View.GONE
                    val buy_btn: LinearLayout =
                        requireView().findViewById(R.id.buy_ll)
                    buy_btn.visibility = View.GONE
                }
                "LTC" -> {
                    val sell_btn: LinearLayout =
                        requireView().findViewById(R.id.sell_ll)
                    sell_btn.visibility = View.GONE
                    val buy_btn: LinearLayout =
                        requireView().findViewById(R.id.buy_ll)
                    buy_btn.visibility = View.GONE
                }
            }

            val depositListener: LinearLayout =
                requireView().findViewById(R.id.deposit_ll)
            // Deposit offers a choice of buying with a card or opening the Telegram bot; see
            // chooseDialog.
            depositListener.setOnClickListener {
                chooseDialog(jwt)
            }

            // Withdraw button
            val withdrawListener: LinearLayout =
                requireView().findViewById(R.id.withdraw)
            withdrawListener.setOnClickListener {
                // Withdraw does not call the server; it only shows the dialog that leads to
                // Telegram.
                telegramDialog()
            }

            // Send button
            val sendListenerBtc: LinearLayout =
                requireView().findViewById(R.id.send_ll)
            sendListenerBtc.setOnClickListener {
                // The same send screen opens for every crypto code, with this Crypto object passed
                // as is.
                openFragment(SendBtcFragment(mCtx, currency))
            }

            //Receive button
            val receiveListener: LinearLayout =
                requireView().findViewById(R.id.receive_ll)
            receiveListener.setOnClickListener {
                // The overlay hides the balance and buttons, so a second tap cannot start another
                // request while this one is running.
                animateSome()
                // The address for the receive screen comes from the server for this currency code,
                // not from the cached Crypto object.
                requests.getWalletDetails(
                    restClient,
                    jwt,
                    WalletDetailsRqst(currency.currData.code),
                    errorHandler = { if (view != null) stopAnimate() }
                ) { walletDetails ->
                    if (view == null) return@getWalletDetails
                    // stopAnimate sits inside this let, so it is only called here when details
                    // came back; the error path lifts the overlay through errorHandler.
                    walletDetails?.let {
                        openFragment(
                            FragmentQR(
                                mCtx,
                                walletDetails.address, currency.currData.code
                            )
                        )
                        stopAnimate()
                    }
                }
            }


            //Exchange BTC button
            val exchangeListener: LinearLayout =
                requireView().findViewById(R.id.exchange_ll)
            // The listener is set for any crypto code, but the BTC case above is the only one that
            // forces the exchange button visible.
            exchangeListener.setOnClickListener {
                exchangeBtc(jwt, currency)
            }

        } else {
            // For a Stable only send, receive, buy and sell get listeners; deposit, withdraw and
            // exchange are left unwired in this branch.
            val currency = mCurrency as Stable

            val title: TextView =
                requireView().findViewById(R.id.toolbar_title)
            title.text = currency.currData.title

            val curAmount: TextView =
                requireView().findViewById(R.id.total_curr_action)
            curAmount.text = "${currency.amount} ${currency.currData.code}"

            val usdText: TextView =
                requireView().findViewById(R.id.total_usd_curr_action)
            usdText.text = "$ ${currency.amountUSD}"

            // Send button
            val sendListener: LinearLayout =
                requireView().findViewById(R.id.send_ll)
            sendListener.setOnClickListener {
                // The two trailing nulls are slots that handleQr fills with a scanned address;
                // from this button the send screen opens with only the code and balance.
                openFragment(
                    SendCurrencyFragment(
                        mCtx,
                        currency.currData.code,
                        currency.amount,
                        null,
                        null
                    )
                )
            }

            //Receive button
            val receiveListener: LinearLayout =
                requireView().findViewById(R.id.receive_ll)
            receiveListener.setOnClickListener {
                animateSome()
                // Same flow as the crypto receive button: overlay, address request, then the QR
                // screen for that code.
                requests.getWalletDetails(
                    restClient,
                    jwt,
                    WalletDetailsRqst(currency.currData.code),
                    errorHandler = { if (view != null) stopAnimate() }
                ) { walletDetails ->
                    if (view == null) return@getWalletDetails
                    walletDetails?.let {
                        openFragment(
                            FragmentQR(
                                mCtx,
                                walletDetails.address, currency.currData.code
                            )
                        )
                        stopAnimate()
                    }
                }
            }

            //Buy currency button
            val buyCurrencyListener: LinearLayout =
                requireView().findViewById(R.id.buy_ll)
            buyCurrencyListener.setOnClickListener {
                // Buy and sell differ only in the final boolean passed to CurrExchangeFragment
                // (true for buy, false for sell); see exchangeCurrBuy.
                exchangeCurrBuy(jwt, currency)
            }

            //Sell currency button
            val sellCurrencyListener: LinearLayout =
                requireView().findViewById(R.id.sell_ll)
            sellCurrencyListener.setOnClickListener {
                exchangeCurrSell(jwt, currency)
            }
        }
    }

    // Buy currency
    private fun exchangeCurrBuy(jwt: String, currency: Stable) {
        // Two requests run one after the other: the first gives this currency's BTC rates, the
        // second gives the BTC wallet balances, and the exchange screen opens only after both
        // succeed.
        animateSome()
        requests.getWalletDetails(
            restClient,
            jwt,
            WalletDetailsRqst(currency.currData.code),
            errorHandler = { if (view != null) stopAnimate() }
        ) { walletDetails ->
            walletDetails?.let {
                // toString on a nullable value gives the text "null", so if the response has no
                // rate both fields become "null" strings rather than null.
                val rate = Rate(
                    walletDetails.currency.rate?.toBTC.toString(),
                    walletDetails.currency.rate?.fromBTC.toString()
                )

                // Both amount fields come from the cached Stable balance, not from the balance in
                // the response just received.
                val currencyObj = CurrencyS(
                    currTitle = currency.currData.title,
                    currCode = currency.currData.code,
                    amount = currency.amount.toDouble(),
                    currRates = rate
                )

                val currencies = Currencies(
                    currencies = currencyObj,
                    amount = currency.amount.toDouble()
                )

                // The second request reuses the same error handler, so a failure at either step
                // lifts the overlay without opening the exchange screen.
                requests.getWalletDetails(
                    restClient,
                    jwt,
                    WalletDetailsRqst("BTC"),
                    errorHandler = { if (view != null) stopAnimate() }
                ) {
                    // The view may have been destroyed during the two requests; stopAnimate calls
                    // requireView, which would throw IllegalStateException without this guard.
                    if (view == null) return@getWalletDetails
                    it?.let {
                        // The BTC balances come from the BTC response, but its rate is the stable
                        // currency's toBTC value from the first response, for example the
                        // USD-to-BTC rate when buying from a USD wallet.
                        val btc = BTC(
                            confirmed = it.balance?.toDouble(),
                            confirmedUsd = it.balanceUSD?.toDouble(),
                            unconfirmed = it.pending?.toDouble(),
                            unconfirmedUsd = it.pendingUSD?.toDouble(),
                            rate = walletDetails.currency.rate?.toBTC
                        )
                        // true marks this as a buy for the exchange screen.
                        openFragment(CurrExchangeFragment(mCtx, currencies, btc, true))
                        stopAnimate()
                    }
                }
            }
        }
    }

    // Sell currency
    private fun exchangeCurrSell(jwt: String, currency: Stable) {
        animateSome()
        // Mirrors exchangeCurrBuy step for step; only the logged rate and the false passed at the
        // end differ.
        requests.getWalletDetails(
            restClient,
            jwt,
            WalletDetailsRqst(currency.currData.code),
            errorHandler = { if (view != null) stopAnimate() }
        ) { walletDetails ->
            walletDetails?.let {
                val rate = Rate(
                    walletDetails.currency.rate?.toBTC.toString(),
                    walletDetails.currency.rate?.fromBTC.toString()
                )

                // Logs the Rate object under the tag "rate:" so the two rate strings can be
                // checked in logcat.
                Log.i("rate:", rate.toString())

                val currencyObj = CurrencyS(
                    currTitle = currency.currData.title,
                    currCode = currency.currData.code,
                    amount = currency.amount.toDouble(),
                    currRates = rate
                )

                val currencies = Currencies(
                    currencies = currencyObj,
                    amount = currency.amount.toDouble()
                )

                requests.getWalletDetails(
                    restClient,
                    jwt,
                    WalletDetailsRqst("BTC"),
                    errorHandler = { if (view != null) stopAnimate() }
                ) {
                    if (view == null) return@getWalletDetails
                    it?.let {
                        val btc = BTC(
                            confirmed = it.balance?.toDouble(),
                            confirmedUsd = it.balanceUSD?.toDouble(),
                            unconfirmed = it.pending?.toDouble(),
                            unconfirmedUsd = it.pendingUSD?.toDouble(),
                            rate = walletDetails.currency.rate?.toBTC
                        )
                        // false marks this as a sell for the exchange screen.
                        openFragment(CurrExchangeFragment(mCtx, currencies, btc, false))
                        stopAnimate()
                    }
                }
            }
        }
    }

    //Back button
    private fun backBtn() {
        val backBtn: ImageView = requireView().findViewById(R.id.curr_action_back)
        backBtn.setOnClickListener {
            // Pops the top entry of the manager that holds this fragment; since openFragment adds
            // screens on top, this returns to whatever was below this screen.
            fragmentManager?.popBackStack()
        }
    }

    // Open fragment on top of the current one
    fun openFragment(fragment: Fragment) {
        // add rather than replace keeps this fragment and its view alive underneath, which is why
        // the network callbacks can still update the overlay after another screen has opened; the
        // class simple name serves as both tag and back stack entry name.
        activity?.supportFragmentManager?.beginTransaction()
            ?.add(R.id.container, fragment, fragment.javaClass.simpleName)
            ?.addToBackStack(fragment.javaClass.simpleName)?.commit()
    }

    // Handle QR result
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null when the request code is not the scanner's, and that
        // case is handed to the superclass unchanged.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            // null contents means the scan was cancelled or produced nothing, so nothing else
            // happens and no overlay was shown.
            if (result.contents == null) {
                Log.i("Cancelled: ", "no result")
            } else {
                Log.i("Result: ", result.contents)
                handleQr(result.contents)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // Open qr
    private fun openQr() {
        // forSupportFragment makes the scan activity report back to this fragment rather than to
        // the host activity.
        val integrator = IntentIntegrator.forSupportFragment(this)
        integrator.setBeepEnabled(false)
        integrator.setOrientationLocked(false)
        integrator.initiateScan()
    }

    // Manage QR result
    private fun handleQr(qrResult: String) {
        // The token is read again here because handleQr runs from onActivityResult, outside
        // setView where it was first read.
        val jwt = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        if (jwt != null) {
            animateSome()
            // The wallet is fetched first so that each currency code in the QR response can be
            // matched to the user's own Crypto or Stable object.
            requests.getWallet(
                restClient,
                jwt,
                errorHandler = { if (view != null) stopAnimate() }
            ) { userWallet ->

                var btcObj: Crypto? = null
                var bchObj: Crypto? = null
                var ltcObj: Crypto? = null

                var usdObj: Stable? = null
                var eurObj: Stable? = null
                var rubObj: Stable? = null
                var cnyObj: Stable? = null

                // The !! throws NullPointerException if the wallet callback delivers null.
                val listOfCrypto = userWallet!!.cryptoList
                val listOfStable = userWallet.stableList

                //BTC etc
                for (i in listOfCrypto) {
                    // Codes other than the three listed are ignored; if a code appears twice, the
                    // later entry overwrites the earlier one.
                    when (i.currData.code) {
                        "BTC" -> btcObj = i
                        "LTC" -> ltcObj = i
                        "BCH" -> bchObj = i
                    }
                }

                //usd etc
                for (i in listOfStable) {
                    // Same lookup for fiat codes; any code not listed here leaves every Stable
                    // variable null.
                    when (i.currData.code) {
                        "USD" -> usdObj = i
                        "EUR" -> eurObj = i
                        "RUB" -> rubObj = i
                        "CNY" -> cnyObj = i
                    }
                }

                //send qr request
                requests.checkQr(
                    restClient,
                    jwt,
                    QrRequest(
                        qrResult
                    ),
                    errorHandler = { if (view != null) stopAnimate() }
                ) {
                    if (view == null) return@checkQr
                    // The scanned text is sent as is. Currency, address and amount all come from
                    // the response, and with no currency in it no screen opens and the overlay goes.
                    if (it?.currency != null) {

                        // With an amount, the crypto codes open SendThreeFragment and the fiat
                        // codes open SendCurrConfirmFragment, both given the amount and address
                        // from the response.
                        if (it.amount != null) {
                            // The !! below throws NullPointerException if the response names a
                            // currency the wallet has no entry for; a code not in this when opens
                            // nothing and still reaches stopAnimate.
                            when (it.currency) {
                                "BTC" -> {
                                    // The three null/false arguments are the same for every crypto
                                    // case in this branch; only the Crypto object differs.
                                    openFragment(
                                        SendThreeFragment(
                                            mCtx,
                                            btcObj!!,
                                            it.address,
                                            it.amount,
                                            null,
                                            null,
                                            false
                                        )
                                    )
                                }
                                "BCH" -> {
                                    openFragment(
                                        SendThreeFragment(
                                            mCtx,
                                            bchObj!!,
                                            it.address,
                                            it.amount,
                                            null,
                                            null,
                                            false
                                        )
                                    )
                                }
                                "LTC" -> {
                                    openFragment(
                                        SendThreeFragment(
                                            mCtx,
                                            ltcObj!!,
                                            it.address,
                                            it.amount,
                                            null,
                                            null,
                                            false
                                        )
                                    )
                                }
                                "USD" -> {
                                    // The code passed is read from the wallet's own USD entry, not
                                    // from the response text.
                                    openFragment(
                                        SendCurrConfirmFragment(
                                            mCtx,
                                            usdObj?.currData!!.code,
                                            it.amount,
                                            it.address
                                        )
                                    )
                                }
                                "EUR" -> {
                                    openFragment(
                                        SendCurrConfirmFragment(
                                            mCtx,
                                            eurObj?.currData!!.code,
                                            it.amount,
                                            it.address
                                        )
                                    )
                                }
                                "RUB" -> {
                                    openFragment(
                                        SendCurrConfirmFragment(
                                            mCtx,
                                            rubObj?.currData!!.code,
                                            it.amount,
                                            it.address
                                        )
                                    )
                                }
                                "CNY" -> {
                                    openFragment(
                                        SendCurrConfirmFragment(
                                            mCtx,
                                            cnyObj?.currData!!.code,
                                            it.amount,
                                            it.address
                                        )
                                    )
                                }
                            }

                            // stopAnimate runs once after the when, whichever case matched or if
                            // none did.
                            stopAnimate()
                        } else {

                            // Without an amount, crypto codes open SendTwoFragment and fiat codes
                            // open SendCurrencyFragment, so here it.amount is always null.
                            when (it.currency) {
                                "BTC" -> {
                                    // Argument order differs from SendThreeFragment: address and
                                    // amount come before the Crypto object.
                                    openFragment(
                                        SendTwoFragment(
                                            mCtx,
                                            it.address,
                                            it.amount,
                                            btcObj!!,
                                            false
                                        )
                                    )
                                }
                                "BCH" -> {
                                    openFragment(
                                        SendTwoFragment(
                                            mCtx,
                                            it.address,
                                            it.amount,
                                            bchObj!!,
                                            false
                                        )
                                    )
                                }
                                "LTC" -> {
                                    openFragment(
                                        SendTwoFragment(
                                            mCtx,
                                            it.address,
                                            it.amount,
                                            ltcObj!!,
                                            false
                                        )
                                    )
                                }
                                "USD" -> {
                                    // The wallet balance fills the amount slot and the scanned
                                    // address fills the slot that the send button in setView
                                    // leaves null.
                                    openFragment(
                                        SendCurrencyFragment(
                                            mCtx,
                                            usdObj?.currData!!.code,
                                            usdObj.amount,
                                            it.address,
                                            null
                                        )
                                    )
                                }
                                "EUR" -> {
                                    openFragment(
                                        SendCurrencyFragment(
                                            mCtx,
                                            eurObj?.currData!!.code,
                                            eurObj.amount,
                                            it.address,
                                            null
                                        )
                                    )
                                }
                                "RUB" -> {
                                    openFragment(
                                        SendCurrencyFragment(
                                            mCtx,
                                            rubObj?.currData!!.code,
                                            rubObj.amount,
                                            it.address,
                                            null
                                        )
                                    )
                                }
                                "CNY" -> {
                                    openFragment(
                                        SendCurrencyFragment(
                                            mCtx,
                                            cnyObj?.currData!!.code,
                                            cnyObj.amount,
                                            it.address,
                                            null
                                        )
                                    )
                                }
                            }

                            // Lifts the overlay after one of the amount-less screens has been
                            // added on top.
                            stopAnimate()
                        }
                    } else stopAnimate()
                }
            }
        }
    }

    // Start animate
    fun animateSome() {
        // The balance block and the scroll area are hidden while the overlay is shown; stopAnimate
        // restores both in reverse.
        val constraintLayout: ConstraintLayout =
            requireView().findViewById(R.id.total_curr_action_cl)
        constraintLayout.visibility = View.GONE

        val scrollView: NestedScrollView =
            requireView().findViewById(R.id.nested_scroll_curr_action)
        scrollView.visibility = View.GONE

        val animateCl: ConstraintLayout =
            requireView().findViewById(R.id.animate_cl_curr_action)
        animateCl.visibility = View.VISIBLE

        // This local view shadows the fragment's view property inside this method.
        val view: View = requireView().findViewById(R.id.animateCurrAction_new)
        view.visibility = View.VISIBLE
        // Fades the overlay to half opacity over the default animation duration instead of setting
        // the value at once.
        requireView().findViewById<View>(R.id.animateCurrAction_new).animate()
            .alpha(0.5f)
            .start()

        val bar: ProgressBar =
            requireView().findViewById(R.id.progressCurrAction_new)
        // Shown spinner stays until stopAnimate, which every success or error path above must
        // reach.
        bar.visibility = View.VISIBLE
    }

    // Stop animate
    fun stopAnimate() {
        // Animating alpha back toward 0 means the next animateSome fades the overlay in again from
        // transparent toward 0.5.
        requireView()
            .findViewById<View>(R.id.animateCurrAction_new).animate().alpha(0f)
            .start()

        val view: View = requireView().findViewById(R.id.animateCurrAction_new)
        // Visibility changes right away, without waiting for the fade above to finish.
        view.visibility = View.GONE
        val bar: ProgressBar =
            requireView().findViewById(R.id.progressCurrAction_new)
        bar.visibility = View.GONE

        val animateCl: ConstraintLayout =
            requireView().findViewById(R.id.animate_cl_curr_action)
        animateCl.visibility = View.GONE

        val constraintLayout: ConstraintLayout =
            requireView().findViewById(R.id.total_curr_action_cl)
        // The balance block and scroll area return only here, so a path that skips stopAnimate
        // leaves the screen showing only the overlay.
        constraintLayout.visibility = View.VISIBLE

        val scrollView: NestedScrollView =
            requireView().findViewById(R.id.nested_scroll_curr_action)
        scrollView.visibility = View.VISIBLE
    }

    //Open drawer
    private fun openDrawer() {
        // The drawer belongs to the activity layout; if it is not found the variable is null and
        // the button does nothing.
        val drawerLayout: DrawerLayout? =
            activity?.findViewById(R.id.drawer_layout)
        val drawerBtn: ImageView =
            requireView().findViewById(R.id.ic_burger_menu_curr_action)
        drawerBtn.setOnClickListener {
            // Gravity.END opens the drawer attached to the end edge.
            drawerLayout?.openDrawer(Gravity.END)
        }
    }

    // Exchange btc to stable or stable to BTC
    private fun exchangeBtc(jwt: String, crypto: Crypto) {
        // Built from the Crypto already held by the screen, with no request; the rate here is its
        // USD rate, unlike the exchangeCurr methods, which pass a toBTC rate.
        val btc = BTC(
            confirmed = crypto.amount.toDouble(),
            confirmedUsd = crypto.amountUSD.toDouble(),
            unconfirmed = crypto.pending.toDouble(),
            unconfirmedUsd = crypto.pendingUSD.toDouble(),
            rate = crypto.rateUSD.toDouble()
        )

        animateSome()

        // The nested callbacks below fill this list. Each request starts inside the previous
        // callback, so entries are added in the order USD, EUR, RUB, CNY and never at the same
        // time. A failed request ends the chain and lifts the overlay without opening the screen.
        val listOfCurrencies: ArrayList<Currencies> = ArrayList()

        //fetch for USD
        requests.getWalletDetails(
            restClient,
            jwt,
            WalletDetailsRqst("USD"),
            errorHandler = { if (view != null) stopAnimate() }
        ) {
            // A null response skips this add but the chain still continues; for example, if EUR
            // comes back null the list ends up as USD, RUB, CNY with three entries.
            it?.let {
                val usdRate =
                    Rate(
                        it.currency.rate?.toBTC.toString(),
                        it.currency.rate?.fromBTC.toString()
                    )
                // balance!! throws NullPointerException if the response has details but no
                // balance; the later it.balance needs no !! because of this smart cast.
                val usdCur = CurrencyS(
                    it.currency.title, it.currency.code, it.balance!!.toDouble(),
                    usdRate
                )
                val usdCurrencies =
                    Currencies(usdCur, it.balance.toDouble())
                listOfCurrencies.add(usdCurrencies)
            }
            // Nested inside the USD callback, so the EUR request starts only after USD has
            // answered.
            requests.getWalletDetails(
                restClient,
                jwt,
                WalletDetailsRqst("EUR"),
                errorHandler = { if (view != null) stopAnimate() }
            ) {
                it?.let {
                    val eurRate =
                        Rate(
                            it.currency.rate?.toBTC.toString(),
                            it.currency.rate?.fromBTC.toString()
                        )
                    val eurCur = CurrencyS(
                        it.currency.title, it.currency.code,
                        it.balance!!.toDouble(), eurRate
                    )
                    val eurCurrencies =
                        Currencies(eurCur, it.balance.toDouble())
                    listOfCurrencies.add(eurCurrencies)
                }
                // Third link of the chain; the RUB result is added only after USD and EUR have
                // been handled.
                requests.getWalletDetails(
                    restClient,
                    jwt,
                    WalletDetailsRqst("RUB"),
                    errorHandler = { if (view != null) stopAnimate() }
                ) {
                    it?.let {
                        val rubRate =
                            Rate(
                                it.currency.rate?.toBTC.toString(),
                                it.currency.rate?.fromBTC.toString()
                            )
                        val rubCur = CurrencyS(
                            it.currency.title, it.currency.code, it.balance!!.toDouble(),
                            rubRate
                        )
                        val rubCurrencies =
                            Currencies(rubCur, it.balance.toDouble())
                        listOfCurrencies.add(rubCurrencies)
                    }
                    requests.getWalletDetails(
                        restClient,
                        jwt,
                        WalletDetailsRqst("CNY"),
                        errorHandler = { if (view != null) stopAnimate() }
                    ) {
                        // Only this last callback checks the view, because it is the one that
                        // opens a screen and calls stopAnimate.
                        if (view == null) return@getWalletDetails
                        it?.let {
                            val cnyRate =
                                Rate(
                                    it.currency.rate?.toBTC.toString(),
                                    it.currency.rate?.fromBTC.toString()
                                )
                            val cnyCur = CurrencyS(
                                it.currency.title,
                                it.currency.code,
                                it.balance!!.toDouble(),
                                cnyRate
                            )
                            val cnyCurrencies =
                                Currencies(cnyCur, it.balance.toDouble())
                            listOfCurrencies.add(cnyCurrencies)
                        }
                        // Logs the collected list under the tag "list:" before the exchange screen
                        // opens with it.
                        Log.i("list:", listOfCurrencies.toString())
                        // ExchangeFragment gets the BTC built at the start and however many fiat
                        // entries came back, from zero to four.
                        openFragment(ExchangeFragment(mCtx, btc, listOfCurrencies))
                        stopAnimate()
                    }
                }
            }
        }
    }


    // Check if telegram is installed
    private fun isTelegramInstalled(
        packageName: String,
        packageManager: PackageManager
    ): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException when no package with that name is
            // visible, so reaching the next line means it was found.
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    //Dialog of exchange
    private fun telegramDialog() {
        // Shown by the withdraw button: the positive button goes to Telegram and the negative
        // button only closes the dialog.
        val dialogBuilder = AlertDialog.Builder(mCtx)

        dialogBuilder.setTitle(getString(R.string.buy_sell_BTC_title))
            .setMessage(getString(R.string.buy_sell_BTC_text))
            .setPositiveButton(getString(R.string.buy_sell_BTC_telegram)) { _, _ ->
                goTelegram()
            }
            .setNegativeButton(
                getString(R.string._cancel_text)
            ) { dialog, _ ->
                dialog.cancel()
            }

        dialogBuilder.create().show()
    }

    // Telegram bot
    fun goTelegram() {
        val packageManager = mCtx.packageManager
        // If the Telegram app is present, the view intent is pinned to that package so it opens
        // there instead of in a browser chooser.
        if (isTelegramInstalled("org.telegram.messenger", packageManager)) {
            val uri = Uri.parse("http://t.me/example_helper")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setPackage("org.telegram.messenger")
            startActivity(intent)
        } else {
            // Without the app, the same link is handed to LinkHandler with the context.
            LinkHandler.handleLink("http://t.me/example_helper", mCtx)
        }
    }

    //Deposit Dialog
    private fun chooseDialog(jwt: String) {
        val dialogBuilder = AlertDialog.Builder(mCtx)
        // The order of these two items fixes the which values below: 0 is the card purchase and 1
        // is the Telegram bot.
        val items = arrayOf<CharSequence>(
            getString(R.string.buy_with_card),
            getString(R.string.open_telegram_bot)
        )

        dialogBuilder.setTitle(getString(R.string.buy_bitcoin))
            .setItems(items) { _, which ->
                when (which) {

                    0 -> {
                        // Only a Russian default locale gives "ru"; any other language, for
                        // example "de", sends "en".
                        val langString: String = if (Locale.getDefault().language == "ru") {
                            "ru"
                        } else {
                            "en"
                        }

                        // These lines only log the full default language code and do not affect
                        // the request.
                        val locale = Locale.getDefault()
                        val language: String = locale.language
                        Log.i("lang", language)

                        val buyWithCardRq: CardRqst =
                            CardRqst(
                                langString
                            )
                        // This call shows no overlay and has no errorHandler, so a failed request
                        // leaves the screen as it is.
                        requests.getCardLink(
                            restClient,
                            jwt,
                            buyWithCardRq
                        ) {
                            it?.let {
                                // The web view opens only when the response carries a link;
                                // otherwise the tap has no visible effect.
                                if (it.link != null) {
                                    openFragment(WebViewFragment(mCtx, it.link))
                                }
                            }
                        }
                    }

                    1 -> {
                        // Same Telegram path as the withdraw dialog.
                        goTelegram()
                    }

                }
            }

        val ad = dialogBuilder.create()
        // The list view is read inside the show listener because the dialog's views are set up by
        // the time it is shown.
        ad.setOnShowListener {
            val lv: ListView = ad.listView
            // Setup custom list adapter because we cannot get and set text size directly
            val oldAdapter = lv.adapter
            // Every method but getView forwards to the original adapter, so item count, ids,
            // observers and click handling stay the same as before.
            lv.adapter = object : ListAdapter {

                // We want to overwrite getView, so overwrite everything
                // and pass the others to the original ListView adapter
                override fun registerDataSetObserver(observer: DataSetObserver) {
                    oldAdapter.registerDataSetObserver(observer)
                }

                override fun unregisterDataSetObserver(observer: DataSetObserver) {
                    oldAdapter.unregisterDataSetObserver(observer)
                }

                override fun getCount(): Int {
                    return oldAdapter.count
                }

                override fun getItem(pos: Int): Any {
                    return oldAdapter.getItem(pos)
                }

                override fun getItemId(pos: Int): Long {
                    return oldAdapter.getItemId(pos)
                }

                override fun hasStableIds(): Boolean {
                    return oldAdapter.hasStableIds()
                }

                override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View? {
                    // The cast throws ClassCastException if the dialog's item view is not a
                    // TextView; setting textSize this way uses scaled pixels, so 12f means 12sp.
                    val v = oldAdapter.getView(pos, convertView, parent)
                    (v as TextView).textSize = 12f
                    return v
                }

                override fun getItemViewType(pos: Int): Int {
                    return oldAdapter.getItemViewType(pos)
                }

                override fun getViewTypeCount(): Int {
                    return oldAdapter.viewTypeCount
                }

                override fun isEmpty(): Boolean {
                    return oldAdapter.isEmpty
                }

                override fun areAllItemsEnabled(): Boolean {
                    return oldAdapter.areAllItemsEnabled()
                }

                override fun isEnabled(pos: Int): Boolean {
                    return oldAdapter.isEnabled(pos)
                }
            }
        }

        // show triggers the listener above, which wraps the adapter before the items are drawn.
        ad.show()
    }
}
