/*
 * Shows a searchable list of coin names, each with an icon that Picasso loads from a URL built
 * from the name, and reports the tapped name through onItemClick. Rows and clicks read
 * coinFilteredList, while the Filter searches coins and swaps its result into coinFilteredList
 * before redrawing. Until a filter publishes a non-empty query's result, both fields hold the same
 * list object.
 */
package com.ixvebex.swap.Adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.ixvebex.swap.R

import java.util.Locale

class CoinAddressAdapter(coins: ArrayList<String>) : RecyclerView.Adapter<CoinAddressAdapter.CoinAddressVH>(), Filterable {

    var onItemClick: ((String) -> Unit)? = null

    private var coins: ArrayList<String> = coins
    private var coinFilteredList = ArrayList<String>()

    init {
        // Both fields now refer to one list, so setCoins called before any filtering also adds to
        // the list the filter searches.
        coinFilteredList = this.coins
    }

    inner class CoinAddressVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Reads the filtered list, so the name passed back matches the row shown even while a
            // search is active.
            itemView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) this@CoinAddressAdapter.onItemClick?.invoke(coinFilteredList[adapterPosition]) }
        }

        val coinName = itemView.findViewById<TextView>(R.id.coin_name)
        val coinImg = itemView.findViewById<ImageView>(R.id.coin_img)
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoinAddressVH {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.coin_choose_item,
            parent,
            false
        )
        return CoinAddressVH(view)
    }

    override fun getItemCount(): Int {
        return coinFilteredList.size
    }

    override fun onBindViewHolder(holder: CoinAddressVH, position: Int) {
        val coin = coinFilteredList.get(position)
        holder.coinName.text = coin
        // The coin name is inserted unchanged into the icon's file name, so its case and spelling
        // carry straight into the request.
        val url = "https://coin-icons.example/icons/"+coin+".png"
        Log.i("url:", url)
        Picasso.get()
            .load(url).into(holder.coinImg)
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // A null constraint becomes the text "null" here, so it is treated as a search,
                // not as an empty query.
                val query = constraint.toString()
                // Runs on a worker thread: the list the rows read is swapped only in publishResults.
                val result: ArrayList<String>

                if (query.isEmpty()){
                    result = coins
                } else {
                    val filterList = ArrayList<String>()
                    for (row in coins) {
                        // Case-insensitive substring match with locale-independent lowercasing;
                        // for example, query "bt" keeps "BTC" and "WBTC" but drops "ETH".
                        if (row.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))){
                            filterList.add(row)
                        }
                    }
                    result = filterList
                }
                val filterResults = FilterResults()
                filterResults.values = result
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // After an empty query this is coins itself, so the two fields share one list
                // again.
                coinFilteredList = results?.values as ArrayList<String>
                notifyDataSetChanged()
            }

        }
    }



    fun setCoins(coinsList: ArrayList<String>) {
        // Appends to whichever list is displayed; after a non-empty search that is the filtered
        // copy, so coins does not receive the new names.
        this.coinFilteredList.addAll(coinsList)
        notifyDataSetChanged()
    }
}
