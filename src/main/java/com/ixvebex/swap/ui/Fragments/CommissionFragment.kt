/*
 * Shows a screen where the user picks a network fee level (low, normal or high) for a pending
 * crypto send, then passes the choice on to the next send step. The send details arrive as
 * fragment arguments, which lazy properties read back on first use. When the view is created, the
 * stored access token is used to request fee rates for the currency's code, with a progress
 * overlay shown until the answer arrives. The answer fills the spinner, whose listener writes the
 * chosen rate into fee and feeName. The confirm button reads those two fields when it opens
 * SendThreeFragment.
 */
package com.ixvebex.swap.ui.Fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.ixvebex.swap.Adapters.FeeAdapter
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.WalletDetailsRqst
import com.ixvebex.swap.Responses.Crypto
import com.ixvebex.swap.Responses.NewFeeTypes
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.hideKeyboard
import com.ixvebex.swap.ui.Constants

class CommissionFragment() : Fragment() {
    lateinit var sharedPreferences: SharedPreferences
    val mCtx: Context by lazy { requireContext() }
    /**
     * Each lazy argument read throws if the fragment has no arguments; the !! reads below also
     * throw if their key is absent, so the keys here must match those written by the secondary
     * constructor exactly, including "mAdress".
     */
    val mCrypto: Crypto by lazy { requireArguments().getSerializable("mCrypto") as Crypto }
    val mAddress: String by lazy { requireArguments().getString("mAdress")!! }
    val mAmount: String by lazy { requireArguments().getString("mAmount")!! }
    lateinit var restClient: RestClient
    lateinit var requests: Requests
    /**
     * Stays 0.0, and feeName stays "", until the spinner reports a selection, so confirming before
     * the fee rates load passes these defaults on.
     */
    var fee : Double = 0.0
    /**
     * Optional label of a previously chosen level; spinnerInit matches it against the localized
     * labels to preselect an item.
     */
    val mFeeStr : String? by lazy { requireArguments().getString("mFeeStr") }
    val mInternal : Boolean by lazy { requireArguments().getBoolean("mInternal") }
    var feeName :String = ""

    constructor(
            ctx: Context,
            crypto: Crypto,
            address: String,
            amount: String,
            feeStr : String?,
            isInternal: Boolean) : this(){
        // Values go into the arguments bundle rather than fields, so a fragment the system
        // recreates through the no-argument constructor still finds them.
        arguments = bundleOf("mCrypto" to crypto, "mInternal" to isInternal, "mAdress" to address, "mAmount" to amount,
            "mFeeStr" to feeStr)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fr_fee, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.i("fee:", mFeeStr?: "null")
        // Must be set before the token read below.
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()
        Log.i("arg fee: ", mFeeStr?: "null" )


        // The spinner is filled only once the fee types arrive. Until the answer comes, the
        // progress overlay stays visible; a failed request only removes it.
        sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")?.let { t ->
            animateSome()
            // Both callbacks check getView() first because the answer can arrive after the view is
            // destroyed, and stopAnimate and spinnerInit call requireView, which would then throw.
            requests.getNewFeeTypes(restClient, t, WalletDetailsRqst(mCrypto.currData.code), errorHandler = { if (getView() != null) stopAnimate() }) { feeTypes ->
                if (getView() == null) return@getNewFeeTypes
                spinnerInit(view, feeTypes)
                stopAnimate()
            }
        }



