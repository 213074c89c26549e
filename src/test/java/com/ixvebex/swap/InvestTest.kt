/*
 * Drives the invest section of GeneralActivity under Robolectric against the backend held in
 * Backend.server, tapping the app's own views and checking both the screens and the server's
 * balances and devices. Each test starts with hub(). The helpers own(), open(), pay(), back() and
 * sellFinal() then walk the fragment stack from whichever fragment is on top. Expected figures
 * follow the seeded data: a BTC balance of 0.05, a rate of 30000 USD per BTC and device prices
 * such as 900 USD for an HX-60. Routes are slowed or failed with answering() and failing() so the
 * tests can check that overlays clear and that leaving a screen early does no harm.
 */
package com.ixvebex.swap

import android.app.AlertDialog
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.ebanx.swipebtn.SwipeButton
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixvebex.swap.Adapters.BuyDeviceAdapter
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.RequestsData.BuyDeviceOtpRequest
import com.ixvebex.swap.RequestsData.BuyDeviceRequest
import com.ixvebex.swap.RequestsData.DeviceToBuy
import com.ixvebex.swap.RequestsData.OtpRequest
import com.ixvebex.swap.ui.Fragments.Auth.ConfirmationFaFragment
import com.ixvebex.swap.ui.Fragments.BuyDeviceFragment
import com.ixvebex.swap.ui.Fragments.InvestFragment
import com.ixvebex.swap.ui.Fragments.MyDevicesFragment
import com.ixvebex.swap.ui.Fragments.OfferFragment
import com.ixvebex.swap.ui.Fragments.ReportFragment
import com.ixvebex.swap.ui.Fragments.SellDFinalFragment
import com.ixvebex.swap.ui.Fragments.SellDeviceFragment
import com.ixvebex.swap.ui.Fragments.StatisticFragment
import com.ixvebex.swap.ui.GeneralActivity.GeneralActivity
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubbackend.Worker

/** J44-J50: the invest hub and its screens, reached from GeneralActivity's bottom navigation. */
@RunWith(RobolectricTestRunner::class)
class InvestTest {
    /**
     * Only hub() sets this, and rotate() replaces it in the rotation test. Every helper below
     * reads the top fragment through it, so hub() must run first.
     */
    private lateinit var act: GeneralActivity

    /** Signs in, starts GeneralActivity (its first screen stores the BTC rate and the 2FA flag) and taps "invest". */
    private fun hub(email: String, tfa: Boolean = false): InvestFragment {
        signIn(email)
        // 2FA is switched on before the activity is built, so the flag stored when the activity
        // starts is already on.
        if (tfa) enable2fa(email)
        hostImages()
        appController = Robolectric.buildActivity(GeneralActivity::class.java).setup()
        act = appController.get()
        // Both preferences must exist, and the wallet total must be shown, before navigating. The
        // hub is therefore reached only after the first screen's answers have arrived.
        waitUntil("rate and 2FA flag") { prefs().contains("btcRate") && prefs().contains("2FA") }
        act.awaitWalletTotal()
        act.v<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.invest
        waitUntil("invest hub") { act.top() is InvestFragment }
        return act.top() as InvestFragment
    }

    /**
     * Returns the access token saved at sign-in. The !! fails the test at once if the token is
     * missing, so call this only after signIn.
     */
    private fun jwt() = prefs().getString("accessToken", null)!!

    /** Turns 2FA on through the app's own requests, as Settings' steps 2 and 4 do. */
    private fun enable2fa(email: String) {
        var key: String? = null
        // The key request is answered before activation is sent. The code passed to activateFA is
        // the one the backend computes for this email at that moment.
        Requests().getKey(RestClient(), jwt()) { key = it.key }
        waitUntil("otp key") { key != null }
        var on = false
        Requests().activateFA(RestClient(), jwt(), OtpRequest(Backend.server.totp(email)!!)) { on = it.ok }
        waitUntil("2FA on") { on }
    }

