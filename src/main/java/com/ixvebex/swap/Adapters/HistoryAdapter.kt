/*
 * Shows transaction history items in a RecyclerView. setHistory replaces the whole list, and
 * onBindViewHolder then picks the icon, title, amounts and date. It chooses them first by item
 * kind ("exchange", "transfer", "device"), then by space and direction. For transfers in the "btc"
 * space, it converts coin amounts to dollars using rate strings read from shared preferences. A
 * tap on a row hands the item at that row's current position to onItemClick.
 */
package com.ixvebex.swap.Adapters

import android.content.Context
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.ixvebex.swap.ConvertCurrencies
import com.ixvebex.swap.HistoryItem
import com.ixvebex.swap.R
import com.ixvebex.swap.ui.Constants

import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HistoryAdapter(private val mCtx: Context) :
        RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {
    /**
     * This list is filled only through setHistory, and both binding and clicks read from it by
     * adapter position.
     */
    private val historyList = ArrayList<HistoryItem>()
    /**
     * The host sets this callback, and while it stays null, taps on rows do nothing.
     */
    var onItemClick: ((HistoryItem) -> Unit)? = null


    /**
     * Assigned from the context during each bind that needs rates, and read only inside that same
     * bind.
     */
    lateinit var  sharedPreferences : SharedPreferences


    override fun getItemCount(): Int {
        return historyList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryAdapter.HistoryViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.history_item, parent, false)
        return HistoryViewHolder(view)
    }

    /**
     * Uses UK symbols with grouping and up to eight fraction digits, dropping trailing zeros, so
     * 1234.5 becomes "1,234.5" and 0.00012000 becomes "0.00012".
     */
    private fun convertBalanceBTC(double: Double?): String {

        val format = NumberFormat.getNumberInstance(Locale.UK)
        format.minimumFractionDigits = 0
        format.maximumFractionDigits = 8

        return format.format(double)

    }

    /**
     * The pattern "###.##" turns off grouping, and the later maximum of 4 overrides the pattern's
     * two decimals. For example, 1234.56789 becomes "1234.5679" and 12.0 becomes "12".
     */
    private fun convertBalanceCurrency(double: Double?): String {

        val format = NumberFormat.getNumberInstance(Locale.UK) as DecimalFormat
        format.applyPattern("###.##")
        format.maximumFractionDigits = 4
        format.minimumFractionDigits = 0

        return format.format(double)

    }

    /**
     * The input is seconds since the epoch, cut to whole seconds and multiplied by 1000 for Date.
     * The result is formatted as day, short month name and 24-hour time, in the device's default
     * locale and time zone.
     */
    private fun convertUnixToDate(unix: Double): String {
        val date = Date(unix.toLong() * 1000)
        val formatter = SimpleDateFormat("dd MMM, HH:mm")
        return formatter.format(date)
    }

    inner class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgIc: ImageView = itemView.findViewById(R.id.history_ic)
        val imgBack: ConstraintLayout = itemView.findViewById(R.id.history_cl)
        val type: TextView = itemView.findViewById(R.id.title_h)
        val amount: TextView = itemView.findViewById(R.id.amount_h)
        val amountTo: TextView = itemView.findViewById(R.id.amount_to_h)
        val date: TextView = itemView.findViewById(R.id.date_h)

        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while a row is being removed or not yet laid out,
                // and this check stops it from being used as an index.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClick?.invoke(historyList[adapterPosition])
            }
        }


    }

    override fun onBindViewHolder(holder: HistoryAdapter.HistoryViewHolder, position: Int) {

        val currentItem = historyList[position]
        // A recycled row may still carry the pending grey of an unconfirmed transfer.
        holder.imgIc.clearColorFilter()

        when (currentItem.kind) {
            "exchange" -> {

                    holder.type.text = mCtx.resources.getString(R.string._exchange)
                    holder.imgIc.setImageResource(R.drawable.ic_exchange)
                    holder.date.text = convertUnixToDate(currentItem.createdAt!!)

                        // Resets visibility, because a fiat transfer bound earlier to this holder
                        // may have hidden amountTo.
                        holder.amountTo.visibility = View.VISIBLE

                    // For a send, the fiat amount spent is the main line and BTC is the second
                    // line. Otherwise, the BTC amount is labelled with feeCurrency, and
                    // currencyAmount is negated so that -50.0 shows as 50.
                    if(currentItem.body.direction == "send"){
                        holder.amount.text = convertBalanceCurrency(currentItem.body.currencyAmount) + " " + currentItem.body.currency
                        holder.amountTo.text = convertBalanceBTC(currentItem.body.amount) + " " + "BTC"
                    } else {
                        holder.amount.text = convertBalanceBTC(currentItem.body.amount) + " " + currentItem.body.feeCurrency
                        holder.amountTo.text = convertBalanceCurrency(-1*currentItem.body.currencyAmount!!) + " " + currentItem.body.currency
                    }
            }
            "transfer" -> {
                // The date is set before the space check, so transfers in every space show it.
                holder.date.text = convertUnixToDate(currentItem.createdAt!!)

                // Only "btc" space transfers show a second line; other spaces show one fiat amount
                // and hide amountTo.
                if (currentItem.space == "btc") {

                    holder.amountTo.visibility = View.VISIBLE

                    // If a status is present, a confirmed transfer shows its dollar value. An
                    // unconfirmed one shows progress instead, built as the string resource
                    // followed by confirmations, "/", and confirmationsRequired.
                    if(currentItem.body.status != null){

                        if(currentItem.body.status == "confirmed"){

                            // Rates are kept as strings, with BTC under Constants.BTC_RATE and the
                            // others under literal keys. The amount is multiplied by the matching
                            // rate and the minus sign is removed, so -0.5 BTC at "40000" gives
                            // -20000, which is shown without its sign.
                            sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
                            val btcRate = sharedPreferences.getString(Constants.BTC_RATE,"")
                            val ltcRate = sharedPreferences.getString("ltcRate","")
                            val bchRate = sharedPreferences.getString("bchRate","")

                            when(currentItem.body.coin){
                                "BTC" ->{
                                    holder.amountTo.text = "$" + " " + ConvertCurrencies.convertBalanceCurrencyDouble2decimals(currentItem.body.amount*btcRate!!.toDouble())!!.replace("-","")
                                }
                                "LTC" ->{
                                    holder.amountTo.text = "$" + " " + ConvertCurrencies.convertBalanceCurrencyDouble2decimals(currentItem.body.amount*ltcRate!!.toDouble())!!.replace("-","")
                                }
                                "BCH" ->{
                                    holder.amountTo.text = "$" + " " + ConvertCurrencies.convertBalanceCurrencyDouble2decimals(currentItem.body.amount*bchRate!!.toDouble())!!.replace("-","")
                                }
                            }

                        } else{

                            holder.amountTo.text = mCtx.getString(R.string.confirmations_history) + currentItem.body.confirmations + "/" + currentItem.body.confirmationsRequired

                        }

                    }else if(currentItem.body.type == "internal"){

                        sharedPreferences = mCtx.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE)
                        val btcRate = sharedPreferences.getString(Constants.BTC_RATE,"")
                        val ltcRate = sharedPreferences.getString("ltcRate","")
                        val bchRate = sharedPreferences.getString("bchRate","")

                        when(currentItem.body.coin){
                            "BTC" ->{
                                holder.amountTo.text = "$" + " " + ConvertCurrencies.convertBalanceCurrencyDouble2decimals(currentItem.body.amount*btcRate!!.toDouble())!!.replace("-","")
                            }
                            "LTC" ->{
                                holder.amountTo.text = "$" + " " + ConvertCurrencies.convertBalanceCurrencyDouble2decimals(currentItem.body.amount*ltcRate!!.toDouble())!!.replace("-","")
                            }
                            "BCH" ->{
                                holder.amountTo.text = "$" + " " + ConvertCurrencies.convertBalanceCurrencyDouble2decimals(currentItem.body.amount*bchRate!!.toDouble())!!.replace("-","")
                            }
                        }

                    }


                    if (currentItem.body.direction == "send") {
                        // A send with a status other than "confirmed" is marked pending. The
                        // SRC_IN filter paints the icon's opaque pixels pending_grey, and
                        // clearColorFilter at the top of the bind undoes it on reuse.
                        holder.imgIc.setImageResource(R.drawable.ic_send)

                        if(currentItem.body.status != null){

                            if(currentItem.body.status != "confirmed"){
                                holder.imgIc.setColorFilter(ContextCompat.getColor(mCtx, R.color.pending_grey), android.graphics.PorterDuff.Mode.SRC_IN)
                            }
                        }


                        holder.type.text = mCtx.getString(R.string._sent)
                        // Sent amounts may be negative and are shown without the sign; received
                        // amounts are shown as given.
                        val amountText = convertBalanceBTC(currentItem.body.amount).replace("-","")
                        holder.amount.text = amountText + " " + currentItem.body.coin

                    } else {

                        // Only an explicit true marks a card deposit; false or any other value
                        // falls through to an ordinary receive.
                        if(currentItem.body.fromExternalExchange == true){

                            holder.imgIc.setImageResource(R.drawable.ic_card)
                            holder.type.text = mCtx.getString(R.string.card_deposit)

                        } else {

                            holder.imgIc.setImageResource(R.drawable.ic_recieve)
                            holder.type.text = mCtx.getString(R.string._received)


                        }

                        if(currentItem.body.status != null){

                            if(currentItem.body.status != "confirmed"){
                                holder.imgIc.setColorFilter(ContextCompat.getColor(mCtx, R.color.pending_grey), android.graphics.PorterDuff.Mode.SRC_IN)
                            }
                        }

                        holder.amount.text = convertBalanceBTC(currentItem.body.amount) + " " + currentItem.body.coin

                    }
                } else {

                    // Fiat-space transfers use the fiat formatter with the currency code, and no
                    // pending grey is ever applied on this branch.
                    holder.amount.text = convertBalanceCurrency(currentItem.body.amount) + " " + currentItem.body.currency
                    holder.amountTo.visibility = View.GONE

                    if (currentItem.body.direction == "send") {
                        holder.imgIc.setImageResource(R.drawable.ic_send)

                        holder.type.text = mCtx.getString(R.string._sent)

                    } else {

                        if(currentItem.body.fromExternalExchange == true){

                            holder.imgIc.setImageResource(R.drawable.ic_card)
                            holder.type.text = mCtx.getString(R.string.card_deposit)

                        } else {

                            holder.imgIc.setImageResource(R.drawable.ic_recieve)
                            holder.type.text = mCtx.getString(R.string._received)

                        }

                    }

                }
            }
            "device" -> {

                // Clears the text but leaves visibility as it was, so amountTo stays visible or
                // hidden as the previous bind left it.
                holder.amountTo.text = ""

                holder.date.text = convertUnixToDate(currentItem.createdAt!!)


                // "send" means a device purchase; any other direction is shown as a sale, with the
                // fiat amount and currency in both cases.
                if(currentItem.body.direction == "send"){

                    holder.imgIc.setImageResource(R.drawable.ic_device_activity)
                    holder.type.text = mCtx.getString(R.string._device_purchase)
                    holder.amount.text = convertBalanceCurrency(currentItem.body.amount) + " " + currentItem.body.currency


                } else {
                    holder.imgIc.setImageResource(R.drawable.ic_device_sell_activity)
                    holder.type.text = mCtx.getString(R.string._device_sale)
                    holder.amount.text = convertBalanceCurrency(currentItem.body.amount) + " " + currentItem.body.currency

                }

            }
        }
    }

    /**
     * Copies the caller's items into the adapter's own list, so later changes to the caller's list
     * appear only after another setHistory call. notifyDataSetChanged then rebinds every visible
     * row, and passing an empty list clears the display.
     */
    fun setHistory(history: ArrayList<HistoryItem>) {
        this.historyList.clear()
        this.historyList.addAll(history)
        notifyDataSetChanged()
    }

}
