/*
 * Collects a destination address and an amount for sending one currency, checks them against the
 * balance it was given, asks the server to validate the address, and then replaces itself with the
 * confirmation screen. Its inputs travel in the arguments bundle and are read lazily, so they are
 * only usable once the fragment is attached. onViewCreated builds the preferences, client and
 * request objects, wires the buttons and fills the labels. A QR scan returns through
 * onActivityResult and writes the address field, and every failed check ends in an alert dialog.
 */
package com.ixvebex.swap.ui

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
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.google.zxing.integration.android.IntentIntegrator
import com.squareup.picasso.Picasso
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.CurrValAddressRequest
import com.ixvebex.swap.Responses.CurrValAddressResponse
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.hideKeyboard
import com.ixvebex.swap.ui.Fragments.SendCurrConfirmFragment

class SendCurrencyFragment() : Fragment() {
    /**
     * Only packs the values into arguments so the platform can rebuild the fragment through the
     * no-argument constructor; the mCtx parameter is not kept.
     */
    constructor(mCtx: Context, mCurrency: String, mAmount: String, mAddress: String?, mAmountQr: String?) : this() {
        arguments = bundleOf("mCurrency" to mCurrency, "mAmount" to mAmount, "mAdress" to mAddress, "mAmountQr" to mAmountQr)
    }
    /**
     * These lazy reads touch the context and arguments on first use, so they must not run before
     * attachment; mCurrency and mAmount throw if their keys are absent.
     */
    private val mCtx: Context by lazy { requireContext() }
    private val mCurrency: String by lazy { requireArguments().getString("mCurrency")!! }
    private val mAmount: String by lazy { requireArguments().getString("mAmount")!! }
    private val mAddress: String? by lazy { requireArguments().getString("mAdress") }
    private val mAmountQr: String? by lazy { requireArguments().getString("mAmountQr") }

    /**
     * Assigned in onViewCreated; reading them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fr_sendcurrency, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences = mCtx.getSharedPreferences(
            Constants.APP_PREFERENCES,
            Context.MODE_PRIVATE
        )
        restClient = RestClient()
        requests = Requests()
        // The token is read once here and captured by the click listener, so a token stored after
        // the view is built is not seen until the view is recreated.
        sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")?.let { accessToken ->
            view.findViewById<Button>(R.id.validate_butt).setOnClickListener {
                goToConfirm(accessToken)
            }
        }
        view.findViewById<ImageView>(R.id.qr_button).setOnClickListener {
            getAddressQR()
        }
        // These helpers reach the layout through view, which is already set when onViewCreated
        // runs.
        setView()
        maxButt()
        backButt()
        setAddress()
    }

    /**
     * Puts the scanned amount into the amount field and opens the confirmation screen with the
     * field texts as they stand, without going through the checks in goToConfirm.
     */
    private fun fromQR() {
        mAmountQr?.let{
            view?.findViewById<EditText>(R.id.amount_text)?.setText(
                it,
                TextView.BufferType.EDITABLE
            )
            openFragment(
                SendCurrConfirmFragment(
                    mCtx,
                    mCurrency,
                    view?.findViewById<EditText>(R.id.amount_text)?.text.toString(),
                    view?.findViewById<EditText>(R.id.address_text)?.text.toString()
                )
            )
        }
    }
    /**
     * Prefills the address field only when an address was passed in; otherwise the hint set in
     * setView stays visible.
     */
    private fun setAddress() {
        mAddress?.let {
            view?.findViewById<EditText>(R.id.address_text)?.setText(
                it,
                TextView.BufferType.EDITABLE
            )
        }
    }

    /**
     * Checks run in a fixed order: empty fields, a numeric amount, amount against balance, and
     * only then the server call. For example, with a balance of "10", an entry of "12.5" gives the
     * big-amount error, while "10" passes because equality is allowed.
     */
    private fun goToConfirm(token: String) {

        if (view?.findViewById<EditText>(R.id.address_text)?.text.isNullOrEmpty() ||
            view?.findViewById<EditText>(R.id.amount_text)?.text.isNullOrEmpty()) {

            // Both-empty is tested first because each of the later branches would otherwise match
            // it and show a narrower message.
            if (view?.findViewById<EditText>(R.id.amount_text)?.text.isNullOrEmpty() && view?.findViewById<EditText>(
                    R.id.address_text
                )?.text.isNullOrEmpty()
            ) {
                errorDialog(getString(R.string.address_and_amount_empty_error))
            } else if (view?.findViewById<EditText>(R.id.amount_text)?.text.isNullOrEmpty()) {
                errorDialog(getString(R.string._amount_empty_dialog))
            } else if (view?.findViewById<EditText>(R.id.address_text)?.text.isNullOrEmpty()) {
                errorDialog(getString(R.string._address_empty_error_text))
            }
        } else if (view?.findViewById<EditText>(R.id.amount_text)!!.text.toString().toDoubleOrNull() == null) {
            // A text that is no number, such as "." or "1,5", is not an amount.
            errorDialog(getString(R.string._amount_empty_dialog))
        } else if (!(view?.findViewById<EditText>(R.id.amount_text)!!.text.toString().toDouble() <= mAmount.toDouble())) {
            errorDialog(getString(R.string.big_amount_error_text))

        } else {
            Log.i("amount: ", view?.findViewById<EditText>(R.id.amount_text)?.text.toString().toDouble().toString())
            Log.i("balance: ", mAmount.toDouble().toString())
            // The fields are read again inside the callback, so edits made while the request is
            // running reach the confirmation screen; a null response shows nothing at all.
            requests.validateAddressNew(
                restClient,
                token,
                CurrValAddressRequest(
                    mCurrency,
                    view?.findViewById<EditText>(R.id.address_text)?.text.toString()
                )
            ) { validate: CurrValAddressResponse? ->
                if (!isAdded) return@validateAddressNew
                validate?.let {
                    if (it.ok) openFragment(
                        SendCurrConfirmFragment(
                            mCtx,
                            mCurrency,
                            view?.findViewById<EditText>(R.id.amount_text)?.text.toString(),
                            view?.findViewById<EditText>(R.id.address_text)?.text.toString()
                        )
                    )
                    else errorDialog(getString(R.string._incorrect_address_error))

                }
            }
        }
    }

