/*
 * Shows a BTC mining dashboard. Once the view exists, the fragment reads a stored access token and
 * starts independent requests through Requests and RestClient: pool stats, pool addresses, a
 * profit calculator, subaccount stats and a hashrate chart. Each request fills its own views when
 * its callback arrives, and most callbacks first check that the fragment still has a view. A
 * loading overlay is shown before the pool requests and hidden when the pool list arrives or
 * fails. The toolbar popup switches subaccount, which re-requests stats, income and chart, and
 * rebinds the 6h/12h/24h buttons to the chosen name.
 */
package com.ixvebex.swap.ui.Mining

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

import com.ixvebex.swap.Adapters.MiningPoolAdapter
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.HashrateCounter
import com.ixvebex.swap.MiningPool
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.CalcMiningRequest
import com.ixvebex.swap.RequestsData.FullChartRequest
import com.ixvebex.swap.RequestsData.PoolRequest
import com.ixvebex.swap.RequestsData.SubaccountRequest
import com.ixvebex.swap.RequestsData.TotalRequest
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.Constants

import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Preferences, resources and popups all use mCtx, the context the fragment is attached to.
 */
class DashboardFragment() : Fragment() {
    constructor(mCtx: Context) : this()
    /**
     * Resolved on first read, so the first use must come after the fragment is attached; before
     * that requireContext throws IllegalStateException.
     */
    val mCtx: Context by lazy { requireContext() }
    /**
     * Set in onViewCreated before anything reads it; an earlier read throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sharedPreferences: SharedPreferences
    /**
     * The helpers below share this one client instance, created fresh each time the view is
     * created.
     */
    lateinit var restClient: RestClient
    lateinit var requests: Requests
    /**
     * Inflated with attachToRoot false because the fragment manager adds the returned view to the
     * container itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fr_dashboard,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The token, the preferences and every lookup in init need the view, so setup happens here
        // rather than in onCreate.
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()
        // A missing key yields the default value rather than null, so init runs unless a null was
        // stored.
        val jwt = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS,"")
        if (jwt!= null) {
            init(jwt,view)
        }
    }

    /**
     * Every helper calls requireView, so init may only run while the view exists. getPoolStat runs
     * before getPools so that the overlay is made visible before the request whose callback hides
     * it via stopAnimate.
     */
    private fun init(jwt : String,view: View){
        backButt()
        getPoolStat(jwt)
        getPools(jwt)
        calcMining(jwt)
        setEverything(jwt,view)
        openDrawer()
    }

    /**
     * The drawer is looked up in the host activity once, at setup; if the activity has no
     * drawer_layout, the burger tap does nothing. The drawer opens from the END edge.
     */
    private fun openDrawer(){
        val drawer = this.activity?.findViewById<DrawerLayout>(R.id.drawer_layout)
        requireView().findViewById<ImageView>(R.id.ic_burger_menu_dashboard).setOnClickListener {
           if (drawer != null){
               drawer.openDrawer(GravityCompat.END)
           }
        }
    }

