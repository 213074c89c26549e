/*
 * Shows an investment statistics screen: once the view exists it reads the stored access token and
 * cached BTC rate from private shared preferences, shows a loading overlay and asks Requests,
 * through a RestClient, for the stats. The callback fills the text views and the circular payback
 * gauge, or zero placeholders when the response has no subaccount, then removes the overlay. The
 * back and menu icons pop the back stack or open the activity's end-side drawer, and the dashboard
 * button is wired only after a load that has a subaccount. The number helpers format values with
 * UK grouping and a capped number of decimals.
 */
package com.ixvebex.swap.ui.Fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.HashrateCounter
import com.ixvebex.swap.R
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.Constants
import com.ixvebex.swap.ui.Mining.DashboardFragment
import java.text.NumberFormat
import java.util.Locale

class StatisticFragment() : Fragment() {
    /**
     * The context argument is not kept, and the fragment can still be recreated through the
     * no-argument constructor.
     */
    constructor(mCtx: Context) : this()
    /**
     * Resolved on first access through requireContext(), so it may only be read while the fragment
     * is attached.
     */
    val mCtx: Context by lazy { requireContext() }

    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fr_statistic, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()
        // When the key is missing, the default is returned, so the let block runs in that case
        // too.
        val jwt = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS,"")

        jwt?.let {
            init(it)
        }
    }

    /**
     * The overlay must be shown before getStat, because the request callback hides it again; every
     * step uses requireView(), so this runs only after onViewCreated has a view.
     */
    private fun init(jwt: String){
        animateSome()
        getRate()
        getStat(jwt)
        backButt()
        openDrawer()
    }

    private fun openDrawer() {
        val drawerLayout: DrawerLayout? = activity?.findViewById(R.id.drawer_layout)
        val openDrawer = requireView().findViewById<ImageView>(R.id.ic_burger_menu_statistic)

        openDrawer.setOnClickListener {
            drawerLayout?.openDrawer(Gravity.END)
        }
    }

    /**
     * Called only in the branch with a subaccount, so the button does nothing until such a load
     * has finished.
     */
    private fun sButton(){
        requireView().findViewById<Button>(R.id.s_butt).setOnClickListener {
            openFragment(DashboardFragment(mCtx))
        }
    }

    private fun backButt(){
        requireView().findViewById<ImageView>(R.id.back_butt_stat).setOnClickListener {
            fragmentManager?.popBackStack()
        }
    }

    private fun getRate(){
        val btcRate = sharedPreferences.getString(Constants.BTC_RATE,"")
            // The cached rate is placed between the resource prefix and a closing "$)", so a
            // stored "30000" ends the text with "30000$)"; when no rate is stored, only the prefix
            // and "$)" remain.
            val rate = getString(R.string.rate_scope_dots) + btcRate+"$)"
        requireView().findViewById<TextView>(R.id.r_desc).apply {
            text = rate
        }
    }

    private fun getStat(jwt: String){
        // The request is asynchronous, so both handlers check view first: requireView() would
        // throw if the view was destroyed while waiting.
        requests.getInvestStat(restClient, jwt, errorHandler = { if (view != null) stopAnimate() }){response->
                if (view == null) return@getInvestStat
                if (response != null){
                        // A missing subaccount selects the placeholder branch, which shows zeros
                        // and does not wire the dashboard button.
                        if (response.subaccount != null){
                            requireView().findViewById<TextView>(R.id.q_desc).text = response.devices.toString()
                            requireView().findViewById<TextView>(R.id.p_desc).apply {
                                text = convertBalanceCurrency(response.totalPrice)+" USD"
                            }

                            requireView().findViewById<TextView>(R.id.h_desc).apply {
                                text = HashrateCounter.convertHashrateToString(response.hash24!!)
                            }

                            requireView().findViewById<TextView>(R.id.i_desc).apply {
                                text = convertBalanceBTC(response.earned.btc)+" BTC"
                            }
                            requireView().findViewById<TextView>(R.id.i_usd_desc).apply {
                                text = convertBalanceCurrency(response.earned.usd)+" $"
                            }

                            requireView().findViewById<TextView>(R.id.progress_text).apply {
                                // Payback is shown as returned, so 42.5 becomes "42.5%"; the gauge
                                // below reads the same value on a 0–100 scale.
                                text = response.payback.toString()+"%"
                            }

                            view?.findViewById<CircularProgressBar>(R.id.progress_stat)?.apply {
                                // Animates the arc from its current value to the payback over 1000
                                // ms.
                                setProgressWithAnimation(response.payback!!.toFloat(), 1000) // =1s
                                progressMax = 100f
                                progressBarColorStart = resources.getColor(R.color.startGradient)
                                progressBarColorEnd = resources.getColor(R.color.endGradient)
                                backgroundProgressBarColorDirection = CircularProgressBar.GradientDirection.TOP_TO_BOTTOM
                                startAngle = 180f
                                progressDirection = CircularProgressBar.ProgressDirection.TO_RIGHT
                            }
                            // Wires the dashboard button before the overlay is hidden, so it can
                            // be used as soon as it is revealed.
                            sButton()
                            stopAnimate()
                        }else{
                            requireView().findViewById<TextView>(R.id.q_desc).text = "No devices"
                            requireView().findViewById<TextView>(R.id.p_desc).apply {
                                text = "0 USD"
                            }

                            requireView().findViewById<TextView>(R.id.h_desc).apply {
                                text = "0 TH/s"
                            }

                            requireView().findViewById<TextView>(R.id.i_desc).apply {
                                text = mCtx.getString(R.string._0_000_btc)
                            }
                            requireView().findViewById<TextView>(R.id.i_usd_desc).apply {
                                text = mCtx.getString(R.string._0_000_usd)
                            }

                            requireView().findViewById<TextView>(R.id.progress_text).apply {
                                text = "0.00%"
                            }

                            view?.findViewById<CircularProgressBar>(R.id.progress_stat)?.apply {
                                // The placeholder gauge gets the same styling as the filled one
                                // but animates to zero.
                                setProgressWithAnimation(0F, 1000) // =1s
                                progressMax = 100f
                                progressBarColorStart = resources.getColor(R.color.startGradient)
                                progressBarColorEnd = resources.getColor(R.color.endGradient)
                                backgroundProgressBarColorDirection = CircularProgressBar.GradientDirection.TOP_TO_BOTTOM
                                startAngle = 180f
                                progressDirection = CircularProgressBar.ProgressDirection.TO_RIGHT
                            }
                            stopAnimate()
                        }
                }

        }
    }

    /**
     * Replaces the container and uses the class's simple name as both tag and back-stack entry, so
     * the back button returns to this screen.
     */
    private fun openFragment(fragment: Fragment) {
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.container, fragment, fragment.javaClass.simpleName)
            ?.addToBackStack(fragment.javaClass.simpleName)
            ?.commit()
    }

    /**
     * Dims the overlay to half opacity and shows the spinner while the stats load.
     */
    private fun animateSome() {

        requireView().findViewById<View>(R.id.animateStat).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.animateStat).animate().alpha(0.5f).start()
        requireView().findViewById<ProgressBar>(R.id.progressStat).visibility = View.VISIBLE

    }

    /**
     * Hides the overlay and spinner and raises both cards to an elevation of 4 so they stand out
     * once the data is shown.
     */
    private fun stopAnimate(){
        requireView().findViewById<View>(R.id.animateStat).animate().alpha(0f).start()
        requireView().findViewById<View>(R.id.animateStat).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressStat).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.stat_cl).elevation = 4f
           requireView().findViewById<ConstraintLayout>(R.id.stat_e_cl).elevation = 4f
    }

    /**
     * UK format uses comma grouping and a dot decimal with up to four decimals and no forced
     * zeros, so 1234.56789 gives "1,234.5679" and 12.0 gives "12".
     */
    private fun convertBalanceCurrency(bal: Double?):String{
        val format = NumberFormat.getNumberInstance(Locale.UK)
        format.minimumFractionDigits = 0
        format.maximumFractionDigits = 4
        return format.format(bal)
    }

    /**
     * Divides by 10^12 and keeps at most two decimals, so 1.5e12 gives "1.5" and 2.5e13 gives
     * "25".
     */
    private fun convertHashrate(hash: Float):String{
        val format = NumberFormat.getNumberInstance(Locale.UK)
        format.minimumFractionDigits = 0
        format.maximumFractionDigits = 2
        return format.format( hash/1000000000000 )
    }

    /**
     * Keeps up to eight decimals, so 0.000123456789 gives "0.00012346" and 1.0 gives "1".
     */
    private fun convertBalanceBTC(bal: Double?):String{
        val format = NumberFormat.getNumberInstance(Locale.UK)
        format.minimumFractionDigits = 0
        format.maximumFractionDigits = 8
        return format.format(bal)
    }

}
