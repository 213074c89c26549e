/*
 * Robolectric tests that drive the send flows as a user would and then check the screen on top,
 * dialog texts and the balances and history held by Backend.server. The user's actions are clicks,
 * keypad keys, a dragged swipe button and scanner results fed into onActivityResult. start()
 * builds GeneralActivity and waits for both wallet lists, and each flow begins from that
 * NewWalletFragment. The app's requests finish asynchronously, so await(), step3() and dialog()
 * poll until a screen, a loaded fee or a dialog appears. Server routes are made slow or failing
 * only for the length of a block. The amounts follow from a 0.05 BTC and 1000 USD start and a rate
 * at which 0.01 BTC is 300 USD.
 */
package com.ixvebex.swap

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.ebanx.swipebtn.SwipeButton
import com.google.zxing.integration.android.IntentIntegrator
import com.ixvebex.swap.ui.Fragments.Auth.ConfirmationFaFragment
import com.ixvebex.swap.ui.Fragments.CommissionFragment
import com.ixvebex.swap.ui.Fragments.Contacts.NewContactFragment
import com.ixvebex.swap.ui.Fragments.NewWallet.CurrActionsFragment
import com.ixvebex.swap.ui.Fragments.NewWalletFragment
import com.ixvebex.swap.ui.Fragments.SendBtcFragment
import com.ixvebex.swap.ui.Fragments.SendCurrConfirmFragment
import com.ixvebex.swap.ui.Fragments.SendThreeFragment
import com.ixvebex.swap.ui.Fragments.SendTwoFragment
import com.ixvebex.swap.ui.Fragments.TransactionSuccessFragment
import com.ixvebex.swap.ui.GeneralActivity.GeneralActivity
import com.ixvebex.swap.ui.SendCurrencyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubbackend.Addr
import stubbackend.Contact

/** J14-J19: sending crypto and fiat, the fee level, 2FA, the result screen and QR scans. */
@RunWith(RobolectricTestRunner::class)
class SendTest {
    /**
     * Reassigned by start() and by rotate(), so the helpers always look at the current activity
     * instance.
     */
    private lateinit var act: GeneralActivity

    /** A valid bech32 BTC address that belongs to no stand-in wallet (an external send, with a fee). */
    private val ext = "bc1qxy2kgdygjrsqtzq2n0yrf2493p83kkfjhx0wlh"

    // ---- helpers: the user's clicks

    private fun start() {
        hostImages()
        // The controller goes into appController and the activity into act; the helpers below read
        // only act.
        appController = Robolectric.buildActivity(GeneralActivity::class.java).setup()
        act = appController.get()
        // Waits until the wallet screen is on top and both lists have at least one row, since
        // openSend taps row 0 of either.
        waitUntil("wallet rows") {
            (act.top() as? NewWalletFragment)?.let {
                it.v<RecyclerView>(R.id.crypto_rv_new).childCount > 0 && it.v<RecyclerView>(R.id.stable_rv_new).childCount > 0
            } == true
        }
    }

    /**
     * Tests that change the account before the wallet loads call signIn and start() separately,
     * with their changes in between.
     */
    private fun wallet(email: String) { signIn(email); start() }

    /** The fragment of type T on top, once it is there (and is not [old]). */
    private inline fun <reified T : Fragment> await(old: Fragment? = null): T {
        // The identity check against old lets a caller wait for a new instance of a type that is
        // already on top, as when step three opens again.
        waitUntil("${T::class.java.simpleName} on top") { act.top().let { it is T && it !== old } }
        return act.top() as T
    }

    /** Taps the first crypto (BTC) or fiat (USD) row of the wallet and then send_ll. */
    private fun openSend(crypto: Boolean) {
        val rv = (act.top() as NewWalletFragment).v<RecyclerView>(if (crypto) R.id.crypto_rv_new else R.id.stable_rv_new)
        // Row 0 must already be bound: findViewHolderForAdapterPosition gives null for an unbound
        // position and !! then throws.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        await<CurrActionsFragment>().v<View>(R.id.send_ll).performClick()
    }

    /** BTC send, step one with [address], up to the keypad. */
    private fun keypad(address: String = ext): SendTwoFragment {
        openSend(true)
        val s1 = await<SendBtcFragment>()
        s1.v<EditText>(R.id.address_text).setText(address)
        s1.v<View>(R.id.validate_butt).performClick()
        // The type argument is inferred from the return type, so this waits for SendTwoFragment.
        return await()
    }

    /**
     * '<' maps to the delete key, so a string passed to keys() can mix typing and deleting.
     */
    private val keyIds = mapOf('0' to R.id.buttonValueZero, '1' to R.id.buttonValueOne, '2' to R.id.buttonValueTwo,
        '3' to R.id.buttonValueThree, '4' to R.id.buttonValueFour, '5' to R.id.buttonValueFive, '6' to R.id.buttonValueSix,
        '7' to R.id.buttonValueSeven, '8' to R.id.buttonValueEight, '9' to R.id.buttonValueNine, '.' to R.id.buttonDot,
        '<' to R.id.buttonDelete)

