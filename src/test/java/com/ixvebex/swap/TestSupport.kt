package com.ixvebex.swap

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.ui.GeneralActivity.GeneralActivity
import com.ixvebex.swap.RequestsData.NewEmailRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Collections
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import stubbackend.Http
import stubbackend.StubBackend
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The stand-in backend, started once on 127.0.0.1; the app reaches it through RestClient's setting. */
object Backend {
    val server: StubBackend by lazy {
        StubBackend.start().also { System.setProperty("swap.baseUrl", it.baseUrl) }
    }
}

/** Runs the main looper (advancing its clock) while the backend answers, until [cond] holds. */
fun waitUntil(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

/** Lets queued work and answers in flight finish for [ms] of real time. */
fun settle(ms: Long = 400) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", Context.MODE_PRIVATE)

/**
 * Signs [email] in with the code the stand-in "mailed", through the app's Requests, and stores the
 * settings as EmailPresenter and PinActivity leave them (PIN 1234).
 */
fun signIn(email: String) {
    Backend.server
    val requests = Requests()
    var sent = false
    requests.newEmailSend(RestClient(), NewEmailRequest(email, null)) { sent = it.ok }
    waitUntil("code mailed") { sent }
    var access: String? = null
    requests.newEmailCheck(RestClient(), NewEmailRequest(email, Backend.server.lastCode(email))) {
        access = it.jwt?.access
        prefs().edit().putString("userEmail", email).putString("refreshToken", it.jwt?.refresh)
            .putString("accessToken", "Bearer ${it.jwt?.access}").putString("pinToCheck", "1234")
            .putBoolean("isRegistered", true).apply()
    }
    waitUntil("signed in") { access != null }
}

/** The fragment on top of the activity's container. */
fun FragmentActivity.top(): Fragment? = supportFragmentManager.fragments.lastOrNull { it.isVisible }

fun <T : View> Activity.v(id: Int): T = findViewById(id)
fun <T : View> Fragment.v(id: Int): T = requireView().findViewById(id)

/** Waits until the wallet screen shows its total: that answer needs the screen's view, so a test leaves it only after. */
fun Activity.awaitWalletTotal() = waitUntil("wallet total") { findViewById<TextView?>(R.id.total_wallet)?.text?.isNotEmpty() == true }

/** The controller of the GeneralActivity that openApp() started last: its recreate() is a rotation. */
lateinit var appController: ActivityController<GeneralActivity>

/** GeneralActivity as PinActivity opens it, once the wallet screen has stored the rates and shown its total. */
fun openApp(): GeneralActivity {
    hostImages()
    appController = Robolectric.buildActivity(GeneralActivity::class.java).setup()
    val act = appController.get()
    waitUntil("wallet loaded") { prefs().contains("btcRate") }
    act.awaitWalletTotal()
    return act
}

/** Rotates the GeneralActivity that [appController] holds: the system rebuilds it and its fragments. */
fun rotate(): GeneralActivity { appController.recreate(); settle(); return appController.get() }

/** The one fragment of type T that the rebuilt activity holds. */
inline fun <reified T : Fragment> FragmentActivity.restored(): T = supportFragmentManager.fragments.filterIsInstance<T>().single()

/** Runs [block] while the stand-in answers [route] ("POST path" under back-api/) with a server error. */
fun <T> failing(route: String, block: () -> T): T {
    val old = Backend.server.routes.getValue(route)
    Backend.server.routes[route] = { throw Http(500, "Server error") }
    try { return block() } finally { Backend.server.routes[route] = old }
}

/** Runs [block] while the stand-in's answers on [route] ("GET path" / "POST path") pass through [change]. */
fun <T> answering(route: String, change: (Any) -> Any, block: () -> T): T {
    val old = Backend.server.routes.getValue(route)
    Backend.server.routes[route] = { change(old(this)) }
    try { return block() } finally { Backend.server.routes[route] = old }
}

/** Runs [block] while every one of [routes] answers with a server error. */
fun <T> failingAll(vararg routes: String, block: () -> T): T =
    if (routes.isEmpty()) block() else failing(routes[0]) { failingAll(*routes.drop(1).toTypedArray(), block = block) }

/** The addresses of the pictures the app asked Picasso for since the last hostImages(). */
val imageUrls: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())

/**
 * The host's part for pictures. On a device Android starts Picasso's provider with the app, and
 * Robolectric does not; here Picasso gets a tiny PNG from the host for every address, and Glide
 * loads nothing, so no image host is ever asked.
 */
fun hostImages() {
    imageUrls.clear()
    val app = RuntimeEnvironment.getApplication()
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    val client = OkHttpClient.Builder().addInterceptor { chain ->
        imageUrls.add(chain.request().url.toString())
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .body(png.toResponseBody("image/png".toMediaType())).build()
    }.build()
    Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }
        .set(null, Picasso.Builder(app).downloader(OkHttp3Downloader(client)).build())
    Glide.get(app).registry.replace(GlideUrl::class.java, InputStream::class.java, object : ModelLoaderFactory<GlideUrl, InputStream> {
        override fun build(f: MultiModelLoaderFactory) = object : ModelLoader<GlideUrl, InputStream> {
            override fun buildLoadData(m: GlideUrl, w: Int, h: Int, o: Options): ModelLoader.LoadData<InputStream>? = null
            override fun handles(m: GlideUrl) = true
        }
        override fun teardown() {}
    })
}
