/*
 * Confirms a device purchase, a device sale, a currency transfer or turning off two-factor login
 * with a one-time code the user types. When the view is created, the fragment reads a saved access
 * token and uses the calling screen's name to attach one of five handlers to the verify button.
 * Each tap reads the code field, builds the matching request object and calls a Requests method
 * with a success callback and an error callback. Most callbacks first check that the view still
 * exists, then show a dialog or move on through openFragment. The constructor arguments live in
 * the fragment's Bundle and are read lazily, so they must be set before any handler runs.
 */
package com.ixvebex.swap.ui.Fragments.Auth

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.hideKeyboard
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.BuyDeviceOtpRequest
import com.ixvebex.swap.RequestsData.ContactByCoinRqst
import com.ixvebex.swap.RequestsData.DeviceToBuy
import com.ixvebex.swap.RequestsData.NewCurrSendRequest
import com.ixvebex.swap.RequestsData.NewCurrSendRequestOtp
import com.ixvebex.swap.RequestsData.OtpRequest
import com.ixvebex.swap.RequestsData.SellOtpRequest
import com.ixvebex.swap.RequestsData.SellRequest
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.Constants
import com.ixvebex.swap.ui.Fragments.InvestFragment
import com.ixvebex.swap.ui.Fragments.NewWalletFragment
import com.ixvebex.swap.ui.Fragments.SettingsFragment
import com.ixvebex.swap.ui.Fragments.TransactionSuccessFragment

/**
 * Screen that takes a one-time code and confirms an action chosen by fragmentName. Only the
 * constructor argument that action needs is read: mDevices for buying, mSellRequest for selling,
 * mTransactionCrypto for sending. The arguments are kept in the fragment's arguments, so the screen
 * is rebuilt with them after a rotation.
 */
