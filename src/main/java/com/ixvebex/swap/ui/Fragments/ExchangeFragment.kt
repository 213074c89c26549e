/*
 * Runs a screen that exchanges BTC into another currency. The user types an amount or taps max,
 * picks a target currency in a spinner, sees the converted amount less a 0.3% fee, and swipes to
 * send a buy request. The balance and currency list come from the fragment's arguments and are
 * read lazily, and the access token comes from shared preferences. The text watcher, the max
 * button and the spinner write the shared fields mToExchange and chosenCurr, which setView and the
 * swipe handler then read. The request callbacks check view before touching the UI, so late
 * answers after the view is gone are dropped.
 */
package com.ixvebex.swap.ui.Fragments

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.ebanx.swipebtn.OnActiveListener
import com.ebanx.swipebtn.SwipeButton
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.BTC
import com.ixvebex.swap.Currencies
import com.ixvebex.swap.CurrencySBRequest
import com.ixvebex.swap.R
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.hideKeyboard
import com.ixvebex.swap.ui.Constants
import java.text.NumberFormat
import java.util.Locale

class ExchangeFragment(): Fragment() {
    /**
     * Puts the values in arguments instead of fields, so the system can rebuild the fragment
     * through the no-argument constructor and the lazy getters still find them.
     */
    constructor(mCtx: Context, mBalance: BTC, mCurrencies: ArrayList<Currencies>) : this() {
        arguments = bundleOf("mBalance" to mBalance, "mCurrencies" to mCurrencies)
    }
    /**
     * These lazy values throw IllegalStateException if read before the fragment is attached or
     * when arguments lack the keys.
     */
    val mCtx: Context by lazy { requireContext() }
    val mBalance: BTC by lazy { requireArguments().getSerializable("mBalance") as BTC }
    @Suppress("UNCHECKED_CAST")
    val mCurrencies: ArrayList<Currencies> by lazy { requireArguments().getSerializable("mCurrencies") as ArrayList<Currencies> }

    /**
     * Amount in BTC currently entered; 0.0 stands for no input and makes the swipe show
     * emptyDialog.
     */
    var mToExchange: Double = 0.0
    /**
     * Index into mCurrencies that setView displays and the swipe handler submits.
     */
    var chosenCurr: Int = 0
    lateinit var restClient: RestClient
    lateinit var requests: Requests
    lateinit var sharedPreferences: SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fr_exchange, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()

