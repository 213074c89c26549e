/*
 * Hub screen for mining: inflates its layout, then in onViewCreated gives each of four buttons a
 * listener that builds the matching sub-screen and passes it to openFragment. openFragment swaps
 * it into the activity's container and pushes it on the back stack, so the back arrow, which pops
 * that stack, returns here. The menu icon opens the activity's drawer from the end edge. The
 * helpers depend on requireView(), so they only work after onCreateView has returned the view.
 */
package com.ixvebex.swap.ui.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.ixvebex.swap.R
import com.ixvebex.swap.ui.Mining.DashboardFragment
import com.ixvebex.swap.ui.Mining.SubEarningFragment
import com.ixvebex.swap.ui.Mining.SubaccountFragment
import com.ixvebex.swap.ui.Mining.WorkersFragment

class MiningFragment() : Fragment() {
    constructor(mCtx: Context) : this()
    /**
     * Not the constructor argument: taken from requireContext() on first read, which here happens
     * inside a click listener while attached; a read after detaching would throw.
     */
    val mCtx: Context by lazy { requireContext() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fr_mining, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each tap builds a new sub-screen instance, so returning and tapping again never reuses
        // an earlier one.
        requireView().findViewById<Button>(R.id.subaccounts_butt).setOnClickListener {
            openFragment(SubaccountFragment(mCtx))
        }
        requireView().findViewById<Button>(R.id.earning_butt).setOnClickListener {
            openFragment(SubEarningFragment(mCtx))
        }
        requireView().findViewById<Button>(R.id.workers_butt).setOnClickListener {
            openFragment(WorkersFragment(mCtx))
        }
        requireView().findViewById<Button>(R.id.dashboard_butt).setOnClickListener {
            openFragment(DashboardFragment(mCtx))
        }
        backButt()
        openDrawer()
    }

    private fun backButt() {
        requireView().findViewById<ImageView>(R.id.mining_back).setOnClickListener {
            this.fragmentManager?.popBackStack()
        }
    }

    private fun openFragment(fragment: Fragment) {
        // Tag and back-stack name are both the simple class name, so repeated opens of the same
        // screen share one name. A null activity leaves the call as a no-op.
        this.activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.container, fragment, fragment.javaClass.simpleName)
            ?.addToBackStack(fragment.javaClass.simpleName)
            ?.commit()
    }


    private fun openDrawer() {
        // Resolved when the listener is wired, not on each tap; a missing drawer makes the tap a
        // no-op.
        val drawer = this.activity?.findViewById<DrawerLayout>(R.id.drawer_layout)
        requireView().findViewById<ImageView>(R.id.ic_burger_menu_mining).setOnClickListener {
            drawer?.openDrawer(GravityCompat.END)
        }
    }
}
