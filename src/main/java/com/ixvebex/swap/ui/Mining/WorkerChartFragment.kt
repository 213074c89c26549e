/*
 * Shows one mining worker's hashrate figures and a line chart of its hashrate history, with
 * buttons that switch the chart between three time ranges. After the layout is inflated,
 * onViewCreated creates the preferences, REST client and request helper, then reads the stored
 * access token and passes it to init. init fills the text fields, wires the back button and loads
 * the 24h chart; each range button later reloads the chart with its own request. Each response
 * rebuilds the chart's data and its selection listener, which writes the tapped point's time and
 * hashrate into two text views.
 */
package com.ixvebex.swap.ui.Mining

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.HashrateCounter
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.WorkerChartRequest
import com.ixvebex.swap.Responses.WorkerChart
import com.ixvebex.swap.Responses.WorkerData
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.Constants

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * Shows one worker's hashrate figures and a line chart of its hashrate history. The worker and
 * labels come in through the constructor, which keeps them in the arguments.
 */
class WorkerChartFragment(): Fragment() {
    /**
     * The context parameter is not stored; mCtx comes from requireContext. Only the bundle
     * survives when the system recreates the fragment with the no-argument constructor, so the
     * lazy properties below read everything from arguments.
     */
    constructor(
        mCtx: Context,
        mWorker: WorkerData,
        statusName: String,
        toolbarName: String
    ) : this() {
        arguments = bundleOf("mWorker" to mWorker, "statusName" to statusName, "toolbarName" to toolbarName)
    }
    val mCtx: Context by lazy { requireContext() }
    /**
     * Each value is read from arguments on first use. getString with !! throws if the key is
     * missing, and requireArguments throws if no bundle was set.
     */
    val mWorker: WorkerData by lazy { requireArguments().getSerializable("mWorker") as WorkerData }
    val statusName: String by lazy { requireArguments().getString("statusName")!! }
    val toolbarName: String by lazy { requireArguments().getString("toolbarName")!! }

    /**
     * These are assigned in onViewCreated before init runs, so every chart request sees them set.
     */
    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fr_worker_chart,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()

