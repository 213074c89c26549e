/*
 * Robolectric tests that drive the wallet's BTC exchange, fiat buy and sell, card deposit and
 * Telegram-link flows against Backend.server, checking both the texts on screen and the balances
 * the server holds afterwards. Each test signs in under its own email, builds GeneralActivity and
 * moves through screens by clicks, drawer taps and dialog list items, waiting each time for the
 * expected fragment to reach the top. Swipe buttons get synthetic gestures, and outcomes are read
 * from the newest showing AlertDialog, with the previous one remembered so an old dialog is not
 * taken for the answer.
 */
package com.ixvebex.swap

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ebanx.swipebtn.SwipeButton
import com.ixvebex.swap.ui.Fragments.CurrExchangeFragment
import com.ixvebex.swap.ui.Fragments.ExchangeFragment
import com.ixvebex.swap.ui.Fragments.NewWallet.CurrActionsFragment
import com.ixvebex.swap.ui.Fragments.NewWallet.WebViewFragment
import com.ixvebex.swap.ui.Fragments.NewWalletFragment
import com.ixvebex.swap.ui.GeneralActivity.GeneralActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog as XAlertDialog

/** J20-J23: exchange BTC, buy/sell a fiat currency, buy BTC by card, the Telegram bot links. */
@RunWith(RobolectricTestRunner::class)
class ExchangeTest {

    /**
     * Returns only once the NewWalletFragment's stable and crypto lists both have bound rows, so
     * the row lookups that follow don't run before the wallet has loaded.
     */
    private fun wallet(email: String): GeneralActivity {
        signIn(email)
        hostImages()
        val a = Robolectric.buildActivity(GeneralActivity::class.java).setup().get()
        waitUntil("wallet rows") { rows(a, R.id.stable_rv_new).isNotEmpty() && rows(a, R.id.crypto_rv_new).isNotEmpty() }
        return a
    }

