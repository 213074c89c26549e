/*
 * Lets the user type or scan a receiving address for one crypto asset, checks it with the server,
 * and on success opens the next send screen. The Crypto comes in through the fragment arguments
 * and is read lazily. onViewCreated creates the preferences, client and request helpers, fills the
 * labels, and wires the scan, validate and back buttons. A scan result comes back through
 * onActivityResult and is written into the address field. While validation runs, animateSome shows
 * a dimmed overlay, and stopAnimate hides it on each answered path.
 */
package com.ixvebex.swap.ui.Fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.google.zxing.integration.android.IntentIntegrator
import com.squareup.picasso.Picasso
import com.ixvebex.swap.AddressData
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.CurrValAddressRequest
import com.ixvebex.swap.Responses.Crypto
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.hideKeyboard
import com.ixvebex.swap.ui.Constants

class SendBtcFragment() : Fragment() {
    /**
     * Stores the crypto in the arguments bundle under "mCrypto", the key mCrypto reads back, so
     * the value is still there when the framework rebuilds the fragment with the no-argument
     * constructor.
     */
    constructor(ctx: Context, crypto: Crypto) : this() {
        arguments = bundleOf("mCrypto" to crypto)
    }

    /**
     * requireContext throws when the fragment is not attached, so the first read must happen while
     * attached.
     */
    private val mCtx: Context by lazy { requireContext() }
    /**
     * The cast requires a Crypto in the arguments; if the arguments are missing, requireArguments
     * throws.
     */
    val mCrypto: Crypto by lazy { requireArguments().getSerializable("mCrypto") as Crypto }

    val cryptoBalance by lazy { mCrypto.amount }
    /**
     * The value shown by setAmountQ.
     */
    val cryptoAmount by lazy { mCrypto.amount }

