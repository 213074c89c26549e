/*
 * Displays a contact list fetched with the access token stored in shared preferences, and opens
 * detail or new-contact screens on top of it. onViewCreated reads the token and hands it to init,
 * which wires the add, back and drawer buttons and starts the fetch. The fetch callback returns
 * early if the view is gone, then either binds an adapter with search filtering or switches to the
 * empty state. The helpers reach views through view!!, so they must run only while the fragment's
 * view exists.
 */
package com.ixvebex.swap.ui.Fragments.Contacts

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixvebex.swap.Adapters.ContactListAdapter
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.ContactDetailsRqst
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.Constants

class ContactsFragment() : Fragment() {
    /**
     * The argument is not stored; mCtx always resolves through requireContext on first read, so
     * that read must happen after the fragment is attached.
     */
    constructor(mCtx: Context) : this()
    val mCtx: Context by lazy { requireContext() }

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var requests: Requests
    private lateinit var restClient: RestClient


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fr_contacts,container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()
        // The let block skips init only when getString returns null; with a non-null default, a
        // missing key still calls init.
        sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")?.let { init(it) }
    }

    private fun init(jwt: String){
        addButton()
        backButton()
        getContacts(jwt)
        openDrawer()
    }

    private fun getContacts(jwt: String){
        // The spinner stays visible until the callback calls showContacts or showEmptyContacts; a
        // null response leaves it showing.
        view!!.findViewById<ProgressBar>(R.id.progress_contacts).visibility = View.VISIBLE
        requests.getContacts(restClient, jwt) { contactListRes ->
            if (view == null) return@getContacts
            // A null response changes nothing on screen.
            if (contactListRes != null) {

                if (contactListRes.contactList.isNotEmpty()) {
                    // A new adapter is built from the fetched list on every call.
                    val contactListAdapter = ContactListAdapter(contactListRes.contactList)
                    view!!.findViewById<RecyclerView>(R.id.contacts_rv).adapter = contactListAdapter
                    view!!.findViewById<RecyclerView>(R.id.contacts_rv).layoutManager = LinearLayoutManager(mCtx)
                    showContacts()
                    // A tap requests details by the contact's id and, once a non-null response
                    // arrives while the view exists, opens ContactDetailsFragment over this
                    // screen.
                    contactListAdapter.onItemClick = { contact ->
                        val contactDetailsRqst = ContactDetailsRqst(contact.id)
                        requests.getContactDetails(restClient, jwt, contactDetailsRqst) { contactDetailsRes ->
                            if (view == null) return@getContactDetails
                            if(contactDetailsRes != null){
                                Log.i("contactDetails", contactDetailsRes.toString())
                                openFragment(ContactDetailsFragment(mCtx,contactDetailsRes, false ))
                            }
                        }

                    }
                    val contactSearch = view!!.findViewById<SearchView>(R.id.contact_search)
                    contactSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                        override fun onQueryTextSubmit(query: String?): Boolean {
                            // Submit and text change both feed the adapter's filter, so the list
                            // narrows as the user types; returning false leaves SearchView's
                            // default handling in place.
                            contactListAdapter.filter.filter(query)
                            return false
                        }

                        override fun onQueryTextChange(newText: String?): Boolean {
                            contactListAdapter.filter.filter(newText)
                            return false
                        }


                    })
                    Log.i("Contacts", "not empty")
                } else {
                    // An empty list shows the no-contacts text and the new-contact button, and
                    // hides the search field.
                    showEmptyContacts()
                    Log.i("Contacts", "is empty")
                }
            }
        }
    }


    private fun backButton(){
        val backButt = view!!.findViewById<ImageView>(R.id.back_butt_contacts)
        backButt.setOnClickListener {
            // Pops the top back-stack entry.
            fragmentManager?.popBackStack()
        }

    }

    private fun addButton(){
        val addButton = view!!.findViewById<ImageView>(R.id.add_contact_butt)
        addButton.setOnClickListener {
            openFragment(NewContactFragment(mCtx, null))
        }

        // The header icon and the empty-state button both open NewContactFragment with null.
        view!!.findViewById<Button>(R.id.new_contact_btn).setOnClickListener {
            openFragment(NewContactFragment(mCtx, null))
        }
    }


    /**
     * The fragment is added, not swapped in, so this screen stays underneath; the class's simple
     * name serves as both tag and back-stack name. Nothing happens if there is no activity.
     */
    fun openFragment(fragment: Fragment) {
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.add(R.id.container, fragment, fragment.javaClass.simpleName)
            ?.addToBackStack(fragment.javaClass.simpleName)
            ?.commit()

    }

    fun showContacts(){
        view!!.findViewById<ProgressBar>(R.id.progress_contacts).visibility = View.GONE
        view!!.findViewById<RecyclerView>(R.id.contacts_rv).visibility = View.VISIBLE
        view!!.findViewById<Button>(R.id.new_contact_btn).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.no_contacts_text).visibility = View.GONE
        view!!.findViewById<SearchView>(R.id.contact_search).visibility = View.VISIBLE

    }

    /**
     * Leaves the RecyclerView's visibility as it was.
     */
    fun showEmptyContacts(){
        view!!.findViewById<ProgressBar>(R.id.progress_contacts).visibility = View.GONE
        view!!.findViewById<Button>(R.id.new_contact_btn).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.no_contacts_text).visibility = View.VISIBLE
        view!!.findViewById<SearchView>(R.id.contact_search).visibility = View.GONE
    }

    private fun openDrawer() {
        // The drawer is looked up once in the activity's layout; if it is absent, taps on the menu
        // icon do nothing.
        val drawerLayout = activity?.findViewById<DrawerLayout>(R.id.drawer_layout)
        view!!.findViewById<ImageView>(R.id.ic_burger_menu_contacts).setOnClickListener {
            drawerLayout?.openDrawer(Gravity.END)
        }
    }

}
