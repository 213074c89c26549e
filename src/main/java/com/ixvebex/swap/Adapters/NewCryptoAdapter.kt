/*
 * Lists crypto wallet balances. setBalance copies the given list into the adapter's own list and
 * redraws all rows. Each bound row shows the title, amount, USD rate rounded by ConvertCurrencies,
 * the USD value, an optional pending line and an icon loaded by Picasso. A tap passes the row's
 * Crypto to onItemClick. Pending visibility is set in both branches, so a recycled row never keeps
 * another coin's pending line.
 */
package com.ixvebex.swap.Adapters

import android.content.Context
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
import com.ixvebex.swap.Responses.Crypto

class NewCryptoAdapter(val mCtx: Context) : RecyclerView.Adapter<NewCryptoAdapter.NewCryptoVH>() {
    private var cryptoList = ArrayList<Crypto>()
    var onItemClick: ((Crypto) -> Unit)? = null


    inner class NewCryptoVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val currBalance: TextView = itemView.findViewById(R.id.currency_amount)
        val currPending: TextView = itemView.findViewById(R.id.pending_amount)
        val currTitle: TextView = itemView.findViewById(R.id.currency_name)
        val currImg: ImageView = itemView.findViewById(R.id.currency_img)
        val currRate: TextView = itemView.findViewById(R.id.currency_rate)
        val currInUsd: TextView = itemView.findViewById(R.id.currency_in_usd)

        init {
            itemView.setOnClickListener {
                // NO_POSITION: tapped after a data change, before the rows are laid out again.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClick?.invoke(cryptoList[adapterPosition])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewCryptoVH {
        return NewCryptoVH(LayoutInflater.from(parent.context).inflate(R.layout.new_wallet_item, parent, false))
    }

    override fun getItemCount(): Int {
        return cryptoList.size
    }

    override fun onBindViewHolder(holder: NewCryptoVH, position: Int) {
        val currentItem = cryptoList[position]
        holder.currTitle.text = currentItem.currData.title
        holder.currBalance.text = currentItem.amount.toString()
        holder.currRate.text = (currentItem.currData.code +  " / USD: " +
                ConvertCurrencies.convertBalanceCurrencyDouble2decimals(currentItem.rateUSD.toDouble()))
        holder.currInUsd.text = ("$ " + currentItem.amountUSD)
        // Pending is hidden only when the text is exactly "0.00000000". Any other text, even "0",
        // shows a line such as "+ 0.5" followed by the pending suffix string.
        if (currentItem.pending != "0.00000000") {
            holder.currPending.visibility = View.VISIBLE
            holder.currPending.text = ("+ " + currentItem.pending + mCtx.getString(R.string.pending_wallet_suffix))
        }
        else holder.currPending.visibility = View.GONE
        // The icon address is a fixed base plus the coin code and ".png", so the image depends
        // only on currData.code.
        val uri = "https://cdn.example/icons/" + currentItem.currData.code + ".png"
        Log.i("url:", uri)
        Picasso.get().load(uri).into(holder.currImg)
    }

    fun setBalance(balance: ArrayList<Crypto>) {
        Log.i("cryptoAdapter", balance.toString())
        this.cryptoList.clear()
        // addAll copies the elements into this adapter's list. Later changes to the caller's list
        // do not show until setBalance is called again.
        this.cryptoList.addAll(balance)
        notifyDataSetChanged()
    }

}