    /** Owns one HX-60 (pk 1) bought [daysAgo] days ago (the purchase through the app's request, then back-dated). */
    private fun own(email: String, daysAgo: Int = 0) {
        var status: Int? = null
        // Buys one device through the app's own request. The assertion below demands status 0, so
        // any other status fails the setup.
        Requests().buyDevices(RestClient(), jwt(), BuyDeviceRequest(arrayListOf(DeviceToBuy(1, 1)))) { status = it.status }
        waitUntil("bought") { status != null }
        assertEquals(0, status)
        // Holds Backend.server's monitor while rewriting, which keeps out any other code that
        // locks the same object.
        synchronized(Backend.server) {
            // first { it.invest } throws if the purchase created no invest sub-account.
            val sub = Backend.server.account(email)!!.subs.first { it.invest }
            // Each worker is rebuilt with every field kept except since, which moves back daysAgo
            // days. For example, daysAgo = 3 subtracts 3 × 86400 = 259200 seconds.
            sub.workers.replaceAll { Worker(it.id, it.title, it.state, it.power, it.curve, it.since - daysAgo * 86400L) }
        }
    }

    /**
     * The reified T lets the wait test the top fragment's class. The button is looked up in
     * whichever fragment is on top at the time of the call.
     */
    private inline fun <reified T : Fragment> open(button: Int): T {
        act.top()!!.v<View>(button).performClick()
        waitUntil(T::class.java.simpleName) { act.top() is T }
        return act.top() as T
    }

