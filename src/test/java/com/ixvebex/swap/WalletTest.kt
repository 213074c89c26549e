/*
 * Exercises the wallet screens of GeneralActivity end to end, against the test backend under
 * Robolectric. It covers the new overview with its totals, its expandable crypto and fiat lists
 * and its per-currency action screens, the home tiles, the older wallet, Bitcoin and currency
 * screens, QR and copy behaviour, rotation, screens left before their answer, failed loads and the
 * transaction details sheet. Most tests sign in, may reshape the backend account while holding its
 * lock, build the activity and wait for the wallet total. They then click through and wait for
 * each expected fragment with reach(). Expected strings follow from the backend's fixed rates and
 * starting balances.
 */
package com.ixvebex.swap

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.ixvebex.swap.Adapters.CurrencyAdapter
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.RequestsData.NewCurrSendRequest
import com.ixvebex.swap.ui.BaseBottomSheetFragment
import com.ixvebex.swap.ui.DetailsBottomSheet
import com.ixvebex.swap.ui.Fragments.BitcoinFragment
import com.ixvebex.swap.ui.Fragments.CurrExchangeFragment
import com.ixvebex.swap.ui.Fragments.CurrencyFragment
import com.ixvebex.swap.ui.Fragments.FragmentQR
import com.ixvebex.swap.ui.Fragments.HomeFragment
import com.ixvebex.swap.ui.Fragments.NewWallet.CurrActionsFragment
import com.ixvebex.swap.ui.Fragments.NewWalletFragment
import com.ixvebex.swap.ui.Fragments.WalletFragment
import com.ixvebex.swap.ui.GeneralActivity.GeneralActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubbackend.Account

/** J10-J13 (new wallet screens), J24 (older wallet screens), J25 (one transaction's details). */
@RunWith(RobolectricTestRunner::class)
class WalletTest {

    /**
     * Runs before every test, so each one starts with fresh image hooks and an empty address list.
     */
    @Before
    fun pictures() = hostImages()

    /** Signs [email] in, lets [change] set up the stand-in's account, and opens GeneralActivity's wallet list. */
    private fun open(email: String, change: Account.() -> Unit = {}): GeneralActivity {
        signIn(email)
        // The account is changed under the server's lock, because its request threads read the
        // same object. The change runs after sign-in, so the account exists, and before the
        // activity is built, so the first wallet answer already reflects it.
        synchronized(Backend.server) { Backend.server.account(email)!!.change() }
        val act = Robolectric.buildActivity(GeneralActivity::class.java).setup().get()
        act.awaitWalletTotal()
        settle()
        return act
    }

    /**
     * Already stored with its "Bearer " prefix by signIn, and passed on as it is.
     */
    private fun jwt() = prefs().getString("accessToken", "")!!

    /**
     * The !! makes the test fail when the account or its address for that code is missing.
     */
    private fun address(email: String, code: String) = synchronized(Backend.server) { Backend.server.account(email)!!.addresses[code]!! }

    private fun txt(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()
    private fun Fragment.txt(id: Int) = txt(requireView(), id)
    private fun Fragment.shown(id: Int) = v<View>(id).visibility == View.VISIBLE

    /**
     * Only rows that are bound, that is laid out on screen, can be read. Otherwise the !! fails.
     */
    private fun RecyclerView.row(pos: Int): View = findViewHolderForAdapterPosition(pos)!!.itemView
    /**
     * Reads one TextView from every adapter position, so all rows must be laid out.
     */
    private fun RecyclerView.texts(id: Int) = (0 until adapter!!.itemCount).map { txt(row(it), id) }

    /**
     * Pops the top screen and gives the one below time to come back and load.
     */
    private fun GeneralActivity.back() { supportFragmentManager.popBackStack(); settle() }

    /**
     * Waits until the visible top fragment is a T, then settles so its first answers arrive before
     * it is returned.
     */
    private inline fun <reified T : Fragment> GeneralActivity.reach(): T {
        waitUntil(T::class.java.simpleName) { top() is T }
        settle()
        return top() as T
    }

    /**
     * The text of the first clip item. The !! fails if nothing was ever copied.
     */
    private fun clip(): String =
        (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .primaryClip!!.getItemAt(0).text.toString()

    /** Reads the QR code an ImageView shows (a clean image, so it is read as a pure code; the plain finder misses a few). */
    private fun qrText(iv: ImageView): String {
        val bmp = (iv.drawable as BitmapDrawable).bitmap
        // The stride equals the width, so the array holds the picture row after row with no
        // padding, as RGBLuminanceSource expects.
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))), mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    /** Sends [amount] of [code] from the signed-in account to [to] through the app's request. */
    private fun send(code: String, to: String, amount: String) {
        // Stays null until the callback runs, which tells "no answer yet" apart from a false
        // answer.
        var ok: Boolean? = null
        // The fee field is 0.0 and the amount is passed as the string given.
        Requests().sendCurrNew(RestClient(), jwt(), NewCurrSendRequest(code, to, 0.0, amount)) { ok = it.ok }
        waitUntil("sent") { ok != null }
        assertTrue(ok!!)
    }

