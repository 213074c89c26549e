/*
 * Shows a list of workers in a RecyclerView. setWorkers replaces the whole list and redraws it,
 * each bound row shows a title and three hashrates converted to TH/s, and a tap hands that row's
 * WorkerData to onItemClick. The status icon colour comes from mType, so every row in one adapter
 * gets the same tint.
 */
package com.ixvebex.swap.Adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixvebex.swap.R
import com.ixvebex.swap.Responses.WorkerData
import java.text.NumberFormat
import java.util.Locale

class WorkersAdapter(val mCtx: Context, val mType: String) :
    RecyclerView.Adapter<WorkersAdapter.WorkersViewHolder>() {
    val workerList = ArrayList<WorkerData>()
    /**
     * While this is null, taps on rows do nothing, so set it to receive clicks.
     */
    var onItemClick: ((WorkerData) -> Unit)? = null

    inner class WorkersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val name: TextView = itemView.findViewById(R.id.worker_name)
        val realTime: TextView = itemView.findViewById(R.id.real_t_desc)
        val h1: TextView = itemView.findViewById(R.id.one_h_desc)
        val h12: TextView = itemView.findViewById(R.id.twelve_h_desc)
        val icStatus: ImageView = itemView.findViewById(R.id.status_icon)

        init {
            itemView.setOnClickListener {
                // NO_POSITION: tapped after a data change, before the rows are laid out again.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClick?.invoke(workerList[adapterPosition])
            }
        }
    }

    override fun getItemCount(): Int {
        return workerList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkersViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.worker_item, parent, false)
        return WorkersViewHolder(view)
    }

    override fun onBindViewHolder(holder: WorkersViewHolder, position: Int) {
        val currentWorker: WorkerData = workerList[position]
        holder.name.text = currentWorker.title
        holder.realTime.text = getThs(currentWorker.hashrate)
        holder.h1.text = getThs(currentWorker.h1)
        holder.h12.text = getThs(currentWorker.h12)

        // Any other mType leaves the icon's tint unchanged, so a recycled row keeps whatever tint
        // it had before.
        when (mType) {
            "inactive" -> holder.icStatus.drawable.setTint(Color.RED)
            "dead" -> holder.icStatus.drawable.setTint(Color.GRAY)
            "active" -> holder.icStatus.drawable.setTint(Color.GREEN)
        }
    }

    /**
     * Divides by 1E12 and rounds to at most two decimals with en-CA grouping, e.g. 123456789012345
     * H/s gives "123.46 TH/s" and 1.5E15 gives "1,500 TH/s".
     */
    private fun getThs(d: Double): String {
        val fmt = NumberFormat.getNumberInstance(Locale.CANADA)
        fmt.maximumFractionDigits = 2
        // Hashrate comes in H/s; show it in TH/s
        return "${fmt.format(d / 1E12)} TH/s"
    }

    /**
     * Copies the items into workerList instead of keeping the caller's list, then redraws every
     * row; an empty list clears the view.
     */
    fun setWorkers(workers: ArrayList<WorkerData>) {
        workerList.clear()

        workerList.addAll(workers)
        this.notifyDataSetChanged()
    }
}
