/*
 * Lists wallet balances as rows, each with an amount, a currency title followed by its code, and a
 * coloured circle with a currency sign chosen by that code. setBalance adds rows and redraws the
 * list, and a tap reports the Currencies object at that row through onItemClick.
 */
package com.ixvebex.swap.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.ixvebex.swap.Currencies
import com.ixvebex.swap.R

class CurrencyAdapter():RecyclerView.Adapter<CurrencyAdapter.CurrencyViewHolder>() {
    var onItemClick:((Currencies)->Unit)? = null
    /**
     * Rows, the item count and clicks all read this list, and it grows only through setBalance.
     */
    var balanceList = ArrayList<Currencies>()

    inner class CurrencyViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        val currBalance:TextView = itemView.findViewById(R.id.currency_balance)
        val currTitle:TextView = itemView.findViewById(R.id.currency_title)

        val currBackground:ConstraintLayout = itemView.findViewById(R.id.currency_cl)

        val currImg:ImageView = itemView.findViewById(R.id.currency_img)


        init {
            itemView.setOnClickListener{
                // No position means the holder is leaving or is not yet laid out, so there is no
                // row to report.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClick?.invoke(balanceList[adapterPosition])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CurrencyViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.currency_item, parent, false)
        return CurrencyViewHolder(view)

    }

    override fun getItemCount(): Int {
        return balanceList.size
    }
    override fun onBindViewHolder(holder: CurrencyViewHolder, position: Int) {
        val item = balanceList[position]
        holder.currBalance.text = item.amount.toString()
        // Joins the name and the code, so the title Euro with the code EUR shows Euro (EUR).
        holder.currTitle.text = item.currencies.currTitle + " (${item.currencies.currCode})"
        // Every row starts from the layout's default circle and sign, which a recycled holder may
        // have lost; only RUB and EUR set their own.
        holder.currBackground.setBackgroundResource(R.drawable.circle_usd_wallet)
        holder.currImg.setImageResource(R.drawable.ic_usd_sign_wallet)
        // Any code other than RUB or EUR, including an unknown one, keeps the defaults set just
        // above.
        when(item.currencies.currCode) {
            "USD" -> {
                // USD keeps the layout's default look
            }
            "RUB" -> {
                holder.currBackground.setBackgroundResource(R.drawable.circle_ruble)
                holder.currImg.setImageResource(R.drawable.ic_ruble_currency_sign)
            }
            "EUR" -> {
                holder.currBackground.setBackgroundResource(R.drawable.circle_eur)
                holder.currImg.setImageResource(R.drawable.ic_euro_currency_symbol)
            }
        }
    }

    /**
     * Appends to the rows already shown instead of replacing them, then redraws the whole list.
     */
    fun setBalance(balance:ArrayList<Currencies>){
        balanceList.addAll(balance)
        this.notifyDataSetChanged()
    }
}
