/*
 * Shows the user's wallet screen and starts the send flow from a scanned QR code. onViewCreated
 * sets up the preferences, RestClient and Requests fields, then passes the stored access token to
 * init. init caches coin rates, registers the push token, stores the 2FA flag and fills the crypto
 * and stable balance lists, which switch between short and full versions. A scan started from the
 * QR icon comes back through onActivityResult to handleQr, which reloads the wallet, has the
 * server check the value and opens a send screen. animateSome and stopAnimate show and hide a
 * progress overlay around each request, and openFragment stacks each new screen on the activity's
 * container.
 */
package com.ixvebex.swap.ui.Fragments

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.iid.FirebaseInstanceId
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.ixvebex.swap.Adapters.NewCryptoAdapter
import com.ixvebex.swap.Adapters.NewStableAdapter
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.NotificationRequest
import com.ixvebex.swap.RequestsData.QrRequest
import com.ixvebex.swap.Responses.Crypto
import com.ixvebex.swap.Responses.Stable
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.BaseBottomSheetFragment
import com.ixvebex.swap.ui.Constants
import com.ixvebex.swap.ui.Fragments.NewWallet.CurrActionsFragment
import com.ixvebex.swap.ui.SendCurrencyFragment

/**
 * Nested lambdas below reuse the implicit it, such as the sort inside the balance callback and the
 * checkQr reply inside the getWallet reply, so shadowing warnings are turned off.
 */
@Suppress("NAME_SHADOWING")
class NewWalletFragment() : Fragment() {
    constructor(mCtx: Context) : this()
    /**
     * Resolved on first use and cached after that, so the first read must happen while the
     * fragment is attached, or requireContext throws IllegalStateException.
     */
    val mCtx: Context by lazy { requireContext() }

    /**
     * These three fields are set in onViewCreated before init runs, and every later method depends
     * on them; reading one earlier throws UninitializedPropertyAccessException.
     */
    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fr_new_wallet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The file name comes from Constants and is read and written by other screens too, so the
        // token, rate and flag keys used here are shared with them.
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()

