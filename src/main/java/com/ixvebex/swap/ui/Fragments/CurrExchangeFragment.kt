/*
 * Runs one screen that exchanges between a wallet balance and a single other currency, in the buy
 * or sell direction set by a flag in the fragment arguments. onViewCreated reads an access string
 * from shared preferences and, when it is non-null, wires either the buy set or the sell set of
 * views and listeners. Both sets share the text listener, which parses the typed amount into
 * mToChange and refreshes the result, rate and 0.3% fee lines. A swipe checks mToChange against
 * zero and the available balance, then sends a request through Requests and shows a success or
 * error dialog.
 */
package com.ixvebex.swap.ui.Fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.ebanx.swipebtn.OnActiveListener
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.BTC
import com.ixvebex.swap.Currencies
import com.ixvebex.swap.CurrencySBRequest
import com.ixvebex.swap.R
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.SBResponse
import com.ixvebex.swap.hideKeyboard
import com.ixvebex.swap.ui.Constants
import kotlinx.android.synthetic.main.fr_exchange_curr.view.*
import java.text.NumberFormat
import java.util.Locale

class CurrExchangeFragment() : Fragment() {
    /**
     * Puts the currency, balance and direction into the argument bundle instead of fields, so the
     * lazy properties below can still read them after the system recreates the fragment with the
     * no-argument constructor.
     */
    constructor(mCtx: Context, mCurrency: Currencies, mBalance: BTC, mIsBuy: Boolean) : this() {
        arguments = bundleOf("mCurrency" to mCurrency, "mBalance" to mBalance, "mIsBuy" to mIsBuy)
    }
    /**
     * These lazy values are resolved on first access, so they may only be read once the fragment
     * is attached and has arguments; earlier access throws.
     */
    val mCtx: Context by lazy { requireContext() }
    val mCurrency: Currencies by lazy { requireArguments().getSerializable("mCurrency") as Currencies }
    val mBalance: BTC by lazy { requireArguments().getSerializable("mBalance") as BTC }
    val mIsBuy: Boolean by lazy { requireArguments().getBoolean("mIsBuy") }

