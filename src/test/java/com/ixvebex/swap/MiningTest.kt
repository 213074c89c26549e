/*
 * Drives the mining section of GeneralActivity under Robolectric: the hub's four buttons,
 * sub-account creation, the dashboard's pools, chart and profit calculator, the worker lists and
 * chart, and paged payouts and productivity. Tests reach the hub with openMining() and then open
 * screens from the top fragment with open(), which waits on a class object because its type
 * parameter is not reified. Expected figures come from the seeded account in miner, with
 * sub-accounts farm and garage and workers rig1 to rig3, or from sub-accounts a test adds to
 * Backend.server before the app opens. Routes are slowed, failed or rewritten with answering() and
 * failing().
 */
package com.ixvebex.swap

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.google.gson.Gson
import com.ixvebex.swap.Adapters.MiningPoolAdapter
import com.ixvebex.swap.Adapters.SubEarningAdapter
import com.ixvebex.swap.Adapters.WorkersAdapter
import com.ixvebex.swap.Responses.PaymentData
import com.ixvebex.swap.ui.Fragments.MiningFragment
import com.ixvebex.swap.ui.GeneralActivity.GeneralActivity
import com.ixvebex.swap.ui.Mining.CreateSubFragment
import com.ixvebex.swap.ui.Mining.DashboardFragment
import com.ixvebex.swap.ui.Mining.SubEarningFragment
import com.ixvebex.swap.ui.Mining.SubaccountFragment
import com.ixvebex.swap.ui.Mining.WorkerChartFragment
import com.ixvebex.swap.ui.Mining.WorkersFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import stubbackend.Sub
import stubbackend.Worker
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.TimeZone

/** J37-J43: the mining hub and its screens, reached from the bottom navigation's mining item. */
@RunWith(RobolectricTestRunner::class)
class MiningTest {
    /**
     * The seeded account whose farm and garage sub-accounts the hashrate ranges below refer to.
     */
    private val miner = "miner@example.com"

    private fun openMining(email: String): GeneralActivity {
        signIn(email)
        val a = openApp()
        // Clicks the mining bottom-navigation item on the activity itself, not through any
        // fragment.
        a.v<View>(R.id.mining).performClick()
        waitUntil("mining hub") { a.top() is MiningFragment }
        return a
    }

    private fun <T : Fragment> GeneralActivity.open(button: Int, cls: Class<T>): T {
        top()!!.v<View>(button).performClick()
        // The class object does both the instance check and the cast. After the wait the cast
        // cannot fail, and the !! only guards the nullable result.
        waitUntil(cls.simpleName) { cls.isInstance(top()) }
        return cls.cast(top())!!
    }

    private fun GeneralActivity.activeWorkers(): RecyclerView {
        val rv = open(R.id.workers_butt, WorkersFragment::class.java).v<RecyclerView>(R.id.active_w_rv)
        // In the seed only rig1 is active, so a single laid-out row means the list has loaded.
        waitUntil("rig1 row") { rv.childCount == 1 }
        return rv
    }

