/*
 * The stand-in backend's rules, one route per Api.kt path (see StubBackend.kt). Business errors
 * answer 200 with ok:false / status!=0 and a message; only a missing or unknown token (401) and a
 * wrong one-time code on a send (403) change the HTTP status.
 */
package stubbackend

import com.google.gson.JsonObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

// ---------------------------------------------------------------- mining model

/** A worker's hashrate (H/s) at [t]: its hourly curve, 0 before it started, after it was sold, or while stopped. */
internal fun StubBackend.hr(w: Worker, t: Long): Double {
    if (t < w.since || t >= w.until) return 0.0
    val off = now() - t
    if ((w.state == "inactive" && off < 2 * 3600) || (w.state == "dead" && off < 48 * 3600)) return 0.0
    return w.curve[((t / 3600) % w.curve.size).toInt()]
}

/** Hourly sample times over (from, to], counted back from [to] (so a worker started just now counts). */
internal fun samples(from: Long, to: Long) = (0 until (to - from + 3599) / 3600).map { to - 3600 * it }

/** Mean summed hashrate of [ws] over (from, to]. */
internal fun StubBackend.avg(ws: List<Worker>, from: Long, to: Long): Double {
    val ts = samples(from, to)
    return if (ts.isEmpty()) 0.0 else ts.sumOf { t -> ws.sumOf { hr(it, t) } } / ts.size
}

/** BTC mined by [ws] over [from, to): share of the network hashrate times the coins issued. */
internal fun StubBackend.earned(ws: List<Worker>, from: Long, to: Long): Double {
    val n = seed["network"].asJsonObject
    return avg(ws, from, to) / n.dbl("hashrate")!! * n.dbl("blocksPerDay")!! * n.dbl("reward")!! * (to - from) / 86400.0
}

internal class Row(val day: Long, val hash: Double, val earned: Double, val elecUsd: Double, val paid: Boolean)

/** One row per UTC day since the first worker started (newest first, at most 60; today is partial and unpaid). */
internal fun StubBackend.rows(s: Sub): List<Row> {
    val first = s.workers.minOfOrNull { it.since } ?: return emptyList()
    val today = now() / 86400
    return (today downTo maxOf(first / 86400, today - 59)).map { d ->
        val from = d * 86400; val to = minOf(from + 86400, now())
        val elec = s.workers.sumOf { w -> samples(from, to).count { hr(w, it) > 0 } * w.power / 1000.0 * cfg("KWhUSD") }
        Row(d, avg(s.workers, from, to), r8(earned(s.workers, from, to)), elec, d < today)
    }
}

internal fun StubBackend.hours(period: String?) = Regex("(\\d+)h").find(period ?: "")?.groupValues?.get(1)?.toLong() ?: 24L

/** Hourly points over the last [period] (never empty): time in epoch seconds, value = summed H/s. */
internal fun StubBackend.points(ws: List<Worker>, period: String?): List<JsonObject> {
    val end = now()
    return (hours(period) downTo 0).map { k -> val t = end - 3600 * k; o("time" to t, "ts" to iso(t), "value" to ws.sumOf { hr(it, t) }) }
}

internal fun StubBackend.live(s: Sub) = s.workers.filter { it.until == Long.MAX_VALUE }

internal fun StubBackend.investSub(a: Account) =
    a.subs.find { it.invest } ?: Sub(next(), "swap${a.id}", true, now()).also { a.subs.add(it) }

internal fun StubBackend.addWorker(s: Sub, name: String, state: String, power: Int, curve: List<Double>, since: Long) =
    Worker(next().toString(), "${s.title}.$name", state, power, curve, since).also { s.workers.add(it) }

/** The seed's miners: accounts with sub-accounts whose workers have been hashing for some days. */
internal fun StubBackend.seedMiners() {
    for (m in seed["miners"]?.asJsonArray ?: return) {
        val mj = m.asJsonObject
        val a = newAccount(mj.str("email")!!.lowercase())
        for (sj in mj["subaccounts"].asJsonArray.map { it.asJsonObject }) {
            val since = now() - (sj.int("days") ?: 1) * 86400L
            val s = Sub(next(), sj.str("title")!!, false, since).also { a.subs.add(it) }
            for (w in sj["workers"].asJsonArray.map { it.asJsonObject })
                addWorker(s, w.str("name")!!, w.str("state")!!, w.int("power") ?: 0, w["history"].asJsonArray.map { it.asDouble }, since)
        }
    }
}

// ---------------------------------------------------------------- money model

internal fun StubBackend.item(a: Account, kind: String, space: String, vararg body: Pair<String, Any?>) {
    a.history.add(Item(next(), kind, space, now(), o(*body)))
}

