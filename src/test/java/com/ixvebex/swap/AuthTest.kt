/*
 * Drives the sign-in screens as Robolectric activities against Backend.server. Each test builds an
 * activity, fills its fields and clicks its buttons, then checks three things: what is visible,
 * what the shared preferences hold, and which activity was started next. email() reaches
 * EmailActivity through the welcome screen's intent, toCodeStep and type push the user's input,
 * and started reads the next started activity. The PIN tests set the prefs keys pinToCheck,
 * isRegistered, TouchID and TouchIDregistered to choose between PinActivity's set branch and its
 * unlock branch. A stored PIN is compared against its SHA-256 hex from hashed.
 */
package com.ixvebex.swap

import android.app.Activity
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.RequestsData.OtpRequest
import com.ixvebex.swap.ui.CheckOtpActivity
import com.ixvebex.swap.ui.EmailCodeActivity.EmailActivity
import com.ixvebex.swap.ui.GeneralActivity.GeneralActivity
import com.ixvebex.swap.ui.PinActivity.PinActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import java.security.MessageDigest

/** J02-J06: sign-in by e-mail code and 2FA, setting and using the PIN and the fingerprint. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * Index i holds the id of the key for digit i, so type can look a key up by a character's
     * offset from '0'.
     */
    private val digits = listOf(R.id.buttonValueZero, R.id.buttonValueOne, R.id.buttonValueTwo, R.id.buttonValueThree,
        R.id.buttonValueFour, R.id.buttonValueFive, R.id.buttonValueSix, R.id.buttonValueSeven, R.id.buttonValueEight,
        R.id.buttonValueNine)

    /**
     * Clicks one key per character. Only '0'..'9' are usable, because any other character gives an
     * index outside digits and throws.
     */
    private fun type(pin: Activity, keys: String) = keys.forEach { pin.v<View>(digits[it - '0']).performClick() }

    /**
     * Returns the class name of the next activity that a started, waiting until there is one.
     * Robolectric's nextStartedActivity removes what it returns, so a second call looks for a
     * later start.
     */
    private fun started(a: Activity): String {
        var next: String? = null
        waitUntil("next screen") { next = shadowOf(a).nextStartedActivity?.component?.className; next != null }
        return next!!
    }

    /**
     * Reaches EmailActivity the way a user does: the welcome screen's start button is clicked, and
     * the intent that screen started is used to build the e-mail activity.
     */
    private fun email(): EmailActivity {
        // The value is unused; the expression is read only so that Backend.server is in place
        // before any screen sends a request.
        Backend.server
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        welcome.v<Button>(R.id.start_button).performClick()
        val intent = shadowOf(welcome).nextStartedActivity
        return Robolectric.buildActivity(EmailActivity::class.java, intent).setup().get()
    }

    /** Types [address] on the e-mail step and waits for the code step. */
    private fun toCodeStep(a: EmailActivity, address: String) {
        a.v<EditText>(R.id.emailEnter).setText(address)
        a.v<Button>(R.id.sendCode).performClick()
        waitUntil("code step") { a.v<View>(R.id.codeEnter).visibility == View.VISIBLE }
    }

    private fun pinScreen() = Robolectric.buildActivity(PinActivity::class.java).setup().get()

    /**
     * The newest dialog must be AppCompat's AlertDialog; a platform dialog here would throw
     * ClassCastException.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The stored form of a PIN: its SHA-256 hash in hex. */
    private fun hashed(pin: String) = MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun signInByEmailCode() { // J02
        val a = email()
        toCodeStep(a, "j02@example.com")
        a.v<EditText>(R.id.codeEnter).setText("000000x")
        a.v<Button>(R.id.sendCode).performClick()
        waitUntil("wrong code shown") { a.v<View>(R.id.error_text_code).visibility == View.VISIBLE }
        // Null shows that the refused code kept the user on this screen.
        assertNull(shadowOf(a).nextStartedActivity)

        // The code Backend.server last issued for this address is the one that succeeds, leading
        // to PinActivity with the e-mail and both tokens stored.
        a.v<EditText>(R.id.codeEnter).setText(Backend.server.lastCode("j02@example.com"))
        a.v<Button>(R.id.sendCode).performClick()
        assertEquals(PinActivity::class.java.name, started(a))
        assertEquals("j02@example.com", prefs().getString("userEmail", null))
        assertTrue(prefs().getString("accessToken", "")!!.startsWith("Bearer "))
        assertNotNull(prefs().getString("refreshToken", null))
    }

    @Test
    fun emailCheckAndBackToEmailStep() { // the e-mail rule of EmailActivity and its back step
        val a = email()
        // Saved so the back step can be shown to restore the e-mail field's own input type rather
        // than keep the code field's.
        val emailKeyboard = a.v<EditText>(R.id.emailEnter).inputType
        // Both values fail the screen's own check. The error shows, the code field stays hidden,
        // and lastCode stays null, which shows no code request reached the server.
        for (bad in listOf("j02-bad.example.com", "j02-bad@example")) {
            a.v<EditText>(R.id.emailEnter).setText(bad)
            a.v<Button>(R.id.sendCode).performClick()
            // A fixed settle is used instead of waitUntil, because success here means nothing
            // changes.
            settle(200)
            assertEquals(View.VISIBLE, a.v<View>(R.id.error_text_email).visibility)
            assertEquals(View.GONE, a.v<View>(R.id.codeEnter).visibility)
            assertNull(Backend.server.lastCode(bad))
        }
        toCodeStep(a, "j02-back@example.com")
        assertEquals(View.GONE, a.v<View>(R.id.error_text_email).visibility)
        // Back from the code step must restore the e-mail step: its title, a hidden code field, an
        // enabled e-mail field with its old input type, and no new activity.
        a.v<View>(R.id.back_button).performClick()
        assertEquals(a.getString(R.string.emailTitle), a.v<TextView>(R.id.emailTitle).text.toString())
        assertEquals(View.GONE, a.v<View>(R.id.codeEnter).visibility)
        assertTrue(a.v<EditText>(R.id.emailEnter).isEnabled)
        assertEquals(emailKeyboard, a.v<EditText>(R.id.emailEnter).inputType)
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun emailRefusedOrFailedStopsTheSpinner() { // the server's "no" shows the e-mail error; a failure stops the spinner
        val a = email()
        a.v<EditText>(R.id.emailEnter).setText("j02.refused@example") // passes the screen's loose rule, not the server's
        a.v<Button>(R.id.sendCode).performClick()
        waitUntil("e-mail error") { a.v<View>(R.id.error_text_email).visibility == View.VISIBLE }
        assertEquals(View.GONE, a.v<View>(R.id.progress_circular).visibility)
        // The second attempt runs inside failing for the send-email-code route. Afterwards the
        // spinner must be hidden and the code step must never appear.
        failing("POST swap-base/auth/sign-in/send-email-code") {
            a.v<EditText>(R.id.emailEnter).setText("j02-fail@example.com")
            a.v<Button>(R.id.sendCode).performClick()
            waitUntil("spinner stopped") { a.v<View>(R.id.progress_circular).visibility == View.GONE }
        }
        assertEquals(View.GONE, a.v<View>(R.id.codeEnter).visibility)
    }

    @Test
    fun signInWithTwoFactorCode() { // J03
        val address = "j03@example.com"
        signIn(address)
        val jwt = prefs().getString("accessToken", "")!!
        var on = false
        // 2FA is switched on through the app's own requests. activateFA is nested in getKey's
        // callback, so it runs only after the key has arrived, and it is given the server's
        // current TOTP for this address.
        Requests().getKey(RestClient(), jwt) {
            Requests().activateFA(RestClient(), jwt, OtpRequest(Backend.server.totp(address)!!)) { on = it.ok }
        }
        waitUntil("2FA on") { on }
        // commit, not apply, so the cleared state is written before the next screen reads it.
        prefs().edit().clear().commit()

        val a = email()
        toCodeStep(a, address)
        a.v<EditText>(R.id.codeEnter).setText(Backend.server.lastCode(address))
        a.v<Button>(R.id.sendCode).performClick()
        var next: android.content.Intent? = null
        waitUntil("2FA screen") { next = shadowOf(a).nextStartedActivity; next != null }
        assertEquals(CheckOtpActivity::class.java.name, next!!.component!!.className)
        // With 2FA on, the e-mail code alone must not store a token; the token waits for the OTP.
        assertNull(prefs().getString("accessToken", null))

        // The captured intent is passed on, so CheckOtpActivity gets whatever extras the e-mail
        // screen put into it.
        val otp = Robolectric.buildActivity(CheckOtpActivity::class.java, next).setup().get()
        // A wrong OTP must give an error dialog and no next screen.
        otp.v<EditText>(R.id.codeEnter).setText("12")
        otp.v<Button>(R.id.verif_butt).performClick()
        waitUntil("error dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertNull(shadowOf(otp).nextStartedActivity)

        otp.v<EditText>(R.id.codeEnter).setText(Backend.server.totp(address))
        otp.v<Button>(R.id.verif_butt).performClick()
        assertEquals(PinActivity::class.java.name, started(otp))
        assertTrue(prefs().getString("accessToken", "")!!.startsWith("Bearer "))
    }

    @Test
    fun setPin() { // J04
        signIn("j04@example.com")
        // Without pinToCheck and isRegistered, PinActivity takes its set branch, which hides the
        // logout button.
        prefs().edit().remove("pinToCheck").remove("isRegistered").commit()
        val pin = pinScreen()
        assertEquals(View.GONE, pin.v<View>(R.id.logout_button).visibility)
        type(pin, "1234")
        assertEquals(pin.getString(R.string.repeatTitle), pin.v<TextView>(R.id.pinTitle).text.toString())
        // The first four digits are already stored as their hash before the repeat entry confirms
        // them.
        assertEquals(hashed("1234"), prefs().getString("pinToCheck", null))
        type(pin, "5678")
        // A repeat that does not match shows the error and asks no fingerprint question. The
        // matching repeat then asks it, and the positive answer sets both TouchID flags and opens
        // GeneralActivity.
        assertEquals(View.VISIBLE, pin.v<View>(R.id.error_text).visibility)
        assertNull(ShadowDialog.getLatestDialog())
        type(pin, "1234")
        val question = latestDialog()
        assertTrue(question.isShowing)
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(100)
        assertTrue(prefs().getBoolean("TouchID", false))
        assertTrue(prefs().getBoolean("TouchIDregistered", false))
        assertEquals(GeneralActivity::class.java.name, started(pin))
    }

    @Test
    fun setPinWithDeleteKeyAndOnlyPin() { // set branch: the delete key, then the "only PIN" answer
        signIn("j04-only@example.com")
        prefs().edit().remove("pinToCheck").commit()
        val pin = pinScreen()
        // Typing 1, 2, 9, then delete, then 3 leaves 123. Nothing is stored until the fourth
        // digit, after which hashed("1234") is stored.
        type(pin, "129")
        pin.v<View>(R.id.buttonDelete).performClick()
        type(pin, "3")
        assertNull(prefs().getString("pinToCheck", null))
        type(pin, "4")
        assertEquals(hashed("1234"), prefs().getString("pinToCheck", null))
        type(pin, "1234")
        // The negative answer keeps the PIN only.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle(100)
        // The default here is true, so reading false proves the key was written as false.
        assertFalse(prefs().getBoolean("TouchID", true))
        assertTrue(prefs().getBoolean("TouchIDregistered", false))
        assertEquals(GeneralActivity::class.java.name, started(pin))
    }

    @Test
    fun unlockWithPin() { // J05
        signIn("j05@example.com")
        // TouchIDregistered together with a stored hash selects the unlock branch, whose title is
        // pin_to_enter and which shows the logout button.
        prefs().edit().putBoolean("TouchIDregistered", true).putString("pinToCheck", hashed("1234")).commit()
        val pin = pinScreen()
        assertEquals(pin.getString(R.string.pin_to_enter), pin.v<TextView>(R.id.pinTitle).text.toString())
        assertEquals(View.VISIBLE, pin.v<View>(R.id.logout_button).visibility)
        type(pin, "4321")
        assertEquals(View.VISIBLE, pin.v<View>(R.id.error_text).visibility)
        assertNull(shadowOf(pin).nextStartedActivity)
        // The next key press clears the wrong-PIN error.
        type(pin, "1")
        assertEquals(View.GONE, pin.v<View>(R.id.error_text).visibility)
        type(pin, "234")
        // Unlocking goes straight to GeneralActivity with no fingerprint question, and the stored
        // hash stays unchanged.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(GeneralActivity::class.java.name, started(pin))
        assertEquals(hashed("1234"), prefs().getString("pinToCheck", null))
    }

    @Test
    fun logoutOnTheLockScreenClosesIt() { // J07 from the lock screen: back on the welcome screen can't return to it
        signIn("j07-pin@example.com")
        val pin = pinScreen()
        pin.v<View>(R.id.logout_button).performClick()
        assertEquals(WelcomeActivity::class.java.name, started(pin))
        // isFinishing shows the lock screen was finished, so back from WelcomeActivity cannot
        // return to it.
        assertTrue(pin.isFinishing)
    }

    @Test
    fun unlockWithFingerprint() { // J06
        signIn("j06@example.com")
        // With both flags on, PinActivity raises the biometric prompt by itself, without a tap.
        prefs().edit().putBoolean("TouchIDregistered", true).putBoolean("TouchID", true).commit()
        val pin = pinScreen()
        waitUntil("fingerprint prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertEquals(GeneralActivity::class.java.name, started(pin))

        // After a success the fingerprint key stays visible and no prompt is left open. Tapping
        // the key raises a new prompt, and a second success again starts GeneralActivity.
        assertEquals(View.VISIBLE, pin.v<View>(R.id.buttonFinger).visibility)
        settle(200)
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        pin.v<View>(R.id.buttonFinger).performClick()
        waitUntil("prompt again") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertEquals(GeneralActivity::class.java.name, started(pin))
    }
}
