/*
 * Shows a completion screen for the address passed in. When no name is given, both the save icon
 * and the save text open NewContactFragment for that address; otherwise the name replaces the save
 * text and the icon is hidden. The done button opens NewWalletFragment. Address and name travel in
 * the arguments bundle, so a fragment recreated through the no-argument constructor still finds
 * them.
 */
package com.ixvebex.swap.ui.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.ixvebex.swap.R
import com.ixvebex.swap.ui.Fragments.Contacts.NewContactFragment

class TransactionSuccessFragment() : Fragment() {
    /**
     * Only the address and name go into the bundle; the context argument is not kept.
     */
    constructor(ctx: Context, address: String, name: String?) : this() {
        arguments = bundleOf("mAddress" to address, "mName" to name)
    }
    val mCtx: Context by lazy { requireContext() }
    /**
     * Read lazily from the bundle set by the secondary constructor; the !! means a fragment built
     * without an address throws on first access.
     */
    val mAddress: String by lazy { requireArguments().getString("mAddress")!! }
    val mName: String? by lazy { requireArguments().getString("mName") }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fr_final_screen, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    private fun init(){
        // An empty name counts as no name, so the screen offers to save the address as a contact.
        if (mName.isNullOrEmpty()){
            requireView().findViewById<TextView>(R.id.address_text_done).text = mAddress
            requireView().findViewById<ImageView>(R.id.save_contact).setOnClickListener {
                openFragment(NewContactFragment(mCtx, mAddress))
            }

            requireView().findViewById<TextView>(R.id.save_contact_text_done).setOnClickListener {
                openFragment(NewContactFragment(mCtx, mAddress))
            }
        }else{
            requireView().findViewById<TextView>(R.id.address_text_done).text = mAddress
            requireView().findViewById<TextView>(R.id.save_contact_text_done).text = mName
            requireView().findViewById<ImageView>(R.id.save_contact).visibility = View.GONE
        }


        // Pushed onto the back stack like the contact screen, so back returns here.
        requireView().findViewById<Button>(R.id.done_btn).setOnClickListener {
            openFragment(NewWalletFragment(mCtx))
        }
    }

    private fun openFragment(fragment: Fragment) {
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.container, fragment, fragment.javaClass.simpleName)
            ?.addToBackStack(fragment.javaClass.simpleName)
            ?.commit()
    }
}
