/*
 * Exercises the address book behind GeneralActivity's drawer against Backend.server. Accounts,
 * transfers and contacts are first set up through the app's own Requests calls. The screens are
 * then driven by taps and typed text, and results are checked both on screen and in the server's
 * account records. The helpers chain: openContacts taps the drawer row and waits for the list's
 * progress to hide, openDetails taps a list row and waits for the feed, and chooseCoin types an
 * address and picks one of the coins detect-address-type offers. rows lays a RecyclerView out tall
 * enough that every holder exists, and slow swaps one server route for the length of a block.
 */
package com.ixvebex.swap

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Filter
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.integration.android.IntentIntegrator
import com.ixvebex.swap.Adapters.CoinAddressAdapter
import com.ixvebex.swap.Adapters.ContactListAdapter
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.RequestsData.AddAddressRequest
import com.ixvebex.swap.RequestsData.CreateContactRequest
import com.ixvebex.swap.RequestsData.NewCurrSendRequest
import com.ixvebex.swap.Responses.Contact
import com.ixvebex.swap.ui.DetailsBottomSheet
import com.ixvebex.swap.ui.Fragments.Contacts.ContactBaseBottomSheet
import com.ixvebex.swap.ui.Fragments.Contacts.ContactDetailsFragment
import com.ixvebex.swap.ui.Fragments.Contacts.ContactFeedFragment
import com.ixvebex.swap.ui.Fragments.Contacts.ContactsFragment
import com.ixvebex.swap.ui.Fragments.Contacts.NewContactFragment
import com.ixvebex.swap.ui.Fragments.SendTwoFragment
import com.ixvebex.swap.ui.GeneralActivity.GeneralActivity
import com.ixvebex.swap.ui.SendCurrencyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.junit.Test
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.FutureTask

