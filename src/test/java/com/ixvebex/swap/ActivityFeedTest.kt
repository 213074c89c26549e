/*
 * Robolectric tests that drive the activity feed end to end. history() signs accounts in and
 * builds their transactions through the app's own Requests calls against Backend.server. Each test
 * then opens the app, reaches the feed through the drawer, the wallet's history button or the
 * bottom navigation, and checks row counts, titles and visibility. Every check waits through
 * waitUntil or waitRows because the requests answer asynchronously. The asserts show the feed
 * paging ten rows at a time and filtering by type and date, both in the bottom sheet and on the
 * full screen, and coming back intact after rotation, failures and early exits.
 */
package com.ixvebex.swap

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.SystemClock
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.ixvebex.swap.Adapters.HistoryAdapter
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.RequestsData.BuyDeviceRequest
import com.ixvebex.swap.RequestsData.DeviceToBuy
import com.ixvebex.swap.RequestsData.NewCurrSendRequest
import com.ixvebex.swap.ui.ActivityBottomSheet
import com.ixvebex.swap.ui.BaseBottomSheetFragment
import com.ixvebex.swap.ui.DetailsBottomSheet
import com.ixvebex.swap.ui.Fragments.ActivityFragment
import com.ixvebex.swap.ui.Fragments.FilterFragment
import com.ixvebex.swap.ui.Fragments.HistoryItemFragment
import com.ixvebex.swap.ui.GeneralActivity.GeneralActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.junit.Test
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import stubbackend.Item
import java.util.Calendar

