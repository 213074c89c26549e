/*
 * Shows a Bitcoin balance screen from the BTCBalance held in the fragment arguments, fetches the
 * deposit address with the stored access token, and wires buttons for copying, QR display,
 * exchange and an external chat link. The balance travels in the argument bundle, while mCtx and
 * myBalance are lazy, so both are read only once the fragment is attached. onViewCreated raises
 * the loading overlay first, then fills the balance texts, and the address request later clears
 * the overlay through stopAnimate. All forward navigation goes through openFragment, which
 * replaces the shared container and pushes a back-stack entry that backButt pops.
 */
package com.ixvebex.swap.ui.Fragments

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.BTCBalance
import com.ixvebex.swap.R
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.hideKeyboard
import com.ixvebex.swap.ui.Constants
import java.text.NumberFormat
import java.util.Locale

class BitcoinFragment() :
        Fragment() {
    /**
     * The balance goes into the argument bundle rather than a field, so the no-argument
     * constructor used when the fragment is recreated can still read it; the context parameter is
     * not kept, and mCtx comes from requireContext instead.
     */
    constructor(mCtx: Context, myBalance: BTCBalance) : this() {
        arguments = bundleOf("myBalance" to myBalance)
    }
    /**
     * The first access must come after attach, because requireContext throws while the fragment
     * has no host.
     */
    val mCtx: Context by lazy { requireContext() }
    /**
     * The cast throws if the bundle has no entry under this key, and BTCBalance must be
     * Serializable to go into the bundle.
     */
    val myBalance: BTCBalance by lazy { requireArguments().getSerializable("myBalance") as BTCBalance }

    /**
     * These three are assigned only in onViewCreated, and reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var restClient: RestClient
    lateinit var requests : Requests
    lateinit var sharedPreferences: SharedPreferences

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fr_bitcoin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.i("BitcoinFr balance: ", myBalance.toString())
        // The overlay and spinner stay up until getAddress receives an address. A failed request
        // shows the no-address text and leaves them showing.
        animateSome()
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()

        // A missing key yields the empty default, and that empty string still goes to getAddress.
        val jwt = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")

        // setUpView looks up views through requireView, which works here because onCreateView has
        // already inflated the layout.
        setUpView()
        backButt()

        if (jwt != null) {
            getAddress(jwt)
            // The QR screen gets whatever the field shows at click time, which can be the
            // no-address text or the copied notice.
            requireView().findViewById<ImageView>(R.id.qr_butt).setOnClickListener {
                val addressEdText: EditText = requireView().findViewById(R.id.address_text)
                val address = addressEdText.text.toString()
                openFragment(FragmentQR(mCtx, address, "BTC"))
            }
        }

        requireView().findViewById<View>(R.id.buy_btc_butt).setOnClickListener {
            val builder = AlertDialog.Builder(mCtx)
            builder.setTitle(getString(R.string._but_btc_telegram_title))
                    .setMessage(getString(R.string._text_to_telegram_bot))
                    .setPositiveButton(getString(R.string._go_to_bot)) { _, _ ->
                        val telegram = Intent(Intent.ACTION_VIEW, Uri.parse("http://t.me/example_helper"))
                        telegram.setPackage("org.telegram.messenger")
                        startActivity(telegram)
                    }
                    .setNegativeButton(getString(R.string._cancel_text)) { dialog, _ ->
                        // User cancelled the dialog
                        dialog.cancel()
                    }
            // Create the AlertDialog
            builder.create().show()
        }

        requireView().findViewById<View>(R.id.send_butt).setOnClickListener {
        }

        requireView().findViewById<ImageView>(R.id.verification_mark).setOnClickListener {
            copyToCB()
        }

        requireView().findViewById<View>(R.id.exch_butt).setOnClickListener {
            // Each click fetches fresh account balances; a null result opens nothing, otherwise
            // the exchange screen gets the BTC part of the passed-in balance plus the fetched
            // list.
            requests.getAccBalance(restClient, jwt!!) { accBalance ->
                accBalance?.let { balance ->
                    openFragment(ExchangeFragment(mCtx, myBalance.balanceData.btc, balance.balances))
                }

            }
        }
    }


    private fun backButt(){
        requireView().findViewById<ImageView>(R.id.back_butt_btc).setOnClickListener {
            hideKeyboard()
            // This pops the entry that openFragment pushed when this screen was opened.
            fragmentManager?.popBackStack()
        }
    }

    private fun getAddress(jwt: String) {

        // Both callbacks check view first, because the response can arrive after the view has been
        // destroyed.
        requests.getAddress(restClient, jwt, errorHandler = {
            if (view != null) requireView().findViewById<EditText>(R.id.address_text).setText(R.string.no_address, TextView.BufferType.EDITABLE)
        }) { btcAddressData ->
            if (view == null) return@getAddress
            if (btcAddressData != null) {
                val addressText: EditText = requireView().findViewById(R.id.address_text)
                addressText.setText(btcAddressData.data.btcAddress, TextView.BufferType.EDITABLE)
                // The last address received is kept in preferences under APP_PREFERENCES_ADDRESS.
                sharedPreferences.edit().putString(Constants.APP_PREFERENCES_ADDRESS, btcAddressData.data.btcAddress).apply()
                stopAnimate()
            } else {
                val addressText: EditText = requireView().findViewById(R.id.address_text)
                addressText.setText(R.string.no_address, TextView.BufferType.EDITABLE)
            }
        }
    }

    private fun setUpView() {

        // Locale.UK groups with commas and uses a dot for decimals; raising the minimum to 8 also
        // raises the maximum, so 1234.5 prints as "1,234.50000000".
        val numberFormat = NumberFormat.getNumberInstance(Locale.UK)
        numberFormat.minimumFractionDigits = 8

        val formattedBtcBalance = numberFormat.format(myBalance.balanceData.btc.confirmed) + " (BTC)"

        val myBtcBalanceTV: TextView = requireView().findViewById(R.id.btc_balance_m)
        myBtcBalanceTV.text = formattedBtcBalance

        // Only an exact 0.0 hides the unconfirmed line; any other value is shown with the same
        // eight-digit format.
        if(myBalance.balanceData.btc.unconfirmed == 0.0){
            val unconfirmedBTC : TextView = requireView().findViewById(R.id.uncofirmed_btc)
            unconfirmedBTC.visibility = View.GONE
        } else {
            val formattedUncomBalance = numberFormat.format(myBalance.balanceData.btc.unconfirmed) + " (BTC)"
            val unconfirmedBTC : TextView = requireView().findViewById(R.id.uncofirmed_btc)
            unconfirmedBTC.text  = formattedUncomBalance
        }

        val numberFormatForUSD = NumberFormat.getNumberInstance(Locale.UK)
        // The maximum stays at the default of three, so 1234.5 prints as "1,234.50" and values
        // with a third decimal keep it.
        numberFormatForUSD.minimumFractionDigits = 2

        val formattedBtcBalanceInUSD = numberFormatForUSD.format(myBalance.balanceData.btc.confirmedUsd) + " (USD)"
        val myBTCBalanceInUSD: TextView = requireView().findViewById(R.id.btc_balance_usd_m)
        myBTCBalanceInUSD.text = formattedBtcBalanceInUSD

        // The rate is appended with Kotlin's default Double formatting, not through either
        // NumberFormat.
        val rateForBtcText = mCtx.resources.getString(R.string.rate_1_btc) + myBalance.balanceData.btc.rate + " USD"

        val btcRate: TextView = requireView().findViewById(R.id.btc_rate_m)
        btcRate.text = rateForBtcText
    }

    private fun copyToCB() {
        val addressText: EditText = requireView().findViewById(R.id.address_text)
        // While the copied notice shows, the address is already copied and waits to be put back.
        if (addressText.text.toString() == getString(R.string.copied)) return
        // This keeps a reference to the current text so the delayed task can put it back after the
        // notice.
        val saveAddress = addressText.text
        val clipboard = mCtx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("btc_address", addressText.text)
        clipboard.setPrimaryClip(clip)
        requireView().findViewById<ImageView>(R.id.verification_mark).setImageResource(R.drawable.ic_verification_mark)
        val addressET: EditText = requireView().findViewById(R.id.address_text)
        // Replacing the text with the notice is what makes the early return above skip repeat taps
        // during the delay.
        addressET.setText(getString(R.string.copied), TextView.BufferType.EDITABLE)

        // Restore the icon and the address after a short delay
        Handler().postDelayed({
            // After the 2500 ms delay the view may already be destroyed, and requireView would
            // then throw.
            if (view == null) return@postDelayed
            requireView().findViewById<ImageView>(R.id.verification_mark).setImageResource(R.drawable.ic_content_copy_black_24dp)
            val addressEdText: EditText = requireView().findViewById(R.id.address_text)
            addressEdText.setText(saveAddress, TextView.BufferType.EDITABLE)
        }, 2500)

    }

    /**
     * The fragment's simple class name serves as both its tag and its back-stack name; with no
     * activity, nothing happens.
     */
    fun openFragment(fragment: Fragment) {
            activity?.supportFragmentManager?.beginTransaction()
                    ?.replace(R.id.container, fragment, fragment.javaClass.simpleName)
                    ?.addToBackStack(fragment.javaClass.simpleName)
                    ?.commit()

    }


    private fun animateSome() {
        // The overlay is made visible and faded to half opacity to dim the screen while the
        // address loads.
        requireView().findViewById<View>(R.id.animatev_btc).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.animatev_btc).animate().alpha(0.5f).start()
        requireView().findViewById<ProgressBar>(R.id.progress_btc).visibility = View.VISIBLE

    }

    private fun stopAnimate() {
        requireView().findViewById<View>(R.id.animatev_btc).animate().alpha(0f).start()
        requireView().findViewById<View>(R.id.animatev_btc).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progress_btc).visibility = View.GONE
        // The main window is given an elevation of 4 only once loading has finished.
        requireView().findViewById<ConstraintLayout>(R.id.mainBtcWindow).elevation = 4f

    }
}
