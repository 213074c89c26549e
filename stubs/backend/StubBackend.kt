/*
 * Stand-in for the app's backend, which can't be had here: a plain, in-memory HTTP/1.1 server
 * (JDK com.sun.net.httpserver, bound to 127.0.0.1 only) that answers every path of the app's Api.kt
 * under /back-api/ with Gson JSON in the shapes the app's response classes read.
 *
 * At start it reads a small data file (system property `stub.seed`, default stubs/backend/seed.json
 * relative to the working directory): rates, the balances a new account starts with, fee levels,
 * the device catalogue and electricity price, pool hosts, some miners' workers with their hashrate
 * history and the avatars. After that every answer is computed from the state in memory and the
 * requests (rules in Rules.kt). Nothing is stored on disk and nothing leaves this machine; the
 * one-time sign-in codes it would mail are printed to stdout instead.
 *
 * In tests: `val b = StubBackend.start()` (free port), point the app at `b.baseUrl`, `b.stop()`.
 * On its own: `main` starts it on port args[0] (default 8080) and prints the base URL.
 */
package stubbackend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** An answer with this HTTP status (401 without/with an unknown token, 403 a wrong OTP on a send). */
class Http(val code: Int, msg: String) : Exception(msg)

/** A non-JSON answer (the card page, the 2FA QR image). */
class Raw(val type: String, val bytes: ByteArray)

class Worker(val id: String, val title: String, var state: String, val power: Int, val curve: List<Double>, val since: Long) {
    /** Set when the device behind it is sold: it stops hashing and leaves the lists. */
    var until = Long.MAX_VALUE
}

class Sub(val id: Int, val title: String, val invest: Boolean, val created: Long) {
    val workers = mutableListOf<Worker>()
}

class Addr(val id: Int, val currency: String, val wallet: String)

class Contact(val id: Int, var name: String, var description: String, var avatarId: Int) {
    val addrs = mutableListOf<Addr>()
}

class Owned(val pk: Int, val device: JsonObject, val workerName: String, val tx: Int, val cost: Double, val createdAt: Long)

class Item(val id: Int, val kind: String, val space: String, val createdAt: Long, val body: JsonObject)

/** One user's state. Balances and addresses are keyed by currency code. */
class Account(val id: Int, val email: String) {
    var tfa = false
    var otpKey: String? = null
    val rescue = mutableListOf<String>()
    val balances = LinkedHashMap<String, Double>()
    val addresses = LinkedHashMap<String, String>()
    var dayStart = -1L
    var dayStartUsd = 0.0
    val history = mutableListOf<Item>()
    val contacts = mutableListOf<Contact>()
    val devices = mutableListOf<Owned>()
    val quotes = HashMap<Int, Pair<Double, String>>()
    val subs = mutableListOf<Sub>()
    val pushTokens = LinkedHashSet<String>()
}

class StubBackend private constructor(seedFile: File, port: Int) {

    companion object {
        /** Starts on 127.0.0.1:[port] (0 = a free port) with the seed from `stub.seed` or stubs/backend/seed.json. */
        fun start(port: Int = 0): StubBackend =
            StubBackend(File(System.getProperty("stub.seed") ?: "stubs/backend/seed.json"), port)
    }

