/*
 * Shows an activity history list in a fragment, filtered by entry type and by a date range, and
 * loads it page by page through Requests. When the view is created, the access token is read from
 * shared preferences and passed to init. init fills the date labels, wires the type popup, the two
 * date pickers and the reset button, then runs the first fetch. Each filter change updates type,
 * datetimeFrom or datetimeTo and calls getFilteredHistory, then checkFilters to show or hide the
 * reset button. Dates are held as Unix seconds and shown as dd.MM.yyyy text.
 */
package com.ixvebex.swap.ui

import android.app.DatePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixvebex.swap.Adapters.HistoryAdapter
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.HistoryItem
import com.ixvebex.swap.R
import com.ixvebex.swap.RestClient
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class ActivityBottomSheet() : Fragment() {
    constructor(mCtx: Context) : this()
    /**
     * Resolved lazily from requireContext, so the first read must happen while the fragment is
     * attached, or it throws.
     */
    val mCtx: Context by lazy { requireContext() }
    private var fragmentView: View? = null
    /**
     * Maps the date picker's zero-based month index to the one-based month written into the date
     * text, e.g. index 2 becomes 3.
     */
    val MONTHS = arrayOf(1, 2, 3, 4, 5, 6, 7,8,9,10,11,12)

    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests

    /**
     * Empty means all types; the popup sets it to send, receive, exchange or device.
     */
    var type : String = ""

    /**
     * Defaults are midnight of the day six months ago for the lower bound and the current second
     * for the upper bound, both in Unix seconds.
     */
    var datetimeFrom : Long? = convertToUnix(subtractSixMonths())
    var datetimeTo : Long? = getCurrDateWithTime()



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentView = inflater.inflate(R.layout.fr_activity_bottom_sheet, container, false)

        return fragmentView
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getCurrDateWithTime()
        sharedPreferences =
            (mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE))
        restClient = RestClient()
        requests = Requests()

        // Whatever token is stored here goes into every request this fragment makes.
        val jwt = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        if (jwt != null) {
            init(jwt)
        }
    }

    private fun init(jwt: String) {

        // Labels are filled before the first fetch so they show the same defaults the request
        // uses.
        setEmptyFilters()
        setSpinner(jwt)


        getFilteredHistory(jwt,type,datetimeFrom,datetimeTo)
        requireView().findViewById<ConstraintLayout>(R.id.from_cl).setOnClickListener {
            dateDialogFrom(jwt)
        }

        requireView().findViewById<ConstraintLayout>(R.id.to_cl).setOnClickListener {
            dateDialogTo(jwt)
        }

        // Tapping the toolbar title scrolls the list back to the first entry.
        requireView().findViewById<TextView>(R.id.toolbar_title_history).setOnClickListener {
            requireView().findViewById<RecyclerView>(R.id.history_rv_new).smoothScrollToPosition(0)
        }

        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener{
            // clearFilters resets all three fields and refetches; checkFilters then decides from
            // the new state whether the reset button stays visible.
            clearFilters(jwt)
            checkFilters()
        }

    }

    private fun clearFilters(jwt: String) {
        type = ""
        datetimeFrom = convertToUnix(subtractSixMonths())
        datetimeTo = getCurrDateWithTime()
        requireView().findViewById<TextView>(R.id.filter_filter).text = getString(R.string.alltypes)
        requireView().findViewById<TextView>(R.id.from_date).text = subtractSixMonths()
        requireView().findViewById<TextView>(R.id.to_date).text = getCurrentDate()
        getFilteredHistory(jwt,type,datetimeFrom,datetimeTo)


    }

    private fun checkFilters() {
        // The button is hidden only when every filter equals its default. The upper bound is
        // compared with the current time to the second, so a To date picked in the dialog, stored
        // as midnight, never matches and keeps the button shown.
        if (type=="" && datetimeFrom== convertToUnix(subtractSixMonths())&& datetimeTo== getCurrDateWithTime()){
            requireView().findViewById<FloatingActionButton>(R.id.fab).hide()
        }
        else requireView().findViewById<FloatingActionButton>(R.id.fab).show()
    }


    private fun setEmptyFilters() {
        requireView().findViewById<TextView>(R.id.from_date).text = subtractSixMonths()
        requireView().findViewById<TextView>(R.id.to_date).text = getCurrentDate()
    }

    private fun getCurrentDate():String {
        // Same pattern that convertToUnix parses, so label text and stored timestamps stay
        // consistent.
        val sdf = SimpleDateFormat("dd.MM.yyyy")
        val currentDate = sdf.format(Date())
        Log.i("currDate: ",currentDate)
        return currentDate
    }



    /**
     * Formatting and then parsing again drops the milliseconds, e.g. 12:00:05.750 becomes
     * 12:00:05, and the result is returned in seconds.
     */
    private fun getCurrDateWithTime() : Long{
        val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
        val currentDate = sdf.format(Date())
        Log.i("date:",currentDate)
        val parsedDate = sdf.parse(currentDate)
        Log.i("date:",parsedDate.toString())
        val millis = parsedDate.time / 1000
        Log.i("date:",millis.toString())
        return millis
    }

    /**
     * Calendar.add clamps the day to the target month's length, e.g. 31 August minus six months
     * gives the last day of February.
     */
    private fun subtractSixMonths():String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.MONTH, -6)
        val sdf = SimpleDateFormat("dd.MM.yyyy")
        return sdf.format(cal.time)
    }



    private fun setSpinner(jwt: String) {

        // The position of each label is used as the menu item id, so this order must match the
        // when block below.
        val list: MutableList<String> = arrayOf(getString(R.string.alltypes),
            getString(R.string._sent),getString(R.string._received),getString(R.string._exchange),getString(R.string._devices)).toMutableList()

        val popup = PopupMenu(mCtx,requireView().findViewById<TextView>(R.id.filter_filter))

        for (i in list.indices) {
            // The index serves as group id, item id and sort order alike.
            popup.menu.add(i, i, i, list[i])
        }
        popup.setOnMenuItemClickListener { item ->
            requireView().findViewById<TextView>(R.id.filter_filter).text = list[item.itemId]

            // Turns the chosen item id into the filter value sent to getFilteredHistory; id 0
            // clears the type filter.
            when(item.itemId){
                0->{type=""}
                1->{type="send"}
                2->{type="receive"}
                3->{type="exchange"}
                4->{type="device"}
            }
            // Refetches with the new type and the date range already chosen.
            getFilteredHistory(jwt,type,datetimeFrom,datetimeTo)
            checkFilters()
            Log.i("type and id: ",type+" "+item.itemId.toString())
            true
        }
        requireView().findViewById<ConstraintLayout>(R.id.filter_cl).setOnClickListener{
            popup.show()
        }

    }


    private fun dateDialogFrom(jwt: String){
        val cal = Calendar.getInstance()
        val year = cal[Calendar.YEAR]
        val month = cal[Calendar.MONTH]
        val day = cal[Calendar.DAY_OF_MONTH]

        // The date text is not zero padded, e.g. 5.3.2024; SimpleDateFormat still parses it with
        // dd.MM.yyyy, and convertToUnix turns it into midnight of that day.
        val dpd = DatePickerDialog(mCtx,  { picker, year, monthOfYear, dayOfMonth ->
            val selectedDate = dayOfMonth.toString() + "." + MONTHS[monthOfYear] + "." + year
            datetimeFrom = convertToUnix(selectedDate)
            requireView().findViewById<TextView>(R.id.from_date).text = selectedDate
            getFilteredHistory(jwt,type,datetimeFrom,datetimeTo)
            checkFilters()
        }, year, month, day)
        // Opens the picker on the stored lower bound rather than today; one is subtracted because
        // the formatted month is one-based while the picker expects zero-based.
        dpd.updateDate(convertUnixToYear(datetimeFrom!!).toInt(),convertUnixToMonth(datetimeFrom!!).toInt()-1,convertUnixToDay(
            datetimeFrom!!
        ).toInt())
        // Blocks choosing any day after today.
        dpd.datePicker.maxDate = System.currentTimeMillis()
        dpd.show()
    }
    private fun dateDialogTo(jwt: String){
        val cal = Calendar.getInstance()
        val year = cal[Calendar.YEAR]
        val month = cal[Calendar.MONTH]
        val day = cal[Calendar.DAY_OF_MONTH]

        val dpd = DatePickerDialog(mCtx,  { picker, year, monthOfYear, dayOfMonth ->
            val selectedDate = dayOfMonth.toString() + "." + MONTHS[monthOfYear] + "." + year
            // The upper bound is stored as midnight of the chosen day, not the end of that day.
            datetimeTo = convertToUnix(selectedDate)
            requireView().findViewById<TextView>(R.id.to_date).text = selectedDate
            getFilteredHistory(jwt,type,datetimeFrom,datetimeTo)
            checkFilters()
        }, year, month, day)
        dpd.updateDate(convertUnixToYear(datetimeTo!!).toInt(),convertUnixToMonth(datetimeTo!!).toInt()-1,convertUnixToDay(datetimeTo!!).toInt())
        dpd.datePicker.maxDate = System.currentTimeMillis()
        dpd.show()
    }


    /**
     * Parsing a date with no time part gives local midnight; dividing by 1000 converts
     * milliseconds to seconds. Text that does not match throws ParseException.
     */
    private fun convertToUnix(input : String) : Long {
        val sdf = SimpleDateFormat("dd.MM.yyyy")
        val currentDate = sdf.parse(input)
        val millis = currentDate.time / 1000
        Log.i("unix-free",millis.toString())
        return millis
    }

    private fun convertToUnixWithHours(input : String) : Long {
        val sdf = SimpleDateFormat("dd.MM.yyyy HH.mm.ss")
        val currentDate = sdf.parse(input)
        val millis = currentDate.time / 1000
        Log.i("unix-time",millis.toString())
        return millis
    }

    /**
     * Multiplies back to milliseconds and formats in the default time zone, the same zone
     * convertToUnix parses in, so a stored date round-trips to the same day.
     */
    private fun convertUnixToDay(timestamp: Long): String {
        return SimpleDateFormat("dd").format(Date(timestamp * 1000))
    }
    private fun convertUnixToYear(timestamp: Long): String {
        return SimpleDateFormat("yyyy").format(Date(timestamp * 1000))
    }
    private fun convertUnixToMonth(timestamp: Long): String {
        return SimpleDateFormat("MM").format(Date(timestamp * 1000))
    }

    /**
     * Maps the UI filter to request parameters. send and receive become type transfer with that
     * direction, exchange and device are sent as the type, and empty leaves both at all. Dates are
     * sent only if at least one is non-null, e.g. send with both dates set yields transfer, send,
     * from and to.
     */
    private fun getFilteredHistory(
        jwt: String,
        fType: String?,
        fDateF: Long?,
        fDateT: Long?
    ) {
        // page and isScrolling are local, so each call starts its own paging state, which the
        // scroll listener below captures and updates.
        var page = 1
        var type: String? = "all"
        var direction: String? = "all"
        var dateTimeFrom: Long? = null
        var dateTimeTo: Long? = null
        var isScrolling = true

        if (fType != null || fDateF != null || fDateT != null) {
            if (fDateF == null && fDateT == null) {
                when (fType) {
                    "send", "receive" -> {
                        type = "transfer";direction = fType
                    }
                    "exchange" -> type = fType
                    "device" -> type = fType
                }
            } else {
                when (fType) {
                    "send", "receive" -> {
                        type = "transfer";direction = fType
                    }
                    "exchange" -> type = fType
                    "device" -> type = fType
                }
                dateTimeFrom = fDateF
                dateTimeTo = fDateT
            }
        }
        Log.i("kind: ",type)
        Log.i("direction: ",direction)
        Log.i("dateF: ",dateTimeFrom.toString())
        Log.i("dateT: ",dateTimeTo.toString())
        // A new adapter is attached on every call, so a filter change replaces the shown list
        // instead of appending to it.
        val historyAdapter = HistoryAdapter(mCtx)
        val layoutManager = LinearLayoutManager(context)
        val recyclerView =
            requireView().findViewById<RecyclerView>(R.id.history_rv_new)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = historyAdapter
        requests.activityFeedQuery(
            restClient,
            jwt,
            page,
            type,
            "all",
            direction,
            dateTimeFrom,
            dateTimeTo
        ) { historyResponse ->
            if (view == null) return@activityFeedQuery
            val historyList: ArrayList<HistoryItem> =
                ArrayList<HistoryItem>()
            // A null response changes neither the list nor the empty card.
            if (historyResponse != null) {
                // Non-empty data shows the list and hides the empty card; null or empty data does
                // the reverse.
                if (historyResponse.data != null && historyResponse.data.isNotEmpty()) {
                    val emptyHistory =
                        requireView().findViewById<ConstraintLayout>(
                            R.id.no_transactions_card_ll_new
                        )
                    recyclerView.visibility = View.VISIBLE
                    emptyHistory.visibility = View.GONE
                    historyList.addAll(historyResponse.data)
                    historyAdapter.setHistory(historyList)
                    Log.i("historyList", historyList.toString())
                    // Page count from the first response limits how far scrolling can load.
                    val totalPages: Int = historyResponse.pages

                    // Opening details requires the parent fragment to be a
                    // BaseBottomSheetFragment; any other parent makes the cast throw.
                    historyAdapter.onItemClick = { historyItem ->
                        val detailsBottomSheet =
                            DetailsBottomSheet(mCtx, historyItem)
                        (getParentFragment() as BaseBottomSheetFragment).nestedFragment(detailsBottomSheet)
                    }
                    // loads the next page once the list is scrolled to its end
                    requireView().findViewById<RecyclerView>(R.id.history_rv_new).addOnScrollListener(
                        object : RecyclerView.OnScrollListener() {
                            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                                // Only downward scrolling can trigger a load.
                                if (dy > 0) {
                                    val currentItems = layoutManager.childCount
                                    val totalItems = layoutManager.itemCount
                                    val scrollOutItems =
                                        layoutManager.findFirstVisibleItemPosition()
                                    if (totalPages > page && isScrolling) {
                                        // True once the last item is on screen, e.g. 10 visible
                                        // rows starting at position 40 out of 50 items gives 50 >=
                                        // 50.
                                        if (currentItems + scrollOutItems >= totalItems) {
                                            // This blocks further requests until the pending page
                                            // arrives or fails and sets it back to true.
                                            isScrolling = false
                                            // The page is advanced before the request; the error
                                            // handler rolls it back.
                                            page += 1
                                            requests.activityFeedQuery(
                                                restClient,
                                                jwt,
                                                page,
                                                type,
                                                "all",
                                                direction,
                                                dateTimeFrom,
                                                dateTimeTo,
                                                // A failed page is asked for again on the next scroll.
                                                errorHandler = { page -= 1; isScrolling = true }
                                            ) { activityFeedQueryResponse ->
                                                activityFeedQueryResponse.data?.let { historyList.addAll(it) }
                                                // The whole accumulated list is handed to the
                                                // adapter again; null data leaves it unchanged but
                                                // still reopens the gate.
                                                historyAdapter.setHistory(historyList)
                                                isScrolling = true
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    )
                } else {
                    // Hides the list when the first page has no entries so only the empty card is
                    // visible.
                    recyclerView.visibility = View.GONE
                    val emptyHistory =
                        requireView().findViewById<ConstraintLayout>(
                            R.id.no_transactions_card_ll_new
                        )
                    emptyHistory.visibility = View.VISIBLE
                }
            }
        }
    }


}