    /** Runs [action] and returns the message of the AlertDialog it shows. */
    private fun dialogAfter(action: () -> Unit): String {
        // The dialog captured here is kept so that one already showing from an earlier step cannot
        // satisfy the wait. Only a different instance that is showing counts.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        action()
        waitUntil("dialog") { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before && it.isShowing } }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString()
    }

    private fun RecyclerView.row(i: Int): View {
        // settle(100) runs before the lookup so a list that has just changed is laid out. The !!
        // fails the test if row i still has no bound holder.
        settle(100)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun Fragment.text(id: Int) = v<TextView>(id).text.toString()
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** Presses + / - on the offer's buy list rows: pairs of (row, +1 or -1). */
    private fun OfferFragment.press(vararg taps: Pair<Int, Int>) {
        val rv = v<RecyclerView>(R.id.devices_buy_rv)
        // Taps run in the given order, so (2 to 1, 2 to 1) leaves row 2 at two. A positive d
        // presses plus; zero or a negative d presses minus.
        for ((row, d) in taps) rv.row(row).findViewById<Button>(if (d > 0) R.id.count_plus else R.id.count_minus).performClick()
    }

    private fun offer(email: String): OfferFragment {
        hub(email)
        val offer = open<OfferFragment>(R.id.buy_butt)
        // The offer's spinner going away shows the device list has arrived, so rows exist before
        // press() is used.
        waitUntil("devices") { offer.v<View>(R.id.progressOffer).visibility == View.GONE }
        return offer
    }

    /** Drags the swipe button's handle from its start to its end, as a finger would. */
    private fun swipe(b: SwipeButton) {
        // The button needs a measured width. With a width of 0, every x would be 0 and no drag
        // would happen.
        settle(100)
        val w = b.width.toFloat(); val y = b.height / 2f
        assertTrue(w > 0)
        // The drag goes down at x = 2, moves to the middle, moves to the last pixel and lifts
        // there. For a 400-pixel button the x values are 2, 200, 399 and 399, all at the vertical
        // centre.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 2f, MotionEvent.ACTION_MOVE to w / 2, MotionEvent.ACTION_MOVE to w - 1, MotionEvent.ACTION_UP to w - 1))
            b.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    /** From the offer with [taps] chosen to the pay screen, terms ticked. */
    private fun pay(offer: OfferFragment, vararg taps: Pair<Int, Int>): BuyDeviceFragment {
        offer.press(*taps)
        val pay = open<BuyDeviceFragment>(R.id.buy_button)
        // The terms box is ticked last so callers get a pay screen ready to swipe.
        // purchaseNeedsTheTermsAndEnoughFunds unticks it again to reach the terms error.
        pay.v<CheckBox>(R.id.checkbox_terms).isChecked = true
        return pay
    }

    private inline fun <reified T : Fragment> back(): T {
        // Pops one entry and waits until a fragment of type T is on top, so a wrongly restored
        // stack order fails here.
        act.supportFragmentManager.popBackStack()
        waitUntil("back to ${T::class.java.simpleName}") { act.top() is T }
        return act.top() as T
    }

    private fun ownedList(): RecyclerView {
        val rv = open<MyDevicesFragment>(R.id.my_devices_butt).v<RecyclerView>(R.id.my_devices_rv)
        // Expects exactly one owned device, so it must follow a single own() call.
        waitUntil("owned list") { rv.adapter!!.itemCount == 1 }
        return rv
    }

    private fun sellFinal(): SellDFinalFragment {
        val mine = ownedList()
        mine.row(0).performClick()
        waitUntil("sell screen") { act.top() is SellDeviceFragment }
        val sell = act.top() as SellDeviceFragment
        // The sell button is pressed only after the 900 USD quote is shown. The final screen then
        // carries that price in price_des.
        waitUntil("quote") { sell.text(R.id.price_d) == "900 (USD)" }
        return open(R.id.sell_d_butt)
    }

    // ---------------------------------------------------------------- jobs

    @Test
    fun j44HubButtonsOpenTheirScreens() {
        hub("inv-hub@example.com")
        // each button, the screen it opens and that screen's loading spinner (gone once its answer is shown)
        for ((button, screen, spinner) in listOf(Triple(R.id.buy_butt, OfferFragment::class.java, R.id.progressOffer),
                Triple(R.id.my_devices_butt, MyDevicesFragment::class.java, R.id.progressMD),
                Triple(R.id.report_butt, ReportFragment::class.java, R.id.progressreport),
                Triple(R.id.stat_butt, StatisticFragment::class.java, R.id.progressStat))) {
            act.top()!!.v<View>(button).performClick()
            waitUntil(screen.simpleName) { screen.isInstance(act.top()) && act.top()!!.v<View>(spinner).visibility == View.GONE }
            act.supportFragmentManager.popBackStack()
            waitUntil("back at hub") { act.top() is InvestFragment }
            act.awaitWalletTotal() // the screens above replace the container, so the pop rebuilt the wallet underneath
        }
    }

    @Test
    fun investScreensComeBackAfterARotation() {
        val email = "inv-rotate@example.com"
        hub(email)
        own(email)
        // The worker name is read before the sale screens open, so the restored screens can be
        // compared with the name the backend gave.
        val worker = Backend.server.account(email)!!.devices[0].workerName
        sellFinal()
        // These three screens are pushed by hand on top of the sale screens, each with its own
        // spinner. The wait needs this exact instance on top, with its spinner gone, before the
        // next one is pushed.
        for ((f, spinner) in listOf(StatisticFragment(act) to R.id.progressStat, ReportFragment(act) to R.id.progressreport, OfferFragment(act) to R.id.progressOffer)) {
            act.supportFragmentManager.beginTransaction().replace(R.id.container, f).addToBackStack(null).commit()
            waitUntil(f.javaClass.simpleName) { act.top() === f && f.v<View>(spinner).visibility == View.GONE }
        }
        // One HX-60 at 900 plus one MC-140 at 3200 gives the 4100.0 USD and the quantity of 2 that
        // are checked after rotation.
        pay(act.top() as OfferFragment, 0 to 1, 2 to 1)
        // rotate() returns the recreated activity. act must be replaced because open(), back() and
        // dialogAfter() all go through it.
        act = rotate()
        // the payment screen is on top again; Back reaches each restored screen below it
        val pay = act.restored<BuyDeviceFragment>()
        assertEquals(listOf("4100.0 (USD)", act.getString(R.string.quantity2) + "2"), listOf(pay.text(R.id.amount), pay.text(R.id.bd_q)))
        back<OfferFragment>()
        back<ReportFragment>()
        back<StatisticFragment>()
        val fin = back<SellDFinalFragment>()
        assertEquals(listOf(worker, "900 (USD)"), listOf(fin.text(R.id.conf_name), fin.text(R.id.price_des)))
        val sell = back<SellDeviceFragment>()
        assertEquals(listOf("HX-60", worker), listOf(sell.text(R.id.d_name), sell.text(R.id.name_desc)))
        // The restored sell screen shows its quote again, so the test waits for the price instead
        // of reading it at once.
        waitUntil("quote") { sell.text(R.id.price_d) == "900 (USD)" }
        back<MyDevicesFragment>()
        back<InvestFragment>()
        // Lets work started by the last pops finish before the test ends.
        settle()
    }

    @Test
    fun leavingInvestScreensBeforeTheirAnswersIsSafe() {
        val email = "inv-leave@example.com"
        hub(email)
        own(email)
        // Passes each answer through unchanged after 300 ms, so a screen can be left before its
        // answer arrives.
        val slow: (Any) -> Any = { Thread.sleep(300); it }
        answering("GET swap-base/invest/devices", slow) { answering("GET swap-base/invest/owned", slow) {
            answering("GET swap-base/invest/stats", slow) { answering("POST subaccounts/flat", slow) {
                // Each button's screen is left as soon as it is on top, while its slowed answers
                // are still pending.
                for (button in listOf(R.id.buy_butt, R.id.my_devices_butt, R.id.report_butt, R.id.stat_butt)) {
                    act.top()!!.v<View>(button).performClick()
                    waitUntil("left the hub") { act.top() !is InvestFragment }
                    back<InvestFragment>()
                    act.awaitWalletTotal()
                }
                // Gives the delayed answers time to come back after the screens that asked for
                // them are gone.
                settle(2500)
            } }
        } }
        val mine = ownedList()
        answering("POST swap-base/invest/sell-calc", slow) {
            // The sell screen is opened and left before its slowed quote arrives. settle(800)
            // outlasts the 300 ms delay.
            mine.row(0).performClick()
            waitUntil("sell screen") { act.top() is SellDeviceFragment }
            back<MyDevicesFragment>()
            settle(800)
        }
        // the purchase answered once its screen is gone
        val pay = pay(open<OfferFragment>(R.id.buy_d_butt).also { o -> waitUntil("devices") { o.v<View>(R.id.progressOffer).visibility == View.GONE } }, 0 to 1)
        var asked = false
        // The handler sets the flag, then holds the answer for 500 ms. The test leaves the pay
        // screen as soon as the flag is set, and settle(1000) outlasts the delay.
        answering("POST swap-base/invest/purchase", { asked = true; Thread.sleep(500); it }) {
            swipe(pay.v(R.id.swipe_btn_bd))
            waitUntil("purchase asked") { asked }
            back<OfferFragment>()
            settle(1000)
        }
    }

    @Test
    fun investScreensClearTheirOverlayWhenTheServerFails() {
        hub("inv-fail@example.com")
        // Every route the four screens load from fails at the same time, yet each screen's spinner
        // must still go away.
        failingAll("GET swap-base/invest/devices", "GET swap-base/invest/owned", "GET swap-base/invest/stats", "POST subaccounts/flat") {
            for ((button, spinner) in listOf(R.id.buy_butt to R.id.progressOffer, R.id.my_devices_butt to R.id.progressMD,
                    R.id.report_butt to R.id.progressreport, R.id.stat_butt to R.id.progressStat)) {
                act.top()!!.v<View>(button).performClick()
                waitUntil("overlay gone") { act.top() !is InvestFragment && act.top()!!.v<View>(spinner).visibility == View.GONE }
                back<InvestFragment>()
                act.awaitWalletTotal()
            }
        }
    }

    @Test
    fun j45OfferListsDevicesAndTotalsTheChosenOnes() {
        val offer = offer("inv-offer@example.com")
        // devices_rv lists the three offered types for reading. The counters that press() taps are
        // in devices_buy_rv.
        assertEquals(3, offer.v<RecyclerView>(R.id.devices_rv).adapter!!.itemCount)
        assertEquals("MC-140", offer.v<RecyclerView>(R.id.devices_rv).row(2).text(R.id.device_name))
        assertEquals("0.05 USD/kWh", offer.text(R.id.hosting_desc))
        offer.press(0 to 1, 2 to 1, 2 to 1)                    // 1 x HX-60 (900, 60 TH/s) + 2 x MC-140 (3200, 140 TH/s)
        // 900 + 2 × 3200 = 7300, shown with one decimal.
        assertEquals("7300.0 (USD)", offer.text(R.id.amount_usd))
        assertEquals("0.24333333 (BTC)", offer.text(R.id.inv_amount_btc)) // 7300 / 30000
        // 60 + 2 × 140 = 340 TH/s.
        assertEquals("340.0 TH/s", offer.text(R.id.hashrate_desc))
    }

    @Test
    fun recycledBuyRowShowsAndReportsItsOwnCount() {
        // The adapter is built outside any screen so one view holder can be bound to two rows by
        // hand, as happens when a row is recycled.
        val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val reported = mutableListOf<Pair<Int, String>>()
        val adapter = BuyDeviceAdapter(ctx, object : OnTextChanged {
            override fun txtChanged(position: Int, chars: String) { reported.add(position to chars) }
        })
        val devices = arrayListOf(Device(1, "V", "HX-60", "60 TH/s", 3000, "SHA-256", 900.0, null),
            Device(2, "V", "MC-140", "140 TH/s", 3200, "SHA-256", 3200.0, null))
        adapter.setDevices(devices)
        val holder = adapter.onCreateViewHolder(FrameLayout(ctx), 0)
        adapter.onBindViewHolder(holder, 0)
        // The two taps made while bound to row 0 must count for device 0. Rebinding the same
        // holder to row 1 must then show that device's own count, which is 0.
        holder.plusButt.performClick(); holder.plusButt.performClick()
        adapter.onBindViewHolder(holder, 1)
        assertEquals("0", holder.counterText.text.toString())
        // Counts are kept on the Device objects: device 0 holds 2 and device 1 is untouched.
        assertEquals(listOf(2, 0), devices.map { it.mCounter })
        // Cleared so that only the tap after rebinding is checked. That tap must report position 1
        // with the text 1, not row 0's count.
        reported.clear()
        holder.plusButt.performClick()
        assertEquals(listOf(1 to "1"), reported)
    }

    @Test
    fun offerOfMoreThanTenDevicesCountsEachOfThem() {
        // Rewrites the devices answer by appending nine deep copies of the first device, giving 3
        // + 9 = 12 rows. Deep copies keep each array element a separate object.
        val offer = answering("GET swap-base/invest/devices", { r -> (r as com.google.gson.JsonObject).apply {
            val devices = getAsJsonArray("devices")
            repeat(9) { devices.add(devices[0].deepCopy()) }
        } }) { offer("inv-many@example.com") }
        assertEquals(12, offer.v<RecyclerView>(R.id.devices_buy_rv).adapter!!.itemCount)
        // Rows 0 and 11 are both HX-60, so the total is 2 × 900 = 1800. The last row counts in the
        // same way as the first.
        offer.press(0 to 1, 11 to 1)                            // two HX-60 at 900 USD
        assertEquals("1800.0 (USD)", offer.text(R.id.amount_usd))
    }

    @Test
    fun j46SwipePaysForTheDevices() {
        val email = "inv-buy@example.com"
        val pay = pay(offer(email), 0 to 1)
        assertEquals("900.0 (USD)", pay.text(R.id.amount))
        val msg = dialogAfter { swipe(pay.v(R.id.swipe_btn_bd)) }
        assertEquals(act.getString(R.string._trans_successful_dialog), msg)
        assertEquals(0.02, Backend.server.balance(email, "BTC"), 1e-9)   // 0.05 - 900/30000
        // The backend records exactly one device, and its model field is HX-60.
        assertEquals(listOf("HX-60"), Backend.server.account(email)!!.devices.map { it.device.get("model").asString })
    }

    @Test
    fun failedPurchaseSaysSo() {
        val email = "inv-buyfail@example.com"
        val pay = pay(offer(email), 0 to 1)
        failing("POST swap-base/invest/purchase") {
            // A failed purchase answer is reported with the insufficient-funds message, and the
            // balance stays at 0.05.
            assertEquals(act.getString(R.string.insufficient_funds_error), dialogAfter { swipe(pay.v(R.id.swipe_btn_bd)) })
        }
        assertEquals(0.05, Backend.server.balance(email, "BTC"), 1e-9)
    }

    @Test
    fun j46WithTwoFactorTheCodeConfirmsThePurchase() {
        val email = "inv-buy2fa@example.com"
        hub(email, tfa = true)
        val offer = open<OfferFragment>(R.id.buy_butt)
        waitUntil("devices") { offer.v<View>(R.id.progressOffer).visibility == View.GONE }
        val pay = pay(offer, 0 to 1)
        // With 2FA on, the swipe leads to the code screen instead of a dialog.
        swipe(pay.v(R.id.swipe_btn_bd))
        waitUntil("code screen") { act.top() is ConfirmationFaFragment }
        val fa = act.top() as ConfirmationFaFragment
        // Any code that differs from the current one is wrong. If the backend's code happens to be
        // 000000, 111111 is typed instead.
        fa.v<EditText>(R.id.codeEnter).setText(if (Backend.server.totp(email) == "000000") "111111" else "000000")
        assertEquals(act.getString(R.string.code_error), dialogAfter { fa.v<Button>(R.id.verif_butt).performClick() })
        // A rejected code must leave the balance untouched.
        assertEquals(0.05, Backend.server.balance(email, "BTC"), 1e-9)
        fa.v<EditText>(R.id.codeEnter).setText(Backend.server.totp(email))
        assertEquals(act.getString(R.string._device_bought_title), dialogAfter { fa.v<Button>(R.id.verif_butt).performClick() })
        // The right code completes the purchase: 0.05 − 900 / 30000 = 0.02.
        assertEquals(0.02, Backend.server.balance(email, "BTC"), 1e-9)
        assertEquals(1, Backend.server.account(email)!!.devices.size)
    }

    @Test
    fun j47MyDevicesListsTheOwnedOnes() {
        val email = "inv-mine@example.com"
        hub(email)
        own(email)
        val mine = ownedList()
        val row = mine.row(0)
        assertEquals("HX-60", row.text(R.id.my_device_name))
        // The row's second text is the worker name the backend assigned.
        assertEquals(Backend.server.account(email)!!.devices[0].workerName, row.text(R.id.my_d_unique_name))
    }

    @Test
    fun j48SellingWithTheTypedConfirmationSellsTheDevice() {
        val email = "inv-sell@example.com"
        hub(email)
        own(email)
        val worker = Backend.server.account(email)!!.devices[0].workerName
        val fin = sellFinal()
        assertEquals(worker, fin.text(R.id.conf_name))
        // The typed confirmation must repeat the worker's name exactly.
        // wrongConfirmationDoesNotSell types a different one.
        fin.v<EditText>(R.id.worker_input).setText(worker)
        assertEquals("Transaction successful", dialogAfter { fin.v<Button>(R.id.sell_d_butt_f).performClick() })
        assertTrue(Backend.server.account(email)!!.devices.isEmpty())
        assertEquals(0.05, Backend.server.balance(email, "BTC"), 1e-9)   // 0.02 + 900/30000
    }

    @Test
    fun failedQuoteOrSaleLeavesNoOverlay() {
        val email = "inv-sellfail@example.com"
        hub(email)
        own(email)
        val mine = ownedList()
        failing("POST swap-base/invest/sell-calc") {
            mine.row(0).performClick()
            // Even when the quote fails, the sell screen's spinner must be hidden.
            waitUntil("quote failed") { act.top() is SellDeviceFragment && act.top()!!.v<View>(R.id.prselld).visibility == View.GONE }
        }
        back<MyDevicesFragment>()
        back<InvestFragment>()
        act.awaitWalletTotal()
        // The route works again here, so the whole path from the hub is walked again.
        val fin = sellFinal()
        fin.v<EditText>(R.id.worker_input).setText(Backend.server.account(email)!!.devices[0].workerName)
        failing("POST swap-base/invest/sell") {
            // A failed sale shows the same message as a wrong confirmation, and the final screen's
            // spinner is hidden afterwards.
            assertEquals("For sale contact support", dialogAfter { fin.v<Button>(R.id.sell_d_butt_f).performClick() })
        }
        assertEquals(View.GONE, fin.v<View>(R.id.prselldf).visibility)
        assertEquals(1, Backend.server.account(email)!!.devices.size)
    }

    @Test
    fun j48WithTwoFactorTheCodeConfirmsTheSale() {
        val email = "inv-sell2fa@example.com"
        hub(email, tfa = true)
        var status: Int? = null
        // With 2FA on, the device is bought through the request that carries a code, passing the
        // backend's current code, instead of through own().
        Requests().buyDevicesOtp(RestClient(), jwt(), BuyDeviceOtpRequest(arrayListOf(DeviceToBuy(1, 1)),
            Backend.server.totp(email))) { status = it.status }
        // Only status 0 satisfies the wait; a null or non-zero status keeps it waiting.
        waitUntil("bought") { status == 0 }
        val worker = Backend.server.account(email)!!.devices[0].workerName
        val fin = sellFinal()
        fin.v<EditText>(R.id.worker_input).setText(worker)
        // With 2FA on, the final sell button opens the code screen instead of sending the sale.
        val fa = open<ConfirmationFaFragment>(R.id.sell_d_butt_f)
        fa.v<EditText>(R.id.codeEnter).setText(Backend.server.totp(email))
        assertEquals(act.getString(R.string.device_sold_dialog), dialogAfter { fa.v<Button>(R.id.verif_butt).performClick() })
        assertTrue(Backend.server.account(email)!!.devices.isEmpty())
    }

    @Test
    fun j49StatisticsShowTheDevicesAndThePaybackCircle() {
        val email = "inv-stat@example.com"
        hub(email)
        // The purchase is back-dated three days so that the payback figure is above zero.
        own(email, daysAgo = 3)
        val stat = open<StatisticFragment>(R.id.stat_butt)
        waitUntil("stats") { stat.v<View>(R.id.progressStat).visibility == View.GONE }
        assertEquals("1", stat.text(R.id.q_desc))
        assertEquals("900 USD", stat.text(R.id.p_desc))
        // progress_text reads like 12.5%; the number is parsed so it can be compared with the
        // circle once its animation ends.
        val payback = stat.text(R.id.progress_text).removeSuffix("%").toFloat()
        assertTrue(payback > 0f)
        settle(1200)                                            // the circle fills over 1 s
        assertEquals(payback, stat.v<CircularProgressBar>(R.id.progress_stat).progress, 1e-3f)
    }

    @Test
    fun j50ReportShowsElectricityAndEarnings() {
        val email = "inv-report@example.com"
        hub(email)
        own(email, daysAgo = 3)
        val report = open<ReportFragment>(R.id.report_butt)
        val electro = report.v<RecyclerView>(R.id.electro_rv)
        val earnings = report.v<RecyclerView>(R.id.earnings_rv)
        waitUntil("both lists") { electro.adapter!!.itemCount > 0 && earnings.adapter!!.itemCount > 0 }
        assertEquals(4, electro.adapter!!.itemCount)           // one row a day: 3 days ago .. today
        assertEquals(4, earnings.adapter!!.itemCount)
        // The earnings tab switches the visible list: earnings become visible and electricity is
        // hidden.
        report.v<TextView>(R.id.earning_title).performClick()
        assertEquals(View.VISIBLE, earnings.visibility)
        assertEquals(View.GONE, electro.visibility)
        assertTrue(earnings.row(1).text(R.id.earning_amount).endsWith(" (BTC)"))
    }

    @Test
    fun reportPageThatFailsIsAskedAgain() {
        val email = "inv-reportpage@example.com"
        hub(email)
        own(email, daysAgo = 20)                                // 21 rows a list: two pages
        val report = open<ReportFragment>(R.id.report_butt)
        for ((tab, id, route) in listOf(Triple(R.id.electo_title, R.id.electro_rv, "POST subaccount/electricity/paged"),
                Triple(R.id.earning_title, R.id.earnings_rv, "POST subaccount/payments/paged"))) {
            report.v<View>(tab).performClick()
            val rv = report.v<RecyclerView>(id)
            // The first page holds 15 rows, and a child must be laid out before scrolling can
            // reach the end.
            waitUntil("first page") { rv.adapter!!.itemCount == 15 && rv.childCount > 0 }
            // While the page route fails, scrolling to the end must add no rows, so the count
            // stays at 15.
            failing(route) { rv.scrollBy(0, 100_000); settle(500) }
            assertEquals(15, rv.adapter!!.itemCount)
            // Scrolling away and back to the end asks for the failed page again. The second page
            // adds the remaining 6 rows, for 21.
            rv.scrollBy(0, -100_000)
            rv.scrollBy(0, 100_000)
            waitUntil("second page") { rv.adapter!!.itemCount == 21 }
        }
    }

    // ---------------------------------------------------------------- rules

    @Test
    fun offerCountersNeverGoBelowZeroAndNothingChosenIsAnError() {
        val offer = offer("inv-empty@example.com")
        offer.press(1 to -1, 1 to 1, 1 to 1, 1 to -1)         // - at 0 stays 0; then 1, 2, 1
        // Row 1 is the HX-100 at 1800 USD, so a count of 1 gives 1800.0.
        assertEquals("1", offer.v<RecyclerView>(R.id.devices_buy_rv).row(1).text(R.id.counter_tv))
        assertEquals("1800.0 (USD)", offer.text(R.id.amount_usd))
        offer.press(1 to -1)
        assertEquals("0.0 (USD)", offer.text(R.id.amount_usd))
        // With nothing chosen, the buy button shows the empty-devices dialog and the offer stays
        // on top.
        assertEquals(act.getString(R.string.empty_devices), dialogAfter { offer.v<Button>(R.id.buy_button).performClick() })
        settle(100)
        assertTrue(act.top() is OfferFragment)
    }

    @Test
    fun purchaseNeedsTheTermsAndEnoughFunds() {
        val email = "inv-poor@example.com"
        val pay = pay(offer(email), 1 to 1)                     // HX-100: 1800 USD = 0.06 BTC > 0.05
        pay.v<CheckBox>(R.id.checkbox_terms).isChecked = false
        // With the terms unticked, the terms error comes first even though funds are also short.
        // Only after ticking does the funds check give its error.
        assertEquals(act.getString(R.string.terms_policy_error), dialogAfter { swipe(pay.v(R.id.swipe_btn_bd)) })
        pay.v<CheckBox>(R.id.checkbox_terms).isChecked = true
        assertEquals(act.getString(R.string.insufficient_funds_error), dialogAfter { swipe(pay.v(R.id.swipe_btn_bd)) })
        // Neither failed swipe moves money or creates a device.
        assertEquals(0.05, Backend.server.balance(email, "BTC"), 1e-9)
        assertTrue(Backend.server.account(email)!!.devices.isEmpty())
    }

    @Test
    fun wrongConfirmationDoesNotSell() {
        val email = "inv-wrongconf@example.com"
        hub(email)
        own(email)
        val fin = sellFinal()
        fin.v<EditText>(R.id.worker_input).setText("not-my-worker")
        // A name other than the worker's gets the same message as a failed sale, and the device is
        // kept.
        assertEquals("For sale contact support", dialogAfter { fin.v<Button>(R.id.sell_d_butt_f).performClick() })
        assertEquals(1, Backend.server.account(email)!!.devices.size)
    }
}