    internal val seed: JsonObject = JsonParser().parse(seedFile.readText()).asJsonObject
    internal val cur: Map<String, JsonObject> =
        seed["currencies"].asJsonArray.map { it.asJsonObject }.associateBy { it.str("code")!! }
    internal val catalogue: Map<Int, JsonObject> =
        seed["devices"].asJsonArray.map { it.asJsonObject }.associateBy { it.int("pk")!! }
    internal val rnd = SecureRandom()
    private var seq = 100
    internal val accounts = LinkedHashMap<String, Account>()
    internal val byAddress = HashMap<String, Pair<Account, String>>()
    internal val codes = HashMap<String, Pair<String, Long>>()
    internal val mailed = HashMap<String, String>()
    internal val access = HashMap<String, Account>()
    internal val refresh = HashMap<String, Account>()
    internal val otpTokens = HashMap<String, Account>()
    internal val cards = HashMap<String, Account>()
    internal val routes = HashMap<String, Req.() -> Any>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)

    /** "http://127.0.0.1:PORT/back-api/" */
    val baseUrl: String

    // ---- for tests ----

    fun stop() = server.stop(0)

    /** The last one-time sign-in code "mailed" to [email]. */
    @Synchronized fun lastCode(email: String): String? = mailed[email.trim().lowercase()]

    @Synchronized fun account(email: String): Account? = accounts[email.trim().lowercase()]

    @Synchronized fun balance(email: String, currency: String): Double =
        account(email)?.balances?.get(currency.uppercase()) ?: 0.0

    /** The base32 TOTP key `me/otp/key` handed out to [email] (null before that). */
    @Synchronized fun otpSecret(email: String): String? = account(email)?.otpKey

    /** The current 6-digit TOTP code of [email]'s key. */
    @Synchronized fun totp(email: String): String? = otpSecret(email)?.let { totpAt(it, now() / 30) }

    // ---- HTTP ----

    inner class Req(val q: Map<String, String>, val b: JsonObject, private val auth: String?) {
        /** The signed-in account; no or an unknown access token -> 401. */
        val me: Account by lazy {
            access[auth?.trim()?.removePrefix("Bearer ")?.trim() ?: ""] ?: throw Http(401, "Unauthorized")
        }
        fun s(k: String) = b.str(k)
        fun n(k: String) = num(b.str(k))
        fun i(k: String) = b.int(k)
    }

    internal fun get(path: String, h: Req.() -> Any) { routes["GET $path"] = h }
    internal fun post(path: String, h: Req.() -> Any) { routes["POST $path"] = h }

    private fun handle(ex: HttpExchange) {
        var code = 200
        val out: Any = try {
            synchronized(this) {
                val p = ex.requestURI.path
                if (!p.startsWith("/back-api/")) throw Http(404, "Not found")
                val path = p.removePrefix("/back-api/").trim('/')
                val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                val parsed = if (text.isBlank()) null else JsonParser().parse(text)
                val body = if (parsed != null && parsed.isJsonObject) parsed.asJsonObject else JsonObject()
                val route = routes["${ex.requestMethod} $path"] ?: throw Http(404, "No such endpoint")
                Req(query(ex.requestURI.rawQuery), body, ex.requestHeaders.getFirst("Authorization")).route()
            }
        } catch (e: Http) {
            code = e.code; o("ok" to false, "message" to e.message)
        } catch (e: JsonSyntaxException) {
            code = 400; o("ok" to false, "message" to "Malformed JSON")
        } catch (e: Exception) {
            e.printStackTrace(); code = 500; o("ok" to false, "message" to e.toString())
        }
        val bytes = if (out is Raw) out.bytes else gson.toJson(out as? JsonElement ?: gson.toJsonTree(out)).toByteArray()
        ex.responseHeaders.set("Content-Type", if (out is Raw) out.type else "application/json; charset=utf-8")
        println("stub-backend: ${ex.requestMethod} ${ex.requestURI} -> $code")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    // ---- shared helpers for the rules ----

    internal fun next() = ++seq
    internal fun now() = System.currentTimeMillis() / 1000
    internal fun hex(bytes: Int) = (1..bytes).joinToString("") { "%02x".format(rnd.nextInt(256)) }
    internal fun digits(n: Int) = (1..n).joinToString("") { rnd.nextInt(10).toString() }
    internal fun cfg(k: String) = seed[k].asDouble

    internal fun isCrypto(c: String) = cur[c]?.get("crypto")?.asBoolean == true
    internal fun usd(c: String) = cur[c]?.get("usd")?.asDouble ?: 0.0
    internal val price get() = usd("BTC")
    /** Units of [c] for one BTC (the app's fromBTC/toBTC); fiat rounded to cents, so previews match. */
    internal fun perBtc(c: String) = if (isCrypto(c)) r8(price / usd(c)) else r2(price / usd(c))
    internal fun dec(c: String) = if (isCrypto(c)) 8 else 2
    internal fun fa(c: String, x: Double) = f(x, dec(c))
    internal fun bal(a: Account, c: String) = a.balances[c] ?: 0.0
    internal fun add(a: Account, c: String, x: Double) { a.balances[c] = r8(bal(a, c) + x) }
    internal fun totalUsd(a: Account) = a.balances.entries.sumOf { it.value * usd(it.key) }

    internal fun newAccount(email: String): Account {
        val a = Account(next(), email)
        for ((c, cj) in cur) {
            a.balances[c] = cj.dbl("start") ?: 0.0
            a.addresses[c] = newAddress(c).also { byAddress[it] = a to c }
        }
        a.dayStart = now() / 86400; a.dayStartUsd = totalUsd(a)
        accounts[email] = a
        println("stub-backend: new account $email")
        return a
    }

    private fun newAddress(c: String): String {
        while (true) {
            val x = when (c) {
                "BTC" -> "bc1q" + bech(38)
                "LTC" -> "ltc1q" + bech(38)
                "BCH" -> "bitcoincash:q" + bech(41)
                else -> "$c-" + digits(8)
            }
            if (x !in byAddress) return x
        }
    }

    private fun bech(n: Int) = (1..n).map { BECH32[rnd.nextInt(32)] }.joinToString("")

    /** Address format per currency: BTC legacy/P2SH/bech32, LTC L/M/ltc1, BCH cashaddr or legacy, fiat "CODE-8 digits". */
    internal fun formatOk(c: String, a: String): Boolean = when (c) {
        "BTC" -> Regex("^[13]$B58{25,34}$|^bc1$BECH{11,71}$").matches(a)
        "LTC" -> Regex("^[LM]$B58{25,33}$|^ltc1$BECH{11,71}$").matches(a)
        "BCH" -> Regex("^(bitcoincash:)?[qp]$BECH{41}$|^[13]$B58{25,34}$").matches(a)
        else -> c in cur && Regex("^$c-\\d{8}$").matches(a)
    }

    internal fun detect(a: String) = cur.keys.filter { formatOk(it, a) }

    // ---- TOTP (RFC 6238: HMAC-SHA1, 30 s steps, 6 digits, base32 key) ----

    internal fun newOtpKey() = (1..32).map { B32[rnd.nextInt(32)] }.joinToString("")

    internal fun totpAt(key: String, step: Long): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(b32decode(key), "HmacSHA1"))
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val o = h[19].toInt() and 0xf
        val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
            ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return "%06d".format(bin % 1_000_000)
    }

    private fun b32decode(s: String): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var buf = 0; var bits = 0
        for (ch in s.uppercase()) {
            val v = B32.indexOf(ch); if (v < 0) continue
            buf = ((buf shl 5) or v) and 0xffff; bits += 5
            if (bits >= 8) { out.write((buf shr (bits - 8)) and 0xff); bits -= 8 }
        }
        return out.toByteArray()
    }

    /** TOTP of the current step +-1, or (when [rescue]) an unused rescue code, which is then used up. */
    internal fun otpOk(a: Account, otp: String?, rescue: Boolean = true): Boolean {
        val c = otp?.trim() ?: return false
        val k = a.otpKey ?: return false
        if ((-1L..1L).any { totpAt(k, now() / 30 + it) == c }) return true
        return rescue && a.rescue.remove(c)
    }

    init {
        registerRoutes()
        seedMiners()
        server.createContext("/") { handle(it) }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}/back-api/"
    }
}

