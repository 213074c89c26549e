/*
 * Shows a fixed array of strings as rows in a list widget. Each row inflates fee_layout only once,
 * and its TextView is cached in a holder stored as the row's tag. When a row is reused, the holder
 * is read back from the tag, so only the text and height change.
 */
package com.ixvebex.swap.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.ixvebex.swap.R

class FeeAdapter(val context: Context, var listItemsTxt: Array<String>) : BaseAdapter() {

    val mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return listItemsTxt.size
    }

    override fun getItem(i: Int): Any? {
        return null
    }

    override fun getItemId(i: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ItemRowHolder
        val row: View
        if (convertView == null) {
            row = mInflater.inflate(R.layout.fee_layout, parent, false)
            holder = ItemRowHolder(row)
            row.tag = holder
        } else {
            // A recycled view must have been inflated by this adapter, because its tag is cast
            // straight to ItemRowHolder.
            holder = convertView.tag as ItemRowHolder
            row = convertView
        }
        val params = row.getLayoutParams()
        // The height is in pixels and is set on every bind, for new and recycled rows alike, so
        // each row is 128 pixels tall.
        params.height = 128
        row.setLayoutParams(params)
        holder.label.setText(listItemsTxt[position])
        return row
    }

    private class ItemRowHolder(row: View?) {
        val label: TextView = row?.findViewById<TextView>(R.id.feename) as TextView

    }
}