    @Test
    fun walletOverviewShowsTotalsRowsAndTwoFactorFlag() {
        // Started at 4100.00 USD today; 0.01 BTC more is worth 300 USD at the stand-in's 30000.
        val act = open("overview@example.com") { tfa = true; balances["BTC"] = 0.06 }
        // Right after start, the top fragment is the new wallet overview.
        val w = act.top() as NewWalletFragment
        // 4100 + 300 = 4400.
        assertEquals("$ 4400.00", w.txt(R.id.total_wallet))
        // A rise gets "+". The percentage is 300 / 4100 = 0.07317, shown as 7.32.
        assertEquals("+ $300.00 (7.32 %) ${act.getString(R.string.today)}", w.txt(R.id.difference_wallet))

        val crypto = w.v<RecyclerView>(R.id.crypto_rv_new)
        val stable = w.v<RecyclerView>(R.id.stable_rv_new)
        // Before expanding, one crypto row shows: 0.06 BTC is shown with eight decimals and worth
        // 0.06 × 30000 = 1800 USD.
        assertEquals(listOf("Bitcoin"), crypto.texts(R.id.currency_name))
        assertEquals(listOf("0.06000000"), crypto.texts(R.id.currency_amount))
        assertEquals(listOf("$ 1800.00"), crypto.texts(R.id.currency_in_usd))
        // Fiat rows by USD value, the three largest.
        assertEquals(listOf("US Dollar", "Euro", "Chinese Yuan"), stable.texts(R.id.currency_name))

        // "More" lists all three crypto rows and swaps itself for "less". "Less" goes back to the
        // single row.
        w.v<View>(R.id.more_crypto_btn).performClick(); settle()
        assertEquals(listOf("Bitcoin", "Bitcoin Cash", "Litecoin"), crypto.texts(R.id.currency_name))
        assertFalse(w.shown(R.id.more_crypto_btn)); assertTrue(w.shown(R.id.less_crypto_btn))
        w.v<View>(R.id.less_crypto_btn).performClick(); settle()
        assertEquals(listOf("Bitcoin"), crypto.texts(R.id.currency_name))
        assertTrue(w.shown(R.id.more_crypto_btn))

        // The fiat list grows from three rows to four and shrinks back to three.
        w.v<View>(R.id.more_stable_btn).performClick(); settle()
        assertEquals(listOf("US Dollar", "Euro", "Chinese Yuan", "Russian Ruble"), stable.texts(R.id.currency_name))
        w.v<View>(R.id.less_stable_btn).performClick(); settle()
        assertEquals(3, stable.adapter!!.itemCount)

        // The 2FA flag and the rate are stored asynchronously from the wallet answers. tfa = true
        // gives true, and the rate is stored formatted as 30000.00.
        waitUntil("2FA flag") { prefs().contains("2FA") }
        assertTrue(prefs().getBoolean("2FA", false))
        assertEquals("30000.00", prefs().getString("btcRate", null))
    }

    @Test
    fun walletOverviewShowsAFallAsLossAndStoresTwoFactorOff() {
        // 0.04 BTC is 0.01 below the starting 0.05, so the day shows −300 USD with the same 7.32
        // %.
        val act = open("loss@example.com") { balances["BTC"] = 0.04 }
        assertEquals("- $300.00 (7.32 %) ${act.getString(R.string.today)}", act.top()!!.txt(R.id.difference_wallet))
        waitUntil("2FA flag") { prefs().contains("2FA") }
        // The account's tfa is left unset, so the stored flag is false.
        assertFalse(prefs().getBoolean("2FA", true))
    }

