/*
 * Shows contacts as rows of a name and an avatar image, and lets a text query narrow the rows.
 * contacts holds the full list, and contactFilteredList is the list that rows, the item count and
 * clicks read. The filter builds a new list off the main thread and swaps it in when it publishes.
 * setContacts appends to whichever list the rows are currently reading, and a tap hands back the
 * contact at that row of the shown list.
 */
package com.ixvebex.swap.Adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.ixvebex.swap.R
import com.ixvebex.swap.Responses.Contact
import java.util.Locale

class ContactListAdapter(
    private var contacts: ArrayList<Contact>
):RecyclerView.Adapter<ContactListAdapter.ContactListVH>(), Filterable {

    /**
     * Set by the caller; while it is null, taps do nothing.
     */
    var onItemClick: ((Contact) -> Unit)? = null
    var baseUrl:String = "https://cdn.example/avatars/"
    var contactFilteredList = ArrayList<Contact>()

    init {
        // Until a filter publishes, the shown list and contacts are the same list object.
        contactFilteredList=contacts
    }

    inner class ContactListVH(itemView: View):RecyclerView.ViewHolder(itemView) {
        val contactName:TextView=itemView.findViewById(R.id.contact_name)
        val avatarCl:ImageView=itemView.findViewById(R.id.avatar_cl)
        init {
            itemView.setOnClickListener {
                // A holder whose item is being removed or is not yet laid out has no position, and
                // indexing with it would fail.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClick?.invoke(contactFilteredList[adapterPosition])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactListVH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.contact_item,parent,false)
        return ContactListVH(view)
    }

    override fun getItemCount() = contactFilteredList.size

    override fun onBindViewHolder(holder: ContactListVH, position: Int) {
        val item = contactFilteredList[position]
        holder.contactName.text = item.name
        Log.i("contactAdapter","here")
        // The URL is baseUrl, then avatarName, then .png, so an avatarName of cat loads baseUrl
        // followed by cat.png.
        Picasso.get().load("$baseUrl${item.avatarName}.png").into(holder.avatarCl)
    }

    override fun getFilter(): Filter {

        return object:Filter(){
            override fun performFiltering(constraint:CharSequence?): FilterResults {
                val charSearch = constraint.toString()
                // Runs on a worker thread: the list the rows read is swapped only in publishResults.
                val result: ArrayList<Contact>
                if (charSearch.isEmpty()){
                    // An empty query yields the full list itself, so clearing the search shows
                    // every contact again.
                    result = contacts
                }else{
                    val resultList = ArrayList<Contact>()
                    for (row in contacts){
                        // Matches a substring of the name regardless of case, so the query an
                        // keeps both Anna and Dan.
                        if (row.name!!.lowercase(Locale.ROOT).contains(charSearch.lowercase(Locale.ROOT))){
                            resultList.add(row)
                        }
                    }
                    result = resultList
                }
                val filterResults = FilterResults()
                filterResults.values = result
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, result: FilterResults?) {
                contactFilteredList = result?.values as ArrayList<Contact>
                notifyDataSetChanged()
            }

        }
    }
    fun setContacts(contacts: ArrayList<Contact>) {
        contactFilteredList.addAll(contacts)
        this.notifyDataSetChanged()
    }
}
