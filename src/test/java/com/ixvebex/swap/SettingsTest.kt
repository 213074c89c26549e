/*
 * Drives the settings screen of GeneralActivity under Robolectric: sign-out from three places, the
 * fingerprint switch, turning two-factor sign-in on and off, and the agreement, policy and
 * problem-report intents. Each test signs in a test email and builds an activity. It then walks
 * the fragment stack by clicking views and polling with waitUntil until the expected fragment is
 * on top. Results are checked in three places: shared preferences, the Backend.server account
 * state, and the intents or dialogs the activity produced. The verify helper records the latest
 * dialog before typing, so only a newer dialog counts as the answer.
 */
package com.ixvebex.swap

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.MailTo
import android.os.SystemClock
import android.text.method.HideReturnsTransformationMethod
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.RequestsData.OtpRequest
import com.ixvebex.swap.ui.Fragments.Auth.ConfirmationFaFragment
import com.ixvebex.swap.ui.Fragments.Auth.FragmentAuth1
import com.ixvebex.swap.ui.Fragments.Auth.FragmentAuth2
import com.ixvebex.swap.ui.Fragments.Auth.FragmentAuth3
import com.ixvebex.swap.ui.Fragments.Auth.FragmentAuth4
import com.ixvebex.swap.ui.Fragments.SettingsFragment
import com.ixvebex.swap.ui.GeneralActivity.GeneralActivity
import com.ixvebex.swap.ui.PinActivity.PinActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** J07 and the settings screen: fingerprint switch, 2FA on/off, links and the problem report. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Runs hostImages and signIn first, then builds and sets up the activity and waits on
     * awaitWalletTotal before handing it out.
     */
    private fun general(email: String): GeneralActivity {
        hostImages()
        signIn(email)
        return Robolectric.buildActivity(GeneralActivity::class.java).setup().get().also { it.awaitWalletTotal() }
    }

    /**
     * The click alone does not put SettingsFragment in place at once, so this polls until it is
     * the top fragment before casting.
     */
    private fun settings(g: GeneralActivity): SettingsFragment {
        g.v<View>(R.id.settings_text_nv).performClick()
        waitUntil("settings") { g.top() is SettingsFragment }
        return g.top() as SettingsFragment
    }

    /**
     * Reified so both the type check and the wait label come from T; the cast after the wait is
     * only reached once top() is a T.
     */
    private inline fun <reified T : Fragment> next(g: GeneralActivity): T {
        waitUntil(T::class.java.simpleName) { g.top() is T }
        return g.top() as T
    }

    /**
     * Accepts the sign-out prompts through the positive button of the latest androidx AlertDialog;
     * the cast fails if the latest dialog is a framework android.app.AlertDialog instead.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Settles briefly so the work started by the click runs before the caller checks the
        // outcome.
        settle(100)
    }

    /**
     * A sign-out counts only if WelcomeActivity is started with both NEW_TASK and CLEAR_TASK and
     * every preference has been removed.
     */
    private fun loggedOut(a: Activity) {
        val welcome = shadowOf(a).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, welcome.component!!.className)
        // Masking keeps only these two bits, so extra flags on the intent still pass, while an
        // intent carrying NEW_TASK alone leaves only that bit and fails.
        val cleared = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(cleared, welcome.flags and cleared) // back on the welcome screen finds no screen under it
        assertTrue(prefs().all.isEmpty())
    }

    /**
     * Taps with a real down/up touch pair at the row centre instead of performClick, so the list's
     * own touch handling decides what the tap does.
     */
    private fun tapRow(rv: RecyclerView, position: Int) {
        // Scrolling and settling first gives the row a view holder; a row still off screen yields
        // null, and the error reports the list size and row count.
        rv.scrollToPosition(position)
        settle(100)
        val row = rv.findViewHolderForAdapterPosition(position)?.itemView
            ?: error("row $position not shown: ${rv.width}x${rv.height}, ${rv.childCount} rows")
        // Row coordinates are relative to the RecyclerView, which receives the events, so left
        // plus half the width is the centre; left 0 and width 480 give x 240.
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        // Both events share down time t; the up is stamped 50 later so the pair reads as a short
        // tap.
        val t = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Types [code] on a 2FA code screen and waits for the android.app dialog it answers with. */
    private fun verify(f: Fragment, button: Int, code: String): android.app.AlertDialog {
        // Remembered so a dialog left from an earlier call is not taken as this answer; the wait
        // ends only when the latest dialog differs from it.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        f.v<EditText>(R.id.codeEnter).setText(code)
        f.v<Button>(button).performClick()
        waitUntil("answer to $code") { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it != before } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Returns the text of the first item of the primary clip; throws if nothing has been copied
     * yet.
     */
    private fun clip() = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun logOutFromLockScreenDrawerAndSettings() { // J07
        // First route: the lock screen, with only signIn done and no GeneralActivity built.
        signIn("j07@example.com")
        val pin = Robolectric.buildActivity(PinActivity::class.java).setup().get()
        pin.v<View>(R.id.logout_button).performClick()
        loggedOut(pin)

        // Second route: row 6 of the drawer list, then its prompt; each route signs in again
        // because loggedOut expects empty preferences.
        val g = general("j07@example.com")
        tapRow(g.v(R.id.navigation_rv), 6)
        confirm()
        loggedOut(g)

        // Third route: the logout button on the settings screen.
        val g2 = general("j07@example.com")
        settings(g2).v<Button>(R.id.logout_butt).performClick()
        confirm()
        loggedOut(g2)
    }


    @Test
    fun settingsLogOutClosesTheSignedInScreens() {
        val g = general("j07-finish@example.com")
        settings(g).v<Button>(R.id.logout_butt).performClick()
        confirm()
        // Besides starting the welcome screen, sign-out from settings must finish GeneralActivity
        // itself.
        assertTrue(g.isFinishing)
    }

    @Test
    fun fingerprintSwitchStoresTouchId() { // J33
        val g = general("j33@example.com")
        val switch = settings(g).v<Switch>(R.id.touchid_switcher)
        // The switch starts off after a fresh sign-in, so the first click turns TouchID on.
        assertFalse(switch.isChecked)
        switch.performClick()
        assertTrue(prefs().getBoolean("TouchID", false))
        // Fetched again through settings() to check that the switch shows the stored state.
        assertTrue(settings(g).v<Switch>(R.id.touchid_switcher).isChecked)
        settings(g).v<Switch>(R.id.touchid_switcher).performClick()
        // The default is true here, so the check passes only if false was actually written and not
        // merely when the key is absent.
        assertFalse(prefs().getBoolean("TouchID", true))
    }


    @Test
    fun settingsComeBackAfterARotation() {
        val email = "settings-rotate@example.com"
        signIn(email)
        val g = openApp()
        // Goes through all four setup steps, waiting at steps 2 and 3 until the key and the fifth
        // rescue code are shown, and rotates on step 4.
        settings(g).v<Switch>(R.id.fa_switcher).performClick()
        next<FragmentAuth1>(g).v<Button>(R.id.resume_butt).performClick()
        val two = next<FragmentAuth2>(g)
        waitUntil("key") { two.v<TextView>(R.id.address_text).text.isNotEmpty() }
        two.v<Button>(R.id.resume_butt).performClick()
        val three = next<FragmentAuth3>(g)
        waitUntil("rescue codes") { three.v<EditText>(R.id.code_5).text.isNotEmpty() }
        three.v<Button>(R.id.resume_butt).performClick()
        next<FragmentAuth4>(g)
        var r = rotate() // the 2FA steps and the settings below them are rebuilt
        // The code is typed into the restored FragmentAuth4; its negative button closes the
        // success dialog and returns to settings.
        verify(r.restored<FragmentAuth4>(), R.id.verify_button, Backend.server.totp(email)!!).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(Backend.server.account(email)!!.tfa)
        val s = next<SettingsFragment>(r)
        // The rebuilt settings must still show the signed-in email.
        assertEquals(email, s.v<TextView>(R.id.user_email).text.toString())
        s.v<Switch>(R.id.fa_switcher).performClick()
        next<ConfirmationFaFragment>(r)
        r = rotate() // the code screen that turns 2FA off is rebuilt too
        // Turning 2FA off goes through ConfirmationFaFragment and its verif_butt, not
        // FragmentAuth4's verify_button.
        verify(r.restored<ConfirmationFaFragment>(), R.id.verif_butt, Backend.server.totp(email)!!)
        assertFalse(Backend.server.account(email)!!.tfa)
    }

    @Test
    fun turnTwoFactorOn() { // J34
        val email = "j34@example.com"
        val g = general(email)
        settings(g).v<Switch>(R.id.fa_switcher).performClick()
        next<FragmentAuth1>(g).v<Button>(R.id.resume_butt).performClick()

        val two = next<FragmentAuth2>(g)
        // Both conditions are needed: the server must have issued a secret and the screen must
        // show it, since the two are compared next.
        waitUntil("key") { Backend.server.otpSecret(email) != null && two.v<TextView>(R.id.address_text).text.isNotEmpty() }
        val key = Backend.server.otpSecret(email)!!
        assertEquals(key, two.v<TextView>(R.id.address_text).text.toString())
        two.v<View>(R.id.copy_butt).performClick()
        assertEquals(key, clip())
        two.v<Button>(R.id.resume_butt).performClick()

        val three = next<FragmentAuth3>(g)
        val rescue = Backend.server.account(email)!!.rescue
        waitUntil("rescue codes") { three.v<EditText>(R.id.code_5).text.isNotEmpty() }
        // Only the first five rescue codes are shown, in code_1 to code_5 order.
        assertEquals(rescue.take(5), listOf(R.id.code_1, R.id.code_2, R.id.code_3, R.id.code_4, R.id.code_5)
            .map { three.v<EditText>(it).text.toString() })
        // After hide_2, code_2 must use HideReturnsTransformationMethod, which shows its text in
        // plain form.
        three.v<View>(R.id.hide_2).performClick()
        assertTrue(three.v<EditText>(R.id.code_2).transformationMethod is HideReturnsTransformationMethod)
        three.v<View>(R.id.copy_ic2).performClick()
        assertEquals(rescue[1], clip())
        three.v<Button>(R.id.resume_butt).performClick()

        val four = next<FragmentAuth4>(g)
        // A two-digit code is rejected with code_error, and neither the server account nor the 2FA
        // preference changes.
        val wrong = verify(four, R.id.verify_button, "12")
        assertEquals(g.getString(R.string.code_error), shadowOf(wrong).message)
        assertFalse(Backend.server.account(email)!!.tfa)
        assertFalse(prefs().getBoolean("2FA", false))

        // The current TOTP from the fake server both flags the account and stores 2FA as true.
        val ok = verify(four, R.id.verify_button, Backend.server.totp(email)!!)
        assertEquals(g.getString(R.string.fa_activated_dialog), shadowOf(ok).message)
        assertTrue(Backend.server.account(email)!!.tfa)
        assertTrue(prefs().getBoolean("2FA", false))
        ok.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(next<SettingsFragment>(g).v<Switch>(R.id.fa_switcher).isChecked)
    }


    @Test
    fun backFromAnUnfinishedSetupLeavesTwoFactorOff() {
        val g = general("j34-back@example.com")
        settings(g).v<Switch>(R.id.fa_switcher).performClick()
        next<FragmentAuth1>(g)
        // Leaving step 1 through the back stack must leave 2FA off and remove FragmentAuth1 from
        // the manager.
        g.supportFragmentManager.popBackStack()
        settle()
        val s = next<SettingsFragment>(g)
        assertFalse(s.v<Switch>(R.id.fa_switcher).isChecked)
        assertTrue(g.supportFragmentManager.fragments.none { it is FragmentAuth1 })
    }

    @Test
    fun twoFactorKeyStepsSurviveLeavingEarlyAndADoubleCopy() { // J34
        val email = "j34-twice@example.com"
        val g = general(email)
        settings(g).v<Switch>(R.id.fa_switcher).performClick()
        val one = next<FragmentAuth1>(g)
        val route = "GET swap-base/me/otp/key"
        val old = Backend.server.routes.getValue(route)
        // Delays the key route by 500 so step 2 can be left before the response arrives; finally
        // restores the old handler so later requests are not slowed.
        Backend.server.routes[route] = { Thread.sleep(500); old(this) }
        try { // back before the key arrives
            one.v<Button>(R.id.resume_butt).performClick()
            next<FragmentAuth2>(g)
            g.supportFragmentManager.popBackStack()
            // Settling for 1200, longer than the 500 delay, lets the late response arrive after
            // FragmentAuth2 is gone.
            settle(1200)
        } finally { Backend.server.routes[route] = old }

        next<FragmentAuth1>(g).v<Button>(R.id.resume_butt).performClick()
        val two = next<FragmentAuth2>(g)
        waitUntil("key") { two.v<TextView>(R.id.address_text).text.isNotEmpty() }
        val key = Backend.server.otpSecret(email)!!
        // Two quick copies in a row must still leave the key on the clipboard.
        two.v<View>(R.id.copy_butt).performClick()
        two.v<View>(R.id.copy_butt).performClick()
        assertEquals(key, clip())
        // After a wait of 2700 the shown text must still be the key, unchanged by the copies.
        settle(2700)
        assertEquals(key, two.v<TextView>(R.id.address_text).text.toString())
        two.v<View>(R.id.copy_butt).performClick()
        two.v<Button>(R.id.resume_butt).performClick() // leaves before the copied label goes

        val three = next<FragmentAuth3>(g)
        val rescue = Backend.server.account(email)!!.rescue
        waitUntil("rescue codes") { three.v<EditText>(R.id.code_5).text.isNotEmpty() }
        three.v<View>(R.id.copy_ic2).performClick()
        three.v<View>(R.id.copy_ic2).performClick()
        assertEquals(rescue[1], clip())
        // Same check for the rescue code: after two copies and the wait, code_2 must still hold
        // rescue[1].
        settle(2700)
        assertEquals(rescue[1], three.v<EditText>(R.id.code_2).text.toString())
    }

    @Test
    fun turnTwoFactorOff() { // J35
        val email = "j35@example.com"
        val g = general(email)
        // The access token from preferences is used to turn 2FA on directly through Requests, so
        // the test starts with it on without the setup screens.
        val jwt = prefs().getString("accessToken", "")!!
        var on = false
        Requests().getKey(RestClient(), jwt) {
            // Runs only inside getKey's callback, so the code is computed after the key request
            // has finished.
            Requests().activateFA(RestClient(), jwt, OtpRequest(Backend.server.totp(email)!!)) { on = it.ok }
        }
        waitUntil("2FA on") { on }
        // The local 2FA flag is set by hand so the switch shows on; commit writes it synchronously
        // before settings reads it.
        prefs().edit().putBoolean("2FA", true).commit()

        val switch = settings(g).v<Switch>(R.id.fa_switcher)
        assertTrue(switch.isChecked)
        switch.performClick()
        val confirm = next<ConfirmationFaFragment>(g)
        // A wrong code leaves 2FA on in the server account.
        val wrong = verify(confirm, R.id.verif_butt, "12")
        assertEquals(g.getString(R.string.code_error), shadowOf(wrong).message)
        assertTrue(Backend.server.account(email)!!.tfa)

        val ok = verify(confirm, R.id.verif_butt, Backend.server.totp(email)!!)
        assertEquals(g.getString(R.string._fa_deactivated_dialog), shadowOf(ok).message)
        assertFalse(Backend.server.account(email)!!.tfa)
        assertFalse(prefs().getBoolean("2FA", true))
    }

    @Test
    fun agreementPolicyAndProblemReport() { // J36
        val g = general("j36@example.com")
        val s = settings(g)
        // Each link must start an ACTION_VIEW intent whose URI ends with the expected document
        // file name.
        s.v<View>(R.id.agreement_ll).performClick()
        val agreement = shadowOf(g).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, agreement.action)
        assertTrue(agreement.data!!.toString().endsWith("Пользовательское_соглашение.pdf"))
        s.v<View>(R.id.policy_ll).performClick()
        val policy = shadowOf(g).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertTrue(policy.data!!.toString().endsWith("Политика_конфиденциальности.pdf"))

        // The problem report is an ACTION_SENDTO mailto intent; MailTo splits it so that the
        // recipient and the subject can be checked separately, with the signed-in email in
        // brackets in the subject.
        s.v<View>(R.id.report_bug).performClick()
        val mail = shadowOf(g).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        val mailTo = MailTo.parse(mail.data!!.toString())
        assertEquals("support@crypto-app.example", mailTo.to)
        assertEquals("Account problem [j36@example.com]", mailTo.subject)
    }
}
