/*
 * Shows two paged lists, electricity records and payments, for one sub-account, with a loading
 * overlay and two tab titles that switch between them. onViewCreated reads the stored access token
 * and passes it to init, which first starts the overlay. getEverything then fetches the
 * sub-account list and picks the id of a sub-account whose title contains "swap". It then requests
 * the first page of both lists with that id, and each first response attaches a scroll listener
 * that appends later pages. Page counters, loading flags and the accumulated lists are locals
 * captured by these callbacks and shared across every later request.
 */
package com.ixvebex.swap.ui.Fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixvebex.swap.Adapters.EarningAdapter
import com.ixvebex.swap.Adapters.ElectroAdapter
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.ElectricityRequest
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.hideKeyboard
import com.ixvebex.swap.ui.Constants

class ReportFragment() : Fragment() {
    constructor(mCtx: Context) : this()
    /**
     * Resolved on first read through requireContext, so it throws IllegalStateException if first
     * read while the fragment is not attached to a context.
     */
    val mCtx: Context by lazy { requireContext() }
    /**
     * Assigned in onViewCreated before init runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fr_report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        animateSome()
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()
        // getString returns the given default when no token is stored, so init still runs in that
        // case, with the default as the token.
        sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")?.let { init(it) }
    }

    /**
     * Requests complete asynchronously, so the click listeners wired after getEverything are in
     * place before any response arrives on the view.
     */
    private fun init(jwt: String) {
        animateSome()
        getEverything(jwt)
        choose()
        backButt()
        openDrawer()
    }

    private fun openDrawer() {
        // The drawer belongs to the host activity and may be absent; then the burger click does
        // nothing.
        val drawerLayout: DrawerLayout? = activity?.findViewById(R.id.drawer_layout)
        requireView().findViewById<ImageView>(R.id.ic_burger_menu_report).setOnClickListener {
            drawerLayout?.openDrawer(Gravity.END)
        }
    }

    private fun backButt() {
        requireView().findViewById<ImageView>(R.id.back_butt_report).setOnClickListener {
            this.hideKeyboard()
            // Returns to the previous back stack entry; the keyboard is hidden first so it does
            // not stay over the screen being returned to.
            this.fragmentManager?.popBackStack()
        }
    }

