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
 * A Context is passed in and handed on to the ActivityBottomSheet child this sheet creates.
 */
open class BaseBottomSheetFragment(
    val mCtx: Context
) : BottomSheetDialogFragment() {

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
        // in the hierarchy.
        nestedFragment(ActivityBottomSheet(mCtx))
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
