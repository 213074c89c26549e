/*
 * Shows one device's details and asks the server for its sale price, then lets the user go on to a
 * confirmation screen. The device travels in the argument bundle, and onViewCreated builds the
 * preferences, client and request helper before reading the stored access token. If that token is
 * not null, init shows a loading overlay, fills the text fields, starts the price request and
 * wires the back button. The price callback fills the price and the continue button, then hides
 * the overlay.
 */
package com.ixvebex.swap.ui.Fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.MyDevice
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.SellRequest
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.hideKeyboard
import com.ixvebex.swap.ui.Constants

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SellDeviceFragment() : Fragment() {
    /**
     * The device is stored under "mDevice" in the arguments because the framework recreates
     * fragments through the no-argument constructor, and then only the bundle survives.
     */
    constructor(
        mCtx: Context,
        mDevice: MyDevice,
    ) : this() {
        arguments = bundleOf("mDevice" to mDevice)
    }
    /**
     * Both values are lazy, so they must first be read after the fragment is attached and has
     * arguments; the first read happens in onViewCreated.
     */
    val mCtx: Context by lazy { requireContext() }
    val mDevice: MyDevice by lazy { requireArguments().getSerializable("mDevice") as MyDevice }

    /**
     * Set in onViewCreated before init runs, so reading them earlier throws.
     */
    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fr_sell_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.i("device: ", mDevice.toString())

        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()

        sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")?.let { init(it) }
    }

    /**
     * The overlay is shown before the request starts so that it covers the screen while the price
     * is pending.
     */
    private fun init(jwt: String) {
        animateSome()
        setView()
        getPrice(jwt)

        backButt()
    }

    private fun backButt() {
        val backButt = requireView().findViewById<ImageView>(R.id.back_butt_md)

        backButt.setOnClickListener {
            hideKeyboard()
            fragmentManager?.popBackStack()
        }
    }

    private fun setView() {
        val name: TextView = requireView().findViewById(R.id.d_name)

        name.text = mDevice.device?.model

        val workerName = requireView().findViewById<TextView>(R.id.name_desc)

        workerName.text = mDevice.workerName

        val date = requireView().findViewById<TextView>(R.id.date_desc)

        date.text = convertUnixToDate(mDevice.createdAt)
    }

    /**
     * Throws if the device has no pk.
     */
    private fun getPrice(jwt: String) {
        val request = SellRequest(
            id = mDevice.pk!!,
            confirmation = null
        )

        // The response can arrive after the view is destroyed, so both handlers check view first,
        // because requireView would throw there.
        requests.calcSaleDevice(restClient, jwt, request, errorHandler = { if (view != null) stopAnimate() }) {
            if (view == null) return@calcSaleDevice

            // When the request fails, only the overlay and progress bar go, and the continue
            // button gets no listener.
            if (it != null) {
                requireView().findViewById<TextView>(R.id.price_d).text =
                    convertBalanceCurrency(
                        it.sellCost
                    ).plus(" (USD)")

                // Captured now so that each later tap passes the values from this response.
                val confirmation = it.confirmation
                val cost = convertBalanceCurrency(it.sellCost)

                val continueButt = requireView().findViewById<Button>(R.id.sell_d_butt)

                continueButt.setOnClickListener {
                    openFragment(SellDFinalFragment(mCtx, mDevice, confirmation, cost))
                }

                stopAnimate()
            }
        }
    }

    private fun animateSome() {
        requireView().findViewById<View>(R.id.animselld).visibility = View.VISIBLE

        requireView().findViewById<View>(R.id.animselld).animate()
            .alpha(0.5f)
            .start()

        requireView().findViewById<ProgressBar>(R.id.prselld).visibility =
            View.VISIBLE
    }

    /**
     * The content layout gets elevation 4 only after the overlay and progress bar are gone.
     */
    private fun stopAnimate() {
        requireView().findViewById<View>(R.id.animselld).animate()
            .alpha(0.0f)
            .start()

        requireView().findViewById<View>(R.id.animselld).visibility =
            View.GONE

        requireView().findViewById<ProgressBar>(R.id.prselld).visibility =
            View.GONE

        requireView().findViewById<ConstraintLayout>(R.id.sell_d_cl)
            .elevation = 4f
    }

    /**
     * The timestamp is in seconds, so it is multiplied by 1000 for milliseconds; 1,600,000,000
     * becomes 1,600,000,000,000 ms, formatted in the device's default time zone.
     */
    private fun convertUnixToDate(timeStamp: Long): String {
        val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy")
        return simpleDateFormat.format(Date(timeStamp * 1000))
    }


    // formats the amount in UK number format with up to four fraction digits
    private fun convertBalanceCurrency(balance: Double?): String {
        // For example, 1234.5 gives "1,234.5" and 0.123456 gives "0.1235".
        return NumberFormat.getNumberInstance(Locale.UK).apply {
            this.minimumFractionDigits = 0
            this.maximumFractionDigits = 4
        }.format(balance)
    }

    /**
     * The class's simple name serves as both the tag and the back stack name, so back navigation
     * returns here; with no activity, nothing happens.
     */
    private fun openFragment(fragment: Fragment) {
        activity?.supportFragmentManager?.beginTransaction()?.replace(
            R.id.container,
            fragment,
            fragment::class.java.simpleName
        )?.addToBackStack(fragment::class.java.simpleName)
            ?.commit()
    }
}
