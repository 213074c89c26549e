/*
 * Shows the details of one history entry on the fr_history_item layout. The entry is stored
 * serialized in the fragment arguments, and the fragment reads it lazily once the view exists.
 * onViewCreated branches on the entry's kind ("transfer", "exchange", "device"), and for transfers
 * also on space, direction and type. Each branch tints the card, picks the icon, fills the amount,
 * fee, status and address rows, and hides the rows it does not use. Amounts go through two private
 * number formatters, the creation time goes through a date formatter, and the back icon pops the
 * back stack.
 */
package com.ixvebex.swap.ui.Fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.ixvebex.swap.HistoryItem
import com.ixvebex.swap.LinkHandler
import com.ixvebex.swap.R
import com.ixvebex.swap.ui.Constants
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The empty primary constructor lets the framework re-create the fragment. The secondary
 * constructor puts the item into the arguments bundle under "mItem", so it survives that
 * re-creation.
 */
class HistoryItemFragment():Fragment() {
    constructor(mCtx:Context,mItem:HistoryItem):this() {
        arguments = bundleOf("mItem" to mItem)
    }
    /**
     * requireContext throws if this is first read while the fragment is detached; its first read
     * happens inside onViewCreated.
     */
    val mCtx:Context by lazy { requireContext() }
    /**
     * Reads back the value the secondary constructor stored. A fragment built with the empty
     * constructor and no arguments throws on first access, and so does one whose stored value is
     * not a HistoryItem.
     */
    val mItem:HistoryItem by lazy { requireArguments().getSerializable("mItem") as HistoryItem }
    /**
     * Assigned in onViewCreated; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sharedPreferences:SharedPreferences

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fr_history_item, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.i("item: ",mItem.toString())
        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES,Context.MODE_PRIVATE)
        // The rate is kept as a string and is only parsed in the BTC transfer branches. A rate
        // the wallet screen hasn't saved yet reads as "", which is no number: the USD row then
        // stays empty.
        val btcRate=sharedPreferences.getString(Constants.BTC_RATE,"")

        // createdAt is taken as seconds since the epoch, and the !! throws if it is null.
        requireView().findViewById<TextView>(R.id.date).text=getString(R.string.date)+ convertUnixToDate(mItem.createdAt!!)

        // A kind other than the three handled falls into the empty else, so the layout keeps its
        // default texts and visibilities.
        when(mItem.kind) {
            "transfer" -> {
                // Any space other than "btc" goes to the fiat transfer branch further down.
                if(mItem.space=="btc"){
                    // Without a linked address the address row and its title are both hidden.
                    // Later lines still set the title text, but it stays invisible.
                    if(mItem.body.linkedAddress!=null){
                        requireView().findViewById<TextView>(R.id.address_tv).text=mItem.body.linkedAddress
                    }else{
                        requireView().findViewById<TextView>(R.id.status_title).visibility=View.GONE
                        requireView().findViewById<TextView>(R.id.address_tv).visibility=View.GONE
                    }
                    if(mItem.body.direction=="send"){
                        requireView().findViewById<ConstraintLayout>(R.id.history_cl).background.setTint(mCtx.resources.getColor(R.color.sendColor))
                        requireView().findViewById<ImageView>(R.id.history_ic).setImageResource(R.drawable.ic_arrow_up)
                        // In this branch sends are stored with a negative amount, and the minus
                        // sign is stripped from the text: -0.0015 formats to "-0.0015" and shows
                        // as "0.0015 (BTC)".
                        val value=convertBalanceBTC(mItem.body.amount).replace("-","")
                        requireView().findViewById<TextView>(R.id.amount).text=value+" (BTC)"
                        // The rate is multiplied by the negated amount so the USD value is
                        // positive: a rate of 30000 and an amount of -0.0015 give 45.
                        btcRate?.toDoubleOrNull()?.let { requireView().findViewById<TextView>(R.id.amount_usd).text= convertBalanceCurrency(it *-mItem.body.amount)+" (USD)" }
                        // The fee is negated before formatting, so a stored fee of -0.0001 shows
                        // as "0.0001".
                        requireView().findViewById<TextView>(R.id.amount_fee).text=getString(R.string._fee_dots)+convertBalanceBTC(-mItem.body.fee)+" (BTC)"
                        requireView().findViewById<TextView>(R.id.status_title).text=getString(R.string._to_address_dots)
                    }else{
                        requireView().findViewById<ConstraintLayout>(R.id.history_cl).background.setTint(mCtx.resources!!.getColor(R.color.receiveColor))
                        requireView().findViewById<ImageView>(R.id.history_ic).setImageResource(R.drawable.ic_arrow_pointing_up)
                        // Received amounts are shown as stored, with no sign handling.
                        requireView().findViewById<TextView>(R.id.amount).text=convertBalanceBTC(mItem.body.amount)+" (BTC)"
                        btcRate?.toDoubleOrNull()?.let { requireView().findViewById<TextView>(R.id.amount_usd).text= convertBalanceCurrency(it *mItem.body.amount)+" (USD)" }
                        requireView().findViewById<TextView>(R.id.amount_fee).visibility=View.GONE
                        requireView().findViewById<TextView>(R.id.status_title).text=getString(R.string._from_address_dots)
                    }
                    // Only "internal" counts as internal: it hides the blockchain button and the
                    // fee row, even for sends, and always shows confirmed. Every other type is
                    // treated as external.
                    when(mItem.body.type){
                        "internal"->{
                            requireView().findViewById<Button>(R.id.blockchain_button).visibility=View.GONE
                            requireView().findViewById<TextView>(R.id.type_title).text=getString(R.string._internal)
                            requireView().findViewById<TextView>(R.id.status).text=getString(R.string._status_confirmed)
                            requireView().findViewById<TextView>(R.id.amount_fee).visibility=View.GONE
                        }
                        else->{
                            requireView().findViewById<Button>(R.id.blockchain_button).visibility=View.VISIBLE
                            requireView().findViewById<TextView>(R.id.status).text=getString(R.string._status_dots)+ mItem.body.status
                            requireView().findViewById<TextView>(R.id.type_title).text=getString(R.string._external)
                            requireView().findViewById<Button>(R.id.blockchain_button).setOnClickListener(object :View.OnClickListener{
                                override fun onClick(view: View?) {
                                    // The link is Constants.BLOCKS followed by the txid, and the
                                    // txid is read when the button is clicked.
                                    LinkHandler.handleLink(Constants.BLOCKS+mItem.body.txid,mCtx)
                                }
                            })
                        }
                    }
                    }else{
                    // Non-BTC transfers have no fee, USD, type or status rows, and the amount is
                    // labelled with the entry's own currency.
                    requireView().findViewById<Button>(R.id.blockchain_button).visibility=View.GONE
                    requireView().findViewById<TextView>(R.id.amount_fee).visibility=View.GONE
                    requireView().findViewById<TextView>(R.id.amount_usd).visibility=View.GONE
                    requireView().findViewById<TextView>(R.id.type_title).visibility=View.GONE
                    requireView().findViewById<TextView>(R.id.status).visibility=View.GONE
                    requireView().findViewById<TextView>(R.id.amount).text= convertBalanceCurrency(mItem.body.amount)+" ("+mItem.body.currency+")"
                    if(mItem.body.direction=="send"){
                        requireView().findViewById<ConstraintLayout>(R.id.history_cl).background.setTint(mCtx.resources.getColor(R.color.sendColor))
                        requireView().findViewById<ImageView>(R.id.history_ic).setImageResource(R.drawable.ic_arrow_up)
                        requireView().findViewById<TextView>(R.id.status_title).text=getString(R.string._to_address_dots)
                        // Sends show the destination address (addressTo), while receives show the
                        // source address (addressFrom).
                        requireView().findViewById<TextView>(R.id.address_tv).text=mItem.body.addressTo
                    }else{
                        requireView().findViewById<ConstraintLayout>(R.id.history_cl).background.setTint(mCtx.resources!!.getColor(R.color.receiveColor))
                        requireView().findViewById<ImageView>(R.id.history_ic).setImageResource(R.drawable.ic_arrow_pointing_up)
                        requireView().findViewById<TextView>(R.id.status_title).text=getString(R.string._from_address_dots)
                        requireView().findViewById<TextView>(R.id.address_tv).text=mItem.body.addressFrom
                    }
                    }

            }
            "exchange" -> {
                // Exchanges always use the golden tint, are always shown as confirmed, and never
                // show an address.
                requireView().findViewById<Button>(R.id.blockchain_button).visibility=View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.history_cl).background.setTint(mCtx.resources!!.getColor(R.color.golden))
                requireView().findViewById<ImageView>(R.id.history_ic).setImageResource(R.drawable.ic_exchange)
                requireView().findViewById<TextView>(R.id.amount_fee).visibility=View.GONE
                // For a send, the main row holds the currency amount and the secondary row holds
                // the BTC amount. For a receive, the main row holds the BTC amount labelled with
                // feeCurrency, and the secondary row holds the negated currency amount.
                if(mItem.body.direction=="send"){
                    requireView().findViewById<TextView>(R.id.amount).text=convertBalanceCurrency(mItem.body.currencyAmount)+" ("+mItem.body.currency+")"
                    requireView().findViewById<TextView>(R.id.amount_usd).text=convertBalanceBTC(mItem.body.amount)+" (BTC)"
                    }else{
                    requireView().findViewById<TextView>(R.id.amount).text=convertBalanceBTC(mItem.body.amount)+" ("+mItem.body.feeCurrency+")"
                    // The !! throws if currencyAmount is null. The negation turns a stored -100
                    // into "100".
                    requireView().findViewById<TextView>(R.id.amount_usd).text= convertBalanceCurrency(-(mItem.body.currencyAmount!!))+" ("+mItem.body.currency+")"
                }
                requireView().findViewById<TextView>(R.id.status).text=getString(R.string._status_confirmed)
                requireView().findViewById<TextView>(R.id.status_title).visibility=View.GONE
                requireView().findViewById<TextView>(R.id.address_tv).visibility=View.GONE
                requireView().findViewById<TextView>(R.id.type_title).text=getString(R.string._exchange)
            }
            "device" ->{
                // Device entries are always priced in USD and shown as confirmed; only the tint
                // and the title depend on direction.
                requireView().findViewById<Button>(R.id.blockchain_button).visibility=View.GONE
                requireView().findViewById<ImageView>(R.id.history_ic).setImageResource(R.drawable.ic_video_card)
                requireView().findViewById<TextView>(R.id.amount_fee).visibility=View.GONE
                requireView().findViewById<TextView>(R.id.status).text=getString(R.string._status_confirmed)
                requireView().findViewById<TextView>(R.id.amount).text=  convertBalanceCurrency(mItem.body.amount)+" (USD)"
                requireView().findViewById<TextView>(R.id.amount_usd).visibility=View.GONE
                requireView().findViewById<TextView>(R.id.status_title).visibility=View.GONE
                requireView().findViewById<TextView>(R.id.address_tv).visibility=View.GONE
                if(mItem.body.direction=="send"){
                    requireView().findViewById<ConstraintLayout>(R.id.history_cl).background.setTint(mCtx.resources!!.getColor(R.color.deviceBuy))
                    requireView().findViewById<TextView>(R.id.type_title).text=getString(R.string._device_purchase)
                }else{
                    requireView().findViewById<ConstraintLayout>(R.id.history_cl).background.setTint(mCtx.resources!!.getColor(R.color.deviceSell))
                    requireView().findViewById<TextView>(R.id.type_title).text=getString(R.string._device_sale)
                }
            }else->{
            }
        }

        // When the fragment is no longer attached, fragmentManager is null and the click does
        // nothing.
        requireView().findViewById<ImageView>(R.id.back_butt_hitsory_item).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                fragmentManager?.popBackStack()
            }

        })
    }


    /**
     * Locale.UK groups thousands with commas and uses a point for decimals. Up to eight fraction
     * digits are kept, so 1234.5 becomes "1,234.5" and 0.123456789 becomes "0.12345679". A null
     * num reaches format(Object), which throws IllegalArgumentException.
     */
    private fun convertBalanceBTC(num: Double?): String {
        val numFormat = NumberFormat.getNumberInstance(Locale.UK)
        numFormat.minimumFractionDigits = 0
        numFormat.maximumFractionDigits = 8 //for the satoshi

        return numFormat.format(num)
    }

    private fun convertBalanceCurrency(num: Double?): String {
        val numFormat = NumberFormat.getNumberInstance(Locale.UK) as DecimalFormat
        // The pattern has no grouping separator, so thousands are not split. The maximum of four
        // fraction digits set next overrides the pattern's two, so 1234.56789 becomes "1234.5679"
        // and 5.0 becomes "5".
        numFormat.applyPattern("###.##")
        numFormat.minimumFractionDigits = 0
        numFormat.maximumFractionDigits = 4
        return numFormat.format(num)
    }

    /**
     * The seconds are truncated to whole seconds before being turned into milliseconds (1.9
     * becomes 1, then 1000 ms). The text uses the device's default locale and time zone.
     */
    private fun convertUnixToDate(unixTime: Double): String {
        val date = Date(unixTime.toLong() * 1000)
        val dateFormat =
            SimpleDateFormat("dd.MM.yyyy")
        return dateFormat.format(date)
    }
}
