package com.ixvebex.swap.Adapters

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixvebex.swap.MiningPool
import com.ixvebex.swap.R

/**
 * Lists mining pool addresses. Each row's copy button puts that row's address on the clipboard and
 * briefly shows a confirmation.
 */
class MiningPoolAdapter(ctx: Context) : RecyclerView.Adapter<MiningPoolAdapter.MiningViewHolder>() {
    val mCtx = ctx
    val poolsList = ArrayList<MiningPool>()

    inner class MiningViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val poolString: TextView = itemView.findViewById(R.id.pool_address)
        val copyImg: ImageView = itemView.findViewById(R.id.copy_button)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MiningViewHolder {
        return MiningViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.mining_pool_item, parent, false))
    }

    override fun getItemCount(): Int {
        return poolsList.size
    }

    override fun onBindViewHolder(holder: MiningViewHolder, position: Int) {
        val miningPool = poolsList[position]
        holder.poolString.text = miningPool.poolAddress
        holder.copyImg.setOnClickListener {
            copyToCB(holder.poolString, holder.copyImg, miningPool.poolAddress)
        }
    }

    /**
     * Replaces the whole list instead of merging, so every row is rebound after the call.
     */
    fun setPools(pools: ArrayList<MiningPool>) {
        this.poolsList.clear()
        this.poolsList.addAll(pools)
        notifyDataSetChanged()
    }

    private fun copyToCB(textView: TextView, imgView: ImageView, value: CharSequence) {
        // The row's own address is copied and put back, not the view's text, which may still be
        // the "copied" label of an earlier tap.
        val clipboard: ClipboardManager = mCtx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText("btc_address", value)
        clipboard.setPrimaryClip(clipData)
        imgView.setImageResource(R.drawable.ic_verification_mark)
        textView.text = mCtx.getString(R.string.copied)
        // Restore the copy icon and the original address after a short delay
        val handler = Handler()
        // After 2500 ms the copy icon is restored, and the address too if the view still shows the
        // label: a row recycled for another pool meanwhile keeps that pool's address.
        handler.postDelayed(
            {
                imgView.setImageResource(R.drawable.ic_content_copy_black_24dp)
                if (textView.text == mCtx.getString(R.string.copied)) textView.text = value
            }, 2500
        )
    }

}
