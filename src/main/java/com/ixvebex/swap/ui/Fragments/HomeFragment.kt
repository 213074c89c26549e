/*
 * Builds the home dashboard: the view is inflated, then in day mode the six dark tile icons are
 * swapped for their light variants, and the stored access token starts a set of server calls
 * through Requests and RestClient. Those calls fill the tiles with the home summary, cache coin
 * rates and the 2FA flag in shared preferences, and register the push token. Tiles open other
 * screens through openFragment or start a QR scan, whose text handleQr resolves into a send screen
 * for the matching wallet. animateSome and stopAnimate bracket requests that show a progress
 * overlay, and their callbacks check that the view still exists before touching it.
 */
package com.ixvebex.swap.ui.Fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.DataSetObserver
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.zxing.integration.android.IntentIntegrator
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.BTC
import com.ixvebex.swap.HashrateCounter
import com.ixvebex.swap.LinkHandler
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.NotificationRequest
import com.ixvebex.swap.RequestsData.QrRequest
import com.ixvebex.swap.Responses.Crypto
import com.ixvebex.swap.Responses.Stable
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.WelcomeActivity
import com.ixvebex.swap.ui.BaseBottomSheetFragment
import com.ixvebex.swap.ui.Constants
import com.ixvebex.swap.ui.SendCurrencyFragment

class HomeFragment(): Fragment() {
    /**
     * The Context passed here is not stored; the fragment always relies on mCtx instead, so both
     * constructors leave the same state.
     */
    constructor(mCtx: Context) : this()
    /**
     * Resolved through requireContext() on first read, which throws if the fragment is not
     * attached at that moment; after that the same context is kept for the fragment's lifetime.
     */
    val mCtx: Context by lazy { requireContext() }

    /**
     * These three are assigned in onViewCreated before init runs, so any method that reads them
     * before that throws UninitializedPropertyAccessException.
     */
    lateinit var sharedPreferences: SharedPreferences
    lateinit var requests: Requests
    lateinit var restClient: RestClient

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching to the container; all later lookups go through requireView(),
        // so they are only valid between this call and the view's destruction.
        return inflater.inflate(R.layout.fr_home, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Masking uiMode leaves only the night bits, which match one of the three branches; if the
        // context is null, the expression is null and no branch runs. Only NIGHT_NO changes views:
        // each of the six tiles hides its icon container and shows its light counterpart, while
        // YES and UNDEFINED keep the layout as inflated.
        when (context?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)) {
            Configuration.UI_MODE_NIGHT_YES -> {
                Log.i("ui_mode", "dark_yes")
            }
            Configuration.UI_MODE_NIGHT_NO -> {
                requireView().findViewById<ConstraintLayout>(R.id.wallet_ic).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.wallet_light).visibility = View.VISIBLE

                requireView().findViewById<ConstraintLayout>(R.id.exchange_ic).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.exchange_light).visibility = View.VISIBLE

