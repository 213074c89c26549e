/*
 * Shows a screen of five rescue codes fetched from the server with the access token kept in shared
 * preferences. Once the view exists, onViewCreated builds the preferences, REST client and request
 * objects, then init shows a dimmed overlay with a spinner, requests the codes and wires the
 * buttons. A successful answer fills the five fields and hides the overlay. Each code can be shown
 * or masked and copied to the clipboard, and the user can go on to FragmentAuth4 or back.
 */
package com.ixvebex.swap.ui.Fragments.Auth

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.R
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.ui.Constants

class FragmentAuth3() : Fragment(){
    /**
     * The given context is not stored, so mCtx still comes from requireContext and is valid only
     * while the fragment is attached.
     */
    constructor(ctx: Context) : this()
    /**
     * Resolved on first use, which is in onViewCreated when the fragment is attached, and then
     * cached for the rest of the fragment's life.
     */
    val mCtx: Context by lazy { requireContext() }
    /**
     * These three are set in onViewCreated before init runs, and reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sharedPreferences: SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fr_auth3, container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()

        // The non-null default means a missing token still yields a string, so the null check
        // below guards only against the platform type.
        val jwt = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        if (jwt != null) {
            init(jwt)
        }
    }

    private fun init(jwt : String){
        // The overlay is shown before the request starts, and stopAnimate runs once the request
        // answers or fails.
        animateSome()

        getCodes(jwt)

        copyCode()

        hideText()

        // Going on does not wait for the codes to load; the next fragment is opened even if the
        // request is still running or failed.
        requireView().findViewById<Button>(R.id.resume_butt).setOnClickListener {
            openFragment(FragmentAuth4(mCtx))
        }

        requireView().findViewById<ImageView>(R.id.back_butt_fa3).setOnClickListener {
            // Pops whatever transaction is on top of the back stack, which returns to the previous
            // auth screen when this one was opened through openFragment.
            fragmentManager?.popBackStack()
        }
    }

    // Each flag is true while the matching code is masked
    private fun hideText(){
        // These locals live on because the click lambdas capture them, so each toggle keeps its
        // own state across taps.
        var hidden1 = true
        var hidden2 = true
        var hidden3 = true
        var hidden4 = true
        var hidden5 = true

        requireView().findViewById<ImageView>(R.id.hide_1).setOnClickListener {
            if (!hidden1){
                requireView().findViewById<EditText>(R.id.code_1).transformationMethod = PasswordTransformationMethod.getInstance()
                hidden1 = true
            } else{
                // The first tap on a masked field switches to HideReturnsTransformationMethod,
                // which shows the code in plain text.
                requireView().findViewById<EditText>(R.id.code_1).transformationMethod = HideReturnsTransformationMethod.getInstance()
                hidden1 = false
            }
        }
        requireView().findViewById<ImageView>(R.id.hide_2).setOnClickListener {
            if (!hidden2){
                requireView().findViewById<EditText>(R.id.code_2).transformationMethod = PasswordTransformationMethod.getInstance()
                hidden2 = true
            } else{
                requireView().findViewById<EditText>(R.id.code_2).transformationMethod = HideReturnsTransformationMethod.getInstance()
                hidden2 = false
            }
        }
        requireView().findViewById<ImageView>(R.id.hide_3).setOnClickListener {
            if (!hidden3){
                requireView().findViewById<EditText>(R.id.code_3).transformationMethod = PasswordTransformationMethod.getInstance()
                hidden3 = true
            } else{
                requireView().findViewById<EditText>(R.id.code_3).transformationMethod = HideReturnsTransformationMethod.getInstance()
                hidden3 = false
            }
        }
        requireView().findViewById<ImageView>(R.id.hide_4).setOnClickListener {
            if (!hidden4){
                requireView().findViewById<EditText>(R.id.code_4).transformationMethod = PasswordTransformationMethod.getInstance()
                hidden4 = true
            } else{
                requireView().findViewById<EditText>(R.id.code_4).transformationMethod = HideReturnsTransformationMethod.getInstance()
                hidden4 = false
            }
        }
        requireView().findViewById<ImageView>(R.id.hide_5).setOnClickListener {
            if (!hidden5){
                requireView().findViewById<EditText>(R.id.code_5).transformationMethod = PasswordTransformationMethod.getInstance()
                hidden5 = true
            } else{
                requireView().findViewById<EditText>(R.id.code_5).transformationMethod = HideReturnsTransformationMethod.getInstance()
                hidden5 = false
            }
        }
    }

    private fun copyCode(){
        requireView().findViewById<ImageView>(R.id.copy_ic1).setOnClickListener {
            // Each icon passes both its own field and itself, so copyToCB can change that icon and
            // restore that field.
            copyToCB(requireView().findViewById(R.id.code_1), requireView().findViewById(R.id.copy_ic1))

        }
        requireView().findViewById<ImageView>(R.id.copy_ic2).setOnClickListener {
            copyToCB(requireView().findViewById(R.id.code_2), requireView().findViewById(R.id.copy_ic2))
        }
        requireView().findViewById<ImageView>(R.id.copy_ic3).setOnClickListener {
            copyToCB(requireView().findViewById(R.id.code_3), requireView().findViewById(R.id.copy_ic3))
        }
        requireView().findViewById<ImageView>(R.id.copy_ic4).setOnClickListener {
            copyToCB(requireView().findViewById(R.id.code_4), requireView().findViewById(R.id.copy_ic4))
        }
        requireView().findViewById<ImageView>(R.id.copy_ic5).setOnClickListener {
            copyToCB(requireView().findViewById(R.id.code_5), requireView().findViewById(R.id.copy_ic5))
        }
    }

    private fun getCodes(jwt : String){
        // Both callbacks check view first because requireView inside stopAnimate would throw if
        // the answer arrives after the view was destroyed.
        requests.getRescueCodes(restClient, jwt, errorHandler = { if (view != null) stopAnimate() }){
            if (view == null) return@getRescueCodes
            if (it != null){
                // Assumes the response holds at least five codes; a shorter list throws on the
                // first missing index. A failed request only hides the overlay and spinner.
                requireView().findViewById<EditText>(R.id.code_1).setText(it.codes[0], TextView.BufferType.EDITABLE)
                requireView().findViewById<EditText>(R.id.code_2).setText(it.codes[1], TextView.BufferType.EDITABLE)
                requireView().findViewById<EditText>(R.id.code_3).setText(it.codes[2], TextView.BufferType.EDITABLE)
                requireView().findViewById<EditText>(R.id.code_4).setText(it.codes[3], TextView.BufferType.EDITABLE)
                requireView().findViewById<EditText>(R.id.code_5).setText(it.codes[4], TextView.BufferType.EDITABLE)

                stopAnimate()
            }
        }
    }

    private fun animateSome(){
        // The overlay is made visible, then faded to half opacity, so the form behind it stays
        // dimly visible while loading.
        requireView().findViewById<View>(R.id.animateAuth3).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.animateAuth3).animate().alpha(0.5f).start()
        requireView().findViewById<ProgressBar>(R.id.progressAuth3).visibility = View.VISIBLE

    }

    private fun stopAnimate(){
        requireView().findViewById<View>(R.id.animateAuth3).animate().alpha(0.0F).start()
        requireView().findViewById<View>(R.id.animateAuth3).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressAuth3).visibility = View.GONE

        // The layout gets an elevation of 4 once loading is over.
        requireView().findViewById<ConstraintLayout>(R.id.auth3_cl).elevation = 4f
    }

    private fun copyToCB(keyText : EditText, copy : ImageView){
        // While the copied notice is shown, the code is already on the clipboard and is put back later.
        if (keyText.text.toString() == getString(R.string.copied)) return
        // This keeps the current Editable object, and setText below builds a new buffer, so this
        // one still holds the code when it is put back.
        val code = keyText.text

        val clipboard = this.mCtx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip is labelled "rescue_code" and carries the field's text as plain text.
        val clip = ClipData.newPlainText("rescue_code", keyText.text)
        clipboard.setPrimaryClip(clip)

        copy.setImageResource(R.drawable.ic_verification_mark)
        // Replacing the code with the copied notice is what makes the guard above skip repeated
        // taps until the delay ends.
        keyText.setText(getString(R.string.copied), TextView.BufferType.EDITABLE)
        // Restore the icon and the code after a short delay
        Handler().postDelayed({
            copy.setImageResource(R.drawable.ic_content_copy_black_24dp)
            keyText.setText(code, TextView.BufferType.EDITABLE)
        }, 2500)
    }

    private fun openFragment(fragment: Fragment) {
        // The new fragment replaces this one in R.id.container, and its simple class name serves
        // as both the tag and the back stack entry name, so popBackStack in the next screen
        // returns here.
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.container, fragment, fragment.javaClass.simpleName)
            ?.addToBackStack(fragment.javaClass.simpleName)?.commit()
    }
}
