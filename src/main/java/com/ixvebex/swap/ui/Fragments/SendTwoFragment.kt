/*
 * Second step of a send flow: a keypad screen where the user enters an amount in the coin or in
 * USD, then continues to SendThreeFragment. The mutable strings btcValue and usdValue, together
 * with the isBtc switch, are shared by every handler. Each keypad, delete, switch or max action
 * changes the active field, then calls getValue, which redraws both screens and rewrites the
 * inactive field from the rate. init wires everything through requireView, so it runs from
 * onViewCreated. For external sends, the max button first asks the server for a fee and subtracts
 * it from the balance.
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
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.NewFeeCountRqst
import com.ixvebex.swap.RequestsData.WalletDetailsRqst
import com.ixvebex.swap.Responses.Crypto
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.hideKeyboard
import com.ixvebex.swap.ui.Constants

import java.text.NumberFormat
import java.util.Locale

class SendTwoFragment() : Fragment() {
    /**
     * Values go into the arguments bundle rather than into fields, so a copy the framework
     * rebuilds through the no-argument constructor still finds them through the lazy getters
     * below.
     */
    constructor(ctx: Context, mAddress: String, amountQr: String?, mCrypto: Crypto, mIsInternal: Boolean) : this() {
        arguments = bundleOf("mAdress" to mAddress, "amountQr" to amountQr, "mCrypto" to mCrypto, "mIsInternal" to mIsInternal)
    }
    /**
     * Read on first access; the non-null assertion throws if the "mAdress" key was never set.
     */
    val mAddress: String by lazy { requireArguments().getString("mAdress")!! }
    val mCrypto: Crypto by lazy { requireArguments().getSerializable("mCrypto") as Crypto }
    val mIsInternal: Boolean by lazy { requireArguments().getBoolean("mIsInternal") }

    /**
     * maxBalance and cryptoAmount both resolve to the same balance; the first is used for the
     * limit check and the second for display and the max amount.
     */
    val cryptoRate by lazy { mCrypto.rateUSD }
    val maxBalance by lazy { mCrypto.amount }
    val cryptoAmount by lazy { mCrypto.amount }
    val mCtx: Context by lazy { requireContext() }
    /**
     * Both amounts start at "0", so the first getValue call in init shows zero in each screen.
     */
    var btcValue = "0"
    var usdValue = "0"
    val mAmountQr: String? by lazy { requireArguments().getString("amountQr") }
    lateinit var requests: Requests
    /**
     * True means keypad input edits btcValue and usdValue is derived from it; false reverses the
     * roles.
     */
    var isBtc = true
    lateinit var restClient: RestClient
    lateinit var sharedPreferences: SharedPreferences

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fr_send2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The access token comes from private app preferences and is passed to the fee requests of
        // the max button.
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()
        val jwt = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        // getString falls back to the empty default when the key is absent, so init also runs with
        // an empty token; the check only skips a stored null.
        if (jwt != null) {
            init(jwt)
        }
    }

    /**
     * Order matters only for getValue, which runs first so both screens show the starting "0"
     * before any listener can fire.
     */
    private fun init(jwt: String) {
        getValue()
        setAmountView()
        setMaxButton(jwt)
        setSwitchButton()
        setConfirmButton()
        clicker()
        backButt()
    }

    private fun backButt() {
        // Hides the soft keyboard before popping, so it does not stay open over the previous
        // screen.
        requireView().findViewById<ImageView>(R.id.back_send2).setOnClickListener {
            hideKeyboard()
            this.fragmentManager?.popBackStack()
        }
    }

    private fun setAmountView() {
        val btcFormat: NumberFormat = NumberFormat.getNumberInstance(Locale.UK)
        btcFormat.minimumFractionDigits = 8
        // Shows the full balance with its currency code, for example "0.5 (BTC)".
        val sum = "$cryptoAmount (${mCrypto.currData.code})"
        requireView().findViewById<TextView>(R.id.amountQ).text = sum
        requireView().findViewById<TextView>(R.id.toolbar_title_s2).text = getString(R.string.send) + " ${mCrypto.currData.code}"
        // Only BTC, BCH and LTC get an icon; any other code keeps whatever image the layout sets.
        when (mCrypto.currData.code) {
            "BTC" -> requireView().findViewById<ImageView>(R.id.btcimg_cl_s2).setImageResource(R.drawable.ic_btc)
            "BCH" -> requireView().findViewById<ImageView>(R.id.btcimg_cl_s2).setImageResource(R.drawable.ic_bch)
            "LTC" -> requireView().findViewById<ImageView>(R.id.btcimg_cl_s2).setImageResource(R.drawable.ic_ltc_ic_new)
        }
    }

    /**
     * The max button puts the whole balance into btcValue and moves on at once, skipping the
     * confirm button's balance check.
     */
    private fun setMaxButton(jwt: String) {
        requireView().findViewById<TextView>(R.id.max_button).setOnClickListener {
            if (isBtc) {
                // At a balance of 0.5 and a rate of 20000 this gives btcValue "0.50000000" and
                // usdValue "10000.0".
                btcValue = formatBtc(cryptoAmount.toDouble())
                usdValue = (btcValue.toDouble() * cryptoRate.toDouble()).toString()
            } else {
                btcValue = formatBtc(cryptoAmount.toDouble())
                usdValue = (btcValue.toDouble() * cryptoRate.toDouble()).toString()
            }
            // When USD is active, getValue also recomputes btcValue from usdValue, with up to 8
            // decimals.
            getValue()
            // A zero balance stops here with the empty-amount dialog, and no request is sent.
            if (btcValue.toDouble() == 0.00) {
                emptyDialog()
            } else {
                // The overlay and spinner stay up during both network calls; each failure path
                // hides them again before showing an error.
                animateSome()
                // Internal sends skip the fee lookup and pass the full balance unchanged.
                if (mIsInternal) {
                    openFragment(SendThreeFragment(mCtx, mCrypto, mAddress,  btcValue, null, null, mIsInternal))
                } else {
                    // Two chained requests: first the fee types for this coin, then a fee count
                    // using the mid type. Each callback returns early when the view is gone,
                    // because the fragment may be destroyed before the response arrives.
                    requests.getNewFeeTypes(restClient, jwt, WalletDetailsRqst(mCrypto.currData.code), errorHandler = { if (view != null) { stopAnimate(); customError(getString(R.string.some_error_text)) } }) { feeTypes ->
                        if (view == null) return@getNewFeeTypes
                        // Fee is estimated for the full balance minus the smallest unit
                        val amountLessUnit = btcValue.toDouble() - 0.00000001
                        // For a balance of 0.5 the fee is estimated on "0.49999999".
                        val newFeeRqst = NewFeeCountRqst(mCrypto.currData.code, mAddress, feeTypes.mid, formatBtc(amountLessUnit))
                        requests.newCountFee(restClient, jwt, newFeeRqst, errorHandler = { if (view != null) { stopAnimate(); customError(getString(R.string.some_error_text)) } }) { newFee ->
                            if (view == null) return@newCountFee
                            if (newFee.ok) {
                                // A zero fee sends the full formatted balance; otherwise the fee
                                // is taken off, so a balance of 0.5 with fee 0.0001 sends
                                // "0.49990000".
                                if (newFee.fee.toDouble() == 0.00) {
                                    openFragment(SendThreeFragment(mCtx, mCrypto, mAddress,  btcValue, null, null, mIsInternal))
                                } else {
                                    val amountCount = formatBtc(btcValue.toDouble() - newFee.fee.toDouble())
                                    openFragment(SendThreeFragment(mCtx, mCrypto, mAddress,  amountCount, null, null, mIsInternal))
                                }
                            } else {
                                stopAnimate()
                                // The non-null assertion throws if the server returns a failure
                                // without a message.
                                customError(newFee.message!!)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Setting the minimum to 8 also raises the maximum to 8, so the result always has exactly
     * eight decimals. Grouping is off, so the result parses back: 0.5 gives "0.50000000", and
     * 1234.5 gives "1234.50000000".
     */
    internal fun formatBtc(value: Double): String {
        val btcFormat = NumberFormat.getNumberInstance(Locale.UK)
        btcFormat.minimumFractionDigits = 8
        btcFormat.isGroupingUsed = false
        return btcFormat.format(value)
    }

    private fun setSwitchButton() {
        // Switches the active field and converts the current amount into it, so the typed value
        // carries over.
        requireView().findViewById<ImageView>(R.id.switch_butt).setOnClickListener {
                if (isBtc) {
                    isBtc = false
                    if (btcValue.isNotEmpty() && usdValue.isNotEmpty()) {
                        usdValue = usdValue.replace(",", "")
                        // Crypto to USD: 0.5 at a rate of 20000 gives "10,000", with grouping and
                        // up to 4 decimals; getValue strips the comma right after.
                        val sumConvert = btcValue.toDouble() * cryptoRate.toDouble()
                        val btcFormat: NumberFormat = NumberFormat.getNumberInstance(Locale.UK)
                        btcFormat.minimumFractionDigits = 0
                        btcFormat.maximumFractionDigits = 4

                        usdValue = btcFormat.format(sumConvert)
                    } else {
                        // An empty amount, left after deleting every digit, resets both fields to
                        // "0" instead of converting.
                        btcValue = "0"
                        usdValue = "0"
                    }

                } else {
                    isBtc = true
                    if (btcValue.isNotEmpty() && usdValue.isNotEmpty()) {
                        btcValue = btcValue.replace(",", "")
                        // USD to crypto with up to 8 decimals; amounts of 1000 or more get
                        // grouping commas, which getValue removes.
                        val sumConvert = usdValue.toDouble() / cryptoRate.toDouble()
                        val btcFormat: NumberFormat = NumberFormat.getNumberInstance(Locale.UK)
                        btcFormat.minimumFractionDigits = 0
                        btcFormat.maximumFractionDigits = 8

                        btcValue = btcFormat.format(sumConvert)
                    } else {
                        btcValue = "0"
                        usdValue = "0"
                    }
                }
            getValue()
            // getValue has already refreshed both screens for the new mode.
            Log.i("isBtc: ", isBtc.toString())
        }
    }

    private fun setConfirmButton() {
        requireView().findViewById<ImageView>(R.id.forward_butt).setOnClickListener {
            // btcValue always holds the coin amount, because getValue derives it in USD mode too.
            // "0." parses as zero, so a lone dot entry also gets the empty-amount dialog.
            if (btcValue.isEmpty() || btcValue.toDouble() == 0.00) {
                emptyDialog()
            } else {
                // Sending more than the shown balance is refused here, before the next screen
                // opens.
                if(maxBalance.toDouble() < btcValue.toDouble()) {
                    errorDialog()
                } else {
                    openFragment(SendThreeFragment(mCtx, mCrypto, mAddress,  btcValue, null, null, mIsInternal))
                }
            }
            Log.i("fragment2: ", btcValue)
        }
    }

    /**
     * Each of the three dialogs shares the error title and a single "Ok" button that just cancels
     * it; only the message differs.
     */
    internal fun emptyDialog() {
        val builder = AlertDialog.Builder(mCtx)
        builder.setTitle(getString(R.string._error_title))
                .setMessage(getString(R.string.amount_to_send_is_0_error))
                .setNegativeButton("Ok") { dialog, _ ->
                    dialog.cancel()
                }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    private fun errorDialog() {
        val builder = AlertDialog.Builder(mCtx)
        builder.setTitle(getString(R.string._error_title))
                .setMessage(getString(R.string.insufficient_funds_error))
                .setNegativeButton("Ok") { dialog, _ ->
                    dialog.cancel()
                }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Shows a message from the server or the generic error text after a failed fee request.
     */
    internal fun customError(error: String) {
        val builder = AlertDialog.Builder(mCtx)
        builder.setTitle(getString(R.string._error_title))
                .setMessage(error)
                .setNegativeButton("Ok") { dialog, _ ->
                    dialog.cancel()
                }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Keypad input for whichever field is active. Input is ignored once the value reaches 14
     * characters, and a second dot is dropped. A "0" typed on a lone "0" becomes "0." rather than
     * "00". A dot on an empty or "0" value becomes "0.", and any other digit replaces a lone "0".
     */
    fun onButtonClicked(value: String) {
        // Only the active field is edited here; getValue at the end rewrites the other one from
        // the rate.
        if (isBtc) {
            // The 14-character cap counts the dot, so "0." followed by 12 digits is the longest
            // entry.
            if (btcValue.length < 14) {
                if (!(value == "." && btcValue.contains("."))) {
                    if (value == "0") {
                        if (btcValue.isEmpty()) {
                            btcValue += value
                        } else if (btcValue == "0") {
                            btcValue += "."
                        } else {
                            btcValue += value
                        }
                    } else if (value == "." && btcValue.isEmpty()) {
                        btcValue = "0."
                    } else if (value == "." && btcValue == "0") {
                        btcValue = "0."
                    } else if (btcValue == "0") {
                        btcValue = value
                    } else {
                        btcValue += value
                        Log.i("btcValue: ", btcValue)
                    }

                }
            }
        } else {
            // USD input follows the same rules, applied to usdValue.
            if (usdValue.length < 14) {
                if (!(value == "." && usdValue.contains("."))) {
                    if (value == "0") {
                        if (usdValue.isEmpty()) {
                            usdValue += value
                        } else if (usdValue == "0") {
                            usdValue += "."
                        } else {
                            usdValue += value
                        }
                    } else if (value == "." && usdValue.isEmpty()) {
                        usdValue = "0."
                    } else if (value == "." && usdValue == "0") {
                        usdValue = "0."
                    } else if (usdValue == "0") {
                        usdValue = value
                    } else {
                        usdValue += value
                        Log.i("btcValue: ", usdValue)
                    }
                }
            }
        }
        getValue()
    }

    /**
     * Shows the active amount in q_screen and the derived one in subQ_screen. It also writes the
     * derived value back into the inactive field: USD as the raw Double string, crypto as the
     * shown figure without grouping. Derived USD shows up to 4 decimals and derived crypto up to
     * 8. At a rate of 20000, 0.5 stores usdValue "10000.0" and shows "10,000 (USD)".
     */
    internal fun getValue() {
        // The formatter is only for the displayed USD; the stored usdValue keeps the plain Double
        // string.
        if (isBtc) {
            val btcFormat: NumberFormat = NumberFormat.getNumberInstance(Locale.UK)
            btcFormat.minimumFractionDigits = 0
            btcFormat.maximumFractionDigits = 4

            requireView().findViewById<TextView>(R.id.q_screen).text = "$btcValue (${mCrypto.currData.code})"
            Log.i("rate: ", cryptoRate)
            if (btcValue.isNotEmpty()) {
                btcValue = btcValue.replace(",", "")
                val sumConvert = btcValue.toDouble() * cryptoRate.toDouble()
                usdValue = sumConvert.toString()
                requireView().findViewById<TextView>(R.id.subQ_screen).text = "${btcFormat.format(sumConvert)} (USD)"
            }
            else requireView().findViewById<TextView>(R.id.subQ_screen).text = ""
        } else {
            val btcFormat: NumberFormat = NumberFormat.getNumberInstance(Locale.UK)
            btcFormat.minimumFractionDigits = 0
            btcFormat.maximumFractionDigits = 8

            requireView().findViewById<TextView>(R.id.q_screen).text = "$usdValue (USD)"
            if (usdValue.isNotEmpty()) {
                usdValue = usdValue.replace(",", "")
                // At a rate of 20000, "30000000" gives 1500, shown as "1,500" and stored in
                // btcValue as "1500".
                val sumConvert = usdValue.toDouble() / cryptoRate.toDouble()
                // Commas are removed before storing, so the confirm check and the max button can
                // parse btcValue.
                btcValue = btcFormat.format(sumConvert).replace(",", "")
                requireView().findViewById<TextView>(R.id.subQ_screen).text = "${btcFormat.format(sumConvert)} (${mCrypto.currData.code})"
            }
            else requireView().findViewById<TextView>(R.id.subQ_screen).text = ""
        }
    }

    /**
     * Digit and dot buttons all go through onButtonClicked; delete trims only the active field.
     */
    private fun clicker() {
        requireView().findViewById<Button>(R.id.buttonValueZero).setOnClickListener {
            onButtonClicked("0")
        }
        requireView().findViewById<Button>(R.id.buttonValueOne).setOnClickListener {
            onButtonClicked("1")
        }
        requireView().findViewById<Button>(R.id.buttonValueTwo).setOnClickListener {
            onButtonClicked("2")
        }
        requireView().findViewById<Button>(R.id.buttonValueThree).setOnClickListener {
            onButtonClicked("3")
        }
        requireView().findViewById<Button>(R.id.buttonValueFour).setOnClickListener {
            onButtonClicked("4")
        }
        requireView().findViewById<Button>(R.id.buttonValueFive).setOnClickListener {
            onButtonClicked("5")
        }
        requireView().findViewById<Button>(R.id.buttonValueSix).setOnClickListener {
            onButtonClicked("6")
        }
        requireView().findViewById<Button>(R.id.buttonValueSeven).setOnClickListener {
            onButtonClicked("7")
        }
        requireView().findViewById<Button>(R.id.buttonValueEight).setOnClickListener {
            onButtonClicked("8")
        }
        requireView().findViewById<Button>(R.id.buttonValueNine).setOnClickListener {
            onButtonClicked("9")
        }
        requireView().findViewById<Button>(R.id.buttonDot).setOnClickListener {
            onButtonClicked(".")
        }
        requireView().findViewById<ImageButton>(R.id.buttonDelete).setOnClickListener {
            if (isBtc) {
                deleteLast(btcValue.length)
            } else {
                deleteLast(usdValue.length)
            }

        }
    }

    /**
     * The length guard keeps an empty field from being trimmed. Once the field is empty, getValue
     * clears the secondary screen and leaves the inactive field as it was.
     */
    private fun deleteLast(length: Int) {
        if (isBtc) {
            if (length >= 1) {
                Log.i("length: ", length.toString())
                btcValue = btcValue.substring(0, btcValue.length - 1)
                Log.i("btcValue: ", btcValue)
            }
        } else {
            if (length >= 1) {
                usdValue = usdValue.substring(0, usdValue.length - 1)
            }
        }
        getValue()
    }

    /**
     * The replaced fragment goes onto the back stack under its simple class name, so back returns
     * here; a missing activity makes the safe calls do nothing.
     */
    internal fun openFragment(fragment: Fragment) {
        hideKeyboard()
        activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.container, fragment, fragment.javaClass.simpleName)?.addToBackStack(fragment.javaClass.simpleName)?.commit()
    }

    /**
     * Dropping the content's elevation to 0 lets the half-transparent overlay and the spinner show
     * above it while the fee requests run.
     */
    internal fun animateSome() {
        requireView().findViewById<ConstraintLayout>(R.id.send2_cl).elevation = 0f
        requireView().findViewById<View>(R.id.animatev_send2).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.animatev_send2).animate().alpha(0.5f).start()
        requireView().findViewById<ProgressBar>(R.id.progress_send2).visibility = View.VISIBLE
    }

    /**
     * Visibility becomes GONE right after the fade starts, so the overlay disappears at once;
     * elevation goes back to 4.
     */
    internal fun stopAnimate() {
        requireView().findViewById<View>(R.id.animatev_send2).animate().alpha(0f).start()
        requireView().findViewById<View>(R.id.animatev_send2).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progress_send2).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.send2_cl).elevation = 4f
    }
}
