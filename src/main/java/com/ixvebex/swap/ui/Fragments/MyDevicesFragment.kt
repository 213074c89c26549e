/*
 * Lists the devices the user owns. onViewCreated reads the stored access token and passes it to
 * init, which shows a loading overlay, fetches the device list with it, and wires a buy button, a
 * back arrow and a drawer icon. When the response carries an owned list, it fills the adapter, and
 * tapping a row opens a sell screen for that device. The overlay is taken down from both the
 * success and error callbacks. Navigation swaps fragments into the activity's container and pushes
 * them on the back stack.
 */
package com.ixvebex.swap.ui.Fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixvebex.swap.Adapters.MyDeviceAdapter
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.R
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.Constants

class MyDevicesFragment() : Fragment() {
    constructor(mCtx: Context) : this()
    val mCtx: Context by lazy { requireContext() }
    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fr_mydevices, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Preferences, client and request helper are created anew each time the view is created;
        // the lateinit fields must be set here before init uses them.
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()
        // With a non-null default, a missing key yields that default, so the null check passes and
        // init runs with it as the token.
        val jwt = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        if (jwt != null) {
            init(jwt)
        }
    }

    private fun init(jwt: String) {
        animateSome()
        devicesRvInit(jwt)
        requireView().findViewById<Button>(R.id.buy_d_butt).setOnClickListener {
            openFragment(OfferFragment(mCtx))
         }
        backButt()
        openDrawer()
    }

    private fun openDrawer() {
        val drawer = this.activity?.findViewById<DrawerLayout>(R.id.drawer_layout)
        requireView().findViewById<ImageView>(R.id.ic_burger_menu_my_devices)
            .setOnClickListener {
                drawer?.openDrawer(GravityCompat.END)
            }
    }

    private fun backButt() {
        requireView().findViewById<ImageView>(R.id.back_butt_md).setOnClickListener {
            this.fragmentManager?.popBackStack()
        }
    }

    private fun devicesRvInit(jwt: String) {

        // The adapter is attached empty and stays so until the request succeeds with an owned
        // list.
        val adapter = MyDeviceAdapter(mCtx)

        requireView().findViewById<RecyclerView>(R.id.my_devices_rv).layoutManager = LinearLayoutManager(mCtx)
        requireView().findViewById<RecyclerView>(R.id.my_devices_rv).adapter = adapter

        // The overlay is hidden whether or not a response or an owned list arrives, and when the
        // request fails. A null owned leaves the adapter as it was, and rows get no click action.
        requests.getMyDevices(restClient, jwt, errorHandler = { if (view != null) stopAnimate() }) { response ->
            if (view == null) return@getMyDevices
            // This point is reached only while the view still exists, because the line above
            // returns early otherwise and requireView() would throw.
            response?.let {
                it.owned?.let { owned ->
                    adapter.setDevices(owned)
                    // The click handler is set together with the data, so rows can only be tapped
                    // through to SellDeviceFragment once a list has arrived.
                    adapter.onItemClick = { device ->
                        openFragment(SellDeviceFragment(mCtx, device))
                    }
                }
            }
            stopAnimate()
        }
    }

     /**
      * Same navigation as the other screens: replace the container, tag and back-stack name set to
      * the simple class name, no-op without an activity.
      */
     fun openFragment(fragment: Fragment) {
        this.activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.container, fragment, fragment.javaClass.simpleName)
            ?.addToBackStack(fragment.javaClass.simpleName)
            ?.commit()
    }

    /**
     * Shows the overlay and fades it toward half opacity so the list behind stays dimly visible
     * while the progress bar spins.
     */
    private fun animateSome() {
        requireView().findViewById<View>(R.id.animateMD).isVisible = true
        requireView().findViewById<View>(R.id.animateMD).animate().alpha(0.5f).start()
        requireView().findViewById<ProgressBar>(R.id.progressMD).isVisible = true
    }

     /**
      * Reverses animateSome; it calls requireView(), so the callbacks check view for null before
      * calling it.
      */
     fun stopAnimate() {
        requireView().findViewById<View>(R.id.animateMD).animate().alpha(0f).start()
        requireView().findViewById<View>(R.id.animateMD).isVisible = false
        requireView().findViewById<ProgressBar>(R.id.progressMD).isVisible = false
    }
}