/** J26 the activity sheet, J27 the full-screen activity; the feed's filter and paging rules. */
@RunWith(RobolectricTestRunner::class)
class ActivityFeedTest {
    /**
     * One Requests instance serves every helper and test, and each call is given a fresh
     * RestClient.
     */
    private val requests = Requests()
    /**
     * Returns the token of whichever account signed in last. The "" default gives an empty string
     * rather than null when no token is stored.
     */
    private fun jwt() = prefs().getString("accessToken", "")!!
    /**
     * Titles are compared through the string resources, so the asserts hold whatever the app's
     * texts say.
     */
    private fun str(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /**
     * Signs [me] in with history made through the app's requests: [received] BTC sends to [me] from
     * another account, then [sent] sends from [me] back to it, [exchanges] BTC->USD buys and
     * [devices] device purchases by [me].
     */
    private fun history(me: String, received: Int, sent: Int = 0, exchanges: Int = 0, devices: Int = 0) {
        // The other account's token is read before signIn(me), so that afterwards jwt() returns
        // the token of me, which the later loops and every caller rely on.
        signIn("from-$me"); val other = jwt()
        signIn(me)
        // Both BTC addresses are read straight from Backend.server's account records rather than
        // through a request.
        val mine = Backend.server.account(me)!!.addresses["BTC"]!!
        val theirs = Backend.server.account("from-$me")!!.addresses["BTC"]!!
        // done counts the callbacks that have arrived, and count fails the test at once if a call
        // reports failure.
        var done = 0
        fun count(ok: Boolean) { assertTrue(ok); done++ }
        // one at a time, so the feed's order is the order of the requests
        for (i in 1..received) { requests.sendCurrNew(RestClient(), other, NewCurrSendRequest("BTC", mine, 0.0, "0.0001")) { count(it.ok) }; waitUntil("sent") { done == i } }
        // The wait targets are cumulative: with received = 3, the first send waits for done == 4.
        // Each phase therefore starts only after the one before has fully answered.
        for (i in 1..sent) { requests.sendCurrNew(RestClient(), jwt(), NewCurrSendRequest("BTC", theirs, 0.0, "0.0002")) { count(it.ok) }; waitUntil("sent") { done == received + i } }
        // An exchange or a device purchase counts as done when status is 0. This 0.001 exchange to
        // USD is the row later shown as 29.91 (USD).
        for (i in 1..exchanges) { requests.currencyBuy(RestClient(), jwt(), CurrencySBRequest("USD", "0.001")) { count(it.status == 0) }; waitUntil("bought") { done == received + sent + i } }
        for (i in 1..devices) { requests.buyDevices(RestClient(), jwt(), BuyDeviceRequest(arrayListOf(DeviceToBuy(1, 1)))) { count(it.status == 0) }; waitUntil("device bought") { done == received + sent + exchanges + i } }
    }

    /** Taps row [pos] of the drawer's list as a finger would. */
    private fun GeneralActivity.drawerRow(pos: Int) {
        // The row must already have a view holder, that is, be laid out, or the !! throws.
        val rv = v<RecyclerView>(R.id.navigation_rv)
        val row = rv.findViewHolderForAdapterPosition(pos)!!.itemView
        val x = row.left + row.width / 2f; val y = row.top + row.height / 2f; val t = SystemClock.uptimeMillis()
        // A down and an up at the same point, 50 ms apart, form a single tap that goes through the
        // list's own touch handling rather than performClick.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        settle(300)
    }

    private fun GeneralActivity.sheetFeed(): ActivityBottomSheet {
        var feed: ActivityBottomSheet? = null
        waitUntil("activity sheet") {
            // singleOrNull gives null while there is no sheet or more than one. The wait keeps
            // polling until exactly one sheet holds exactly one ActivityBottomSheet whose view
            // exists.
            feed = supportFragmentManager.fragments.filterIsInstance<BaseBottomSheetFragment>().singleOrNull()
                ?.childFragmentManager?.fragments?.filterIsInstance<ActivityBottomSheet>()?.singleOrNull()
            feed?.view != null
        }
        return feed!!
    }

    private fun RecyclerView.titles(): List<String> {
        // Measuring 1080 wide and up to 20000 tall lets every row be laid out. Rows outside the
        // laid-out area would have no view holder, and the !! below would throw.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.title_h).text.toString() }
    }

    /**
     * Needs both the count and a visible list, since an empty result hides the list behind the
     * no-transactions card. For example, waitRows(rv, 8) after a reset also waits for the list to
     * come back.
     */
    private fun waitRows(rv: RecyclerView, n: Int) = waitUntil("$n rows") { rv.adapter?.itemCount == n && rv.visibility == View.VISIBLE }

    /** Scrolls the list down to its end, as a finger would (the scroll listener pages on it). */
    private fun RecyclerView.scrollToEnd() {
        // A 600-pixel-tall layout makes the list shorter than its rows, so there is room to
        // scroll. scrollBy then stops at the last row and fires the scroll listener.
        layout(0, 0, 1080, 600)
        scrollBy(0, 100_000)
        settle(300)
    }

    /** The feed's first page as the stand-in serves it, newest first. */
    private fun feedItems(): List<HistoryItem> {
        var items: List<HistoryItem>? = null
        // Page 1 with all three filters at "all" and no dates asks for the unfiltered feed. The
        // callback only stores data, and the wait below ends once it has arrived.
        requests.activityFeedQuery(RestClient(), jwt(), 1, "all", "all", "all", null, null) { items = it.data }
        waitUntil("feed") { items != null }
        return items!!
    }

    /**
     * Adding rather than replacing keeps the screens beneath alive, and each push gets a back
     * stack entry, so popBackStack returns to the screen before it.
     */
    private fun GeneralActivity.push(f: Fragment) =
        supportFragmentManager.beginTransaction().add(R.id.container, f).addToBackStack(null).commit()

    /** Shows the activity sheet with [details] opened in it. */
    private fun GeneralActivity.sheetWith(details: DetailsBottomSheet): BaseBottomSheetFragment {
        // The sheet is shown and settled first, because its instance is found in the fragment
        // manager only after the show transaction has run.
        BaseBottomSheetFragment(this).show(supportFragmentManager, null); settle()
        return supportFragmentManager.fragments.filterIsInstance<BaseBottomSheetFragment>().single().also { it.nestedFragment(details); settle() }
    }

    private fun pickDate(daysAgo: Int) {
        // The cast fails unless the dialog opened last is the date picker.
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // For example, pickDate(10) run on 5 March of a non-leap year sets 23 February, because
        // Calendar.add carries into the month and year.
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -daysAgo) }
        dialog.updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        // Pressing the positive button hands the date to the screen, as a user's OK would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(300)
    }

    @Test
    fun drawerActivityRowOpensSheetWithFeedPagedOnScroll() {
        // Twelve receives fill a first page of 10 and leave 2 for the second page.
        history("sheet@example.com", received = 12)
        val act = openApp()
        act.drawerRow(1)
        val rv = act.sheetFeed().v<RecyclerView>(R.id.history_rv_new)
        waitRows(rv, 10)
        assertEquals(List(10) { str(R.string._received) }, rv.titles())
        rv.scrollToEnd()
        waitRows(rv, 12)
    }

    @Test
    fun feedScreensComeBackAfterARotation() {
        history("feedrotate@example.com", received = 1, exchanges = 1)
        // feedItems lists rows newest first, so the exchange, made after the receive, comes out
        // first.
        val (exchange, received) = feedItems()
        var act = openApp()
        // Three screens are stacked, each built with its own data, and the sheet with details goes
        // on top, so the rotation must restore all four with their contents.
        act.push(ActivityFragment(act, "exchange", null, null)); act.push(FilterFragment(act)); act.push(HistoryItemFragment(act, exchange))
        act.sheetWith(DetailsBottomSheet(act, received))
        act = rotate()
        val sheet = act.restored<BaseBottomSheetFragment>().childFragmentManager.fragments
        // Exactly one feed must be inside the restored sheet; a restore that also added it again
        // would leave two.
        assertEquals(1, sheet.filterIsInstance<ActivityBottomSheet>().size)
        // 0.0001 BTC is the amount history() sent in each receive, and 29.91 (USD) is the exchange
        // row's value.
        assertEquals("0.0001 BTC", sheet.filterIsInstance<DetailsBottomSheet>().single().v<TextView>(R.id.amount).text.toString())
        assertEquals("29.91 (USD)", act.restored<HistoryItemFragment>().v<TextView>(R.id.amount).text.toString())
        act.restored<FilterFragment>()
        // The restored list keeps its exchange filter, so it reloads just the single exchange row.
        waitRows(act.restored<ActivityFragment>().v(R.id.history_rv), 1)
    }

    @Test
    fun leavingBeforeTheFeedAnswersOrTheCopyNoticeEnds() {
        history("feedleave@example.com", received = 1)
        val received = feedItems().single()
        val act = openApp()
        // With the saved rate removed, the screens opened below leave amount_usd empty, as the
        // asserts require.
        prefs().edit().remove("btcRate").commit() // no rate saved yet: the USD row stays empty
        val fm = act.supportFragmentManager
        act.v<BottomNavigationView>(R.id.bottom_navigation).findViewById<View>(R.id.activity).performClick()
        fm.executePendingTransactions()
        (act.top() as ActivityFragment).v<View>(R.id.filter_button).performClick() // replaced before the feed answers
        fm.executePendingTransactions()
        BaseBottomSheetFragment(act).show(fm, null)
        fm.executePendingTransactions()
        // The sheet is dismissed as soon as its children exist, so its feed request answers after
        // the view is gone.
        val sheet = fm.fragments.filterIsInstance<BaseBottomSheetFragment>().single()
        sheet.childFragmentManager.executePendingTransactions()
        sheet.dismiss(); fm.executePendingTransactions() // closed before the feed answers
        // settle(500) lets both abandoned feed requests answer, and the test fails if a late
        // answer touches a view that no longer exists.
        settle(500)

        act.push(HistoryItemFragment(act, received)); settle()
        assertEquals("", act.top()!!.v<TextView>(R.id.amount_usd).text.toString())
        act.push(DetailsBottomSheet(act, received)); settle()
        val details = act.top()!!
        assertEquals("", details.v<TextView>(R.id.amount_usd).text.toString())
        // The copy notice is started and the screen is popped at once; settle(2000) then runs past
        // the notice's end with the screen gone.
        details.v<View>(R.id.copy_address_details).performClick()
        fm.popBackStack(); fm.executePendingTransactions() // left while "copied" shows
        settle(2000)
    }

    @Test
    fun recycledFeedRowDropsThePendingGrey() {
        // A themed context is built because the adapter inflates rows here outside any activity.
        val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val adapter = HistoryAdapter(ctx)
        fun item(json: String) = Gson().fromJson(json, HistoryItem::class.java)
        // The first item is a pending transfer with 0 of 3 confirmations; the second is a device
        // purchase with no status.
        adapter.setHistory(arrayListOf(
            item("""{"id":1,"kind":"transfer","space":"btc","createdAt":1.7E9,"body":{"amount":-0.001,"fee":0,"direction":"send","coin":"BTC","status":"pending","confirmations":0,"confirmationsRequired":3}}"""),
            item("""{"id":2,"kind":"device","space":"invest","createdAt":1.7E9,"body":{"amount":-900,"fee":0,"direction":"send","currency":"USD"}}""")))
        // One holder is bound to both positions in turn, as a list reusing a scrolled-off row
        // would do.
        val holder = adapter.onCreateViewHolder(FrameLayout(ctx), 0)
        adapter.onBindViewHolder(holder, 0)
        assertNotNull(holder.imgIc.colorFilter)
        adapter.onBindViewHolder(holder, 1)
        // The device row must clear the colour filter left behind by the pending row.
        assertNull(holder.imgIc.colorFilter)
    }

    @Test
    fun sheetFiltersByTypeAndDateAndResets() {
        // Three receives, one send, two exchanges and one device purchase make 7 rows, and the
        // older receive added below makes 8.
        history("sheetfilter@example.com", received = 3, sent = 1, exchanges = 2, devices = 1)
        // one older receive, 20 days back, straight into the stand-in's history
        Backend.server.account("sheetfilter@example.com")!!.history.run {
            // The copy goes in at index 0 with its id raised by 100000 so ids stay distinct, and
            // its createdAt, in seconds, is moved back 20 days of 86400 s each.
            val r = first(); add(0, Item(r.id + 100_000, r.kind, r.space, r.createdAt - 20 * 86400, r.body))
        }
        val act = openApp()
        act.top()!!.v<ImageView>(R.id.history_button_wallet).performClick()   // the wallet's history button
        val feed = act.sheetFeed()
        val rv = feed.v<RecyclerView>(R.id.history_rv_new)
        val fab = feed.v<FloatingActionButton>(R.id.fab)
        waitRows(rv, 8)

        // Opens the type popup and clicks the menu item at index. Here 1 is Sent, 2 Received, 3
        // Exchange and 4 Device purchase, as the asserts show.
        fun type(index: Int) {
            feed.v<View>(R.id.filter_cl).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(index))
        }
        type(1)
        waitRows(rv, 1); assertEquals(listOf(str(R.string._sent)), rv.titles())
        assertEquals(str(R.string._sent), feed.v<TextView>(R.id.filter_filter).text.toString())
        // The reset button is shown once any filter is active.
        assertTrue(fab.isOrWillBeShown)
        type(3)
        waitRows(rv, 2); assertEquals(List(2) { str(R.string._exchange) }, rv.titles())
        type(4)
        waitRows(rv, 1); assertEquals(listOf(str(R.string._device_purchase)), rv.titles())
        type(2)
        // Four receives remain: the three recent ones and the one from 20 days ago.
        waitRows(rv, 4)
        feed.v<View>(R.id.from_cl).performClick(); pickDate(10)
        // A from date of 10 days ago drops the 20-day-old receive, leaving 3.
        waitRows(rv, 3); assertEquals(List(3) { str(R.string._received) }, rv.titles())
        feed.v<View>(R.id.to_cl).performClick(); pickDate(15)
        // A to date of 15 days ago, earlier than the from date of 10 days ago, leaves an empty
        // range, so the empty card replaces the list.
        waitUntil("empty card") { feed.v<View>(R.id.no_transactions_card_ll_new).visibility == View.VISIBLE }
        assertEquals(View.GONE, rv.visibility)

        // The button clears both the type and the dates, bringing back all 8 rows and the
        // all-types label.
        fab.performClick()
        waitRows(rv, 8)
        assertEquals(str(R.string.alltypes), feed.v<TextView>(R.id.filter_filter).text.toString())
        assertEquals(View.GONE, feed.v<View>(R.id.no_transactions_card_ll_new).visibility)
    }

    @Test
    fun feedRequestSendsItsPageAndFilter() {
        // Eleven receives and one send: at ten rows a page, page 2 of the receive-only feed holds
        // just the 11th receive. Unfiltered, page 2 would hold two rows; page 1 would hold ten.
        history("feedrequest@example.com", received = 11, sent = 1)
        var res: HistoryResponse? = null
        requests.activityFeed(RestClient(), jwt(), HistoryRequest(2, "transfer", "btc", "receive", null, null)) { res = it }
        waitUntil("feed") { res != null }
        assertEquals(2, res!!.page)
        assertEquals(listOf("receive"), res!!.data!!.map { it.body.direction })
    }

    @Test
    fun sheetPagingStopsAtLastPageAndStartsAgainAfterAFilter() {
        // Twenty-one receives and two sends make 23 rows, in three pages of 10, 10 and 3.
        history("sheetpages@example.com", received = 21, sent = 2)
        val act = openApp()
        act.drawerRow(1)
        val feed = act.sheetFeed()
        var rv = feed.v<RecyclerView>(R.id.history_rv_new)
        waitRows(rv, 10)
        rv.scrollToEnd(); waitRows(rv, 20)
        rv.scrollToEnd(); waitRows(rv, 23)
        // A scroll past the last page must add no rows, so the count stays at 23.
        rv.scrollToEnd(); settle(500)
        assertEquals(23, rv.adapter!!.itemCount)

        feed.v<View>(R.id.filter_cl).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Item 2 filters to receives, and paging starts over from page 1: 10 rows, then 20, then
        // 21.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(2))
        waitRows(rv, 10)
        assertEquals(List(10) { str(R.string._received) }, rv.titles())
        rv.scrollToEnd(); waitRows(rv, 20)
        rv.scrollToEnd(); waitRows(rv, 21)
        assertEquals(List(21) { str(R.string._received) }, rv.titles())
    }

    @Test
    fun bottomNavigationActivityFiltersByTypeAndOpensAnItem() {
        // Two receives and one exchange give 3 rows.
        history("fullactivity@example.com", received = 2, exchanges = 1)
        val act = openApp()
        act.v<BottomNavigationView>(R.id.bottom_navigation).findViewById<View>(R.id.activity).performClick()
        settle()
        val list = act.top() as ActivityFragment
        waitRows(list.v(R.id.history_rv), 3)
        // The spinner must be hidden once the rows have loaded.
        assertEquals(View.GONE, list.v<View>(R.id.progressHistory).visibility)

        list.v<View>(R.id.filter_button).performClick(); settle()
        val filter = act.top() as FilterFragment
        filter.v<View>(R.id.type_chooser).performClick()
        // Item 2 of the type dialog is Exchange, and the choice is shown in the chooser before
        // Apply is pressed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertEquals(str(R.string._exchange), filter.v<TextView>(R.id.type_chooser).text.toString())
        filter.v<View>(R.id.apply_button).performClick(); settle()

        // After Apply, an ActivityFragment is on top, holding only the exchange row.
        val exchanges = act.top() as ActivityFragment
        val rv = exchanges.v<RecyclerView>(R.id.history_rv)
        waitRows(rv, 1)
        assertEquals(listOf(str(R.string._exchange)), rv.titles())
        // Tapping the row opens its details screen.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick(); settle()
        val item = act.top() as HistoryItemFragment
        assertEquals(str(R.string._exchange), item.v<TextView>(R.id.type_title).text.toString())
        // 0.001 BTC at 30000 USD less the 0.3 % fee
        assertEquals("29.91 (USD)", item.v<TextView>(R.id.amount).text.toString())
    }

    @Test
    fun failedFeedStopsTheSpinnerAndAFailedPageLoadsOnTheNextScroll() {
        // Twelve receives give a first page of 10 and a second page of 2.
        history("feedfail@example.com", received = 12)
        val act = openApp()
        // While the feed GET fails, the first load must still end with the spinner hidden.
        failing("GET swap-base/me/feed") {
            act.v<BottomNavigationView>(R.id.bottom_navigation).findViewById<View>(R.id.activity).performClick()
            waitUntil("spinner stopped") { (act.top() as? ActivityFragment)?.view?.findViewById<View>(R.id.progressHistory)?.visibility == View.GONE }
        }
        // A fresh list opened with no filters loads normally once the failures stop.
        act.push(ActivityFragment(act, null, null, null)); settle()
        val rv = (act.top() as ActivityFragment).v<RecyclerView>(R.id.history_rv)
        waitRows(rv, 10)
        // The page-2 request fails during this scroll. Scrolling up 300 pixels and down again then
        // makes a new scroll to the end, since a list already at its end cannot move, and that
        // retry must load the 2 missing rows.
        failing("GET swap-base/me/feed") { rv.scrollToEnd() }
        rv.scrollBy(0, -300); rv.scrollToEnd()
        waitRows(rv, 12)

        // The same failed-then-retried page is checked in the drawer's sheet.
        act.drawerRow(1)
        val srv = act.sheetFeed().v<RecyclerView>(R.id.history_rv_new)
        waitRows(srv, 10)
        failing("GET swap-base/me/feed") { srv.scrollToEnd() }
        srv.scrollBy(0, -300); srv.scrollToEnd()
        waitRows(srv, 12)
    }

    @Test
    fun filterScreenAppliesADateRangeAndResetShowsAll() {
        // Two receives plus one copy moved 20 days back give 3 rows.
        history("filterdates@example.com", received = 2)
        Backend.server.account("filterdates@example.com")!!.history.run {
            val r = first(); add(0, Item(r.id + 100_000, r.kind, r.space, r.createdAt - 20 * 86400, r.body))
        }
        val act = openApp()
        act.v<BottomNavigationView>(R.id.bottom_navigation).findViewById<View>(R.id.activity).performClick(); settle()
        waitRows((act.top() as ActivityFragment).v(R.id.history_rv), 3)

        (act.top() as ActivityFragment).v<View>(R.id.filter_button).performClick(); settle()
        var filter = act.top() as FilterFragment
        filter.v<View>(R.id.from_date).performClick(); pickDate(25)
        // A range from 25 to 15 days ago covers only the 20-day-old copy.
        filter.v<View>(R.id.to_date).performClick(); pickDate(15)
        filter.v<View>(R.id.apply_button).performClick(); settle()
        waitRows((act.top() as ActivityFragment).v(R.id.history_rv), 1)

        (act.top() as ActivityFragment).v<View>(R.id.filter_button).performClick(); settle()
        filter = act.top() as FilterFragment
        filter.v<View>(R.id.to_date).performClick(); pickDate(15)
        // Reset must drop the to date just picked as well as the range applied before, bringing
        // back all 3 rows.
        filter.v<View>(R.id.reset_button).performClick(); settle()
        waitRows((act.top() as ActivityFragment).v(R.id.history_rv), 3)
    }
}
