/*
 * Builds the wallet screen: once the view exists it reads a stored access token from shared
 * preferences, shows a loading overlay and starts three requests through the same Requests and
 * RestClient pair. One fills the BTC balance list, one fills the per-currency list, and one
 * records whether the user has two-factor authentication enabled. List item taps open detail
 * fragments through the activity's fragment manager on the back stack, and the back image pops
 * that stack.
 */
package com.ixvebex.swap.ui.Fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixvebex.swap.Adapters.BalanceAdapter
import com.ixvebex.swap.Adapters.CurrencyAdapter
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.Currencies
import com.ixvebex.swap.R
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.Constants
import java.text.NumberFormat
import java.util.Locale

class WalletFragment() : Fragment() {
    /**
     * The argument is not kept; mCtx always comes from requireContext on first read, which throws
     * if the fragment is not yet attached.
     */
    constructor(mCtx: Context) : this()
    val mCtx: Context by lazy { requireContext() }

    /**
     * These lateinit fields are only assigned in onViewCreated, so every helper below must run
     * after that.
     */
    lateinit var restClient: RestClient
    lateinit var requests: Requests
    lateinit var sharedPreferences: SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fr_wallet, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences =
            mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)

        // Preferences, client and requests are set before the helpers that read them, and the
        // overlay is shown before any request can complete and hide it.
        restClient = RestClient()
        requests = Requests()

        animateSome()

        setBtcBalance()
        setAccBalance()

        check2fa()

        backButt()


    }

    private fun backButt() {
        val back = requireView().findViewById<ImageView>(R.id.wallet_back)
        back.setOnClickListener {
            fragmentManager?.popBackStack()
        }
    }


    private fun check2fa() {
        // A missing key yields the empty default rather than null, so the request still goes out
        // in that case.
        val at = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        if (at != null) {
            requests.getUserData(restClient, at) {
                // A null response leaves the previously stored FA_FLAG unchanged.
                if (it != null) {
                    if (it.tfa) {
                        sharedPreferences.edit().putBoolean(Constants.FA_FLAG, true).apply()
                    } else sharedPreferences.edit().putBoolean(Constants.FA_FLAG, false).apply()
                }
            }
        }
    }


    private fun setBtcBalance() {
        val at = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        val adapter = BalanceAdapter()

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.balanceRv)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        if (at != null) {
            requests.getBalance(restClient, at) {

                // The formatted string is used only for this log line; the adapter receives the
                // raw response.
                Log.i("BTC Balance: ", convertBalanceBTC(it!!.balanceData.btc.confirmed))

                val list = arrayListOf(it)
                adapter.setBalance(list)

                // Stores the BTC rate as its toString form under BTC_RATE in the same preferences
                // file.
                sharedPreferences.edit().putString(Constants.BTC_RATE, it.balanceData.btc.rate!!.toString())
                    .apply()

                Log.i("myBalance", it.toString())

                adapter.apply {
                    // Opens the details for the loaded balance, not the clicked item
                    onItemClick = { _ ->
                        openFragment(BitcoinFragment(mCtx, it))
                    }
                }

            }

        }

    }

    /**
     * UK locale gives comma grouping and a dot decimal; a minimum of 8 fraction digits also lifts
     * the maximum to 8, so 1234.5 becomes "1,234.50000000" and 0.123456789 rounds to "0.12345679".
     */
    fun convertBalanceBTC(balance: Double?): String {
        val locale: Locale = Locale.UK
        val formatter = NumberFormat.getNumberInstance(locale)

        formatter.minimumFractionDigits = 8

        return formatter.format(balance)

    }

    private fun setAccBalance() {
        val at = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        val adapter = CurrencyAdapter()

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.currencyRv)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        if (at != null) {
            requests.getAccBalance(restClient, at, errorHandler = { if (view != null) stopAnimate() }) {
                // The response can arrive after the view is destroyed; returning here keeps
                // stopAnimate from calling requireView on a missing view.
                if (view == null) return@getAccBalance

                Log.i("Acc Balance: ", it.toString())
                if (it != null) {
                    val list = arrayListOf(it)
                    val currList = arrayListOf<Currencies>()
                    // Only the balances of the single response are shown, one row per currency.
                    currList.addAll(list[0].balances)
                    Log.i("currList", currList.toString())

                    adapter.setBalance(currList)

                    // Unlike the BTC list, this passes the tapped currency to the detail fragment.
                    adapter.onItemClick = { currency ->
                        openFragment(CurrencyFragment(mCtx, currency))
                    }
                }
                // Only this request hides the loading overlay, here or in its errorHandler; the BTC
                // load never clears it.
                stopAnimate()

            }
        }

    }


    /**
     * The fragment's simple class name is both its tag and its back-stack entry name; with no
     * activity nothing happens.
     */
    private fun openFragment(fragment: Fragment) {
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.container, fragment, fragment.javaClass.simpleName)
            ?.addToBackStack(fragment.javaClass.simpleName)
            ?.commit()
    }


    /**
     * The overlay fades to half opacity and the progress bar appears until stopAnimate runs.
     */
    private fun animateSome() {
        requireView().findViewById<View>(R.id.animateVWallet).apply {
            visibility = View.VISIBLE
            animate().alpha(0.5f).start()
        }

        requireView().findViewById<ProgressBar>(R.id.progressWallet).visibility = View.VISIBLE
    }

    /**
     * Calls requireView, so callers must check that the view still exists, as both request
     * callbacks in setAccBalance do.
     */
    fun stopAnimate() {
        requireView().findViewById<View>(R.id.animateVWallet).animate().alpha(0f).start()
        requireView().findViewById<View>(R.id.animateVWallet).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressWallet).visibility = View.GONE
    }

}
