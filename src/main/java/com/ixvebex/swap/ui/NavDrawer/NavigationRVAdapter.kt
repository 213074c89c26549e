/*
 * Adapter that turns a list of NavigationItemModel into drawer rows, inflating one row layout per
 * item and filling in its icon and title. Nothing in the class changes items or currentPos after
 * construction, so the highlighted position stays the one it was built with.
 */
package com.ixvebex.swap.ui.NavDrawer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.ixvebex.swap.R

/**
 * Drawer rows; the row at currentPos is drawn highlighted.
 */
class NavigationRVAdapter(private var items: ArrayList<NavigationItemModel>, private var currentPos: Int) :
    RecyclerView.Adapter<NavigationRVAdapter.NavigationItemViewHolder>() {

    /**
     * Finds the icon and title views once per inflated row, so binding does not search the row
     * again.
     */
    inner class NavigationItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.navigation_icon)
        val title: TextView = itemView.findViewById(R.id.navigation_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NavigationItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_nav_drawer, parent, false)
        return NavigationItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: NavigationItemViewHolder, position: Int) {
        val context = holder.itemView.context
        val item = items[position]

        holder.icon.setImageResource(item.icon)
        holder.title.text = item.title

        // Both branches set the background and the text colour because a holder keeps the colours
        // of the row it last showed. For example, the highlighted row's holder, reused at another
        // position, must be reset to the plain colours.
        if (position == currentPos) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.nav_row_selected_bg))
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.nav_row_selected_text))
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.nav_row_bg))
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.nav_row_text))
        }
    }
}
