/*
 * Shows a checkout screen for a device purchase and sends the purchase when the user swipes the
 * confirm button. The request and the total amount arrive through the fragment arguments.
 * onViewCreated loads shared preferences, creates the REST client and request helper, and reads
 * the stored access token. It then calls init, which fills in the amount, date and summed quantity
 * and wires up the document links, the back button and the swipe button. On a swipe the handler
 * first checks the terms checkbox, then either opens a confirmation screen or calls buyDevices
 * directly, depending on a stored 2FA flag.
 */
package com.ixvebex.swap.ui.Fragments

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.ebanx.swipebtn.OnActiveListener
import com.ebanx.swipebtn.SwipeButton
import com.ixvebex.swap.Api.Requests
import com.ixvebex.swap.LinkHandler
import com.ixvebex.swap.R
import com.ixvebex.swap.RequestsData.BuyDeviceRequest
import com.ixvebex.swap.RestClient
import com.ixvebex.swap.hideKeyboard
import com.ixvebex.swap.ui.Constants
import com.ixvebex.swap.ui.Fragments.Auth.ConfirmationFaFragment

import java.util.Date

class BuyDeviceFragment() :
    Fragment() {
    /**
     * Both values are put into the arguments bundle rather than into fields, so the lazy
     * properties below can read them back even when the system recreates the fragment through the
     * empty constructor; the context parameter is not stored.
     */
    constructor(mCtx: Context, mDevices: BuyDeviceRequest, mAmount: Double) : this() {
        arguments = bundleOf("mDevices" to mDevices, "mAmount" to mAmount)
    }
    /**
     * Each lazy value is resolved on first access, which must come after attach: requireContext
     * and requireArguments throw if the fragment has no context or no arguments, and getDouble
     * yields 0.0 when the key is absent.
     */
    val mCtx: Context by lazy { requireContext() }
    val mDevices: BuyDeviceRequest by lazy { requireArguments().getSerializable("mDevices") as BuyDeviceRequest }
    val mAmount: Double by lazy { requireArguments().getDouble("mAmount") }
    /**
     * Assigned in onViewCreated; reading these earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sharedPreferences: android.content.SharedPreferences
    lateinit var restClient: RestClient
    lateinit var requests: Requests


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fr_buy_device, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.i("finalList: ", "${mDevices}")
        sharedPreferences = mCtx.getSharedPreferences(
            Constants.APP_PREFERENCES,
            Context.MODE_PRIVATE
        )
        restClient = RestClient()
        requests = Requests()
        val jwt: String? = sharedPreferences.getString(Constants.APP_PREFERENCES_ACCESS, "")
        // The screen is filled and the swipe button wired only when getString returns a non-null
        // token.
        if (jwt != null) {
            init(jwt)

        }

    }

    private fun init(jwt: String) {
        val amount: TextView = requireView().findViewById(R.id.amount)
        amount.text = "$mAmount (USD)"
        val date: TextView = requireView().findViewById(R.id.bd_date)
        date.text = getCurrentDate()
        val quantity: TextView = requireView().findViewById(R.id.bd_q)
        // countQuantity adds up the count of every position, so it shows the number of units
        // rather than the number of positions.
        quantity.text = countQuantity()
        setTosPP()
        setSwipeButton(jwt)
        backButt()
    }

    private fun backButt() {
        val backButt = requireView().findViewById<ImageView>(R.id.back_butt_pay)

        backButt.setOnClickListener {
            hideKeyboard()
            // Removes the top back stack entry, which returns to the screen that opened this one
            // through a back-stack transaction.
            fragmentManager?.popBackStack()

        }
    }

    private fun setSwipeButton(jwt: String) {
        // When the flag was never stored it defaults to false, so the purchase is sent directly
        // from this screen.
        if (sharedPreferences.getBoolean(Constants.FA_FLAG, false)) {
            // With 2FA enabled the purchase is confirmed on a separate screen
            val swipeBtn = requireView().findViewById<SwipeButton>(R.id.swipe_btn_bd)
            swipeBtn.setOnActiveListener(object : OnActiveListener {
                override fun onActive() {
                    val termsAgree: CheckBox = requireView().findViewById(R.id.checkbox_terms)
                    if (termsAgree.isChecked) {
                        // The purchase is left to the confirmation screen, which receives the
                        // device positions and this class's simple name; the two trailing
                        // arguments are null.
                        openFragment(ConfirmationFaFragment(mCtx, this@BuyDeviceFragment::class.java.simpleName, mDevices.positions, null, null))
                        // Switches the swipe button's state back after activation so that a later
                        // swipe can trigger onActive again; every branch below does the same.
                        swipeBtn.toggleState()
                    } else {
                        termsDialog()
                        swipeBtn.toggleState()
                    }
                }

            })


        } else {
            val swipeBtn = requireView().findViewById<SwipeButton>(R.id.swipe_btn_bd)
            swipeBtn.setOnActiveListener(object : OnActiveListener {
                override fun onActive() {
                    val termsAgree: CheckBox = requireView().findViewById(R.id.checkbox_terms)
                    if (termsAgree.isChecked) {
                        // A failed request and any nonzero status both count as failure. Only
                        // status 0 shows the success dialog.
                        requests.buyDevices(restClient, jwt, mDevices, errorHandler = {
                            if (isAdded) { errorDialog(); swipeBtn.toggleState() }
                        }) { res ->
                            if (!isAdded) return@buyDevices

                            // A null response counts as failure, the same as any status other than
                            // 0.
                            if (res != null && res.status == 0) {
                                successDialog()
                                swipeBtn.toggleState()
                            } else {

                                errorDialog()
                                swipeBtn.toggleState()
                            }

                        }
                    } else {
                        termsDialog()
                        swipeBtn.toggleState()
                    }


                }

            })
        }


    }

    private fun countQuantity(): String {
        val positions = mDevices.positions
        var total = 0
        // Example: positions with counts 2 and 3 give total 5; an empty list gives 0.
        for (i in positions.indices) {
            total += positions[i].count
        }
        return mCtx.resources.getString(R.string.quantity2) + total.toString()
    }

    private fun getCurrentDate(): String {
        // Formats today as a two-digit day, a two-digit month and a four-digit year separated by
        // dots, in the device's default time zone.
        val sdf = java.text.SimpleDateFormat("dd.MM.yyyy")
        val currentDate = sdf.format(Date())
        return mCtx.resources.getString(R.string.date) + currentDate
    }

    private fun setTosPP() {
        val tos: TextView = requireView().findViewById(R.id.tos)
        tos.setOnClickListener {
            // Each label opens its PDF through LinkHandler, using this fragment's context.
            LinkHandler.handleLink(
                "https://company.example/uploads/Пользовательское_соглашение.pdf",
                mCtx
            )
        }
        val pp: TextView = requireView().findViewById(R.id.pp)
        pp.setOnClickListener {
            LinkHandler.handleLink(
                "https://company.example/uploads/Политика_конфиденциальности.pdf",
                mCtx
            )
        }
    }


    /**
     * The Ok button only dismisses the dialog; the user stays on this screen.
     */
    fun successDialog() {
        val successDialog = AlertDialog.Builder(mCtx)
        successDialog.setTitle(getString(R.string._success_title))
            .setMessage(getString(R.string._trans_successful_dialog))
            .setNegativeButton("Ok") { dialog, _ ->
                dialog.cancel()
            }

        val alert = successDialog.create()
        alert.show()
    }

    fun termsDialog() {
        val termsDialog = AlertDialog.Builder(mCtx)
        termsDialog.setTitle(getString(R.string._error_title))
            .setMessage(getString(R.string.terms_policy_error))
            .setNegativeButton("Ok") { dialog, _ ->
                dialog.cancel()
            }
        val alert = termsDialog.create()
        alert.show()

    }

    /**
     * This dialog is shown for both a failed request and a nonzero status, and it always uses the
     * insufficient-funds message.
     */
    fun errorDialog() {
        val errorDialog = AlertDialog.Builder(mCtx)
        errorDialog.setTitle(R.string._error_title)
            .setMessage(getString(R.string.insufficient_funds_error))
            .setNegativeButton("Ok") { dialog, _ ->
                dialog.cancel()
            }

        val alert = errorDialog.create()
        alert.show()
    }




    private fun openFragment(fr: Fragment) {

        // The new screen replaces the container's content and is added to the back stack under its
        // class's simple name, so popping the stack returns here. The calls are null-safe, so
        // nothing happens when the fragment has no activity.
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.container, fr, fr::class.java.simpleName)
            ?.addToBackStack(fr::class.java.simpleName)
            ?.commit()
    }
}
