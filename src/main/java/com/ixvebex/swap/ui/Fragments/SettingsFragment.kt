/*
 * Builds the settings screen. Once the layout is inflated, onViewCreated reads the private
 * preferences file and wires every control. Stored values set the shown email and the starting
 * switch states. The switch listeners either write a flag back or hand off to a 2FA fragment
 * through openFragment, which swaps the activity's container and records a back-stack entry that
 * the back arrow pops. Sign-out wipes all preferences and restarts at WelcomeActivity.
 */
package com.ixvebex.swap.ui.Fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.ixvebex.swap.LinkHandler
import com.ixvebex.swap.R
import com.ixvebex.swap.WelcomeActivity
import com.ixvebex.swap.ui.Constants
import com.ixvebex.swap.ui.Fragments.Auth.ConfirmationFaFragment
import com.ixvebex.swap.ui.Fragments.Auth.FragmentAuth1

import de.cketti.mailto.EmailIntentBuilder

class SettingsFragment() : Fragment() {
    /**
     * The argument is not kept. mCtx is taken from requireContext() the first time it is read and
     * cached after that, so it is only valid once the fragment is attached.
     */
    constructor(mCtx: Context) : this()
    val mCtx: Context by lazy { requireContext() }

    /**
     * Assigned in onViewCreated before any listener that reads it is registered, so the listeners
     * and clearSharedAndGoToWelcome always see it set.
     */
    lateinit var sharedPreferences: SharedPreferences
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fr_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        backButt()
        openDrawer()

        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        // Shows the saved account email, or an empty label when none is stored.
        requireView().findViewById<TextView>(R.id.user_email).text = sharedPreferences.getString(Constants.APP_PREFERENCES_EMAIL, "")


        // Set before the listener below is attached, so restoring a stored true writes nothing
        // back.
        if (sharedPreferences.getBoolean(Constants.APP_PREFERENCES_FINGER_ENABLE, false))
            requireView().findViewById<Switch>(R.id.touchid_switcher).isChecked = true
        // The stored fingerprint flag simply mirrors the switch: each toggle writes isChecked
        // straight through with apply().
        requireView().findViewById<Switch>(R.id.touchid_switcher).setOnCheckedChangeListener(object :CompoundButton.OnCheckedChangeListener{
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        sharedPreferences.edit().putBoolean(Constants.APP_PREFERENCES_FINGER_ENABLE, true).apply()
                    }
                    else{
                        sharedPreferences.edit().putBoolean(Constants.APP_PREFERENCES_FINGER_ENABLE, false).apply()
                    }
                }
        })
        // Checked before the listener exists. Otherwise restoring a saved "2FA" of true would open
        // the 2FA setup flow every time this screen is shown. The switch keeps no view state of
        // its own, so coming back from an unfinished setup shows "2FA" and opens nothing.
        if (sharedPreferences.getBoolean(Constants.FA_FLAG, false))
            requireView().findViewById<Switch>(R.id.fa_switcher).isChecked = true
        requireView().findViewById<Switch>(R.id.fa_switcher).isSaveEnabled = false
        // This listener never writes FA_FLAG itself. Checking opens the setup flow, and unchecking
        // opens ConfirmationFaFragment, which gets this class's simple name and three null
        // arguments.
        requireView().findViewById<Switch>(R.id.fa_switcher).setOnCheckedChangeListener(object :CompoundButton.OnCheckedChangeListener{
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        startSet2FA()
                    }
                    else {
                        openFragment(ConfirmationFaFragment(mCtx, this@SettingsFragment::class.java.simpleName, null, null, null))
                    }

                }
            })
        // Both document rows pass a fixed address to LinkHandler.handleLink with this fragment's
        // context.
        requireView().findViewById<ConstraintLayout>(R.id.agreement_ll).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                LinkHandler.handleLink("https://crypto-app.example/wp-content/uploads/2019/12/Пользовательское_соглашение.pdf", mCtx)
            }
        })
        requireView().findViewById<ConstraintLayout>(R.id.policy_ll).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                LinkHandler.handleLink("https://crypto-app.example/wp-content/uploads/2019/12/Политика_конфиденциальности.pdf", mCtx)
            }
        })

        requireView().findViewById<Button>(R.id.logout_butt).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                exitDialog()
            }
        })

        sendEmailBug()
    }


    private fun startSet2FA() {
        openFragment(FragmentAuth1(mCtx))
    }



    private fun backButt(){
        requireView().findViewById<ImageView>(R.id.settings_back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Pops the latest back-stack entry, such as one pushed by openFragment. With a
                // null manager the tap does nothing.
                fragmentManager?.popBackStack()
            }
        })
    }

    /**
     * Only the positive button signs out. The negative button just cancels the dialog and leaves
     * all stored data untouched.
     */
    private fun exitDialog(){
        var builder = AlertDialog.Builder(mCtx)
        builder.setTitle(getString(R.string.exit_title))
            .setMessage(getString(R.string.exit_desc))
            .setPositiveButton(getString(R.string.exit_confirm), object : DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface, which: Int) {
                    clearSharedAndGoToWelcome()
                }
            })
            .setNegativeButton(getString(R.string._cancel_text), object : DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.cancel()
                }
            })
        var dialog = builder.create()
        dialog.show()
    }

    private fun sendEmailBug() {
        requireView().findViewById<TextView>(R.id.report_bug).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The body lists the manufacturer, the model and the SDK level. For example,
                // SDK_INT 33 ends it with " | v.: 33".
                val bodyEmail = Build.MANUFACTURER + " " + Build.MODEL + " | v.: " + Build.VERSION.SDK_INT
                // The subject embeds the saved email, read at tap time. With none stored it reads
                // "Account problem []".
                val emailIntent = EmailIntentBuilder.from(mCtx)
                    .to("support@crypto-app.example")
                    .subject("Account problem [" + sharedPreferences.getString(Constants.APP_PREFERENCES_EMAIL, "") + "]")
                    .body(bodyEmail)
                    .build()
                startActivity(emailIntent)
            }
        })
    }


    private fun clearSharedAndGoToWelcome(){
        // clear() drops every key in this preferences file, including the email and both switch
        // flags, so the next sign-in starts from the defaults.
        sharedPreferences.edit().clear().apply()
        // The task is cleared and the signed-in screens close, so back on the welcome screen does
        // not return to them.
        startActivity(Intent(mCtx, WelcomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        // requireActivity() throws if the fragment is no longer attached when the button is
        // pressed.
        requireActivity().finish()
    }


    private fun openFragment(fragment: Fragment) {
        // The fragment's simple class name serves as both the tag and the back-stack name. If the
        // fragment has no activity, the whole transaction is skipped.
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.replace(R.id.container, fragment, fragment::class.java.simpleName)
            ?.addToBackStack(fragment::class.java.simpleName)
            ?.commit()
    }

    private fun openDrawer() {
        // The drawer is looked up once, when the listener is set. If the host has no
        // drawer_layout, taps on the icon do nothing; otherwise the drawer opens from the end
        // edge.
        val drawerLayout = activity?.findViewById<DrawerLayout>(R.id.drawer_layout)
        requireView().findViewById<ImageView>(R.id.ic_burger_menu_settings).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                drawerLayout?.openDrawer(Gravity.END)
            }
        })
    }

}