/** A history item as the app reads it; an external send's confirmations grow with time. */
internal fun StubBackend.render(it: Item): JsonObject {
    val b = it.body.deepCopy()
    val need = b.int("confirmationsRequired")
    if (need != null && b.str("type") == "external") {
        val c = minOf(need.toLong(), (now() - it.createdAt) / cfg("secondsPerConfirmation").toLong().coerceAtLeast(1)).toInt()
        b.addProperty("confirmations", c); b.addProperty("status", if (c >= need) "confirmed" else "pending")
    }
    return o("id" to it.id, "kind" to it.kind, "space" to it.space, "createdAt" to it.createdAt, "body" to b)
}

internal fun <T> pageOf(list: List<T>, page: Int, size: Int) = list.drop((page - 1).coerceAtLeast(0) * size).take(size)
internal fun pagesOf(n: Int, size: Int) = if (size <= 0) 0 else (n + size - 1) / size

internal fun StubBackend.feed(list: List<Item>, page: Int, size: Int, kind: String = "all", space: String = "all", from: Long? = null, to: Long? = null) =
    o("page" to page, "pages" to pagesOf(list.size, size), "pageSize" to size, "kind" to kind, "space" to space,
        "datetimeFrom" to from, "datetimeTo" to to, "data" to pageOf(list, page, size).map { render(it) })

internal fun StubBackend.feeLevels(c: String): JsonObject = cur[c]?.get("fees")?.asJsonObject ?: o("low" to 0, "mid" to 0, "high" to 0)

/** Fee and the first problem with a transfer of [amount] [c] to [to] (balance not checked). */
internal fun StubBackend.check(a: Account, c: String, to: String, amount: Double?, level: Double): Pair<Double, String?> {
    if (c !in cur) return 0.0 to "Unknown currency"
    if (!formatOk(c, to.trim())) return 0.0 to "Incorrect address"
    val owner = byAddress[to.trim()]
    if (owner?.first === a) return 0.0 to "This is your own address"
    val sat = if (level > 0) level else feeLevels(c).dbl("low") ?: 0.0
    val fee = if (!isCrypto(c) || owner != null) 0.0 else r8(sat * cfg("txVbytes") / 1e8)
    if (amount == null || amount <= 0) return fee to "Incorrect amount"
    return fee to null
}

/** Sends [amountS] [c] to [to]: 403 on a wrong OTP when 2FA is on; returns an error message or null. */
internal fun StubBackend.transfer(a: Account, c: String, to0: String, amountS: String?, level: Double, otp: String?): String? {
    if (a.tfa && !otpOk(a, otp)) throw Http(403, "Wrong one-time code")
    val to = to0.trim(); val amount = num(amountS)
    val (fee, err) = check(a, c, to, amount, level)
    if (err != null) return err
    if (amount!! + fee > bal(a, c) + 1e-9) return "Insufficient funds"
    add(a, c, -(amount + fee))
    val owner = byAddress[to]
    val crypto = isCrypto(c); val need = if (crypto) cur[c]!!.int("confirmations") ?: 1 else null
    val mine = a.addresses[c]; val txid = hex(32)
    fun body(dir: String, x: Double, fx: Double, linked: String?) = arrayOf<Pair<String, Any?>>(
        "direction" to dir, "amount" to x, "fee" to fx, "currency" to c, "coin" to c, "feeCurrency" to c,
        "type" to if (owner != null) "internal" else "external", "txid" to txid, "linked_address" to linked,
        "addressTo" to to, "addressFrom" to mine, "fromExternalExchange" to false, "confirmationsRequired" to need,
        "confirmations" to if (owner != null) need else 0, "status" to if (owner != null || !crypto) "confirmed" else "pending")
    item(a, "transfer", if (crypto) "btc" else "fiat", *body("send", -amount, if (fee == 0.0) 0.0 else -fee, to))
    if (owner != null) {
        add(owner.first, c, amount)
        item(owner.first, "transfer", if (crypto) "btc" else "fiat", *body("receive", amount, 0.0, mine))
    }
    return null
}

/** accounting/buy (spend [amountS] BTC for [c]) and accounting/sell (sell [amountS] [c] for BTC), 0.3 % fee. */
internal fun StubBackend.exchange(a: Account, buy: Boolean, c: String?, amountS: String?): JsonObject {
    fun fail(m: String) = o("status" to 1, "message" to m)
    if (c == null || c !in cur || isCrypto(c)) return fail("Unknown currency")
    val x = num(amountS)?.takeIf { it > 0 } ?: return fail("Incorrect amount")
    val from = if (buy) "BTC" else c
    if (x > bal(a, from) + 1e-9) return fail("Insufficient funds")
    val keep = 1 - cfg("exchangeFee")
    val got = if (buy) floor2(x * perBtc(c) * keep) else floor8(x / perBtc(c) * keep)
    add(a, from, -x); add(a, if (buy) c else "BTC", got)
    if (buy) item(a, "exchange", "fiat", "direction" to "send", "amount" to -x, "fee" to 0.0, "currency" to c, "feeCurrency" to "BTC", "currencyAmount" to got)
    else item(a, "exchange", "fiat", "direction" to "receive", "amount" to got, "fee" to 0.0, "currency" to c, "feeCurrency" to "BTC", "currencyAmount" to x)
    return o("status" to 0, "message" to if (buy) "Bought ${f(got, 2)} $c" else "Bought ${f(got, 8)} BTC")
}

