/*
 * Shows one contact's screen, with its name, description, avatar, saved wallet addresses and a
 * short feed of past transfers, and lets the user edit these, add an address or delete the
 * contact. onViewCreated reads an access token from shared preferences, and init wires every click
 * and text listener and starts the avatar and feed requests. Edit mode is a single flag read by
 * the avatar tap handler, the back button, the address text watcher and the save button. A
 * successful save fetches the contact again and replaces this screen with a new instance marked as
 * changed. After that, the back button opens the contacts list instead of popping the back stack.
 */
package com.ixvebex.swap.ui.Fragments.Contacts

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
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
import com.ixvebex.swap.Adapters.ContactAddressesAdapter
import com.ixvebex.swap.Adapters.CoinAddressAdapter
import com.ixvebex.swap.Adapters.HistoryAdapter
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.HistoryItem
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.AddAddressRequest
import com.ixvebex.swap.RequestsData.AddressDetectRequest
import com.ixvebex.swap.RequestsData.ContactDetailsRqst
import com.ixvebex.swap.RequestsData.EditContactRqst
import com.ixvebex.swap.Responses.Avatars
import com.ixvebex.swap.Responses.ContactDetails
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.hideKeyboard
import com.ixvebex.swap.ui.Constants

/**
 * The constructor arguments are this screen's contact and whether it was opened after a save. They
 * are kept in the fragment's arguments, so the screen is rebuilt with them after a rotation.
 */
class ContactDetailsFragment(): Fragment() {
    /**
     * Stores the contact and the flag in the arguments bundle under the keys that the lazy getters
     * below read back, so a recreated fragment gets the same values; ctx is not kept.
     * ContactDetails must be Serializable, since bundleOf rejects unsupported value types and the
     * getter reads it with getSerializable.
     */
    constructor(ctx: Context,
                contact: ContactDetails,
                isChanged: Boolean) : this() {
        arguments = bundleOf("mContact" to contact, "mIsChanged" to isChanged)
    }
    /**
     * Resolved on first use, which must come after the fragment is attached; requireContext throws
     * before that.
     */
    val mCtx: Context by lazy { requireContext() }
    /**
     * Read and cast once, on first access, from the "mContact" key that the secondary constructor
     * writes; a fragment built with the no-argument constructor and no arguments throws here.
     */
    val mContact: ContactDetails by lazy { requireArguments().getSerializable("mContact") as ContactDetails }
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var restClient: RestClient
    private lateinit var requests: Requests
    /**
     * Coin that the user picked from the detection list for the typed address; an empty string
     * means none is picked. The save listener refuses to send an address while it is empty, and
     * each edit of the address field clears it again.
     */
    var coinAddress = ""
    /**
     * True when this screen was opened after a save; the back button then opens the contacts list
     * instead of popping the stack.
     */
    val mIsChanged: Boolean by lazy { requireArguments().getBoolean("mIsChanged") }
    /**
     * avatarId and avatarName track the avatar currently shown while editing. They start from the
     * contact's avatar and change with each tap on the avatar in edit mode.
     */
    var avatarId = 0
    var avatarName = ""
    /**
     * Upper bound for avatar cycling. onCreate sets it to the contact's id plus one; when the
     * avatar list arrives, it becomes the list size minus one. Example: a contact with avatarId 3
     * gives 4 at first, and a list of 10 avatars then gives 9.
     */
    var maxAvatars = 0
    var avatarList = arrayListOf<Avatars>()
    /**
     * Prefix for avatar image URLs; the avatar name and ".png" are appended to it. getAvatars
     * replaces it with the URL the server sends.
     */
    var baseUrl ="https://cdn.example/avatars/"
    /**
     * Stays null when the contact has no wallets, so edit toggles reach it only through null-safe
     * calls.
     */
    var addressesAdapter: ContactAddressesAdapter? = null
    var isEditMode = false
    /**
     * isFeed records whether the feed request returned any items; hideEdit and the text watcher
     * restore the feed only when it is set.
     */
    var isFeed = false
    /**
     * Set when the feed response reports more pages than the current one; showFeed shows the
     * load-more button only while it is true.
     */
    var isMoreFive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any view exists. This is the first read of mContact, so the arguments must
        // already hold the contact.
        avatarId = mContact.avatarId
        avatarName = mContact.avatarName
        maxAvatars = avatarId+1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fr_contact_detail_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES,
            Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()

