/*
 * Lists payments (PaymentData) as sub_earning_item rows, each showing the payment date, the BTC
 * amount and, when the payment has a transaction link, an arrow that opens it. setPayments
 * replaces the list and redraws all rows. onBindViewHolder formats the date and amount with the
 * private helpers, and it sets or clears the arrow listener on every bind, because the holder may
 * be reused for another payment.
 */
package com.ixvebex.swap.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixvebex.swap.LinkHandler
import com.ixvebex.swap.R
import com.ixvebex.swap.Responses.PaymentData
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SubEarningAdapter(ctx: Context) :
    RecyclerView.Adapter<SubEarningAdapter.SubEarnViewHolder>() {

    /**
     * Read by getItemCount and onBindViewHolder, and replaced in one step by setPayments.
     */
    val earningList: ArrayList<PaymentData> = ArrayList()
    val mCtx = ctx;

    inner class SubEarnViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val date = itemView.findViewById<TextView>(R.id.sub_earning_date)
        val amount = itemView.findViewById<TextView>(R.id.sub_earn_amount)
        val arrow = itemView.findViewById<ImageView>(R.id.arrow_tx)
    }

    override fun getItemCount(): Int {
        return earningList.size
    }

    override fun onBindViewHolder(holder: SubEarnViewHolder, position: Int) {
        val earn = earningList[position]

        // A null datetime fails at the !! before any parsing. A value that does not match the
        // ISO-style pattern makes convertDateTime throw a ParseException.
        holder.date.text = convertDateTime(earn.datetime!!)
        // Shown with at least eight decimals and UK separators, followed by the literal " (BTC)"
        // suffix.
        holder.amount.text = convertBalanceBTC(earn.amount) + " (BTC)"

        // A null link hides the arrow and drops its listener, which a recycled row may still
        // carry from another payment.
        if (earn.txLink != null){
            holder.arrow.visibility = View.VISIBLE

            // The lambda captures this bind's earn, so a reused holder opens the link of the
            // payment it currently shows, using the adapter's stored context.
            holder.arrow.setOnClickListener {
                LinkHandler.handleLink(earn.txLink, mCtx)
            }
        } else {
            holder.arrow.visibility = View.GONE
            holder.arrow.setOnClickListener(null)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubEarnViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(R.layout.sub_earning_item, parent, false)
        return SubEarnViewHolder(view)
    }

    /**
     * The argument must be a different list from earningList, because clear runs before addAll and
     * would empty it first.
     */
    fun setPayments(payments: ArrayList<PaymentData>){
        earningList.clear()
        earningList.addAll(payments)
        notifyDataSetChanged()
    }


    private fun convertHash(d: Double): String {
        val nf = NumberFormat.getNumberInstance(Locale.UK)
        nf.minimumFractionDigits = 0
        nf.maximumFractionDigits = 2
        return "Hashrate: " + nf.format(d/1000000000000) + " TH/s"
    }

    /**
     * The eight-digit minimum also lifts the maximum to eight, so 0.5 gives "0.50000000" and
     * longer fractions are rounded to eight places.
     */
    private fun convertBalanceBTC(d: Double?): String {
        val nf = NumberFormat.getNumberInstance(Locale.UK)
        nf.minimumFractionDigits = 8;
        return nf.format(d)
    }

    /**
     * 'Z' is a literal here, so the time is read in the device's default zone, and the dd.MM.yyyy
     * day is printed in that zone too.
     */
    private fun convertDateTime(datetime: String): String{
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        val date = format.parse(datetime);
        return SimpleDateFormat("dd.MM.yyyy").format(date!!)
    }

    private fun convertUnixToDate(timestamp: Long): String{
        val date = Date(timestamp * 1000)
        return SimpleDateFormat("dd.MM.yyyy").format(date)
    }

}
