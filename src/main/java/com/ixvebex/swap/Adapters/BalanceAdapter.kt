/*
 * Displays a list of BTCBalance rows, each showing the confirmed BTC amount and its USD value, and
 * reports taps through onItemClick. setBalance fills the backing list and redraws everything;
 * onBindViewHolder then reads each item by position, formats the BTC figure and sets fixed title
 * strings.
 */
package com.ixvebex.swap.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixvebex.swap.BTCBalance
import com.ixvebex.swap.R

import java.text.NumberFormat
import java.util.Locale

class BalanceAdapter : RecyclerView.Adapter<BalanceAdapter.BalanceViewHolder>() {

    /**
     * Set by the owner; while it is null, taps on rows do nothing.
     */
    var onItemClick : ((BTCBalance)->Unit)? = null

    /**
     * getItemCount, onBindViewHolder and the click handler all read this list, so they always
     * agree on which row is which.
     */
    private var balanceList: ArrayList<BTCBalance> = arrayListOf()

    inner class BalanceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // NO_POSITION: tapped after a data change, before the rows are laid out again.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClick?.invoke(balanceList[adapterPosition])
            }
        }

        val confirmedBalance = itemView.findViewById<TextView>(R.id.btc_balance)
        val confirmedUsd = itemView.findViewById<TextView>(R.id.usdbtc_balance)
        val btcTitle = itemView.findViewById<TextView>(R.id.btc_title)
        val usdTitle = itemView.findViewById<TextView>(R.id.usdbtc_title)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BalanceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.wallet_item,
            parent,
            false
        )
        return BalanceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return balanceList.size
    }

    override fun onBindViewHolder(holder: BalanceViewHolder, position: Int) {
        val balanceItem = balanceList.get(position)
        // A new UK-locale formatter on each bind; raising the minimum fraction digits to 8 also
        // lifts the maximum to 8, so a confirmed value of 1234.5 shows as 1,234.50000000.
        val formatter: NumberFormat = NumberFormat.getNumberInstance(Locale.UK)
        formatter.minimumFractionDigits = 8
        val confbalance = formatter.format(balanceItem.balanceData.btc.confirmed)


        holder.confirmedBalance.setText(confbalance)
        holder.confirmedUsd.setText(balanceItem.balanceData.btc.confirmedUsd.toString())

        holder.btcTitle.setText(R.string.btc)
        holder.usdTitle.setText(R.string.usd)
    }

    /**
     * Appends to any rows already held rather than replacing them, then redraws every row.
     */
    fun setBalance(balance: ArrayList<BTCBalance>) {
        this.balanceList.addAll(balance)
        notifyDataSetChanged()
    }

}
