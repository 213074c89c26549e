/*
 * Drives GeneralActivity's navigation shell under Robolectric: the end-side drawer with its
 * header, rows and footer, and the bottom navigation bar. Each test signs in through the shared
 * helpers, builds the activity and waits for the wallet total before it touches anything.
 * Navigation is checked on the fragment manager, both by the name of the newest back-stack entry
 * and by the class of the visible top fragment. Drawer rows get real touch events through the
 * RecyclerView, and the drawer's slide is advanced frame by frame by hand.
 */
package com.ixvebex.swap

import android.app.AlertDialog
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixvebex.swap.ui.BaseBottomSheetFragment
import com.ixvebex.swap.ui.GeneralActivity.GeneralActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** J08 drawer and J09 bottom navigation of GeneralActivity. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {

    /**
     * Signing in comes first so the activity finds a stored session in the settings.
     */
    private fun open(email: String): GeneralActivity {
        signIn(email)
        val act = Robolectric.buildActivity(GeneralActivity::class.java).setup().get()
        // Returns only after the wallet screen shows its total, so later steps do not race that
        // answer.
        act.awaitWalletTotal()
        return act
    }

    /**
     * Null on an empty back stack. Otherwise this is the name of the newest entry, which the tests
     * compare with fragment class names.
     */
    private fun GeneralActivity.lastEntry(): String? =
        supportFragmentManager.run { if (backStackEntryCount == 0) null else getBackStackEntryAt(backStackEntryCount - 1).name }

    /** The frames the screen draws for [ms]: DrawerLayout moves its drawer in computeScroll. */
    private fun DrawerLayout.frames(ms: Long = 600) {
        // The default 600 ms at 16 ms a frame gives 37 frames, since integer division drops the
        // half. Each frame lets DrawerLayout step its scroller and then moves the main looper's
        // clock by 16 ms.
        for (i in 0 until ms / 16) {
            computeScroll()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
    }

    /** Opens the drawer and taps its row [pos] with a finger, as RecyclerTouchListener reads it. */
    private fun GeneralActivity.tapRow(pos: Int) {
        // The drawer must be fully open and laid out before its rows can be found and touched.
        drawerLayout.openDrawer(GravityCompat.END)
        drawerLayout.frames()
        val rv = v<RecyclerView>(R.id.navigation_rv)
        rv.scrollToPosition(pos) // the last row sits below the fold on a small screen
        settle()
        // The row must be bound after scrolling. Otherwise the !! fails the test.
        val row = rv.findViewHolderForAdapterPosition(pos)!!.itemView
        // The centre of the row, in the RecyclerView's coordinates, because the row's edges are
        // relative to its parent, the list.
        val x = (row.left + row.right) / 2f
        val y = (row.top + row.bottom) / 2f
        val t = SystemClock.uptimeMillis()
        // A DOWN and an UP 50 ms apart at one point, so the list's touch listener sees one short
        // tap rather than a performClick.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // Lets the tapped row's navigation run, then plays the drawer's closing frames.
        settle()
        drawerLayout.frames()
    }

    @Test
    fun drawerHeaderRowsAndFooter() {
        // Clears the recorded picture addresses before the activity asks for the avatar.
        hostImages()
        val images = imageUrls
        val email = "drawer@example.com"
        val act = open(email)
        val avatar = act.v<ImageView>(R.id.avatar_nd)
        waitUntil("home summary") { act.v<TextView>(R.id.balance_text_nv).text.isNotEmpty() }
        // The layout's avatar is a drawable resource; the loaded picture is a bitmap.
        waitUntil("avatar") { avatar.drawable is BitmapDrawable }
        assertEquals(email, act.v<TextView>(R.id.email_view_nd).text.toString())
        // The stand-in's starting balances are worth 4100.00 USD.
        assertEquals("$ 4100.00", act.v<TextView>(R.id.balance_text_nv).text.toString())
        // The whole list is the failure message, so a miss shows every address that was asked for.
        assertTrue(images.toString(), images.contains("https://avatars.example/avatars/avatar1.png"))

        // The burger of the first screen opens the drawer.
        val drawer = act.v<DrawerLayout>(R.id.drawer_layout)
        act.top()!!.v<View>(R.id.ic_burger_menu).performClick()
        drawer.frames()
        assertTrue(drawer.isDrawerOpen(GravityCompat.END))

        val fm = act.supportFragmentManager
        // Counted first, so the first row is shown to add exactly one back-stack entry.
        val before = fm.backStackEntryCount
        act.tapRow(0)
        assertEquals(before + 1, fm.backStackEntryCount)
        assertEquals("NewWalletFragment", act.lastEntry())
        assertFalse(drawer.isDrawerOpen(GravityCompat.END))

        act.tapRow(1)
        // The second row opens a bottom sheet. single() fails on none or on more than one.
        val sheet = fm.fragments.filterIsInstance<BaseBottomSheetFragment>().single()
        assertTrue(sheet.dialog!!.isShowing)
        sheet.dismiss()
        settle()

        act.tapRow(2)
        // The third row shows a list dialog rather than a screen, and its first item is the
        // exchange choice.
        val exchange = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(exchange.isShowing)
        assertEquals(act.getString(R.string.dialog_exchange), exchange.listView.adapter.getItem(0).toString())
        shadowOf(exchange).clickOnItem(0)
        // Clicking the item opens ExchangeFragment asynchronously, hence the wait.
        waitUntil("exchange screen") { act.lastEntry() == "ExchangeFragment" }

        // Rows 3 to 5 each push their screen under that screen's class name.
        for ((pos, screen) in listOf(3 to "ContactsFragment", 4 to "MiningFragment", 5 to "InvestFragment")) {
            act.tapRow(pos)
            assertEquals(screen, act.lastEntry())
            assertEquals(screen, act.top()!!.javaClass.simpleName)
        }

        // The footer's settings icon and its text both lead to SettingsFragment. The pop between
        // them checks the text on its own.
        act.v<View>(R.id.ic_settings_nv).performClick(); settle()
        assertEquals("SettingsFragment", act.lastEntry())
        fm.popBackStack(); settle()
        act.v<View>(R.id.settings_text_nv).performClick(); settle()
        assertEquals("SettingsFragment", act.top()!!.javaClass.simpleName)

        act.tapRow(6)
        // The logout dialog is the androidx AlertDialog, so it is read through ShadowDialog and
        // not ShadowAlertDialog.
        val logout = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(logout.isShowing)
        logout.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(WelcomeActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        // Confirming logout removes the access token from the settings and starts WelcomeActivity.
        assertFalse(prefs().contains("accessToken"))
        assertTrue(act.isFinishing) // back on the welcome screen can't bring the signed-in screen back
    }

    @Test
    fun bottomNavigationOpensEachSection() {
        hostImages()
        val act = open("bottomnav@example.com")
        val nav = act.v<BottomNavigationView>(R.id.bottom_navigation)
        // Each item is tapped in turn, and the loop ends on the wallet item, away from the first
        // screen.
        for ((item, screen) in listOf(
            R.id.activity to "ActivityFragment", R.id.mining to "MiningFragment", R.id.invest to "InvestFragment",
            R.id.settings to "SettingsFragment", R.id.wallet to "WalletFragment"
        )) {
            nav.findViewById<View>(item).performClick()
            settle()
            // The tapped item must also become the selected one.
            assertEquals(item, nav.selectedItemId)
            assertEquals(screen, act.lastEntry())
            assertEquals(screen, act.top()!!.javaClass.simpleName)
        }
    }
}