        // init runs only for a non-null result; with the default given, a missing key still yields
        // a value, so the screen is wired either way.
        sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")?.let { init(it) }
    }

    /**
     * setSpinner and setInputListener run before setMaxButton, because the max button's setText
     * goes through the text watcher and setView needs the spinner's list.
     */
    private fun init(jwt: String) {
        setSpinner()
        setInputListener()
        setBalanceText()
        setMaxButton()
        startChange(jwt)
        backButt()
        openDrawer()
    }

    private fun backButt() {
        requireView().findViewById<ImageView>(R.id.back_butt_btc_ex).setOnClickListener {
            hideKeyboard()
            // Returns to whatever screen was under this one on the back stack.
            fragmentManager?.popBackStack()
        }
    }

    private fun startChange(jwt: String) {
        requireView().findViewById<SwipeButton>(R.id.swipe_btn).setOnActiveListener(object :
            OnActiveListener {
            override fun onActive() {
                // Each rejected attempt toggles the swipe button back, so the user can swipe
                // again.
                if (mToExchange == 0.0) {
                    emptyDialog()
                    requireView().findViewById<SwipeButton>(R.id.swipe_btn).toggleState()
                } else {
                    // Throws if the balance has no confirmed value; both values are in BTC.
                    val confirmedBalance = mBalance.confirmed!!
                    if (confirmedBalance < mToExchange) {
                        errorDialog()
                        requireView().findViewById<SwipeButton>(R.id.swipe_btn).toggleState()
                    } else {
                        // The amount is sent in BTC, as plain digits, together with the target
                        // currency code.
                        val request = CurrencySBRequest(
                            mCurrencies[chosenCurr].currencies.currCode,
                            mToExchange.toBigDecimal().toPlainString()
                        )
                        Log.i("buyRequest", request.toString())
                        // 0.00001 BTC is held as 1.0E-5, and toBigDecimal().toPlainString() sends
                        // it as 0.000010. Both callbacks check view first, since the answer can
                        // come after the view is destroyed, when requireView would throw.
                        requests.currencyBuy(restClient, jwt, request, errorHandler = {
                            if (view != null) {
                                errorDialog(getString(R.string.some_error_text))
                                requireView().findViewById<SwipeButton>(R.id.swipe_btn).toggleState()
                            }
                        }) {
                            if (view == null) return@currencyBuy
                            // A null answer only reaches the log line below; the button stays
                            // swiped.
                            if (it != null) {
                                // Status 0 counts as success; any other status shows the server's
                                // message or a generic error.
                                if (it.status == 0) {
                                    successDialog()
                                } else {
                                    errorDialog(it.message ?: getString(R.string.some_error_text))
                                }
                                // The button is reset after the answer, so the user can swipe
                                // again.
                                requireView().findViewById<SwipeButton>(R.id.swipe_btn).toggleState()
                            }
                            Log.i("buy: ", "${it?.status} ${it?.message}")
                        }
                    }
                }
            }
        })
    }

    /**
     * OK and cancel both open NewWalletFragment on top of this one.
     */
    internal fun successDialog(){
        val builder = AlertDialog.Builder(mCtx)
        builder.setTitle(getString(R.string._success_title))
            .setMessage(getString(R.string._trans_successful_dialog))
            .setNegativeButton("Ok") { _, _ ->
                openFragment(NewWalletFragment(mCtx))
            }
            .setOnCancelListener {
                openFragment(NewWalletFragment(mCtx))
            }
        builder.create().show()
    }

    internal fun emptyDialog(){
        val builder = AlertDialog.Builder(mCtx)
        builder.setTitle(getString(R.string._error_title))
            .setMessage(getString(R.string.amount_to_send_is_0_error))
            .setNegativeButton("Ok") {
                    dialog, _ -> dialog?.cancel()
            }
        builder.create().show()
    }

    /**
     * The default text covers the insufficient-balance case; callbacks pass the server's message
     * or a generic error instead.
     */
    internal fun errorDialog(message: String = getString(R.string.insufficient_funds_error)){
        val builder = AlertDialog.Builder(mCtx)
        builder.setTitle(getString(R.string._error_title))
            .setMessage(message)
            .setNegativeButton("Ok") {
                    dialog, _ -> dialog?.cancel()
            }
        builder.create().show()
    }

    private fun setBalanceText() {
        // Locale.UK gives a period decimal and comma grouping; eight minimum fraction digits shows
        // 0.5 as 0.50000000 and 1234.5 as 1,234.50000000.
        val formatter = NumberFormat.getNumberInstance(Locale.UK)
        formatter.minimumFractionDigits = 8
        val txt = getString(R.string.balance_equal) +
                formatter.format(mBalance.confirmed) +
                " (BTC)"
        requireView().findViewById<TextView>(R.id.balance_amount).apply {
            this.text = txt
        }
    }

    private fun setMaxButton() {
        requireView().findViewById<TextView>(R.id.max_button).setOnClickListener {
            // setText below triggers the watcher, which re-parses the text and overwrites
            // mToExchange: a balance of 0.123456789 is shown as 0.12345679, and that value becomes
            // the amount.
            mToExchange = mBalance.confirmed!!
            requireView().findViewById<EditText>(R.id.exchange_input)
                .setText(convertBTC(mToExchange), TextView.BufferType.EDITABLE)
            setView()
        }
    }

    /**
     * Drops trailing zeros and keeps up to eight digits: 0.5 gives 0.5, 0.123456789 gives
     * 0.12345679.
     */
    private fun convertBTC(btc: Double): String {
        val formatter = NumberFormat.getNumberInstance(Locale.UK)
        formatter.minimumFractionDigits = 0
        formatter.maximumFractionDigits = 8
        return formatter.format(btc)
    }

    /**
     * Converts at the chosen rate and subtracts 0.3%: 0.01 BTC at a rate of 30000 is 300, minus
     * 0.9, shown as = 299.1 followed by the code.
     */
    private fun countExchange(value: Int): String {
        val exchange: Double = mToExchange * mCurrencies[value].currencies.currRates.fromBTC.toDouble()
        val feeEx = exchange - (exchange * 0.003)
        val formatter = NumberFormat.getNumberInstance(Locale.UK)
        formatter.maximumFractionDigits = 2

        return "= ${formatter.format(feeEx)} (${mCurrencies[value].currencies.currCode})"
    }

    /**
     * Same conversion as countExchange but returns only the 0.3% part, up to four digits: 0.01 BTC
     * at 30000 gives 0.9.
     */
    private fun countFee(value: Int): String {
        val exchange: Double = mToExchange * mCurrencies[value].currencies.currRates.fromBTC.toDouble()
        val feeEx = exchange * 0.003
        val formatter = NumberFormat.getNumberInstance(Locale.UK)
        formatter.maximumFractionDigits = 4

        return "${getString(R.string._03fee_text)}${formatter.format(feeEx)} ${mCurrencies[value].currencies.currCode}"
    }

    /**
     * Refreshes the result, rate and fee texts for chosenCurr from the current mToExchange.
     */
    private fun setView() {
        requireView().findViewById<TextView>(R.id.exchange_to_amount).text = countExchange(chosenCurr)
        requireView().findViewById<TextView>(R.id.rate_ex).text = "${getString(R.string.rate_1_btc)}${mCurrencies[chosenCurr].currencies.currRates.fromBTC} ${mCurrencies[chosenCurr].currencies.currCode}"
        requireView().findViewById<TextView>(R.id.fee_ex).text = countFee(chosenCurr)
    }

    /**
     * Every edit recomputes the amount and refreshes the three result views.
     */
    private fun setInputListener() {
        requireView().findViewById<EditText>(R.id.exchange_input).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                val toTransfer: String = s.toString()
                if (toTransfer.isNotEmpty()) {
                    // A lone period is replaced with 0.; that setText fires the watcher again with
                    // 0., which parses to 0.0, and the selection moves the cursor after the two
                    // characters.
                    if (toTransfer == ".") {
                        requireView().findViewById<EditText>(R.id.exchange_input)
                            .setText("0.", TextView.BufferType.EDITABLE)
                        requireView().findViewById<EditText>(R.id.exchange_input).setSelection(
                            requireView().findViewById<EditText>(R.id.exchange_input).text.length
                        )
                        mToExchange = 0.0
                        setView()
                    } else {
                        mToExchange = toTransfer.toDouble()
                        setView()
                    }
                } else {
                    // Clearing the field resets the amount, so the result views show zero.
                    mToExchange = 0.0
                    setView()
                }
            }

            // Unused; only afterTextChanged reacts to edits.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Unused; only afterTextChanged reacts to edits.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    private fun setSpinner() {
        val list = ArrayList<String>()
        // Labels are built in mCurrencies order, so the spinner position doubles as the index into
        // mCurrencies.
        for (item in mCurrencies){
            list.add("${item.currencies.currTitle} (${item.currencies.currCode})")
        }

        val adapter = ArrayAdapter(mCtx, android.R.layout.simple_spinner_item, list)

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinner).adapter = adapter
        requireView().findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            // Computes the texts with position directly, since chosenCurr still holds the previous
            // choice at this point.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                requireView().findViewById<TextView>(R.id.exchange_to_amount).text = countExchange(position)
                requireView().findViewById<TextView>(R.id.rate_ex).text = "${getString(R.string.rate_1_btc)}${mCurrencies[position].currencies.currRates.fromBTC} ${mCurrencies[position].currencies.currCode}"
                requireView().findViewById<TextView>(R.id.fee_ex).text = countFee(position)
                // chosenCurr is updated after the views, so the submitted currency matches what
                // was just displayed.
                chosenCurr = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // This shows index 0 but leaves chosenCurr as it was.
                requireView().findViewById<TextView>(R.id.exchange_to_amount).text = countExchange(0)
                requireView().findViewById<TextView>(R.id.rate_ex).text = "${getString(R.string.rate_1_btc)}${mCurrencies[0].currencies.currRates.fromBTC} ${mCurrencies[0].currencies.currCode}"
                requireView().findViewById<TextView>(R.id.fee_ex).text = countFee(0)
            }
        }

    }

    /**
     * add keeps this fragment alive under the new one; the class's simple name serves as both tag
     * and back-stack name.
     */
    private fun openFragment(fragment: Fragment) {
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.add(R.id.container, fragment, fragment::class.java.simpleName)
            ?.addToBackStack(fragment::class.java.simpleName)
            ?.commit()
    }

    private fun openDrawer(){
        // The drawer is looked up in the host activity; if it is absent the burger icon's click
        // does nothing.
        val mDrawerLayout = activity?.findViewById<DrawerLayout>(R.id.drawer_layout)
        requireView().findViewById<ImageView>(R.id.ic_burger_menu_exchange).setOnClickListener { mDrawerLayout?.openDrawer(Gravity.END) }
    }
}