    @Test
    fun homeTilesShowFiguresAndOpenTheirScreens() {
        val act = open("home@example.com")
        // The overview's back arrow leads to the home screen.
        act.top()!!.v<View>(R.id.new_wallet_back).performClick()
        var home = act.reach<HomeFragment>()
        // The figures arrive later. The "~" prefix marks that they have been filled in.
        waitUntil("home figures") { home.txt(R.id.wallet_amount_usd).startsWith("~") }
        assertEquals("~4100.00 USD", home.txt(R.id.wallet_amount_usd))
        // The rate is shown as a Double, hence 30000.0.
        assertEquals(act.getString(R.string.rate_home) + "30000.0", home.txt(R.id.exchange_desc))
        assertEquals("0.0%", home.txt(R.id.invest_desc))
        assertEquals("0.00 TH/s", home.txt(R.id.mining_desc))

        for ((tile, screen) in listOf(R.id.wallet_block to "NewWalletFragment", R.id.invest_block to "InvestFragment",
                R.id.mining_block to "MiningFragment", R.id.profile to "SettingsFragment")) {
            // Each tile opens its screen. After going back, the current top fragment is taken anew
            // instead of the earlier reference.
            home.v<View>(tile).performClick(); settle()
            assertEquals(screen, act.top()!!.javaClass.simpleName)
            act.back()
            home = act.reach()
        }

        // The exchange tile shows a dialog rather than pushing a screen.
        home.v<View>(R.id.exchange_block).performClick(); settle()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        home.v<View>(R.id.qr_block).performClick(); settle()
        // The QR tile starts the barcode scanner's capture activity, and the web tile starts a
        // VIEW intent for the home page.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", shadowOf(act).nextStartedActivity.component!!.className)
        home.v<View>(R.id.web_block).performClick(); settle()
        val web = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://app-home.example", web.dataString)
    }

    @Test
    fun currencyScreenShowsAmountsAndTheButtonsOfItsKind() {
        val act = open("kinds@example.com")
        val w = act.top() as NewWalletFragment
        val crypto = w.v<RecyclerView>(R.id.crypto_rv_new)
        // Every action button. buttons() keeps the visible ones in this order.
        val all = listOf(R.id.send_ll, R.id.receive_ll, R.id.deposit_ll, R.id.withdraw, R.id.exchange_ll, R.id.buy_ll, R.id.sell_ll)
        fun CurrActionsFragment.buttons() = all.filter { shown(it) }

        // Bitcoin at 0.05 BTC × 30000 gives 1500 USD. A crypto currency shows send, receive,
        // deposit, withdraw and exchange, but no buy or sell.
        crypto.row(0).performClick()
        var c = act.reach<CurrActionsFragment>()
        assertEquals("Bitcoin", c.txt(R.id.toolbar_title))
        assertEquals("0.05000000 BTC", c.txt(R.id.total_curr_action))
        assertEquals("$ 1500.00", c.txt(R.id.total_usd_curr_action))
        assertFalse(c.shown(R.id.pending_curr_action))
        assertEquals(listOf(R.id.send_ll, R.id.receive_ll, R.id.deposit_ll, R.id.withdraw, R.id.exchange_ll), c.buttons())
        c.v<View>(R.id.curr_action_back).performClick()
        act.reach<NewWalletFragment>()

        w.v<View>(R.id.more_crypto_btn).performClick(); settle()
        // The third row after expanding is Litecoin, which only offers send and receive.
        crypto.row(2).performClick()
        c = act.reach()
        assertEquals("2.00000000 LTC", c.txt(R.id.total_curr_action))
        assertEquals(listOf(R.id.send_ll, R.id.receive_ll), c.buttons())
        c.v<View>(R.id.curr_action_back).performClick()
        act.reach<NewWalletFragment>()

        // The first fiat row is US Dollar, which offers send, receive, buy and sell.
        w.v<RecyclerView>(R.id.stable_rv_new).row(0).performClick()
        c = act.reach()
        assertEquals("1000.00 USD", c.txt(R.id.total_curr_action))
        assertEquals("$ 1000.00", c.txt(R.id.total_usd_curr_action))
        assertEquals(listOf(R.id.send_ll, R.id.receive_ll, R.id.buy_ll, R.id.sell_ll), c.buttons())
    }