    /**
     * These three are assigned in onViewCreated; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests


    @SuppressLint("CheckResult")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fr_sendbtc, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()
        // The token is read once when the view is created, and the validate click uses that
        // captured value.
        val jwt = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        // Both helpers call requireView, so they can only run once the view exists.
        setView()
        setAmountQ()


        requireView().findViewById<ImageView>(R.id.qr_button).setOnClickListener {
            getAddressQR()
        }
        requireView().findViewById<Button>(R.id.validate_butt).setOnClickListener {
            if (jwt != null) {
                if ( requireView().findViewById<EditText>(R.id.address_text).text != null) {
                    validateAddress(jwt)
                }
            }
        }
        backButt()
    }

    private fun backButt(){
        requireView().findViewById<ImageView>(R.id.back_send1).setOnClickListener {
            hideKeyboard()
            // Removes this screen from the back stack, returning to the previous one.
            fragmentManager?.popBackStack()  }
    }
    @SuppressLint("SetTextI18n")
    private fun setView(){
        // For code "BTC" the hint is enter_ + "BTC" + _address.
        requireView().findViewById<EditText>(R.id.address_text).hint = getString(R.string.enter_) + mCrypto.currData.code + getString(R.string._address)
        requireView().findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.send) + " " + mCrypto.currData.title
        requireView().findViewById<TextView>(R.id.addressTitle).text  = mCrypto.currData.code + getString(R.string._address)

        // The icon URL is built from the currency code, for example ".../BTC.png".
        val url = "https://assets.example/icons/" + mCrypto.currData.code + ".png"
        Log.i("url:", url)
        Picasso.get()
            .load(url)
            .into(requireView().findViewById<ImageView>(R.id.btcimg_cl))
    }

    //get QR code via IntentIntegrator
    @SuppressLint("SetTextI18n")
    private fun getAddressQR(){
        // forSupportFragment sends the scan result to this fragment's onActivityResult.
        val integrator = IntentIntegrator.forSupportFragment(this)
        integrator.setOrientationLocked(false)
        integrator.setBeepEnabled(false)
        integrator.initiateScan()
    }

    @SuppressLint("CheckResult")
    private fun validateAddress(jwt:String) {
        // The overlay goes up before the request; the error path and both ok/not-ok paths take it
        // down with stopAnimate.
        animateSome()
        val address = AddressData(requireView().findViewById<EditText>(R.id.address_text).text.toString())

        val currCode = mCrypto.currData.code
        val addr = requireView().findViewById<EditText>(R.id.address_text).text.toString()
        // Sends the currency code together with the raw field text, untrimmed.
        val addressRequest = CurrValAddressRequest(currCode, addr)

            // The next screen is opened only when the server accepts the address. The response's
            // internal flag is passed along with the address. A failed request shows the error.
            requests.validateAddressNew(restClient,jwt, addressRequest, errorHandler = {
                if (view != null) {
                    errorDialog(getString(R.string.some_error_text))
                    stopAnimate()
                }
            }){ validation ->
                if (view == null) return@validateAddressNew
                if (validation != null) {
                    if(validation.ok) {
                        // The address is read from the field again when the response arrives. The
                        // server's internal flag goes to the next screen with it.
                        openFragment(SendTwoFragment(mCtx, requireView().findViewById<EditText>(R.id.address_text).text.toString(),null,mCrypto, validation.internal))
                        stopAnimate()
                    } else {
                        errorDialog(getString(R.string._incorrect_address_error))
                        stopAnimate()
                    }
                }
            }
    }

    private fun errorDialog(errorText: String){
        val errorDialog = AlertDialog.Builder(mCtx)
        errorDialog.setTitle(getString(R.string._error_title))
            .setMessage(errorText)
            .setNegativeButton("Ok") { dialog, _ -> dialog.cancel()}
        errorDialog.create().show()
    }


    //click on button start new fragment
    @SuppressLint("CommitTransaction")
    private fun openFragment(fragment: Fragment) {
        // Closes the keyboard before the screen is replaced.
        hideKeyboard()
        // Both the tag and the back-stack name are the class's simple name, so pressing back
        // returns to this screen.
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.replace(R.id.container, fragment, fragment.javaClass.simpleName)
            ?.addToBackStack(fragment.javaClass.simpleName)
            ?.commit()
    }

    //set amountQ text view
    @SuppressLint("SetTextI18n")
    private fun setAmountQ(){
        // An amount of 0.5 with code BTC gives "0.5 (BTC)".
        val amountQ = "$cryptoAmount (" + "${mCrypto.currData.code})"
        requireView().findViewById<TextView>(R.id.amountQ).text = amountQ
    }


    //get and work with results of QR Scan
    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Returns null when the result does not belong to a scan, and that case is passed to
        // super.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            if (result.contents == null) {
                Log.i("Cancelled: ", "no result")
            } else {
                Log.i("Result: ", result.contents)
                val scantext = result.contents
                // Only text containing both ':' and '?' is trimmed. For "bitcoin:abc123?amount=1",
                // replaceBefore gives ":abc123?amount=1", replaceAfter gives ":abc123?", and
                // removing ':' and '?' leaves "abc123".
                if(scantext.contains(":")&&(scantext.contains("?"))) {
                    val firstToSecond = scantext.replaceBefore(":", "").replaceAfter("?", "")
                        .replace(":", "").replace("?", "")
                    requireView().findViewById<EditText>(R.id.address_text).setText(firstToSecond,TextView.BufferType.EDITABLE)
                } else {
                // Text without both characters is used as scanned.
                requireView().findViewById<EditText>(R.id.address_text).setText(scantext,TextView.BufferType.EDITABLE)
            }}
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun animateSome() {
        requireView().findViewById<View>(R.id.animatev_send1).visibility = View.VISIBLE
        // Fades the overlay to half opacity over the form.
        requireView().findViewById<View>(R.id.animatev_send1).animate().alpha(0.5f).start()
        requireView().findViewById<ProgressBar>(R.id.progress_send1).visibility = View.VISIBLE
        // The form's elevation drops to 0 while busy; stopAnimate sets it back to 4.
        requireView().findViewById<ConstraintLayout>(R.id.mainBtcWindow).elevation = 0f
    }

    private fun stopAnimate(){
        requireView().findViewById<View>(R.id.animatev_send1).animate().alpha(0.0f).start()
        requireView().findViewById<View>(R.id.animatev_send1).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progress_send1).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.mainBtcWindow).elevation = 4f
    }

}
