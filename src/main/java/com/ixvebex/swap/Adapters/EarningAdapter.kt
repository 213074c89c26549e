/*
 * Shows payment rows, each with a date, a BTC amount and an optional hashrate text. setEarnings
 * replaces the list and redraws it, and onBindViewHolder turns each PaymentData into display
 * strings through the private formatters below.
 */
package com.ixvebex.swap.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixvebex.swap.HashrateCounter
import com.ixvebex.swap.R
import com.ixvebex.swap.Responses.PaymentData
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EarningAdapter(ctx: Context) :
    RecyclerView.Adapter<EarningAdapter.EarningViewHolder>() {

    inner class EarningViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
        val date:TextView = itemView.findViewById(R.id.earning_date)

        val amount:TextView = itemView.findViewById(R.id.earning_amount)

        val hashrate:TextView = itemView.findViewById(R.id.hashrate_report)

    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EarningViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.earning_item, parent, false)
        return EarningViewHolder(view)
    }

    override fun getItemCount(): Int {
        return earningList.size
    }

    override fun onBindViewHolder(holder: EarningViewHolder, position: Int) {
        val item=earningList[position]
        // datetime must be non-null and must follow the ISO pattern that convertDateTime parses.
        holder.date.text = convertDateTime(item.datetime!!)
        holder.amount.text="${convertBalanceBTC(item.amount)} (BTC)"
        // A missing hashrate blanks the field, so a recycled row does not keep the previous row's
        // hashrate.
        item.hashrate?.let {
            holder.hashrate.text = HashrateCounter.convertHashrateToString(it.toFloat())
        }?:run{holder.hashrate.text = ""}
    }

    val earningList=ArrayList<PaymentData>()
    fun setEarnings(earnings:ArrayList<PaymentData>){
        // Clearing first makes each call a full replacement of the rows.
        earningList.clear()
        earningList.addAll(earnings)

        this.notifyDataSetChanged()
    }

    private fun convertBalanceBTC(d:Double?): String {
        val df = NumberFormat.getNumberInstance(Locale.UK)
        // Setting the minimum above the default maximum raises the maximum too, so exactly eight
        // decimals show in UK style: 0.5 gives 0.50000000 and 1234.5 gives 1,234.50000000.
        df.minimumFractionDigits = 8
        return df.format(d)
    }

    private fun convertDateTime(datetime: String): String {
        // The Z is quoted literal text, so the time is read in the device's default time zone
        // rather than as UTC, and the output is day.month.year.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        val date = inputFormat.parse(datetime)
        val outputFormat = SimpleDateFormat("dd.MM.yyyy")
        return outputFormat.format(date)
    }
    private fun convertUnixToDate(timestamp: Long): String {
        // Takes seconds and multiplies them into the milliseconds that Date expects, so 90 becomes
        // 90000.
        val date = Date(timestamp * 1000)
        val outputFormat = SimpleDateFormat("dd.MM.yyyy")
        return outputFormat.format(date)
    }
}
