/*
 * Shows a contact's saved wallet addresses as rows in a list and handles each row's actions. Each
 * row can copy its address to the clipboard, ask the server to delete it, or open a send screen
 * prefilled with it. Edit mode is a flag on each item: turning it on or off rebinds every row, so
 * only the delete button shows in edit mode and only send and copy show otherwise. The delete and
 * send actions read the access token from shared preferences and call the server through Requests.
 * They report progress and open screens through the owning ContactDetailsFragment.
 */
package com.ixvebex.swap.Adapters

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.CurrValAddressRequest
import com.ixvebex.swap.RequestsData.DeleteAddressRqst
import com.ixvebex.swap.Responses.ContactWallets
import com.ixvebex.swap.Responses.CreateContactResponse
import com.ixvebex.swap.Responses.CurrValAddressResponse
import com.ixvebex.swap.Responses.NewWallet
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.Constants
import com.ixvebex.swap.ui.Fragments.Contacts.ContactDetailsFragment
import com.ixvebex.swap.ui.Fragments.SendTwoFragment
import com.ixvebex.swap.ui.SendCurrencyFragment

class ContactAddressesAdapter(val mCtx: Context, private var addresses: ArrayList<ContactWallets>, val mFr: ContactDetailsFragment) : RecyclerView.Adapter<ContactAddressesAdapter.ContactAddressesVH>() {

    /**
     * The backing list for every row; the init block points it at the same ArrayList object passed
     * in, so later removals and additions here also change the caller's list.
     */
    private var contactAddressesList = ArrayList<ContactWallets>()
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var restClient: RestClient
    private lateinit var requests: Requests

    /**
     * Optional listener for a tap on the row itself; it receives that row's wallet item.
     */
    var onItemClick: ((ContactWallets) -> Unit)? = null


    init {
        contactAddressesList = addresses

    }
    /**
     * Shared by every row, so only one copy can run at a time; copyToCB clears it 1500 ms after
     * the copy.
     */
    var isCopied = false