    @Test
    fun receiveShowsTheAddressAsQrAndATapCopiesIt() {
        val email = "receive@example.com"
        val act = open(email)
        (act.top() as NewWalletFragment).v<RecyclerView>(R.id.crypto_rv_new).row(0).performClick()
        act.reach<CurrActionsFragment>().v<View>(R.id.receive_ll).performClick()
        val qr = act.reach<FragmentQR>()
        val address = address(email, "BTC")
        assertEquals(address, qr.txt(R.id.btc_address))
        // The text and the QR picture both carry the backend's BTC address for this account.
        assertEquals(address, qrText(qr.v(R.id.qr_code_img)))

        // A tap copies the address and replaces it with the "copied" notice for a while.
        qr.v<View>(R.id.btc_address).performClick()
        assertEquals(address, clip())
        assertEquals(act.getString(R.string.copied), qr.txt(R.id.btc_address))
        // A second tap while "copied" shows must not copy that notice.
        qr.v<View>(R.id.btc_address).performClick()
        assertEquals(address, clip())
        // The address comes back once the notice's delay has passed on the main looper.
        waitUntil("address back") { qr.txt(R.id.btc_address) == address }
    }

    @Test
    fun twoFactorQrPictureIsFetched() {
        signIn("qrpicture@example.com")
        var png: ByteArray? = null
        // The request's raw body is read as bytes.
        Requests().getQR(RestClient(), jwt()) { png = it.bytes() }
        waitUntil("QR picture") { png != null }
        // Bytes 1 to 3 of a PNG file's signature spell "PNG".
        assertEquals("PNG", String(png!!, 1, 3))
    }

