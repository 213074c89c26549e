/*
 * Shows the user's devices in a list. setDevices replaces the adapter's own list and redraws every
 * row. onBindViewHolder fills each row with the device model, worker name and purchase date. A row
 * tap hands that row's MyDevice to onItemClick. The click listener is set once per holder in init
 * and reads the holder's position at tap time, so it stays right when holders are recycled.
 */
package com.ixvebex.swap.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixvebex.swap.MyDevice
import com.ixvebex.swap.R

import java.text.SimpleDateFormat
import java.util.Date

class MyDeviceAdapter(ctx: Context) : RecyclerView.Adapter<MyDeviceAdapter.MyDeviceViewHolder>() {
    val mCtx = ctx
    val myDeviceList = ArrayList<MyDevice>()
    var onItemClick: ((MyDevice) -> Unit)? = null

    inner class MyDeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deviceName: TextView = itemView.findViewById(R.id.my_device_name)
        val uniqueName: TextView = itemView.findViewById(R.id.my_d_unique_name)
        val date: TextView = itemView.findViewById(R.id.m_d_date)

        init{
            itemView.setOnClickListener({
                // A tap made after a data change but before the rows are laid out again has
                // NO_POSITION, and indexing the list with it would throw.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClick?.invoke(myDeviceList[adapterPosition])
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyDeviceViewHolder {
        return MyDeviceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.mydevice_item, parent, false))
    }

    override fun getItemCount(): Int {
        return myDeviceList.size
    }

    override fun onBindViewHolder(holder: MyDeviceViewHolder, position: Int) {
        val myDevice = myDeviceList[position]
        // When device is null the model is null and the text ends up empty.
        holder.deviceName.text = myDevice.device?.model
        holder.uniqueName.text = myDevice.workerName
        holder.date.text =
            mCtx.resources.getString(R.string.date_of_purchase2) + this.convertUnixToDate(myDevice.createdAt)
    }

    fun setDevices(devices: ArrayList<MyDevice>) {
        this.myDeviceList.clear()
        this.myDeviceList.addAll(devices)
        notifyDataSetChanged()
    }

    private fun convertUnixToDate(timestamp: Long): String {
        val sdf = SimpleDateFormat("dd.MM.yyyy")
        // createdAt is read as seconds since the epoch. For example, 86400 becomes 86400000 ms,
        // which shows as 02.01.1970 in a UTC time zone.
        val date = Date(timestamp * 1000)
        return sdf.format(date)
    }

}
