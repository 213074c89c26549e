/*
 * Shows the first sign-in step and routes its taps. After fr_auth1 is inflated, each title text
 * passes a constant link to LinkHandler. The continue button swaps in FragmentAuth2 and the back
 * arrow swaps in SettingsFragment. Both switches go through openFragment, so each one lands on the
 * back stack.
 */
package com.ixvebex.swap.ui.Fragments.Auth

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.ixvebex.swap.LinkHandler
import com.ixvebex.swap.R
import com.ixvebex.swap.ui.Constants
import com.ixvebex.swap.ui.Fragments.SettingsFragment

class FragmentAuth1() : Fragment(){
    constructor(mCtx: Context) : this()
    /**
     * The constructor argument is ignored; the context comes from requireContext on first use, so
     * it must not be read before the fragment is attached.
     */
    val mCtx: Context by lazy { requireContext() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fr_auth1,container,false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.google_title).setOnClickListener{
            LinkHandler.handleLink(Constants.GA_GOOGLE, mCtx)
        }

        requireView().findViewById<TextView>(R.id.apple_title).setOnClickListener {
            LinkHandler.handleLink(Constants.GA_APPLE, mCtx)

        }

        requireView().findViewById<Button>(R.id.resume_butt).setOnClickListener{
            openFragment(FragmentAuth2(mCtx))
        }

        backButt()
    }

    private fun backButt() {
        requireView().findViewById<ImageView>(R.id.back_butt_fa1).setOnClickListener {

            openFragment(SettingsFragment(mCtx))

        }

    }




    /**
     * Replaces what sits in R.id.container, using the class's simple name as tag and back-stack
     * entry name; nothing happens without an activity.
     */
    private fun openFragment(fragment: Fragment) {
        activity?.supportFragmentManager
                ?.beginTransaction()
                ?.replace(R.id.container, fragment, fragment.javaClass.simpleName)
                ?.addToBackStack(fragment.javaClass.simpleName)
                ?.commit()
    }


}
