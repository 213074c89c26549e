/*
 * Lists subaccounts as subaccount_item rows, each showing the subaccount name and its current
 * hashrate text exactly as received, without formatting. setSubaccounts replaces the list contents
 * and triggers a full redraw, and getItemCount and onBindViewHolder both read subList.
 */
package com.ixvebex.swap.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixvebex.swap.R
import com.ixvebex.swap.Responses.SubaccountData

class SubaccountAdapter(ctx: Context) :
    RecyclerView.Adapter<SubaccountAdapter.SubViewHolder>() {

    /**
     * Filled only through setSubaccounts in this class; changes made elsewhere are not shown until
     * a notify call.
     */
    val subList: ArrayList<SubaccountData> = ArrayList()

    inner class SubViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name = itemView.findViewById<TextView>(R.id.sub_name)
        val hashrate = itemView.findViewById<TextView>(R.id.sub_hashrate)
    }

    override fun getItemCount(): Int {
        return subList.size
    }

    override fun onBindViewHolder(holder: SubViewHolder, position: Int) {
        val data = subList[position]

        holder.name.text = data.subaccount
        // currentHashrate is set as ready-made text, so any units or rounding must already be part
        // of the value.
        holder.hashrate.text = data.currentHashrate
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(R.layout.subaccount_item, parent, false)
        return SubViewHolder(view)
    }

    /**
     * The argument must be a different list from subList, because clear runs before addAll and
     * would empty it first.
     */
    fun setSubaccounts(subaccounts: ArrayList<SubaccountData>){
        subList.clear()
        subList.addAll(subaccounts)
        notifyDataSetChanged()
    }

}
