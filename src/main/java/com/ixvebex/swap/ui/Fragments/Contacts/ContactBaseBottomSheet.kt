package com.ixvebex.swap.ui.Fragments.Contacts

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ixvebex.swap.R

open class ContactBaseBottomSheet() : BottomSheetDialogFragment() {
    constructor(mCtx: Context, mId: Int) : this() {
        arguments = bundleOf("mId" to mId)
    }
    val mCtx: Context by lazy { requireContext() }
    val mId: Int by lazy { requireArguments().getInt("mId") }

    private var fragmentView: View? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        fragmentView = inflater.inflate(R.layout.fr_bottom_sheet_base, container, false)
        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new feed fragment is added when the sheet is first created, with mId passed on
        // unchanged; after a rotation the child fragment manager brings back the one it had.
        if (savedInstanceState == null) nestedFragment(ContactFeedFragment(mCtx, mId))

    }

    fun nestedFragment(fragment: Fragment) {
        // The child fragment manager keeps nested screens inside the sheet, so they are removed
        // along with it.
        val transaction = childFragmentManager.beginTransaction()
        transaction.add(R.id.bottom_sheet_container, fragment)
        transaction.addToBackStack(fragment::class.java.simpleName)
        transaction.commit()
    }
}