internal const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
internal const val BECH32 = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
internal const val B58 = "[1-9A-HJ-NP-Za-km-z]"
internal const val BECH = "[02-9ac-hj-np-z]"

internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

/** A JSON object from pairs; values go through Gson (null -> omitted on output, as the app's Gson does). */
internal fun o(vararg p: Pair<String, Any?>) = JsonObject().apply { p.forEach { (k, v) -> add(k, gson.toJsonTree(v)) } }

internal fun JsonObject.str(k: String): String? =
    get(k)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
internal fun JsonObject.dbl(k: String) = num(str(k))
internal fun JsonObject.int(k: String) = dbl(k)?.toInt()

/** Lenient amounts: "1,234.5", "1.0E-4", " 2 " -> numbers; anything else null. */
internal fun num(s: String?): Double? = s?.replace(",", "")?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() }

internal fun f(x: Double, d: Int) = String.format(Locale.ROOT, "%.${d}f", x)
internal fun r8(x: Double) = Math.round(x * 1e8) / 1e8
internal fun r2(x: Double) = Math.round(x * 1e2) / 1e2
internal fun floor8(x: Double) = Math.floor(x * 1e8 + 1e-6) / 1e8
internal fun floor2(x: Double) = Math.floor(x * 1e2 + 1e-6) / 1e2

internal fun iso(sec: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(sec * 1000))

/** "12.35 TH/s" from H/s (number first, as the app reads it). */
internal fun hashStr(h: Double): String {
    var v = h; var u = 0
    val units = listOf("H/s", "KH/s", "MH/s", "GH/s", "TH/s", "PH/s", "EH/s")
    while (v >= 1000 && u < units.size - 1) { v /= 1000; u++ }
    return f(v, 2) + " " + units[u]
}

/** H/s from "60 TH/s". */
internal fun parseHash(s: String): Double {
    val n = num(s.substringBefore(' ')) ?: 0.0
    val p = "HKMGTPE".indexOf(s.substringAfter(' ').trim().firstOrNull()?.uppercaseChar() ?: 'H').coerceAtLeast(0)
    return n * Math.pow(1000.0, p.toDouble())
}

fun main(args: Array<String>) {
    val b = StubBackend.start(args.getOrNull(0)?.toIntOrNull() ?: 8080)
    println(b.baseUrl)
}