                requireView().findViewById<ConstraintLayout>(R.id.invest_ic).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.invest_light).visibility = View.VISIBLE

                requireView().findViewById<ConstraintLayout>(R.id.mining_ic).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.mining_light_cl).visibility = View.VISIBLE

                requireView().findViewById<ConstraintLayout>(R.id.qr_ic).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.qr_light).visibility = View.VISIBLE

                requireView().findViewById<ConstraintLayout>(R.id.web_ic).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.web_light).visibility = View.VISIBLE

                Log.i("ui_mode", "dark_no")
            }
            Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                Log.i("ui_mode", "undefined")
            }
        }

        // One private preferences file holds the access token, the cached coin rates and the 2FA
        // flag, and every method here reads or writes through this instance.
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)

        // A new client and request helper are built on each view creation; each Requests method
        // takes the client as its first argument.
        restClient = RestClient()
        requests = Requests()

        val jwt = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        // With "" as the default, an absent token still reaches init as an empty string. The
        // server replies then decide what happens; for example, a rejected getHome only lifts the
        // progress overlay.
        if (jwt != null) {
            init(jwt)
        }
    }

    /**
     * getHome runs first, so the progress overlay is up before the tiles get their listeners. Each
     * of these calls hands its server result to a callback rather than returning it, and check2fa
     * reads the token from preferences again instead of taking this parameter.
     */
    private fun init(jwt: String) {

        getHome(jwt)
        clickListeners(jwt)
        onHistorySwipe()
        check2fa()
        setBtcRate(jwt)
        setUpFirebase(jwt)
    }

    private fun onHistorySwipe() {
        // The listener returns true for every event, including ACTION_DOWN, which is what keeps
        // the rest of the gesture, and so the ACTION_UP, coming to this listener. Each release
        // creates and shows a new sheet.
        requireView().findViewById<ConstraintLayout>(R.id.history_layout).setOnTouchListener(object :
                View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // opens the history sheet when the touch on the history block is released
                if (v == requireView().findViewById<ConstraintLayout>(R.id.history_layout)) {
                    if (event?.action == MotionEvent.ACTION_UP) {
                        bottomSheetInit()
                    }
                }
                return true
            }
        })
    }

    private fun openQr() {
        // forSupportFragment makes the scanner report back to this fragment's onActivityResult
        // rather than the activity's; the scan runs silently and may follow device rotation.
        val intentIntegrator = IntentIntegrator.forSupportFragment(this)
        intentIntegrator.setBeepEnabled(false)
        intentIntegrator.setOrientationLocked(false)
        intentIntegrator.initiateScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null for request codes that are not the scanner's, so those
        // go to super. A non-null result with null contents means the scan ended without a code,
        // for example when the user backs out.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            if (result.contents == null) {
                Log.i("Cancelled: ", "no result")
            } else {
                Log.i("Result: ", result.contents)

                handleQr(result.contents)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Stores the USD rate string of three coins under their own preference keys; codes other than
     * BTC, BCH and LTC are skipped. A null response writes nothing, so previously cached rates
     * stay as they were. Each apply() writes in the background.
     */
    private fun setBtcRate(jwt: String) {
        requests.getWallet(restClient, jwt, callback = {

            if (it != null) {
                for (i in it.cryptoList.iterator()) {
                    when (i.currData.code) {
                        "BTC" -> {
                            sharedPreferences.edit().putString(Constants.BTC_RATE, i.rateUSD).apply()
                        }
                        "BCH" -> {
                            sharedPreferences.edit().putString(Constants.BCH_RATE, i.rateUSD).apply()
                        }
                        "LTC" -> {
                            sharedPreferences.edit().putString(Constants.LTC_RATE, i.rateUSD).apply()
                        }
                    }
                }
            }
        })
    }

    /**
     * Scanned text goes to the server only after the wallet list is loaded, because checkQr is
     * issued inside the getWallet callback. The server's reply names a currency and may carry an
     * address and an amount. The currency selects the wallet, and the presence of an amount
     * selects the screen: with an amount it opens a confirm-style screen, and without one it opens
     * an entry screen. For example, currency "LTC" with amount "0.5" opens SendThreeFragment with
     * ltcWallet, the address and "0.5".
     */
    private fun handleQr(value: String) {

        val jwt = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        if (jwt != null) {

            animateSome()
            // These locals are captured by the callbacks below. If a code appears twice in a list,
            // the later entry wins, and a code missing from the lists leaves its variable null.
            var btcWallet: Crypto? = null
            var bchWallet: Crypto? = null
            var ltcWallet: Crypto? = null

            var usdWallet: Stable? = null
            var eurWallet: Stable? = null
            var rubWallet: Stable? = null
            var cnyWallet: Stable? = null

            // On a request error, the overlay is lifted only while the view exists, because
            // stopAnimate calls requireView().
            requests.getWallet(restClient, jwt, errorHandler = { if (view != null) stopAnimate() }, callback = {
                    wallets ->

                for (i in wallets!!.cryptoList.iterator()) {
                    when (i.currData.code) {
                        "BTC" -> {
                            btcWallet = i
                        }
                        "BCH" -> {
                            bchWallet = i
                        }
                        "LTC" -> {
                            ltcWallet = i
                        }
                    }
                }

                for (i in wallets.stableList.iterator()) {
                    when (i.currData.code) {
                        "USD" -> {
                            usdWallet = i
                        }
                        "EUR" -> {
                            eurWallet = i
                        }
                        "RUB" -> {
                            rubWallet = i
                        }
                        "CNY" -> {
                            cnyWallet = i
                        }
                    }
                }

                requests.checkQr(restClient, jwt, qrRequest = QrRequest(value), errorHandler = { if (view != null) stopAnimate() }, callback = { qrResponse ->
                    if (view == null) return@checkQr

                    if (qrResponse?.currency != null) {

                        // Only the seven listed codes lead anywhere. Any other currency string
                        // matches no branch, so the only effect is the stopAnimate below.
                        when (qrResponse.currency) {
                            "BTC" -> {
                                if (qrResponse.amount != null) {
                                    openFragment(
                                            SendThreeFragment(
                                                    mCtx,
                                                    btcWallet!!,
                                                    qrResponse.address,
                                                    qrResponse.amount,
                                                    null,
                                                    null,
                                                    false
                                            )
                                    )
                                } else {
                                    openFragment(
                                            SendTwoFragment(
                                                    mCtx,
                                                    qrResponse.address,
                                                    qrResponse.amount,
                                                    btcWallet!!,
                                                    false
                                            )
                                    )
                                }
                            }
                            "LTC" -> {
                                if (qrResponse.amount != null) {
                                    openFragment(
                                            SendThreeFragment(
                                                    mCtx,
                                                    ltcWallet!!,
                                                    qrResponse.address,
                                                    qrResponse.amount,
                                                    null,
                                                    null,
                                                    false
                                            )
                                    )
                                } else {
                                    openFragment(
                                            SendTwoFragment(
                                                    mCtx,
                                                    qrResponse.address,
                                                    qrResponse.amount,
                                                    ltcWallet!!,
                                                    false
                                            )
                                    )
                                }
                            }
                            "BCH" -> {
                                if (qrResponse.amount != null) {
                                    openFragment(
                                            SendThreeFragment(
                                                    mCtx,
                                                    bchWallet!!,
                                                    qrResponse.address,
                                                    qrResponse.amount,
                                                    null,
                                                    null,
                                                    false
                                            )
                                    )
                                } else {
                                    openFragment(
                                            SendTwoFragment(
                                                    mCtx,
                                                    qrResponse.address,
                                                    qrResponse.amount,
                                                    bchWallet!!,
                                                    false
                                            )
                                    )
                                }
                            }
                            "USD" -> {
                                // For fiat codes, the currency code is taken from the matched
                                // wallet rather than from the reply. The entry screen also gets
                                // the wallet's amount, and its last argument is null.
                                if (qrResponse.amount != null) {
                                    openFragment(
                                            SendCurrConfirmFragment(
                                                    mCtx,
                                                    usdWallet!!.currData.code,
                                                    qrResponse.amount,
                                                    qrResponse.address
                                            )
                                    )
                                } else {
                                    openFragment(
                                            SendCurrencyFragment(
                                                    mCtx,
                                                    usdWallet!!.currData.code,
                                                    usdWallet!!.amount,
                                                    qrResponse.address,
                                                    null
                                            )
                                    )
                                }
                            }
                            "EUR" -> {
                                if (qrResponse.amount != null) {
                                    openFragment(
                                            SendCurrConfirmFragment(
                                                    mCtx,
                                                    eurWallet!!.currData.code,
                                                    qrResponse.amount,
                                                    qrResponse.address
                                            )
                                    )
                                } else {
                                    openFragment(
                                            SendCurrencyFragment(
                                                    mCtx,
                                                    eurWallet!!.currData.code,
                                                    eurWallet!!.amount,
                                                    qrResponse.address,
                                                    null
                                            )
                                    )
                                }
                            }
                            "RUB" -> {
                                if (qrResponse.amount != null) {
                                    openFragment(
                                            SendCurrConfirmFragment(
                                                    mCtx,
                                                    rubWallet!!.currData.code,
                                                    qrResponse.amount,
                                                    qrResponse.address
                                            )
                                    )
                                } else {
                                    openFragment(
                                            SendCurrencyFragment(
                                                    mCtx,
                                                    rubWallet!!.currData.code,
                                                    rubWallet!!.amount,
                                                    qrResponse.address,
                                                    null
                                            )
                                    )
                                }
                            }
                            "CNY" -> {
                                if (qrResponse.amount != null) {
                                    openFragment(
                                            SendCurrConfirmFragment(
                                                    mCtx,
                                                    cnyWallet!!.currData.code,
                                                    qrResponse.amount,
                                                    qrResponse.address
                                            )
                                    )
                                } else {
                                    openFragment(
                                            SendCurrencyFragment(
                                                    mCtx,
                                                    cnyWallet!!.currData.code,
                                                    cnyWallet!!.amount,
                                                    qrResponse.address,
                                                    null
                                            )
                                    )
                                }
                            }
                        }

                        // The overlay is lifted once the navigation is queued, and also when the
                        // reply is null or has no currency, so a code that cannot be used simply
                        // returns the user to the dashboard.
                        stopAnimate()
                    } else stopAnimate()
                })
            })
        }
    }

    /**
     * Stores whether the user has two-factor authentication under FA_FLAG. A null user response
     * leaves the previously stored flag unchanged.
     */
    private fun check2fa() {
        val jwt = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        if (jwt != null) {
            requests.getUserData(restClient, jwt, callback = { user ->

                if (user != null) {

                    if (user.tfa) {
                        sharedPreferences.edit().putBoolean(Constants.FA_FLAG, true).apply()
                    } else {
                        sharedPreferences.edit().putBoolean(Constants.FA_FLAG, false).apply()
                    }
                }
            })
        }
    }

    private fun bottomSheetInit() {
        // A fresh sheet is created for each call and shown with the fragment manager that holds
        // this fragment.
        val bottomSheetDialogFragment = BaseBottomSheetFragment(mCtx)
        bottomSheetDialogFragment.show(fragmentManager!!, bottomSheetDialogFragment.tag)
    }

    /**
     * Fills the four tile captions from the home summary. For example, summaryUsd "120.5" shows
     * "~120.5 USD", and investPayBack 12 shows "12%". A hashrate that converts to exactly 0.0
     * shows the fixed text "0.00 TH/s", and anything else is formatted by HashrateCounter. A null
     * summary is treated as a lost session.
     */
    private fun getHome(jwt: String) {

        animateSome()

        requests.getHome(restClient, jwt, errorHandler = { if (view != null) stopAnimate() }, callback = {
            if (view == null) return@getHome

            if (it != null) {

                requireView().findViewById<TextView>(R.id.wallet_amount_usd).text =
                        "~" + it.summaryUsd + " USD"

                requireView().findViewById<TextView>(R.id.exchange_desc).text =
                        getString(R.string.rate_home) + "${it.btcToUsd}"

                requireView().findViewById<TextView>(R.id.invest_desc).text =
                        "${it.investPayBack}%"

                if (it.hashrate24h.toDouble() == 0.0) {
                    requireView().findViewById<TextView>(R.id.mining_desc).text = "0.00 TH/s"
                } else {
                    requireView().findViewById<TextView>(R.id.mining_desc).text =
                            HashrateCounter.convertHashrateToString(it.hashrate24h)
                }

                stopAnimate()
            } else {
                // Clearing the whole file also drops the cached rates and the 2FA flag, not just
                // the token. WelcomeActivity is started while the overlay is still showing, since
                // stopAnimate is not called on this path.
                sharedPreferences.edit().clear().apply()
                val intent = Intent(mCtx, WelcomeActivity::class.java)
                startActivity(intent)
            }
        })
    }

    /**
     * The token is captured by the exchange tile's listener, so a token replaced later in
     * preferences is not seen by an already-created view.
     */
    private fun clickListeners(jwt: String) {

        requireView().findViewById<ImageView>(R.id.profile).setOnClickListener {
            openFragment(SettingsFragment(mCtx))
        }

        requireView().findViewById<LinearLayout>(R.id.wallet_block)
                .setOnClickListener {
            openFragment(NewWalletFragment(mCtx))
        }

        requireView().findViewById<LinearLayout>(R.id.exchange_block)
                .setOnClickListener {
            exchangeDialog(jwt)
        }

        requireView().findViewById<LinearLayout>(R.id.invest_block)
                .setOnClickListener {
            openFragment(InvestFragment(mCtx))
        }

        requireView().findViewById<LinearLayout>(R.id.mining_block)
                .setOnClickListener {
            openFragment(MiningFragment(mCtx))
        }

        requireView().findViewById<LinearLayout>(R.id.qr_block)
                .setOnClickListener {
            openQr()
        }

        requireView().findViewById<LinearLayout>(R.id.web_block)
                .setOnClickListener {
            // The web tile hands a fixed address to LinkHandler together with the fragment's
            // context.
            LinkHandler.handleLink("https://app-home.example", mCtx)
        }
    }

    /**
     * Offers two actions in a list dialog. The chosen label is matched by comparing it with
     * freshly loaded strings, so if both resources had the same text, the exchange branch would
     * always win.
     */
    private fun exchangeDialog(jwt: String) {

        val options = arrayOf<CharSequence>(
                getString(R.string.dialog_exchange),
                getString(R.string.dialog_buy_sell)
        )

        val builder = AlertDialog.Builder(mCtx)
        builder.setTitle(getString(R.string.exchange))
                .setItems(options) { _, which ->
                    when (options[which]) {
                        getString(R.string.dialog_exchange) -> {

                            // getBalance calls back only with a balance, so this is set before the
                            // account balances are requested.
                            var btcWallet: BTC? = null

                            // The BTC balance request is made first, then the account balances
                            // request inside its callback. ExchangeFragment is opened only from
                            // the inner callback, with both results.
                            requests.getBalance(restClient, jwt, callback = {
                                if (it != null) {
                                    btcWallet = it.balanceData.btc
                                }

                                requests.getAccBalance(restClient, jwt, callback = {
                                    val balancesList = it?.balances

                                    openFragment(
                                            ExchangeFragment(
                                                    mCtx,
                                                    btcWallet!!,
                                                    balancesList!!
                                            )
                                    )
                                })
                            })
                        }
                        getString(R.string.dialog_buy_sell) -> {
                            goTelegram()
                        }
                    }
                }
        val dial =  builder.create()

        // wraps the dialog's list adapter to shrink the item text
        dial.setOnShowListener(
                DialogInterface.OnShowListener {
                    // Runs once the dialog is shown and its list exists. It replaces the list's
                    // adapter with a wrapper that passes every call through to the original
                    // adapter except getView.
                    val list = dial.listView
                    val originalAdapter = list.adapter
                    val adapter =
                            object : ListAdapter {
                                override fun getCount(): Int {
                                    return originalAdapter.count
                                }

                                override fun getItem(position: Int): Any {
                                    return originalAdapter.getItem(position)
                                }

                                override fun getItemId(position: Int): Long {
                                    return originalAdapter.getItemId(position)
                                }

                                override fun getItemViewType(position: Int): Int {
                                    return originalAdapter.getItemViewType(position)
                                }

                                override fun getView(
                                        position: Int,
                                        convertView: View?,
                                        parent: ViewGroup?
                                ): View {
                                    // The cast requires each item view from the original adapter
                                    // to be a TextView; the same view is returned after resizing,
                                    // so view recycling is unaffected.
                                    val view = originalAdapter.getView(position, convertView, parent)
                                    // size in sp
                                    (view as TextView).setTextSize(12f)

                                    return view
                                }

                                override fun getViewTypeCount(): Int {
                                    return originalAdapter.viewTypeCount
                                }

                                override fun hasStableIds(): Boolean {
                                    return originalAdapter.hasStableIds()
                                }

                                override fun isEmpty(): Boolean {
                                    return originalAdapter.isEmpty
                                }

                                override fun registerDataSetObserver(observer: DataSetObserver?) {
                                    originalAdapter.registerDataSetObserver(observer)
                                }

                                override fun unregisterDataSetObserver(observer: DataSetObserver?) {
                                    originalAdapter.unregisterDataSetObserver(observer)
                                }

                                override fun areAllItemsEnabled(): Boolean {
                                    return originalAdapter.areAllItemsEnabled()
                                }

                                override fun isEnabled(position: Int): Boolean {
                                    return originalAdapter.isEnabled(position)
                                }
                            }

                    list.adapter = adapter
                })

        dial.show()
    }
    /**
     * Opens a fixed chat address. When the messenger package is found, the intent is limited to
     * that package so the link opens in the app. Otherwise LinkHandler receives the same address.
     * Both branches yield Unit, which is what the return expression gives back.
     */
    fun goTelegram() {
        val packageManager: PackageManager = mCtx.packageManager
        val url = "http://t.me/example_trade_helper"

        return if (isTelegramInstalled("org.telegram.messenger", packageManager)) {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            i.setPackage("org.telegram.messenger")
            startActivity(i)
        } else {
            LinkHandler.handleLink(url, mCtx)
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when no package with that name is visible to
     * this app, so reaching the next line means it was found.
     */
    private fun isTelegramInstalled(
            packageName: String,
            packageManager: PackageManager
    ): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Puts the dashboard into its loading state. All seven blocks drop to elevation 0, the tile
     * and history areas are hidden, the overlay becomes visible and fades to alpha 0.5, and the
     * spinner is shown. stopAnimate reverses every step and sets each elevation back to 4.
     */
    private fun animateSome() {

        requireView().findViewById<ConstraintLayout>(R.id.history_layout).elevation = 0f
        requireView().findViewById<LinearLayout>(R.id.wallet_block).elevation = 0f
        requireView().findViewById<LinearLayout>(R.id.exchange_block).elevation = 0f
        requireView().findViewById<LinearLayout>(R.id.invest_block).elevation = 0f
        requireView().findViewById<LinearLayout>(R.id.mining_block).elevation = 0f
        requireView().findViewById<LinearLayout>(R.id.qr_block).elevation = 0f
        requireView().findViewById<LinearLayout>(R.id.web_block).elevation = 0f

        requireView().findViewById<LinearLayout>(R.id.block_layout).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.history_layout).visibility = View.GONE
        requireView().findViewById<View>(R.id.animate_home).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.animate_home).animate().alpha(0.5f).start()
        requireView().findViewById<ProgressBar>(R.id.pr_home).visibility = View.VISIBLE
    }

    /**
     * Public, and called from request callbacks; requireView() throws once the view is gone, which
     * is why the callbacks check view before calling it.
     */
    fun stopAnimate() {
        requireView().findViewById<LinearLayout>(R.id.block_layout).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.history_layout).visibility = View.VISIBLE
        // The fade back to alpha 0 is started before the overlay is set to GONE on the next line.
        requireView().findViewById<View>(R.id.animate_home).animate().alpha(0f).start()
        requireView().findViewById<View>(R.id.animate_home).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.pr_home).visibility = View.GONE

        requireView().findViewById<ConstraintLayout>(R.id.history_layout).elevation = 4f
        requireView().findViewById<LinearLayout>(R.id.wallet_block).elevation = 4f
        requireView().findViewById<LinearLayout>(R.id.exchange_block).elevation = 4f
        requireView().findViewById<LinearLayout>(R.id.invest_block).elevation = 4f
        requireView().findViewById<LinearLayout>(R.id.mining_block).elevation = 4f
        requireView().findViewById<LinearLayout>(R.id.qr_block).elevation = 4f
        requireView().findViewById<LinearLayout>(R.id.web_block).elevation = 4f
    }

    /**
     * Swaps the target into the activity's container and adds the change to the back stack, both
     * under the fragment's simple class name, so Back returns to the dashboard. While the fragment
     * has no activity, the safe calls make this do nothing.
     */
    fun openFragment(f: Fragment) {
        activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.container, f, f.javaClass.simpleName)
                ?.addToBackStack(f.javaClass.simpleName)
                ?.commit()
    }

    private fun setUpFirebase(jwt: String) {

        // Once the instance token is available, it is sent to the server together with the
        // platform name "ANDROID". A failed task is only logged here, and nothing is registered.
        val firebaseInstanceId = FirebaseInstanceId.getInstance()
        firebaseInstanceId.instanceId.addOnCompleteListener(OnCompleteListener<InstanceIdResult> { task ->
            if (!task.isSuccessful) {
                Log.i("getInstanceFailed", "${task.exception}")
                return@OnCompleteListener
            }
            // The token reaches the server only through the request below; the log line after it
            // records receipt without printing the value.
            val token = task.result?.token!!

            val notification = NotificationRequest("ANDROID", token)

            // A null reply logs nothing, and a non-null reply logs whether its ok flag was set; no
            // retry follows in either case.
            requests.notificationReg(restClient, jwt, notification, callback = { notificationRegistered ->

                if (notificationRegistered != null) {
                    if (notificationRegistered.ok) {
                        Log.i("registered:", "ok")
                    } else {
                        Log.i("registered:", "error")
                    }
                }
            })

            Log.d("token", "received")
        })
    }
}
