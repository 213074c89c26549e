/*
 * Shows a list of Device offers in a RecyclerView, one offer_item row per entry. Callers replace
 * the whole list through setDevices, which redraws every row. onCreateViewHolder inflates a row
 * and caches its child views in the holder, and onBindViewHolder fills them from offerList at the
 * given position. Each row's button expands or collapses a block of extra details (power and
 * algorithm, with their titles) in place, without changing the list data.
 */
package com.ixvebex.swap.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixvebex.swap.Device
import com.ixvebex.swap.R

class OfferAdapter(ctx: Context) :
    RecyclerView.Adapter<OfferAdapter.OfferViewHolder>() {

    /**
     * Backing data for the rows, read by both getItemCount and onBindViewHolder; changes made to
     * it outside setDevices do not reach the screen until a notify call.
     */
    val offerList: ArrayList<Device> = ArrayList()
    val mCtx = ctx

    /**
     * Looks up each child view once per inflated row, so binding a recycled row only sets text and
     * a listener.
     */
    inner class OfferViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deviceName = itemView.findViewById<TextView>(R.id.device_name)
        val manufacturer = itemView.findViewById<TextView>(R.id.man_desc)
        val hashrate = itemView.findViewById<TextView>(R.id.hash_desc)
        val price = itemView.findViewById<TextView>(R.id.price_desc)
        val power = itemView.findViewById<TextView>(R.id.power_desc)
        val algorithm = itemView.findViewById<TextView>(R.id.algo_desc)
        val button = itemView.findViewById<Button>(R.id.show_collapse)
        val powerTitle = itemView.findViewById<TextView>(R.id.power_title)
        val algoTitle = itemView.findViewById<TextView>(R.id.algo_title)
    }

    override fun getItemCount(): Int {
        return offerList.size
    }

    override fun onBindViewHolder(holder: OfferViewHolder, position: Int) {
        val device = offerList[position]

        holder.deviceName.text = device.model
        holder.manufacturer.text = device.vendor
        holder.hashrate.text = device.hashrateStr
        // Unit suffixes come from string resources and are appended directly after the number's
        // toString(), with no separator added here.
        holder.price.text = device.cost.toString() + mCtx.resources.getString(R.string.usd_short)
        holder.power.text = device.power.toString() + mCtx.resources.getString(R.string.power_short)
        holder.algorithm.text = device.algo

        // The expanded state is not stored anywhere: each click reads the power field's current
        // visibility. The four detail views and the button label therefore switch together, either
        // to GONE with the show_full label or to VISIBLE with the hide_full label.
        holder.button.setOnClickListener{
            if (holder.power.visibility == View.VISIBLE){
                holder.power.visibility = View.GONE
                holder.powerTitle.visibility = View.GONE
                holder.algorithm.visibility = View.GONE
                holder.algoTitle.visibility = View.GONE
                holder.button.text = mCtx.resources.getString(R.string.show_full)
            } else {
                holder.power.visibility = View.VISIBLE
                holder.powerTitle.visibility = View.VISIBLE
                holder.algorithm.visibility = View.VISIBLE
                holder.algoTitle.visibility = View.VISIBLE
                holder.button.text = mCtx.resources.getString(R.string.hide_full)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(R.layout.offer_item, parent, false)
        return OfferViewHolder(view)
    }

    /**
     * The argument must be a different list from offerList, because clear runs before addAll and
     * would empty it first.
     */
    fun setDevices(devices: ArrayList<Device>){
        offerList.clear()
        offerList.addAll(devices)
        notifyDataSetChanged()
    }

}
