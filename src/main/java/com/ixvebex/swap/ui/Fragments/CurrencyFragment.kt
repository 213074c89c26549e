/*
 * Shows one currency wallet screen: the held amount, its BTC equivalent, a deposit address and
 * buttons to send, buy, sell, copy, show a QR code or go back. The currency comes from the
 * arguments bundle. onViewCreated reads the stored access token and passes it to the address fetch
 * and the buy and sell handlers, then fills views per currency code. Buy and sell fetch the
 * balance on every click before opening the exchange screen. Each new screen replaces this one
 * through openFragment and joins the back stack, while animateSome and stopAnimate bracket the
 * address request with a loading overlay.
 */
package com.ixvebex.swap.ui.Fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.Currencies
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.CurrAddressRequest
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.hideKeyboard
import com.ixvebex.swap.ui.Constants
import com.ixvebex.swap.ui.SendCurrencyFragment

import kotlinx.android.synthetic.main.fr_currency.*

import java.text.NumberFormat
import java.util.Locale

class CurrencyFragment() : Fragment() {
    /**
     * Storing the currency in the arguments bundle lets the framework rebuild the fragment through
     * the no-argument constructor and still find it under the "mCurrency" key.
     */
    constructor(ctx: Context, currency: Currencies) : this() {
        arguments = bundleOf("mCurrency" to currency)
    }
    /**
     * Lazy so it is read only once the fragment is attached; touching it earlier throws.
     */
    internal val mCtx: Context by lazy { requireContext() }
    /**
     * Throws on first access if the fragment was created without arguments carrying "mCurrency".
     */
    internal val mCurrency: Currencies by lazy { requireArguments().getSerializable("mCurrency") as Currencies }

    /**
     * These three are assigned in onViewCreated; reading any of them before that throws.
     */
    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fr_currency, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()

