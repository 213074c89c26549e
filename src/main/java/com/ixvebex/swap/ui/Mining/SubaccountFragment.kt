/*
 * Shows the user's subaccounts in a list. Once the view exists, it reads a stored access string
 * from private preferences and dims the screen with an overlay and spinner. It then requests the
 * list, and on reply fills the adapter, reveals one of two create buttons and removes the overlay.
 * Both create buttons swap in a new CreateSubFragment on the back stack, the back arrow pops the
 * stack, and the burger icon opens the activity's drawer. All setup runs from onViewCreated,
 * because every step looks up views through requireView().
 */
package com.ixvebex.swap.ui.Mining

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixvebex.swap.Adapters.SubaccountAdapter
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.SubaccountRequest
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.Constants

/**
 * Uses the host's Context for preferences, the list adapter, the layout manager and each
 * CreateSubFragment it opens.
 */
class SubaccountFragment() : Fragment() {
    /**
     * The argument is not kept; mCtx below always comes from requireContext(), so it can only be
     * read while the fragment is attached.
     */
    constructor(mCtx: Context) : this()
    val mCtx: Context by lazy { requireContext() }

    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return  inflater.inflate(R.layout.fr_subaccounts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()

        // A missing key yields the default and still runs init; only a stored null skips all
        // setup, leaving the buttons without listeners.
        sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")?.let {access->

            init(access)

        }

    }

    /**
     * The overlay must be shown before the request starts, since the reply or error callback is
     * what hides it again.
     */
    private fun init(access: String) {
        animateSome()
        getSubaccounts(access)
        createButt()
        backButt()
        openDrawer()
    }

    /**
     * The drawer is looked up once here; if there is no activity, the click does nothing.
     */
    private fun openDrawer() {
        val drawer = activity?.findViewById<DrawerLayout>(R.id.drawer_layout)

        requireView().findViewById<ImageView>(R.id.ic_burger_menu_subaccounts)
            .setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    drawer?.openDrawer(Gravity.END)

                }
            })


    }

    private fun createButt() {

        requireView().findViewById<Button>(R.id.create_subb_butt_empty)
            .setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    openFragment(CreateSubFragment(mCtx))
                }
            })

        requireView().findViewById<Button>(R.id.create_subb_butt)
            .setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    openFragment(CreateSubFragment(mCtx))
                }
            })

    }

    private fun backButt() {
        requireView().findViewById<ImageView>(R.id.back_butt_sub)
            .setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // Pops the top back-stack entry, returning to whatever screen opened this one.
                    fragmentManager?.popBackStack()
                }
            })


    }

    private fun getSubaccounts(access: String) {

        val subaccountAdapter = SubaccountAdapter(mCtx)
        val manager = LinearLayoutManager(mCtx)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.subaccount_rv)

        recyclerView.layoutManager = manager
        requireView().findViewById<RecyclerView>(R.id.subaccount_rv).adapter = subaccountAdapter

        val req = SubaccountRequest("BTC", 0, 15, true)

        // Callbacks can arrive after the view is destroyed, when requireView() would throw, so
        // both paths check view first. A null response leaves the overlay showing.
        requests.getFullSubList(restClient, access, req, errorHandler = { if (view != null) stopAnimate() }) { subaccountsResponse->
            if (view == null) return@getFullSubList
            subaccountsResponse?.let {res->

                val data = res.data
                // A null or empty list shows the empty-state button instead. For example, three
                // returned items go to the adapter and reveal create_subb_butt.
                if (!data.isNullOrEmpty()){
                    // launch subb list
                    subaccountAdapter.setSubaccounts(data)
                    val butt = requireView().findViewById<Button>(R.id.create_subb_butt)
                    butt.visibility = View.VISIBLE
                } else {
                    // launch info

                    val butt = requireView().findViewById<Button>(R.id.create_subb_butt_empty)
                    butt.visibility = View.VISIBLE

                }

                stopAnimate()


            }

        }


    }

    private fun animateSome() {

        requireView().findViewById<View>(R.id.subaccount_v).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.subaccount_v).animate()
            .alpha(0.5f)
            .start()

        requireView().findViewById<ProgressBar>(R.id.subaccount_pr).visibility = View.VISIBLE
    }

    private fun stopAnimate() {
        requireView().findViewById<View>(R.id.subaccount_v).animate()
            .alpha(0.0f)
            .start()

        requireView().findViewById<View>(R.id.subaccount_v).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.subaccount_pr).visibility = View.GONE
    }

    private fun openFragment(frg: Fragment){

        // The class's simple name serves as both tag and back-stack name, so each click adds
        // another entry; with no activity nothing is committed.
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.replace(R.id.container, frg, frg.javaClass.simpleName)
            ?.addToBackStack(frg.javaClass.simpleName)
            ?.commit()
    }



}
