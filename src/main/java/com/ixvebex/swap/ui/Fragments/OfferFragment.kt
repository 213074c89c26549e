/*
 * Shows the devices a user can be offered, lets them choose a quantity for each and opens a
 * purchase screen for the chosen set. Once the view exists, the stored access token is read from
 * shared preferences and init starts the flow. It shows a loading overlay, fetches the offer and
 * fills two lists from the same device array. Quantity edits in the second list are written into
 * counter by position. Each edit recomputes the USD, BTC and hashrate totals. The buy button
 * rebuilds a request from the non-zero quantities before moving on.
 */
package com.ixvebex.swap.ui.Fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixvebex.swap.Adapters.BuyDeviceAdapter
import com.ixvebex.swap.Adapters.OfferAdapter
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.Device
import com.ixvebex.swap.OnTextChanged
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.BuyDeviceRequest
import com.ixvebex.swap.RequestsData.DeviceToBuy
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.hideKeyboard
import com.ixvebex.swap.ui.Constants

import java.text.NumberFormat
import java.util.Locale

/**
 * The secondary constructor takes a context but ignores it and delegates to the no-argument one,
 * so the fragment always gets its context from mCtx.
 */
class OfferFragment() : Fragment() {
    constructor(mCtx: Context) : this()
    /**
     * Resolved on first use through requireContext, so it only works once the fragment is
     * attached; onViewCreated is the earliest place it is read here.
     */
    val mCtx: Context by lazy { requireContext() }

    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fr_devices, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences = this.mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)

        restClient = RestClient()
        requests = Requests()

        // getString returns the given default when the key is missing, so init runs whether or not
        // a token was saved.
        sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")?.let { init(it) }
    }

    /**
     * The overlay is shown before the request starts, so stopAnimate in either callback always has
     * something to hide.
     */
    private fun init(jwt: String) {

        animateSome()
        offerRvInit(jwt)
        backButt()
        openDrawer()
    }

    private fun openDrawer() {
        val drawerLayout : DrawerLayout? = activity?.findViewById(R.id.drawer_layout)
        requireView().findViewById<ImageView>(R.id.ic_burger_menu_offer_devices).setOnClickListener {
            // The drawer is looked up on the host activity; if that activity has no drawer_layout,
            // the tap does nothing.
            drawerLayout?.openDrawer(GravityCompat.END)
        }
    }

// :::::::::::::::::::::::::::::: BACK BUTTON ::::::::::::::::::::::::::::::::::::::::::::::::::::

    private fun backButt() {
        requireView().findViewById<ImageView>(R.id.back_butt_offer).setOnClickListener {
            this.hideKeyboard()
            fragmentManager?.popBackStack()
        }
    }