    /**
     * The local hashrate variable is captured by both the unit popup listener and the text
     * watcher, so the last unit picked (TH/s until a pick) applies to every later keystroke.
     */
    private fun calcMining(jwt : String) {
        var hashrate = "TH/s"

        val popupMenu = PopupMenu(mCtx, requireView().findViewById<TextView>(R.id.hashrate_chooser))
        val arrayHashrates = arrayListOf("GH/s", "TH/s", "PH/s")
        for (h in arrayHashrates.indices){
            // Each item's group, id and order are all its index, so itemId indexes arrayHashrates
            // directly; picking "PH/s" gives itemId 2.
            popupMenu.menu.add(h,h,h,arrayHashrates[h])
        }
        popupMenu.setOnMenuItemClickListener { item: MenuItem ->
            hashrate = arrayHashrates[item.itemId]
            requireView().findViewById<TextView>(R.id.hashrate_chooser).text = arrayHashrates[item.itemId]
            Log.i("hash: ",hashrate)

            // Changing the unit recalculates only if an amount is already typed; with an empty
            // field the shown profits stay as they are.
            if (requireView().findViewById<EditText>(R.id.profit_input).text.isNotEmpty()){
                // The typed text and the chosen unit go to HashrateCounter.hashToReal, and its
                // result is sent as the BTC hashrate to calculate for.
                val hashRealValue = HashrateCounter.hashToReal(requireView().findViewById<EditText>(R.id.profit_input).text.toString(),hashrate)
                val coin = "BTC"
                val calcMiningRequest = CalcMiningRequest(coin,hashRealValue)

                requests.calcMining(restClient,jwt,calcMiningRequest){
                    // The response may arrive after the view is destroyed, hence the view check; a
                    // null result or detail leaves the old profit text in place.
                    if (view != null && it!= null && it.resultDetail != null){
                        requireView().findViewById<TextView>(R.id.btc_profit).text = "${convertBalanceBTC(it.resultDetail.amount)} (BTC)"
                        requireView().findViewById<TextView>(R.id.usd_profit).text = "${convertBalanceCurrency(it.resultDetail.inUSD)} (USD)"
                    }
                }

            }

            return@setOnMenuItemClickListener true // True to consume the click
        }
        requireView().findViewById<TextView>(R.id.hashrate_chooser).setOnClickListener {
            popupMenu.show()
        }
        requireView().findViewById<ImageView>(R.id.arrow_hash).setOnClickListener {
            popupMenu.show()
        }
        requireView().findViewById<EditText>(R.id.profit_input).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Every text change sends its own calcMining request, and whichever response is
            // handled last sets the shown values. Clearing the field resets both lines to the zero
            // strings without any request.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null || s.isEmpty()){
                    requireView().findViewById<TextView>(R.id.btc_profit).text = mCtx.getString(R.string._0_000_btc)
                    requireView().findViewById<TextView>(R.id.usd_profit).text = mCtx.getString(R.string._0_000_usd)
                } else{
                    val hashRealValue = HashrateCounter.hashToReal(s.toString(),hashrate)
                    val coin = "BTC"
                    val calcMiningRequest = CalcMiningRequest(coin,hashRealValue)

                    requests.calcMining(restClient,jwt,calcMiningRequest){
                        if (view != null && it!= null && it.resultDetail != null){
                            requireView().findViewById<TextView>(R.id.btc_profit).text = "${convertBalanceBTC(it.resultDetail.amount)} (BTC)"
                            requireView().findViewById<TextView>(R.id.usd_profit).text = "${convertBalanceCurrency(it.resultDetail.inUSD)} (USD)"
                        }
                    }
                }
            }

        })

    }

    /**
     * The adapter is attached before the request, so the list is empty until the response arrives.
     */
    private fun getPools(jwt: String) {
        val miningPoolAdapter = MiningPoolAdapter(mCtx)
        val layoutManager = LinearLayoutManager(mCtx)
        requireView().findViewById<RecyclerView>(R.id.address_rv).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.address_rv).adapter = miningPoolAdapter
        // On error only the overlay is hidden; the list stays empty.
        requests.getMiningPools(restClient,jwt, errorHandler = { if (view != null) stopAnimate() }){
            if (view == null) return@getMiningPools
            if (it!=null){
                val pools = arrayListOf<MiningPool>()

                // Flattens host/port pairs into one entry per port. A host "h" with ports [3333,
                // 443] gives "h:3333" and "h:443", so a host with no ports adds nothing.
                for (i in it.indices){
                    val address = it[i].host + ":"
                    for (e in it[i].ports.indices){
                        val poolAddress = address + it[i].ports[e]
                        val pool = MiningPool(poolAddress)
                        pools.add(pool)
                    }
                }
                miningPoolAdapter.setPools(pools)
                stopAnimate()
            }
        }


    }

    /**
     * Starts the loading overlay, then fills the pool hashrate and worker count; a null result
     * leaves both labels unchanged.
     */
    private fun getPoolStat(jwt: String) {
        animateSome()
        val coin = "BTC"
        val poolRequest = PoolRequest(coin)

        requests.getPoolStats(restClient,jwt,poolRequest){
            if (view == null) return@getPoolStats
            if (it!=null){
                requireView().findViewById<TextView>(R.id.hashrate_pool_desc).text = HashrateCounter.convertHashrateToString(it.hashrate)
                requireView().findViewById<TextView>(R.id.workers_desc).text = it.workers.toString()
            }
        }
        
        
    }

    /**
     * Builds the subaccount section. A non-empty list shows the stats and chart cards and makes
     * its first entry the default account. An empty list hides them and shows a button that opens
     * CreateSubFragment.
     */
    @SuppressLint("SetTextI18n")
    private fun setEverything(jwt : String, view : View) {

        // Anchored to the toolbar title. Its items are added only after the subaccount list
        // arrives, and show both the title and the arrow.
        val popupMenu = PopupMenu(mCtx, requireView().findViewById<TextView>(R.id.toolbar_title))

        // One request object is reused for the initial lookup and for every later popup selection.
        val subaccountRequest = SubaccountRequest("BTC",0,15,true)

        requests.getSubListSimple(restClient,jwt) {
            // this.view is the fragment's view, which is null after destruction; the plain view
            // parameter would still be non-null there.
            if (this.view == null) return@getSubListSimple
            if (!it!!.data.isNullOrEmpty()){
                requireView().findViewById<ConstraintLayout>(R.id.acc_stats_cl).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.acc_stats_title).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.chart_dash_cl).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.hash_chart_title).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.create_subb_dash).visibility = View.GONE
                val titles = it.data
                if (it.data.isNullOrEmpty()){
                    requireView().findViewById<ConstraintLayout>(R.id.acc_stats_cl).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.chart_dash_cl).visibility = View.GONE
                } else{
                    requireView().findViewById<ConstraintLayout>(R.id.acc_stats_cl).visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.chart_dash_cl).visibility = View.VISIBLE


                    // Items use the list index as group, id and order, in list order.
                    for (i in titles!!.indices){
                        popupMenu.menu.add(i,i,i,titles[i].title)
                        Log.i("titles: ",titles[i].title)
                    }
                    // The first subaccount is the default: its title becomes the toolbar text and
                    // its id drives the income request.
                    val account = titles[0].title!!
                    requireView().findViewById<TextView>(R.id.toolbar_title).text = account
                    val subaccountID = titles[0].id!!

                    val totalRequest = TotalRequest("BTC",subaccountID,"24h","1h","payouts")

                    // Total income is formatted with up to 8 decimals through convertBalanceBTC.
                    requests.getTotalIncome(restClient,jwt,totalRequest){total->
                        if (this.view == null) return@getTotalIncome
                        if (total != null){
                            requireView().findViewById<TextView>(R.id.total_income).text = convertBalanceBTC(total.data!!.totalRevenue.toFloat())
                        }

                    }


                    // The full list is searched by subaccount name equal to the default title;
                    // with no match, the hashrate, worker and balance fields keep their layout
                    // text.
                    requests.getFullSubList(restClient,jwt,subaccountRequest){subAc->
                        if (this.view == null) return@getFullSubList
                        if (subAc?.data != null){
                            for (s in subAc.data.indices){
                                if (subAc.data[s].subaccount == account){
                                    requireView().findViewById<TextView>(R.id.hash_now).text = subAc.data[s].currentHashrate
                                    requireView().findViewById<TextView>(R.id.hash24).text = "24h: ${HashrateCounter.convertHashrateToString(subAc.data[s].hashrate24h.toFloat())}"
                                    requireView().findViewById<TextView>(R.id.workers_summ).text = "${subAc.data[s].workersSummary}${getString(R.string._workers)}"
                                    requireView().findViewById<TextView>(R.id.workers_howmuch).text = "${subAc.data[s].workersActive}${getString(R.string._active)}${subAc.data[s].workersInactive}${getString(R.string._inactive)}"
                                    // Strips the unit text from the balance string, so "0.5 BTC"
                                    // is shown as "0.5 " with the space kept.
                                    val balance = subAc.data[s].balance.replace("BTC","")
                                    requireView().findViewById<TextView>(R.id.balance_now).text = balance
                                }
                            }

                        }
                    }

                    // The chart starts with the 24h range for the default account.
                    val fullChartRequest = FullChartRequest("BTC","24h","1h", arrayListOf(account))

                    getChart(jwt,fullChartRequest,account,view)
                    // Each range button colours itself golden and the other two black, then
                    // requests that range with the same "1h" argument. These listeners capture the
                    // default account until a popup selection replaces them.
                    requireView().findViewById<TextView>(R.id.six_h_butt).setOnClickListener {
                        requireView().findViewById<TextView>(R.id.six_h_butt).setTextColor(mCtx.resources.getColor(R.color.golden))
                        requireView().findViewById<TextView>(R.id.twelve_h_butt).setTextColor(mCtx.resources.getColor(R.color.blackText))
                        requireView().findViewById<TextView>(R.id.day_h_butt).setTextColor(mCtx.resources.getColor(R.color.blackText))
                        val fullChartRequestDash = FullChartRequest("BTC","6h","1h", arrayListOf(account))
                        getChart(jwt,fullChartRequestDash,account,view)
                    }

                    requireView().findViewById<TextView>(R.id.twelve_h_butt).setOnClickListener {
                        requireView().findViewById<TextView>(R.id.six_h_butt).setTextColor(mCtx.resources.getColor(R.color.blackText))
                        requireView().findViewById<TextView>(R.id.twelve_h_butt).setTextColor(mCtx.resources.getColor(R.color.golden))
                        requireView().findViewById<TextView>(R.id.day_h_butt).setTextColor(mCtx.resources.getColor(R.color.blackText))
                        val fullChartRequestDash = FullChartRequest("BTC","12h","1h", arrayListOf(account))
                        getChart(jwt,fullChartRequestDash,account,view)
                    }

                    requireView().findViewById<TextView>(R.id.day_h_butt).setOnClickListener {
                        requireView().findViewById<TextView>(R.id.six_h_butt).setTextColor(mCtx.resources.getColor(R.color.blackText))
                        requireView().findViewById<TextView>(R.id.twelve_h_butt).setTextColor(mCtx.resources.getColor(R.color.blackText))
                        requireView().findViewById<TextView>(R.id.day_h_butt).setTextColor(mCtx.resources.getColor(R.color.golden))
                        val fullChartRequestDash = FullChartRequest("BTC","24h","1h", arrayListOf(account))
                        getChart(jwt,fullChartRequestDash,account,view)
                    }


                    // The item's title text (via toString) becomes the selected account. Stats,
                    // income and the 24h chart are re-requested for it.
                    popupMenu.setOnMenuItemClickListener { menuItem: MenuItem ->
                        requireView().findViewById<TextView>(R.id.toolbar_title).text = menuItem.toString()
                        val account = menuItem.toString()
                        requests.getFullSubList(restClient,jwt,subaccountRequest){subAc->
                            if (this.view == null) return@getFullSubList
                            if (subAc?.data != null){
                                for (s in subAc.data.indices){
                                    if (subAc.data[s].subaccount == account){
                                        requireView().findViewById<TextView>(R.id.hash_now).text = subAc.data[s].currentHashrate
                                        requireView().findViewById<TextView>(R.id.hash24).text = HashrateCounter.convertHashrateToString(subAc.data[s].hashrate24h.toFloat())
                                        requireView().findViewById<TextView>(R.id.workers_summ).text = "${subAc.data[s].workersSummary}${getString(R.string._workers)}"
                                        requireView().findViewById<TextView>(R.id.workers_howmuch).text = "${subAc.data[s].workersActive}${getString(R.string._active)}${subAc.data[s].workersInactive}${getString(R.string._inactive)}"
                                        val balance = subAc.data[s].balance.replace("BTC","")
                                        requireView().findViewById<TextView>(R.id.balance_now).text = balance


                                        // The income request for a selected account uses the id
                                        // from the full list entry matched by name, not the id
                                        // from the simple list.
                                        val subaccountID = subAc.data[s].id
                                        val totalRequest = TotalRequest("BTC",subaccountID,"24h","1h","payouts")

                                        requests.getTotalIncome(restClient,jwt,totalRequest){total->
                                            if (this.view == null) return@getTotalIncome
                                            if (total != null){
                                                requireView().findViewById<TextView>(R.id.total_income).text = convertBalanceBTC(total.data!!.totalRevenue.toFloat())
                                            }

                                        }

                                    }
                                }

                            }
                        }

                        val fullChartRequestDash = FullChartRequest("BTC","24h","1h", arrayListOf(account))
                        getChart(jwt,fullChartRequestDash,account,view)


                        // setOnClickListener replaces the earlier listener, so after a selection
                        // each range button charts the newly chosen account rather than the
                        // default.
                        requireView().findViewById<TextView>(R.id.six_h_butt).setOnClickListener {
                            requireView().findViewById<TextView>(R.id.six_h_butt).setTextColor(mCtx.resources.getColor(R.color.golden))
                            requireView().findViewById<TextView>(R.id.twelve_h_butt).setTextColor(mCtx.resources.getColor(R.color.blackText))
                            requireView().findViewById<TextView>(R.id.day_h_butt).setTextColor(mCtx.resources.getColor(R.color.blackText))
                            val fullChartRequestDash = FullChartRequest("BTC","6h","1h", arrayListOf(account))
                            getChart(jwt,fullChartRequestDash,account,view)
                        }

                        requireView().findViewById<TextView>(R.id.twelve_h_butt).setOnClickListener {
                            requireView().findViewById<TextView>(R.id.six_h_butt).setTextColor(mCtx.resources.getColor(R.color.blackText))
                            requireView().findViewById<TextView>(R.id.twelve_h_butt).setTextColor(mCtx.resources.getColor(R.color.golden))
                            requireView().findViewById<TextView>(R.id.day_h_butt).setTextColor(mCtx.resources.getColor(R.color.blackText))
                            val fullChartRequestDash = FullChartRequest("BTC","12h","1h", arrayListOf(account))
                            getChart(jwt,fullChartRequestDash,account,view)
                        }

                        requireView().findViewById<TextView>(R.id.day_h_butt).setOnClickListener {
                            requireView().findViewById<TextView>(R.id.six_h_butt).setTextColor(mCtx.resources.getColor(R.color.blackText))
                            requireView().findViewById<TextView>(R.id.twelve_h_butt).setTextColor(mCtx.resources.getColor(R.color.blackText))
                            requireView().findViewById<TextView>(R.id.day_h_butt).setTextColor(mCtx.resources.getColor(R.color.golden))
                            val fullChartRequestDash = FullChartRequest("BTC","24h","1h", arrayListOf(account))
                            getChart(jwt,fullChartRequestDash,account,view)
                        }

                        return@setOnMenuItemClickListener true // True to consume the click
                    }

                    // Both the title and the arrow open the same popup; until the subaccount list
                    // arrives, neither has a click listener.
                    requireView().findViewById<TextView>(R.id.toolbar_title).setOnClickListener {
                        popupMenu.show()
                    }
                    requireView().findViewById<ImageView>(R.id.arrow_down).setOnClickListener {
                        popupMenu.show()
                    }
                }
            } else{
                requireView().findViewById<ConstraintLayout>(R.id.acc_stats_cl).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.acc_stats_title).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.chart_dash_cl).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.hash_chart_title).visibility = View.GONE
                requireView().findViewById<Button>(R.id.create_subb_dash).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.create_subb_dash).setOnClickListener {
                    openFragment(CreateSubFragment(mCtx))
                }
            }
        }
    }

    /**
     * Pops the top back-stack entry of the manager that holds this fragment; with no manager the
     * tap does nothing.
     */
    private fun backButt(){
        requireView().findViewById<ImageView>(R.id.back_butt_dashboard).setOnClickListener {
            fragmentManager?.popBackStack()
        }
    }

    /**
     * UK locale fixes '.' as the decimal separator, and the pattern has no grouping, so 1234.5
     * prints as "1234.5". maximumFractionDigits then widens the pattern's 2 decimals to 8:
     * 0.000123456789f prints as "0.00012346", and 2.0f as "2". A null argument is not a Number, so
     * format throws IllegalArgumentException.
     */
    internal fun convertBalanceBTC(float: Float?): String{
        val formatter = NumberFormat.getNumberInstance(Locale.UK) as DecimalFormat
        formatter.applyPattern("###.##")
        formatter.maximumFractionDigits = 8
        formatter.minimumFractionDigits = 0
        return formatter.format(float)
    }



    /**
     * Shows the overlay, starts it fading to half opacity and shows the progress bar.
     */
    private fun animateSome(){
        requireView().findViewById<View>(R.id.animate_dash).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.animate_dash).animate().alpha(0.5f).start()
        requireView().findViewById<ProgressBar>(R.id.progress_dash).visibility = View.VISIBLE
    }

    /**
     * The fade to 0 starts, but the overlay is set GONE straight away, so it vanishes at once. The
     * three cards are raised to elevation 4 once loading ends.
     */
    private fun stopAnimate(){
        requireView().findViewById<View>(R.id.animate_dash).animate().alpha(0.0f).start()
        requireView().findViewById<View>(R.id.animate_dash).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progress_dash).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.mining_adress_cl).elevation = 4F
        requireView().findViewById<ConstraintLayout>(R.id.pool_stats_cl).elevation = 4F
        requireView().findViewById<ConstraintLayout>(R.id.acc_stats_cl).elevation = 4F
    }

    /**
     * Takes Unix seconds, multiplied by 1000 for Date's milliseconds. The result is formatted in
     * the device's default time zone without a year; 0 in a UTC zone gives "01.01 00:00".
     */
    @SuppressLint("SimpleDateFormat")
    internal fun convertUnixToDate(unix: Long): String{
        val date: Date = Date(unix * 1000)
        val sdf = SimpleDateFormat("dd.MM HH:mm")
        return sdf.format(date)
    }

    /**
     * Draws the hashrate history on chart_dash, found in the view passed in. Each point has the
     * server time as x and HashrateCounter.convertHashToFloat of the raw value as y. A null
     * response leaves the chart as it was.
     */
    internal fun getChart(jwt: String,fullChartRequest: FullChartRequest, account: String,view: View){

        requests.getFullChart(restClient,jwt,fullChartRequest){full->
            if (full!= null){
                val data = full.data.orEmpty()
                val chart = view.findViewById<LineChart>(R.id.chart_dash)
                if (data.isNotEmpty()){
                    Log.i("hashrateExample: ",HashrateCounter.convertHashrateToString(data[0].value))
                }
                // yVal holds the chart points; floatList keeps the raw values, so the maximum and
                // unit are chosen before any conversion.
                val yVal = ArrayList<Entry>()
                val floatList = arrayListOf<Float>()
                for (d in data.indices){
                    val entry = Entry(data[d].time.toFloat(), HashrateCounter.convertHashToFloat(data[d].value))
                    yVal.add(entry)
                    floatList.add(data[d].value)
                }

                // The unit label and the axis top both come from the largest raw value (0 for an
                // empty history), so every tapped y is shown with that one unit.
                val maxValue = floatList.maxOrNull() ?: 0f
                val hashDesc = HashrateCounter.determHashName(maxValue)
                Log.i("maxValue: ",HashrateCounter.convertHashrateToString(maxValue))

                val lineDataSet = LineDataSet(yVal,"time")
                // The axis top is the converted maximum plus 10 in the same converted units, so
                // the highest point never touches the top edge; a converted maximum of 120 gives a
                // top of 130.
                chart.axisLeft.axisMaximum = HashrateCounter.convertHashToFloat(maxValue) + 10 //+10 to add top padding

                lineDataSet.color = mCtx.resources.getColor(R.color.golden)
                lineDataSet.valueTextColors = listOf(Color.BLACK,Color.RED)
                lineDataSet.setDrawCircles(false)
                chart.isHighlightPerDragEnabled = true
                chart.isHighlightPerTapEnabled = true

                val xAxis: XAxis = chart.xAxis
                xAxis.position = XAxis.XAxisPosition.BOTTOM

                val lineData = LineData(lineDataSet)
                // Point labels are turned off for the whole data set, so only the tap handler
                // below shows values.
                lineData.setDrawValues(false)

                chart.setDrawGridBackground(true)
                chart.setGridBackgroundColor(Color.BLACK)
                // Animates the x axis over 2000 ms each time a range is loaded.
                chart.animateX(2000, Easing.EaseOutBack)

                val xAxisD = chart.xAxis
                xAxisD.gridColor = Color.WHITE

                val legend = chart.legend
                legend.isEnabled = false

                val description = chart.description
                description.isEnabled = false
                chart.xAxis.valueFormatter = MyXFormatter()
                chart.data = lineData
                // A tap turns the entry's x back into whole seconds for the date label. Its y is
                // shown with the unit suffix picked from the maximum, so 42.5 with a suffix of "
                // TH/s" shows "42.5 TH/s".
                chart.setOnChartValueSelectedListener(object:OnChartValueSelectedListener{
                    override fun onValueSelected(e: Entry?, h: Highlight?) {
                        val x = e!!.x.toLong()
                        requireView().findViewById<TextView>(R.id.time_value).text = convertUnixToDate(x)
                        requireView().findViewById<TextView>(R.id.hs_value).text = "${e.y}$hashDesc"
                    }

                    override fun onNothingSelected() {
                        requireView().findViewById<TextView>(R.id.time_value).text = ""
                        requireView().findViewById<TextView>(R.id.hs_value).text = ""
                    }

                })
                // The grid background is drawn off in the end, so the black grid colour set above
                // does not show.
                chart.setDrawGridBackground(false)
                // The y axis is pinned to start at 0, the right axis is hidden, and invalidate
                // redraws with the new data.
                chart.axisLeft.axisMinimum = 0.0f
                chart.axisRight.isEnabled = false
                chart.invalidate()


            }
        }
    }

    /**
     * Same formatting as convertBalanceBTC but capped at 4 decimals, so 12.345678f prints as
     * "12.3457".
     */
    internal fun convertBalanceCurrency(float: Float?): String{
        val formatter = NumberFormat.getNumberInstance(Locale.UK) as DecimalFormat
        formatter.applyPattern("###.##")
        formatter.maximumFractionDigits = 4
        formatter.minimumFractionDigits = 0
        return formatter.format(float)
    }
    /**
     * Replaces the container's content and adds the transaction to the back stack, both tagged
     * with the class's simple name, so back returns here. With no activity nothing happens.
     */
    internal fun openFragment(fragment: Fragment) {
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.replace(R.id.container, fragment, fragment.javaClass.simpleName)
            ?.addToBackStack(fragment.javaClass.simpleName)?.commit()
    }
}
