/*
 * Shows rows of electricity charges, each with a date and an amount. setElectricity replaces the
 * list and redraws it. A row shows its amount in USD when a rate is present and in BTC otherwise,
 * formatted in UK style by the private helpers below.
 */
package com.ixvebex.swap.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixvebex.swap.R
import com.ixvebex.swap.Responses.ElectricityData
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ElectroAdapter (ctx:Context):RecyclerView.Adapter<ElectroAdapter.ElectroViewHolder>() {

    inner class ElectroViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
        val date:TextView = itemView.findViewById(R.id.date_e)

        val amount:TextView = itemView.findViewById(R.id.amount_e)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ElectroViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.electro_item, parent, false)
        return ElectroViewHolder(view)
    }

    override fun getItemCount(): Int {
        return electroList.size
    }

    override fun onBindViewHolder(holder: ElectroViewHolder, position: Int) {
        val item=electroList[position]
        holder.date.text = convertDateTime(item.date!!)
        // With a rate, amount times rate is shown as USD: an amount of 0.002 at a rate of 30000
        // gives 60, shown as 60 because trailing zeros are dropped.
        if (item.rate!=null){
            val amountUsd=item.amount!!*item.rate!!
            holder.amount.text="${convertToCurrency(amountUsd)} (USD)"
        }else{
            // Without a rate, the raw amount is shown as BTC.
            holder.amount.text="${convertToBTC(item.amount)} (BTC)"
        }
    }

    val electroList=ArrayList<ElectricityData>()
    fun setElectricity(electricity:ArrayList<ElectricityData>){
        // Clearing first makes each call a full replacement of the rows.
        electroList.clear()
        electroList.addAll(electricity)

        this.notifyDataSetChanged()
    }


    private fun convertToCurrency(d:Double?): String {
        val df = NumberFormat.getNumberInstance(Locale.UK)
        // Allows up to four decimals with no padding: 12.345678 gives 12.3457 and 1234.5 gives
        // 1,234.5.
        df.maximumFractionDigits = 4
        df.minimumFractionDigits = 0
        return df.format(d)
    }

    private fun convertToBTC(d:Double?): String {
        val df = NumberFormat.getNumberInstance(Locale.UK)
        // Allows up to eight decimals and drops trailing zeros, so 0.00012 stays 0.00012.
        df.maximumFractionDigits = 8
        df.minimumFractionDigits = 0
        return df.format(d)
    }

    private fun convertDateTime(datetime: String): String {
        // The Z is matched as literal text, so the time is read in the device's default zone, and
        // the output is day.month.year.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        val date = inputFormat.parse(datetime)
        val outputFormat = SimpleDateFormat("dd.MM.yyyy")
        return outputFormat.format(date)
    }

    private fun convertUnixToDate(timestamp: Long): String {
        // Seconds times 1000 gives the milliseconds that Date expects.
        val date = Date(timestamp * 1000)
        val outputFormat = SimpleDateFormat("dd.MM.yyyy")
        return outputFormat.format(date)
    }
}
