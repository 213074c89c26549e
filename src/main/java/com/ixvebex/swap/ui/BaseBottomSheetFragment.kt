package com.ixvebex.swap.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ixvebex.swap.R

/**
 * The sheet's Context is handed on to the ActivityBottomSheet child this sheet creates.
 */
open class BaseBottomSheetFragment() : BottomSheetDialogFragment() {
    constructor(mCtx: Context) : this()
    val mCtx: Context by lazy { requireContext() }

    private var fragmentView : View? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // The layout must contain bottom_sheet_container, because nestedFragment adds children
        // into that id.
        fragmentView = inflater.inflate(R.layout.fr_bottom_sheet_base, container, false)
        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // The child is added only once the view exists, because its container id must already be
        // in the hierarchy. After a rotation the system restores the children itself.
        if (savedInstanceState == null) nestedFragment(ActivityBottomSheet(mCtx))
    }

    fun nestedFragment(fragment : Fragment)
    {
        val transaction = childFragmentManager.beginTransaction()
        transaction.add(R.id.bottom_sheet_container, fragment)
        // Each call stacks another child, and the back stack entry is named after the child's
        // simple class name.
        transaction.addToBackStack(fragment.javaClass.simpleName)
        transaction.commit()
    }
}
