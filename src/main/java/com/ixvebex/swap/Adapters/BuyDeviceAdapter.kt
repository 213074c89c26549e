/*
 * Lists Device offers, each with a name, a USD price and a quantity counter changed by plus and
 * minus buttons. The count lives both in the view holder and in the Device's mCounter; only
 * mCounter survives recycling, and each bind reloads the holder from it. After binding, each
 * change to the counter's text is passed to the OnTextChanged callback with the row position and
 * the new text.
 */
package com.ixvebex.swap.Adapters

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixvebex.swap.Device
import com.ixvebex.swap.OnTextChanged
import com.ixvebex.swap.R

class BuyDeviceAdapter(ctx: Context, onTextChanged: OnTextChanged) : RecyclerView.Adapter<BuyDeviceAdapter.BDViewHolder>() {
    val mCtx = ctx
    val mOnTextChanged = onTextChanged

    fun getCount() {

    }

    inner class BDViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Working copy of the quantity for the offer currently bound; every button press writes it
         * back to offer.mCounter.
         */
        var counter : Int = 0
        /**
         * Kept so the next bind can detach it first; otherwise a recycled row would keep reporting
         * changes under its old position.
         */
        var watcher : TextWatcher? = null

        val name : TextView = itemView.findViewById(R.id.device_name_b)
        val price : TextView = itemView.findViewById(R.id.price_desc_b)
        val counterText : TextView = itemView.findViewById(R.id.counter_tv)
        val minusButt : Button = itemView.findViewById(R.id.count_minus)
        val plusButt: Button = itemView.findViewById(R.id.count_plus)

    }

    val offerList = ArrayList<Device>()

    override fun getItemCount(): Int {
        return offerList.size
    }

    override fun onBindViewHolder(holder: BDViewHolder, position: Int) {
        val offer : Device = offerList[position]
        // A recycled holder drops the watcher of its previous row and takes this offer's count.
        holder.watcher?.let { holder.counterText.removeTextChangedListener(it) }
        holder.counter = offer.mCounter ?: 0

        holder.name.text = offer.model
        holder.price.text = offer.cost.toString()+" (USD)"
        holder.counterText.text = holder.counter.toString()
        // Writes back the default, so an offer whose mCounter was null now holds 0.
        offer.mCounter = holder.counter
        // Listeners are replaced on every bind and capture this offer, so a press updates the
        // Device currently shown in this holder.
        holder.plusButt.setOnClickListener {
            if (holder.counter >= 0) {
                holder.counter++
                offer.mCounter = holder.counter
                holder.counterText.setText("" + holder.counter)
            }
        }
        holder.minusButt.setOnClickListener {
            // the counter never goes below zero
            if (holder.counter > 0) {
                holder.counter--
                offer.mCounter = holder.counter
                holder.counterText.setText("" + holder.counter)
            }

        }

        holder.watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Reports the position captured at bind time; for example, pressing plus on row 2 when
            // its count is 3 calls txtChanged(2, "4").
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                mOnTextChanged.txtChanged(position, s.toString())
            }

            override fun afterTextChanged(s: Editable?) {

            }

        }
        // Attached only after the initial text is set, so binding a row does not itself fire the
        // callback.
        holder.counterText.addTextChangedListener(holder.watcher)



    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BDViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
                R.layout.device_buy_item,
                parent,
                false
        )
        return BDViewHolder(view)
    }

    /**
     * Replaces the whole offer list, unlike an append, and redraws every row.
     */
    fun setDevices(devices: ArrayList<Device>) {
        this.offerList.clear()
        this.offerList.addAll(devices)
        notifyDataSetChanged()
    }

}