    /**
     * Each title click highlights its own title, shows its list, hides the other one and scrolls
     * the shown list back to the top.
     */
    private fun choose() {
        requireView().findViewById<TextView>(R.id.electo_title).setOnClickListener {
            requireView().findViewById<TextView>(R.id.electo_title).setTextColor(resources.getColor(R.color.golden))
            requireView().findViewById<TextView>(R.id.earning_title).setTextColor(resources.getColor(R.color.blackText))
            requireView().findViewById<RecyclerView>(R.id.electro_rv).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.earnings_rv).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.electro_rv).smoothScrollToPosition(0)
        }
        requireView().findViewById<TextView>(R.id.earning_title).setOnClickListener {
            requireView().findViewById<TextView>(R.id.earning_title).setTextColor(resources.getColor(R.color.golden))
            requireView().findViewById<TextView>(R.id.electo_title).setTextColor(resources.getColor(R.color.blackText))
            requireView().findViewById<RecyclerView>(R.id.electro_rv).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.earnings_rv).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.earnings_rv).smoothScrollToPosition(0)
        }
    }

    /**
     * Both adapters and layout managers are installed before any request, so responses only have
     * to update adapter data.
     */
    private fun getEverything(jwt: String) {
        val electroAdapter = ElectroAdapter(mCtx)
        val earningAdapter = EarningAdapter(mCtx)
        val electroManager = LinearLayoutManager(mCtx)
        requireView().findViewById<RecyclerView>(R.id.electro_rv).layoutManager = electroManager
        requireView().findViewById<RecyclerView>(R.id.electro_rv).adapter = electroAdapter
        val payManager = LinearLayoutManager(mCtx)
        requireView().findViewById<RecyclerView>(R.id.earnings_rv).layoutManager = payManager
        requireView().findViewById<RecyclerView>(R.id.earnings_rv).adapter = earningAdapter
        // A true flag means the next page may be requested; it stays false while a page request is
        // in flight.
        var isLoadingElectro = true
        var isLoadingPayments = true
        // Page numbers start at 1, and the page size is fixed at 15 in every request below.
        var pageElectro = 1
        var pagePayment = 1
        // Zero means no matching sub-account was found and selects the empty-state branch.
        var id = 0

        // view is null after the fragment's view is destroyed, so both callbacks skip UI work
        // then.
        requests.getSubListSimple(restClient, jwt, errorHandler = { if (view != null) stopAnimate() }) {
            if (view == null) return@getSubListSimple
            if (it!!.data != null && it.data!!.isNotEmpty()) {
                for (i in it.data!!.indices) {
                    val title = it.data!![i].title!!
                    // The match is case-sensitive, and a later match overwrites an earlier one.
                    // For titles ["a swap", "b", "swap 2"] the id of "swap 2" is used.
                    if (title.contains("swap")) {
                        id = it.data!![i].id!!
                    }
                }
                if (id != 0) {
                    // Both first-page requests share the same request type and the same
                    // sub-account id, and differ only in their own page counter.
                    val electroRequest = ElectricityRequest(pageElectro, 15, id, null)
                    val paymentsRequest = ElectricityRequest(pagePayment, 15, id, null)
                    requests.getElectricity(restClient, jwt, electroRequest, errorHandler = { if (view != null) stopAnimate() }) {
                        if (view == null) return@getElectricity
                        var pages = 0
                        val finalList = ArrayList<com.ixvebex.swap.Responses.ElectricityData>()
                        // finalList keeps every loaded page, and the adapter is given the whole
                        // list each time, not just the new page.
                        finalList.addAll(it?.data ?: listOf())
                        if (it?.data != null) {
                            electroAdapter.setElectricity(finalList)
                        }
                        // Only the electricity response hides the overlay; the payments response
                        // leaves it as it is.
                        stopAnimate()
                        // pages is the total page count reported by the server and bounds further
                        // loading.
                        pages = it!!.meta!!.pages!!
                        // The listener is added once, when the first page arrives, and keeps
                        // working for the lifetime of the view.
                        requireView().findViewById<RecyclerView>(R.id.electro_rv).addOnScrollListener(
                                object : RecyclerView.OnScrollListener() {
                                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                                        // Only downward scrolls can trigger loading.
                                        if (dy > 0) {
                                            val visibleItemCount: Int = electroManager.childCount
                                            val totalItemCount: Int = electroManager.itemCount
                                            val firstVisibleItemPosition: Int = electroManager.findFirstVisibleItemPosition()
                                                // With pages = 3, pages 2 and 3 load on scrolling;
                                                // after page 3, 3 > 3 is false and loading stops.
                                                if (pages > pageElectro) {

                                                    if (isLoadingElectro) {
                                                        // Fires when the last item is reached: with 5
                                                        // visible, first visible 10 and total 15, 5 + 10 >=
                                                        // 15 loads the next page.
                                                        if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                                                            isLoadingElectro = false
                                                            // The page number is advanced before the request.
                                                            // The flag is set back to true when the response
                                                            // carries data, or with the page stepped back
                                                            // when the request fails, so the next scroll asks
                                                            // for that page again.
                                                            pageElectro++
                                                            requests.getElectricity(restClient, jwt, ElectricityRequest(pageElectro, 15, id, null), errorHandler = { isLoadingElectro = true; pageElectro-- }) { nextPage ->
                                                                if (nextPage?.data != null) {
                                                                    // Pages are appended in arrival order. A reply
                                                                    // without data leaves the flag false, so no further
                                                                    // pages are requested for this list.
                                                                    finalList.addAll(nextPage.data!!)
                                                                    electroAdapter.setElectricity(finalList)
                                                                    isLoadingElectro = true
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                        }
                                    }
                                })

                    }
                    // The payments response is handled on its own, independent of when the
                    // electricity response arrives.
                    requests.getPayments(restClient, jwt, paymentsRequest) { payments ->
                        if (view == null) return@getPayments
                        var pages = 0
                        val finalList = ArrayList<com.ixvebex.swap.Responses.PaymentData>()
                        finalList.addAll(payments.data ?: listOf())
                        if (payments.data != null) {
                            Log.i("payments: ", payments.toString())
                            earningAdapter.setEarnings(finalList)
                        }

                        // Total page count for payments, compared against pagePayment in the
                        // listener below.
                        pages =  payments.meta!!.pages!!
                        requireView().findViewById<RecyclerView>(R.id.earnings_rv).addOnScrollListener(
                                object : RecyclerView.OnScrollListener() {
                                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                                        if (dy > 0) {
                                            val visibleItemCount: Int = payManager.childCount
                                            val totalItemCount: Int = payManager.itemCount
                                            val firstVisibleItemPosition: Int = payManager.findFirstVisibleItemPosition()
                                            // Same guards as the electricity list, using the
                                            // payments counter, flag and manager.
                                            if (pages > pagePayment) {

                                                if (isLoadingPayments) {
                                                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                                                        // The flag stays false until this request returns
                                                        // data, or until the error handler restores it and
                                                        // steps the page back.
                                                        isLoadingPayments = false
                                                        pagePayment++
                                                        requests.getPayments(restClient, jwt, ElectricityRequest(pagePayment, 15, id, null), errorHandler = { isLoadingPayments = true; pagePayment-- }) { nextPage ->

                                                            if (nextPage.data != null) {
                                                                finalList.addAll(nextPage.data!!)
                                                                earningAdapter.setEarnings(finalList)
                                                                isLoadingPayments = true
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                        }
                                    }
                                })
                    }
                } else {
                    // No title matched: the overlay is hidden, the no-subaccounts message is shown
                    // and both tab titles are removed, so the lists stay empty.
                    stopAnimate()
                    requireView().findViewById<TextView>(R.id.no_subaccounts_report).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.electo_title).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.earning_title).visibility = View.GONE
                }
            } else {
                // The same empty state is shown when the sub-account list is null or empty.
                stopAnimate()
                requireView().findViewById<TextView>(R.id.no_subaccounts_report).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.electo_title).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.earning_title).visibility = View.GONE
            }
        }
    }

    private fun animateSome() {
        // The overlay is made visible and faded to half opacity, and the progress bar is shown
        // over it.
        requireView().findViewById<View>(R.id.animatereport).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.animatereport).animate().alpha(0.5f).start()
        requireView().findViewById<ProgressBar>(R.id.progressreport).visibility = View.VISIBLE
    }

    /**
     * Needs the view, so callers check that view is not null first. Setting alpha back to 0 means
     * the next animateSome fades in again from 0.
     */
    fun stopAnimate() {
        requireView().findViewById<View>(R.id.animatereport).animate().alpha(0f).start()
        requireView().findViewById<View>(R.id.animatereport).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressreport).visibility = View.GONE
    }
}
