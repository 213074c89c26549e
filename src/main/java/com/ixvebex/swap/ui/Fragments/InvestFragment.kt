/*
 * Inflates the invest layout and then wires its controls once the view exists. Four buttons each
 * build a new sub-screen and swap it into the activity's container through openFragment, which
 * puts it on the back stack. The back arrow pops that stack, and the menu icon opens the
 * activity's drawer. Every helper reads the layout through requireView(), so they are only called
 * from onViewCreated, which runs after onCreateView has returned the inflated view.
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

/**
 * Hub screen whose buttons each open a sub-screen. The context it is attached to is handed on to
 * every fragment it opens.
 */
class InvestFragment() : Fragment() {
    /**
     * The argument is not kept: mCtx below is resolved lazily from requireContext(), so it is
     * first read in a click listener while the fragment is attached.
     */
    constructor(mCtx: Context) : this()
    private val mCtx: Context by lazy { requireContext() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fr_invest, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.buy_butt).setOnClickListener {
            openFragment(OfferFragment(mCtx))
        }
        requireView().findViewById<Button>(R.id.my_devices_butt).setOnClickListener {
            openFragment(MyDevicesFragment(mCtx))
        }
        requireView().findViewById<Button>(R.id.report_butt).setOnClickListener {
            openFragment(ReportFragment(mCtx))
        }
        requireView().findViewById<Button>(R.id.stat_butt).setOnClickListener {
            openFragment(StatisticFragment(mCtx))
        }
        backButt()
        openDrawer()
    }

    private fun backButt() {
        requireView().findViewById<ImageView>(R.id.invest_back).setOnClickListener {
            // Pops the top entry of the manager holding this fragment, which returns to whatever
            // screen was showing before it was opened.
            this.fragmentManager?.popBackStack()
        }
    }

    /**
     * Replaces whatever sits in R.id.container and records the step on the back stack, using the
     * fragment's simple class name as both tag and entry name. If the activity is gone the chain
     * stops at null and nothing happens.
     */
    private fun openFragment(fragment: Fragment) {
        this.activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.container, fragment, fragment.javaClass.simpleName)
            ?.addToBackStack(fragment.javaClass.simpleName)
            ?.commit()
    }


    private fun openDrawer() {
        // The drawer is looked up once, when the listener is set; if the activity has no such
        // layout, tapping the icon does nothing.
        val drawer = this.activity?.findViewById<DrawerLayout>(R.id.drawer_layout)
        requireView().findViewById<ImageView>(R.id.ic_burger_menu_invest).setOnClickListener {
            drawer?.openDrawer(GravityCompat.END)
        }
    }
}
