/*
 * Runs the screen for creating a contact with a name, description, avatar and one coin address.
 * The address, given as an argument, typed or scanned from a QR code, is sent to an address-detect
 * request, and the user must pick one of the returned coins. That choice is kept in coinAddress.
 * Saving chains three requests: create the contact, reload the contact list to find its id, then
 * attach the address. The avatar cycles through a server-supplied list. All set-up runs from
 * onViewCreated, because the helpers reach views through requireView().
 */
package com.ixvebex.swap.ui.Fragments.Contacts

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.zxing.integration.android.IntentIntegrator
import com.mikhaellopez.circularimageview.CircularImageView
import com.ixvebex.swap.Adapters.CoinAddressAdapter
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.AddAddressRequest
import com.ixvebex.swap.RequestsData.AddressDetectRequest
import com.ixvebex.swap.RequestsData.CreateContactRequest
import com.ixvebex.swap.Responses.Avatars
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.Constants

/**
 * The no-argument constructor is needed so the system can recreate the fragment; the secondary one
 * puts the address into the arguments bundle, so it is kept across recreation.
 */
class NewContactFragment(): Fragment() {
    constructor(ctx: Context, address: String?) : this() {
        // A null address is stored as well, which later sends addressValidation into its typing
        // mode instead of a one-off detect.
        arguments = bundleOf("mAddress" to address)
    }
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Lazy, so the first read must happen while the fragment is attached; requireContext() throws
     * otherwise.
     */
    val mCtx: Context by lazy { requireContext() }
    /**
     * requireArguments() throws when no bundle was ever set, so a fragment built through the bare
     * constructor fails on first read.
     */
    val mAddress: String? by lazy { requireArguments().getString("mAddress") }
    /**
     * An empty value means no coin is chosen yet, and saveContact refuses to save in that state.
     * It is set by a tap in the coin list and cleared on every text change or no-match reply.
     */
    var coinAddress = ""
    /**
     * Sent as the avatar in CreateContactRequest, while avatarName only picks the image file; the
     * two start on the same first avatar.
     */
    var avatarId = 1
    var avatarName = "avatar1"
    /**
     * Upper bound for avatarClicker's cycling until getAvatars replaces it with the list size
     * minus one.
     */
    var maxAvatars = 10
    /**
     * Default prefix for avatar image URLs, used by the first setAvatar call before the list reply
     * replaces it.
     */
    var baseUrl = "https://avatars.example/avatars/"
    var avatarList = ArrayList<Avatars>()
    private lateinit var restClient: RestClient
    private lateinit var requests: Requests
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fr_contact_create, container, false)
    }

    /**
     * The token is read from private preferences; init runs only when it is non-null, and the
     * default passed for a missing key is non-null, so a missing key still reaches init.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE);
        restClient = RestClient()
        requests = Requests()
        val token = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        token?.let { init(it) }
    }

    /**
     * setAvatar draws the default avatar at once, while the tap handler for the avatar is only
     * attached after getAvatars gets a non-empty list, so taps before that do nothing.
     */
    private fun init(token: String) {
        qrButton()
        backButton()
        addressValidation(token)
        saveContact(token)
        setAvatar()
        getAvatars(token)
    }

    private fun avatarClicker() {
        requireView().findViewById<CircularImageView>(R.id.new_c_avatar).setOnClickListener {
            // Each tap moves to the next id, and past maxAvatars back to avatar1. The name only
            // changes when the list holds an entry with that id; otherwise the previous name is
            // loaded again.
            if (avatarId < maxAvatars) {
                avatarId++
                for (avatar in avatarList) {
                    if (avatar.id == avatarId) {
                        avatarName = avatar.name
                    }
                }
                setAvatar()
            } else {
                avatarId = 1
                avatarName = "avatar1"
                setAvatar()
            }
        }
    }

    /**
     * Each callback in this file first checks view, because a reply can arrive after the view is
     * destroyed, and requireView() would then throw.
     */
    private fun getAvatars(token: String) {
        requests.getAvatarsList(restClient, token) { response ->
            if (view == null) return@getAvatarsList
            Log.i("avatarList", "$response")
            // A null or empty reply keeps the default URL and count and leaves the avatar without
            // a tap handler.
            if (response != null) {
                if (response.avatarsList.isNotEmpty()) {
                    // With 8 avatars in the list, maxAvatars becomes 7, so taps move the id
                    // through 2 to 7 and the next tap resets it to 1.
                    maxAvatars = response.avatarsList.size - 1
                    baseUrl = response.avatarUrl
                    avatarList = response.avatarsList
                    avatarClicker()
                }
            }
        }
    }

    /**
     * The URL is the prefix plus the name plus ".png"; with the name "avatar3" it ends in
     * "avatar3.png".
     */
    private fun setAvatar() {
        Glide.with(mCtx)
            .load("$baseUrl$avatarName.png")
            .into(requireView().findViewById<CircularImageView>(R.id.new_c_avatar))
    }

    /**
     * Checks run in order (name, then address text, then a chosen coin), and only the first
     * failing check shows a dialog.
     */
    private fun saveContact(token: String) {
        requireView().findViewById<Button>(R.id.save_contact_btn).setOnClickListener {
            val name = requireView().findViewById<EditText>(R.id.new_c_name).text
            if (name.isNullOrEmpty()) {
                errorDialog(getString(R.string.empty_contact_name))
            } else {
                val address = requireView().findViewById<EditText>(R.id.new_c_address).text
                if (address.isNullOrEmpty()) {
                    errorDialog(getString(R.string._address_empty_error_text))
                } else {
                    if (coinAddress.equals("")) {
                        errorDialog(getString(R.string.choose_coin_address))
                    } else {
                        // The coin heading and list are hidden for the whole request chain;
                        // nothing in this method shows them again.
                        requireView().findViewById<TextView>(R.id.coins_text).visibility = View.GONE
                        requireView().findViewById<RecyclerView>(R.id.coins_rv).visibility = View.GONE
                        requireView().findViewById<ProgressBar>(R.id.progress_add_contact).visibility = View.VISIBLE
                        val contactName = requireView().findViewById<EditText>(R.id.new_c_name).text.toString()
                        val contactDesc = requireView().findViewById<EditText>(R.id.new_c_description).text.toString()
                        val data = CreateContactRequest(avatarId, contactName, contactDesc)
                        // A failed request, or a list without the new contact, hides the progress
                        // bar and shows the error dialog.
                        val failed = { _: String ->
                            if (view != null) {
                                requireView().findViewById<ProgressBar>(R.id.progress_add_contact).visibility = View.GONE
                                errorDialog(getString(R.string.some_error_text))
                            }
                        }
                        //Creating new contact
                        requests.createContact(restClient, token, data, errorHandler = failed) { response ->
                            if (view == null) return@createContact
                            if (response != null) {
                                if (response.ok) {
                                    // The new contact's id is taken as the id of the last list
                                    // entry, so this depends on the list putting the newest
                                    // contact last.
                                    requests.getContacts(restClient, token, errorHandler = failed) { response ->
                                        if (view == null) return@getContacts
                                        if (response != null) {
                                            if (response.contactList.isNotEmpty()) {
                                                // For a list of 5 contacts, lastIndex is 4 and that
                                                // entry's id becomes currContactId.
                                                val lastIndex = response.contactList.lastIndex
                                                val currContactId = response.contactList[lastIndex].id
                                                Log.i("list", "${response.contactList}")
                                                Log.i("lastIndex", "$lastIndex")
                                                Log.i("currContactId", "$currContactId")
                                                //Adding address to the contact
                                                val enteredContactAddress = requireView().findViewById<EditText>(R.id.new_c_address).text.toString()
                                                // Pairs the contact id with the chosen coin name and
                                                // the entered address text.
                                                val addContactData = AddAddressRequest(currContactId, coinAddress, enteredContactAddress)
                                                requests.addAddress(restClient, token, addContactData, errorHandler = failed) { response ->
                                                    if (view == null) return@addAddress
                                                    if (response != null) {
                                                        if (response.ok) {
                                                            requireView().findViewById<ProgressBar>(R.id.progress_add_contact).visibility = View.GONE
                                                            // On success the contacts screen is added on top
                                                            // through openFragment.
                                                            openFragment(ContactsFragment(mCtx))
                                                        } else {
                                                            requireView().findViewById<ProgressBar>(R.id.progress_add_contact).visibility = View.GONE
                                                            // A failed reply without a message hides the
                                                            // progress bar but shows no dialog.
                                                            if (response.message != null) {
                                                                errorDialog(response.message)
                                                            }
                                                        }
                                                    }
                                                }
                                            } else failed("")
                                        }
                                    }
                                } else {
                                    requireView().findViewById<ProgressBar>(R.id.progress_add_contact).visibility = View.GONE
                                    if (response.message != null) {
                                        errorDialog(response.message)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Two modes: a given address is detected once, and otherwise every edit of the address field
     * triggers a new detect request.
     */
    private fun addressValidation(token: String) {
        val mAddress = mAddress
        if (mAddress != null) {
            // This text is set before any watcher exists (the watcher is only added in the other
            // branch), so it sends no second request.
            requireView().findViewById<EditText>(R.id.new_c_address).setText(mAddress)
            val request = AddressDetectRequest(mAddress)
            requireView().findViewById<ProgressBar>(R.id.progress_add_contact).visibility = View.VISIBLE
            requests.addressDetect(restClient, token, request) { response ->
                if (view == null) return@addressDetect
                if (response != null) {
                    if (response.coins.isNotEmpty()) {
                        requireView().findViewById<TextView>(R.id.coins_text).text = getString(R.string.matching_addresses_click_to_continue)
                        Log.i("coins", "${response.coins}")
                        // Each reply builds a new adapter and layout manager, replacing whatever
                        // list a previous reply showed.
                        val adapter = CoinAddressAdapter(response.coins)
                        requireView().findViewById<RecyclerView>(R.id.coins_rv).adapter = adapter
                        requireView().findViewById<RecyclerView>(R.id.coins_rv).layoutManager = LinearLayoutManager(mCtx)
                        requireView().findViewById<ProgressBar>(R.id.progress_add_contact).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.coins_text).visibility = View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.coins_rv).visibility = View.VISIBLE
                        // A tap narrows the list to the tapped coin through the adapter's filter,
                        // hides the heading and stores that coin name as the chosen coin.
                        adapter.onItemClick = { coinName ->
                            adapter.filter.filter(coinName)
                            requireView().findViewById<TextView>(R.id.coins_text).visibility = View.GONE
                            coinAddress = coinName
                        }
                    } else {
                        requireView().findViewById<ProgressBar>(R.id.progress_add_contact).visibility = View.GONE
                        requireView().findViewById<RecyclerView>(R.id.coins_rv).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.coins_text).text = getString(R.string.no_match_found)
                        requireView().findViewById<TextView>(R.id.coins_text).visibility = View.VISIBLE
                        coinAddress = ""
                    }
                }
            }
        } else {
            // The watcher also fires on setText, so a scanned QR result sends a detect request
            // just as typing does.
            requireView().findViewById<EditText>(R.id.new_c_address).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Every edit, including each typed character, sends its own request; earlier
                // requests are not cancelled, and each reply redraws the list when it arrives.
                override fun afterTextChanged(s: Editable?) {
                    val address = s.toString()
                    // A coin chosen for the earlier text no longer holds for the new one.
                    coinAddress = ""
                    val request = AddressDetectRequest(address)
                    requireView().findViewById<ProgressBar>(R.id.progress_add_contact).visibility = View.VISIBLE
                    requests.addressDetect(restClient, token, request) { response ->
                        if (view == null) return@addressDetect
                        if (response != null) {
                            if (response.coins.isNotEmpty()) {
                                requireView().findViewById<TextView>(R.id.coins_text).text = getString(R.string.matching_addresses_click_to_continue)
                                Log.i("coins", "${response.coins}")
                                val adapter = CoinAddressAdapter(response.coins)
                                requireView().findViewById<RecyclerView>(R.id.coins_rv).adapter = adapter
                                requireView().findViewById<RecyclerView>(R.id.coins_rv).layoutManager = LinearLayoutManager(mCtx)
                                requireView().findViewById<ProgressBar>(R.id.progress_add_contact).visibility = View.GONE
                                requireView().findViewById<TextView>(R.id.coins_text).visibility = View.VISIBLE
                                requireView().findViewById<RecyclerView>(R.id.coins_rv).visibility = View.VISIBLE
                                adapter.onItemClick = { coinName ->
                                    adapter.filter.filter(coinName)
                                    requireView().findViewById<TextView>(R.id.coins_text).visibility = View.GONE
                                    coinAddress = coinName
                                }
                            } else {
                                requireView().findViewById<ProgressBar>(R.id.progress_add_contact).visibility = View.GONE
                                requireView().findViewById<RecyclerView>(R.id.coins_rv).visibility = View.GONE
                                requireView().findViewById<TextView>(R.id.coins_text).text = getString(R.string.no_match_found)
                                requireView().findViewById<TextView>(R.id.coins_text).visibility = View.VISIBLE
                                coinAddress = ""
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Only starts the scanner; the result comes back through onActivityResult.
     */
    private fun qrButton() {
        requireView().findViewById<ImageView>(R.id.qr_contact_address).setOnClickListener {
            getAddressQR()
        }
    }

    private fun backButton() {
        requireView().findViewById<ImageView>(R.id.back_butt_create_contact).setOnClickListener {
            openFragment(ContactsFragment(mCtx))
        }
    }

    private fun getAddressQR() {
        // forSupportFragment sends the scan result to this fragment's onActivityResult rather than
        // to the activity's.
        val intentIntegrator = IntentIntegrator.forSupportFragment(this)
        intentIntegrator.setOrientationLocked(false); // Enable horizontal and vertical capture
        intentIntegrator.setBeepEnabled(false);
        intentIntegrator.initiateScan();
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult gives null for results that did not come from the scanner, and those
        // are passed on to super.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            // Null contents means the scan was cancelled, and the field is left as it was.
            if (result.contents == null) {
                Log.i("Cancelled: ", "no result");
            } else {
                Log.i("Result: ", result.contents);
                val resultContent = result.contents
                // Payment-style contents with both ':' and '?' are cut down to the part between
                // them; other contents, including those with only one of the two marks, go in
                // unchanged.
                if (resultContent.contains(":") && resultContent.contains("?")) {
                    // For "coin:abc123?amount=1", replaceBefore leaves ":abc123?amount=1",
                    // replaceAfter leaves ":abc123?", and removing the marks gives "abc123".
                    val clearQR = resultContent.replaceBefore(":", "").replaceAfter("?", "").replace(":", "").replace("?", "")
                    requireView().findViewById<EditText>(R.id.new_c_address).setText(clearQR, TextView.BufferType.EDITABLE)
                } else {
                    requireView().findViewById<EditText>(R.id.new_c_address)
                        .setText(resultContent, TextView.BufferType.EDITABLE)
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Builds the dialog from mCtx, so it needs the fragment to still be attached; the single
     * button only closes it.
     */
    fun errorDialog(error: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(mCtx);
        builder.setTitle(getString(R.string._error_title))
            .setMessage(error)
            .setNegativeButton("Ok") { dialog, id ->
                dialog.cancel()
            }
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * add keeps this fragment's view underneath the new one, and back pops to it. The back-stack
     * entry is named after the fragment's class, and nothing happens when the fragment has no
     * activity.
     */
    fun openFragment(fragment: Fragment) {
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.add(R.id.container, fragment, fragment.javaClass.simpleName)
            ?.addToBackStack(fragment.javaClass.simpleName)
            ?.commit()
    }
}