internal fun StubBackend.currencyJson(c: String) =
    o("title" to cur[c]?.str("title"), "code" to c, "isCrypto" to isCrypto(c), "decimalPlaces" to dec(c))

internal fun StubBackend.investStats(a: Account): JsonObject {
    val s = a.subs.find { it.invest }
    val btc = s?.let { rows(it).sumOf { r -> r.earned } } ?: 0.0
    val total = a.devices.sumOf { it.cost }
    return o("subaccount" to s?.let { o("pk" to it.id, "title" to it.title) }, "devices" to a.devices.size,
        "hashrate24" to (s?.let { avg(it.workers, now() - 86400, now()) } ?: 0.0), "totalPrice" to total,
        "earned" to o("BTC" to r8(btc), "USD" to r2(btc * price)), "payback" to if (total > 0) r2(btc * price / total * 100) else 0.0)
}

internal fun StubBackend.subJson(a: Account, s: Sub): JsonObject {
    val ws = live(s); val t = now()
    val active = ws.count { it.state == "active" }
    return o("subaccount" to s.title, "id" to s.id, "can_edit" to !s.invest, "wallet" to a.addresses["BTC"], "paymethod" to "PPS",
        "comments" to "", "current_hashrate" to hashStr(ws.sumOf { hr(it, t) }), "active_workers" to "$active",
        "balance" to f(rows(s).filter { !it.paid }.sumOf { it.earned }, 8) + " BTC", "watchers" to "0", "invest" to s.invest,
        "wallet_id" to s.id, "notify" to false, "workers_active" to "$active", "workers_inactive" to ws.size - active,
        "workers_summary" to "${ws.size}", "hashrate" to ws.sumOf { hr(it, t) }, "hashrate_1h" to avg(ws, t - 3600, t),
        "hashrate_24h" to avg(ws, t - 86400, t), "mined_24" to r8(earned(ws, t - 86400, t)))
}

/** Daily rows of the user's sub-account [id] (all of them when null) as the paged mining lists want them. */
internal fun StubBackend.paged(a: Account, id: Int?, page: Int, limit: Int, kind: String, onlyPaid: Boolean): JsonObject {
    val subs = a.subs.filter { id == null || it.id == id }
    val all = subs.flatMap { s -> rows(s).map { s to it } }.filter { !onlyPaid || it.second.paid }.sortedByDescending { it.second.day }
    val lim = if (limit > 0) limit else 15
    val data = pageOf(all, page, lim).map { (s, r) ->
        val t = r.day * 86400; val elecBtc = r8(r.elecUsd / price)
        when (kind) {
            "electricity" -> o("amount" to elecBtc, "rate" to price, "kWhUSD" to cfg("KWhUSD"), "date" to iso(t))
            "performance" -> o("hashrate" to r.hash, "earned" to r.earned, "createdAt" to iso(t), "hashrateString" to hashStr(r.hash))
            else -> o("datetime" to iso(t), "time" to t, "amount" to r.earned, "hashrate" to r.hash, "currency" to "BTC",
                "type" to if (r.paid) "payout" else "accrual", "account" to s.title, "wallet" to a.addresses["BTC"], "rate" to price,
                "KWhUSD" to cfg("KWhUSD"), "isSwap" to s.invest, "hasElectro" to s.invest, "electroPayment" to if (s.invest) elecBtc else 0.0,
                "fromUnpayed" to 0.0, "diff" to 0.0, "txLink" to if (r.paid) "https://explorer.example/tx/" + Integer.toHexString((s.id * 100003 + r.day).hashCode()) else null)
        }
    }
    if (kind == "performance") return o("performanceLog" to data, "total" to all.size)
    return o("data" to data, "meta" to o("page" to page, "limit" to lim, "total" to all.size, "pages" to pagesOf(all.size, lim)), "type" to kind, "ok" to true)
}

internal fun StubBackend.jwt(a: Account): JsonObject {
    val acc = hex(20); val ref = hex(20)
    access[acc] = a; refresh[ref] = a
    return o("access" to acc, "refresh" to ref)
}

// ---------------------------------------------------------------- routes