        // The token is passed to every request below; init runs only when getString returns a
        // non-null value.
        val jwt =  sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        if (jwt != null) {
            init(jwt)
        }
    }

    /**
     * Static content and click listeners are set up first, then the requests start. addAddress
     * reads isEditMode at this moment to choose which save listener to install.
     */
    private fun init(jwt: String) {
        backButton()
        qrButton()
        detailsViewInit()
        getAvatars(jwt)
        addressesInit()
        addressValidation(jwt)
        addAddress(jwt)
        editInit(jwt)
        deleteContact(jwt)
        getFeed(jwt)
        Log.i("editMode start", isEditMode.toString())
    }

    /**
     * Shows the first feed items for this contact in a HistoryAdapter. The progress bar is hidden
     * in both outcomes of the request.
     */
    private fun getFeed(jwt: String){
        var historyAdapter = HistoryAdapter(mCtx)
        var historyLayoutManager = LinearLayoutManager(context)
        var historyRef  = requireView().findViewById<RecyclerView>(R.id.contact_feed_rv)
        historyRef.adapter = historyAdapter
        requireView().findViewById<RecyclerView>(R.id.contact_feed_rv).layoutManager = historyLayoutManager

        showProgress()
        requests.getContactFeed(restClient, jwt,mContact.id,1,5 ) {
            // The response can arrive after the view is destroyed; requireView would then throw,
            // so the callback stops here.
            if (view == null) return@getContactFeed
            var localList = arrayListOf<HistoryItem>()
            Log.i("contactFeed", it.toString())
                if (!it.data.isNullOrEmpty()) {
                        isFeed = true
                        showFeed()
                        localList.addAll(it.data)
                        historyAdapter.setHistory(localList)
                        hideProgress()
                            // Example: pages 3 and page 1 show the load-more button, which opens
                            // the bottom sheet; pages 1 and page 1 hide it.
                            if (it.pages > it.page){
                                requireView().findViewById<Button>(R.id.load_more_btn).visibility = View.VISIBLE
                                isMoreFive = true
                                requireView().findViewById<Button>(R.id.load_more_btn).setOnClickListener{
                                    bottomSheetInit()
                                }
                            }else{
                                isMoreFive = false
                                requireView().findViewById<Button>(R.id.load_more_btn).visibility = View.GONE
                            }
                } else {
                    // No items: the feed title and list stay hidden, and later calls to hideEdit
                    // keep them hidden.
                    isFeed = false
                    hideFeed()
                    hideProgress()
                }

        }
    }

    /**
     * Fetches the avatar list. Only a non-empty list updates maxAvatars, baseUrl and avatarList
     * and installs the avatar tap handler, so the avatar cannot be changed before the list
     * arrives.
     */
    private fun getAvatars(jwt: String){
        requests.getAvatarsList(restClient,jwt ) {
            if (view == null) return@getAvatarsList
            Log.i("avatarList", it.toString())
            if (it != null && it.avatarsList.isNotEmpty()){
                maxAvatars = it.avatarsList.size - 1
                baseUrl = it.avatarUrl
                avatarList = it.avatarsList
                avatarClicker()
            }
        }
    }

    /**
     * Loads baseUrl + avatarName + ".png" into the round avatar view with Glide, for example
     * prefix + "avatar1" + ".png".
     */
    private fun setAvatar(){
        Glide.with(mCtx)
            .load(baseUrl + avatarName + ".png")
            .into(requireView().findViewById(R.id.contact_avatar))
    }

    /**
     * In edit mode, each tap moves to the next avatar id and looks up its name in avatarList;
     * outside edit mode, taps do nothing. Trace with maxAvatars 9: avatarId 8 becomes 9 and takes
     * the name of the avatar with id 9; the next tap fails 9 < 9 and wraps to id 1 with name
     * "avatar1". If no avatar has the new id, avatarName keeps its old value and the same image
     * loads again.
     */
    private fun avatarClicker(){
        requireView().findViewById<CircularImageView>(R.id.contact_avatar).setOnClickListener{
            if (isEditMode){
                if ( avatarId < maxAvatars) {
                    avatarId++
                    for (avatar in avatarList){
                        if (avatar.id == avatarId){
                            avatarName = avatar.name
                        }
                    }
                    setAvatar()
                }else{
                    avatarId = 1
                    avatarName = "avatar1"
                    setAvatar()
                }
            }
        }
    }

    /**
     * Tapping the delete icon only opens the confirmation dialog; the request is sent from its
     * positive button.
     */
    private fun deleteContact(jwt: String){
        requireView().findViewById<ImageView>(R.id.ic_delete_contact).setOnClickListener{
            deleteDialog(jwt)
        }

    }

    /**
     * Turns on edit mode. It hides the feed, switches the wallet adapter to edit, swaps the name
     * and description labels for the prefilled edit fields, shows the delete icon and relabels the
     * save button. The save button's listener is left as addAddress set it and checks isEditMode
     * and the fields itself.
     */
    private fun editInit(jwt: String){
        requireView().findViewById<ImageView>(R.id.ic_edit).setOnClickListener{
            isEditMode = true
            hideFeed()
            if (addressesAdapter != null)addressesAdapter?.activateEdit()
            Log.i("editMode", isEditMode.toString())
            requireView().findViewById<ImageView>(R.id.ic_edit).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.ic_delete_contact).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.contact_detail_name).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.contact_detail_description).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.new_contact_detail_name).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.new_contact_detail_description).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.new_contact_detail_name).requestFocus()
            val imm: InputMethodManager = mCtx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // SHOW_FORCED keeps the keyboard up for the focused name field until it is hidden
            // explicitly, for example by hideKeyboard in openFragment or the back button.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
            requireView().findViewById<Button>(R.id.save_address_button).text = mCtx.getString(R.string._save)
            requireView().findViewById<Button>(R.id.save_address_button).visibility = View.VISIBLE
        }
    }

    /**
     * The branch is picked once, when init calls this method. The listener it installs stays in
     * place as edit mode is switched on and off later.
     */
    private fun addAddress(jwt: String){
        if (isEditMode){
            requireView().findViewById<Button>(R.id.save_address_button).setOnClickListener{
                // An empty address field is checked before the coin, so an empty field reports the
                // empty-address error even when no coin is picked.
                if (requireView().findViewById<EditText>(R.id.contact_detail_address_new).text.isNullOrEmpty()){
                    errorDialog(getString(R.string._address_empty_error_text))
                } else if (coinAddress == ""){
                    errorDialog(getString(R.string.choose_coin_address))
                } else {
                    // The coin list and its hint are hidden before the request, so the detection
                    // results do not stay on screen behind the progress bar.
                    requireView().findViewById<TextView>(R.id.contact_details_coins_text).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.contact_details_coins_rv).visibility = View.GONE
                    showProgress()
                    val request = AddAddressRequest(
                        mContact.id,
                        coinAddress,
                        requireView().findViewById<EditText>(R.id.contact_detail_address_new).text.toString()
                    )
                    requests.addAddress(restClient, jwt, request) {
                        if (view == null) return@addAddress
                        if (it != null) {
                            if (it.ok) {
                                hideProgress()
                                // After a successful add, the contact is fetched again and this
                                // screen is replaced by a fresh one built with isChanged set to
                                // true.
                                requests.getContactDetails(
                                    restClient, jwt, ContactDetailsRqst(mContact.id)
                                ) {
                                    if (it != null) {
                                        Log.i("contactDetailsInside", it.toString())
                                        openFragment(ContactDetailsFragment(mCtx, it, true))
                                    }
                                }
                            } else {
                                hideProgress()
                                if (it.message != null) errorDialog(it.message)
                            }
                        }
                    }
                }
            }
        }else{
            // Chooses among six outcomes, in this order. If nothing changed, edit mode closes. An
            // empty name or a typed address with no coin picked shows an error. If name and
            // description are unchanged and an address with a coin is given, only the address is
            // added. If there is no address, only the contact is edited. Otherwise the address is
            // added and then the contact is edited.
            requireView().findViewById<Button>(R.id.save_address_button).setOnClickListener{
                // Nothing changed: leave edit mode without a request
                if ((requireView().findViewById<EditText>(R.id.new_contact_detail_name).text.toString() == requireView().findViewById<TextView>(R.id.contact_detail_name).text.toString() &&
                            requireView().findViewById<EditText>(R.id.new_contact_detail_description).text.toString() == requireView().findViewById<TextView>(R.id.contact_detail_description).text.toString()) &&
                    (requireView().findViewById<EditText>(R.id.contact_detail_address_new).text.isNullOrEmpty() && avatarId == mContact.avatarId)
                ){
                    hideEdit()
                } else if (requireView().findViewById<EditText>(R.id.new_contact_detail_name).text.isNullOrEmpty()) {
                    errorDialog(getString(R.string.empty_contact_name))
                } else if ( requireView().findViewById<EditText>(R.id.contact_detail_address_new).text.isNotEmpty() && coinAddress == ""){
                    errorDialog(getString(R.string.choose_coin_address))
                } else {
                    // Only the address is new, which is the usual case outside edit mode, where
                    // just the address field was typed into. This branch sends only
                    // AddAddressRequest with the chosen coin.
                    if (requireView().findViewById<EditText>(R.id.new_contact_detail_name).text.toString() == requireView().findViewById<TextView>(R.id.contact_detail_name).text.toString() &&
                        requireView().findViewById<EditText>(R.id.new_contact_detail_description).text.toString() == requireView().findViewById<TextView>(R.id.contact_detail_description).text.toString() &&
                        (requireView().findViewById<EditText>(R.id.contact_detail_address_new).text.isNotEmpty() && coinAddress != "")

                    ) {
                        requireView().findViewById<TextView>(R.id.contact_details_coins_text).visibility = View.GONE
                        requireView().findViewById<RecyclerView>(R.id.contact_details_coins_rv).visibility = View.GONE
                        showProgress()
                        val request = AddAddressRequest(
                            mContact.id,
                            coinAddress,
                            requireView().findViewById<EditText>(R.id.contact_detail_address_new).text.toString()
                        )
                        requests.addAddress(restClient, jwt, request) {
                            if (view == null) return@addAddress
                            if (it != null) {
                                if (it.ok) {
                                    hideProgress()
                                    requests.getContactDetails(
                                        restClient, jwt, ContactDetailsRqst(mContact.id)
                                    ) {
                                        if (it != null) {
                                            Log.i("contactDetailsInside", it.toString())
                                            openFragment(ContactDetailsFragment(mCtx, it, true))
                                        }
                                    }
                                } else {
                                    hideProgress()
                                    if (it.message != null) errorDialog(it.message)
                                }
                            }
                        }
                    }
                    else if (requireView().findViewById<EditText>(R.id.contact_detail_address_new).text.isNullOrEmpty()){
                        showProgress()
                        requests.editContact(
                            restClient, jwt, EditContactRqst(
                                mContact.id,
                                avatarId,
                                requireView().findViewById<EditText>(R.id.new_contact_detail_name).text.toString(),
                                requireView().findViewById<EditText>(R.id.new_contact_detail_description).text.toString()
                            )
                        ) {
                            if (view == null) return@editContact
                            if (it != null) {
                                if (it.ok )  {
                                    hideProgress()
                                    requests.getContactDetails(
                                        restClient, jwt, ContactDetailsRqst(mContact.id)
                                    ) {
                                        if (it != null) {
                                            Log.i("contactDetailsInside", it.toString())
                                            openFragment(ContactDetailsFragment(mCtx, it, true))
                                        }
                                    }
                                } else {
                                    if (it.message != null)errorDialog(it.message) }
                            }
                        }
                    }
                    else {
                        // Add the address first, then save the edited contact data
                        requireView().findViewById<TextView>(R.id.contact_details_coins_text).visibility = View.GONE
                        // Hides the coin list and its hint before the two chained requests start.
                        requireView().findViewById<RecyclerView>(R.id.contact_details_coins_rv).visibility = View.GONE
                        showProgress()
                        val request = AddAddressRequest(
                            mContact.id,
                            coinAddress,
                            requireView().findViewById<EditText>(R.id.contact_detail_address_new).text.toString()
                        )
                        requests.addAddress(restClient, jwt, request) {
                            if (view == null) return@addAddress
                            if (it != null) {
                                if (it.ok) {
                                    // The contact edit is sent only after the address add returns
                                    // ok, so a failed add leaves the name, description and avatar
                                    // unsaved.
                                    requests.editContact(
                                        restClient, jwt, EditContactRqst(
                                            mContact.id,
                                            avatarId,
                                            requireView().findViewById<EditText>(R.id.new_contact_detail_name).text.toString(),
                                            requireView().findViewById<EditText>(R.id.new_contact_detail_description).text.toString()
                                        )
                                    ) {
                                        if (view == null) return@editContact
                                        if (it != null) {
                                            if (it.ok) {
                                                hideProgress()
                                                // Both saves succeeded: the contact is fetched again
                                                // and the screen is rebuilt from the server's copy.
                                                requests.getContactDetails(
                                                    restClient, jwt, ContactDetailsRqst(mContact.id)
                                                ) {
                                                    if (it != null) {
                                                        Log.i("contactDetailsInside", it.toString())
                                                        openFragment(ContactDetailsFragment(mCtx, it, true))
                                                    }
                                                }
                                            } else {
                                                if (it.message != null) errorDialog(it.message)
                                            }
                                        }
                                    }
                                } else {
                                    hideProgress()
                                    if (it.message != null) errorDialog(it.message)
                                }
                            }
                        }
                    }

                }
            }
        }
    }


    /**
     * Returns to view mode. It turns off adapter editing, brings the feed back only if it had
     * items, swaps the edit fields back to labels and hides the save button and delete icon. The
     * avatar image reloads from the contact's saved avatarName, whatever was cycled to while
     * editing.
     */
    fun hideEdit(){
        addressesAdapter?.deactivateEdit()
        if (isFeed) {showFeed()}else {hideFeed()}
        requireView().findViewById<ImageView>(R.id.ic_edit).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.contact_detail_name).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.contact_detail_description).visibility = View.VISIBLE
        requireView().findViewById<EditText>(R.id.new_contact_detail_name).visibility = View.GONE
        requireView().findViewById<EditText>(R.id.new_contact_detail_description).visibility = View.GONE
        requireView().findViewById<Button>(R.id.save_address_button).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ic_delete_contact).visibility = View.GONE
        isEditMode = false
        Log.i("editMode hide", isEditMode.toString())
        Glide.with(mCtx)
            .load(baseUrl + mContact.avatarName + ".png")
            .into(requireView().findViewById(R.id.contact_avatar))
    }

    /**
     * Back first leaves edit mode if it is on, staying on this screen. Otherwise, a screen opened
     * after a save pushes a new contacts list, and an unchanged one pops the back stack.
     */
    private fun backButton(){
        requireView().findViewById<ImageView>(R.id.back_butt_contact_detail).setOnClickListener{
            hideKeyboard()
            if (isEditMode){
                hideEdit()
            } else{
                if (mIsChanged){
                    openFragment(ContactsFragment(mCtx))
                }else
                {
                    fragmentManager?.popBackStack()
                }
            }
        }
    }

    /**
     * Name fields, toolbar title and avatar are set only for a non-empty name. The description is
     * set separately, and only when it is non-empty.
     */
    private fun detailsViewInit(){
        if (mContact.name.isNotEmpty()){
            Character.toUpperCase(mContact.name[0])
            setAvatar()
            requireView().findViewById<TextView>(R.id.contact_detail_name).text = mContact.name
            requireView().findViewById<EditText>(R.id.new_contact_detail_name).setText(mContact.name)
            requireView().findViewById<TextView>(R.id.toolbar_title).text = mContact.name
        }
        if (mContact.description.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.contact_detail_description).text = mContact.description
            requireView().findViewById<EditText>(R.id.new_contact_detail_description).setText(mContact.description)
        }
    }

    /**
     * The adapter gets this fragment along with the wallets. With no wallets the list is hidden
     * and addressesAdapter stays null.
     */
    private fun addressesInit(){
        if (!mContact.wallets.isNullOrEmpty()){
            addressesAdapter = ContactAddressesAdapter(mCtx, mContact.wallets, this)
            requireView().findViewById<RecyclerView>(R.id.contact_detail_wallets_rv).adapter = addressesAdapter
            requireView().findViewById<RecyclerView>(R.id.contact_detail_wallets_rv).layoutManager = LinearLayoutManager(mCtx)
            showAddressesRv()
        }else{
            hideAddressesRv()
        }
    }

    /**
     * All requests on this screen share one progress bar, shown and hidden through these two
     * methods.
     */
    fun showProgress(){
        requireView().findViewById<ProgressBar>(R.id.progress_contact_detail).visibility =View.VISIBLE
    }

    fun hideProgress(){
        requireView().findViewById<ProgressBar>(R.id.progress_contact_detail).visibility = View.GONE
    }

    private fun showAddressesRv(){
        requireView().findViewById<RecyclerView>(R.id.contact_detail_wallets_rv).visibility = View.VISIBLE
    }

    private fun hideAddressesRv(){
        requireView().findViewById<RecyclerView>(R.id.contact_detail_wallets_rv).visibility = View.GONE
    }

    private fun qrButton(){
        requireView().findViewById<ImageView>(R.id.contact_details_qr).setOnClickListener{
            getAddressQR()
        }

    }

    /**
     * forSupportFragment routes the scan result back to this fragment's onActivityResult. The
     * scanner may rotate freely and does not beep.
     */
    private fun getAddressQR() {
        val intentIntegrator = IntentIntegrator.forSupportFragment(this)
        intentIntegrator.setOrientationLocked(false)
        intentIntegrator.setBeepEnabled(false)
        intentIntegrator.initiateScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Returns null for request codes that are not from the scanner; those go to the superclass
        // below.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            // Null contents means the scan was cancelled, and the address field is left as it is.
            if (result.contents == null) {
                Log.i("Cancelled: ", "no result")

            } else {
                Log.i(
                    "Result: ",
                    result.contents
                )
                // A payment URI like "scheme:address?params" is cut down to the bare address
                if ( result.contents.contains(":") && result.contents.contains("?")) {
                    // Trace for "coin:abc?amount=1": replaceBefore gives ":abc?amount=1",
                    // replaceAfter gives ":abc?", and removing ":" and "?" leaves "abc". Setting
                    // the text fires the address watcher, which starts coin detection.
                    val address = result.contents.replaceBefore(
                        ":",
                        ""
                    ).replaceAfter("?", "").replace(
                        ":", ""
                    ).replace("?", "")
                    requireView().findViewById<EditText>(R.id.contact_detail_address_new).setText(address,
                        TextView.BufferType.EDITABLE)
                } else {
                    // Contents without both ":" and "?" go into the field unchanged and also
                    // trigger detection.
                    requireView().findViewById<EditText>(R.id.contact_detail_address_new).setText(result.contents,
                        TextView.BufferType.EDITABLE)

                }

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Watches the new-address field. Each change restarts coin detection and updates the save
     * button and the feed.
     */
    private fun addressValidation(jwt: String){
        requireView().findViewById<EditText>(R.id.contact_detail_address_new).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Every text change, including clearing the field and changes in edit mode, triggers
            // an addressDetect request and resets coinAddress, so a coin is chosen for the new text.
            override fun afterTextChanged(s: Editable?) {
                val address = s.toString()
                // Cleared first, so a coin picked for earlier text cannot be saved with new text.
                coinAddress = ""
                // Outside edit mode, typing shows the save-address button and hides the feed.
                // Clearing the field hides the button and brings back the feed if it had items. In
                // edit mode, the button keeps the state editInit gave it.
                if (!isEditMode){
                    if (address.isNotEmpty()){
                        requireView().findViewById<Button>(R.id.save_address_button).text = getString(R.string.save_address)
                        requireView().findViewById<Button>(R.id.save_address_button).visibility = View.VISIBLE
                        hideFeed()
                    } else {
                        requireView().findViewById<TextView>(R.id.contact_details_coins_text).visibility = View.VISIBLE
                        requireView().findViewById<Button>(R.id.save_address_button).visibility = View.GONE
                        if (isFeed) {showFeed()}
                    }

                }
                // Sent for every change, an empty field included, and the progress bar is shown
                // for each request.
                val request =
                    AddressDetectRequest(address)
                showProgress()
                requests.addressDetect(restClient, jwt, request) {
                    if (view == null) return@addressDetect
                    if (it != null) {
                        // Matches are shown as a list. Tapping one passes its value to the
                        // adapter's filter, hides the hint and stores it in coinAddress, which the
                        // save listener then accepts.
                        if (!it.coins.isNullOrEmpty()) {
                            requireView().findViewById<TextView>(R.id.contact_details_coins_text).text =
                                getString(R.string.matching_addresses_click_to_continue)
                            Log.i("coins", it.coins.toString())
                            val coinAddressAdapter = CoinAddressAdapter(it.coins)
                            requireView().findViewById<RecyclerView>(R.id.contact_details_coins_rv).adapter =
                                coinAddressAdapter
                            requireView().findViewById<RecyclerView>(R.id.contact_details_coins_rv).layoutManager =
                                LinearLayoutManager(mCtx)
                            hideProgress()
                            requireView().findViewById<TextView>(R.id.contact_details_coins_text).visibility =
                                View.VISIBLE
                            requireView().findViewById<RecyclerView>(R.id.contact_details_coins_rv).visibility =
                                View.VISIBLE
                            coinAddressAdapter.onItemClick = {
                                coinAddressAdapter.filter.filter(it)
                                requireView().findViewById<TextView>(R.id.contact_details_coins_text).visibility =
                                    View.GONE
                                coinAddress = it
                            }
                        } else {
                            // No match: the list is hidden, the no-match text is shown and
                            // coinAddress stays empty, so saving asks the user to choose a coin.
                            hideProgress()
                            requireView().findViewById<RecyclerView>(R.id.contact_details_coins_rv).visibility =
                                View.GONE
                            requireView().findViewById<TextView>(R.id.contact_details_coins_text).text =
                                getString(R.string.no_match_found)
                            requireView().findViewById<TextView>(R.id.contact_details_coins_text).visibility =
                                View.VISIBLE
                            coinAddress = ""
                        }
                    }
                }
            }

        })
    }

    /**
     * Uses the platform AlertDialog with one "Ok" button that only dismisses it. It is used for
     * local checks and for server messages.
     */
    fun errorDialog(errorText: String){
        val alertDialogBuilder = AlertDialog.Builder(mCtx)
        alertDialogBuilder.setTitle(getString(R.string._error_title))
            .setMessage(errorText)
            .setNegativeButton("Ok") { dialog: DialogInterface?, _: Int ->
                dialog!!.cancel()
            }
        val dialog = alertDialogBuilder.create()
        dialog.show()
    }

    /**
     * Uses the AppCompat dialog. Confirming sends deleteContact; on ok it opens the contacts list,
     * and on failure it shows the server message if there is one. Cancel only dismisses.
     */
    private fun deleteDialog(jwt: String){
            val alertDialogBuilder = androidx.appcompat.app.AlertDialog.Builder(mCtx)
            alertDialogBuilder.setTitle(getString(R.string.delete_title))
                .setMessage(getString(R.string.delete_contact_message))
                .setPositiveButton(getString(R.string.delete_confirm)) { _: DialogInterface?, _: Int ->
                    requests.deleteContact(restClient, jwt, ContactDetailsRqst(mContact.id)){
                        if (view == null) return@deleteContact
                        if (it != null ){
                            if (it.ok){
                                openFragment(ContactsFragment(mCtx))
                            } else {
                                if (it.message != null) errorDialog(it.message)
                            }
                        }
                    }
                }
                .setNegativeButton(getString(R.string._cancel_text)) { dialog: DialogInterface?, _: Int ->
                    dialog!!.cancel()
                }
            val dialog = alertDialogBuilder.create()
            dialog.show()
    }

    /**
     * The load-more button returns only if the feed reported further pages.
     */
    fun showFeed(){
        requireView().findViewById<RecyclerView>(R.id.contact_feed_rv).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.contact_detail_feed_title).visibility = View.VISIBLE
        if (isMoreFive){
            requireView().findViewById<Button>(R.id.load_more_btn).visibility = View.VISIBLE
        }
    }

    /**
     * Hides the title, list and load-more button without touching isFeed or isMoreFive, so
     * showFeed can restore the same state.
     */
    fun hideFeed(){
        requireView().findViewById<RecyclerView>(R.id.contact_feed_rv).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.contact_detail_feed_title).visibility = View.GONE
        requireView().findViewById<Button>(R.id.load_more_btn).visibility = View.GONE
    }


    /**
     * Hides the keyboard, replaces the container and adds the transaction to the back stack, using
     * the class's simple name as both tag and entry name. The replaced screen stays on the back
     * stack beneath the new one.
     */
    fun openFragment(fragment: Fragment) {
        hideKeyboard(
        )
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.replace(R.id.container, fragment, fragment.javaClass.simpleName)
            ?.addToBackStack(fragment.javaClass.simpleName)
            ?.commit()
    }

    /**
     * Shows a ContactBaseBottomSheet built with this contact's id. Nothing is shown when
     * fragmentManager is null.
     */
    fun bottomSheetInit(){
        val fm = fragmentManager
        val contactHistory = ContactBaseBottomSheet(mCtx, mContact.id)
        if (fm != null) {
            contactHistory.show(fm, contactHistory.tag)
        }
    }

    }
