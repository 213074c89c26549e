/*
 * Shows a user's sub-accounts with two pageable lists for the selected one: payments, and
 * productivity figures in BTC. Once the view exists, onViewCreated reads the stored access token
 * and hands it to init. init wires the tab, back and drawer controls, and getSubList fetches the
 * sub-account list. From that list, getSubList fills a popup menu, loads the first sub-account's
 * first pages and attaches scroll listeners that fetch later pages. Choosing another sub-account
 * in the popup reloads both lists from page one and replaces those listeners. Every network
 * callback first checks that the fragment still has a view, because the helpers here reach widgets
 * through requireView.
 */
package com.ixvebex.swap.ui.Mining

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixvebex.swap.Adapters.ProdAdapter
import com.ixvebex.swap.Adapters.SubEarningAdapter
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.ElectricityRequest
import com.ixvebex.swap.RequestsData.ProductivityRequest
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.Constants

/**
 * The fragment's own context is used for preferences, the popup menu, adapters and layout
 * managers.
 */
class SubEarningFragment(): Fragment() {
    /**
     * Secondary constructor that delegates to the no-argument one; the argument is not kept, and
     * mCtx below always comes from requireContext.
     */
    constructor(mCtx: Context) : this()
    /**
     * Resolved on first use through requireContext, so it must not be read before the fragment is
     * attached; the first read here happens in onViewCreated.
     */
    val mCtx: Context by lazy { requireContext() }
    /**
     * These three are assigned in onViewCreated before init runs; reading any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var restClient: RestClient
    lateinit var sharedPreferences: SharedPreferences
    lateinit var requests: Requests


    /**
     * Only inflates the layout; all wiring waits for onViewCreated, where requireView is already
     * valid.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fr_earning_sub, container, false)
    }

    /**
     * Preferences and the REST helpers are created before init, because init and every callback it
     * registers use them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)

        restClient = RestClient()
        requests = Requests()
        // The saved access token becomes the jwt that every request in getSubList sends.
        sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")?.let { init(it)   }
    }

    private fun init(jwt: String) {
        // The toolbar title is the anchor the popup menu opens from, so it is looked up before
        // getSubList builds the menu.
        val toolbarTitle = requireView().findViewById<TextView>(R.id.toolbar_title)

        // Only getSubList touches the network; the three calls after it just attach click
        // listeners, so their order does not matter.
        getSubList(jwt, toolbarTitle)

        backButt()
        choose()
        openDrawer()
    }

    /**
     * The drawer is looked up in the hosting activity's layout; if the activity is gone or has no
     * such view, drawer is null and the click does nothing.
     */
    private fun openDrawer() {
        val drawer = activity?.findViewById<DrawerLayout>(R.id.drawer_layout)
        requireView().findViewById<ImageView>(R.id.ic_burger_menu_sub_earning).setOnClickListener{
            drawer?.openDrawer(GravityCompat.END)

        }
    }

    /**
     * Going back pops the fragment manager's back stack, which returns to whatever entry was added
     * before this fragment.
     */
    private fun backButt() {
        requireView().findViewById<ImageView>(R.id.back_butt_sub_earn).setOnClickListener{
           fragmentManager?.popBackStack()
        }
    }