internal fun StubBackend.registerRoutes() {
    // ---- sign-in
    fun sendCode(email0: String?): Boolean {
        val email = email0?.trim()?.lowercase() ?: return false
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) return false
        val code = digits(6)
        codes[email] = code to now() + 600; mailed[email] = code
        println("stub-backend: MAIL to $email: your sign-in code is $code")
        return true
    }
    fun checkCode(email0: String?, code: String?): Account? {
        val email = email0?.trim()?.lowercase() ?: return null
        val p = codes[email] ?: return null
        if (p.first != code?.trim() || p.second < now()) return null
        codes.remove(email)
        return accounts[email] ?: newAccount(email)
    }
    post("swap-base/auth/sign-in/send-email-code") { o("ok" to sendCode(s("email"))) }
    post("swap-base/auth/sign-in/check-email-code") {
        val a = checkCode(s("email"), s("code")) ?: return@post o("ok" to false, "otp" to false)
        if (a.tfa) o("ok" to true, "otp" to true, "otpToken" to hex(20).also { otpTokens[it] = a })
        else o("ok" to true, "otp" to false, "jwt" to jwt(a))
    }
    post("swap-base/auth/sign-in/check-otp") {
        val t = s("otpToken") ?: ""; val a = otpTokens[t]
        if (a == null || !otpOk(a, s("otp"))) return@post o("ok" to false, "message" to "Wrong code")
        otpTokens.remove(t); o("ok" to true, "jwt" to jwt(a))
    }
    post("swap-base/auth") { // legacy form: {email} mails a code, {email, code} signs in
        if (s("code") == null) o("email" to s("email"), "status" to if (sendCode(s("email"))) 0 else 1)
        else checkCode(s("email"), s("code"))?.let { a -> o("status" to 0, "data" to jwt(a).apply { addProperty("email", a.email) }) } ?: o("status" to 1)
    }
    post("swap-base/token-refresh") {
        val a = refresh[s("refresh") ?: ""] ?: throw Http(401, "Unauthorized")
        o("access" to hex(20).also { access[it] = a })
    }

    // ---- me, 2FA, push, home, feed
    get("swap-base/me/data") { o("email" to me.email, "tfa" to me.tfa) }
    get("swap-base/me/otp/key") {
        if (me.otpKey == null) { me.otpKey = newOtpKey(); me.rescue.clear(); repeat(6) { me.rescue.add(digits(8)) } }
        o("key" to me.otpKey)
    }
    get("swap-base/me/otp/rescue-codes") { o("codes" to me.rescue.toList()) }
    get("swap-base/me/otp/qr") { // a plain picture; the key itself is shown as text by the app
        me
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB).apply { createGraphics().apply { color = java.awt.Color.LIGHT_GRAY; fillRect(0, 0, 96, 96) } }
        Raw("image/png", ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
    }
    post("swap-base/me/otp/activate") {
        if (me.tfa) o("ok" to false, "message" to "2FA is already on")
        else if (!otpOk(me, s("otp"), rescue = false)) o("ok" to false, "message" to "Wrong code")
        else { me.tfa = true; o("ok" to true, "message" to "2FA activated") }
    }
    post("swap-base/me/otp/deactivate") {
        if (!me.tfa || !otpOk(me, s("otp"))) o("ok" to false, "message" to "Wrong code")
        else { me.tfa = false; me.otpKey = null; me.rescue.clear(); o("ok" to true, "message" to "2FA deactivated") }
    }
    post("swap-base/me/push/register") {
        val t = s("token")?.trim().orEmpty()
        if (t.isNotEmpty()) me.pushTokens.add("${s("platform") ?: "ANDROID"}:$t")
        o("ok" to t.isNotEmpty())
    }
    get("swap-base/me/home") {
        o("balanceBTC" to bal(me, "BTC"), "BTCtoUSD" to price, "summaryUSD" to f(totalUsd(me), 2),
            "investPayback" to investStats(me).dbl("payback"), "hashrate24h" to me.subs.sumOf { avg(it.workers, now() - 86400, now()) })
    }
    get("swap-base/me/feed") {
        val kind = q["kind"] ?: "all"; val dir = q["direction"] ?: "all"; val space = q["space"] ?: "all"
        val from = q["datetimeFrom"]?.toLongOrNull(); val to = q["datetimeTo"]?.toLongOrNull()
        val list = me.history.filter {
            (kind == "all" || it.kind == kind) && (space == "all" || it.space == space) &&
                (dir == "all" || it.body.str("direction") == dir) && (from == null || it.createdAt >= from) &&
                (to == null || it.createdAt < to + 86400) // the picker sends midnight: the whole last day counts
        }.reversed()
        feed(list, q["page"]?.toIntOrNull() ?: 1, 10, kind, space, from, to)
    }
    get("swap-base/me/balance") {
        val x = bal(me, "BTC")
        o("data" to o("btc" to o("confirmed" to x, "confirmedUSD" to r2(x * price), "unconfirmed" to 0.0, "unconfirmedUSD" to 0.0, "rate" to price)), "status" to 0)
    }

    // ---- wallet
    get("swap-base/wallet/list") {
        val a = me; val total = totalUsd(a)
        if (a.dayStart != now() / 86400) { a.dayStart = now() / 86400; a.dayStartUsd = total }
        val d = total - a.dayStartUsd
        val crypto = cur.keys.filter { isCrypto(it) }.map { c ->
            o("currency" to currencyJson(c), "amount" to f(bal(a, c), 8), "pending" to f(0.0, 8), "amountUSD" to f(bal(a, c) * usd(c), 2),
                "pendingUSD" to f(0.0, 2), "rateUSD" to f(usd(c), 2), "allowExchange" to (c == "BTC"))
        }
        val stable = cur.keys.filter { !isCrypto(it) }.map { c ->
            o("currency" to currencyJson(c), "amount" to f(bal(a, c), 2), "amountUSD" to f(bal(a, c) * usd(c), 2), "rateUSD" to usd(c).toBigDecimal().toPlainString(), "allowExchange" to true)
        }
        o("summaryUsd" to f(total, 2), "percentageData" to o("specific" to if (d >= 0.005) "income" else if (d <= -0.005) "outcome" else "none",
            "absolute" to f(Math.abs(d), 2), "percentage" to f(if (a.dayStartUsd > 0) Math.abs(d) / a.dayStartUsd * 100 else 0.0, 2)),
            "cryptoList" to crypto, "stableList" to stable)
    }
    post("swap-base/wallet/details") {
        val c = s("currency")?.uppercase() ?: ""
        if (c !in cur) throw Http(404, "Unknown currency")
        o("currency" to o("title" to cur[c]!!.str("title"), "code" to c, "rates" to o("fromBTC" to perBtc(c), "toBTC" to perBtc(c))),
            "wallet" to me.addresses[c], "balance" to fa(c, bal(me, c)), "pending" to fa(c, 0.0),
            "balanceUSD" to f(bal(me, c) * usd(c), 2), "pendingUSD" to f(0.0, 2))
    }
    post("swap-base/wallet/network-fee") { me; feeLevels(s("currency")?.uppercase() ?: "") }
    post("swap-base/wallet/send/validate-address") {
        val c = s("currency")?.uppercase() ?: ""; val to = s("address")?.trim() ?: ""
        val err = check(me, c, to, 1.0, 0.0).second
        o("ok" to (err == null), "message" to (err ?: "ok"), "internal" to (err == null && byAddress[to] != null), "isCrypto" to isCrypto(c))
    }
    post("swap-base/wallet/send/fee") {
        val c = s("currency")?.uppercase() ?: ""; val x = n("amount")
        val (fee, err) = check(me, c, s("address") ?: "", x, n("feeLevel") ?: 0.0)
        val e = err ?: if (x!! > bal(me, c) + 1e-9) "Insufficient funds" else null
        o("ok" to (e == null), "fee" to fa(c, fee), "message" to (e ?: "ok"))
    }
    post("swap-base/wallet/send/dispatch") {
        val err = transfer(me, s("currency")?.uppercase() ?: "", s("address") ?: "", s("amount"), n("feeLevel") ?: 0.0, s("otp"))
        o("ok" to (err == null), "message" to (err ?: "Sent"))
    }
    post("swap-base/wallet/buy-btc") {
        val t = hex(16); cards[t] = me
        o("link" to "${baseUrl}card?session=$t&lang=${s("lang") ?: "en"}")
    }
    get("card") { // the card checkout page the app opens in a WebView
        val t = q["session"] ?: ""
        if (t !in cards) throw Http(404, "Unknown session")
        Raw("text/html; charset=utf-8", ("<html><body><h3>Buy BTC with a card (stand-in)</h3><p>1 BTC = ${f(price, 2)} USD</p>" +
            "<form action=\"card/pay\" method=\"get\"><input type=\"hidden\" name=\"session\" value=\"$t\">" +
            "USD: <input name=\"usd\" value=\"100\"> <button type=\"submit\">Pay</button></form></body></html>").toByteArray())
    }
    get("card/pay") {
        val a = cards.remove(q["session"] ?: "") ?: throw Http(404, "Unknown session")
        val x = num(q["usd"])?.takeIf { it in 10.0..10000.0 } ?: throw Http(400, "Amount must be 10..10000 USD")
        val btc = floor8(x / price); add(a, "BTC", btc)
        item(a, "transfer", "btc", "direction" to "receive", "amount" to btc, "fee" to 0.0, "currency" to "BTC", "coin" to "BTC",
            "type" to "external", "status" to "confirmed", "txid" to hex(32), "addressTo" to a.addresses["BTC"], "fromExternalExchange" to true)
        Raw("text/html; charset=utf-8", "<html><body><h3>Paid</h3><p>${f(btc, 8)} BTC credited.</p></body></html>".toByteArray())
    }
    post("swap-base/check-qr-data") {
        me
        val v = s("value")?.trim() ?: ""
        val m = Regex("^(bitcoin|litecoin|bitcoincash):([^?]+)(\\?(.*))?$", RegexOption.IGNORE_CASE).find(v)
        if (m != null) {
            val scheme = m.groupValues[1].lowercase()
            val params = m.groupValues[4].split('&').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
            val addr = if (scheme == "bitcoincash") "bitcoincash:" + m.groupValues[2] else m.groupValues[2]
            o("currency" to mapOf("bitcoin" to "BTC", "litecoin" to "LTC", "bitcoincash" to "BCH")[scheme],
                "address" to addr, "amount" to params["amount"]?.takeIf { num(it) != null })
        } else o("currency" to detect(v).firstOrNull(), "address" to v, "amount" to null)
    }

    // ---- legacy BTC + accounting (fiat)
    get("swap-base/crypto/optimal-fee") { me; feeLevels("BTC") }
    get("swap-base/crypto/get-address") { o("data" to o("address" to me.addresses["BTC"])) }
    post("swap-base/crypto/validate") { o("result" to (check(me, "BTC", s("address") ?: "", 1.0, 0.0).second == null)) }
    post("swap-base/crypto/fee") { o("data" to o("fee" to f(check(me, "BTC", s("address") ?: "", 1.0, n("feeLevel") ?: 0.0).first, 8))) }
    post("swap-base/crypto/send") {
        val err = transfer(me, "BTC", s("address") ?: "", s("amount"), n("feeLevel") ?: 0.0, s("otp"))
        o("status" to if (err == null) 0 else 1, "message" to (err ?: "Sent"))
    }
    get("swap-base/accounting/balances") {
        o("balances" to cur.keys.filter { !isCrypto(it) }.map { c ->
            o("currency" to o("title" to cur[c]!!.str("title"), "code" to c, "amount" to r2(bal(me, c) * usd(c)),
                "rates" to o("toBTC" to f(perBtc(c), 2), "fromBTC" to f(perBtc(c), 2))), "amount" to bal(me, c))
        })
    }
    post("swap-base/accounting/buy") { exchange(me, true, s("currency")?.uppercase(), s("amount")) }
    post("swap-base/accounting/sell") { exchange(me, false, s("currency")?.uppercase(), s("amount")) }
    post("swap-base/accounting/calc") {
        me
        val from = s("from")?.uppercase() ?: ""; val to = s("to")?.uppercase() ?: ""; val x = n("amount") ?: 0.0
        val gross = if (from == "BTC" && to in cur) x * perBtc(to) else if (to == "BTC" && from in cur) x / perBtc(from) else 0.0
        val fee = gross * cfg("exchangeFee")
        o("result" to fa(to.takeIf { it in cur } ?: "BTC", gross - fee), "fee" to fa(to.takeIf { it in cur } ?: "BTC", fee))
    }
    post("swap-base/accounting/wallet") { o("wallet" to (me.addresses[s("currency")?.uppercase() ?: ""] ?: throw Http(404, "Unknown currency"))) }
    post("swap-base/accounting/validate-address") {
        val c = s("currency")?.uppercase() ?: ""; val to = s("address")?.trim() ?: ""
        val err = check(me, c, to, 1.0, 0.0).second
        o("ok" to (err == null), "message" to (err ?: "ok"), "internal" to (err == null && byAddress[to] != null), "isCrypto" to isCrypto(c))
    }
    post("swap-base/accounting/send") {
        val err = transfer(me, s("currency")?.uppercase() ?: "", s("to") ?: "", s("amount"), 0.0, null)
        o("status" to if (err == null) 0 else 1, "message" to (err ?: "Sent"))
    }

    // ---- invest (devices)
    get("swap-base/invest/devices") { me; o("devices" to catalogue.values.toList(), "KWhUSD" to cfg("KWhUSD")) }
    get("swap-base/invest/owned") {
        o("owned" to me.devices.map { o("pk" to it.pk, "worker_name" to it.workerName, "device" to it.device, "tx" to it.tx, "cost" to it.cost, "createdAt" to it.createdAt) })
    }
    get("swap-base/invest/stats") { investStats(me) }
    post("swap-base/invest/purchase") {
        val a = me
        fun fail(m: String) = o("status" to 1, "message" to m)
        if (a.tfa && !otpOk(a, s("otp"))) return@post fail("Wrong one-time code")
        val pos = b["positions"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()
        val picks = pos.map { p -> (catalogue[p.int("pk")] ?: return@post fail("Unknown device")) to (p.int("count") ?: 0) }
        if (picks.isEmpty() || picks.any { it.second <= 0 }) return@post fail("Nothing to buy")
        val usdTotal = picks.sumOf { it.first.dbl("cost")!! * it.second }
        val btc = r8(usdTotal / price)
        if (btc > bal(a, "BTC") + 1e-9) return@post fail("Insufficient funds")
        add(a, "BTC", -btc)
        val sub = investSub(a); val tx = next()
        for ((d, n) in picks) repeat(n) {
            val pk = next(); val name = d.str("model")!!.lowercase().replace(Regex("[^a-z0-9]+"), "-") + "-$pk"
            val h = parseHash(d.str("hashrateStr")!!)
            addWorker(sub, name, "active", d.int("power") ?: 0, listOf(1.0, 0.97, 1.02, 0.99, 1.01, 0.98).map { it * h }, now())
            a.devices.add(Owned(pk, d, name, tx, d.dbl("cost")!!, now()))
        }
        item(a, "device", "invest", "direction" to "send", "amount" to -usdTotal, "fee" to 0.0, "currency" to "USD", "pk" to tx)
        o("status" to 0, "message" to "Paid ${f(btc, 8)} BTC")
    }
    post("swap-base/invest/sell-calc") {
        val d = me.devices.find { it.pk == i("id") } ?: return@post o("sell_cost" to 0.0, "confirmation" to "", "ok" to false, "message" to "No such device")
        val cost = r2(d.cost * maxOf(0.5, 1 - 0.01 * (now() - d.createdAt) / 86400.0)) // 1 %/day, at least half
        me.quotes[d.pk] = cost to d.workerName
        o("sell_cost" to cost, "confirmation" to d.workerName)
    }
    post("swap-base/invest/sell") {
        val a = me; val id = i("id"); val q = a.quotes[id]; val d = a.devices.find { it.pk == id }
        if (a.tfa && !otpOk(a, s("otp"))) return@post o("ok" to false, "message" to "Wrong one-time code")
        if (q == null || d == null || s("confirmation")?.trim() != q.second) return@post o("ok" to false, "message" to "Confirmation does not match")
        a.devices.remove(d); a.quotes.remove(id)
        a.subs.filter { it.invest }.flatMap { it.workers }.filter { it.title.endsWith("." + d.workerName) }.forEach { it.until = now() }
        add(a, "BTC", floor8(q.first / price))
        item(a, "device", "invest", "direction" to "receive", "amount" to q.first, "fee" to 0.0, "currency" to "USD", "pk" to d.tx)
        o("ok" to true)
    }

    // ---- mining: sub-accounts, workers, pool
    fun ownSub(a: Account, id: Int?) = a.subs.find { it.id == id }
    post("subaccounts/flat") { o("data" to me.subs.map { o("id" to it.id, "title" to it.title) }) }
    post("subaccounts") {
        val page = (i("page") ?: 0).coerceAtLeast(0); val size = (i("pageSize") ?: 15).coerceAtLeast(1)
        o("data" to me.subs.drop(page * size).take(size).map { subJson(me, it) }, "pages" to pagesOf(me.subs.size, size), "page" to page, "pageSize" to size)
    }
    post("subaccounts/stats") {
        val titles = b["subaccounts"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
        o("data" to points(me.subs.filter { it.title in titles }.flatMap { it.workers }, s("period")))
    }
    post("subaccount/details") {
        val ws = ownSub(me, i("id"))?.workers.orEmpty(); val t = now()
        o("data" to o("total_revenue" to r8(earned(ws, t - hours(s("period")) * 3600, t))))
    }
    post("workers/fetch") {
        val sub = ownSub(me, i("subaccount")); val state = s("active") ?: "active"; val search = s("search").orEmpty()
        val page = (i("page") ?: 0).coerceAtLeast(0); val size = (i("pageSize") ?: 15).coerceAtLeast(1)
        val ws = sub?.let { live(it) }.orEmpty().filter { it.state == state && search in it.title }
        val t = now()
        o("data" to ws.drop(page * size).take(size).map {
            o("title" to it.title, "_id" to it.id, "active" to (it.state == "active"), "hashrate" to hr(it, t), "h1" to avg(listOf(it), t - 3600, t),
                "h12" to avg(listOf(it), t - 12 * 3600, t), "dead" to (it.state == "dead"))
        }, "meta" to o("currency" to "BTC", "subaccounts" to listOfNotNull(sub?.title), "page" to page, "limit" to size, "offset" to page * size,
            "pages" to pagesOf(ws.size, size)), "type" to state, "ok" to (sub != null), "pages" to pagesOf(ws.size, size), "page" to page)
    }
    post("workers/stats") {
        val titles = b["workers"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
        val all = me.subs.flatMap { it.workers }
        o("data" to titles.associateWith { t -> points(all.filter { it.title == t }, s("period")) })
    }
    post("coins/realtime") {
        me; val t = now(); val ws = accounts.values.flatMap { a -> a.subs.flatMap { it.workers } }
        o("workers" to ws.count { hr(it, t) > 0 }, "hashrate" to ws.sumOf { hr(it, t) })
    }
    post("coins/pools") { me; seed["pools"] }
    post("coins/calc") {
        me; val nw = seed["network"].asJsonObject
        val btc = (n("value") ?: 0.0) / nw.dbl("hashrate")!! * nw.dbl("blocksPerDay")!! * nw.dbl("reward")!!
        o("result" to btc, "resultDetail" to o("amount" to btc, "inUSD" to btc * price))
    }
    post("subaccount/check") {
        val t = s("title")?.trim().orEmpty()
        o("title" to t, "exists" to accounts.values.any { a -> a.subs.any { it.title.equals(t, true) } })
    }
    post("subaccount/create/simple") {
        val t = s("title")?.trim().orEmpty()
        fun fail(m: String) = o("ok" to false, "message" to m, "id" to 0)
        when {
            !Regex("^[A-Za-z0-9_-]{3,32}$").matches(t) -> fail("Use 3-32 letters, digits, '-' or '_'")
            t.contains("swap", true) -> fail("This name is reserved")
            accounts.values.any { a -> a.subs.any { it.title.equals(t, true) } } -> fail("This name is taken")
            else -> Sub(next(), t, false, now()).also { me.subs.add(it) }.let { o("ok" to true, "message" to "Sub-account created", "id" to it.id) }
        }
    }
    post("subaccount/electricity/paged") { paged(me, i("subaccount"), i("page") ?: 1, i("limit") ?: 15, "electricity", false) }
    post("subaccount/payments/paged") { paged(me, i("subaccount"), i("page") ?: 1, i("limit") ?: 15, "payments", b["onlyPayment"]?.asBoolean == true) }
    post("subaccount/payments/all") { paged(me, null, i("page") ?: 1, i("limit") ?: 15, "payments", true) }
    post("subaccount/performance-log") { paged(me, i("subaccount"), i("page") ?: 1, i("limit") ?: 15, "performance", false) }

    // ---- address book
    fun avatarName(id: Int) = "avatar$id"
    fun contactJson(c: Contact, wallet: String?) =
        o("id" to c.id, "name" to c.name, "description" to c.description, "avatarId" to c.avatarId, "avatarName" to avatarName(c.avatarId), "wallet" to wallet)
    fun contact(a: Account, id: Int?) = a.contacts.find { it.id == id }
    fun res(err: String?) = o("ok" to (err == null), "message" to (err ?: "ok"))
    get("address-book/avatars") {
        me; val av = seed["avatars"].asJsonObject
        o("avatars" to (1..(av.int("count") ?: 1)).map { o("id" to it, "name" to avatarName(it)) }, "baseUrl" to av.str("baseUrl"))
    }
    post("address-book/contact-list") {
        val filter = s("currencyFilter")?.uppercase()
        o("contacts" to if (filter == null) me.contacts.map { contactJson(it, null) }
        else me.contacts.flatMap { c -> c.addrs.filter { it.currency == filter }.map { contactJson(c, it.wallet) } })
    }
    post("address-book/contact-details") {
        val c = contact(me, i("contactId")) ?: throw Http(404, "No such contact")
        contactJson(c, null).apply { remove("wallet"); add("wallets", gson.toJsonTree(c.addrs.map { o("id" to it.id, "currency" to it.currency, "wallet" to it.wallet) })) }
    }
    fun nameErr(a: Account, name: String, self: Contact?) = when {
        name.isEmpty() -> "Enter a name"
        a.contacts.any { it !== self && it.name.equals(name, true) } -> "A contact with this name exists"
        else -> null
    }
    post("address-book/create-contact") {
        val name = s("name")?.trim().orEmpty()
        val err = nameErr(me, name, null)
        if (err == null) me.contacts.add(Contact(next(), name, s("description")?.trim().orEmpty(), i("avatarId") ?: 1))
        res(err)
    }
    post("address-book/edit-contact") {
        val c = contact(me, i("contactId")); val name = s("name")?.trim().orEmpty()
        val err = if (c == null) "No such contact" else nameErr(me, name, c)
        if (err == null) c!!.apply { this.name = name; description = s("description")?.trim().orEmpty(); avatarId = i("avatarId") ?: avatarId }
        res(err)
    }
    post("address-book/delete-contact") { res(if (me.contacts.removeIf { it.id == i("contactId") }) null else "No such contact") }
    post("address-book/add-address-to-contact") {
        val c = contact(me, i("contactId")); val cc = s("currency")?.uppercase().orEmpty(); val w = s("wallet")?.trim().orEmpty()
        val err = when {
            c == null -> "No such contact"
            cc !in cur -> "Unknown currency"
            !formatOk(cc, w) -> "Incorrect address"
            c.addrs.any { it.currency == cc && it.wallet == w } -> "This address is already saved"
            else -> null
        }
        if (err == null) c!!.addrs.add(Addr(next(), cc, w))
        res(err)
    }
    post("address-book/delete-address-from-contact") {
        res(if (me.contacts.any { c -> c.addrs.removeIf { it.id == i("addressId") } }) null else "No such address")
    }
    post("address-book/detect-address-type") { me; o("coins" to detect(s("wallet")?.trim().orEmpty())) }
    get("address-book/contact-feed") {
        val c = contact(me, q["contactId"]?.toIntOrNull()) ?: throw Http(404, "No such contact")
        val ws = c.addrs.map { it.wallet }.toSet()
        val list = me.history.filter { it.kind == "transfer" && listOf("linked_address", "addressTo", "addressFrom").any { k -> it.body.str(k) in ws } }.reversed()
        feed(list, q["page"]?.toIntOrNull() ?: 1, q["pageSize"]?.toIntOrNull()?.coerceAtLeast(1) ?: 10)
    }
}
