/*
 * Shows a user's mining workers for one sub-account at a time, split into active, inactive and
 * dead lists. Once the view exists, a stored token is read and one WorkersAdapter is built per
 * list. The sub-account list is then fetched, the first entry becomes the default, and the three
 * worker lists are requested for it. A popup menu built from the sub-accounts repeats those three
 * requests for the picked one, and three title tabs switch which list is visible. A shared overlay
 * covers loading, and tapping a worker opens WorkerChartFragment on the back stack.
 */
package com.ixvebex.swap.ui.Mining

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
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
import com.ixvebex.swap.Adapters.WorkersAdapter
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.WorkerRequest
import com.ixvebex.swap.Responses.WorkerData
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.Constants

class WorkersFragment() : Fragment() {
    /**
     * The Context argument is ignored and the call delegates to the no-argument constructor, so
     * the context actually used always comes from mCtx below.
     */
    constructor(mCtx: Context) : this()
    /**
     * Resolved by requireContext on first read and cached after that, so it must not be read
     * before the fragment is attached, or requireContext throws.
     */
    val mCtx: Context by lazy { requireContext() }
    /**
     * These three strings are passed both to each WorkersAdapter constructor and as the type field
     * of every WorkerRequest, so one value tags both the adapter and the request for that list.
     */
    private val activeType = "active"
    private val inactiveType = "inactive"
    private val deadType = "dead"
    /**
     * This field and the two below are assigned in onViewCreated, and reading any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fr_workers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()
        val jwt = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        if (jwt != null) {
            init(jwt)
        }
    }

    /**
     * getSubs runs first so the three RecyclerViews already have adapters when a tab is tapped;
     * the click handlers set up after it depend on those adapters for their empty check.
     */
    private fun init(jwt: String) {
        val titleTopBar = requireView().findViewById<TextView>(R.id.toolbar_title)
        getSubs(jwt, titleTopBar)
        choose()
        backButt()
        openDrawer()
    }

    private fun openDrawer() {
        // The drawer is looked up in the hosting activity's layout and may be null, in which case
        // tapping the burger icon does nothing.
        val layout = activity?.findViewById<DrawerLayout?>(R.id.drawer_layout)
        requireView().findViewById<ImageView>(R.id.ic_burger_menu_workers).setOnClickListener {
            layout?.openDrawer(GravityCompat.END)
        }
    }

    /**
     * Each of the three handlers colours its own title golden and the other two blackText, shows
     * its RecyclerView, hides the other two and scrolls back to the top. It shows no_workers_text
     * only when an adapter is attached and holds zero items; for example, inactive with 0 rows
     * shows the text, and with 3 rows hides it.
     */
    private fun choose() {
        requireView().findViewById<TextView>(R.id.active_title).setOnClickListener {
            requireView().findViewById<TextView>(R.id.active_title).setTextColor(resources.getColor(R.color.golden))
            requireView().findViewById<TextView>(R.id.inactive_title).setTextColor(resources.getColor(R.color.blackText))
            requireView().findViewById<TextView>(R.id.dead_title).setTextColor(resources.getColor(R.color.blackText))

            requireView().findViewById<RecyclerView>(R.id.active_w_rv).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.inactive_w_rv).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.dead_w_rv).visibility = View.GONE