    private fun backButt()
    {
        // Going back pops the back stack entry that openFragment pushed on the screen that opened
        // this one.
        view?.findViewById<ImageView>(R.id.back_send_c)?.setOnClickListener {
            hideKeyboard()
            fragmentManager?.popBackStack()
        }
    }

    /**
     * Every label and the hint are built from the currency code, and the icon path uses that code
     * exactly as it was passed, so case matters.
     */
    private fun setView()
    {
        view?.findViewById<TextView>(R.id.toolbar_title)?.text = "${getString(R.string.send)} ${mCurrency}"
        view?.findViewById<TextView>(R.id.addressTitle)?.text = "${mCurrency}${getString(R.string._address)}:"
        view?.findViewById<TextView>(R.id.amount_desc)?.text =
            "${getString(R.string._amount)} (${mCurrency}):"
        view?.findViewById<EditText>(R.id.address_text)?.hint = "${getString(R.string.enter_)}${mCurrency}${getString(R.string._address)}"
        view?.findViewById<TextView>(R.id.amountQ)?.text = "$mAmount ($mCurrency)"

        val imageUrl = "https://coinhub.example/icons/$mCurrency.png"

        Log.i("url:", imageUrl)

        val image = view?.findViewById<ImageView>(R.id.btcimg_cl)
        Picasso.get().load(imageUrl).into(image)

    }

    private fun maxButt()
    {
        // Copies the full balance text, which passes the balance check because the check allows
        // equality.
        view?.findViewById<TextView>(R.id.max_butt)?.setOnClickListener {
            view?.findViewById<EditText>(R.id.amount_text)?.setText(mAmount, TextView.BufferType.EDITABLE)
        }
    }

    private fun getAddressQR() {
        // forSupportFragment sends the scanner result back to this fragment's onActivityResult
        // rather than to the activity's.
        IntentIntegrator.forSupportFragment(this).apply {
            setBeepEnabled(false)
            setOrientationLocked(false)
        }.initiateScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null for request codes that the scanner did not start, so
        // those results go on to super.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            if (result.contents == null) {
                Log.i("Cancelled: ", "no result")
            } else {
                // Example: "coin:abc123?amount=1" becomes ":abc123?" after both replacements, and
                // then "abc123" once the separators are removed; the amount in the query is
                // dropped. A text with ":" but no "?" is kept whole.
                if (result.contents.contains(":") && result.contents.contains("?")) {
                    // Payment URI: keep only the part between the scheme and the query
                    val address = result.contents.replaceBefore(":", "").replaceAfter("?", "")
                        .replace(":", "").replace("?","")
                    view?.findViewById<EditText>(R.id.address_text)?.setText(address, TextView.BufferType.EDITABLE)
                } else {
                    Log.i("Result: ", result.contents)
                    view?.findViewById<EditText>(R.id.address_text)?.setText(
                        result.contents,
                        TextView.BufferType.EDITABLE
                    )
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Uses the class simple name as both the tag and the back stack name, so Back returns to this
     * screen.
     */
    private fun openFragment(fragment: Fragment) {
        hideKeyboard()
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.replace(R.id.container, fragment, fragment.javaClass.simpleName)
            ?.addToBackStack(fragment.javaClass.simpleName)
            ?.commit()
    }
    private fun errorDialog(errorText: String) {
        // The dialog is built on the lazily read context, and its only button cancels it.
        val builder: AlertDialog.Builder = AlertDialog.Builder(mCtx)
        builder
            .setTitle(getString(R.string._error_title))
            .setMessage(errorText)
            .setNegativeButton("Ok") { dialog, id -> dialog.cancel() }
        val alert: AlertDialog = builder.create()
        alert.show()
    }
}
