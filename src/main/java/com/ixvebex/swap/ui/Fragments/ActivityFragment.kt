/*
 * Shows a paged, filterable history of the user's activity in a RecyclerView. Filter values arrive
 * as fragment arguments. Once the view exists, the saved access token is read and page 1 is
 * requested, with the filter turned into kind, direction and date range. The first answer fills
 * the adapter and adds a scroll listener, which fetches later pages one at a time into the same
 * growing list. The filter button and item taps replace this fragment in the activity's container
 * and add the change to the back stack.
 */
package com.ixvebex.swap.ui.Fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixvebex.swap.Adapters.HistoryAdapter
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.HistoryItem
import com.ixvebex.swap.R
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.Constants

class ActivityFragment() : Fragment() {
    /**
     * Packs the filters into the arguments bundle, which Android keeps when it recreates the
     * fragment through the no-argument constructor. The end date goes under the key "datetimTo",
     * which datetimeTo reads back, so the two keys must match.
     */
    constructor(mCtx: Context, type: String?, datetimeFrom: Long?, datetimeTo: Long?) : this() {
        arguments = bundleOf("type" to type, "datetimeFrom" to datetimeFrom, "datetimTo" to datetimeTo)
    }
    /**
     * Each of these is read on first use. requireContext and requireArguments throw if the
     * fragment is not attached or has no arguments bundle.
     */
    val mCtx: Context by lazy { requireContext() }
    val type: String? by lazy { requireArguments().getString("type") }
    val datetimeFrom: Long? by lazy { requireArguments().get("datetimeFrom") as Long? }
    val datetimeTo: Long? by lazy { requireArguments().get("datetimTo") as Long? }

    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fr_activity, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()