    /**
     * Amount string sent by the sell request. countExchange sets it to the net buy result and
     * countSellExchange to the raw typed amount, so it holds whatever the last refresh computed.
     */
    var mCurrAmount: String = ""
    lateinit var restClient: RestClient
    /**
     * Amount being exchanged, in the source unit: the BTC balance when buying, the selected
     * currency when selling. The input listener and the max buttons write it, and the count
     * methods and swipe checks read it.
     */
    var mToChange: Double = 0.0
    lateinit var requests: Requests
    lateinit var sharedPreferences: SharedPreferences

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fr_exchange_curr, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Preferences, client and requests must be set before initBuy or initSell, because the
        // swipe listeners capture requests and restClient.
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()
        val jwt = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        // Only a non-null stored value leads to the buy or sell setup and the title; the back
        // button is wired in every case.
        if (jwt != null) {
            if (mIsBuy) {
                initBuy(jwt)
                requireView().toolbar_title.text = getString(R.string.buy_curr_title) + mCurrency.currencies.currCode
            } else {
                initSell(jwt)
                requireView().toolbar_title.text = getString(R.string.sell_curr_title) + mCurrency.currencies.currCode
            }
        }
        Log.i("mCurrency: ", mCurrency.toString())
        Log.i("mBalance: ", mBalance.toString())
        backButt()
    }

    private fun backButt() {
        requireView().back_butt_currency_ex.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideKeyboard()
                fragmentManager?.popBackStack()
            }
        })
    }

    private fun initSell(jwt: String) {
        setSellName()
        setSellBalance()
        setSellMax()
        setInputListener()
        setSwipeSellButt(jwt)
        setSellView()
    }

    private fun initBuy(jwt: String) {
        setInputListener()
        setBalance()
        setMaxButt()
        setName()
        setSwipeButt(jwt)
        setView()
    }

    /**
     * Fills the input with the whole currency amount. setText fires the input listener, which
     * reparses the formatted text, so the commas added by convertUsd are stripped there again.
     */
    private fun setSellMax() {
        requireView().max_button_curr.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.i("currAmount", mCurrency.amount.toString())
                mToChange = mCurrency.amount
                requireView().exchange_input_currr.setText(convertUsd(mToChange), TextView.BufferType.EDITABLE)
                setSellView()
            }
        })
    }

    /**
     * Refreshes the three sell lines from the current mToChange; called at setup with the initial
     * 0.0 and after every input change.
     */
    private fun setSellView() {
        requireView().exchange_to_amount_curr.text = countSellExchange()
        requireView().rate_ex_curr.text = getString(R.string.rate_1_btc) + mCurrency.currencies.currRates.toBTC + " " + mCurrency.currencies.currCode
        requireView().fee_ex_curr.text = countSellFee()
    }

    private fun setSellName() {
        requireView().exchange_to_window_curr.text = getString(R.string.btc_name)
        requireView().exchange_from_curr.text = mCurrency.currencies.currCode
    }

    private fun setSellBalance() {
        val text = getString(R.string.balance_equal) + convertUsd(mCurrency.amount) + " (" + mCurrency.currencies.currCode + ")"
        requireView().balance_amount_curr.text = text
    }

    private fun setSwipeSellButt(jwt: String) {
        // The balance limit is taken once, when the button is set up
        val amount = mCurrency.amount
        requireView().swipe_btn_curr.setOnActiveListener(object : OnActiveListener {
            override fun onActive() {
                // A zero amount or one above the captured balance shows a dialog and toggles the
                // button back, so the swipe control returns to its idle state without sending
                // anything.
                if (mToChange == 0.0) {
                    emptyDialog()
                    requireView().swipe_btn_curr.toggleState()
                } else if (mToChange > amount) {
                    errorDialog()
                    requireView().swipe_btn_curr.toggleState()
                } else {
                    // The sell request sends mCurrAmount, the raw toString of mToChange from the
                    // last countSellExchange, not a formatted string.
                    val request = CurrencySBRequest(mCurrency.currencies.currCode, mCurrAmount)
                    Log.i("currBuy: ", request.toString())
                    // Status 0 shows the success dialog; a refusal or a failed request shows the
                    // error. Either way the button is toggled back.
                    requests.currencySell(restClient, jwt, request, errorHandler = { if (view != null) failedExchange(null) }, callback = fun(response: SBResponse?) {
                        // The reply can arrive after the view is destroyed; returning here keeps
                        // requireView from throwing. A null response shows nothing.
                        if (view == null) return
                        if (response != null) {
                            if (response.status == 0) {
                                successDialog()
                                requireView().swipe_btn_curr.toggleState()
                                Log.i("message: ", response.message)
                            } else {
                                failedExchange(response.message)
                            }
                        }
                    })
                }
            }

        })
    }

    /**
     * Formats with UK grouping and at most 4 fraction digits, e.g. 1234.56789 becomes
     * "1,234.5679".
     */
    private fun convertUsd(amount: Double): String {
        val numberFormat = NumberFormat.getNumberInstance(Locale.UK)
        numberFormat.minimumFractionDigits = 0
        numberFormat.maximumFractionDigits = 4
        return numberFormat.format(amount)
    }

    /**
     * Same as convertUsd but keeps up to 8 fraction digits, e.g. 0.123456789 becomes "0.12345679".
     * The buy request sends this string, grouping commas included for amounts of 1000 or more.
     */
    internal fun convertBtc(convertAmount: Double): String {
        val numberFormat = NumberFormat.getNumberInstance(Locale.UK)
        numberFormat.minimumFractionDigits = 0
        numberFormat.maximumFractionDigits = 8
        return numberFormat.format(convertAmount)
    }

    private fun setSwipeButt(jwt: String) {

        requireView().swipe_btn_curr.setOnActiveListener(object : OnActiveListener {
            override fun onActive() {
                if (mToChange == 0.0) {
                    emptyDialog()
                    requireView().swipe_btn_curr.toggleState()
                } else if (mToChange > mBalance.confirmed!!) {
                    errorDialog()
                    requireView().swipe_btn_curr.toggleState()
                } else {
                    val request = CurrencySBRequest(mCurrency.currencies.currCode, convertBtc(mToChange))
                    Log.i("currBuy: ", request.toString())
                    requests.currencyBuy(restClient, jwt, request, errorHandler = { if (view != null) failedExchange(null) }, callback = fun(response: SBResponse?) {
                        if (view == null) return
                        if (response != null) {
                            if (response.status == 0) {
                                successDialog()
                                requireView().swipe_btn_curr.toggleState()
                                Log.i("message: ", response.message)
                            } else {
                                failedExchange(response.message)
                            }
                        }
                    })
                }
            }

        })
    }

    private fun setName() {
        requireView().exchange_to_window_curr.text = mCurrency.currencies.currTitle + " (" + mCurrency.currencies.currCode + ")"
    }

    /**
     * Setting a minimum of 8 fraction digits also raises the maximum to 8, so 0.5 shows as
     * "0.50000000".
     */
    private fun setBalance() {
        val numberFormat = NumberFormat.getNumberInstance(Locale.UK)
        numberFormat.minimumFractionDigits = 8
        val text = getString(R.string.balance_equal) + numberFormat.format(mBalance.confirmed) + " (BTC)"
        requireView().balance_amount_curr.text = text
    }

    /**
     * Puts the whole confirmed BTC balance into the input; the !! throws when it is null.
     */
    private fun setMaxButt() {
        requireView().max_button_curr.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mToChange = mBalance.confirmed!!
                requireView().exchange_input_currr.setText(convertBtc(mToChange), TextView.BufferType.EDITABLE)
                setView()
            }
        })
    }

    private fun setView() {
        requireView().exchange_to_amount_curr.text = countExchange()
        requireView().rate_ex_curr.text = getString(R.string.rate_1_btc) + mCurrency.currencies.currRates.fromBTC + " " + mCurrency.currencies.currCode
        requireView().fee_ex_curr.text = countFee()
    }

    private fun setInputListener() {
        requireView().exchange_input_currr.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (!s.toString().isEmpty()) {
                    // A lone "." is replaced by "0." with the cursor moved to the end. That
                    // setText fires this listener again with "0.", which parses to 0.0.
                    if (s.toString() == ".") {
                        requireView().exchange_input_currr.setText("0.", TextView.BufferType.EDITABLE)
                        requireView().exchange_input_currr.setSelection(requireView().exchange_input_currr.text.length)
                        mToChange = 0.0
                    } else {
                        val inputStr: String
                        if (s.toString().contains(",")) {
                            // Commas are treated as grouping separators from the UK formatting, so
                            // "1,234.5" parses as 1234.5.
                            inputStr = s.toString().replace(",", "")
                        } else {
                            inputStr = s.toString()
                        }
                        mToChange = inputStr.toDouble()
                    }

                    if(mIsBuy) {
                        setView()
                    } else {
                        setSellView()
                    }
                } else {
                    // Empty input resets the amount to zero so the result and fee lines show zero
                    // instead of the last value.
                    mToChange = 0.0
                    setView()
                    if(mIsBuy) {
                        setView()
                    } else {
                        setSellView()
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

        })
    }

    /**
     * Converts BTC to the currency at fromBTC and takes off a 0.3% fee. Example: 0.01 at 30000
     * gives 300, fee 0.9, result "= 299.1 (code)".
     */
    private fun countExchange(): String {
        val exchange = mToChange * mCurrency.currencies.currRates.fromBTC.toDouble()
        val fee = exchange * 0.003
        val toGive = exchange - fee
        mCurrAmount = toGive.toString()
        val numberFormat = NumberFormat.getNumberInstance(Locale.UK)
        numberFormat.maximumFractionDigits = 4
        return "= " + numberFormat.format(toGive) + " (" + mCurrency.currencies.currCode + ")"
    }

    /**
     * Same fee as in countExchange, computed again from mToChange; with 0.01 at 30000 it shows
     * 0.9.
     */
    private fun countFee(): String {
        val fee = mToChange * mCurrency.currencies.currRates.fromBTC.toDouble() * 0.003
        val numberFormat = NumberFormat.getNumberInstance(Locale.UK)
        numberFormat.maximumFractionDigits = 4
        return getString(R.string._03fee_text) + numberFormat.format(fee) + " " + mCurrency.currencies.currCode
    }

    /**
     * Both the OK button and cancelling open NewWalletFragment, so however the dialog is dismissed
     * the user leaves this screen.
     */
    internal fun successDialog() {
        val builder = AlertDialog.Builder(mCtx)

        builder.setTitle(mCtx.getString(R.string._success_title))
                .setMessage(mCtx.getString(R.string._trans_successful_dialog))
                .setNegativeButton("Ok", { di: DialogInterface, i: Int ->
                    openFragment(NewWalletFragment(mCtx))
                })
                .setOnCancelListener {
                    openFragment(NewWalletFragment(mCtx))
                }

        builder.create().show()
    }

    internal fun emptyDialog() {
        val builder = AlertDialog.Builder(mCtx)

        builder.setTitle(mCtx.getString(R.string._error_title))
                .setMessage(mCtx.getString(R.string._amount_empty_dialog))
                .setNegativeButton("Ok", { di: DialogInterface, i: Int ->
                    di.cancel()
                })
        builder.create().show()
    }

    /**
     * The default text is the insufficient-funds message used by the balance checks;
     * failedExchange passes the server's message or a generic one instead.
     */
    internal fun errorDialog(message: String = mCtx.getString(R.string.insufficient_funds_error)) {
        val builder = AlertDialog.Builder(mCtx)

        builder.setTitle(mCtx.getString(R.string._error_title))
                .setMessage(message)
                .setNegativeButton("Ok", { di: DialogInterface, i: Int ->
                    di.cancel()
                })
        builder.create().show()
    }

    /**
     * Shows the server's message, or the generic error when there is none, and resets the button.
     */
    private fun failedExchange(message: String?) {
        errorDialog(message ?: mCtx.getString(R.string.some_error_text))
        requireView().swipe_btn_curr.toggleState()
    }

    /**
     * Divides the currency amount by toBTC and takes off 0.3%. Example: 300 at 30000 gives 0.01,
     * fee 0.00003, result "= 0.00997000 (BTC)" with eight digits forced by the minimum.
     */
    private fun countSellExchange(): String {
        val exchange = mToChange / mCurrency.currencies.currRates.toBTC.toDouble()
        mCurrAmount = mToChange.toString()
        val fee = exchange * 0.003
        val toGive = exchange - fee
        val numberFormat = NumberFormat.getNumberInstance(Locale.UK)
        numberFormat.minimumFractionDigits = 8
        return "= " + numberFormat.format(toGive) + " (BTC)"
    }

    /**
     * Fee in BTC, matching the fee taken in countSellExchange; with 300 at 30000 it shows
     * 0.00003000.
     */
    private fun countSellFee(): String {
        val fee = mToChange / mCurrency.currencies.currRates.toBTC.toDouble() * 0.003
        val numberFormat = NumberFormat.getNumberInstance(Locale.UK)
        numberFormat.minimumFractionDigits = 8
        return getString(R.string._03fee_text) + numberFormat.format(fee) + " BTC"
    }

    /**
     * Replaces the container and adds the transaction to the back stack under the class's simple
     * name, so back returns here. When the fragment has no activity, nothing happens.
     */
    private fun openFragment(fragment: Fragment) {
        activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.container, fragment, fragment.javaClass.simpleName)
                ?.addToBackStack(fragment.javaClass.simpleName)
                ?.commit()
    }
}