class ConfirmationFaFragment() : Fragment() {
    /**
     * Lets a caller pass everything the screen needs in one call. The empty primary constructor is
     * the one the system uses to rebuild the fragment, so the values go into the arguments Bundle
     * rather than into fields; mCtx is not stored at all. Null entries are stored as null, so a
     * screen that passes only one request object reads null for the others.
     */
    constructor(
        mCtx: Context,
        fragmentName: String,
        mDevices: ArrayList<DeviceToBuy>?,
        mSellRequest: SellRequest?,
        mTransactionCrypto: NewCurrSendRequest?
    ) : this() {
        arguments = bundleOf("fragmentName" to fragmentName, "mDevices" to mDevices,
            "mSellRequest" to mSellRequest, "mTransactionCrypto" to mTransactionCrypto)
    }
    /**
     * requireContext throws if the fragment is not attached. The first read happens in
     * onViewCreated, when it is attached, and that context is then cached for the dialogs.
     */
    val mCtx: Context by lazy { requireContext() }
    /**
     * requireArguments throws when no Bundle was set, and the !! throws when the key is absent. So
     * a fragment built without the secondary constructor fails here, on the first read in
     * onViewCreated.
     */
    val fragmentName: String by lazy { requireArguments().getString("fragmentName")!! }
    /**
     * The cast checks only that the value is a list, not the type of its elements.
     */
    @Suppress("UNCHECKED_CAST")
    val mDevices: ArrayList<DeviceToBuy>? by lazy { requireArguments().getSerializable("mDevices") as ArrayList<DeviceToBuy>? }
    val mSellRequest: SellRequest? by lazy { requireArguments().getSerializable("mSellRequest") as SellRequest? }
    val mTransactionCrypto: NewCurrSendRequest? by lazy { requireArguments().getSerializable("mTransactionCrypto") as NewCurrSendRequest? }
    /**
     * Set in onViewCreated; reading it before then throws UninitializedPropertyAccessException,
     * and the request callbacks use it only after that point.
     */
    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fr_fa_confirm, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.i("2fa","opened")
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()
        backBtn()
        // A missing key gives the "" default, so a handler is still attached. A fragmentName that
        // matches no branch leaves the verify button with no listener, so taps on it do nothing.
        sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")?.let {
            // The calling screen decides which confirmed action the code unlocks
            when(fragmentName){
                "SellDFinalFragment" -> sellDevice(it)
                "BuyDeviceFragment" -> buyDevice(it)
                "SettingsFragment" -> deactivateFa(it)
                "SendThreeFragment" -> sendBtc(it)
                "SendCurrConfirmFragment" -> sendCurr(it)
            }
        }
    }

    private fun backBtn(){
        requireView().findViewById<ImageView>(R.id.back_butt_fa4).setOnClickListener {
            // Returns to the previous back-stack entry. When the fragment is detached,
            // fragmentManager is null and the tap does nothing.
            fragmentManager?.popBackStack()
        }
    }
    private fun sendCurr(jwt: String){
        Log.i("2fa","sendCurr")
        // Each tap reads the current code text and sends a new request. The button stays disabled
        // while a request is in flight, so a second tap cannot send the transfer twice.
        requireView().findViewById<Button>(R.id.verif_butt).setOnClickListener {
            hideKeyboard()
            Log.i("2fa","clicked verify")
            // With no transfer object the tap does nothing and the button stays enabled.
            mTransactionCrypto?.let { mTransactionCrypto ->
                it.isEnabled = false
                val request = NewCurrSendRequestOtp(
                    mTransactionCrypto.currency,
                    mTransactionCrypto.address,
                    mTransactionCrypto.feeLevel,
                    mTransactionCrypto.amount,
                    requireView().findViewById<EditText>(R.id.codeEnter).text.toString()
                )
                // The error callback shows "Forbidden" as a wrong code and any other failure as a
                // general error, and enables the button again.
                requests.sendCurrNewOtp(restClient, jwt, request, {
                    Log.i("2fa","request sent")
                        // The reply can arrive after the user has left the screen. requireView
                        // would then throw, so the callback stops here.
                        if (view == null) return@sendCurrNewOtp
                        // A null reply changes nothing on screen, so the button stays disabled.
                        if(it != null){
                            Log.i("2fa","it!=null")
                            if(it.ok){
                                Log.i("sendCurr","ok")
                                // The button is not enabled again on success, because the next
                                // step replaces this screen.
                                goToSuccessFragment(jwt,mTransactionCrypto.address)
                            }else if(!it.ok){
                                Log.i("sendCurr","not ok")
                                requireView().findViewById<Button>(R.id.verif_butt).isEnabled = true
                                customError(it.message ?: getString(R.string.some_error_text))
                            }
                        }
                    }, {
                        if (view == null) return@sendCurrNewOtp
                        requireView().findViewById<Button>(R.id.verif_butt).isEnabled = true
                        if (it == "Forbidden") {
                            customError(getString(R.string.wrong_otp))
                        } else customError(getString(R.string.some_error_text))})
                }
            }
    }
    /**
     * Builds the same NewCurrSendRequestOtp from the same fields as sendCurr and handles replies
     * the same way. Only the calling screen's name and the log lines differ.
     */
    private fun sendBtc(jwt: String){
        requireView().findViewById<Button>(R.id.verif_butt).setOnClickListener {
            hideKeyboard()
            mTransactionCrypto?.let { mTransactionCrypto ->
                it.isEnabled = false
                val request = NewCurrSendRequestOtp(
                    mTransactionCrypto.currency,
                    mTransactionCrypto.address,
                    mTransactionCrypto.feeLevel,
                    mTransactionCrypto.amount,
                    requireView().findViewById<EditText>(R.id.codeEnter).text.toString()
                )
                requests.sendCurrNewOtp(restClient, jwt, request, {
                    if (view == null) return@sendCurrNewOtp
                    if(it != null){
                        Log.i("sendBtc",it.ok.toString())
                        if(it.ok){
                            goToSuccessFragment(jwt,mTransactionCrypto.address)
                        }else{
                            requireView().findViewById<Button>(R.id.verif_butt).isEnabled = true
                            customError(it.message ?: getString(R.string.some_error_text))
                        }
                    }
                }, {
                    if (view == null) return@sendCurrNewOtp
                    requireView().findViewById<Button>(R.id.verif_butt).isEnabled = true
                    // The error callback gets a plain string. Only the exact text "Forbidden" is
                    // shown as a wrong code.
                    if(it == "Forbidden"){
                        customError(getString(R.string.wrong_otp))
                    } else {
                        customError(getString(R.string.some_error_text))
                    }
                })
            }
        }
    }
    /**
     * Looks up saved contacts for the sent currency so the success screen can show a name for the
     * destination address. A null or empty list, or a failed look-up, opens the screen with no name.
     */
    fun goToSuccessFragment(jwt: String, address: String){
        // Both send handlers call this inside their non-null check of mTransactionCrypto, so the
        // !! holds on those paths.
        val rqst = ContactByCoinRqst(mTransactionCrypto!!.currency)
        // A failed look-up still opens the success screen, without a contact name.
        requests.getContactsByCoin(restClient,jwt,rqst, errorHandler = {
            openFragment(TransactionSuccessFragment(mCtx, address, null))
        }, callback = {
            if (it != null) {
                val contacts = it.contactList
                if(!contacts.isNullOrEmpty()){
                    Log.i("goToSuccess","1")

                    for(contact in contacts){

                        // The address must equal the contact's wallet exactly. The first matching
                        // contact opens the one success screen.
                        if(address == contact.wallet){
                            Log.i("goToSuccess","2")
                            openFragment(TransactionSuccessFragment(mCtx, address, contact.name))
                            break
                        }

                    }
                    // Runs after the loop so that a match and a miss each open exactly one screen.
                    // Example: contacts A with wallet x and B with wallet y. For address y, the
                    // loop opens the screen with B's name and none() is false. For address z, the
                    // loop opens nothing and none() opens the screen with no name.
                    if (contacts.none { c -> address == c.wallet }) openFragment(TransactionSuccessFragment(mCtx, address, null))
                }else{
                    Log.i("goToSuccess","3")
                    openFragment(TransactionSuccessFragment(mCtx, address, null))
                }
            }
        })
    }
    /**
     * Sends the sale's id and confirmation value together with the typed code. A missing sell
     * request makes the tap do nothing.
     */
    private fun sellDevice(jwt: String){
        requireView().findViewById<Button>(R.id.verif_butt).setOnClickListener {
            hideKeyboard()
            mSellRequest?.let { mSellRequest ->
                val request = SellOtpRequest(mSellRequest.id, mSellRequest.confirmation, requireView().findViewById<EditText>(R.id.codeEnter).text.toString())
                requests.sellOtpDevice(restClient,jwt,request, errorHandler = {
                    if (view != null) customError(getString(R.string.some_error_text))
                }, callback = {
                    if (view == null) return@sellOtpDevice
                    if(it != null){
                        // ok leads to the sale dialog, not ok to the generic code error, and a
                        // null reply shows nothing.
                        if(it.ok){
                            successDialogSellDevice()
                        }else{
                            errorDialog()
                        }
                    }
                })
            }
        }
    }

    /**
     * Sends the whole device list with the typed code; a null list makes the tap do nothing.
     */
    private fun buyDevice(jwt: String){
        requireView().findViewById<Button>(R.id.verif_butt).setOnClickListener {
            hideKeyboard()
            mDevices?.let { mDevices ->
                val request = BuyDeviceOtpRequest(mDevices, requireView().findViewById<EditText>(R.id.codeEnter).text.toString())
                requests.buyDevicesOtp(restClient,jwt,request, errorHandler = {
                    if (view != null) customError(getString(R.string.some_error_text))
                }, callback = {
                    if (view == null) return@buyDevicesOtp
                    if(it != null && it.status == 0){
                        successDialogBuyDevice()
                    }else{
                        errorDialog()
                    }
                })
            }
        }
    }

    /**
     * Sends only the typed code; no stored request object is needed for this action.
     */
    private fun deactivateFa(jwt: String){
        requireView().findViewById<Button>(R.id.verif_butt).setOnClickListener {
            hideKeyboard()
            val request = OtpRequest(requireView().findViewById<EditText>(R.id.codeEnter).text.toString())
            requests.deactivateFA(restClient,jwt,request, errorHandler = {
                if (view != null) customError(getString(R.string.some_error_text))
            }, callback = {
                if(it != null) {
                    if (it.ok) {
                        Log.i("deactivated: ", it.message)
                        // The preference is written before the view check, so the local flag is
                        // cleared even if the user has already left the screen.
                        sharedPreferences.edit().putBoolean(Constants.FA_FLAG, false).apply()
                        if (view != null) successDialogDeactivate()
                    } else {
                        if (view != null) errorDialog()
                    }
                }
            })
        }
    }

    /**
     * After a transfer, the Ok button opens the wallet screen.
     */
    private fun successSendBtc(){
        val builder = AlertDialog.Builder(mCtx)
        builder.setTitle(getString(R.string._success_title))
            .setMessage(getString(R.string._trans_successful_dialog))
            .setNegativeButton("Ok") { _, _ ->
                openFragment(NewWalletFragment(mCtx))
            }
            .setOnCancelListener {
                NewWalletFragment(mCtx)
            }
        val dialog = builder.create()

        dialog.show()
    }
    /**
     * The negative button is the dialog's only button, and Ok opens the invest screen.
     */
    fun successDialogSellDevice(){
        val builder = AlertDialog.Builder(mCtx)
        builder.setTitle(getString(R.string._success_title))
            .setMessage(getString(R.string.device_sold_dialog))
            .setNegativeButton("Ok") { _, _ ->
                openFragment(InvestFragment(mCtx))
            }
        val dialog = builder.create()

        dialog.show()
    }
    /**
     * Same flow as the sale dialog, with the purchase message, and Ok opens the invest screen.
     */
    fun successDialogBuyDevice(){
        val builder = AlertDialog.Builder(mCtx)
        builder.setTitle(getString(R.string._success_title))
            .setMessage(getString(R.string._device_bought_title))
            .setNegativeButton("Ok") { _, _ ->
                openFragment(InvestFragment(mCtx))
            }
        val dialog = builder.create()

        dialog.show()
    }
    /**
     * Ok returns to the settings screen, which can then read the cleared flag.
     */
    fun successDialogDeactivate(){
        val builder = AlertDialog.Builder(mCtx)
        builder.setTitle(getString(R.string._success_title))
            .setMessage(getString(R.string._fa_deactivated_dialog))
            .setNegativeButton("Ok") { _, _ ->
                openFragment(SettingsFragment(mCtx))
            }
        val dialog = builder.create()

        dialog.show()
    }
    /**
     * Shows a fixed code-error text, whatever the server said; Ok only closes the dialog and the
     * user stays on the screen to try again.
     */
    fun errorDialog(){
        val builder = AlertDialog.Builder(mCtx)
        builder.setTitle(getString(R.string._error_title))
            .setMessage(getString(R.string.code_error))
            .setNegativeButton("Ok") { dialog, _ ->
                dialog.cancel()
            }
        val dialog = builder.create()

        dialog.show()
    }
    /**
     * Shows either the server's message or a string resource chosen by the caller; Ok only closes
     * the dialog.
     */
    fun customError(message: String){
        Log.i("2fA",message)
        val builder = AlertDialog.Builder(mCtx)
        builder.setTitle(getString(R.string._error_title))
            .setMessage(message)
            .setNegativeButton("Ok") { dialog, _ ->
                dialog.cancel()
            }
        val dialog = builder.create()

        dialog.show()
    }
    private fun openFragment(fragment: Fragment){
        // The tag and the back-stack name are both the simple class name. Because the transaction
        // is added to the back stack, Back from the new screen restores this confirmation screen.
        // When the activity is gone, the safe calls make this do nothing.
        activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.container,fragment,fragment::class.java.simpleName)?.addToBackStack(fragment::class.java.simpleName)?.commit()
    }
}