    /**
     * Reads only laid-out children, not adapter items, so rows scrolled out of view are left out.
     */
    private fun RecyclerView.texts(id: Int) =
        (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    private fun Fragment.text(id: Int) = v<TextView>(id).text.toString()

    /**
     * Returns an empty list when the chart has no data or no first data set, so waits on the size
     * can run before the chart is filled.
     */
    private fun LineChart.points(): List<Entry> = data?.dataSets?.get(0)?.entries.orEmpty()

    /**
     * A down and an up 50 ms apart, at the last pixel column and mid-height, act as a tap on the
     * rightmost point, which is the newest.
     */
    private fun LineChart.tapRightEnd() {
        val t = SystemClock.uptimeMillis()
        val x = width - 1f
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, height / 2f, 0))
        dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, height / 2f, 0))
    }

    /** The chart holds the server's hourly points for each range; a tap shows the newest point. */
    private fun checkChart(f: Fragment, chart: LineChart, unit: String) {
        // Points are hourly with both ends included: 24 h gives 25 points, 6 h gives 7 and 12 h
        // gives 13.
        waitUntil("24h chart") { chart.points().size == 25 }
        f.v<View>(R.id.six_h_butt).performClick()
        waitUntil("6h chart") { chart.points().size == 7 }
        f.v<View>(R.id.twelve_h_butt).performClick()
        waitUntil("12h chart") { chart.points().size == 13 }
        val newest = chart.points().maxByOrNull { it.x }!!
        // x holds epoch seconds as a Float, which keeps them only to a coarse step, so the check
        // allows a margin instead of demanding equality.
        assertTrue(Math.abs(newest.x - System.currentTimeMillis() / 1000f) < 300)
        chart.tapRightEnd()
        // The time label must show the tapped point's time: x seconds × 1000 as a Date, formatted
        // as dd.MM HH:mm in the default zone.
        assertEquals(SimpleDateFormat("dd.MM HH:mm").format(Date(newest.x.toLong() * 1000)), f.text(R.id.time_value))
        // The value label is the Float's text followed by the unit with no space between them; for
        // example, 101f gives 101.0TH/s.
        assertEquals("${newest.y}$unit", f.text(R.id.hs_value))
    }

    /** Picks entry [i] of the sub-account menu that the toolbar title opens. */
    private fun Fragment.pickSubaccount(i: Int) {
        v<View>(R.id.toolbar_title).performClick()
        // The popup is not clicked through its view; its listener is called directly with item i,
        // where 1 is the second sub-account.
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(i))
    }

    /**
     * Takes the number from text such as 98.5 TH/s. Another unit, a comma or any extra text makes
     * find return null, and the !! then fails the test.
     */
    private fun number(s: String) = Regex("^([\\d.]+) TH/s$").find(s)!!.groupValues[1].toDouble()

    @Test
    fun j37_hubButtonsOpenTheFourScreens() {
        val a = openMining(miner)
        // Each entry pairs a button and its screen with a pair of ids: the screen's spinner and
        // the screen's own back button.
        val screens = listOf(
            Triple(R.id.subaccounts_butt, SubaccountFragment::class.java, R.id.subaccount_pr to R.id.back_butt_sub),
            Triple(R.id.workers_butt, WorkersFragment::class.java, R.id.progress_workers to R.id.back_butt_workers),
            Triple(R.id.earning_butt, SubEarningFragment::class.java, R.id.earn_pb to R.id.back_butt_sub_earn),
            Triple(R.id.dashboard_butt, DashboardFragment::class.java, R.id.progress_dash to R.id.back_butt_dashboard)
        )
        for ((button, cls, ids) in screens) {
            val f = a.open(button, cls)
            waitUntil("${cls.simpleName} loaded") { f.v<View>(ids.first).visibility == View.GONE }
            settle(500)
            // The screen's own back button, not the back stack, must return to the hub.
            f.v<View>(ids.second).performClick()
            waitUntil("back to the hub") { a.top() is MiningFragment }
        }
    }

    @Test
    fun miningScreensComeBackAfterARotation() {
        val a = openMining(miner)
        // the hub's screens stacked as its buttons stack them, then a worker's chart on top
        for ((f, spinner) in listOf(SubaccountFragment(a) to R.id.subaccount_pr, CreateSubFragment(a) to null,
                DashboardFragment(a) to R.id.progress_dash, SubEarningFragment(a) to R.id.earn_pb, WorkersFragment(a) to R.id.progress_workers)) {
            // Screens are pushed in the order the hub's buttons would stack them;
            // CreateSubFragment has no spinner, so it is paired with null. Each wait needs this
            // exact instance on top and, where there is a spinner, that spinner gone.
            a.supportFragmentManager.beginTransaction().replace(R.id.container, f).addToBackStack(null).commit()
            waitUntil(f.javaClass.simpleName) { a.top() === f && (spinner == null || f.v<View>(spinner).visibility == View.GONE) }
        }
        val rv = a.top()!!.v<RecyclerView>(R.id.active_w_rv)
        waitUntil("rig1 row") { rv.childCount == 1 }
        // Opens rig1's chart on top of the stack before rotating.
        rv.getChildAt(0).performClick()
        waitUntil("worker chart") { a.top() is WorkerChartFragment }
        val b = rotate()
        val chart = b.restored<WorkerChartFragment>()
        // The restored chart must keep the worker, its sub-account title and its status, then load
        // its 24h points again.
        assertEquals(listOf("farm.rig1", "farm", "Active"), listOf(R.id.worker_title, R.id.toolbar_title, R.id.status_desc).map { chart.text(it) })
        waitUntil("24h chart") { chart.v<LineChart>(R.id.chart).points().size == 25 }
        // Back reaches each restored screen below the chart
        for (cls in listOf(WorkersFragment::class.java, SubEarningFragment::class.java,
                DashboardFragment::class.java, CreateSubFragment::class.java, SubaccountFragment::class.java, MiningFragment::class.java)) {
            // One pop per screen, in reverse push order, must reveal each restored screen in turn
            // and finally the hub.
            b.supportFragmentManager.popBackStack()
            waitUntil(cls.simpleName) { cls.isInstance(b.top()) }
        }
        settle()
    }

    @Test
    fun leavingMiningScreensBeforeTheirAnswersIsSafe() {
        val a = openMining(miner)
        // Passes each answer through after 300 ms, so screens can be left while their requests are
        // pending.
        val slow: (Any) -> Any = { Thread.sleep(300); it }
        answering("POST subaccounts", slow) { answering("POST subaccounts/flat", slow) {
            answering("POST coins/realtime", slow) { answering("POST subaccount/check", slow) {
                for ((button, cls) in listOf(R.id.subaccounts_butt to SubaccountFragment::class.java, R.id.workers_butt to WorkersFragment::class.java,
                        R.id.earning_butt to SubEarningFragment::class.java, R.id.dashboard_butt to DashboardFragment::class.java)) {
                    // Each screen is popped as soon as it is on top, before its slowed answers
                    // arrive.
                    a.open(button, cls)
                    a.supportFragmentManager.popBackStack()
                    waitUntil("hub") { a.top() is MiningFragment }
                    a.awaitWalletTotal()
                }
                val create = CreateSubFragment(a)
                a.supportFragmentManager.beginTransaction().replace(R.id.container, create).addToBackStack(null).commit()
                waitUntil("create") { a.top() === create }
                // Typing a name starts the slowed name check, and the screen is popped before that
                // check is answered.
                create.v<EditText>(R.id.new_sub_input).setText("late1")
                a.supportFragmentManager.popBackStack()
                waitUntil("hub") { a.top() is MiningFragment }
                // Long enough for every delayed answer to arrive after the screen that asked for
                // it is gone.
                settle(4000)
            } }
        } }
    }

    @Test
    fun miningScreensClearTheirOverlayWhenTheServerFails() {
        val a = openMining(miner)
        // The routes behind the four screens all fail, yet each screen's overlay must still be
        // hidden.
        failingAll("POST subaccounts", "POST workers/fetch", "POST coins/pools", "POST subaccount/payments/paged", "POST subaccount/performance-log") {
            for ((button, cls, spinner) in listOf(Triple(R.id.subaccounts_butt, SubaccountFragment::class.java, R.id.subaccount_pr),
                    Triple(R.id.workers_butt, WorkersFragment::class.java, R.id.progress_workers),
                    Triple(R.id.earning_butt, SubEarningFragment::class.java, R.id.earn_pb),
                    Triple(R.id.dashboard_butt, DashboardFragment::class.java, R.id.progress_dash))) {
                val f = a.open(button, cls)
                waitUntil("${cls.simpleName} overlay gone") { f.v<View>(spinner).visibility == View.GONE }
                a.supportFragmentManager.popBackStack()
                waitUntil("hub") { a.top() is MiningFragment }
                a.awaitWalletTotal()
            }
        }
    }

    @Test
    fun j38_subaccountsListedWithHashrates() {
        val f = openMining(miner).open(R.id.subaccounts_butt, SubaccountFragment::class.java)
        val rv = f.v<RecyclerView>(R.id.subaccount_rv)
        // At least the two seeded rows, farm and garage, must be laid out.
        waitUntil("sub-accounts") { rv.childCount >= 2 }
        // Names are zipped with their hashrates into a map, whose text serves as the failure
        // message, so a failing range shows every row.
        val rows = rv.texts(R.id.sub_name).zip(rv.texts(R.id.sub_hashrate)).toMap()
        // seed: farm's only live hashing worker runs 96-102 TH/s, garage's 28-31 TH/s
        assertTrue(rows.toString(), number(rows.getValue("farm")) in 96.0..102.0)
        assertTrue(rows.toString(), number(rows.getValue("garage")) in 28.0..31.0)
        // When sub-accounts exist, the regular create button is shown.
        assertEquals(View.VISIBLE, f.v<View>(R.id.create_subb_butt).visibility)
    }

    @Test
    fun j39_createdSubaccountIsListed() {
        val email = "creator@example.com"
        val a = openMining(email)
        val list = a.open(R.id.subaccounts_butt, SubaccountFragment::class.java)
        // A fresh account has no sub-accounts, so the empty-state create button is the way in.
        waitUntil("empty list") { list.v<View>(R.id.create_subb_butt_empty).visibility == View.VISIBLE }
        val f = a.open(R.id.create_subb_butt_empty, CreateSubFragment::class.java)
        f.v<EditText>(R.id.new_sub_input).setText("newfarm1")
        // The name check must report the name as available before creation is pressed.
        waitUntil("name check") { f.text(R.id.check_name) == a.getString(R.string.available) }
        f.v<Button>(R.id.new_sub_butt).performClick()
        waitUntil("success") { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Dismissing the success dialog with its negative button returns to the list, which must
        // then show only the new row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil("list again") { a.top() is SubaccountFragment }
        val rv = a.top()!!.v<RecyclerView>(R.id.subaccount_rv)
        waitUntil("new row") { rv.texts(R.id.sub_name) == listOf("newfarm1") }
        // The backend holds exactly that one sub-account.
        assertEquals(listOf("newfarm1"), Backend.server.account(email)!!.subs.map { it.title })
    }

    @Test
    fun createSubaccountTellsTakenAndBadNames() {
        val email = "namer@example.com"
        val a = openMining(email)
        val list = a.open(R.id.subaccounts_butt, SubaccountFragment::class.java)
        waitUntil("empty list") { list.v<View>(R.id.create_subb_butt_empty).visibility == View.VISIBLE }
        val f = a.open(R.id.create_subb_butt_empty, CreateSubFragment::class.java)
        val input = f.v<EditText>(R.id.new_sub_input)
        val label = f.v<TextView>(R.id.check_name)
        // garage is taken by the seeded account. ab is reported as available, yet creation still
        // fails, so both names end in the same error dialog.
        for (name in listOf("garage", "ab")) {
            input.setText(name)
            val taken = name == "garage"
            waitUntil("check $name") {
                label.text.toString() == a.getString(if (taken) R.string.not_available else R.string.available)
            }
            // Red marks a taken name and green an available one.
            assertEquals(if (taken) Color.RED else Color.GREEN, label.currentTextColor)
            f.v<Button>(R.id.new_sub_butt).performClick()
            waitUntil("error for $name") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Subaccount wasnt created", org.robolectric.Shadows.shadowOf(dialog).message.toString())
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            // Dismissing the error leaves the typed name in place.
            assertEquals(name, input.text.toString())
        }
        input.setText("")
        // Clearing the input hides the check label.
        assertEquals(View.GONE, label.visibility)
        assertTrue(Backend.server.account(email)!!.subs.isEmpty())
    }

    @Test
    fun j40_dashboardShowsPoolSubaccountChartAndProfit() {
        val a = openMining(miner)
        val f = a.open(R.id.dashboard_butt, DashboardFragment::class.java)
        val pools = f.v<RecyclerView>(R.id.address_rv)
        waitUntil("dashboard") {
            // Waits for three pool rows and for each of the three figures to be filled.
            pools.childCount == 3 && f.text(R.id.workers_desc).isNotEmpty() && f.text(R.id.total_income).isNotEmpty()
                && f.text(R.id.hash_now).isNotEmpty()
        }
        // pool: every hashing worker of the stand-in (at least rig1 and box1 of the seed)
        assertTrue(f.text(R.id.workers_desc).toInt() >= 2)
        // The pool hashrate may contain commas and may be in TH/s or PH/s.
        assertTrue(f.text(R.id.hashrate_pool_desc), Regex("^[\\d.,]+ [TP]H/s$").matches(f.text(R.id.hashrate_pool_desc)))
        val addresses = listOf("stratum.pool.example:3333", "stratum.pool.example:443", "eu.stratum.pool.example:3333")
        assertEquals(addresses, pools.texts(R.id.pool_address))
        // Copying from the second row puts exactly that row's address on the clipboard.
        pools.getChildAt(1).findViewById<View>(R.id.copy_button).performClick()
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(addresses[1], clip.getItemAt(0).text.toString())
        // the first sub-account: its stats and 24h income
        assertEquals("farm", f.text(R.id.toolbar_title))
        assertTrue(number(f.text(R.id.hash_now)) in 96.0..102.0)
        assertTrue(f.text(R.id.hash24).startsWith("24h: "))
        assertEquals("3" + a.getString(R.string._workers), f.text(R.id.workers_summ))
        // Of farm's 3 workers, 1 is active and 2 are inactive, with the counts joined to the
        // string resources.
        assertEquals("1" + a.getString(R.string._active) + "2" + a.getString(R.string._inactive), f.text(R.id.workers_howmuch))
        assertTrue(f.text(R.id.total_income).toDouble() > 0)
        checkChart(f, f.v(R.id.chart_dash), "TH/s")
        // 100 TH/s of 4e20 network hashrate, 144 blocks of 6.25 BTC a day, 30000 USD per BTC
        f.v<EditText>(R.id.profit_input).setText("100")
        // 100 TH/s over 4e20 H/s is 2.5e-7 of the network. The network earns 144 × 6.25 = 900 BTC
        // a day, so the share is 2.5e-7 × 900 = 0.000225 BTC.
        waitUntil("profit") { f.text(R.id.btc_profit) == "0.000225 (BTC)" }
        // 0.000225 × 30000 = 6.75 USD.
        assertEquals("6.75 (USD)", f.text(R.id.usd_profit))
        f.v<EditText>(R.id.profit_input).setText("")
        // An empty input resets both figures to their zero string resources.
        assertEquals(a.getString(R.string._0_000_btc), f.text(R.id.btc_profit))
        assertEquals(a.getString(R.string._0_000_usd), f.text(R.id.usd_profit))
    }

    @Test
    fun poolCopyTappedTwiceOrRowRecycledKeepsEachRowsAddress() {
        val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val adapter = MiningPoolAdapter(ctx)
        adapter.setPools(arrayListOf(MiningPool("a.pool.example:3333"), MiningPool("b.pool.example:443")))
        val holder = adapter.onCreateViewHolder(FrameLayout(ctx), 0)
        adapter.onBindViewHolder(holder, 0)
        // Two quick taps on the same row must still leave that row's address on the clipboard.
        holder.copyImg.performClick()
        holder.copyImg.performClick()
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("a.pool.example:3333", clipboard.primaryClip!!.getItemAt(0).text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))
        // After 2600 ms, the row shows its address again instead of a leftover label.
        assertEquals("a.pool.example:3333", holder.poolString.text.toString())
        // copied, then the holder is recycled for the other pool before the label goes
        holder.copyImg.performClick()
        // The holder is rebound to pool b while the label from the tap on pool a is still pending.
        // When the label is restored, it must show b's address.
        adapter.onBindViewHolder(holder, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))
        assertEquals("b.pool.example:443", holder.poolString.text.toString())
    }

    @Test
    fun screensWithoutSubaccountsSayHowToStart() {
        val a = openMining("nosubs@example.com")
        val workers = a.open(R.id.workers_butt, WorkersFragment::class.java)
        waitUntil("no sub-accounts") { workers.v<View>(R.id.no_subaccounts).visibility == View.VISIBLE }
        // Without sub-accounts, the workers screen shows its hint and hides the state tabs.
        assertEquals(View.GONE, workers.v<View>(R.id.active_title).visibility)
        workers.v<View>(R.id.back_butt_workers).performClick()
        waitUntil("hub") { a.top() is MiningFragment }
        val earn = a.open(R.id.earning_butt, SubEarningFragment::class.java)
        waitUntil("no sub-accounts") { earn.v<View>(R.id.no_subaccounts_earn).visibility == View.VISIBLE }
        assertEquals(View.GONE, earn.v<View>(R.id.earning_title).visibility)
        earn.v<View>(R.id.back_butt_sub_earn).performClick()
        waitUntil("hub") { a.top() is MiningFragment }
        val dash = a.open(R.id.dashboard_butt, DashboardFragment::class.java)
        // The dashboard offers to create a sub-account and hides the stats and chart blocks, while
        // the pools still load.
        waitUntil("create offered") { dash.v<View>(R.id.create_subb_dash).visibility == View.VISIBLE }
        assertEquals(View.GONE, dash.v<View>(R.id.acc_stats_cl).visibility)
        assertEquals(View.GONE, dash.v<View>(R.id.chart_dash_cl).visibility)
        waitUntil("pools") { dash.v<View>(R.id.progress_dash).visibility == View.GONE }
        // The dashboard's create button opens the creation screen.
        a.open(R.id.create_subb_dash, CreateSubFragment::class.java)
    }

    @Test
    fun emptyChartHistoryShowsAnEmptyChart() {
        val a = openMining(miner)
        // Stats are answered with an empty data array; the dashboard must still fill its figures
        // while its chart has no points.
        answering("POST subaccounts/stats", { JsonObject().apply { add("data", JsonArray()) } }) {
            val dash = a.open(R.id.dashboard_butt, DashboardFragment::class.java)
            waitUntil("dashboard") { dash.text(R.id.hash_now).isNotEmpty() }
            settle(500)
            assertTrue(dash.v<LineChart>(R.id.chart_dash).points().isEmpty())
            dash.v<View>(R.id.back_butt_dashboard).performClick()
            waitUntil("hub") { a.top() is MiningFragment }
            a.awaitWalletTotal()
        }
        // farm.rig1 is given an empty history, so its chart opens with no points.
        answering("POST workers/stats", { JsonObject().apply { add("data", JsonObject().apply { add("farm.rig1", JsonArray()) }) } }) {
            val rv = a.activeWorkers()
            rv.getChildAt(0).performClick()
            waitUntil("worker chart") { a.top() is WorkerChartFragment }
            settle(500)
            assertTrue(a.top()!!.v<LineChart>(R.id.chart).points().isEmpty())
        }
    }

    @Test
    fun j41_workersListedByState() {
        val f = openMining(miner).open(R.id.workers_butt, WorkersFragment::class.java)
        val lists = listOf(R.id.active_w_rv, R.id.inactive_w_rv, R.id.dead_w_rv)
        val tabs = listOf(R.id.active_title, R.id.inactive_title, R.id.dead_title)
        waitUntil("workers") { f.v<View>(R.id.progress_workers).visibility == View.GONE }
        // In the seed, rig1 is active, rig2 inactive and rig3 dead, so each tab shows one worker.
        for ((i, name) in listOf("farm.rig1", "farm.rig2", "farm.rig3").withIndex()) {
            f.v<View>(tabs[i]).performClick()
            val rv = f.v<RecyclerView>(lists[i])
            waitUntil("$name shown") { rv.texts(R.id.worker_name) == listOf(name) }
            // Only the selected list is visible; the other two are hidden.
            assertEquals(lists.map { if (it == rv.id) View.VISIBLE else View.GONE }, lists.map { f.v<View>(it).visibility })
        }
        f.v<View>(R.id.active_title).performClick()
        val rig1 = f.v<RecyclerView>(R.id.active_w_rv)
        waitUntil("rig1 row") { rig1.childCount == 1 }
        // rig1's realtime figure must fall inside its curve of 96 to 102 TH/s.
        assertTrue(number(rig1.getChildAt(0).findViewById<TextView>(R.id.real_t_desc).text.toString()) in 96.0..102.0)
    }

    @Test
    fun workerTappedBeforeTheListIsRedrawnOpensNothing() {
        val a = openMining(miner)
        val rv = a.activeWorkers()
        val adapter = rv.adapter as WorkersAdapter
        // Resets the adapter with a copy of its own list, then clicks the old child before the
        // list is laid out again. The click must open no chart.
        adapter.setWorkers(ArrayList(adapter.workerList))
        rv.getChildAt(0).performClick()
        settle()
        // settle lets any navigation the click might start run, and the workers screen must still
        // be on top afterwards.
        assertTrue(a.top() is WorkersFragment)
    }

    @Test
    fun anotherSubaccountWithoutWorkerDataShowsNoEarlierWorkers() {
        val f = openMining(miner).open(R.id.workers_butt, WorkersFragment::class.java)
        val rv = f.v<RecyclerView>(R.id.active_w_rv)
        waitUntil("rig1 row") { rv.adapter!!.itemCount == 1 && f.v<View>(R.id.progress_workers).visibility == View.GONE }
        // garage is answered with an empty object, which carries no worker data at all.
        answering("POST workers/fetch", { JsonObject() }) {
            f.pickSubaccount(1)
            assertEquals("garage", f.text(R.id.toolbar_title))
            waitUntil("garage answered") { f.v<View>(R.id.progress_workers).visibility == View.GONE }
            settle(300)
        }
        // farm's rig1 must not stay listed for garage.
        assertEquals(0, rv.adapter!!.itemCount)
    }

    @Test
    fun j42_workerFiguresAndChart() {
        val a = openMining(miner)
        val rv = a.activeWorkers()
        rv.getChildAt(0).performClick()
        waitUntil("worker chart") { a.top() is WorkerChartFragment }
        val f = a.top()!!
        assertEquals("farm.rig1", f.text(R.id.worker_title))
        assertEquals("farm", f.text(R.id.toolbar_title))
        assertEquals("Active", f.text(R.id.status_desc))
        // The realtime hashrate is an integer or a decimal, followed by TH/s.
        assertTrue(Regex("^\\d+(\\.\\d+)? TH/s$").matches(f.text(R.id.rt_desc)))
        val chart = f.v<LineChart>(R.id.chart)
        checkChart(f, chart, "TH/s")
        // seed: rig1's hourly curve, shown in TH/s
        assertTrue(chart.points().all { it.y in setOf(100f, 96f, 102f, 98f, 101f, 99f) })
    }

    @Test
    fun j43_payoutsAndProductivityPageOnScroll() {
        val email = "payouts@example.com"
        signIn(email)
        // a sub-account hashing for 40 days: 40 paid days, 41 productivity rows (today is open)
        val since = System.currentTimeMillis() / 1000 - 40 * 86400
        // The sub-account starts forty days back, in epoch seconds, and its worker starts at the
        // same moment. It is added to the backend before the app opens, so the earnings screen
        // sees it on first load.
        Backend.server.account(email)!!.subs.add(Sub(9001, "payfarm", false, since).also {
            it.workers.add(Worker("9002", "payfarm.rig", "active", 3000, listOf(1.0e14), since))
        })
        val a = openMining(email)
        val f = a.open(R.id.earning_butt, SubEarningFragment::class.java)
        // Row dates are compared in UTC, to the day.
        val day = SimpleDateFormat("dd.MM.yyyy").apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        for ((tab, id, total) in listOf(Triple(R.id.earning_title, R.id.earn_rv, 40), Triple(R.id.productivity_title, R.id.productivity_rv, 41))) {
            f.v<View>(tab).performClick()
            val rv = f.v<RecyclerView>(id)
            // Pages hold 15 rows, and the first page must be loaded and laid out.
            waitUntil("first page") { rv.adapter!!.itemCount == 15 && rv.childCount > 0 }
            val dateId = if (id == R.id.earn_rv) R.id.sub_earning_date else R.id.prod_earning_date
            // newest first: yesterday's payout, today's productivity
            val first = if (id == R.id.earn_rv) now - 86_400_000 else now
            // Payouts start with yesterday and productivity with today, which is still open. Times
            // here are in milliseconds.
            assertEquals(day.format(Date(first)), rv.getChildAt(0).findViewById<TextView>(dateId).text.toString())
            // Each scroll to the end loads one more page: 15 rows become 30, then 40 payouts or 41
            // productivity rows.
            for (expected in listOf(30, total)) {
                rv.scrollBy(0, 100_000)
                waitUntil("$expected rows") { rv.adapter!!.itemCount == expected }
            }
        }
    }

    @Test
    fun recycledPayoutRowWithoutLinkHidesTheArrow() {
        val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val adapter = SubEarningAdapter(ctx)
        // The link is quoted into the JSON. A null link is written as the bare word null, which
        // gives a JSON null.
        fun payment(link: String?) = Gson().fromJson("{\"datetime\":\"2024-03-01T10:00:00.000Z\",\"amount\":0.001,\"txLink\":${link?.let { "\"$it\"" }}}", PaymentData::class.java)
        adapter.setPayments(arrayListOf(payment("https://explorer.example/tx/1"), payment(null)))
        val holder = adapter.onCreateViewHolder(FrameLayout(ctx), 0)
        adapter.onBindViewHolder(holder, 0)
        assertEquals(View.VISIBLE, holder.arrow.visibility)
        // Rebinding the holder to the row without a link must hide the arrow and remove its click
        // listener.
        adapter.onBindViewHolder(holder, 1)
        assertEquals(View.GONE, holder.arrow.visibility)
        assertFalse(holder.arrow.hasOnClickListeners())
    }

    @Test
    fun anotherSubaccountPagesOnlyItsOwnPayoutsAndProductivity() {
        val email = "payswitch@example.com"
        signIn(email)
        val now = System.currentTimeMillis() / 1000
        // 40 and 20 days of hashing: 40 / 20 payouts, 41 / 21 productivity rows
        for ((id, title, days) in listOf(Triple(9101, "payfirst", 40), Triple(9103, "paysecond", 20))) {
            // The sub-accounts get ids 9101 and 9103, and their workers get the next id. Each
            // worker starts when its sub-account does.
            Backend.server.account(email)!!.subs.add(Sub(id, title, false, now - days * 86400L).also {
                it.workers.add(Worker("${id + 1}", "$title.rig", "active", 3000, listOf(1.0e14), now - days * 86400L))
            })
        }
        val a = openMining(email)
        val f = a.open(R.id.earning_butt, SubEarningFragment::class.java)
        // Both lists of the first sub-account must show a full first page before the switch.
        waitUntil("first account") { f.v<RecyclerView>(R.id.earn_rv).adapter!!.itemCount == 15 && f.v<RecyclerView>(R.id.productivity_rv).adapter!!.itemCount == 15 }
        // Switches to the second sub-account, paysecond.
        f.pickSubaccount(1)
        waitUntil("second account") { f.v<View>(R.id.earn_pb).visibility == View.GONE }
        settle(500)
        for ((tab, id, total) in listOf(Triple(R.id.earning_title, R.id.earn_rv, 20), Triple(R.id.productivity_title, R.id.productivity_rv, 21))) {
            f.v<View>(tab).performClick()
            val rv = f.v<RecyclerView>(id)
            // The switch resets each list to a fresh first page of 15 rows.
            assertEquals(15, rv.adapter!!.itemCount)
            // After two scrolls, each followed by a settle, the count must stop at the second
            // account's 20 or 21 rather than run on toward the first account's 40 or 41.
            repeat(2) { rv.scrollBy(0, 100_000); settle(600) }
            assertEquals(total, rv.adapter!!.itemCount)
        }
    }
}