            requireView().findViewById<RecyclerView>(R.id.active_w_rv).smoothScrollToPosition(0)
            // If no adapter is attached yet, the else branch runs and the empty text stays hidden.
            if (requireView().findViewById<RecyclerView>(R.id.active_w_rv).adapter != null && requireView().findViewById<RecyclerView>(R.id.active_w_rv).adapter!!.itemCount == 0) {
                requireView().findViewById<TextView>(R.id.no_workers_text).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.no_workers_text).visibility = View.GONE
            }

        }
        requireView().findViewById<TextView>(R.id.inactive_title).setOnClickListener {
            requireView().findViewById<TextView>(R.id.inactive_title).setTextColor(resources.getColor(R.color.golden))
            requireView().findViewById<TextView>(R.id.active_title).setTextColor(resources.getColor(R.color.blackText))
            requireView().findViewById<TextView>(R.id.dead_title).setTextColor(resources.getColor(R.color.blackText))

            requireView().findViewById<RecyclerView>(R.id.inactive_w_rv).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.active_w_rv).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.dead_w_rv).visibility = View.GONE

            requireView().findViewById<RecyclerView>(R.id.inactive_w_rv).smoothScrollToPosition(0)
            if (requireView().findViewById<RecyclerView>(R.id.inactive_w_rv).adapter != null && requireView().findViewById<RecyclerView>(R.id.inactive_w_rv).adapter!!.itemCount == 0) {
                requireView().findViewById<TextView>(R.id.no_workers_text).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.no_workers_text).visibility = View.GONE
            }

        }
        requireView().findViewById<TextView>(R.id.dead_title).setOnClickListener {
            requireView().findViewById<TextView>(R.id.dead_title).setTextColor(resources.getColor(R.color.golden))
            requireView().findViewById<TextView>(R.id.inactive_title).setTextColor(resources.getColor(R.color.blackText))
            requireView().findViewById<TextView>(R.id.active_title).setTextColor(resources.getColor(R.color.blackText))

            requireView().findViewById<RecyclerView>(R.id.dead_w_rv).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.inactive_w_rv).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.active_w_rv).visibility = View.GONE

            requireView().findViewById<RecyclerView>(R.id.dead_w_rv).smoothScrollToPosition(0)
            if (requireView().findViewById<RecyclerView>(R.id.dead_w_rv).adapter != null && requireView().findViewById<RecyclerView>(R.id.dead_w_rv).adapter!!.itemCount == 0) {
                requireView().findViewById<TextView>(R.id.no_workers_text).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.no_workers_text).visibility = View.GONE
            }

        }
    }

    /**
     * The three adapters are created once here and reused for every sub-account switch; later
     * responses only replace their contents through setWorkers.
     */
    private fun getSubs(jwt: String, titleTopBar: View) {
        //popup setup
        val popupMenu = PopupMenu(mCtx, titleTopBar)

        //Adapter and layout manager active
        val rvAdapterActive = WorkersAdapter(mCtx, activeType)
        val layoutManagerActive = LinearLayoutManager(mCtx)
        requireView().findViewById<RecyclerView>(R.id.active_w_rv).layoutManager = layoutManagerActive
        requireView().findViewById<RecyclerView>(R.id.active_w_rv).adapter = rvAdapterActive

        //Adapter and layout manager inactive
        val rvAdapterInactive = WorkersAdapter(mCtx, inactiveType)
        val layoutManagerInactive = LinearLayoutManager(mCtx)
        requireView().findViewById<RecyclerView>(R.id.inactive_w_rv).layoutManager = layoutManagerInactive
        requireView().findViewById<RecyclerView>(R.id.inactive_w_rv).adapter = rvAdapterInactive

        //Adapter and layout manager dead
        val rvAdapterDead = WorkersAdapter(mCtx, deadType)
        val layoutManagerDead = LinearLayoutManager(mCtx)
        requireView().findViewById<RecyclerView>(R.id.dead_w_rv).layoutManager = layoutManagerDead
        requireView().findViewById<RecyclerView>(R.id.dead_w_rv).adapter = rvAdapterDead

        // The overlay is raised before the sub-account request, and the callback returns early
        // once the view is gone, because requireView would throw after onDestroyView.
        animateSome()
        requests.getSubListSimple(restClient, jwt, errorHandler = { if (view != null) stopAnimate() }) { response ->
            if (view == null) return@getSubListSimple
            // With null or empty data the overlay is hidden, no_subaccounts is shown and the three
            // tabs are hidden. No worker requests are sent, and no popup or title click handlers
            // are set.
            if (response!!.data.isNullOrEmpty()) {
                stopAnimate()
                requireView().findViewById<TextView>(R.id.no_subaccounts).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.active_title).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.inactive_title).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.dead_title).visibility = View.GONE
                return@getSubListSimple
            }
            requireView().findViewById<TextView>(R.id.active_title).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.inactive_title).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.dead_title).visibility = View.VISIBLE
            val subList = response.data
            // The first sub-account is the default; its title fills the toolbar and labels any
            // chart opened from the initial lists.
            val byDefault = subList!![0]
            subList.let {
                for (i in it.indices) {
                    // Group, item id and order are all the list index, so in the menu listener
                    // item.itemId indexes straight back into subList; for example, the third entry
                    // has itemId 2 and maps to subList[2].
                    popupMenu.menu.add(i, i, i, it[i].title)
                }
            }
            requireView().findViewById<TextView>(R.id.toolbar_title).text = byDefault.title

            // The three requests for a sub-account differ only in the type string and in which
            // adapter and chart label their callback uses.
            requests.getWorkers(restClient, jwt, WorkerRequest(byDefault.id!!, "BTC", activeType, 0, 15, "")) {
                if (it != null){
                    // A fresh list is built per response; when data is null the adapter keeps its
                    // previous list here (still empty), and a later pick empties it, so no rows
                    // from an earlier sub-account remain.
                    val workersList: ArrayList<WorkerData> = arrayListOf()
                    if (it.data != null) {
                        workersList.addAll(it.data!!)
                        rvAdapterActive.apply {
                            setWorkers(workersList)
                        }.onItemClick = {
                            openFragment(WorkerChartFragment(mCtx, it, "Active", byDefault.title!!))
                        }
                    }
                }
            }

            requests.getWorkers(restClient, jwt, WorkerRequest(byDefault.id!!, "BTC", inactiveType, 0, 15, "")) {
                if (it != null){
                    val workersList: ArrayList<WorkerData> = arrayListOf()
                    if (it.data != null) {
                        workersList.addAll(it.data!!)
                        rvAdapterInactive.apply {
                            setWorkers(workersList)
                        }.onItemClick = {
                            openFragment(WorkerChartFragment(mCtx, it, "Inactive", byDefault.title!!))
                        }
                    }
                }
            }
            requests.getWorkers(restClient, jwt, WorkerRequest(byDefault.id!!, "BTC", deadType, 0, 15, ""), errorHandler = { if (view != null) stopAnimate() }) {
                if (view == null) return@getWorkers
                if (it != null){
                    val workersList: ArrayList<WorkerData> = arrayListOf()
                    if (it.data != null) {
                        workersList.addAll(it.data!!)
                        rvAdapterDead.apply {
                            setWorkers(workersList)
                        }.onItemClick = {
                            openFragment(WorkerChartFragment(mCtx, it, "Dead", byDefault.title!!))
                        }
                    }
                    // The overlay is hidden only from the dead-list callback, or when that request
                    // fails; the active and inactive callbacks never hide it.
                    stopAnimate()
                }
            }
            // The listener captures subList and the three adapters, so every pick reuses the same
            // lists rather than building new ones.
            popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem?): Boolean {
                    // The menu item's toString is its title, which was set from the sub-account
                    // title, so the toolbar and chart labels show the picked name.
                    requireView().findViewById<TextView>(R.id.toolbar_title).text = item.toString()
                    // The overlay is raised for each pick and hidden again only from the dead-list
                    // callback or its errorHandler.
                    animateSome()

                    requests.getWorkers(restClient, jwt, WorkerRequest(subList[item!!.itemId].id!!, "BTC", activeType, 0, 15, "")) {
                        if (it != null){
                            val workersList: ArrayList<WorkerData> = arrayListOf()
                            if (it.data != null) {
                                workersList.addAll(it.data!!)
                                rvAdapterActive.apply {
                                    setWorkers(workersList)
                                }.onItemClick = {
                                    openFragment(WorkerChartFragment(mCtx, it, "Active", item.toString()))
                                }
                            } else rvAdapterActive.setWorkers(workersList)
                        }
                    }

                    requests.getWorkers(restClient, jwt, WorkerRequest(subList[item.itemId].id!!, "BTC", inactiveType, 0, 15, "")) {
                        if (it != null){
                            val workersList: ArrayList<WorkerData> = arrayListOf()
                            if (it.data != null) {
                                workersList.addAll(it.data!!)
                                rvAdapterInactive.apply {
                                    setWorkers(workersList)
                                }.onItemClick = {
                                    openFragment(WorkerChartFragment(mCtx, it, "Inactive", item.toString()))
                                }
                            } else rvAdapterInactive.setWorkers(workersList)
                        }
                    }
                    requests.getWorkers(restClient, jwt, WorkerRequest(subList[item.itemId].id!!, "BTC", deadType, 0, 15, ""), errorHandler = { if (view != null) stopAnimate() }) {
                        if (view == null) return@getWorkers
                        if (it != null){
                            val workersList: ArrayList<WorkerData> = arrayListOf()
                            if (it.data != null) {
                                workersList.addAll(it.data!!)
                                rvAdapterDead.apply {
                                    setWorkers(workersList)
                                }.onItemClick = {
                                    openFragment(WorkerChartFragment(mCtx, it, "Dead", item.toString()))
                                }
                            } else rvAdapterDead.setWorkers(workersList)
                            stopAnimate()
                        }
                    }
                    // Returning true marks the menu click as handled.
                    return true
                }
            })
            // The title and the arrow both open the same popup, and these listeners are set only
            // after a non-empty sub-account list loads, so before that tapping them does nothing.
            requireView().findViewById<TextView>(R.id.toolbar_title).setOnClickListener {
                popupMenu.show()
            }
            requireView().findViewById<ImageView>(R.id.arrow_down).setOnClickListener {
                popupMenu.show()
            }
        }
    }

    private fun backButt() {
        requireView().findViewById<ImageView>(R.id.back_butt_workers).setOnClickListener {
            // Pops the top back-stack entry of the fragment manager this fragment is attached to;
            // if that manager is null, nothing happens.
            fragmentManager?.popBackStack()
        }
    }

    /**
     * Makes the dimming overlay visible and animates it toward half opacity, and shows the
     * progress bar over the lists.
     */
    internal fun animateSome() {
        requireView().findViewById<View>(R.id.animate_workers).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.animate_workers).animate().alpha(0.5f).start()
        requireView().findViewById<ProgressBar>(R.id.progress_workers).visibility = View.VISIBLE
    }

    internal fun stopAnimate() {
        // The fade to zero is started but the view is set to GONE right away, so it vanishes at
        // once; the reset alpha makes the next animateSome fade in again from zero.
        requireView().findViewById<View>(R.id.animate_workers).animate().alpha(0f).start()
        requireView().findViewById<View>(R.id.animate_workers).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progress_workers).visibility = View.GONE
    }

    internal fun openFragment(fragment: Fragment) {
        // Replaces whatever is in R.id.container and records the transaction under the new
        // fragment's simple class name, so Back returns to this screen. The whole chain is skipped
        // when the fragment has no activity.
        activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.container, fragment, fragment.javaClass.simpleName)?.addToBackStack(fragment.javaClass.simpleName)?.commit()
    }
}
