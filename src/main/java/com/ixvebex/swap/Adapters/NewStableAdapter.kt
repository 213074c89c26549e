/*
 * Lists stablecoin balances the same way as the crypto list. setBalance replaces the adapter's own
 * copy of the list and redraws all rows. Each row shows the title, amount, USD rate, USD value and
 * a Picasso-loaded icon. A tap passes the row's Stable to onItemClick. It reuses the
 * new_wallet_item layout, so the pending view exists but is hidden on every bind.
 */
package com.ixvebex.swap.Adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.ixvebex.swap.ConvertCurrencies
import com.ixvebex.swap.R
import com.ixvebex.swap.Responses.Stable

class NewStableAdapter() : RecyclerView.Adapter<NewStableAdapter.NewStableVH>() {
    private var stableList = ArrayList<Stable>()
    var onItemClick: ((Stable) -> Unit)? = null

    inner class NewStableVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val currBalance: TextView = itemView.findViewById(R.id.currency_amount)
        val currPending: TextView = itemView.findViewById(R.id.pending_amount)
        val currTitle: TextView = itemView.findViewById(R.id.currency_name)
        val currImg: ImageView = itemView.findViewById(R.id.currency_img)
        val currRate: TextView = itemView.findViewById(R.id.currency_rate)
        val currInUsd: TextView = itemView.findViewById(R.id.currency_in_usd)

        init {
            itemView.setOnClickListener {
                // Skips taps that arrive while the holder has no adapter position, since
                // stableList[-1] would throw.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClick?.invoke(stableList[adapterPosition])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewStableVH {
        return NewStableVH(LayoutInflater.from(parent.context).inflate(R.layout.new_wallet_item, parent, false))
    }

    override fun getItemCount(): Int {
        return stableList.size
    }

    override fun onBindViewHolder(holder: NewStableVH, position: Int) {
        val currentItem = stableList[position]
        // Hidden on every bind, so a stable row never shows the layout's pending line.
        holder.currPending.visibility = View.GONE
        holder.currTitle.text = currentItem.currData.title
        holder.currBalance.text = currentItem.amount
        holder.currRate.text = (currentItem.currData.code +  " / USD: " +
                ConvertCurrencies.convertBalanceCurrencyDouble2decimals(currentItem.rateUSD.toDouble()))
        holder.currInUsd.text = ("$ ${currentItem.amountUSD}")
        // The icon comes from the same address pattern as the crypto list, keyed only by the coin
        // code.
        val uri = "https://cdn.example/icons/" + currentItem.currData.code + ".png"
        Log.i("url:", uri)
        Picasso.get().load(uri).into(holder.currImg)
    }

    fun setBalance(balance: ArrayList<Stable>) {
        this.stableList.clear()
        this.stableList.addAll(balance)
        notifyDataSetChanged()
    }

}