    /**
     * Works as a two-tab switch: each title click highlights its own title in golden, dims the
     * other, shows its list, hides the other list and scrolls the shown list to the top.
     */
    private fun choose() {

        requireView().findViewById<TextView>(R.id.earning_title).setOnClickListener{
            requireView().findViewById<TextView>(R.id.earning_title).setTextColor(resources.getColor(R.color.golden))
            requireView().findViewById<TextView>(R.id.productivity_title).setTextColor(resources.getColor(R.color.blackText))
            requireView().findViewById<RecyclerView>(R.id.earn_rv).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.productivity_rv).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.earn_rv).smoothScrollToPosition(0)
        }

        requireView().findViewById<TextView>(R.id.productivity_title).setOnClickListener{
            requireView().findViewById<TextView>(R.id.productivity_title).setTextColor(resources.getColor(R.color.golden))
            requireView().findViewById<TextView>(R.id.earning_title).setTextColor(resources.getColor(R.color.blackText))
            requireView().findViewById<RecyclerView>(R.id.earn_rv).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.productivity_rv).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.productivity_rv).smoothScrollToPosition(0)
        }

    }

    /**
     * Both adapters and layout managers are made once here and shared by every later load,
     * including loads after a popup choice; the scroll listeners read the layout managers to find
     * the end of a list.
     */
    private fun getSubList(jwt:String, view: View) {
        val popup = PopupMenu(mCtx, view)

        var adapterEarnings = SubEarningAdapter(mCtx)
        var payLM = LinearLayoutManager(mCtx)

        var adapterProd = ProdAdapter(mCtx)
        var prodLM = LinearLayoutManager(mCtx)

        requireView().findViewById<RecyclerView>(R.id.earn_rv).apply {
            layoutManager = payLM
            adapter = adapterEarnings
        }

        requireView().findViewById<RecyclerView>(R.id.productivity_rv).apply {
            layoutManager = prodLM
            adapter = adapterProd
        }

        // The overlay stays up until the first payments or productivity callback, success or
        // error, calls stopAnimate.
        animateSome()
        requests.getSubListSimple(
            restClient,
            jwt,
            errorHandler = { if (this.view != null) stopAnimate() }
        ) { response ->
            if (this.view == null) return@getSubListSimple
            // Non-empty data takes this branch; null or empty data goes to the else branch, which
            // shows the no-subaccounts message and hides both tab titles.
            if (response!!.data?.isNotEmpty() == true)
            {
                val subs = response.data!!
                var sub = subs[0]

                for (i in subs.indices) {
                    // The group, id and order of each menu item all equal its index, so
                    // item.itemId in the click listener indexes straight back into subs.
                    popup.menu.add(i, i, i, subs[i].title)
                }

                // The first sub-account is selected by default, and its title is shown until the
                // user picks another.
                requireView().findViewById<TextView>(R.id.toolbar_title).text = sub.title
                var subId = sub.id!!
                // page and isLoadingPay are captured by the scroll listener below and stay alive
                // for as long as that listener is attached.
                var page = 1
                var isLoadingPay = true

                // Requests page 1 with 15 rows per page for the selected sub-account.
                var req = ElectricityRequest(
                       page ,  15, subId, true
                    )

                    requests.getPayments(restClient, jwt, req, errorHandler = { if (this.view != null) stopAnimate() }) {
                        if (this.view == null) return@getPayments
                        // payments gathers every loaded page; later pages are appended to it and the
                        // whole list is handed to the adapter again.
                        var payments = ArrayList(it.data ?: listOf())
                        if ( it.data != null)
                        {
                            adapterEarnings.setPayments(payments)
                        }
                        stopAnimate()

                        // meta.pages is the number of pages the server reports, and the scroll
                        // listener compares it against the current page number.
                        var limit = it.meta?.pages!!


                        requireView().findViewById<RecyclerView>(R.id.earn_rv).apply{
                            // Loads the next page once the list is scrolled to its end
                            addOnScrollListener(object :RecyclerView.OnScrollListener() {
                                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                                    // Only downward scrolls can trigger a load; upward scrolls and
                                    // the zero-delta callback that follows a layout are ignored.
                                    if (dy > 0) {

                                        val visibleItemCount = payLM.childCount
                                        val totalItemCount = payLM.itemCount
                                        val firstVisibleItemPosition = payLM.findFirstVisibleItemPosition()

                                        // Example: with limit 3 the listener loads page 2 and then
                                        // page 3; at page 3 the test 3 > 3 fails and loading
                                        // stops.
                                        if ((limit > page) && isLoadingPay) {
                                            // True when the last item is on screen. Example: 15
                                            // items, first visible position 10 and 5 children on
                                            // screen gives 15 >= 15, so a load starts.
                                            if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                                                // The flag is cleared before the request so further
                                                // scrolls cannot start a second one. It is set again
                                                // when data arrives, or with the page stepped back
                                                // when the request fails; a null-data response
                                                // stops further loading on this list.
                                                isLoadingPay = false
                                                page += 1
                                                req = ElectricityRequest(
                                                    page,  15, subId, true
                                                )
                                                // On failure the flag is set again and the page
                                                // number is stepped back, so the next scroll asks
                                                // for the same page.
                                                requests.getPayments(restClient, jwt, req, errorHandler = { isLoadingPay = true; page -= 1 }) {
                                                    if (it.data != null)
                                                    {payments.addAll(it.data!!)
                                                        adapterEarnings.setPayments(payments)
                                                        isLoadingPay = true
                                                        
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            })
                        }
                    }

                // Productivity keeps its own page counter and flag, so paging one list never
                // blocks the other.
                var prodPage = 1
                var isLoadingProd = true

            // The currency is fixed to BTC here, and the page size of 15 matches the one used in
            // the limit check below.
            var reqProd = ProductivityRequest(
                       sub.id!! ,  "BTC", prodPage, 15
            )


            requests.getProductivity(restClient, jwt, reqProd, errorHandler = { if (this.view != null) stopAnimate() }) {
                    if (this.view == null) return@getProductivity

                    Log.i("prodListBefore: ", emptyList<Any>().toString())

                    var productivityLog = ArrayList(it?.performanceLog ?: listOf())

                   if ( it?.performanceLog != null)
                   {  Log.i("prodList: ", productivityLog.toString())
                       adapterProd.setProductivity(productivityLog)
                   }
                stopAnimate()

                // total counts items rather than pages, which is why the check below multiplies
                // the page number by the page size.
                var limitProd = it?.total!!

                requireView().findViewById<RecyclerView>(R.id.productivity_rv).apply{
                    addOnScrollListener(object :RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                            if (dy > 0) {

                                val visibleItemCount = prodLM.childCount
                                val totalItemCount = prodLM.itemCount
                                val firstVisibleItemPosition = prodLM.findFirstVisibleItemPosition()

                                // Example: with total 40 the listener loads page 2 (15 < 40), then
                                // page 3 (30 < 40), then stops, because 45 is not below 40.
                                if ((limitProd > 15*prodPage) && isLoadingProd) {
                                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                                        isLoadingProd = false
                                        prodPage += 1
                                        reqProd = ProductivityRequest(
                                            sub.id!! ,  "BTC", prodPage, 15
                                        )
                                        // A failed request restores the flag and steps prodPage
                                        // back, so the same page is fetched again on a later
                                        // scroll.
                                        requests.getProductivity(restClient, jwt, reqProd, errorHandler = { isLoadingProd = true; prodPage -= 1 }) {
                                            if (it?.performanceLog != null)
                                            {productivityLog.addAll(it.performanceLog!!)
                                                adapterProd.setProductivity(productivityLog)
                                                isLoadingProd = true

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    })
                }

                }


                    // A choice resets both lists to page 1 for the chosen sub-account; setPayments
                    // and setProductivity are then given fresh lists, replacing what the adapters
                    // showed.
                    popup.setOnMenuItemClickListener { item: MenuItem? ->
                        requireView().findViewById<TextView>(R.id.toolbar_title).text = item.toString()

                        animateSome()
                        // page2 starts at 1 on every choice, but the loading flag is the shared
                        // isLoadingPay, not a new one.
                        var page2 = 1
                        // itemId equals the index in subs, because the menu items were added with
                        // their index as the id.
                        var subId2 = subs[item!!.itemId].id!!
                            var request = ElectricityRequest(
                                page2, 15, subId2, true
                            )

                        requests.getPayments(restClient, jwt, request, errorHandler = { if (this.view != null) stopAnimate() }) {
                            if (this.view == null) return@getPayments
                            val payments = ArrayList(it.data ?: listOf())
                            if ( it.data != null)
                            {adapterEarnings.setPayments(payments)
                            }
                            stopAnimate()

                            // As on the first load, this is a page count that the listener
                            // compares against page2.
                            var limit2 = it.meta?.pages!!

                            // Shares the loading flag with the first sub-account's listener,
                            // which is removed so only the chosen account pages
                            requireView().findViewById<RecyclerView>(R.id.earn_rv).apply{
                                clearOnScrollListeners()
                                addOnScrollListener(object :RecyclerView.OnScrollListener() {
                                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                                        if (dy > 0) {

                                            val visibleItemCount = payLM.childCount
                                            val totalItemCount = payLM.itemCount
                                            val firstVisibleItemPosition = payLM.findFirstVisibleItemPosition()

                                            if ((limit2 > page2) && isLoadingPay) {
                                                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                                                    isLoadingPay = false
                                                    page2 += 1
                                                    request = ElectricityRequest(
                                                        page2, 15, subId2, true
                                                    )
                                                    // On failure the shared flag is set again and page2
                                                    // is stepped back, leaving the listener ready to
                                                    // retry the same page.
                                                    requests.getPayments(restClient, jwt, request, errorHandler = { isLoadingPay = true; page2 -= 1 }) {
                                                        if (it.data != null)
                                                        {payments.addAll(it.data!!)
                                                            adapterEarnings.setPayments(payments)
                                                            isLoadingPay = true
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                })
                            }
                        }

                        // Unlike payments, productivity gets a fresh counter and flag for each
                        // choice, so an earlier account's state cannot block this one.
                        var prodPage2 = 1
                        var isLoadingProd2 = true

                            var reqProd1 = ProductivityRequest(
                                subs[item.itemId].id!!,  "BTC", prodPage2, 15
                            )

                            requests.getProductivity(restClient, jwt, reqProd1, errorHandler = { if (this.view != null) stopAnimate() }) {
                                if (this.view == null) return@getProductivity

                                val productivityLog = ArrayList(it?.performanceLog ?: listOf())

                                if ( it?.performanceLog != null)
                                {adapterProd.setProductivity(productivityLog)
                                }
                                stopAnimate()


                                var limitProd1 = it?.total!!

                                requireView().findViewById<RecyclerView>(R.id.productivity_rv).apply{
                                    // Earlier accounts' listeners go, so only the chosen one pages
                                    clearOnScrollListeners()
                                    addOnScrollListener(object :RecyclerView.OnScrollListener() {
                                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                                            if (dy > 0) {

                                                val visibleItemCount = prodLM.childCount
                                                val totalItemCount = prodLM.itemCount
                                                val firstVisibleItemPosition = prodLM.findFirstVisibleItemPosition()

                                                // Same rule as for the first account: keep loading
                                                // while total is more than page times 15.
                                                if ((limitProd1 > 15*prodPage2) && isLoadingProd2) {
                                                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                                                        isLoadingProd2 = false
                                                        prodPage2 += 1

                                                            reqProd1 = ProductivityRequest(
                                                                subs[item.itemId].id!! ,  "BTC", prodPage2, 15
                                                            )


                                                        // On failure the flag is restored and prodPage2 is
                                                        // stepped back, so the same page is requested again
                                                        // on a later scroll.
                                                        requests.getProductivity(restClient, jwt, reqProd1, errorHandler = { isLoadingProd2 = true; prodPage2 -= 1 }) {
                                                            if (it?.performanceLog != null)
                                                            {productivityLog.addAll(it.performanceLog!!)
                                                                adapterProd.setProductivity(productivityLog)
                                                                isLoadingProd2 = true
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    })
                                }
                            }

                        Log.i("item: ", item.itemId.toString())
                        // Returning true marks the menu click as handled.
                        true
                    }



                // The title and the arrow both open the same popup; both listeners are attached
                // only after the list has arrived, so the popup already holds every sub-account.
                requireView().findViewById<TextView>(R.id.toolbar_title).setOnClickListener{
                    popup.show()
                }

                requireView().findViewById<ImageView>(R.id.arrow_down).setOnClickListener{
                    popup.show()
                }

        } else
            {   stopAnimate()
                // Shown only when the server returns no sub-accounts; the lists stay empty and the
                // tab titles are hidden, so they cannot be switched.
                requireView().findViewById<TextView>(R.id.no_subaccounts_earn).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.earning_title).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.productivity_title).visibility = View.GONE
            }}
    }

    /**
     * Puts a half-transparent overlay and a progress bar over the screen while requests run; it
     * must be called while the view exists, because it uses requireView.
     */
    fun animateSome(){
        requireView().findViewById<View>(R.id.earn_v).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.earn_v).animate().alpha(0.5f).start()
        requireView().findViewById<ProgressBar>(R.id.earn_pb).visibility = View.VISIBLE
    }

    /**
     * Hides the overlay and progress bar again. Callbacks call it only after checking that the
     * view still exists, since requireView throws once the view is destroyed.
     */
    fun stopAnimate(){
        requireView().findViewById<View>(R.id.earn_v).animate().alpha(0f).start()
        requireView().findViewById<View>(R.id.earn_v).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.earn_pb).visibility = View.GONE
    }


}