    inner class ContactAddressesVH(itemView: View): RecyclerView.ViewHolder(itemView){
        val coinImg = itemView.findViewById<ImageView>(R.id.coin_address_img)
        val addressText = itemView.findViewById<TextView>(R.id.coin_address_text)
        val copyBtn = itemView.findViewById<ImageView>(R.id.copy_button_address)
        val deleteBtn = itemView.findViewById<ImageView>(R.id.delete_address_button)
        val sendBtn = itemView.findViewById<ImageView>(R.id.send_button)

        init {
            itemView.setOnClickListener {
                // A holder whose row is being removed or is not yet laid out reports NO_POSITION,
                // and indexing the list with it would throw.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClick?.invoke(contactAddressesList[adapterPosition])
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactAddressesVH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.contact_address_item, parent, false)
        return ContactAddressesVH(view)
    }

    override fun getItemCount(): Int {
        return contactAddressesList.size
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onBindViewHolder(holder: ContactAddressesVH, position: Int) {
        // The delete and send listeners below keep this bound position and item, not a position
        // looked up at tap time.
        val address = contactAddressesList[position]
        holder.addressText.text = address.wallet
        // The icon URL is built from the currency code, so currency "LTC" loads
        // ".../icons/LTC.png".
        val coinImg = "https://cdn.example/icons/"+address.currency+".png"
        Log.i("url:", coinImg)
        Picasso.get().load(coinImg).into(holder.coinImg)

        holder.copyBtn.setOnClickListener {
            if (!isCopied) {
                isCopied = true
                copyToCB(holder.addressText)
            }
        }
        // Tapping the address text does the same as the copy button and obeys the same isCopied
        // guard.
        holder.addressText.setOnClickListener {
            if (!isCopied) {
                isCopied = true
                copyToCB(holder.addressText)
            }
        }
        holder.deleteBtn.setOnClickListener {
            deleteDialog(position, address.id)
        }
        holder.sendBtn.setOnClickListener {
            goToSend(position, address, holder.sendBtn)
        }
        // The visibility is set in both branches because holders are reused and would otherwise
        // keep the previous row's state.
        if (address.isEdit) {
            holder.sendBtn.visibility = View.GONE
            holder.copyBtn.visibility = View.GONE
            holder.deleteBtn.visibility = View.VISIBLE
        } else {
            holder.sendBtn.visibility = View.VISIBLE
            holder.copyBtn.visibility = View.VISIBLE
            holder.deleteBtn.visibility = View.GONE
        }

    }

    /**
     * Turns one saved address into an open send screen. It first loads the user's wallets, then
     * matches the address's currency against them.
     */
    private fun goToSend(position: Int, address: ContactWallets, view: View) {
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()
        // With no stored token the default is an empty string, and that empty string is still sent
        // with the request.
        val access = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        if (access != null) {

            // The progress indicator stays up until one of the hideProgress calls below runs.
            mFr.showProgress()

            // hideProgress runs when a send screen opens, when the wallet or validation request
            // fails, and when no stable currency matches.
            requests.getWallet(restClient, access, errorHandler = { if (mFr.view != null) mFr.hideProgress() }, callback = fun(wallet: NewWallet?) {

                if (wallet != null) {
                    val stableList = wallet.stableList
                    val cryptoList = wallet.cryptoList
                    // Crypto addresses are validated before the send screen opens; other currencies come from the stable list
                    when(address.currency) {
                        "BTC" -> {
                            // Only a crypto wallet whose code equals the address's currency is
                            // used; the server must then validate the address, and its internal
                            // flag is passed to SendTwoFragment.
                            for (crypto in cryptoList) {
                                val coinCode = crypto.currData.code

                                if (coinCode == "BTC") {
                                    val rqst = CurrValAddressRequest(address.currency, address.wallet)
                                    requests.validateAddressNew(restClient, access, rqst, errorHandler = { if (mFr.view != null) mFr.hideProgress() }, callback = fun(currValResponse: CurrValAddressResponse?) {
                                        if (currValResponse != null) {
                                            val sendBtcFragment = SendTwoFragment(mCtx, address.wallet, null, crypto, currValResponse.internal)
                                            mFr.hideProgress()
                                            openFragment(view, sendBtcFragment)
                                        }

                                    })
                                }
                            }
                            // This return leaves only the anonymous callback function, so BTC
                            // addresses never reach the stable-currency search below.
                            return
                        }
                        "BCH" -> {
                            for (crypto in cryptoList) {
                                val coinCode = crypto.currData.code
                                if (coinCode == "BCH") {
                                    val rqst = CurrValAddressRequest(address.currency, address.wallet)
                                    requests.validateAddressNew(restClient, access, rqst, errorHandler = { if (mFr.view != null) mFr.hideProgress() }, callback = fun(currValResponse: CurrValAddressResponse?) {
                                        if (currValResponse != null) {
                                            val sendBchFragment = SendTwoFragment(mCtx, address.wallet, null, crypto, currValResponse.internal)
                                            mFr.hideProgress()
                                            openFragment(view, sendBchFragment)
                                        }
                                    })
                                }
                            }
                            return
                        }
                        "LTC" -> {

                            for (crypto in cryptoList) {
                                val coinCode = crypto.currData.code

                                if (coinCode == "LTC") {
                                    val rqst = CurrValAddressRequest(address.currency, address.wallet)
                                    requests.validateAddressNew(restClient, access, rqst, errorHandler = { if (mFr.view != null) mFr.hideProgress() }, callback = fun(currValResponse: CurrValAddressResponse?) {
                                        if (currValResponse != null) {
                                            val sendLtcFragment = SendTwoFragment(mCtx, address.wallet, null, crypto, currValResponse.internal)
                                            mFr.hideProgress()
                                            openFragment(view, sendLtcFragment)
                                        }
                                    })
                                }
                            }
                            return
                        }
                    }

                    // For any other currency, the stable wallet with the same code opens
                    // SendCurrencyFragment with that wallet's balance. No address validation is
                    // done here.
                    for (stable in stableList) {
                        if (stable.currData.code == address.currency) {
                            val sendFragment = SendCurrencyFragment(mCtx, stable.currData.code, stable.amount, address.wallet, null)
                            mFr.hideProgress()
                            openFragment(view, sendFragment)
                        }
                    }
                    // Runs after the search whether or not a screen opened, and only while the
                    // fragment still has a view.
                    if (mFr.view != null) mFr.hideProgress()
                }
            })
        }
    }

    /**
     * Copies the row's address, shows the "copied" text in its place, and puts the address back
     * after 1500 ms.
     */
    private fun copyToCB(textView: TextView) {
        // The original text is kept before it is overwritten, so the delayed restore can put it
        // back.
        val copy = textView.text
        val clipboard = mCtx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("address", textView.text)
        clipboard.setPrimaryClip(clip)
        textView.setText(mCtx.getString(R.string.copied), TextView.BufferType.EDITABLE)
        // Restore the original text after a short delay
        Handler().postDelayed({
            textView.setText(copy, TextView.BufferType.EDITABLE)
            isCopied = false
        }, 1500)
    }
    /**
     * Removes the item at the given position from the shared list and redraws every row. A
     * position outside the list throws.
     */
    fun removeItem(position: Int){
        contactAddressesList.removeAt(position)
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun activateEdit() {
        for (address in contactAddressesList) {
            address.isEdit = true
            notifyDataSetChanged()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun deactivateEdit() {
        for (address in contactAddressesList) {
            address.isEdit = false
            notifyDataSetChanged()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setAddresses(addressesList: ArrayList<ContactWallets>) {
        contactAddressesList.addAll(addressesList)
        notifyDataSetChanged()
    }

    /**
     * Asks for confirmation before anything is sent. Only the positive button reads the token and
     * calls the server.
     */
    private fun deleteDialog(position: Int, id: Int) {
        val builder = AlertDialog.Builder(mCtx)
        builder.setTitle(mCtx.getString(R.string.delete_title))
                .setMessage(mCtx.getString(R.string.delete_message))
                .setPositiveButton(mCtx.getString(R.string.delete_confirm)) { _, _ ->
                    sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
                    restClient = RestClient()
                    requests = Requests()
                    val access = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
                    if (access != null) {
                        // The server deletes by address id; the position is used only to remove
                        // the row here.
                        val rqst = DeleteAddressRqst(id)
                        requests.deleteAddress(restClient, access, rqst, callback = fun(deleteResponse: CreateContactResponse?) {
                            if (deleteResponse != null) {
                                // On success the row is removed at the position it had when it was
                                // bound. On failure the server message is shown, if one was given.
                                // A null response changes nothing.
                                if (deleteResponse.ok) {
                                    removeItem(position)
                                    notifyDataSetChanged()
                                } else {
                                    if (deleteResponse.message!=null) {
                                        errorDialog(deleteResponse.message)
                                    }
                                }
                            }
                        })
                    }
                }
                .setNegativeButton(mCtx.getString(R.string._cancel_text)) {dialog, _ ->
                    dialog.cancel()
                }
        val deleteAlert = builder.create()
        deleteAlert.show()
    }

    /**
     * Shows a plain error alert with the given text and one "Ok" button that only closes it.
     */
    internal fun errorDialog(errorText: String) {
        val builder = android.app.AlertDialog.Builder(mCtx)
        builder.setTitle(mCtx.getString(R.string._error_title)).setMessage(errorText)
                .setNegativeButton("Ok") {dialog, _ ->
                    dialog.cancel()
                }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Adds the fragment on top of R.id.container instead of replacing what is there, and records
     * it on the back stack under its class's simple name, so Back removes it again. The view's
     * context must be an AppCompatActivity, or the cast throws.
     */
    internal fun openFragment(view: View, fr: Fragment) {
        (view.context as AppCompatActivity).supportFragmentManager
            .beginTransaction()
            .add(R.id.container, fr, fr.javaClass.simpleName)
            .addToBackStack(fr.javaClass.simpleName)
            .commit()
    }


}
