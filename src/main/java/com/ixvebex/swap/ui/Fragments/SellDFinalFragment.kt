/*
 * Shows the final step of selling a device: the chosen configuration name, the price in USD, and a
 * sell button. onViewCreated reads the stored access token from shared preferences and hands it to
 * init, which fills the texts and wires the sell and back buttons. The device, configuration and
 * price arrive through the fragment arguments and are read lazily. When two-factor mode is off, a
 * click sends the sell request directly, showing an overlay and progress bar until the error
 * handler or a non-null response calls stopAnimate after a dialog.
 */
package com.ixvebex.swap.ui.Fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.MyDevice
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.SellRequest
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.hideKeyboard
import com.ixvebex.swap.ui.Constants
import com.ixvebex.swap.ui.Fragments.Auth.ConfirmationFaFragment

/**
 * Built with its inputs in the constructor, which keeps them in the arguments the fields below
 * read back.
 */
class SellDFinalFragment() : Fragment() {
    constructor(
        ctx: Context,
        device: MyDevice,
        confText: String,
        price: String
    ) : this() {
        // These keys must match the ones the lazy fields below read back; MyDevice has to be
        // Serializable to go into the bundle.
        arguments = bundleOf("mDevice" to device, "mConf" to confText, "mPrice" to price)
    }
    /**
     * requireContext throws if the fragment is not attached, so the first read has to happen while
     * it is attached; onViewCreated is the first reader.
     */
    val mCtx: Context by lazy { requireContext() }
    val mDevice: MyDevice by lazy { requireArguments().getSerializable("mDevice") as MyDevice }
    /**
     * requireArguments throws when no arguments were set, and !! throws when the key is absent.
     */
    val mConf: String by lazy { requireArguments().getString("mConf")!! }
    val mPrice: String by lazy { requireArguments().getString("mPrice")!! }

    /**
     * All three are assigned in onViewCreated, and reading them earlier throws.
     */
    lateinit var requests: Requests
    lateinit var restClient: RestClient
    lateinit var sharedPreferences: SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fr_sell_d_final, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
        restClient = RestClient()
        requests = Requests()
        // With the empty-string default this lookup yields a non-null value when no token is
        // stored, so init runs with that empty string.
        sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")?.let {
            init(it)
        }

    }

    /**
     * Each step only attaches text or listeners, so nothing is sent until the user taps a button.
     */
    private fun init(jwt: String) {
        setView()
        sell(jwt)
        backButt()
    }

    private fun backButt() {
        view?.findViewById<ImageView>(R.id.back_butt_md)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    hideKeyboard()
                    // Pops the transaction that openFragment-style navigation pushed, returning to
                    // the previous screen.
                    fragmentManager?.popBackStack()
                }
            })
    }

    private fun setView() {
        view?.findViewById<TextView>(R.id.conf_name)?.text = mConf
        view?.findViewById<TextView>(R.id.price_des)?.text = "$mPrice (USD)"
    }

    private fun sell(jwt: String) {
        // With 2FA enabled the sale is confirmed on a separate screen
        if (sharedPreferences.getBoolean(Constants.FA_FLAG, false)) {
            view?.findViewById<Button>(R.id.sell_d_butt_f)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The SellRequest is built at click time, so it carries whatever is in
                        // worker_input then; mDevice.pk!! throws if the device has no pk.
                        openFragment(
                            ConfirmationFaFragment(
                                mCtx,
                                this@SellDFinalFragment.javaClass.simpleName,
                                null, mSellRequest = SellRequest(
                                    mDevice.pk!!,
                                    view?.findViewById<EditText>(R.id.worker_input)?.text.toString()
                                ), null
                            )
                        )


                    }
                })
        } else {
            view?.findViewById<Button>(R.id.sell_d_butt_f)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The overlay goes up before the call so it covers the screen while the
                        // request is pending.
                        animateSome()
                        // errorHandler covers failed calls; a non-null response picks the success
                        // or error dialog from its ok flag, and both branches hide the overlay.
                        requests.sellDevice(
                            restClient, jwt, SellRequest(
                                mDevice.pk!!,
                                view?.findViewById<EditText>(R.id.worker_input)?.text.toString()
                            ), errorHandler = { errorDialog(); stopAnimate() }
                        ) { sellResponse ->
                            if (sellResponse != null) {
                                if (sellResponse.ok) {
                                    successDialog()
                                    stopAnimate()
                                } else {
                                    errorDialog()
                                    stopAnimate()
                                }
                            }
                        }
                    }
                })
        }
    }

    /**
     * The dialog is built on mCtx, so it needs the fragment attached when the response arrives; Ok
     * just cancels it.
     */
    internal fun successDialog() {
        AlertDialog.Builder(mCtx).apply {
            setTitle("Success").setMessage("Transaction successful")
                .setNegativeButton("Ok", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog?.cancel()
                    }
                })
            create().show()
        }
    }

    internal fun errorDialog() {
        AlertDialog.Builder(mCtx).apply {
            setTitle("Error").setMessage("For sale contact support")
                .setNegativeButton("Ok", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog?.cancel()
                    }
                })
            create().show()
        }
    }

    /**
     * Makes the overlay visible and fades it to half opacity behind the progress bar.
     */
    internal fun animateSome() {
        view?.findViewById<View>(R.id.animselldf)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.animselldf)?.animate()?.alpha(0.5f)?.start()
        view?.findViewById<ProgressBar>(R.id.prselldf)?.visibility = View.VISIBLE
    }

    /**
     * Undoes animateSome by hiding the overlay and progress bar, and sets sell_d_cl elevation to
     * 4.
     */
    internal fun stopAnimate() {
        view?.findViewById<View>(R.id.animselldf)?.animate()?.alpha(0f)?.start()
        view?.findViewById<View>(R.id.animselldf)?.visibility = View.GONE
        view?.findViewById<ProgressBar>(R.id.prselldf)?.visibility = View.GONE
        view?.findViewById<ConstraintLayout>(R.id.sell_d_cl)?.elevation = 4f
    }

    /**
     * The transaction replaces the container's content and is added to the back stack under the
     * new fragment's simple class name, so Back returns here.
     */
    private fun openFragment(fragment: Fragment) {
        activity?.supportFragmentManager?.beginTransaction()?.replace(
            R.id.container,
            fragment,
            fragment.javaClass.simpleName
        )?.addToBackStack(fragment.javaClass.simpleName)?.commit()
    }
}