        requireView().findViewById<Button>(R.id.confirm_fee).setOnClickListener {
            // Reads fee and feeName at click time, so it sends whatever level the spinner last
            // reported.
            openFragment(SendThreeFragment(mCtx, mCrypto, mAddress, mAmount, fee, feeName, mInternal))
        }
        backButt()
    }


    private fun backButt(){
        requireView().findViewById<ImageView>(R.id.back_butt_fee).setOnClickListener{
            hideKeyboard()
            // Returns to the previous screen on the back stack; nothing happens if the fragment is
            // detached and fragmentManager is null.
            fragmentManager?.popBackStack()
        }
    }

    private fun spinnerInit(view : View, feeTypes : NewFeeTypes){
        // Fixed level keys, index-aligned with the localized labels shown in the spinner
        val listItemsTxt = arrayOf("Low","Normal","High")
        // Index 0 (Low) is the default when mFeeStr is null or matches no label.
        var pos = 0
        val shownItems = arrayOf(mCtx.resources.getString(R.string.fee_low),
                mCtx.resources.getString(R.string.fee_norm),
                mCtx.resources.getString(R.string.fee_high))
        val adapter = FeeAdapter(mCtx,
                shownItems)
        view.findViewById<Spinner>(R.id.spinner_fee).adapter = adapter
        if(mFeeStr != null){
            for((index, element) in shownItems.withIndex()){
                // Compares against the translated label, not the level key; for example, an
                // mFeeStr equal to the High label gives pos = 2.
                if(mFeeStr == element){
                    Log.i("item id", index.toString())
                    pos = index
                }
            }
        }
        // The listener is attached after this call, but a Spinner still reports its current item
        // once laid out, which is how fee first gets a rate without a user tap.
        view.findViewById<Spinner>(R.id.spinner_fee).setSelection(pos)
        view.findViewById<Spinner>(R.id.spinner_fee).onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {
                feeName = shownItems[position]
                // position indexes both arrays, so listItemsTxt and shownItems must keep the same length
                // and order.
                when(listItemsTxt[position]){
                    "Low" -> {
                        feeName = shownItems[position]
                        fee = feeTypes.low
                        requireView().findViewById<TextView>(R.id.time_desc).text = mCtx.resources.getString(R.string._30min)
                        // The rate is a Double, so a low rate of 5 shows as "5.0" followed by the
                        // short per-byte unit string.
                        requireView().findViewById<TextView>(R.id.fee_amount_desc).text = feeTypes.low.toString() + mCtx.resources.getString(R.string.satosi_per_byte_short)}
                    "Normal" -> {
                        feeName = shownItems[position]
                        fee = feeTypes.mid
                        requireView().findViewById<TextView>(R.id.time_desc).text = mCtx.resources.getString(R.string.less_60min)
                        requireView().findViewById<TextView>(R.id.fee_amount_desc).text = feeTypes.mid.toString() + mCtx.resources.getString(R.string.satosi_per_byte_short)}
                    "High" -> {
                        feeName = shownItems[position]
                        fee = feeTypes.high
                        requireView().findViewById<TextView>(R.id.time_desc).text = mCtx.resources.getString(R.string.more_60min)
                        requireView().findViewById<TextView>(R.id.fee_amount_desc).text = feeTypes.high.toString() + mCtx.resources.getString(R.string.satosi_per_byte_short)}
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // The fallback uses the normal rate but leaves feeName at its previous value.
                fee = feeTypes.mid
                requireView().findViewById<TextView>(R.id.time_desc).text = mCtx.resources.getString(R.string.less_60min)
                requireView().findViewById<TextView>(R.id.fee_amount_desc).text = feeTypes.mid.toString() + mCtx.resources.getString(R.string.satosi_per_byte_short)
            }

        }
    }


    private fun openFragment(fragment: Fragment) {
        // Does nothing if the fragment has no activity. The transaction is tagged and added to the
        // back stack under the new fragment's class name, so back returns here.
        activity?.let{
            it.supportFragmentManager
                    .beginTransaction()
                    ?.replace(R.id.container, fragment, fragment::class.java.simpleName)
                    ?.addToBackStack(fragment::class.java.simpleName)
                    ?.commit()
        }
    }

    private fun animateSome(){
        // Like stopAnimate, this goes through requireView, so it must only run while the view
        // exists.
        requireView().findViewById<View>(R.id.animateViewFee).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.animateViewFee).animate().alpha(0.5f).start()
        requireView().findViewById<ProgressBar>(R.id.progressFee).visibility = View.VISIBLE
    }

    private fun stopAnimate(){
        requireView().findViewById<View>(R.id.animateViewFee).animate().alpha(0.0f).start()
        requireView().findViewById<View>(R.id.animateViewFee).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressFee).visibility = View.GONE
    }

}