        // The ?.let skips init only if getString returns null; because a default is passed, a
        // missing token still reaches init as that default.
        sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")?.let { init(it) }
    }

    /**
     * Every step here calls requireView, directly or in a callback, which is why init runs from
     * onViewCreated and not from onCreateView. setBtcRate and setBalances each send their own
     * getWallet request.
     */
    private fun init(jwt: String) {
        setBtcRate(jwt)
        setUpFirebase(jwt)
        setBalances(jwt)
        backBtn()
        requireView().findViewById<ImageView>(R.id.qr_ic_new_wallet).setOnClickListener {
            openQr()
        }
        check2fa()
        openDrawer()
        requireView().findViewById<ImageView>(R.id.history_button_wallet).setOnClickListener {
            bottomSheetInit()
        }
    }

    /**
     * Saves the server's tfa field under FA_FLAG for other screens to read. A null reply writes
     * nothing, so the earlier stored value stays.
     */
    private fun check2fa() {
        sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")?.let {
            requests.getUserData(restClient, it){
                if(it != null){
                    if(it.tfa){
                        sharedPreferences.edit().putBoolean(Constants.FA_FLAG, true).apply()
                    } else {
                        sharedPreferences.edit().putBoolean(Constants.FA_FLAG, false).apply()
                    }
                }
            }
        }
    }

    /**
     * Uses add, not replace, so this wallet stays under HomeFragment on the activity's back stack.
     */
    private fun backBtn(){
        requireView().findViewById<ImageView>(R.id.new_wallet_back).setOnClickListener {
            openFragment(HomeFragment(mCtx))
        }
    }

    /**
     * Gets the device's Firebase instance token asynchronously and sends it to the server with the
     * platform label "ANDROID" so notifications can reach this device. A failed task is only
     * logged and nothing is registered.
     */
    private fun setUpFirebase(jwt: String){
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener {
            if (!it.isSuccessful){
                Log.i("getInstanceFailed", "${it.exception}")
                return@addOnCompleteListener
            }
            val token = it.result?.token ?: throw NullPointerException()
            val request = NotificationRequest("ANDROID", token)
            //Save token to server
            requests.notificationReg(restClient, jwt, request){
                if(it != null){
                    if(it.ok){
                        Log.i("registered:", "ok")
                    } else {
                        Log.i("registered:", "error")
                    }
                }
            }
            Log.d("token", token)
        }
    }

    /**
     * Caches the USD rate of BTC, BCH and LTC as strings under separate preference keys. Other
     * coin codes are skipped, and a null wallet reply leaves the earlier cached rates in place.
     */
    private fun setBtcRate(jwt: String){
        requests.getWallet(restClient, jwt){
            if(it != null){
                for(crypto in it.cryptoList){
                    when(crypto.currData.code){
                        "BTC" -> sharedPreferences.edit().putString(Constants.BTC_RATE, crypto.rateUSD).apply()
                        "BCH" -> sharedPreferences.edit().putString(Constants.BCH_RATE, crypto.rateUSD).apply()
                        "LTC" -> sharedPreferences.edit().putString(Constants.LTC_RATE, crypto.rateUSD).apply()
                    }
                }
            }
        }
    }

    private fun setBalances(jwt: String){
        // Both adapters are attached before the request so the lists start empty and are filled
        // when the reply comes.
        var cryptoAdapter = NewCryptoAdapter(mCtx)
        requireView().findViewById<RecyclerView>(R.id.crypto_rv_new).adapter = cryptoAdapter
        requireView().findViewById<RecyclerView>(R.id.crypto_rv_new).layoutManager = LinearLayoutManager(mCtx)

        var stableAdapter = NewStableAdapter()
        requireView().findViewById<RecyclerView>(R.id.stable_rv_new).adapter = stableAdapter
        requireView().findViewById<RecyclerView>(R.id.stable_rv_new).layoutManager = LinearLayoutManager(mCtx)

        // The overlay stays up until the success callback or the error handler calls stopAnimate.
        animateSome()

        // stopAnimate uses requireView, which throws once the view is destroyed, so both the error
        // handler and the success path check view first.
        requests.getWallet(restClient, jwt, errorHandler = { if (view != null) stopAnimate() }){
            if (view == null) return@getWallet
            if(it != null) {
                requireView().findViewById<TextView>(R.id.total_wallet).text = "$ " + it.summaryUsd

                //Difference
                with(requireView().findViewById<TextView>(R.id.difference_wallet)){
                    // The minus sign is removed because the sign shown comes from the "+"/"-"
                    // prefix and colour picked by specific. For example, percentage "-2.5",
                    // absolute "-10" and specific "outcome" give a red "- $10" followed by a white
                    // " (2.5 %)" and the today string.
                    var percentageStr = it.percentageData.percentage
                    if(percentageStr.contains("-")) percentageStr = percentageStr.replace("-", "")
                    var absoluteStr = it.percentageData.absolute
                    if(absoluteStr.contains("-")) absoluteStr = absoluteStr.replace("-", "")
                    val spanDate = SpannableString(" ($percentageStr %) ${getString(R.string.today)}")
                    spanDate.setSpan(ForegroundColorSpan(Color.WHITE), 0, spanDate.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    when(it.percentageData.specific){
                        "income" -> {
                            // In "$$absoluteStr" the first $ is a literal character and the second
                            // starts the template, so absolute "10" becomes "+ $10".
                            val spanGreen = SpannableString("+ $$absoluteStr")
                            spanGreen.setSpan(ForegroundColorSpan(Color.GREEN), 0, spanGreen.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            this.text = spanGreen
                            this.append(spanDate)
                        }
                        "outcome" -> {
                            val spanRed = SpannableString("- $$absoluteStr")
                            spanRed.setSpan(ForegroundColorSpan(Color.RED), 0, spanRed.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            this.text = spanRed
                            this.append(spanDate)
                        }
                        "none" -> {
                            // "none" shows the raw absolute value with no dollar sign and no sign
                            // stripping. Any other specific value leaves the text view's earlier
                            // content unchanged.
                            val spanWhite = SpannableString(it.percentageData.absolute)
                            spanWhite.setSpan(ForegroundColorSpan(Color.WHITE), 0, spanWhite.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            this.text = spanWhite
                            this.append(spanDate)
                        }
                    }
                }

                val cryptoList = it.cryptoList
                val stableList = it.stableList

                Log.i("cryptoListB", cryptoList.toString())
                Log.i("stableListB", stableList.toString())

                if(stableList.size > 1) stableList.sortByDescending { it.amountUSD.toDouble() }

                // The short lists are copies, so trimming them leaves cryptoList and stableList
                // whole for the "more" buttons.
                val cryptoShort = arrayListOf<Crypto>()
                val stableShort = arrayListOf<Stable>()

                cryptoShort.addAll(cryptoList)
                stableShort.addAll(stableList)

                // Keeps only the first crypto entry; for example, three coins become one. The loop
                // below keeps the first three stable entries, which after the sort are the three
                // largest by USD.
                while (cryptoShort.size > 1){
                    cryptoShort.remove(cryptoShort.last())
                }

                while (stableShort.size > 3){
                    stableShort.remove(stableShort.last())
                }

                Log.i("cryptoList", cryptoList.toString())
                Log.i("stableList", stableList.toString())
                Log.i("cryptoShort", cryptoShort.toString())
                Log.i("stableShort", stableShort.toString())

                // The screen starts in the short view, and only the "more" buttons switch to the
                // full lists.
                cryptoAdapter.setBalance(cryptoShort)
                stableAdapter.setBalance(stableShort)

                // The four more/less listeners are set again on every successful load and capture
                // this reply's lists. Each one swaps its pair of buttons so only one of each pair
                // is visible, and scrolls back to the top.
                requireView().findViewById<ImageView>(R.id.more_crypto_btn).setOnClickListener {
                    Log.i("moreCrypto", cryptoList.toString())
                    cryptoAdapter.setBalance(cryptoList)
                    requireView().findViewById<RecyclerView>(R.id.crypto_rv_new).smoothScrollToPosition(0)
                    requireView().findViewById<ImageView>(R.id.more_crypto_btn).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.less_crypto_btn).visibility = View.VISIBLE
                }

                requireView().findViewById<ImageView>(R.id.more_stable_btn).setOnClickListener {
                    stableAdapter.setBalance(stableList)
                    requireView().findViewById<RecyclerView>(R.id.stable_rv_new).smoothScrollToPosition(0)
                    requireView().findViewById<ImageView>(R.id.more_stable_btn).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.less_stable_btn).visibility = View.VISIBLE
                }
                
                requireView().findViewById<ImageView>(R.id.less_crypto_btn).setOnClickListener {
                    cryptoAdapter.setBalance(cryptoShort)
                    requireView().findViewById<RecyclerView>(R.id.crypto_rv_new).smoothScrollToPosition(0)
                    requireView().findViewById<ImageView>(R.id.less_crypto_btn).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.more_crypto_btn).visibility = View.VISIBLE
                }

                requireView().findViewById<ImageView>(R.id.less_stable_btn).setOnClickListener {
                    stableAdapter.setBalance(stableShort)
                    requireView().findViewById<RecyclerView>(R.id.stable_rv_new).smoothScrollToPosition(0)
                    requireView().findViewById<ImageView>(R.id.less_stable_btn).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.more_stable_btn).visibility = View.VISIBLE
                }

                // The boolean passed to CurrActionsFragment is true for crypto items and false for
                // stable items.
                cryptoAdapter.onItemClick = { currency ->
                    openFragment(CurrActionsFragment(mCtx, currency, true))
                }

                stableAdapter.onItemClick = { currency ->
                    openFragment(CurrActionsFragment(mCtx, currency, false))
                }

                // The overlay is removed only after the totals, lists and listeners are all bound.
                stopAnimate()
            }
        }
    }

    /**
     * Uses the child fragment manager, so the added fragment lives inside this fragment's
     * new_wallet_frame and on its own back stack, tagged with the class's simple name.
     */
    private fun openFragmentFromChild(fragment: Fragment){
        val transaction = childFragmentManager.beginTransaction()
        transaction.add(R.id.new_wallet_frame, fragment, fragment.javaClass.simpleName)
            .addToBackStack(fragment.javaClass.simpleName).commit()
    }

    /**
     * If the fragment is not attached, activity is null and nothing opens. Otherwise the screen is
     * added on top of R.id.container, with the class's simple name used as both its tag and its
     * back-stack name.
     */
    internal fun openFragment(fragment: Fragment){
        activity?.supportFragmentManager?.let {
            it.beginTransaction()?.add(R.id.container, fragment, fragment.javaClass.simpleName)
                ?.addToBackStack(fragment.javaClass.simpleName)?.commit()
        }
    }

    /**
     * parseActivityResult returns null for results that did not come from the scanner, and those
     * go to super. Non-null contents hold the scanned text; null contents mean the scan was
     * cancelled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            if (result.contents == null) {
                Log.i("Cancelled: ","no result")
            } else {
                Log.i("Result: ", result.contents)
                handleQr(result.contents)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    //Open qr scanner zxing
    private fun openQr(){
        // forSupportFragment sends the scan result to this fragment's onActivityResult instead of
        // the activity's.
        val integrator = IntentIntegrator.forSupportFragment(this)
        integrator.setBeepEnabled(false)
        //Блокировка поворотов
        integrator.setOrientationLocked(false)
        // Opens the scanner activity; its result comes back through onActivityResult.
        integrator.initiateScan()
    }


    //Let the server check the scanned value, then open the matching send screen
    private fun handleQr(value: String){
        // A fresh wallet is loaded before checkQr so that the send screen gets the user's current
        // Crypto entry or fiat balance for the scanned currency.
        val jwt = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        if(jwt != null) {
            animateSome()
            requests.getWallet(restClient, jwt, errorHandler = { if (view != null) stopAnimate() }) {
                if (it == null) throw NullPointerException()
                val cryptoList = it.cryptoList
                val stableList = it.stableList

                //select crypto
                var btc: Crypto? = null
                // Each slot holds the entry whose code matches; if the code appears twice the last
                // one wins, and a coin missing from the reply leaves its slot null.
                var bch: Crypto? = null
                var ltc: Crypto? = null

                for (cur in cryptoList) {
                    when (cur.currData.code) {
                        "BTC" -> btc = cur
                        "BCH" -> bch = cur
                        "LTC" -> ltc = cur
                    }
                }

                //Select fiat
                var usd: Stable? = null
                // The same lookup for fiat codes; these entries give the code and current amount
                // passed to the fiat send screens.
                var eur: Stable? = null
                var rub: Stable? = null
                var cny: Stable? = null

                for (cur in stableList) {
                    when (cur.currData.code) {
                        "USD" -> usd = cur
                        "EUR" -> eur = cur
                        "RUB" -> rub = cur
                        "CNY" -> cny = cur
                    }
                }

                // The server reads the scanned text and replies with currency, address and
                // optional amount; any error only removes the overlay.
                requests.checkQr(restClient, jwt, QrRequest(value), errorHandler = { if (view != null) stopAnimate() }) {
                    if (view == null) return@checkQr
                    //Amount is null - Send 2 step
                    if ((it != null) and (it?.currency != null)) {
                        // Without an amount the user must still enter one, so crypto goes to
                        // SendTwoFragment and fiat to SendCurrencyFragment with the current
                        // balance. With an amount, crypto goes to SendThreeFragment and fiat to
                        // SendCurrConfirmFragment.
                        if (it.amount == null) {
                            // A currency not listed here opens no screen, but the overlay is still
                            // removed below.
                            when (it.currency) {
                                "BTC" -> openFragment(
                                    SendTwoFragment(
                                        mCtx,
                                        it.address,
                                        it.amount,
                                        btc ?: throw NullPointerException(),
                                        false
                                    )
                                )
                                "LTC" -> openFragment(
                                    SendTwoFragment(
                                        mCtx,
                                        it.address,
                                        it.amount,
                                        ltc ?: throw NullPointerException(),
                                        false
                                    )
                                )
                                "BCH" -> openFragment(
                                    SendTwoFragment(
                                        mCtx,
                                        it.address,
                                        it.amount,
                                        bch ?: throw NullPointerException(),
                                        false
                                    )
                                )
                                "EUR" -> openFragment(
                                    SendCurrencyFragment(
                                        mCtx,
                                        eur?.currData?.code ?: throw NullPointerException(),
                                        eur.amount,
                                        it.address,
                                        null
                                    )
                                )
                                "RUB" -> openFragment(
                                    SendCurrencyFragment(
                                        mCtx,
                                        rub?.currData?.code ?: throw NullPointerException(),
                                        rub.amount,
                                        it.address,
                                        null
                                    )
                                )
                                "CNY" -> openFragment(
                                    SendCurrencyFragment(
                                        mCtx,
                                        cny?.currData?.code ?: throw NullPointerException(),
                                        cny.amount,
                                        it.address,
                                        null
                                    )
                                )
                                "USD" -> openFragment(
                                    SendCurrencyFragment(
                                        mCtx,
                                        usd?.currData?.code ?: throw NullPointerException(),
                                        usd.amount,
                                        it.address,
                                        null
                                    )
                                )
                            }
                            stopAnimate()
                        } else {
                            // For example, a reply with currency "LTC", an address and amount
                            // "0.1" opens SendThreeFragment with the LTC entry, that address and
                            // "0.1".
                            when (it.currency) {
                                "BTC" -> openFragment(
                                    SendThreeFragment(
                                        mCtx,
                                        btc ?: throw NullPointerException(),
                                        it.address,
                                        it.amount,
                                        null,
                                        null,
                                        false
                                    )
                                )
                                "LTC" -> openFragment(
                                    SendThreeFragment(
                                        mCtx,
                                        ltc ?: throw NullPointerException(),
                                        it.address,
                                        it.amount,
                                        null,
                                        null,
                                        false
                                    )
                                )
                                "BCH" -> openFragment(
                                    SendThreeFragment(
                                        mCtx,
                                        bch ?: throw NullPointerException(),
                                        it.address,
                                        it.amount,
                                        null,
                                        null,
                                        false
                                    )
                                )
                                "EUR" -> openFragment(
                                    SendCurrConfirmFragment(
                                        mCtx,
                                        eur?.currData?.code ?: throw NullPointerException(),
                                        it.amount,
                                        it.address
                                    )
                                )
                                "RUB" -> openFragment(
                                    SendCurrConfirmFragment(
                                        mCtx,
                                        rub?.currData?.code ?: throw NullPointerException(),
                                        it.amount,
                                        it.address
                                    )
                                )
                                "CNY" -> openFragment(
                                    SendCurrConfirmFragment(
                                        mCtx,
                                        cny?.currData?.code ?: throw NullPointerException(),
                                        it.amount,
                                        it.address
                                    )
                                )
                                "USD" -> openFragment(
                                    SendCurrConfirmFragment(
                                        mCtx,
                                        usd?.currData?.code ?: throw NullPointerException(),
                                        it.amount,
                                        it.address
                                    )
                                )
                            }
                            stopAnimate()
                        }
                    } else stopAnimate()
                }
            }
        }
    }

    /**
     * Hides the scrolling content, shows the overlay, fades the dim view to half opacity and shows
     * the spinner. stopAnimate undoes each step, and both need the view to exist.
     */
    private fun animateSome(){
        requireView().findViewById<NestedScrollView>(R.id.nested_scroll_new_wallet).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.animate_cl_wallet).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.animateVWallet_new).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.animateVWallet_new).animate().alpha(0.5f).start()
        requireView().findViewById<ProgressBar>(R.id.progressWallet_new).visibility = View.VISIBLE
    }

    internal fun stopAnimate(){
        // Setting alpha back to zero means the next animateSome fades the dim view in from fully
        // transparent again.
        requireView().findViewById<View>(R.id.animateVWallet_new).animate().alpha(0.0f).start()
        requireView().findViewById<View>(R.id.animateVWallet_new).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressWallet_new).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.animate_cl_wallet).visibility = View.GONE
        requireView().findViewById<NestedScrollView>(R.id.nested_scroll_new_wallet).visibility = View.VISIBLE
    }

    private fun openDrawer(){
        // The drawer belongs to the host activity; if that layout has no drawer, the click does
        // nothing because of the safe call. It opens from the end edge.
        val drawer = activity?.findViewById<DrawerLayout>(R.id.drawer_layout)
        requireView().findViewById<ImageView>(R.id.ic_burger_menu).setOnClickListener {
            drawer?.openDrawer(Gravity.END)
        }
    }

    private fun bottomSheetInit(){
        // The manager that holds this fragment is used; it is null when the fragment is detached,
        // and then no sheet is shown.
        val manager = fragmentManager
        val fragment = BaseBottomSheetFragment(mCtx)
        manager?.let { fragment.show(it, fragment.tag) }
    }
}
