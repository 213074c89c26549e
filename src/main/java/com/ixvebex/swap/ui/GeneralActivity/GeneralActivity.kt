/*
 * Hosts the signed-in main screen, where a bottom navigation bar and an end-side drawer both open
 * fragments into one container, stacking each new one on top. On creation it reads the stored
 * email and access token from shared preferences, shows the email, and asks the server for the
 * home summary and the first avatar. If the home request returns nothing, the user is sent to the
 * welcome screen. The drawer list is rebuilt with a highlighted row after most clicks. The
 * exchange entry chains two balance requests before opening the exchange fragment, or hands off to
 * a bot link, and logout wipes the preferences and restarts at the welcome screen.
 */
package com.ixvebex.swap.ui.GeneralActivity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.DataSetObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.squareup.picasso.Picasso
import com.ixvebex.swap.AccBalance
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.BTC
import com.ixvebex.swap.Currencies
import com.ixvebex.swap.LinkHandler
import com.ixvebex.swap.R
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.WelcomeActivity
import com.ixvebex.swap.ui.BaseBottomSheetFragment
import com.ixvebex.swap.ui.Constants
import com.ixvebex.swap.ui.Fragments.ActivityFragment
import com.ixvebex.swap.ui.Fragments.Contacts.ContactsFragment
import com.ixvebex.swap.ui.Fragments.ExchangeFragment
import com.ixvebex.swap.ui.Fragments.InvestFragment
import com.ixvebex.swap.ui.Fragments.MiningFragment
import com.ixvebex.swap.ui.Fragments.NewWalletFragment
import com.ixvebex.swap.ui.Fragments.SettingsFragment
import com.ixvebex.swap.ui.Fragments.WalletFragment
import com.ixvebex.swap.ui.NavDrawer.ClickListener
import com.ixvebex.swap.ui.NavDrawer.NavigationItemModel
import com.ixvebex.swap.ui.NavDrawer.NavigationRVAdapter
import com.ixvebex.swap.ui.NavDrawer.RecyclerTouchListener

import kotlinx.android.synthetic.main.activity_generale.*

class GeneralActivity: AppCompatActivity() {
    // Replaced by a new instance on every updateAdapter call, so it only ever holds the adapter
    // for the current highlight.
    private lateinit var adapter:NavigationRVAdapter

    // Set in onCreate before any drawer listener runs; the click handlers close it at the END
    // edge.
    lateinit var drawerLayout: DrawerLayout
    // The preferences, REST client and request helper are all created in onCreate, and setAvatar
    // and exchangeDialog depend on them being initialised first.
    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests


    // Each handled item opens a fresh fragment instance on top of the container and reports true
    // so the bar marks it selected; unknown ids return false and leave the selection unchanged.
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener{
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.wallet -> {
                    openFragment(WalletFragment(this@GeneralActivity))
                    walletOpened()
                    return true
                }
                R.id.activity -> {
                    openFragment(ActivityFragment(this@GeneralActivity, null, null, null))
                    activityOpened()
                    return true

                }
                R.id.mining -> {
                    openFragment(MiningFragment(this@GeneralActivity))
                    miningOpened()
                    return true
                }
                R.id.invest -> {
                    openFragment(InvestFragment(this@GeneralActivity))
                    investOpened()
                    return true
                }
                R.id.settings -> {
                    openFragment(SettingsFragment(this@GeneralActivity))
                    settingsOpened()
                    return true
                }
                else -> false
            }
        }
    }

    private fun settingsOpened() {}

    private fun investOpened() {}

    private fun miningOpened() {}

    private fun activityOpened() {}

    private fun filterOpened() {}

    private fun walletOpened() {}


    // Order matters here: the layout must be inflated before the synthetic view properties are
    // touched, and the preferences and request objects must exist before the token is used.
    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generale)
        bottom_navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)


        // The list order defines the drawer positions 0 to 6, and the click handler below switches
        // on those same indices, so reordering this list means reordering the when branches too.
        val items = arrayListOf(
            NavigationItemModel(R.drawable.ic_wallet_nv, getString(R.string.wallet)),
            NavigationItemModel(R.drawable.ic_history_nv, getString(R.string.activity)),
            NavigationItemModel(R.drawable.ic_exchange_nv, getString(R.string.exchange)),
            NavigationItemModel(R.drawable.ic_contacts_nv, getString(R.string.contactTitle)),
            NavigationItemModel(R.drawable.ic_mining_nv, getString(R.string.miningTitle)),
            NavigationItemModel(R.drawable.ic_invest_nv, getString(R.string.invest)),
            NavigationItemModel(R.drawable.ic_exit_nv, getString(R.string.logout))
        )

        drawerLayout = findViewById(R.id.drawer_layout)
        navigation_rv.layoutManager = LinearLayoutManager(this)
        navigation_rv.setHasFixedSize(true)


        // The gear icon and the settings label do the same thing: close the drawer and stack a new
        // settings fragment.
        ic_settings_nv.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.END) // EndGravity: Right
            openFragment(SettingsFragment(this))
        }

        settings_text_nv.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.END) // EndGravity: Right
            openFragment(SettingsFragment(this))
        }

        // Navigation View Header
        sharedPreferences = getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()


        // Falls back to an empty string when no email is stored, so the header shows blank text
        // rather than failing.
        val userEmail = sharedPreferences.getString(Constants.APP_PREFERENCES_EMAIL, "")

        email_view_nd.text = userEmail

        val jwt = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")


        if (jwt != null) {
            // The callback receives null when there is no usable home data; that case is treated
            // as a signed-out session.
            requests.getHome(restClient, jwt) { homeData ->
                if (homeData != null) {
                    // The summary is shown as is after a dollar prefix, e.g. a summaryUsd of 12.5
                    // displays "$ 12.5".
                    balance_text_nv.text = "$ " +homeData.summaryUsd
                } else {
                    // All stored values are wiped before the welcome screen is started, so nothing
                    // from this session survives the redirect.
                    sharedPreferences.edit().clear().apply()
                    val i = Intent(this, WelcomeActivity::class.java)
                    startActivity(i)
                }
            }

            // Runs alongside the home request; the avatar loads independently of whether the home
            // data arrived.
            setAvatar(jwt)
        }


        //Passing each menu item to the ViewHolder with its clickListener
        navigation_rv.addOnItemTouchListener(RecyclerTouchListener(this,object :ClickListener{
            override fun onClick(view: View, position: Int) {
                // Position 1 shows a bottom sheet instead of a fragment, and position 2 needs the
                // token because the exchange path makes authenticated requests.
                when(position){
                    0-> openFragment(NewWalletFragment(this@GeneralActivity))
                    1-> bottomSheetInit()

                    2-> {
                        if (jwt != null) {
                            exchangeDialog(jwt)
                        }
                    }
                    3-> openFragment(ContactsFragment(this@GeneralActivity))
                    4-> openFragment(MiningFragment(this@GeneralActivity))
                    5-> openFragment(InvestFragment(this@GeneralActivity))

                    //logout btn
                    6-> exitDialog()

                }
                // Rebuilding with a new highlight is skipped for logout and mining, so those
                // clicks leave the previously highlighted row marked.
                if(position != 6 && position != 4)  updateAdapter(position,items)

                //Close drawer
                Handler().postDelayed({
                    // Closing is posted 200 ms after the click, so it runs once the branch above
                    // has started its fragment, sheet or dialog.
                    drawerLayout.closeDrawer(GravityCompat.END)
                }, 200)
            }

        }))

        //Setting Rcyclerview Adapter
        updateAdapter(0,items)

        // After a rotation the system restores the open fragments; the wallet is added only on a
        // fresh start, so it doesn't cover the restored screen.
        if (savedInstanceState == null) openFragment(NewWalletFragment(this@GeneralActivity))
    }


    // Only the first entry of the returned list is used; a null response or empty list leaves the
    // header image untouched.
    private fun setAvatar(jwt: String) {
        requests.getAvatarsList(restClient, jwt){
            avatarsList ->
            Log.i("avatarList", avatarsList.toString())

            if(avatarsList != null){
                if(avatarsList.avatarsList.isNotEmpty()){
                    val avatarName = avatarsList.avatarsList[0].name

                    // The URL is built by plain concatenation, e.g. base "B" and name "n1" give
                    // "Bn1.png", so the base must already end in whatever separator the server
                    // expects.
                    val urlToDownload = avatarsList.avatarUrl + avatarName + ".png"

                    Picasso.get()
                        .load(urlToDownload)
                        .into(avatar_nd)
                }
            }
        }
    }


    // Shows a two-item chooser; the first item leads to the in-app exchange and the second to the
    // external bot.
    internal fun exchangeDialog(jwt: String){
        val choices = arrayOf(getString(R.string.dialog_exchange), getString(R.string.dialog_buy_sell))
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.exchange))
            .setItems(choices, object : DialogInterface.OnClickListener {
                override fun onClick(dialog:DialogInterface, which:Int){
                    // The which index points into choices, and the chosen label is matched against the
                    // same string resources, so the two labels must differ.
                    val selected = choices[which]

                    if(selected == getString(R.string.dialog_exchange)){

                        var myBtc: BTC? = null
                        var accBal: ArrayList<Currencies>? = null

                        // The account balance request is issued only inside this callback, so both
                        // results are in hand when the fragment is built.
                        requests.getBalance(restClient, jwt)
                        {
                                btcAccounts ->

                            if(btcAccounts != null) myBtc = btcAccounts.balanceData.btc

                            // accBal is taken from this second response, while myBtc was captured
                            // from the first; both are read once this inner callback runs.
                            requests.getAccBalance(restClient, jwt){
                                accountBalance ->

                                if(accountBalance!= null) accBal = accountBalance.balances

                                // ExchangeFragment takes non-null values, so both captured results
                                // are asserted with !! at this point.
                                openFragment(ExchangeFragment(this@GeneralActivity, myBtc!!, accBal!!))

                            }

                        }

                    }else if(selected == getString(R.string.dialog_buy_sell)){

                        // Leaves the app for the bot chat rather than opening a fragment.
                        goTelegram()


                    }
                }
            })
        val dialog = builder.create()
        // Wraps the list adapter to shrink the item text size
        dialog.setOnShowListener {
            // The dialog's list view and its adapter are read in the show listener, once the
            // dialog has been shown.
            val listView = dialog.listView
            val adapter = listView.adapter

            // Every method delegates to the original adapter unchanged, so item count, ids,
            // enabled state and data observers all behave as before.
            listView.adapter = object : ListAdapter {
                override fun areAllItemsEnabled(): Boolean {
                    return adapter.areAllItemsEnabled()
                }

                override fun isEnabled(position: Int): Boolean {
                    return adapter.isEnabled(position)
                }

                override fun registerDataSetObserver(observer: DataSetObserver?) {
                    adapter.registerDataSetObserver(observer)
                }

                override fun unregisterDataSetObserver(observer: DataSetObserver?) {
                    adapter.unregisterDataSetObserver(observer)
                }

                override fun getCount(): Int {
                    return adapter.count
                }

                override fun getItem(position: Int): Any {
                    return adapter.getItem(position)
                }

                override fun getItemId(position: Int): Long {
                    return adapter.getItemId(position)
                }

                override fun hasStableIds(): Boolean {
                    return adapter.hasStableIds()
                }

                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    // The only change is here: each row view is cast to TextView and its size set
                    // to 12 sp, so the wrapped rows must be plain TextViews.
                    val view = adapter.getView(position, convertView, parent)
                    (view as TextView).textSize = 12f
                    return view
                }

                override fun getItemViewType(position: Int): Int {
                    return adapter.getItemViewType(position)
                }

                override fun getViewTypeCount(): Int {
                    return adapter.viewTypeCount
                }

                override fun isEmpty(): Boolean {
                    return adapter.isEmpty
                }

            }
        }

        dialog.show()



    }

    // Uses the installed messenger app when its package is found, and otherwise hands the same
    // link to LinkHandler.
    internal fun goTelegram(){
       if(isTelegramInstalled("org.telegram.messenger", packageManager)){

            // setPackage limits ACTION_VIEW to that one package, so no app chooser is shown.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://t.me/swap_btc_bot"))
            intent.setPackage("org.telegram.messenger")
            startActivity(intent)

        }else{

           LinkHandler.handleLink("http://t.me/swap_btc_bot", this)
        }
    }

    // getPackageInfo throws NameNotFoundException for an absent package, and that is mapped to
    // false; any other exception is not caught here.
    private fun isTelegramInstalled(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packageName,0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }



    // highlightItemPos is passed straight to NavigationRVAdapter along with the shared item list,
    // and attaching the new adapter redraws the whole drawer.
    internal fun updateAdapter(highlightItemPos:Int, items: ArrayList<NavigationItemModel>){
        adapter = NavigationRVAdapter(items,highlightItemPos)
        navigation_rv.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    // Each call creates and shows a new sheet instance bound to this activity.
    internal fun bottomSheetInit(){
        val fragment = BaseBottomSheetFragment(this)
        fragment.show(supportFragmentManager, fragment.tag)
    }

    // Uses add rather than replace, so earlier fragments stay in the container underneath. The
    // class's simple name serves as both the fragment tag and the back-stack entry name, so two
    // instances of one class share a tag.
    internal fun openFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .add(R.id.container, fragment, fragment.javaClass.simpleName)
            .addToBackStack(fragment.javaClass.simpleName)
            .commit()

        Log.i("javaSimple: ", fragment.javaClass.simpleName)

    }

    fun setToolbarView(title: String, subtitle: String){
    }

    // Back navigation is disabled on this screen
    override fun onBackPressed() {
    }

    // Only the confirm button clears the session; cancel just dismisses the dialog and leaves
    // everything stored.
    internal fun exitDialog(){
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.exit_title))
            .setMessage(getString(R.string.exit_desc))
            .setPositiveButton(getString(R.string.exit_confirm), object : DialogInterface.OnClickListener {
                override fun onClick(dialog:DialogInterface, id:Int){
                clearSharedAndGoToWelcome()
                }
            }).setNegativeButton(getString(R.string._cancel_text)){
                dialog,_->dialog.cancel()
            }
        val dialog = builder.create()
        dialog.show()
    }

    private fun clearSharedAndGoToWelcome(){
        // The clear() call empties the whole "mysettings" file, and apply() writes it
        // asynchronously without waiting before the welcome screen starts. The task is cleared and
        // this screen is finished, so back on the welcome screen does not bring them back.
        sharedPreferences.edit().clear().apply()
        startActivity(Intent(this,WelcomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

}
