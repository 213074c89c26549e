/*
 * Shows productivity records (ProdData) as productivity_item rows, each with its creation date,
 * the BTC amount earned and the hashrate. setProductivity replaces the whole list and redraws it.
 * onBindViewHolder formats each field through the private helpers below and HashrateCounter.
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
import com.ixvebex.swap.Responses.ProdData
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

class ProdAdapter(ctx: Context) :
    RecyclerView.Adapter<ProdAdapter.ProdViewHolder>() {

    val prodList: ArrayList<ProdData> = ArrayList()
    val mCtx = ctx;

    inner class ProdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val date = itemView.findViewById<TextView>(R.id.prod_earning_date)
        val amount = itemView.findViewById<TextView>(R.id.prod_earn_amount)
        val hash = itemView.findViewById<TextView>(R.id.hashrate_prod)
    }

    override fun getItemCount(): Int {
        return prodList.size
    }

    override fun onBindViewHolder(holder: ProdViewHolder, position: Int) {
        val data = prodList[position]

        // Throws if createdAt does not match the parse pattern, since
        // SimpleDateFormat.parse(String) reports failure with a ParseException.
        holder.date.text = convertDateTime(data.createdAt)
        holder.amount.text = convertBalanceBTC(data.earned) + " (BTC)"
        holder.hash.text = mCtx.resources.getString(R.string.hashrate_dots) + HashrateCounter.convertHashrateToString(data.hashrate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProdViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(R.layout.productivity_item, parent, false)
        return ProdViewHolder(view)
    }

    fun setProductivity(prod: ArrayList<ProdData>){
        prodList.clear()
        prodList.addAll(prod)
        notifyDataSetChanged()
    }

    /**
     * Uses UK grouping and a dot decimal separator with at least eight decimals. Setting the
     * minimum above the default maximum raises the maximum to eight as well, so 0.000123 gives
     * "0.00012300" and 1234.5 gives "1,234.50000000".
     */
    private fun convertBalanceBTC(d: Double?): String {
        val nf = NumberFormat.getNumberInstance(Locale.UK)
        nf.minimumFractionDigits = 8
        return nf.format(d)
    }

    private fun convertDateTime(datetime: String): String{
        // 'Z' is matched as a literal letter, not as a zone. The timestamp is therefore read in
        // the device's default time zone, and the output day is in that same zone. The
        // milliseconds part must be present.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        val date = format.parse(datetime);
        // parse(String) throws rather than returning null, so the !! only narrows the type.
        return SimpleDateFormat("dd.MM.yyyy").format(date!!)
    }
}