    /**
     * getValue throws for a character with no key, which fails the test instead of skipping that
     * character.
     */
    private fun Fragment.keys(s: String) = s.forEach { v<View>(keyIds.getValue(it)).performClick() }
    private fun Fragment.text(id: Int) = v<TextView>(id).text.toString()

    /** The text of the error/success dialog now showing (waits for it), which is then closed. */
    private fun dialog(): String {
        // Polls because the dialog appears only after the app's request has come back.
        waitUntil("a dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // The dismiss lets the next dialog() call wait for a newly shown dialog instead of reading
        // this one again.
        return shadowOf(d).message.toString().also { d.dismiss() }
    }

    /** Runs [block] while the stand-in answers [route] a second late. */
    private fun <T> slow(route: String, block: () -> T): T {
        val old = Backend.server.routes.getValue(route)
        // The handler is a lambda with the request as receiver; the wrapper sleeps one second on
        // the server's thread and then hands the request to the original.
        Backend.server.routes[route] = { Thread.sleep(1000); old(this) }
        // finally restores the original handler even when the block throws, so later steps and
        // tests get normal answers.
        try { return block() } finally { Backend.server.routes[route] = old }
    }

    /**
     * Lets 300 ms pass, then checks that no dialog is showing.
     */
    private fun noDialog() = settle(300).also { assertTrue(ShadowAlertDialog.getLatestAlertDialog()?.isShowing != true) }

    /** Drags the swipe button's handle from its start to the end and lets go. */
    private fun swipe(f: Fragment, id: Int) {
        // Waits for layout because the drag ends at the button's width, which is zero before
        // measuring.
        waitUntil("swipe laid out") { f.v<SwipeButton>(id).width > 0 }
        val b = f.v<SwipeButton>(id)
        val t = SystemClock.uptimeMillis()
        val w = b.width.toFloat()
        // Down at x=5, a move to the full width and an up there, 50 ms apart; for a button 800 px
        // wide the handle is dragged from 5 to 800.
        for ((i, a) in listOf(MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_MOVE to w, MotionEvent.ACTION_UP to w).withIndex())
            b.dispatchTouchEvent(MotionEvent.obtain(t, t + 50L * i, a.first, a.second, 5f, 0))
    }

    /** Step three after its fee has loaded. */
    private fun step3(old: Fragment? = null): SendThreeFragment {
        val s3 = await<SendThreeFragment>(old)
        // The progress bar goes GONE whether the fee came back or was refused, so callers may read
        // the fee fields right after.
        waitUntil("fee shown") { s3.v<View>(R.id.progress_send3).visibility == View.GONE }
        return s3
    }

    /** Step three for [amount] BTC typed on the keypad. */
    private fun toStep3(amount: String): SendThreeFragment {
        val s2 = keypad()
        s2.keys(amount)
        // With the default address this is an external send, so step three has a fee to load.
        s2.v<View>(R.id.forward_butt).performClick()
        return step3()
    }

    /**
     * Hands the text to the fragment's onActivityResult under IntentIntegrator's request code and
     * the SCAN_RESULT extra, the form a ZXing scan result takes.
     */
    private fun scan(f: Fragment, text: String) =
        f.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))

    private fun enableTfa(email: String) {
        // Turns two-factor on for the account on the server with a fixed OTP key, which
        // Backend.server.totp then uses to give valid codes.
        Backend.server.account(email)!!.apply { otpKey = "JBSWY3DPEHPK3PXPJBSWY3DPEHPK3PXP"; tfa = true }
        // The app also keeps its own 2FA flag in preferences; the failure test sets only this flag
        // to take the 2FA path.
        prefs().edit().putBoolean("2FA", true).apply()
    }

    /** A finger's tap: down and up on [b], so a disabled button ignores it. */
    private fun tap(b: View) {
        val t = SystemClock.uptimeMillis()
        // Touch events go through the view's own touch handling, where a disabled view consumes
        // them without clicking; performClick would click it anyway.
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        settle(30)
    }

    private fun contact(email: String, name: String, currency: String, wallet: String) {
        // The contact id grows with the name's length, so Bob and Bobby get different ids; every
        // address gets the same id.
        Backend.server.account(email)!!.contacts.add(Contact(90_000 + name.length, name, "", 1).apply { addrs.add(Addr(91_000, currency, wallet)) })
    }

    // ---- the jobs

    @Test
    fun j14SendCryptoInThreeSteps() {
        val email = "send-btc@example.com"
        wallet(email)
        openSend(true)
        val s1 = await<SendBtcFragment>()
        s1.v<EditText>(R.id.address_text).setText("bc1-not-an-address")
        s1.v<View>(R.id.validate_butt).performClick()
        // An invalid address shows the address error and leaves step one open for a retry.
        assertEquals(act.getString(R.string._incorrect_address_error), dialog())
        s1.v<EditText>(R.id.address_text).setText(ext)
        s1.v<View>(R.id.validate_butt).performClick()

        val s2 = await<SendTwoFragment>()
        s2.v<View>(R.id.forward_butt).performClick()
        // Going forward with no amount gives the zero error; 1 BTC is above the 0.05 balance, so
        // the funds error follows.
        assertEquals(act.getString(R.string.amount_to_send_is_0_error), dialog())
        s2.keys("1")
        s2.v<View>(R.id.forward_butt).performClick()
        assertEquals(act.getString(R.string.insufficient_funds_error), dialog())
        // '<' deletes the 1, and 0.01 BTC is shown as 300 USD on the second line.
        s2.keys("<0.01")
        assertEquals("0.01 (BTC)", s2.text(R.id.q_screen))
        assertEquals("300 (USD)", s2.text(R.id.subQ_screen))
        // The switch changes which currency is typed: the two lines trade places with the same
        // values.
        s2.v<View>(R.id.switch_butt).performClick()
        assertEquals("300 (USD)", s2.text(R.id.q_screen))
        assertEquals("0.01 (BTC)", s2.text(R.id.subQ_screen))
        s2.v<View>(R.id.switch_butt).performClick()
        s2.v<View>(R.id.forward_butt).performClick()

        val s3 = step3()
        // 0.01 is shown with four BTC places and 300 with two USD places.
        assertEquals("0.0100 (BTC)", s3.text(R.id.amountTitle))
        assertEquals("300.00 (USD)", s3.text(R.id.amountUSD))
        assertEquals(ext, s3.text(R.id.address_to))
        assertEquals("0.00002712 (BTC)", s3.text(R.id.fee_btc)) // mid 12 sat/B x 226 B
        swipe(s3, R.id.swipe_btn)
        await<TransactionSuccessFragment>()
        // 0.05 - 0.01 - 0.00002712 = 0.03997288 BTC, so the fee was charged on top of the amount.
        assertEquals(0.05 - 0.01 - 0.00002712, Backend.server.balance(email, "BTC"), 1e-9)
        // The last history entry holds the send's request body, whose amount is recorded as
        // negative.
        val sent = Backend.server.account(email)!!.history.last().body
        assertEquals(ext, sent["addressTo"].asString)
        assertEquals(-0.01, sent["amount"].asDouble, 1e-12)
    }

    @Test
    fun j15ChosenFeeLevelGoesIntoTheSend() {
        val email = "send-fee@example.com"
        wallet(email)
        toStep3("0.01").v<View>(R.id.fee_changer).performClick()

        val fee = await<CommissionFragment>()
        waitUntil("fee levels") { fee.v<View>(R.id.progressFee).visibility == View.GONE }
        // Lets the spinner's selection and its description text update after the levels arrive.
        settle(100)
        val spinner = fee.v<Spinner>(R.id.spinner_fee)
        assertEquals(1, spinner.selectedItemPosition) // the "normal" level the send used
        assertEquals("12.0" + act.getString(R.string.satosi_per_byte_short), fee.text(R.id.fee_amount_desc))
        // Position 2 switches the description to 25 sat/B and the high level's time text.
        spinner.setSelection(2)
        settle(100)
        assertEquals("25.0" + act.getString(R.string.satosi_per_byte_short), fee.text(R.id.fee_amount_desc))
        assertEquals(act.getString(R.string.more_60min), fee.text(R.id.time_desc))
        fee.v<View>(R.id.confirm_fee).performClick()

        val s3 = step3()
        // Confirming opens a new step three, which names the high level.
        assertEquals(act.getString(R.string.fee_high), s3.text(R.id.fee_name))
        assertEquals("0.00005650 (BTC)", s3.text(R.id.fee_btc)) // high 25 sat/B x 226 B
        s3.v<View>(R.id.fee_changer).performClick() // the picker opens at the chosen level
        // Passing fee makes the wait accept only a newly opened picker, not the first one.
        val again = await<CommissionFragment>(fee)
        waitUntil("fee levels") { again.v<View>(R.id.progressFee).visibility == View.GONE }
        settle(100)
        assertEquals(2, again.v<Spinner>(R.id.spinner_fee).selectedItemPosition)
        again.v<View>(R.id.confirm_fee).performClick()
        // Confirming without a change gives yet another step three, still at the high fee.
        val s3b = step3(s3)
        assertEquals("0.00005650 (BTC)", s3b.text(R.id.fee_btc))
        swipe(s3b, R.id.swipe_btn)
        await<TransactionSuccessFragment>()
        // 0.05 - 0.01 - 0.0000565 = 0.0399435 BTC: the chosen fee, not the normal one, was
        // charged.
        assertEquals(0.05 - 0.01 - 0.0000565, Backend.server.balance(email, "BTC"), 1e-9)
    }


    @Test
    fun sendStepsComeBackAfterARotation() {
        wallet("send-rotate@example.com")
        // A bitcoin: URI without an amount, scanned on the wallet screen, opens the keypad step
        // for that address.
        scan(act.top()!!, "bitcoin:$ext")
        val s2 = await<SendTwoFragment>()
        s2.keys("0.01")
        s2.v<View>(R.id.forward_butt).performClick()
        step3().v<View>(R.id.fee_changer).performClick()
        await<CommissionFragment>()
        // Two screens made with constructor arguments are pushed by hand above the fee picker,
        // each tagged with its class name so it can be found after the rotation.
        for (f in listOf(SendBtcFragment(act, s2.mCrypto), SendCurrConfirmFragment(act, "USD", "25", "USD-12345678")))
            act.supportFragmentManager.beginTransaction().replace(R.id.container, f, f.javaClass.simpleName).addToBackStack(null).commit()
        await<SendCurrConfirmFragment>()
        // act is replaced with the activity that rotate() returns, so later checks read the new
        // instance.
        act = rotate()
        assertEquals("25 (USD)", act.restored<SendCurrConfirmFragment>().text(R.id.amountTitle))
        val fm = act.supportFragmentManager // the screens on the back stack, rebuilt from their arguments
        // Each back-stack screen must have kept its values: the BTC currency, 0.01 in the picker
        // and in step three, and the address in step two.
        assertEquals("BTC", (fm.findFragmentByTag("SendBtcFragment") as SendBtcFragment).mCrypto.currData.code)
        assertEquals("0.01", (fm.findFragmentByTag("CommissionFragment") as CommissionFragment).mAmount)
        assertEquals("0.01", (fm.findFragmentByTag("SendThreeFragment") as SendThreeFragment).mAmount)
        assertEquals(ext, (fm.findFragmentByTag("SendTwoFragment") as SendTwoFragment).mAddress)
    }

    @Test
    fun leavingTheFeePickerBeforeItsAnswerIsHarmless() {
        wallet("send-leave@example.com")
        toStep3("0.01").v<View>(R.id.fee_changer).performClick()
        // The fee levels come a second late; the picker is popped before they arrive, and
        // settle(1200) lets the late answer be handled after the screen is gone.
        slow("POST swap-base/wallet/network-fee") {
            await<CommissionFragment>()
            act.supportFragmentManager.popBackStackImmediate()
            settle(1200)
        }
        // The late answer must not change the screen: step three is still on top.
        assertTrue(act.top() is SendThreeFragment)
    }

    @Test
    fun j16SendFiat() {
        val email = "send-usd@example.com"
        wallet(email)
        openSend(false)
        val s = await<SendCurrencyFragment>()
        // The fiat form shows the whole USD balance.
        assertEquals("1000.00 (USD)", s.text(R.id.amountQ))
        s.v<EditText>(R.id.address_text).setText("USD-12345678")
        s.v<EditText>(R.id.amount_text).setText("250")
        s.v<View>(R.id.validate_butt).performClick()

        val c = await<SendCurrConfirmFragment>()
        assertEquals("250 (USD)", c.text(R.id.amountTitle))
        assertEquals("USD-12345678", c.text(R.id.address_to))
        swipe(c, R.id.swipe_btn_cv)
        assertEquals("USD-12345678", await<TransactionSuccessFragment>().text(R.id.address_text_done))
        // 1000 - 250 = 750, so no fee was taken from the fiat balance.
        assertEquals(750.0, Backend.server.balance(email, "USD"), 1e-9)
    }

    @Test
    fun j16SendFiatScreenComesBackAfterARotation() {
        wallet("send-usd-rotate@example.com")
        // The form is added directly with its arguments, so the rotation has to rebuild it from
        // them.
        act.supportFragmentManager.beginTransaction()
            .add(R.id.container, SendCurrencyFragment(act, "USD", "1000.00", "USD-12345678", null)).addToBackStack(null).commit()
        settle()
        act = rotate()
        val s = act.restored<SendCurrencyFragment>()
        // The restored instance must be the one on top, not a second copy added next to it.
        assertSame(s, act.top())
        assertEquals("1000.00 (USD)", s.text(R.id.amountQ))
        assertEquals("USD-12345678", s.v<EditText>(R.id.address_text).text.toString())
        s.v<EditText>(R.id.amount_text).setText("250")
        s.v<View>(R.id.validate_butt).performClick()
        assertEquals("250 (USD)", await<SendCurrConfirmFragment>().text(R.id.amountTitle))
    }

    @Test
    fun j17SendWithTwoFactorCode() {
        val email = "send-2fa@example.com"
        signIn(email)
        enableTfa(email)
        contact(email, "Bob", "BTC", "bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq") // another address than the one sent to
        start()
        // With 2FA on, the swipe opens the code screen instead of sending.
        swipe(toStep3("0.01"), R.id.swipe_btn)

        val fa = await<ConfirmationFaFragment>()
        val good = Backend.server.totp(email)!!
        // The wrong code is chosen to differ from the current valid one, so the check cannot pass
        // by chance.
        fa.v<EditText>(R.id.codeEnter).setText(if (good == "123456") "654321" else "123456")
        fa.v<View>(R.id.verif_butt).performClick()
        assertEquals(act.getString(R.string.wrong_otp), dialog())
        // The refused code left the balance untouched.
        assertEquals(0.05, Backend.server.balance(email, "BTC"), 1e-9)

        // The valid code is read again at this point rather than reusing good.
        fa.v<EditText>(R.id.codeEnter).setText(Backend.server.totp(email))
        fa.v<View>(R.id.verif_butt).performClick()
        assertEquals(ext, await<TransactionSuccessFragment>().text(R.id.address_text_done))
        assertEquals(0.05 - 0.01 - 0.00002712, Backend.server.balance(email, "BTC"), 1e-9)
    }

    @Test
    fun j17AFailedSendIsShownAndADoubleTapSendsOnceToOneResultScreen() {
        val email = "send-2fa-once@example.com"
        signIn(email)
        enableTfa(email)
        contact(email, "Bob", "BTC", ext)
        contact(email, "Bobby", "BTC", ext) // two contacts with the address sent to
        start()
        swipe(toStep3("0.01"), R.id.swipe_btn)
        val fa = await<ConfirmationFaFragment>()
        fa.v<EditText>(R.id.codeEnter).setText(Backend.server.totp(email))
        // The first dispatch fails on the server: the error must show, and the button must take
        // taps again afterwards.
        failing("POST swap-base/wallet/send/dispatch") {
            tap(fa.v(R.id.verif_butt))
            assertEquals(act.getString(R.string.some_error_text), dialog())
        }
        // Two quick finger taps: the send must go out once and open a single result screen.
        tap(fa.v(R.id.verif_butt))
        tap(fa.v(R.id.verif_butt))
        // With two contacts on this address, the result screen names Bob, the one added first.
        assertEquals("Bob", await<TransactionSuccessFragment>().text(R.id.save_contact_text_done))
        // Gives any second navigation time to happen before the result screens are counted.
        settle()
        assertEquals(1, act.supportFragmentManager.fragments.count { it is TransactionSuccessFragment })
        // Only one 0.01 BTC send and its 0.00002712 fee were taken.
        assertEquals(0.05 - 0.01 - 0.00002712, Backend.server.balance(email, "BTC"), 1e-9)
    }

    @Test
    fun j18ResultScreenSavesTheAddressOrNamesTheContact() {
        val email = "send-result@example.com"
        signIn(email)
        contact(email, "Alice", "USD", "USD-11111111")
        start()
        // First an address with no contact, then Alice's address; a null name selects the save
        // branch.
        for ((to, name) in listOf("USD-22222222" to null, "USD-11111111" to "Alice")) {
            // The first pass ends on the new-contact form, so the second starts again from the
            // wallet.
            if (name != null) start()
            openSend(false)
            val s = await<SendCurrencyFragment>()
            s.v<EditText>(R.id.address_text).setText(to)
            s.v<EditText>(R.id.amount_text).setText("10")
            s.v<View>(R.id.validate_butt).performClick()
            swipe(await<SendCurrConfirmFragment>(), R.id.swipe_btn_cv)
            val done = await<TransactionSuccessFragment>()
            assertEquals(to, done.text(R.id.address_text_done))
            if (name == null) {
                // Tapping the save text opens the new-contact form with the sent address filled
                // in.
                done.v<View>(R.id.save_contact_text_done).performClick()
                assertEquals(to, await<NewContactFragment>().text(R.id.new_c_address))
            } else {
                assertEquals(name, done.text(R.id.save_contact_text_done))
                // For a known contact the save control is hidden, and the name must survive a
                // rotation.
                assertEquals(View.GONE, done.v<View>(R.id.save_contact).visibility)
                assertEquals(name, rotate().restored<TransactionSuccessFragment>().text(R.id.save_contact_text_done))
            }
        }
    }

    @Test
    fun j19ScannedPaymentOpensTheConfirmStep() {
        wallet("send-qr@example.com")
        val w = act.top() as NewWalletFragment
        w.v<View>(R.id.qr_ic_new_wallet).performClick()
        assertTrue(shadowOf(act).nextStartedActivityForResult != null) // the scanner was asked
        // A bitcoin: URI with an amount skips the address and keypad steps and opens step three
        // directly.
        scan(w, "bitcoin:$ext?amount=0.002")
        val s3 = step3()
        // 0.002 BTC is shown with four places.
        assertEquals("0.0020 (BTC)", s3.text(R.id.amountTitle))
        assertEquals(ext, s3.text(R.id.address_to))
    }

    // ---- the rules the jobs rest on

    @Test
    fun keypadRulesAndCurrencySwitch() {
        wallet("send-keys@example.com")
        val s2 = keypad()
        assertEquals("0 (BTC)", s2.text(R.id.q_screen))
        s2.keys(".")
        assertEquals("0. (BTC)", s2.text(R.id.q_screen)) // a dot on the lone zero
        s2.keys("5.")
        assertEquals("0.5 (BTC)", s2.text(R.id.q_screen)) // a second dot is dropped
        // 0.5 BTC at 30,000 USD per BTC (0.01 BTC is 300 USD) gives 15,000, shown with a grouping
        // comma.
        assertEquals("15,000 (USD)", s2.text(R.id.subQ_screen))
        s2.keys("<<<")
        // Three deletes remove all of 0.5, leaving an empty amount.
        assertEquals(" (BTC)", s2.text(R.id.q_screen))
        s2.keys("0")
        assertEquals("0 (BTC)", s2.text(R.id.q_screen))
        s2.keys("7")
        assertEquals("7 (BTC)", s2.text(R.id.q_screen)) // a digit replaces the lone zero
        s2.keys("<00")
        assertEquals("0. (BTC)", s2.text(R.id.q_screen)) // zero on zero
        s2.keys("1234567890123456")
        assertEquals("0.123456789012 (BTC)", s2.text(R.id.q_screen)) // 14 characters at most
        // Fourteen deletes clear the 14-character amount before 0.01 is typed.
        s2.keys("<".repeat(14) + "0.01")
        s2.v<View>(R.id.switch_butt).performClick()
        assertEquals("300 (USD)", s2.text(R.id.q_screen))
        // Three deletes clear 300, then 150 USD converts to 0.005 BTC on the second line.
        s2.keys("<<<150")
        assertEquals("150 (USD)", s2.text(R.id.q_screen))
        assertEquals("0.005 (BTC)", s2.text(R.id.subQ_screen))
        s2.v<View>(R.id.forward_butt).performClick() // the USD amount goes on in BTC
        assertEquals("0.0050 (BTC)", step3().text(R.id.amountTitle))
    }

    @Test
    fun maxSendsTheBalanceLessTheFeeOrAllOfItInternally() {
        val to = "send-max-to@example.com"
        signIn(to)
        // The receiving account's own BTC address, which makes the second send internal.
        val mine = Backend.server.account(to)!!.addresses.getValue("BTC")
        val email = "send-max@example.com"
        wallet(email)
        keypad().v<View>(R.id.max_button).performClick()
        assertEquals("0.04997288 (BTC)", step3().text(R.id.amountTitle)) // 0.05 less the 0.00002712 fee

        start()
        keypad(mine).v<View>(R.id.max_button).performClick()
        val s3 = step3()
        // The internal send has no fee, so max takes the whole 0.05 and step three shows the
        // free-fee text.
        assertEquals("0.0500 (BTC)", s3.text(R.id.amountTitle))
        assertEquals(act.getString(R.string.free_to_fee), s3.text(R.id.fee_percent))
        swipe(s3, R.id.swipe_btn)
        await<TransactionSuccessFragment>()
        // The sender ends at 0 and the receiver at 0.1, its own 0.05 plus the 0.05 received.
        assertEquals(0.0, Backend.server.balance(email, "BTC"), 1e-9)
        assertEquals(0.1, Backend.server.balance(to, "BTC"), 1e-9)

        start()
        // With an empty balance, max leaves nothing to send and gives the zero amount error.
        keypad().v<View>(R.id.max_button).performClick()
        assertEquals(act.getString(R.string.amount_to_send_is_0_error), dialog())
    }


    @Test
    fun amountsGoOnAsPlainDigits() {
        val email = "send-plain@example.com"
        signIn(email)
        // A balance above 1000, so the screen groups its digits.
        Backend.server.account(email)!!.balances["BTC"] = 1500.0
        start()
        keypad().v<View>(R.id.max_button).performClick() // a balance with a grouping comma when shown
        // 1500 - 0.00002712 = 1499.99997288, passed on without the comma.
        assertEquals("1499.99997288", step3().mAmount)
        start()
        val s2 = keypad()
        s2.v<View>(R.id.switch_butt).performClick()
        s2.keys("0.3") // 0.3 USD is 0.00001 BTC
        s2.v<View>(R.id.forward_butt).performClick()
        // 0.3 / 30,000 = 0.00001 BTC, passed as plain digits rather than in the exponent form
        // Double.toString gives for it.
        assertEquals("0.00001", step3().mAmount)
    }

    @Test
    fun confirmStepChecksZeroTooLargeAndServerRefusal() {
        val email = "send-step3@example.com"
        wallet(email)
        val w = act.top() as NewWalletFragment
        // The app itself refuses 0 (zero check) and 1 (above the balance); 0.05 equals the
        // balance, so the app lets it through, the server refuses it as there is no room for the
        // fee, and its message is shown as is.
        for ((amount, error) in listOf("0" to act.getString(R.string.amount_to_send_is_0_error),
            "1" to act.getString(R.string.insufficient_funds_error), "0.05" to "Insufficient funds" /* the server's: no room for the fee */)) {
            // The previous top is kept so step3 waits for the new step three this scan opens.
            val old = act.top()
            scan(w, "bitcoin:$ext?amount=$amount")
            swipe(step3(old), R.id.swipe_btn)
            assertEquals(error, dialog())
        }
        // None of the three refused sends moved money or left a history entry.
        assertEquals(0.05, Backend.server.balance(email, "BTC"), 1e-9)
        assertTrue(Backend.server.account(email)!!.history.isEmpty())
    }


    @Test
    fun failedRequestsShowTheErrorAndFreeTheScreen() {
        wallet("send-fail@example.com")
        val w = act.top() as NewWalletFragment
        val error = act.getString(R.string.some_error_text)
        openSend(true)
        val s1 = await<SendBtcFragment>()
        s1.v<EditText>(R.id.address_text).setText(ext)
        // A failed address check shows the generic error, and step one's progress bar must then be
        // hidden.
        failing("POST swap-base/wallet/send/validate-address") {
            s1.v<View>(R.id.validate_butt).performClick()
            assertEquals(error, dialog())
        }
        assertEquals(View.GONE, s1.v<View>(R.id.progress_send1).visibility)
        var old = act.top()
        scan(w, "bitcoin:$ext?amount=1") // more than the balance: the fee count is refused
        // The refused fee count leaves the fee field empty, yet step three still finishes loading.
        assertEquals("", step3(old).text(R.id.fee_btc))
        old = act.top()
        // This step three is then swiped under both failing routes below.
        val s3 = failing("POST swap-base/wallet/send/fee") { scan(w, "bitcoin:$ext?amount=0.01"); step3(old) }
        // Each failure shows the generic error and resets the swipe button to inactive, so it can
        // be swiped again.
        for (route in listOf("POST swap-base/wallet/network-fee", "POST swap-base/wallet/send/dispatch")) failing(route) {
            swipe(s3, R.id.swipe_btn)
            assertEquals(error, dialog())
            assertFalse(s3.v<SwipeButton>(R.id.swipe_btn).isActive)
        }
        // Only the app's flag is set, which sends the swipe down the 2FA path; its network-fee
        // call is made to fail.
        prefs().edit().putBoolean("2FA", true).apply()
        old = act.top()
        scan(w, "bitcoin:$ext?amount=0.01")
        val fa = step3(old)
        failing("POST swap-base/wallet/network-fee") {
            swipe(fa, R.id.swipe_btn)
            assertEquals(error, dialog())
        }
        // The flag is cleared so the fiat send below goes out without a code.
        prefs().edit().putBoolean("2FA", false).apply()
        // Scanning a fiat account on the wallet opens the fiat form with it.
        scan(w, "USD-12345678")
        val s = await<SendCurrencyFragment>()
        s.v<EditText>(R.id.amount_text).setText("25")
        s.v<View>(R.id.validate_butt).performClick()
        val c = await<SendCurrConfirmFragment>()
        failing("POST swap-base/wallet/send/dispatch") {
            swipe(c, R.id.swipe_btn_cv)
            assertEquals(error, dialog())
            assertFalse(c.v<SwipeButton>(R.id.swipe_btn_cv).isActive)
        }
        // After all these failures the BTC balance is still 0.05.
        assertEquals(0.05, Backend.server.balance("send-fail@example.com", "BTC"), 1e-9)
    }

    @Test
    fun scansRouteToTheRightStepOrFillTheAddress() {
        wallet("send-scan@example.com")
        val w = act.top() as NewWalletFragment
        scan(w, "bitcoin:$ext") // no amount: the keypad step
        assertEquals(ext, await<SendTwoFragment>().mAddress)
        scan(w, "USD-12345678") // a fiat account: the fiat form with it
        assertEquals("USD-12345678", await<SendCurrencyFragment>().text(R.id.address_text))
        val fiat = act.top() as SendCurrencyFragment
        // Scanning on the fiat form only replaces its address field, even with another currency's
        // account.
        scan(fiat, "EUR-87654321")
        assertEquals("EUR-87654321", fiat.text(R.id.address_text))
        scan(w, "not a payment")
        noDialog()
        assertTrue(act.top() is SendCurrencyFragment) // nothing new opened

        start()
        openSend(true)
        val s1 = await<SendBtcFragment>()
        scan(s1, "bitcoin:$ext?amount=1")
        assertEquals(ext, s1.text(R.id.address_text)) // the address part of a payment URI
        // A bare address is put into the field as it is.
        scan(s1, "1BoatSLRHtKNngkdXEeobR76b53LETtpyT")
        assertEquals("1BoatSLRHtKNngkdXEeobR76b53LETtpyT", s1.text(R.id.address_text))

        start()
        (act.top() as NewWalletFragment).v<RecyclerView>(R.id.crypto_rv_new).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        scan(await<CurrActionsFragment>(), "bitcoin:$ext?amount=0.003") // from one currency's screen
        assertEquals("0.0030 (BTC)", step3().text(R.id.amountTitle))
    }

    @Test
    fun unknownOrFailedScanLiftsTheLoadingCover() {
        wallet("send-scan-fail@example.com")
        val w = act.top() as NewWalletFragment
        w.v<RecyclerView>(R.id.crypto_rv_new).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val one = await<CurrActionsFragment>()
        // From here on neither w nor one is on top; the scans are handed to each of them directly.
        w.v<View>(R.id.new_wallet_back).performClick()
        val home = await<com.ixvebex.swap.ui.Fragments.HomeFragment>()
        waitUntil("home loaded") { home.v<View>(R.id.pr_home).visibility == View.GONE }
        // The same three scans are tried on the wallet, home and currency screens, each with its
        // own progress bar as the loading cover.
        for ((f, bar) in listOf(w to R.id.progressWallet_new, home to R.id.pr_home, one to R.id.progressCurrAction_new)) {
            fun lifted() = waitUntil("cover lifted") { f.v<View>(bar).visibility == View.GONE }
            scan(f, "not a payment"); lifted()
            // The QR check and then the wallet list request are made to fail; either way the cover
            // must lift.
            failing("POST swap-base/check-qr-data") { scan(f, "bitcoin:$ext"); lifted() }
            failing("GET swap-base/wallet/list") { scan(f, "bitcoin:$ext"); lifted() }
        }
    }

    @Test
    fun fiatFormChecks() {
        wallet("send-fiat-checks@example.com")
        openSend(false)
        val s = await<SendCurrencyFragment>()
        val address = s.v<EditText>(R.id.address_text)
        val amount = s.v<EditText>(R.id.amount_text)
        // Each row is address, amount and expected error: both empty, no amount, no address, above
        // the 1000.00 balance, a lone dot, and an account of another currency.
        for ((a, x, error) in listOf(
            Triple("", "", R.string.address_and_amount_empty_error),
            Triple("USD-12345678", "", R.string._amount_empty_dialog),
            Triple("", "5", R.string._address_empty_error_text),
            Triple("USD-12345678", "1000.01", R.string.big_amount_error_text),
            Triple("USD-12345678", ".", R.string._amount_empty_dialog),
            Triple("EUR-12345678", "5", R.string._incorrect_address_error))) {
            address.setText(a); amount.setText(x)
            s.v<View>(R.id.validate_butt).performClick()
            assertEquals(act.getString(error), dialog())
        }
        address.setText("USD-12345678")
        // max fills in the whole balance, 1000.00, which passes the checks.
        s.v<View>(R.id.max_butt).performClick()
        assertEquals("1000.00", amount.text.toString())
        s.v<View>(R.id.validate_butt).performClick()
        assertEquals("1000.00 (USD)", await<SendCurrConfirmFragment>().text(R.id.amountTitle))
    }

    @Test
    fun fiatSendWithTwoFactorCode() {
        val email = "send-usd-2fa@example.com"
        signIn(email)
        enableTfa(email)
        start()
        openSend(false)
        val s = await<SendCurrencyFragment>()
        s.v<EditText>(R.id.address_text).setText("USD-12345678")
        s.v<EditText>(R.id.amount_text).setText("40")
        s.v<View>(R.id.validate_butt).performClick()
        // With 2FA on, the fiat swipe leads to the code screen as the BTC one does.
        swipe(await<SendCurrConfirmFragment>(), R.id.swipe_btn_cv)
        val fa = await<ConfirmationFaFragment>()
        fa.v<EditText>(R.id.codeEnter).setText(Backend.server.totp(email))
        fa.v<View>(R.id.verif_butt).performClick()
        await<TransactionSuccessFragment>()
        // 1000 - 40 = 960 once the valid code is accepted.
        assertEquals(960.0, Backend.server.balance(email, "USD"), 1e-9)
    }
}