    @Test
    fun olderWalletScreensShowBalancesAddressesAndActions() {
        val email = "older@example.com"
        val act = open(email)
        // The bottom bar's wallet item opens the older WalletFragment rather than the new
        // overview.
        act.v<BottomNavigationView>(R.id.bottom_navigation).findViewById<View>(R.id.wallet).performClick()
        var wallet = act.reach<WalletFragment>()
        // Four fiat rows and one BTC row must be loaded before rows are read.
        waitUntil("balances") { wallet.v<RecyclerView>(R.id.currencyRv).adapter!!.itemCount == 4 && wallet.v<RecyclerView>(R.id.balanceRv).adapter!!.itemCount == 1 }
        settle()
        val btcRow = wallet.v<RecyclerView>(R.id.balanceRv).row(0)
        assertEquals("0.05000000", txt(btcRow, R.id.btc_balance))
        // The older list shows 0.05 × 30000 unformatted, as 1500.0, while the Bitcoin screen
        // groups it as 1,500.00.
        assertEquals("1500.0", txt(btcRow, R.id.usdbtc_balance))
        assertEquals(listOf("US Dollar (USD)", "Euro (EUR)", "Russian Ruble (RUB)", "Chinese Yuan (CNY)"),
            wallet.v<RecyclerView>(R.id.currencyRv).texts(R.id.currency_title))

        // Bitcoin: address from crypto/get-address, copy, QR, exchange.
        btcRow.performClick()
        val btc = act.reach<BitcoinFragment>()
        val btcAddress = address(email, "BTC")
        waitUntil("BTC address") { btc.txt(R.id.address_text) == btcAddress }
        assertEquals("0.05000000 (BTC)", btc.txt(R.id.btc_balance_m))
        assertEquals("1,500.00 (USD)", btc.txt(R.id.btc_balance_usd_m))
        // Tapping the mark copies the address.
        btc.v<View>(R.id.verification_mark).performClick()
        assertEquals(btcAddress, clip())
        waitUntil("address back") { btc.txt(R.id.address_text) == btcAddress }
        btc.v<View>(R.id.qr_butt).performClick()
        assertEquals(btcAddress, qrText(act.reach<FragmentQR>().v(R.id.qr_code_img)))
        act.back()
        // The exchange button opens ExchangeFragment.
        act.reach<BitcoinFragment>().v<View>(R.id.exch_butt).performClick()
        waitUntil("exchange") { act.top()?.javaClass?.simpleName == "ExchangeFragment" }
        // Two pops: the exchange screen, then the Bitcoin screen.
        act.back(); act.back()

        // A fiat currency: address from accounting/wallet, copy, QR, send, buy, sell.
        wallet = act.reach()
        waitUntil("balances again") { wallet.v<RecyclerView>(R.id.currencyRv).adapter!!.itemCount == 4 }
        settle()
        // Row 1 is Euro, following the order checked above.
        wallet.v<RecyclerView>(R.id.currencyRv).row(1).performClick()
        var eur = act.reach<CurrencyFragment>()
        val eurAddress = address(email, "EUR")
        waitUntil("EUR address") { eur.txt(R.id.address_text_c) == eurAddress }
        assertEquals("500.0 (EUR)", eur.txt(R.id.amount_currency))
        // 500 EUR at the stand-in's 27272.73 EUR per BTC.
        assertEquals("0.01833333 (BTC)", eur.txt(R.id.amount_in_btc))
        eur.v<View>(R.id.verification_mark).performClick()
        assertEquals(eurAddress, clip())
        waitUntil("address back") { eur.txt(R.id.address_text_c) == eurAddress }
        eur.v<View>(R.id.qr_butt).performClick()
        assertEquals(eurAddress, act.reach<FragmentQR>().txt(R.id.btc_address))
        act.back()
        eur = act.reach()
        // Send opens SendCurrencyFragment.
        eur.v<View>(R.id.send_curr_butt).performClick(); settle()
        assertEquals("SendCurrencyFragment", act.top()!!.javaClass.simpleName)
        act.back()
        // Buy and sell both open CurrExchangeFragment for EUR, told apart by mIsBuy. The address
        // is awaited each time because the screen loads again when it comes back.
        for ((button, buy) in listOf(R.id.buy_button to true, R.id.sell_button to false)) {
            eur = act.reach()
            waitUntil("EUR address") { eur.txt(R.id.address_text_c) == eurAddress }
            eur.v<View>(button).performClick()
            val ex = act.reach<CurrExchangeFragment>()
            assertEquals(buy, ex.mIsBuy)
            assertEquals("EUR", ex.mCurrency.currencies.currCode)
            act.back()
        }
    }