        // getAddress runs first so the overlay is up before the buttons are wired; the block runs
        // whenever getString returns non-null.
        sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")?.let {
            getAddress(it)
            copyButt()
            buyButt(it)
            sellButt(it)
        }
        view.findViewById<Button>(R.id.send_curr_butt).text = "${getString(R.string.send)} ${mCurrency.currencies.currCode}"

        // Any code other than these three leaves the layout defaults, and USD keeps the default
        // icon and background.
        when(mCurrency.currencies.currCode){
            "RUB"->{
                view.findViewById<ConstraintLayout>(R.id.currency_img_cl).setBackgroundResource(R.drawable.circle_ruble)
                view.findViewById<ImageView>(R.id.curr_ic).setImageResource(R.drawable.ic_ruble_currency_sign)
                view.findViewById<TextView>(R.id.amount_currency).text = "${mCurrency.amount} (RUB)"
                view.findViewById<TextView>(R.id.amount_in_btc).text = countRate()
                view.findViewById<TextView>(R.id.toolbar_title).text = "Ruble"
                view.findViewById<TextView>(R.id.toolbar_subtitile).text = getString(R.string.rub_w_subt)
            }
            "EUR"->{
                view.findViewById<ConstraintLayout>(R.id.currency_img_cl).setBackgroundResource(R.drawable.circle_eur)
                view.findViewById<ImageView>(R.id.curr_ic).setImageResource(R.drawable.ic_euro_currency_symbol)
                view.findViewById<TextView>(R.id.amount_currency).text = "${mCurrency.amount} (EUR)"
                view.findViewById<TextView>(R.id.amount_in_btc).text = countRate()
                view.findViewById<TextView>(R.id.toolbar_title).text = "Euro"
                view.findViewById<TextView>(R.id.toolbar_subtitile).text = getString(R.string.eur_w_subt)
            }
            "USD"->{
                view.findViewById<TextView>(R.id.amount_currency).text = "${mCurrency.amount} (USD)"
                view.findViewById<TextView>(R.id.amount_in_btc).text = countRate()
                view.findViewById<TextView>(R.id.toolbar_title).text = "Dollar"
                view.findViewById<TextView>(R.id.toolbar_subtitile).text = getString(R.string.usd_w_subt)
            }
        }

        Log.i("Name: ", mCurrency.currencies.currCode)

        sendButt()
        backButt()
    }
    /**
     * The amount is handed over as a string, with the last two arguments left null.
     */
    private fun sendButt(){
        send_curr_butt.setOnClickListener {
            openFragment(SendCurrencyFragment(mCtx, mCurrency.currencies.currCode, mCurrency.amount.toString(), null, null))
        }
    }

    private fun getAddress(jwt:String){
        // The overlay and progress stay visible until the address request answers or fails.
        animateSome()
        var address = ""
        // The error handler and the success callback both check view first, because the response
        // can arrive after the view is destroyed and the synthetic view accessors would then fail.
        requests.getCurrAddress(restClient, jwt, CurrAddressRequest(mCurrency.currencies.currCode), errorHandler = { if (view != null) stopAnimate() }) {
            if (view == null) return@getCurrAddress
            if(it != null) {
                // A null response leaves address blank, which is then shown and used for the QR
                // screen.
                address = it.wallet
            }
            address_text_c.setText(address, TextView.BufferType.EDITABLE)
            // The QR listener is attached only after the address request returns. A failed request
            // leaves the field blank and the QR button without a listener.
            qr_butt.setOnClickListener {
                openFragment(FragmentQR(mCtx, address,mCurrency.currencies.currCode))
            }

            stopAnimate()
        }
    }

    /**
     * Passes false to the exchange screen, where buyButt passes true; the BTC balance comes fresh
     * from each getBalance call.
     */
    private fun sellButt(jwt: String){
        sell_button.setOnClickListener {
            requests.getBalance(restClient, jwt){
                openFragment(CurrExchangeFragment(mCtx,mCurrency,it?.balanceData?.btc!!,false))
            }

        }
    }
    private fun buyButt(jwt: String){
        buy_button.setOnClickListener {
            requests.getBalance(restClient, jwt){
                openFragment(CurrExchangeFragment(mCtx,mCurrency,it?.balanceData?.btc!!,true))
            }
        }
    }
    private fun copyButt(){
        verification_mark.setOnClickListener {
            copyToCB()
        }
    }
    private fun backButt(){
        back_butt_currency.setOnClickListener {
            hideKeyboard()
            fragmentManager?.popBackStack()

        }
    }
    /**
     * Example: amount 1000 with toBTC "500000" gives 0.002, shown as "0.00200000 (BTC)". Setting
     * the minimum above the default maximum raises the maximum too, so exactly eight fraction
     * digits appear, with UK '.' decimals and ',' grouping.
     */
    private fun countRate(): String{
        var btc = mCurrency.amount / mCurrency.currencies.currRates.toBTC.toDouble()
        val format = NumberFormat.getNumberInstance(Locale.UK)
        format.minimumFractionDigits = 8
        return "${format.format(btc)} (BTC)"
    }
    private fun copyToCB(){
        // Read before the field is overwritten with the "copied" text, so the delayed restore can
        // put the address back.
        val address = address_text_c.text
        val clipboardManager = mCtx.getSystemService(Context.CLIPBOARD_SERVICE)
                as ClipboardManager
        val clipData = ClipData
            .newPlainText("curr_address", address_text_c.text)
        clipboardManager.setPrimaryClip(clipData)

        verification_mark.setImageResource(R.drawable.ic_verification_mark)
        address_text_c.setText(getString(R.string.copied), TextView.BufferType.EDITABLE)

        // show "copied" briefly, then restore the address and the copy icon
        Handler().postDelayed(Runnable {
            // Skips the restore if the view was destroyed during the 2500 ms delay.
            if (view == null) return@Runnable
            verification_mark.setImageResource(R.drawable.ic_content_copy_black_24dp)
            address_text_c.setText(address, TextView.BufferType.EDITABLE)
        },2500)
    }

    /**
     * The simple class name serves as both tag and back-stack name; nothing happens if the
     * fragment has no activity.
     */
    internal fun openFragment(fragment: Fragment){
        val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
        fragmentTransaction?.replace(R.id.container, fragment, fragment.javaClass.simpleName)?.addToBackStack(
            fragment.javaClass.simpleName
        )
            ?.commit()
    }

    private fun animateSome(){
        animate_curr.visibility = View.VISIBLE
        // Fades the overlay to half opacity over the content while the request is pending.
        animate_curr.animate().alpha(0.5F).start()
        progress_curr.visibility = View.VISIBLE

    }

    internal fun stopAnimate(){
        animate_curr.animate().alpha(0F).start()
        animate_curr.visibility = View.GONE
        progress_curr.visibility = View.GONE
        // Raises the main panel's elevation to 4 once loading ends.
        mainBtcWindow.elevation = 4F
    }
}
