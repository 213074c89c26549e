/*
 * Shows one contact's history feed in a RecyclerView inside a parent ContactBaseBottomSheet. After
 * the view exists, it reads the access token from shared preferences and requests the first page
 * for the contact id stored in the arguments. A scroll listener then appends later pages. Tapping
 * an item opens a DetailsBottomSheet through the parent. Date helpers build a window in Unix
 * seconds that runs from six months ago to now.
 */
package com.ixvebex.swap.ui.Fragments.Contacts

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.ixvebex.swap.ui.DetailsBottomSheet
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class ContactFeedFragment() : Fragment() {
    /**
     * The id goes into the arguments bundle under "mId" so that it survives when the fragment is
     * recreated. The lazy mId reads it back from there.
     */
    constructor(mCtx: Context, mId: Int) : this() {
        arguments = bundleOf("mId" to mId)
    }
    /**
     * requireContext throws if the fragment is not attached, so this is first read in
     * onViewCreated, never earlier.
     */
    val mCtx: Context by lazy { requireContext() }
    val mId: Int by lazy { requireArguments().getInt("mId") }

    private var fragmentView: View? = null
    val MONTHS = arrayOf(1,2,3,4,5,6,7,8,9,10,11,12)
    lateinit var restClient: RestClient
    lateinit var requests: Requests
    lateinit var sharedPreferences: SharedPreferences
    var type: String = ""
    /**
     * Computed when the fragment is constructed. The day six months back is formatted without a
     * time and parsed again, so the value is that day's local midnight in seconds.
     */
    var datetimeFrom: Long? = convertToUnix(subtract6Months())
    /**
     * Holds the construction time in whole seconds.
     */
    var datetimeTo: Long? = getCurrDateWithTime()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.fr_contact_feed_bottom_sheet, container, false)
        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getCurrDateWithTime()
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()
        // getString falls back to "" when no token is stored, so init still runs in that case.
        // Only a null result would skip it.
        sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")?.let {
            init(it)
        }

    }

    private fun init(jwt: String) {
        getFilteredHistory(jwt, mId)
    }


    private fun getCurrentDate(): String {
        val formatter = SimpleDateFormat("dd.MM.yyyy")
        val date = Date()
        var currDate: String = formatter.format(date)
        Log.i("currDate: ", currDate)
        return currDate
    }

    /**
     * Formatting and then parsing drops the milliseconds. Dividing by 1000 turns milliseconds into
     * seconds.
     */
    private fun getCurrDateWithTime(): Long {
        val formatter = SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
        val currDate = formatter.format(Date())
        val date = formatter.parse(currDate)
        val unixTime = date.getTime() / 1000
        Log.i("date:", currDate)
        Log.i("date:", date.toString())
        Log.i("date:", unixTime.toString())
        return unixTime
    }

    private fun subtract6Months(): String {
        // Calendar.add clamps the day of month, so the 31st lands on the last day of a shorter
        // target month.
        val cal = Calendar.getInstance().apply {
            add(Calendar.MONTH, -6)
        }
        val formatter = SimpleDateFormat("dd.MM.yyyy")
        return formatter.format(cal.time)
    }

    /**
     * A date with no time parses as midnight in the default time zone.
     */
    private fun convertToUnix(input: String): Long {
        val sdf = SimpleDateFormat("dd.MM.yyyy")
        val date = sdf.parse(input)
        val unixTime = date.getTime() / 1000
        Log.i("unix-free", unixTime.toString())
        return unixTime
    }

    private fun convertToUnixWithHours(input: String): Long {
        val sdf = SimpleDateFormat("dd.MM.yyyy HH.mm.ss")
        val date = sdf.parse(input)
        val unixTime = date.getTime() / 1000
        Log.i("unix-time", unixTime.toString())
        return unixTime
    }

    private fun convertUnixToDay(timestamp: Long): String {
        val formatter = SimpleDateFormat("dd")
        return formatter.format(Date(timestamp * 1000))
    }

    private fun convertUnixToYear(timestamp: Long): String {
        val formatter = SimpleDateFormat("yyyy")
        return formatter.format(Date(timestamp * 1000))
    }

    private fun convertUnixToMonth(timestamp: Long): String {
        val formatter = SimpleDateFormat("MM")
        return formatter.format(Date(timestamp * 1000))
    }

    private fun getFilteredHistory(jwt: String, contactId: Int) {

        // basicPage and loading are locals captured by the response and scroll closures. They keep
        // paging state across scroll events for this one load.
        var basicPage = 1
        var basicPageSize = 10
        var loading = true

        val historyAdapter = HistoryAdapter(mCtx)
        // Both lookups return the same RecyclerView. It gets the layout manager here and the
        // adapter below.
        val linearLayoutManager = LinearLayoutManager(context)
        val operationsList: RecyclerView =
            requireView().findViewById(R.id.history_rv_new_contact)
        operationsList.layoutManager = linearLayoutManager
        val historyRv: RecyclerView =
            requireView().findViewById(R.id.history_rv_new_contact)
        historyRv.adapter = historyAdapter

        requests.getContactFeed(restClient, jwt, mId, basicPage, basicPageSize)
        {
            // The response can arrive after the view has been destroyed. Returning early avoids
            // the exception requireView would throw.
            if (view == null) return@getContactFeed
            val historyList: ArrayList<HistoryItem> = ArrayList()
            // The list is made visible, and the click and scroll handlers are attached, only when
            // the first page has items.
            if (it.data != null && it.data?.isNotEmpty() == true) {
                requireView().findViewById<RecyclerView>(R.id.history_rv_new_contact)
                    .visibility = View.VISIBLE
                historyList.addAll(it.data!!)
                historyAdapter.setHistory(historyList)
                Log.i("historyList", historyList.toString())
                // The page count comes from the first response only, and it limits every later
                // page request.
                val availablePages = it.pages
                // The cast throws ClassCastException if the parent fragment is not a
                // ContactBaseBottomSheet.
                historyAdapter.onItemClick = {

                    val bottomSheetFragment = DetailsBottomSheet(mCtx, it)
                    (parentFragment as ContactBaseBottomSheet).nestedFragment(bottomSheetFragment)

                }
                requireView().findViewById<RecyclerView>(R.id.history_rv_new_contact)
                    .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            //check for scroll down
                            if (dy > 0) {
                                // childCount + findFirstVisibleItemPosition >= itemCount means the
                                // last item is visible. For example, 10 items with 5 visible from
                                // position 5 gives 5 + 5 = 10, which is at least 10, so page 2 is
                                // requested.
                                val currentItems = linearLayoutManager.childCount
                                val totalItems = linearLayoutManager.itemCount
                                val scrollOutItems =
                                    linearLayoutManager.findFirstVisibleItemPosition()
                                // load the next page once the end of the list is visible
                                if (availablePages > basicPage && loading && currentItems + scrollOutItems >= totalItems) {
                                    // Clearing the flag stops further scrolls from sending more
                                    // requests until this page arrives.
                                    loading = false
                                    basicPage++
                                    requests.getContactFeed(
                                        restClient, jwt, mId, basicPage, basicPageSize

                                    )
                                    {
                                        // Each page is appended to the shared list and the whole
                                        // list is passed to the adapter again. The !! throws if a
                                        // page comes back with null data.
                                        historyList.addAll(it.data!!)
                                        historyAdapter.setHistory(historyList)
                                        // Setting loading back to true allows the next page to
                                        // load on a later scroll.
                                        loading = true
                                    }
                                }

                            }
                        }

                    })
            }
        }
    }

}