// ::::::::::::::::::::::::::::::::: RV INIT ::::::::::::: LIST OF DEVICES TO OFFER ::::::::::::::::

    // Quantity chosen for each offered device, indexed by list position; sized when the list arrives
    var counter: IntArray = IntArray(0)
    private fun offerRvInit(jwt: String) {
        val adapter = OfferAdapter(mCtx)

        requireView().findViewById<RecyclerView>(R.id.devices_rv).layoutManager = LinearLayoutManager(mCtx)
        requireView().findViewById<RecyclerView>(R.id.devices_rv).adapter = adapter

        // Both callbacks check view first, because the response can arrive after the view is
        // destroyed, and requireView would then throw.
        requests.getOffer(restClient, jwt, errorHandler = { if (view != null) stopAnimate() }){ response ->
            if (view == null) return@getOffer
            if (response != null){

                val dev = response.devices

                // The same device list feeds both the display adapter and the quantity adapter, so
                // a position in counter matches an index in buyList.
                adapter.setDevices(dev)
                requireView().findViewById<TextView>(R.id.hosting_desc).text = "${response.kwhUsd} USD/kWh"

// ::::::::::::::::::::::: RV TO OFFER ... RV INIT ::::::::::::: LIST OF DEVICES TO OFFER :::::::::::

                val buyList = response.devices
                // Every quantity starts at zero, which means no device is chosen until the user
                // types a value.
                counter = IntArray(buyList.size)
                val adapterDev = BuyDeviceAdapter(mCtx, object : OnTextChanged {
                    override fun txtChanged(position: Int, chars: String) {

                        // Each edit stores that row's quantity, then recomputes all totals, so the
                        // labels track the latest input.
                        counter.set(position, Integer.parseInt(chars))

                        updateTotalValue(buyList)
                    }
                })
                requireView().findViewById<RecyclerView>(R.id.devices_buy_rv).layoutManager = LinearLayoutManager(mCtx)
                requireView().findViewById<RecyclerView>(R.id.devices_buy_rv).adapter = adapterDev
                adapterDev.setDevices(dev)




                requireView().findViewById<Button>(R.id.buy_button).setOnClickListener {

                    val sum = getSum(buyList)

                    // Called again here so the request reflects the current counter even if no
                    // edit happened since the list loaded.
                    val request = updateTotalValue(buyList)

                    // An empty positions list means every quantity is zero.
                    if (request.positions.isEmpty()) errorDialog(getString(R.string.empty_devices))
                    else{
                        openFragment(BuyDeviceFragment(mCtx, request, sum))
                    }
                }

                // The loading overlay is removed here, after a non-null response, or when the
                // request fails.
                stopAnimate()
            }
        }
    }

    /**
     * Multiplies each device's cost by its chosen quantity; for counter [2, 0] and costs [100, 50]
     * the sum is 200.0.
     */
    internal fun getSum(devices: ArrayList<Device>): Double{
        var sum = 0.0
        for (i in 0 until devices.size) {
            sum += counter[i] * devices[i].cost
        }
        return sum
    }

    /**
     * Walks all devices and accumulates invested USD and hashrate, refreshing three labels on each
     * pass. Each device with a non-zero quantity is added to the returned request as its pk and
     * count.
     */
    internal fun updateTotalValue(devices: ArrayList<Device>) : BuyDeviceRequest{
        var sumInvest: Double = 0.0
        var sumHashrate: Double = 0.0

        val request = BuyDeviceRequest(ArrayList())

        // The stored rate is the divisor that turns the USD total into BTC for the label below.
        val rate = sharedPreferences.getString(Constants.BTC_RATE, "")!!.toDouble()

        for (i in 0 until devices.size) {
            sumInvest += counter[i] * devices[i].cost

            val dataStr = devices[i].hashrateStr.replaceAfter(" ", "")
            sumHashrate += counter[i] * dataStr.toDouble()

            requireView().findViewById<TextView>(R.id.amount_usd).text = "$sumInvest (USD)"
            requireView().findViewById<TextView>(R.id.inv_amount_btc).text = "${convertBalanceBTC(sumInvest/rate)} (BTC)"
            requireView().findViewById<TextView>(R.id.hashrate_desc).text = "$sumHashrate TH/s"
            if (counter[i] != 0){
                val device = DeviceToBuy(devices[i].pk, counter[i])
                request.positions.add(device)
            }
        }
        return request
    }

    private fun convertBalanceBTC(balance: Double?): String {
        // The UK locale gives a dot as the decimal mark, and at least eight fraction digits are
        // shown, so 0.005 prints as "0.00500000".
        val ukNf: NumberFormat = NumberFormat.getNumberInstance(Locale.UK)
        ukNf.setMinimumFractionDigits(8)
        return ukNf.format(balance)
    }

//   :::::::::::::::::::::::::::::::: ANIMATE ::::::::::::::::::::::::::::::::::::::::::::::::::::::


    private fun animateSome(){

        requireView().findViewById<View>(R.id.animateOffer).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.animateOffer).animate().alpha(0.5F).start()
        requireView().findViewById<ProgressBar>(R.id.progressOffer).visibility = View.VISIBLE
    }

    /**
     * The fade to zero is started, but visibility is set to GONE at once, so the overlay
     * disappears without a visible fade.
     */
    internal fun stopAnimate(){
        requireView().findViewById<View>(R.id.animateOffer).animate().alpha(0.0F).start()
        requireView().findViewById<View>(R.id.animateOffer).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressOffer).visibility = View.GONE
    }

// ::::::::::::::::::::::::::::::: OPEN FRAGMENT ::::::::::::::::::::::::::::::::::::::::::::::::::::

    internal fun openFragment(fragment: Fragment) {
        // The tag and back-stack name are both the class simple name, so pressing back returns to
        // this fragment.
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.replace(R.id.container, fragment, fragment.javaClass.simpleName)
            ?.addToBackStack(fragment.javaClass.simpleName)
            ?.commit()
    }

//    :::::::::::::::::::::::::::::::: ALERT :::::::::::::::::::::::::::::::::::::::::::::::::::::::::

    internal fun errorDialog(errorText: String) {
        // Initialize a new instance of alert dialog builder object
        val builder = AlertDialog.Builder(mCtx)

        // Set a title for alert dialog
        builder.setTitle(getString(R.string._error_title))

        // Set a message for alert dialog
        builder.setMessage(errorText)

        // On click listener for dialog buttons

        val dialogClickListener = DialogInterface.OnClickListener { dialog, _ ->
            dialog.cancel()
        }
        // Set the alert dialog negative button
        builder.setNegativeButton("Ok",dialogClickListener )


        // Create the AlertDialog using builder object and display it
        builder.create().show()
    }
}