        // The stored access token becomes the jwt sent with every chart request. init runs only
        // when getString returns non-null.
        sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS,"")?.let { init(it,view) }
    }

    /**
     * All three steps use requireView, which works here because init is called from onViewCreated.
     */
    private fun init(jwt: String, view: View) {
        setView()
        backButt()
        setCharts(jwt,view)
    }

    private fun setView() {
        requireView().findViewById<TextView>(R.id.toolbar_title).text = toolbarName
        requireView().findViewById<TextView>(R.id.worker_title).text = mWorker.title
        requireView().findViewById<TextView>(R.id.rt_desc).text =
            HashrateCounter.convertHashrateToString(mWorker.hashrate.toFloat())
        requireView().findViewById<TextView>(R.id.h1_desc).text =
            HashrateCounter.convertHashrateToString(mWorker.h1.toFloat())
        requireView().findViewById<TextView>(R.id.h12_desc).text =
            HashrateCounter.convertHashrateToString(mWorker.h12.toFloat())
        requireView().findViewById<TextView>(R.id.status_desc).text = statusName
    }


    private fun backButt(){
        requireView().findViewById<ImageView>(R.id.back_butt_chart).setOnClickListener {
            // fragmentManager is null when the fragment is detached, and then the click does
            // nothing.
            fragmentManager?.popBackStack()
        }
    }


    /**
     * The three requests differ only in the range string and are built once. Each click listener
     * reuses its own request and the jwt captured here.
     */
    private fun setCharts(jwt: String, view: View) {

        val worker6hRequest = WorkerChartRequest(
            "BTC",
            arrayListOf(mWorker.title),
            "6h",
            "1h"
        )

        val worker12hRequest = WorkerChartRequest(
            "BTC",
            arrayListOf(mWorker.title),
            "12h",
            "1h"
        )

        val worker24hRequest = WorkerChartRequest(
            "BTC",
            arrayListOf(mWorker.title),
            "24h",
            "1h"
        )

        // The 24h range is loaded first, before any button is pressed.
        getChart(jwt,worker24hRequest,view)

        // Each button colors its own label golden and the other two blackText, then reloads the
        // chart. This keeps exactly one range marked.
        requireView().findViewById<TextView>(R.id.six_h_butt).setOnClickListener {
            requireView().findViewById<TextView>(R.id.six_h_butt).setTextColor(mCtx.resources.getColor(R.color.golden))
            requireView().findViewById<TextView>(R.id.twelve_h_butt).setTextColor(mCtx.resources.getColor(R.color.blackText))
            requireView().findViewById<TextView>(R.id.day_h_butt).setTextColor(mCtx.resources.getColor(R.color.blackText))
            getChart(jwt,worker6hRequest,view)
        }

        requireView().findViewById<TextView>(R.id.twelve_h_butt).setOnClickListener {
            requireView().findViewById<TextView>(R.id.six_h_butt).setTextColor(mCtx.resources.getColor(R.color.blackText))
            requireView().findViewById<TextView>(R.id.twelve_h_butt).setTextColor(mCtx.resources.getColor(R.color.golden))
            requireView().findViewById<TextView>(R.id.day_h_butt).setTextColor(mCtx.resources.getColor(R.color.blackText))
            getChart(jwt,worker12hRequest,view)
        }

        requireView().findViewById<TextView>(R.id.day_h_butt).setOnClickListener {
            requireView().findViewById<TextView>(R.id.six_h_butt).setTextColor(mCtx.resources.getColor(R.color.blackText))
            requireView().findViewById<TextView>(R.id.twelve_h_butt).setTextColor(mCtx.resources.getColor(R.color.blackText))
            requireView().findViewById<TextView>(R.id.day_h_butt).setTextColor(mCtx.resources.getColor(R.color.golden))
            getChart(jwt,worker24hRequest,view)
        }
    }
    @SuppressLint("SimpleDateFormat")
    internal fun convertUnixToDate(timestamp: Long): String {
        val sdf = SimpleDateFormat("dd.MM HH:mm")
        // timestamp is in seconds
        return sdf.format(Date(timestamp * 1000))
    }

    private fun getChart(
        jwt: String,
        workerChartRequest: WorkerChartRequest,
        view: View
    ) {
        // A null response leaves the current chart unchanged. The data map must hold a list under
        // this worker's title, or the cast throws.
        requests.getWorkerChart(restClient, jwt, workerChartRequest) { response ->
            response?.let { workerChartResponse ->
                val workerChart = workerChartResponse.data[mWorker.title] as ArrayList<WorkerChart>

                val chart = view.findViewById<LineChart>(R.id.chart)

                val entries = ArrayList<Entry>()
                val rawValues = ArrayList<Float>()
                // Each point's x is its time in seconds as a float, and its y is the value scaled
                // by convertHashToFloat. rawValues keeps the unscaled values for choosing the unit
                // and the axis limit.
                for (i in 0 until workerChart.size){
                    entries.add(Entry(workerChart[i].time.toFloat(),HashrateCounter.convertHashToFloat(workerChart[i].value)))
                    rawValues.add(workerChart[i].value)
                }

                // An empty list gives 0f here, so the unit is the one for 0 and the axis maximum
                // is the scaled 0 plus 10.
                val maxValue = rawValues.maxOrNull() ?: 0f
                val unitName = HashrateCounter.determHashName(maxValue)
                val dataSet = LineDataSet(entries, "time")


                // The top of the axis is the scaled maximum plus 10 chart units, so the highest
                // point stays below the top edge.
                chart.axisLeft.axisMaximum = HashrateCounter.convertHashToFloat(maxValue) + 10
                dataSet.color = mCtx.resources.getColor(R.color.golden)
                dataSet.setValueTextColors(listOf(Color.BLACK, Color.RED))
                dataSet.setDrawCircles(false)

                chart.isHighlightPerDragEnabled = true
                chart.isHighlightPerTapEnabled = true

                val xAxis = chart.xAxis
                xAxis.position = XAxis.XAxisPosition.BOTTOM


                val lineData = LineData(dataSet)
                // Point labels are turned off; values are shown only through the selection
                // listener below.
                lineData.setDrawValues(false)


                chart.setDrawGridBackground(true)
                chart.setGridBackgroundColor(Color.BLACK)
                chart.animateX(2000, Easing.EaseOutBack)
                chart.xAxis.gridColor = Color.WHITE
                chart.legend.isEnabled = false
                chart.description.isEnabled = false
                chart.xAxis.valueFormatter = MyXFormatter()
                chart.data = lineData

                // Each response installs a new listener, and unitName is captured from that
                // response's maximum.
                chart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
                    override fun onValueSelected(e: Entry?, h: Highlight?) {
                        // x goes back to whole seconds for convertUnixToDate. y is already scaled,
                        // and the unit name is appended with no space between them.
                        requireView().findViewById<TextView>(R.id.time_value).text =
                            convertUnixToDate(e!!.x.toLong())
                        requireView().findViewById<TextView>(R.id.hs_value).text =
                            e.y.toString() + unitName
                    }

                    override fun onNothingSelected() {
                        requireView().findViewById<TextView>(R.id.time_value).text = ""
                        requireView().findViewById<TextView>(R.id.hs_value).text = ""
                    }

                })


                // The left axis starts at 0, and the right axis is hidden, so only the left scale
                // is shown.
                chart.setDrawGridBackground(false)
                chart.axisLeft.axisMinimum = 0F
                chart.axisRight.isEnabled = false

                // Replacing chart.data does not redraw by itself; invalidate draws the new range
                // and starts the 2000 ms animation set above.
                chart.invalidate()
            }
        }
    }
}