        val accessToken = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        if (accessToken != null) {
            init(accessToken)
        }
    }

    private fun init(jwt: String) {
        animateSome()
        getFilteredHistory(jwt, type, datetimeFrom, datetimeTo)
        filterButt()

    }

    private fun filterButt() {
        requireView().findViewById<ImageView>(R.id.filter_button).setOnClickListener {
            val filterFragment = FilterFragment(ctx = mCtx)
            openFragment(filterFragment)
        }
    }

    /**
     * Works out the query filters, then sets up the list and requests page 1. The page counter,
     * filters, loading flag and history list are locals captured by the callbacks and the scroll
     * listener, so each call keeps its own paging state.
     */
    private fun getFilteredHistory(
        jwt: String,
        fType: String?,
        fDateF: Long?,
        fDateT: Long?,
    ) {
        var basicPage = 1
        var kind: String? = "all"
        var direction: String? = "all"
        var dateF: Long? = null
        var dateT: Long? = null

        // Map the filter type to the query's kind/direction; dates apply only when set
        if (fType != null || fDateF != null || fDateT != null) {
            // Example: type "send" with no dates gives kind "transfer" and direction "send".
            // "device" gives kind "device" and leaves direction at "all". An unlisted type leaves
            // both at "all".
            if (fDateF == null && fDateT == null) {
                if (fType != null) {
                    when (fType) {
                        "receive" -> {
                            kind = "transfer"
                            direction = fType
                        }
                        "send" -> {
                            kind = "transfer"
                            direction = fType
                        }
                        "device" -> {
                            kind = fType
                        }
                        "exchange" -> kind = fType
                    }
                }
            } else {
                // Once any date is set, both bounds are passed as they came, so a bound that was
                // not given goes out as null.
                if (fType == null) {
                    dateF = fDateF
                    dateT = fDateT
                } else {
                    when (fType) {
                        "receive" -> {
                            kind = "transfer"
                            direction = fType
                        }
                        "device" -> kind = fType
                        "send" -> {
                            kind = "transfer"
                            direction = fType
                        }
                        "exchange" -> kind = fType

                    }
                    dateF = fDateF
                    dateT = fDateT
                }
            }
        }

        // kind and direction only ever get non-null values above, so these !! cannot fail.
        Log.i("kind: ", kind!!)
        Log.i("direction: ", direction!!)
        Log.i("dateF: ", dateF.toString())
        Log.i("dateT: ", dateT.toString())

        // True while no next-page request is in flight. It is cleared before each request and set
        // again when its answer or failure arrives, so only one page loads at a time.
        var isLoading = true

        val recyclerAdapter = HistoryAdapter(mCtx)
        val linearLayoutManager = LinearLayoutManager(context)

        requireView().findViewById<RecyclerView>(R.id.history_rv).layoutManager =
            linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.history_rv).adapter = recyclerAdapter

        // The error handler and the answer both check view, because the answer may arrive after
        // the fragment's view is gone, and requireView would then throw.
        requests.activityFeedQuery(
            restClient,
            jwt,
            basicPage,
            kind,
            "all",
            direction,
            dateF,
            dateT,
            errorHandler = { if (view != null) stopAnimate() },
        ){ historyResponse ->
            if (view == null) return@activityFeedQuery
            val historyList = arrayListOf<HistoryItem>()
            if (historyResponse != null) {
                // A missing or empty list shows the no-transactions card and sets up no click or
                // scroll handling.
                if (historyResponse.data != null && historyResponse.data.isNotEmpty()) {
                    historyResponse.data?.let { data -> historyList.addAll(data) }
                    recyclerAdapter.setHistory(historyList)
                    Log.i("historyList", historyList.toString())
                    stopAnimate()
                    // The total page count comes from the first answer and stays fixed afterwards,
                    // so paging stops once basicPage reaches it.
                    val pages = historyResponse.pages

                    recyclerAdapter.onItemClick = {
                        val transactionDetails = HistoryItemFragment(
                            mCtx = mCtx,
                            mItem = it,
                        )
                        Log.i("itemClick", ": here")
                        openFragment(transactionDetails)
                    }

                    // Load the next page when scrolled down to the end of the list
                    requireView().findViewById<RecyclerView>(R.id.history_rv).addOnScrollListener(
                        object : RecyclerView.OnScrollListener() {
                            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                                // Only downward scrolls can start a load.
                                if (dy > 0) {

                                    val visibleItemCount = linearLayoutManager.childCount
                                    val totalItemCount = linearLayoutManager.itemCount
                                    val pastVisibleItem =
                                        linearLayoutManager.findFirstVisibleItemPosition()



                                    if (pages > basicPage) {
                                        if (isLoading) {
                                            // Example: with 20 items loaded, 5 on screen and the
                                            // first visible item at position 15, 5 + 15 >= 20, so
                                            // the next page is requested.
                                            if ((visibleItemCount + pastVisibleItem) >= totalItemCount) {

                                                isLoading = false

                                                // The page number is raised before the request so
                                                // that the request asks for the next page. The error
                                                // handler lowers it again.
                                                basicPage++

                                                requests.activityFeedQuery(
                                                    restClient,
                                                    jwt,
                                                    basicPage,
                                                    kind,
                                                    "all",
                                                    direction,
                                                    dateF,
                                                    dateT,
                                                    // A failed page is asked for again on the next scroll.
                                                    errorHandler = { basicPage--; isLoading = true },
                                                ){ nextPageResponse ->
                                                    nextPageResponse.data?.let { data -> historyList.addAll(data) }
                                                    // The adapter gets the whole accumulated list, not
                                                    // just the new page. isLoading is then set again so
                                                    // that a later scroll can fetch the page after this
                                                    // one.
                                                    recyclerAdapter.setHistory(historyList)
                                                    isLoading = true

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    )

                } else {
                    val constraintNoTransaction =
                        requireView().findViewById<ConstraintLayout>(R.id.no_transactions_card_ll)
                    constraintNoTransaction.visibility = View.VISIBLE
                    stopAnimate()
                }
            }
        }
    }

    /**
     * Replaces the contents of the activity's container and puts the change on the back stack,
     * both under the fragment's class name, so Back returns here. Nothing happens if the fragment
     * has no activity.
     */
    internal fun openFragment(fragment: Fragment) {
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.container, fragment, fragment.javaClass.simpleName)
            ?.addToBackStack(fragment.javaClass.simpleName)
            ?.commit()
    }


    /**
     * Fades the overlay in to half opacity and shows the progress bar. stopAnimate undoes both.
     */
    private fun animateSome() {
        requireView().findViewById<View>(R.id.animateVhistory).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.animateVhistory).animate().alpha(0.5F).start()
        requireView().findViewById<ProgressBar>(R.id.progressHistory).visibility = View.VISIBLE
    }

    /**
     * Calls requireView, so callers must make sure the view still exists, as the request callbacks
     * do.
     */
    internal fun stopAnimate() {
        requireView().findViewById<View>(R.id.animateVhistory).animate().alpha(0.0F).start()
        requireView().findViewById<View>(R.id.animateVhistory).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressHistory).visibility = View.GONE
    }

}