    @Test
    fun walletScreensComeBackWithTheirDataAfterARotation() {
        signIn("rotate-wallet@example.com")
        // Built here and stored in appController so that rotate() recreates this very activity.
        appController = Robolectric.buildActivity(GeneralActivity::class.java).setup()
        val act = appController.get()
        act.awaitWalletTotal()
        act.top()!!.v<View>(R.id.new_wallet_back).performClick()
        act.reach<HomeFragment>().v<View>(R.id.wallet_block).performClick()
        val w = act.reach<NewWalletFragment>()
        waitUntil("rows") { w.v<RecyclerView>(R.id.crypto_rv_new).childCount > 0 }
        w.v<RecyclerView>(R.id.crypto_rv_new).row(0).performClick()
        // Deposit shows a list dialog, and its first item opens a WebViewFragment.
        act.reach<CurrActionsFragment>().v<View>(R.id.deposit_ll).performClick()
        settle(50)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        act.reach<com.ixvebex.swap.ui.Fragments.NewWallet.WebViewFragment>()
        act.v<BottomNavigationView>(R.id.bottom_navigation).findViewById<View>(R.id.wallet).performClick()
        val wallet = act.reach<WalletFragment>()
        waitUntil("balances") { wallet.v<RecyclerView>(R.id.currencyRv).adapter!!.itemCount == 4 }
        settle()
        wallet.v<RecyclerView>(R.id.currencyRv).row(1).performClick()
        act.reach<CurrencyFragment>()

        // After recreation the fragments are looked up by tag, each one restored from its saved
        // state.
        val fm = rotate().supportFragmentManager
        // The EUR screen on top still shows its amount without a new request.
        assertEquals("500.0 (EUR)", fm.findFragmentByTag("CurrencyFragment")!!.txt(R.id.amount_currency))
        // Pops up to and including CurrencyFragment, so the screens beneath can be checked one by
        // one.
        fm.popBackStackImmediate("CurrencyFragment", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // The web screen still holds its card session link, and the actions screen still holds its
        // Bitcoin title.
        assertTrue((fm.findFragmentByTag("WebViewFragment") as com.ixvebex.swap.ui.Fragments.NewWallet.WebViewFragment).mLink.contains("card?session="))
        assertEquals("Bitcoin", fm.findFragmentByTag("CurrActionsFragment")!!.txt(R.id.toolbar_title))
        assertTrue(fm.findFragmentByTag("WalletFragment") is WalletFragment)
        assertTrue(fm.findFragmentByTag("HomeFragment") is HomeFragment)
    }

    @Test
    fun walletScreensLeftBeforeTheirAnswerDoNotCrash() {
        val act = open("wallet-leave@example.com")
        val fm = act.supportFragmentManager
        // Makes the pushed screen real, pops it at once while its request is in flight, and lets
        // the answer land on a fragment without a view. The test passes if nothing throws.
        fun leaveAtOnce() { fm.executePendingTransactions(); fm.popBackStackImmediate(); settle() }
        act.top()!!.v<View>(R.id.new_wallet_back).performClick()
        act.reach<HomeFragment>().v<View>(R.id.wallet_block).performClick()
        leaveAtOnce() // the overview's wallet/list answer
        val nav = act.v<BottomNavigationView>(R.id.bottom_navigation).findViewById<View>(R.id.wallet)
        nav.performClick()
        leaveAtOnce() // the older wallet screen's balances
        nav.performClick()
        val wallet = act.reach<WalletFragment>()
        // Waits for the four fiat rows each time, because the wallet screen reloads after every
        // pop.
        val rows = { waitUntil("balances") { wallet.v<RecyclerView>(R.id.currencyRv).adapter!!.itemCount == 4 }; settle(); wallet.v<RecyclerView>(R.id.currencyRv) }
        rows().row(1).performClick()
        leaveAtOnce() // the currency's address
        rows().row(1).performClick()
        val eur = act.reach<CurrencyFragment>()
        waitUntil("EUR address") { eur.txt(R.id.address_text_c).isNotEmpty() }
        // Copies, then leaves at once. The 3 s idle lets the delayed restore of the address run
        // after the screen is gone.
        eur.v<View>(R.id.verification_mark).performClick()
        fm.popBackStackImmediate()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)) // the address restored after "copied"
    }

    @Test
    fun failedWalletLoadsLiftTheLoadingCover() {
        val act = open("wallet-fail@example.com")
        // The loading cover counts as lifted once its progress bar is GONE.
        fun lifted(f: Fragment, bar: Int) = waitUntil("cover lifted") { f.v<View>(bar).visibility == View.GONE }
        val w = act.top() as NewWalletFragment
        w.v<RecyclerView>(R.id.stable_rv_new).row(0).performClick()
        val usd = act.reach<CurrActionsFragment>()
        // Receive and buy both ask for wallet/details, which fails here. The cover must lift after
        // each one.
        failing("POST swap-base/wallet/details") {
            for (b in listOf(R.id.receive_ll, R.id.buy_ll)) { usd.v<View>(b).performClick(); lifted(usd, R.id.progressCurrAction_new) }
        }
        // failing puts the route back after the block, even when the block throws, so later steps
        // see normal answers.
        val home = failing("GET swap-base/me/home") { w.v<View>(R.id.new_wallet_back).performClick(); act.reach<HomeFragment>().also { lifted(it, R.id.pr_home) } }
        failing("GET swap-base/wallet/list") { home.v<View>(R.id.wallet_block).performClick(); lifted(act.reach<NewWalletFragment>(), R.id.progressWallet_new) }
        val nav = act.v<BottomNavigationView>(R.id.bottom_navigation).findViewById<View>(R.id.wallet)
        nav.performClick()
        val wallet = act.reach<WalletFragment>()
        waitUntil("balances") { wallet.v<RecyclerView>(R.id.currencyRv).adapter!!.itemCount == 4 }
        settle()
        failing("POST swap-base/accounting/wallet") { wallet.v<RecyclerView>(R.id.currencyRv).row(1).performClick(); lifted(act.reach<CurrencyFragment>(), R.id.progress_curr) }
        // Opening the wallet tab again while balances fail must also lift its cover.
        failing("GET swap-base/accounting/balances") { nav.performClick(); lifted(act.reach<WalletFragment>(), R.id.progressWallet) }
    }

    /** BitcoinFragment as the older wallet screen opens it, with the balance from me/balance. */
    private fun bitcoin(act: GeneralActivity): BitcoinFragment {
        var balance: BTCBalance? = null
        // Fetches the balance the way the older wallet screen does, because BitcoinFragment takes
        // it in its constructor.
        Requests().getBalance(RestClient(), jwt()) { balance = it }
        waitUntil("balance") { balance != null }
        // Tagged "BitcoinFragment" so later steps can find it on the back stack.
        act.supportFragmentManager.beginTransaction().replace(R.id.container, BitcoinFragment(act, balance!!), "BitcoinFragment").addToBackStack(null).commit()
        return act.reach()
    }

    @Test
    fun olderBitcoinAndQrScreensComeBackAfterARotation() {
        val email = "older-rotate@example.com"
        signIn(email)
        val btc = bitcoin(openApp())
        waitUntil("BTC address") { btc.txt(R.id.address_text) == address(email, "BTC") }
        btc.v<View>(R.id.qr_butt).performClick()
        appController.get().reach<FragmentQR>()
        // Rotates while the QR screen is on top of the Bitcoin screen.
        val act = rotate()
        assertEquals(address(email, "BTC"), act.restored<FragmentQR>().txt(R.id.btc_address))
        val btcBack = act.supportFragmentManager.findFragmentByTag("BitcoinFragment") as BitcoinFragment // on the back stack
        // The Bitcoin screen on the back stack keeps the 0.05 BTC balance it was given.
        assertEquals(0.05, btcBack.myBalance.balanceData.btc.confirmed!!, 1e-9)
    }

    @Test
    fun copyingTwiceOrLeavingDuringTheNoticeKeepsTheAddress() {
        val email = "older-copy@example.com"
        val act = open(email)
        val btcAddress = address(email, "BTC")
        var btc = bitcoin(act)
        waitUntil("BTC address") { btc.txt(R.id.address_text) == btcAddress }
        btc.v<View>(R.id.verification_mark).performClick()
        // A second tap while the notice shows must not copy the notice. The clipboard still holds
        // the address.
        btc.v<View>(R.id.verification_mark).performClick()
        assertEquals(btcAddress, clip())
        waitUntil("address back") { btc.txt(R.id.address_text) == btcAddress }
        btc.v<View>(R.id.qr_butt).performClick()
        val qr = act.reach<FragmentQR>()
        qr.v<View>(R.id.btc_address).performClick()
        act.back() // within the notice's 1.5 s
        btc = act.reach()
        btc.v<View>(R.id.verification_mark).performClick()
        act.back() // within the notice's 2.5 s
        // 3000 ms is longer than both notices, so their delayed restores run after the screens
        // have been left.
        settle(3000)
        // Both pops lead back to the overview the Bitcoin screen was pushed on.
        assertTrue(act.top() is NewWalletFragment)
    }

    @Test
    fun cancelledBalanceRequestsNeverAnswer() {
        signIn("cancel@example.com")
        val requests = Requests()
        var answered = 0
        var ended = 0
        // A success counts as answered and as ended. An error only counts as ended.
        requests.getBalance(RestClient(), jwt(), errorHandler = { ended++ }) { answered++; ended++ }
        requests.getAccBalance(RestClient(), jwt(), errorHandler = { ended++ }) { answered++; ended++ }
        // Both are cancelled right after being sent.
        requests.cancelBalance(RestClient())
        requests.cancelAccBalance(RestClient())
        // Both requests must end through their error handlers, and neither may reach its answer
        // callback.
        waitUntil("both ended") { ended == 2 }
        assertEquals(0, answered)
    }

    @Test
    fun recycledCurrencyRowShowsItsOwnSign() {
        val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val adapter = CurrencyAdapter()
        // Builds a currency row from minimal JSON carrying a title, a code and an amount.
        fun row(code: String) = Gson().fromJson("{\"currency\":{\"title\":\"$code\",\"code\":\"$code\",\"amount\":1.0},\"amount\":1.0}", Currencies::class.java)
        adapter.setBalance(arrayListOf(row("EUR"), row("USD")))
        val holder = adapter.onCreateViewHolder(FrameLayout(ctx), 0)
        // Binds EUR and then USD to one holder, as recycling does. The icon and the circle must be
        // USD's, not what EUR left behind.
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        assertEquals(R.drawable.ic_usd_sign_wallet, shadowOf(holder.currImg.drawable).createdFromResId)
        assertEquals(R.drawable.circle_usd_wallet, shadowOf(holder.currBackground.background).createdFromResId)
    }

    private fun openDetails(act: GeneralActivity): DetailsBottomSheet {
        (act.top() as NewWalletFragment).v<View>(R.id.history_button_wallet).performClick()
        settle()
        val sheet = act.supportFragmentManager.fragments.filterIsInstance<BaseBottomSheetFragment>().single()
        lateinit var rows: RecyclerView
        waitUntil("history") {
            rows = sheet.requireView().findViewById(R.id.history_rv_new)
            (rows.adapter?.itemCount ?: 0) > 0
        }
        settle()
        rows.row(0).performClick()
        // The details open as a child fragment of the history sheet, and are ready once their view
        // exists.
        waitUntil("details") { sheet.childFragmentManager.fragments.any { it is DetailsBottomSheet && it.view != null } }
        settle()
        return sheet.childFragmentManager.fragments.filterIsInstance<DetailsBottomSheet>().single()
    }

    @Test
    fun historyRowOpensTheDetailsOfASend() {
        val email = "details@example.com"
        val to = "1BoatSLRHtKNngkdXEeobR76b53LETtpyT"
        signIn(email)
        // Sent before the activity opens, so the history holds exactly this one entry and single()
        // finds it.
        send("BTC", to, "0.001")
        val txid = synchronized(Backend.server) { Backend.server.account(email)!!.history.single().body["txid"].asString }
        val act = open(email)
        val d = openDetails(act)
        assertEquals(act.getString(R.string.sent), d.txt(R.id.main_title))
        assertEquals("0.001 BTC", d.txt(R.id.amount))
        // 0.001 × 30000 = 30 USD.
        assertEquals("30 USD", d.txt(R.id.amount_usd))
        // The stand-in's low fee level: 5 sat/vB for 226 vB.
        assertEquals(act.getString(R.string._fee_dots) + "0.0000113 BTC", d.txt(R.id.amount_fee))
        // A fresh send shows 0 of 3 confirmations.
        assertEquals("0/3" + act.getString(R.string.confirmations_details), d.txt(R.id.status))
        // The send to this address is shown as external.
        assertEquals(act.getString(R.string._external), d.txt(R.id.type_title))
        assertEquals(to, d.txt(R.id.address_tv_details))
        d.v<View>(R.id.blockchain_button).performClick()
        // The explorer link ends with the transaction id taken from the backend's history.
        assertEquals("https://www.blockchair.com/bitcoin/transaction/$txid", shadowOf(act).nextStartedActivity.dataString)
    }

    @Test
    fun detailsOfAnInternalReceiveShowNoFeeAndNoExplorerLink() {
        val email = "details-in@example.com"
        signIn(email)
        val mine = address(email, "BTC")
        signIn("details-from@example.com")
        // Another account sends to this one's BTC address, so the history holds an internal
        // receive.
        send("BTC", mine, "0.002")
        val act = open(email)
        val d = openDetails(act)
        assertEquals(act.getString(R.string.received), d.txt(R.id.main_title))
        assertEquals("0.002 BTC", d.txt(R.id.amount))
        // 0.002 × 30000 = 60 USD.
        assertEquals("60 USD", d.txt(R.id.amount_usd))
        // An internal transfer shows no fee and no explorer button.
        assertFalse(d.shown(R.id.amount_fee))
        assertFalse(d.shown(R.id.blockchain_button))
        assertEquals(act.getString(R.string._internal), d.txt(R.id.type_title))
        assertEquals(act.getString(R.string._status_confirmed), d.txt(R.id.status))
        // The address shown is the sender's BTC address.
        assertEquals(address("details-from@example.com", "BTC"), d.txt(R.id.address_tv_details))
    }
}