/** J28..J32: the address book, from the drawer's contacts row. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    /**
     * A single Requests instance is shared, and each call is given a fresh RestClient.
     */
    private val requests = Requests()
    /**
     * The access token currently in prefs, or an empty string if there is none.
     */
    private fun jwt() = prefs().getString("accessToken", "")!!
    private fun str(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /** Another account, whose deposit addresses are good addresses to save. */
    private fun other(email: String): Map<String, String> {
        // This leaves email signed in, so callers sign in again as their own account afterwards.
        signIn(email)
        return Backend.server.account(email)!!.addresses
    }

    /** Sends [amount] of [coin] to [to]'s address [times] times, one after another, through the app's requests. */
    private fun send(times: Int, coin: String, to: Map<String, String>, amount: String) {
        // Each send waits for its answer before the next one starts, so transfers reach the server
        // one after another. A times of 0 sends nothing, because 1..0 is empty.
        for (i in 1..times) {
            var sent = false
            requests.sendCurrNew(RestClient(), jwt(), NewCurrSendRequest(coin, to[coin]!!, 0.0, amount)) { assertTrue(it.ok); sent = true }
            waitUntil("sent") { sent }
        }
    }

    /** Creates a contact of the signed-in [me] with [addrs] through the app's requests; its id. */
    private fun contact(me: String, name: String, vararg addrs: Pair<String, String>): Int {
        // done counts answers: it is 1 after the contact and i + 2 after address i, so each wait
        // matches exactly one answer.
        var done = 0
        requests.createContact(RestClient(), jwt(), CreateContactRequest(1, name, "")) { assertTrue(it.ok); done++ }
        waitUntil("created") { done == 1 }
        // The new id is read from the server's record as the account's last contact, so this
        // relies on contacts being appended in creation order.
        val id = Backend.server.account(me)!!.contacts.last().id
        for ((i, a) in addrs.withIndex()) {
            requests.addAddress(RestClient(), jwt(), AddAddressRequest(id, a.first, a.second)) { assertTrue(it.message, it.ok); done++ }
            waitUntil("address added") { done == i + 2 }
        }
        return id
    }

    /** The drawer's contacts row, tapped as a finger would. */
    private fun GeneralActivity.tapContactsRow() {
        val rv = v<RecyclerView>(R.id.navigation_rv)
        // Adapter position 3 of the drawer list is treated as the contacts row, and its holder
        // must already exist or the !! throws.
        val row = rv.findViewHolderForAdapterPosition(3)!!.itemView
        // The centre of the row, in the RecyclerView's coordinates, since left and top are
        // relative to it. The touch events are dispatched to the RecyclerView, not clicked on the
        // row.
        val x = row.left + row.width / 2f; val y = row.top + row.height / 2f; val t = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun GeneralActivity.openContacts(): ContactsFragment {
        tapContactsRow()
        // The list counts as ready once its progress view is GONE. Before that, top() may be
        // another fragment or its view may be null, and the safe calls turn that into false.
        waitUntil("contacts") { (top() as? ContactsFragment)?.view?.findViewById<View>(R.id.progress_contacts)?.visibility == View.GONE }
        return top() as ContactsFragment
    }

    /**
     * reified lets the type be tested at run time and named in the wait's label.
     */
    private inline fun <reified T> GeneralActivity.waitTop(): T {
        waitUntil(T::class.java.simpleName) { top() is T }
        return top() as T
    }

    private fun RecyclerView.rows(): List<View> {
        // The measure is 1080 px wide and at most 20000 px tall, so every row is laid out at once.
        // Otherwise holders outside the laid-out area would be missing and the !! below would
        // throw.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
        // A list with no adapter or no items gives an empty result.
        return (0 until (adapter?.itemCount ?: 0)).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun RecyclerView.texts(id: Int) = rows().map { it.findViewById<TextView>(id).text.toString() }

    /** Opens the details of the contact named [name] from the list. */
    private fun GeneralActivity.openDetails(list: ContactsFragment, name: String): ContactDetailsFragment {
        val rv = list.v<RecyclerView>(R.id.contacts_rv)
        // first throws NoSuchElementException if no row shows name.
        rv.rows().first { it.findViewById<TextView>(R.id.contact_name).text == name }.performClick()
        val d = waitTop<ContactDetailsFragment>()
        waitUntil("contact feed") { d.v<View>(R.id.progress_contact_detail).visibility == View.GONE }
        return d
    }

    /** Types [address] into [field] and taps [coin] among the coins detect-address-type offers. */
    private fun chooseCoin(field: EditText, address: String, coins: RecyclerView, coin: String, offered: List<String>) {
        field.setText(address)
        // Waits until exactly offered.size coins are shown, so a result left from an earlier
        // address is not read.
        waitUntil("coins offered") { coins.visibility == View.VISIBLE && coins.adapter?.itemCount == offered.size }
        assertEquals(offered, coins.texts(R.id.coin_name))
        // Tapping a coin narrows the list to that one coin, which is how the wait below detects
        // the choice.
        coins.rows()[offered.indexOf(coin)].performClick()
        waitUntil("coin chosen") { coins.adapter!!.itemCount == 1 }
    }

    private fun dialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    /** The message of the dialog that tapping [b] opens at once. */
    private fun newDialogOn(b: View): String {
        val before = ShadowAlertDialog.getLatestAlertDialog()
        b.performClick()
        // An identity check: the dialog must be a new one, not one left from an earlier tap, so an
        // identical message from before is not mistaken for this tap's.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() !== before)
        return dialogMessage()
    }

    /** Runs [block] while the stand-in answers [route] only after half a second. */
    private fun slow(route: String, block: () -> Unit) {
        // getValue throws if route is not registered. The wrapper sleeps 500 ms and then runs the
        // original with the same receiver. finally restores the original even if block throws.
        val old = Backend.server.routes.getValue(route)
        Backend.server.routes[route] = { Thread.sleep(500); old(this) }
        try { block() } finally { Backend.server.routes[route] = old }
    }

    private fun confirmAppCompatDialog() {
        // The latest dialog must be AppCompat's; a platform dialog would throw ClassCastException.
        val d = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun drawerContactsRowListsContactsAndSearchFiltersByName() {
        signIn("list@example.com")
        // The contacts exist on the server before the app opens, so the first load already lists
        // them in creation order.
        for (n in listOf("Anna", "Boris", "Joanna")) contact("list@example.com", n)
        val list = openApp().openContacts()
        val rv = list.v<RecyclerView>(R.id.contacts_rv)
        assertEquals(listOf("Anna", "Boris", "Joanna"), rv.texts(R.id.contact_name))
        assertEquals(View.VISIBLE, list.v<View>(R.id.contact_search).visibility)
        // The query matches two names, one at the start of the name and one in the middle, so
        // filtering keeps every name that contains the text.
        list.v<SearchView>(R.id.contact_search).setQuery("ann", false)
        waitUntil("filtered") { rv.adapter!!.itemCount == 2 }
        assertEquals(listOf("Anna", "Joanna"), rv.texts(R.id.contact_name))
    }

    @Test
    fun searchChangesTheShownListOnlyWhenItPublishes() {
        // Only the name matters here; its length serves as the id, and the other fields are fixed.
        fun contact(name: String) = Contact(name.length, name, "", 1, "a", null)
        val contacts = ContactListAdapter(arrayListOf(contact("Anna"), contact("Boris"), contact("Joanna")))
        val coins = CoinAddressAdapter(arrayListOf("BTC", "BCH", "LTC"))
        // a device filters on a worker thread (Robolectric's Filter runs both steps at once): that step alone leaves the rows' list
        val perform = Filter::class.java.getDeclaredMethod("performFiltering", CharSequence::class.java).apply { isAccessible = true }
        val filters = listOf(contacts.filter to "ann", coins.filter to "BTC")
        // Only performFiltering runs, on another thread, and the FutureTask's get waits for it to
        // finish. Both adapters must still count all their rows: 3 contacts and 3 coins.
        FutureTask { for ((f, q) in filters) perform.invoke(f, q) }.also { Thread(it).start() }.get()
        assertEquals(3 to 3, contacts.itemCount to coins.itemCount)
        // filter() both filters and publishes, so the counts become 2 contacts and 1 coin.
        contacts.filter.filter("ann")
        coins.filter.filter("BTC")
        assertEquals(2 to 1, contacts.itemCount to coins.itemCount)
    }

    @Test
    fun searchRulesAndTheRowTappedIsTheFilteredOne() {
        signIn("search@example.com")
        for (n in listOf("Anna", "Boris", "Joanna")) contact("search@example.com", n)
        val act = openApp()
        val list = act.openContacts()
        val rv = list.v<RecyclerView>(R.id.contacts_rv)
        val search = list.v<SearchView>(R.id.contact_search)
        // An upper-case query still matches, so matching ignores case.
        search.setQuery("JOAN", false)
        waitUntil("upper case matches") { rv.adapter!!.itemCount == 1 }
        assertEquals(listOf("Joanna"), rv.texts(R.id.contact_name))
        // A query with no match empties the list, an empty query brings back all three, and after
        // filtering, the row that is tapped opens the filtered contact.
        search.setQuery("zz", false)
        waitUntil("no match") { rv.adapter!!.itemCount == 0 }
        search.setQuery("", false)
        waitUntil("all again") { rv.adapter!!.itemCount == 3 }
        search.setQuery("bor", false)
        waitUntil("Boris") { rv.adapter!!.itemCount == 1 }
        assertEquals("Boris", act.openDetails(list, "Boris").v<TextView>(R.id.contact_detail_name).text.toString())
    }

    @Test
    fun noContactsShowsTheEmptyState() {
        signIn("nocontacts@example.com")
        val list = openApp().openContacts()
        // With no contacts, the empty text and the new-contact button are shown, while the search
        // and the list are hidden.
        assertEquals(View.VISIBLE, list.v<View>(R.id.no_contacts_text).visibility)
        assertEquals(View.VISIBLE, list.v<View>(R.id.new_contact_btn).visibility)
        assertEquals(View.GONE, list.v<View>(R.id.contact_search).visibility)
        assertEquals(View.GONE, list.v<View>(R.id.contacts_rv).visibility)
    }

    @Test
    fun newContactWithTypedAddressIsCreatedAndListed() {
        // The address belongs to another account, so the server accepts it as real. The test then
        // signs in as its own account.
        val typed = other("friend-new@example.com")["BTC"]!!
        signIn("create@example.com")
        val act = openApp()
        act.openContacts().v<Button>(R.id.new_contact_btn).performClick()
        val form = act.waitTop<NewContactFragment>()
        // performClick does nothing before the avatar view has a listener, so the test waits for
        // one.
        waitUntil("avatars") { form.v<View>(R.id.new_c_avatar).hasOnClickListeners() }
        form.v<View>(R.id.new_c_avatar).performClick()
        form.v<EditText>(R.id.new_c_name).setText("Nina")
        form.v<EditText>(R.id.new_c_description).setText("from work")
        chooseCoin(form.v(R.id.new_c_address), typed, form.v(R.id.coins_rv), "BTC", listOf("BTC"))
        form.v<Button>(R.id.save_contact_btn).performClick()

        waitUntil("list with Nina") { (act.top() as? ContactsFragment)?.view?.findViewById<RecyclerView>(R.id.contacts_rv)?.adapter?.itemCount == 1 }
        assertEquals(listOf("Nina"), (act.top() as ContactsFragment).v<RecyclerView>(R.id.contacts_rv).texts(R.id.contact_name))
        val c = Backend.server.account("create@example.com")!!.contacts.single()
        // The avatar tap recorded avatar id 2 on the server, along with the typed name and
        // description.
        assertEquals(listOf("Nina", "from work", "2"), listOf(c.name, c.description, c.avatarId.toString()))
        assertEquals(listOf("BTC" to typed), c.addrs.map { it.currency to it.wallet })
    }

    @Test
    fun scannedPaymentUriGivesTheAddressAndAChosenCoin() {
        val legacy = "1BoatSLRHtKNngkdXEeobR76b53LETtpyT"
        signIn("scan@example.com")
        val act = openApp()
        act.openContacts().v<View>(R.id.add_contact_butt).performClick()
        val form = act.waitTop<NewContactFragment>()
        form.v<EditText>(R.id.new_c_name).setText("Scanned")
        form.v<View>(R.id.qr_contact_address).performClick()
        // The scanner itself is not run. Its result intent, carrying a payment URI, is given to
        // onActivityResult, and the field must get the bare address with neither scheme nor query.
        form.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "bitcoin:$legacy?amount=0.1"))
        assertEquals(legacy, form.v<EditText>(R.id.new_c_address).text.toString())
        val coins = form.v<RecyclerView>(R.id.coins_rv)
        // This address is offered as two coins, and the second row is the one chosen and saved.
        waitUntil("coins offered") { coins.visibility == View.VISIBLE && coins.adapter?.itemCount == 2 }
        assertEquals(listOf("BTC", "BCH"), coins.texts(R.id.coin_name))
        coins.rows()[1].performClick()
        waitUntil("coin chosen") { coins.adapter!!.itemCount == 1 }
        form.v<Button>(R.id.save_contact_btn).performClick()
        act.waitTop<ContactsFragment>()
        assertEquals(listOf("BCH" to legacy), Backend.server.account("scan@example.com")!!.contacts.single().addrs.map { it.currency to it.wallet })
    }

    @Test
    fun newContactRefusesEmptyNameEmptyAddressNoCoinAndATakenName() {
        val ltc = other("friend-refuse@example.com")["LTC"]!!
        signIn("refuse@example.com")
        contact("refuse@example.com", "Anna")
        val act = openApp()
        act.openContacts().v<View>(R.id.add_contact_butt).performClick()
        val form = act.waitTop<NewContactFragment>()
        val save = form.v<Button>(R.id.save_contact_btn)
        // Each save with a missing part opens its own message, in this order: empty name, empty
        // address, no coin chosen.
        save.performClick()
        assertEquals(str(R.string.empty_contact_name), dialogMessage())
        // This name differs from an existing contact's only in case. The server refuses it, its
        // message is shown, nothing is added, and the form stays on top.
        form.v<EditText>(R.id.new_c_name).setText("anna")
        save.performClick()
        assertEquals(str(R.string._address_empty_error_text), dialogMessage())
        form.v<EditText>(R.id.new_c_address).setText("not an address")
        // An address that no coin matches shows the no-match text and leaves no coin chosen.
        waitUntil("no match") { form.v<TextView>(R.id.coins_text).text == str(R.string.no_match_found) }
        save.performClick()
        assertEquals(str(R.string.choose_coin_address), dialogMessage())
        chooseCoin(form.v(R.id.new_c_address), ltc, form.v(R.id.coins_rv), "LTC", listOf("LTC"))
        save.performClick()
        waitUntil("server's answer") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() } == "A contact with this name exists" }
        assertEquals(listOf("Anna"), Backend.server.account("refuse@example.com")!!.contacts.map { it.name })
        assertTrue(act.top() is NewContactFragment)
    }

    @Test
    fun newContactSaveThatFailsHidesTheProgressAndSaysSo() {
        val btc = other("friend-fail@example.com")["BTC"]!!
        signIn("failsave@example.com")
        val act = openApp()
        act.openContacts().v<View>(R.id.add_contact_butt).performClick()
        val form = act.waitTop<NewContactFragment>()
        form.v<EditText>(R.id.new_c_name).setText("Failed")
        chooseCoin(form.v(R.id.new_c_address), btc, form.v(R.id.coins_rv), "BTC", listOf("BTC"))
        failing("POST address-book/create-contact") {
            form.v<Button>(R.id.save_contact_btn).performClick()
            waitUntil("error shown") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        }
        // The save ran inside failing for the create-contact route. It must end with the generic
        // error and the progress hidden.
        assertEquals(str(R.string.some_error_text), dialogMessage())
        assertEquals(View.GONE, form.v<View>(R.id.progress_add_contact).visibility)
    }

    @Test
    fun aRetypedAddressNeedsItsCoinChosenAgain() {
        val ltc = other("friend-retype@example.com")["LTC"]!!
        val legacy = "1BoatSLRHtKNngkdXEeobR76b53LETtpyT" // offered as BTC and BCH
        signIn("retype@example.com")
        contact("retype@example.com", "Rita")
        val act = openApp()
        val list = act.openContacts()
        list.v<View>(R.id.add_contact_butt).performClick()
        val form = act.waitTop<NewContactFragment>()
        form.v<EditText>(R.id.new_c_name).setText("Rafael")
        chooseCoin(form.v(R.id.new_c_address), ltc, form.v(R.id.coins_rv), "LTC", listOf("LTC"))
        // Retyping the address after a coin was chosen offers the coins afresh and drops the
        // earlier choice, so save asks for a coin again.
        form.v<EditText>(R.id.new_c_address).setText(legacy)
        waitUntil("coins offered") { form.v<RecyclerView>(R.id.coins_rv).adapter?.itemCount == 2 }
        assertEquals(str(R.string.choose_coin_address), newDialogOn(form.v(R.id.save_contact_btn)))

        // The same rule is checked on the details screen's add-address field. Neither screen saves
        // anything, which the server's record confirms.
        act.supportFragmentManager.popBackStack(); settle()
        val d = act.openDetails(list, "Rita")
        chooseCoin(d.v(R.id.contact_detail_address_new), ltc, d.v(R.id.contact_details_coins_rv), "LTC", listOf("LTC"))
        d.v<EditText>(R.id.contact_detail_address_new).setText(legacy)
        waitUntil("coins offered") { d.v<RecyclerView>(R.id.contact_details_coins_rv).adapter?.itemCount == 2 }
        assertEquals(str(R.string.choose_coin_address), newDialogOn(d.v(R.id.save_address_button)))
        settle()
        assertEquals(listOf("Rita"), Backend.server.account("retype@example.com")!!.contacts.map { it.name })
        assertTrue(Backend.server.account("retype@example.com")!!.contacts.single().addrs.isEmpty())
    }

    @Test
    fun contactDetailsEditNameDescriptionAvatarAndAddAnAddress() {
        val theirs = other("friend-edit@example.com")
        signIn("edit@example.com")
        contact("edit@example.com", "Vera", "BTC" to theirs["BTC"]!!)
        val act = openApp()
        var d = act.openDetails(act.openContacts(), "Vera")
        assertEquals(listOf(theirs["BTC"]), d.v<RecyclerView>(R.id.contact_detail_wallets_rv).texts(R.id.coin_address_text))

        // ic_edit opens the editing of name, description and avatar, which save_address_button
        // then saves.
        d.v<View>(R.id.ic_edit).performClick()
        waitUntil("avatars") { d.v<View>(R.id.contact_avatar).hasOnClickListeners() }
        d.v<View>(R.id.contact_avatar).performClick()
        d.v<EditText>(R.id.new_contact_detail_name).setText("Vera K")
        d.v<EditText>(R.id.new_contact_detail_description).setText("neighbour")
        d.v<Button>(R.id.save_address_button).performClick()
        // The wait reads the top fragment rather than d, and d is read again afterwards, so the
        // checks hold even if the save put a new fragment on top.
        waitUntil("saved") { (act.top() as? ContactDetailsFragment)?.mContact?.name == "Vera K" }
        d = act.top() as ContactDetailsFragment
        assertEquals("Vera K", d.v<TextView>(R.id.contact_detail_name).text.toString())
        assertEquals("neighbour", d.v<TextView>(R.id.contact_detail_description).text.toString())
        val c = Backend.server.account("edit@example.com")!!.contacts.single()
        assertEquals(listOf("Vera K", "neighbour", "2"), listOf(c.name, c.description, c.avatarId.toString()))

        chooseCoin(d.v(R.id.contact_detail_address_new), theirs["USD"]!!, d.v(R.id.contact_details_coins_rv), "USD", listOf("USD"))
        // With an address typed and a coin chosen, the same button shows save_address and adds the
        // address to the contact.
        assertEquals(str(R.string.save_address), d.v<Button>(R.id.save_address_button).text.toString())
        d.v<Button>(R.id.save_address_button).performClick()
        waitUntil("address added") { (act.top() as? ContactDetailsFragment)?.mContact?.wallets?.size == 2 }
        d = act.top() as ContactDetailsFragment
        assertEquals(listOf(theirs["BTC"], theirs["USD"]), d.v<RecyclerView>(R.id.contact_detail_wallets_rv).texts(R.id.coin_address_text))
        assertEquals(listOf("BTC", "USD"), c.addrs.map { it.currency })
    }

    @Test
    fun contactDetailsDeleteAnAddressThenTheContact() {
        val theirs = other("friend-del@example.com")
        signIn("delete@example.com")
        contact("delete@example.com", "Oleg", "BTC" to theirs["BTC"]!!, "EUR" to theirs["EUR"]!!)
        val act = openApp()
        val d = act.openDetails(act.openContacts(), "Oleg")
        val rv = d.v<RecyclerView>(R.id.contact_detail_wallets_rv)
        // In edit mode every address row shows a delete button. Its confirm dialog's positive
        // button removes the first address from both the list and the server.
        d.v<View>(R.id.ic_edit).performClick()
        val row = rv.rows()[0]
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.delete_address_button).visibility)
        row.findViewById<View>(R.id.delete_address_button).performClick()
        confirmAppCompatDialog()
        val c = Backend.server.account("delete@example.com")!!.contacts.single()
        waitUntil("address deleted") { rv.adapter!!.itemCount == 1 }
        assertEquals(listOf(theirs["EUR"]), rv.texts(R.id.coin_address_text))
        assertEquals(listOf("EUR"), c.addrs.map { it.currency })

        // Deleting the contact returns to the list, which then shows its empty state.
        d.v<View>(R.id.ic_delete_contact).performClick()
        confirmAppCompatDialog()
        val list = act.waitTop<ContactsFragment>()
        waitUntil("empty list") { list.view?.findViewById<View>(R.id.no_contacts_text)?.visibility == View.VISIBLE }
        assertTrue(Backend.server.account("delete@example.com")!!.contacts.isEmpty())
    }

    @Test
    fun contactScreensComeBackAfterARotation() {
        val theirs = other("friend-turn@example.com")
        signIn("turn@example.com")
        // Six transfers to the contact's address give its feed rows to reload after the rotation.
        send(6, "BTC", theirs, "0.0001")
        val id = contact("turn@example.com", "Tanya", "BTC" to theirs["BTC"]!!)
        val act = openApp()
        // load_more_btn opens the feed sheet. After rotate, the list, the details, the sheet and
        // its child feed are all restored, and the feed reloads six rows for the same contact id.
        act.openDetails(act.openContacts(), "Tanya").v<View>(R.id.load_more_btn).performClick()
        waitUntil("contact feed sheet") { act.supportFragmentManager.fragments.any { it is ContactBaseBottomSheet } }
        val g = rotate()
        g.restored<ContactsFragment>()
        assertEquals("Tanya", g.restored<ContactDetailsFragment>().v<TextView>(R.id.contact_detail_name).text.toString())
        val feed = g.restored<ContactBaseBottomSheet>().childFragmentManager.fragments.filterIsInstance<ContactFeedFragment>().single()
        waitUntil("feed page") { feed.view?.findViewById<RecyclerView>(R.id.history_rv_new_contact)?.adapter?.itemCount == 6 }
        assertEquals(id, feed.mId)

        // The sheet is dismissed and the details popped. The new-contact form is then opened and
        // rotated too, and the form must be restored.
        g.restored<ContactBaseBottomSheet>().dismiss()
        g.supportFragmentManager.popBackStack(); settle()
        g.restored<ContactsFragment>().v<View>(R.id.add_contact_butt).performClick()
        settle()
        rotate().restored<NewContactFragment>().v<EditText>(R.id.new_c_name).setText("Still here")
    }

    @Test
    fun leavingContactScreensBeforeTheirAnswersIsSafe() {
        val theirs = other("friend-leave@example.com")
        signIn("leave@example.com")
        contact("leave@example.com", "Lev", "BTC" to theirs["BTC"]!!)
        val act = openApp()
        // slow delays each answer by 500 ms, so the screen is popped while its request is still
        // pending, and settle(1200) lets the late answer arrive after that. The test passes if
        // nothing throws and the list ends up on top.
        slow("POST address-book/contact-list") {
            act.tapContactsRow()
            act.waitTop<ContactsFragment>()
            act.supportFragmentManager.popBackStack()
            settle(1200)
        }
        val d = act.openDetails(act.openContacts(), "Lev")
        slow("POST address-book/detect-address-type") {
            // Typing starts detect-address-type, and the details are popped before its delayed
            // answer comes.
            d.v<EditText>(R.id.contact_detail_address_new).setText(theirs["LTC"])
            act.supportFragmentManager.popBackStack()
            settle(1200)
        }
        assertTrue(act.top() is ContactsFragment)
    }

    @Test
    fun detailsRefuseAnEmptyNameAnUnchosenCoinAndADuplicateAddress() {
        val theirs = other("friend-rules@example.com")
        signIn("detailrules@example.com")
        contact("detailrules@example.com", "Ivan", "BTC" to theirs["BTC"]!!)
        val act = openApp()
        val d = act.openDetails(act.openContacts(), "Ivan")
        val save = d.v<Button>(R.id.save_address_button)
        d.v<View>(R.id.ic_edit).performClick()
        // Three refusals in turn. An empty name is refused first, then an address with no matching
        // coin, and last an address this contact already has. The server refuses that one, its
        // message is shown, and the contact keeps one address.
        d.v<EditText>(R.id.new_contact_detail_name).setText("")
        save.performClick()
        assertEquals(str(R.string.empty_contact_name), dialogMessage())
        d.v<EditText>(R.id.new_contact_detail_name).setText("Ivan")
        d.v<EditText>(R.id.contact_detail_address_new).setText("nothing")
        waitUntil("no match") { d.v<TextView>(R.id.contact_details_coins_text).text == str(R.string.no_match_found) }
        save.performClick()
        assertEquals(str(R.string.choose_coin_address), dialogMessage())
        chooseCoin(d.v(R.id.contact_detail_address_new), theirs["BTC"]!!, d.v(R.id.contact_details_coins_rv), "BTC", listOf("BTC"))
        save.performClick()
        waitUntil("server's answer") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() } == "This address is already saved" }
        assertEquals(1, Backend.server.account("detailrules@example.com")!!.contacts.single().addrs.size)
    }

    @Test
    fun contactAddressIsCopiedOrOpensTheSendScreensWithIt() {
        val theirs = other("friend-use@example.com")
        signIn("use@example.com")
        contact("use@example.com", "Pavel", "BTC" to theirs["BTC"]!!, "USD" to theirs["USD"]!!)
        val act = openApp()
        val d = act.openDetails(act.openContacts(), "Pavel")
        val rv = d.v<RecyclerView>(R.id.contact_detail_wallets_rv)

        // Copy puts the address on the clipboard and briefly shows the copied label in place of
        // the address. After 1700 ms the row shows the address again.
        rv.rows()[0].findViewById<View>(R.id.copy_button_address).performClick()
        val clip = (act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(theirs["BTC"], clip.getItemAt(0).text.toString())
        assertEquals(str(R.string.copied), rv.rows()[0].findViewById<TextView>(R.id.coin_address_text).text.toString())
        settle(1700)
        assertEquals(theirs["BTC"], rv.rows()[0].findViewById<TextView>(R.id.coin_address_text).text.toString())

        // Send on the BTC address opens SendTwoFragment with that address and coin. Send on the
        // USD address opens SendCurrencyFragment with the address filled in.
        rv.rows()[0].findViewById<View>(R.id.send_button).performClick()
        val send = act.waitTop<SendTwoFragment>()
        assertEquals(theirs["BTC"] to "BTC", send.mAddress to send.mCrypto.currData.code)

        act.supportFragmentManager.popBackStack(); settle()
        rv.rows()[1].findViewById<View>(R.id.send_button).performClick()
        val fiat = act.waitTop<SendCurrencyFragment>()
        assertEquals(theirs["USD"], fiat.v<EditText>(R.id.address_text).text.toString())
    }

    @Test
    fun sendToAContactAddressHidesTheProgressWhenTheWalletFails() {
        val theirs = other("friend-fail@example.com")
        signIn("sendfail@example.com")
        contact("sendfail@example.com", "Olga", "USD" to theirs["USD"]!!)
        val act = openApp()
        val d = act.openDetails(act.openContacts(), "Olga")
        val rv = d.v<RecyclerView>(R.id.contact_detail_wallets_rv)
        // While the wallet list fails, the send tap shows the details' progress at once. The
        // progress is hidden again, and the details screen stays on top.
        failing("GET swap-base/wallet/list") {
            rv.rows()[0].findViewById<View>(R.id.send_button).performClick()
            assertEquals(View.VISIBLE, d.v<View>(R.id.progress_contact_detail).visibility)
            waitUntil("progress hidden") { d.v<View>(R.id.progress_contact_detail).visibility == View.GONE }
        }
        assertTrue(act.top() is ContactDetailsFragment)
    }

    @Test
    fun contactTransfersPreviewFiveAndLoadMorePagesTheRest() {
        val theirs = other("friend-feed@example.com")
        signIn("feed@example.com")
        // Twelve transfers: the preview holds 5, the sheet's first page holds 10, and scrolling to
        // the end brings the last 2.
        send(12, "BTC", theirs, "0.0001")
        contact("feed@example.com", "Lena", "BTC" to theirs["BTC"]!!)
        val act = openApp()
        val d = act.openDetails(act.openContacts(), "Lena")
        val preview = d.v<RecyclerView>(R.id.contact_feed_rv)
        assertEquals(List(5) { str(R.string._sent) }, preview.texts(R.id.title_h))
        assertEquals(View.VISIBLE, d.v<View>(R.id.load_more_btn).visibility)

        d.v<View>(R.id.load_more_btn).performClick()
        var feed: ContactFeedFragment? = null
        waitUntil("contact feed sheet") {
            feed = act.supportFragmentManager.fragments.filterIsInstance<ContactBaseBottomSheet>().singleOrNull()
                ?.childFragmentManager?.fragments?.filterIsInstance<ContactFeedFragment>()?.singleOrNull()
            feed?.view?.findViewById<RecyclerView>(R.id.history_rv_new_contact)?.adapter?.itemCount == 10
        }
        val rv = feed!!.v<RecyclerView>(R.id.history_rv_new_contact)
        // The list is laid out 600 px tall and scrolled far past its end, so it reaches the end
        // and the second page loads.
        rv.layout(0, 0, 1080, 600); rv.scrollBy(0, 100_000)
        waitUntil("second page") { rv.adapter!!.itemCount == 12 }

        // The last row, index 11, opens a details sheet inside the feed sheet, and that sheet
        // shows the recipient's BTC address.
        rv.rows()[11].performClick()
        val sheet = act.supportFragmentManager.fragments.filterIsInstance<ContactBaseBottomSheet>().single()
        waitUntil("details") { sheet.childFragmentManager.fragments.any { it is DetailsBottomSheet && it.view != null } }
        val details = sheet.childFragmentManager.fragments.filterIsInstance<DetailsBottomSheet>().single()
        assertEquals(theirs["BTC"], details.v<TextView>(R.id.address_tv_details).text.toString())
    }

    @Test
    fun contactFeedSectionFollowsHowManyTransfersThereAre() {
        val theirs = other("friend-few@example.com")
        signIn("few@example.com")
        // The three LTC transfers go only to the first contact's address; the second contact's BTC
        // address has none.
        send(3, "LTC", theirs, "0.01")
        contact("few@example.com", "Few", "LTC" to theirs["LTC"]!!)
        contact("few@example.com", "None", "BTC" to theirs["BTC"]!!)
        val act = openApp()
        val list = act.openContacts()
        var d = act.openDetails(list, "Few")
        // With fewer than five transfers, all are shown, the title is visible and there is no
        // load-more. With none, the whole section is hidden.
        assertEquals(3, d.v<RecyclerView>(R.id.contact_feed_rv).adapter!!.itemCount)
        assertEquals(View.VISIBLE, d.v<View>(R.id.contact_detail_feed_title).visibility)
        assertEquals(View.GONE, d.v<View>(R.id.load_more_btn).visibility)
        act.supportFragmentManager.popBackStack(); settle()
        d = act.openDetails(list, "None")
        assertEquals(View.GONE, d.v<View>(R.id.contact_feed_rv).visibility)
        assertEquals(View.GONE, d.v<View>(R.id.contact_detail_feed_title).visibility)
        assertEquals(View.GONE, d.v<View>(R.id.load_more_btn).visibility)
    }
}
