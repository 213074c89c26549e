/*
 * Checks where SplashActivity sends the user at start-up, against the test backend. A stored
 * session renews its access token and opens PinActivity. A refresh that fails for another reason
 * keeps the stored token and still opens PinActivity. A rejected refresh token clears the settings
 * and opens WelcomeActivity, as a fresh install does.
 */
package com.ixvebex.swap

import com.ixvebex.swap.ui.PinActivity.PinActivity
import com.ixvebex.swap.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J01: SplashActivity resumes a session, or starts from WelcomeActivity. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun next(): String {
        // Touched first so the backend is running and its base address is set before the splash
        // screen makes requests.
        Backend.server
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var started: String? = null
        // Polls the looper until the splash screen has started a next activity.
        waitUntil("next screen") { started = shadowOf(splash).nextStartedActivity?.component?.className; started != null }
        return started!!
    }

    @Test
    fun storedSessionGetsNewAccessTokenAndOpensPin() {
        signIn("resume@example.com")
        val old = prefs().getString("accessToken", null)
        assertEquals(PinActivity::class.java.name, next())
        val renewed = prefs().getString("accessToken", "")!!
        assertTrue(renewed.startsWith("Bearer "))
        assertTrue(renewed != old)
    }

    @Test
    fun failedRefreshOpensPinWithTheStoredToken() { // offline or a server error other than 401
        signIn("resume-offline@example.com")
        val old = prefs().getString("accessToken", null)
        // The refresh route answers 500 only while next() runs.
        assertEquals(PinActivity::class.java.name, failing("POST swap-base/token-refresh") { next() })
        assertEquals(old, prefs().getString("accessToken", null))
        assertTrue(prefs().getBoolean("isRegistered", false))
    }

    @Test
    fun rejectedRefreshTokenClearsSettingsAndOpensWelcome() {
        signIn("expired@example.com")
        // The backend knows no such refresh token, so the refresh is rejected.
        prefs().edit().putString("refreshToken", "no-such-token").apply()
        assertEquals(WelcomeActivity::class.java.name, next())
        assertFalse(prefs().contains("isRegistered"))
    }

    @Test
    fun freshInstallOpensWelcome() {
        assertEquals(WelcomeActivity::class.java.name, next())
    }
}
