/*
 * Robolectric tests of push handling. The first signs in, opens GeneralActivity and polls the push
 * tokens Backend.server holds for the account, to see that the wallet screen and then the home
 * screen each register the device token. The others hand a data message straight to the messaging
 * service. They then read what the shadow NotificationManager recorded and what WorkManager lists
 * under the worker's class-name tag. receive() must set up WorkManager for the current application
 * before delivering, so it clears the static singletons and runs the startup provider first.
 */
package com.ixvebex.swap

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import androidx.work.WorkManager
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.ixvebex.swap.Api.MyFirebaseMessagingService
import com.ixvebex.swap.Api.MyWorker
import com.ixvebex.swap.ui.Fragments.HomeFragment
import com.ixvebex.swap.ui.GeneralActivity.GeneralActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J51 push token registration, J52 an incoming push. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    /**
     * A getter, so each use reads the application Robolectric made for the running test rather
     * than one captured earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Copies the list while holding the server object's monitor, so waitUntil compares a snapshot
     * that a registration on another thread cannot change halfway.
     */
    private fun tokens(email: String) = synchronized(Backend.server) { Backend.server.account(email)!!.pushTokens.toList() }

    @Test
    fun walletAndHomeRegisterThePushToken() {
        hostImages()
        val email = "push@example.com"
        signIn(email)
        // The expected token is the instance ID with an ANDROID: prefix; result!! assumes the
        // instance ID task has already completed.
        val token = "ANDROID:" + FirebaseInstanceId.getInstance().instanceId.result!!.token
        val act = Robolectric.buildActivity(GeneralActivity::class.java).setup().get()
        // Passes only when the account holds exactly this one token, so a second copy of it would
        // also keep the wait from passing.
        waitUntil("registered by the wallet screen") { tokens(email) == listOf(token) }

        act.awaitWalletTotal()
        // Emptying the list means the next wait can pass only if the home screen registers the
        // token again by itself.
        synchronized(Backend.server) { Backend.server.account(email)!!.pushTokens.clear() }
        act.top()!!.v<View>(R.id.new_wallet_back).performClick()
        waitUntil("home") { act.top() is HomeFragment }
        waitUntil("registered by the home screen") { tokens(email) == listOf(token) }
    }

    /**
     * Android creates the manifest's providers when the app starts (androidx.startup's, which
     * initialises WorkManager); Robolectric does not, so it is created here. Each test has a new
     * application, so the singletons left by an earlier test's application go first.
     */
    private fun startManifestProviders() {
        // Nulling these three static fields makes AppInitializer and WorkManager build new
        // instances for this test's application instead of returning ones bound to an earlier one.
        for ((cls, field) in listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance",
                WorkManagerImpl::class.java to "sDelegatedInstance"))
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        // Creating InitializationProvider under this authority runs the manifest's
        // androidx.startup initializers, which set up WorkManager.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ixvebex.swap.androidx-startup")
    }

    private fun receive(data: Map<String, String>): List<Notification> {
        startManifestProviders()
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(data, null))
        // Gives the service's notification posting and the enqueued work time to run before the
        // notifications are read.
        settle()
        // All notifications the shadow recorded are returned, so callers can check for none as
        // well as for one.
        return shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    }

    /**
     * WorkManager tags a request with its worker's class name, so this finds MyWorker's work;
     * get() blocks until the query completes.
     */
    private fun works(): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosByTag(MyWorker::class.java.name).get()

    @Test
    fun messagePostsNotificationThatOpensTheAppAndSchedulesWork() {
        // The value under the message key becomes the notification's text.
        val posted = receive(mapOf("message" to "0.01 BTC received"))
        val n = posted.single()
        assertEquals(app.getString(R.string.default_notification_channel_id), n.channelId)
        assertEquals("0.01 BTC received", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(GeneralActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // singleOrNull stays null for zero or several items, so this also checks that exactly one
        // work item ran to success.
        waitUntil("work done") { works().singleOrNull()?.state == WorkInfo.State.SUCCEEDED }
    }

    @Test
    fun pushWithoutMessagePostsNothingButStillSchedulesWork() {
        // Without a message key no notification is posted, yet the worker is still enqueued once.
        assertTrue(receive(mapOf("other" to "x")).isEmpty())
        waitUntil("work scheduled") { works().size == 1 }
    }
}