    /**
     * Only bound view holders are returned: positions not laid out give null, which mapNotNull
     * drops. The list is empty when the top fragment isn't NewWalletFragment or has no view, and a
     * missing adapter counts as 0 items.
     */
    private fun rows(a: GeneralActivity, rv: Int): List<RecyclerView.ViewHolder> {
        val list = (a.top() as? NewWalletFragment)?.view?.findViewById<RecyclerView>(rv) ?: return emptyList()
        return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it) }
    }

    /** Taps the NewWallet row titled [title] and returns the CurrActionsFragment it opens. */
    private fun openRow(a: GeneralActivity, rv: Int, title: String): CurrActionsFragment {
        // first throws if no bound row's currency_name equals title exactly, so an unbound row
        // can't be opened this way.
        rows(a, rv).first { it.itemView.findViewById<TextView>(R.id.currency_name).text == title }.itemView.performClick()
        waitUntil("currency screen") { a.top() is CurrActionsFragment }
        return a.top() as CurrActionsFragment
    }

    /**
     * Runs after, then waits for the top fragment to be a T; reification lets the check use is T
     * and label the wait with T's class name.
     */
    private inline fun <reified T> opened(a: GeneralActivity, after: () -> Unit): T {
        after()
        waitUntil(T::class.java.simpleName) { a.top() is T }
        return a.top() as T
    }

    /**
     * Presses at x = 1, moves to the full width and lifts there, 50 ms apart, a complete
     * left-to-right swipe; the width check comes first because a button not yet laid out would put
     * the whole gesture at x = 0.
     */
    private fun swipe(b: SwipeButton) {
        assertTrue(b.width > 0)
        val t = SystemClock.uptimeMillis(); val y = b.height / 2f; val end = b.width.toFloat()
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, y, 0))
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, end, y, 0))
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, end, y, 0))
        settle(50)
    }

    /** Waits for a new android.app.AlertDialog (other than [old]) and returns its message. */
    private fun dialogAfter(old: AlertDialog?): String {
        // Checking identity against old as well as isShowing keeps a dialog from an earlier step
        // from ending the wait; with null, any showing dialog does.
        waitUntil("dialog") { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== old && it.isShowing } }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    /**
     * setText fires the field's TextWatchers, which recompute the amount and fee texts the tests
     * read next.
     */
    private fun type(e: EditText, s: String) { e.setText(s); settle(50) }

    /** Taps row [pos] of the drawer's menu as a finger would (its RecyclerTouchListener). */
    private fun tapDrawerRow(a: GeneralActivity, pos: Int) {
        val rv = a.v<RecyclerView>(R.id.navigation_rv)
        val row = rv.findViewHolderForAdapterPosition(pos)!!.itemView
        // row.left and row.top are relative to the RecyclerView, so x and y are the row's centre
        // in the coordinates its touch listener receives; the !! above fails when position pos
        // isn't laid out.
        val x = row.left + row.width / 2f; val y = row.top + row.height / 2f; val t = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        settle(50)
    }

    private fun str(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /**
     * The 1e-9 tolerance absorbs floating-point error in sums such as 500 + 543.81 compared with
     * the server's stored Double.
     */
    private fun assertBalance(email: String, code: String, expected: Double) =
        assertEquals(expected, Backend.server.balance(email, code), 1e-9)

    @Test
    fun j20ExchangeBtcForChosenFiatFromCurrencyScreen() {
        val email = "exch-btc@example.com"
        val a = wallet(email)
        val btc = openRow(a, R.id.crypto_rv_new, "Bitcoin")
        // exchange_ll on the Bitcoin screen opens ExchangeFragment, whose spinner picks the target
        // currency.
        val ex = opened<ExchangeFragment>(a) { btc.v<android.view.View>(R.id.exchange_ll).performClick() }
        ex.v<Spinner>(R.id.spinner).setSelection(1) // Euro: the stand-in's rate is 27272.73 EUR per BTC
        settle(100)
        type(ex.v(R.id.exchange_input), "0.02")
        assertEquals("1 BTC = 27272.73 EUR", ex.v<TextView>(R.id.rate_ex).text.toString())
        assertEquals("= 543.82 (EUR)", ex.v<TextView>(R.id.exchange_to_amount).text.toString()) // 0.02 x 27272.73 x 0.997
        // Fee = 0.02 × 27272.73 × 0.003 = 1.6363638, printed with four decimals.
        assertEquals("Fee 0.3%: 1.6364 EUR", ex.v<TextView>(R.id.fee_ex).text.toString())
        swipe(ex.v(R.id.swipe_btn))
        assertEquals(str(R.string._trans_successful_dialog), dialogAfter(null))
        // 0.03 is the 0.05 BTC held before, less the 0.02 sent.
        assertBalance(email, "BTC", 0.03)
        assertBalance(email, "EUR", 500 + 543.81)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil("wallet again") { a.top() is NewWalletFragment }
    }


    @Test
    fun exchangeScreensComeBackAfterARotation() {
        // Drawer row 2 opens a list dialog whose item 0 leads to ExchangeFragment; a
        // CurrExchangeFragment for mCurrencies[1] with false, titled Sell EUR, is then pushed over
        // it before the activity is recreated.
        signIn("exch-rotate@example.com")
        var a = openApp()
        tapDrawerRow(a, 2)
        val ex = opened<ExchangeFragment>(a) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0) }
        opened<CurrExchangeFragment>(a) {
            a.supportFragmentManager.beginTransaction().replace(R.id.container, CurrExchangeFragment(a, ex.mCurrencies[1], ex.mBalance, false), "CurrExchangeFragment")
                .addToBackStack(null).commit()
        }
        // rotate gives back the new activity, so a is reassigned and every later lookup uses it.
        a = rotate()
        assertEquals("Sell EUR", a.restored<CurrExchangeFragment>().v<TextView>(R.id.toolbar_title).text.toString())
        val back = a.supportFragmentManager.findFragmentByTag("ExchangeFragment") as ExchangeFragment // on the back stack
        // Codes are compared rather than objects, so equality doesn't depend on how the currency
        // class defines equals; the order must also survive.
        assertEquals(ex.mCurrencies.map { it.currencies.currCode }, back.mCurrencies.map { it.currencies.currCode })
        assertEquals(0.05, back.mBalance.confirmed!!, 1e-9)
    }

    @Test
    fun failedExchangesShowTheErrorAndFreeTheButton() {
        // Each failure must show its message and leave the swipe button inactive again, checked
        // for the drawer exchange and for both USD buy and sell.
        val email = "exch-fail@example.com"
        val a = wallet(email)
        val error = str(R.string.some_error_text)
        tapDrawerRow(a, 2)
        val ex = opened<ExchangeFragment>(a) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0) }
        type(ex.v(R.id.exchange_input), "0.01")
        var last = ShadowAlertDialog.getLatestAlertDialog()
        // ExchangeFragment's BTC exchange posts to the buy route, so with that route failing the
        // generic some_error_text is expected.
        failing("POST swap-base/accounting/buy") { swipe(ex.v(R.id.swipe_btn)); assertEquals(error, dialogAfter(last)) }
        assertFalse(ex.v<SwipeButton>(R.id.swipe_btn).isActive)
        // The screen's own check passed at 0.05 BTC; only the server's balance drops to 0.001,
        // below the 0.01 typed, so the server refuses and its message is shown as sent.
        synchronized(Backend.server) { Backend.server.account(email)!!.balances["BTC"] = 0.001 } // the server refuses
        last = ShadowAlertDialog.getLatestAlertDialog()
        swipe(ex.v(R.id.swipe_btn))
        assertEquals("Insufficient funds", dialogAfter(last))
        assertFalse(ex.v<SwipeButton>(R.id.swipe_btn).isActive)
        // Popping ExchangeFragment puts the wallet list back on top, which openRow needs.
        a.supportFragmentManager.popBackStackImmediate()

        val usd = openRow(a, R.id.stable_rv_new, "US Dollar")
        // Each USD action button is paired with the route its screen posts to.
        for ((button, route) in listOf(R.id.buy_ll to "POST swap-base/accounting/buy", R.id.sell_ll to "POST swap-base/accounting/sell")) {
            val c = opened<CurrExchangeFragment>(a) { usd.v<android.view.View>(button).performClick() }
            type(c.v(R.id.exchange_input_currr), "0.0005")
            last = ShadowAlertDialog.getLatestAlertDialog()
            failing(route) { swipe(c.v(R.id.swipe_btn_curr)); assertEquals(error, dialogAfter(last)) }
            assertFalse(c.v<SwipeButton>(R.id.swipe_btn_curr).isActive)
            // Going back leaves the usd screen on top for the next pass.
            c.v<android.view.View>(R.id.back_butt_currency_ex).performClick()
            waitUntil("currency screen") { a.top() is CurrActionsFragment }
        }
    }

    @Test
    fun exchangeFromDrawerRejectsZeroAndTooLargeAmounts() {
        // Every refusal here happens on the screen before any request, which the unchanged
        // balances at the end confirm.
        val email = "exch-errors@example.com"
        val a = wallet(email)
        tapDrawerRow(a, 2)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0) // "Exchange BTC"
        waitUntil("exchange screen") { a.top() is ExchangeFragment }
        val ex = a.top() as ExchangeFragment
        val input = ex.v<EditText>(R.id.exchange_input)
        val swipe = ex.v<SwipeButton>(R.id.swipe_btn)
        val zero = str(R.string.amount_to_send_is_0_error)

        swipe(swipe) // empty field
        assertEquals(zero, dialogAfter(null))
        assertFalse(swipe.isActive)
        var last = ShadowAlertDialog.getLatestAlertDialog()
        type(input, ".") // becomes "0.", still zero
        assertEquals("0.", input.text.toString())
        swipe(swipe)
        assertEquals(zero, dialogAfter(last))

        // MAX fills in the whole 0.05 BTC balance.
        ex.v<TextView>(R.id.max_button).performClick()
        settle(50)
        assertEquals("0.05", input.text.toString())
        // 0.05 × 30000 × 0.997 = 1495.5, shown with a grouping comma.
        assertEquals("= 1,495.5 (USD)", ex.v<TextView>(R.id.exchange_to_amount).text.toString())
        // 0.0500001 exceeds the balance by 1e-7, enough for the local insufficient-funds text.
        type(input, "0.0500001")
        last = ShadowAlertDialog.getLatestAlertDialog()
        swipe(swipe)
        assertEquals(str(R.string.insufficient_funds_error), dialogAfter(last))
        assertFalse(swipe.isActive)
        // The pause gives any request that might have been sent time to change balances before
        // they are checked.
        settle(200)
        assertBalance(email, "BTC", 0.05)
        assertBalance(email, "USD", 1000.0)
    }

    @Test
    fun j21BuyFiatAgainstBtc() {
        val email = "curr-buy@example.com"
        val a = wallet(email)
        val usd = openRow(a, R.id.stable_rv_new, "US Dollar")
        // In buy mode the typed amount is in BTC and the result in USD.
        val ex = opened<CurrExchangeFragment>(a) { usd.v<android.view.View>(R.id.buy_ll).performClick() }
        assertEquals("Buy USD", ex.v<TextView>(R.id.toolbar_title).text.toString())
        type(ex.v(R.id.exchange_input_currr), "0.01")
        // 0.01 × 30000 = 300, less 0.3% gives 299.1; the fee line shows the 0.9 deducted.
        assertEquals("= 299.1 (USD)", ex.v<TextView>(R.id.exchange_to_amount_curr).text.toString())
        assertEquals("Fee 0.3%: 0.9 USD", ex.v<TextView>(R.id.fee_ex_curr).text.toString())
        swipe(ex.v(R.id.swipe_btn_curr))
        assertEquals(str(R.string._trans_successful_dialog), dialogAfter(null))
        // BTC falls from 0.05 to 0.04, and USD rises from 1000 by the 299.1 shown.
        assertBalance(email, "BTC", 0.04)
        assertBalance(email, "USD", 1299.1)
    }


    @Test
    fun leavingABuyBeforeItsAnswerIsHarmless() {
        // The buy route is wrapped to answer after one second, the screen is popped while the
        // request waits, and the late answer must leave the currency screen on top.
        val a = wallet("curr-leave@example.com")
        val usd = openRow(a, R.id.stable_rv_new, "US Dollar")
        val ex = opened<CurrExchangeFragment>(a) { usd.v<android.view.View>(R.id.buy_ll).performClick() }
        type(ex.v(R.id.exchange_input_currr), "0.01")
        val old = Backend.server.routes.getValue("POST swap-base/accounting/buy")
        Backend.server.routes["POST swap-base/accounting/buy"] = { Thread.sleep(1000); old(this) }
        // try/finally puts the original route back even if the swipe or pop throws, because
        // Backend.server's routes are shared with the other tests.
        try {
            swipe(ex.v(R.id.swipe_btn_curr))
            a.supportFragmentManager.popBackStackImmediate()
            // 1500 ms covers the 1000 ms delay plus time for the answer to be handled.
            settle(1500)
        } finally { Backend.server.routes["POST swap-base/accounting/buy"] = old }
        assertTrue(a.top() is CurrActionsFragment)
    }

    @Test
    fun j21SellFiatForBtc() {
        val email = "curr-sell@example.com"
        val a = wallet(email)
        val usd = openRow(a, R.id.stable_rv_new, "US Dollar")
        val ex = opened<CurrExchangeFragment>(a) { usd.v<android.view.View>(R.id.sell_ll).performClick() }
        assertEquals("Sell USD", ex.v<TextView>(R.id.toolbar_title).text.toString())
        type(ex.v(R.id.exchange_input_currr), "300")
        assertEquals("= 0.00997000 (BTC)", ex.v<TextView>(R.id.exchange_to_amount_curr).text.toString()) // 300 / 30000 x 0.997
        // Fee = 300 / 30000 × 0.003 = 0.00003 BTC, printed with eight decimals.
        assertEquals("Fee 0.3%: 0.00003000 BTC", ex.v<TextView>(R.id.fee_ex_curr).text.toString())
        swipe(ex.v(R.id.swipe_btn_curr))
        assertEquals(str(R.string._trans_successful_dialog), dialogAfter(null))
        // USD is 1000 − 300; BTC is 0.05 + 0.00997.
        assertBalance(email, "USD", 700.0)
        assertBalance(email, "BTC", 0.05997)
    }

    @Test
    fun buyAndSellRejectZeroAndTooLargeAmounts() {
        val email = "curr-errors@example.com"
        val a = wallet(email)
        val usd = openRow(a, R.id.stable_rv_new, "US Dollar")
        val sell = opened<CurrExchangeFragment>(a) { usd.v<android.view.View>(R.id.sell_ll).performClick() }
        swipe(sell.v(R.id.swipe_btn_curr)) // empty field
        // The sell screen's empty-amount text is _amount_empty_dialog, not the
        // amount_to_send_is_0_error that ExchangeFragment uses.
        assertEquals(str(R.string._amount_empty_dialog), dialogAfter(null))
        sell.v<TextView>(R.id.max_button_curr).performClick() // the whole 1000 USD, shown with a grouping comma
        settle(50)
        assertEquals("1,000", sell.v<EditText>(R.id.exchange_input_currr).text.toString())
        // The amount still comes out as 1000 / 30000 × 0.997 = 0.0332333…, printed with eight
        // decimals, so the screen reads past the grouping comma.
        assertEquals("= 0.03323333 (BTC)", sell.v<TextView>(R.id.exchange_to_amount_curr).text.toString())
        var last = ShadowAlertDialog.getLatestAlertDialog()
        type(sell.v(R.id.exchange_input_currr), "1000.01")
        swipe(sell.v(R.id.swipe_btn_curr))
        assertEquals(str(R.string.insufficient_funds_error), dialogAfter(last))

        sell.v<android.view.View>(R.id.back_butt_currency_ex).performClick()
        waitUntil("currency screen") { a.top() is CurrActionsFragment }
        val buy = opened<CurrExchangeFragment>(a) { usd.v<android.view.View>(R.id.buy_ll).performClick() }
        last = ShadowAlertDialog.getLatestAlertDialog()
        type(buy.v(R.id.exchange_input_currr), "0.06") // more than the 0.05 BTC held
        swipe(buy.v(R.id.swipe_btn_curr))
        assertEquals(str(R.string.insufficient_funds_error), dialogAfter(last))
        settle(200)
        // Neither refused order changed the balances.
        assertBalance(email, "USD", 1000.0)
        assertBalance(email, "BTC", 0.05)
    }

    @Test
    fun j22BuyBtcByCardOpensPaymentPageAndAsksBeforeLeaving() {
        val a = wallet("card@example.com")
        val btc = openRow(a, R.id.crypto_rv_new, "Bitcoin")
        // deposit_ll shows a list dialog whose item 0 opens the card payment page in
        // WebViewFragment.
        btc.v<android.view.View>(R.id.deposit_ll).performClick()
        settle(50)
        val web = opened<WebViewFragment>(a) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0) }
        val url = shadowOf(web.v<WebView>(R.id.itez_wv)).lastLoadedUrl
        assertTrue(url, url.startsWith(Backend.server.baseUrl + "card?session=") && url.endsWith("lang=en"))

        // The back arrow asks for confirmation in an androidx.appcompat AlertDialog, reached
        // through ShadowDialog and cast to XAlertDialog; its negative button keeps the page open.
        web.v<android.view.View>(R.id.web_view_back).performClick()
        settle(50)
        (ShadowDialog.getLatestDialog() as XAlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle(100)
        assertTrue(a.top() is WebViewFragment)
        // This time the positive button leaves, returning to the very Bitcoin fragment instance
        // opened earlier.
        web.v<android.view.View>(R.id.web_view_back).performClick()
        settle(50)
        (ShadowDialog.getLatestDialog() as XAlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("back on BTC") { a.top() === btc }
    }

    @Test
    fun j23TelegramBotOpensInBrowserOrInTelegram() {
        val a = wallet("telegram@example.com")
        val btc = openRow(a, R.id.crypto_rv_new, "Bitcoin")
        // Drains the intents started so far, so the next nextStartedActivity reads only what the
        // withdraw step starts.
        while (shadowOf(a).nextStartedActivity != null) { }
        // Withdraw dialog, no Telegram app: the link goes to whatever opens web links.
        btc.v<android.view.View>(R.id.withdraw).performClick()
        settle(50)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(50)
        val browser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://t.me/example_helper", browser.dataString)
        assertNull(browser.`package`)

        // Drawer's exchange dialog, "buy / sell" with Telegram installed: the link goes to the app.
        shadowOf(a.packageManager).installPackage(PackageInfo().apply { packageName = "org.telegram.messenger" })
        tapDrawerRow(a, 2)
        // The intent is read straight after the click with no settle, so choosing item 1 starts it
        // at once.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val app = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, app.action)
        assertEquals("http://t.me/swap_btc_bot", app.dataString)
        assertEquals("org.telegram.messenger", app.`package`)
    }
}
