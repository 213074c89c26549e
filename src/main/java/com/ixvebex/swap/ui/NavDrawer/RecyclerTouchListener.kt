/*
 * Detects row taps on a RecyclerView by watching touches without consuming them. Each event goes
 * to a GestureDetector, and a recognised tap is reported through ClickListener.
 */
package com.ixvebex.swap.ui.NavDrawer

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

/**
 * Turns a single tap on a row into clickListener.onClick(row, adapter position).
 */
class RecyclerTouchListener(context: Context, private val clickListener: ClickListener) : RecyclerView.OnItemTouchListener {

    /**
     * Returning true from onSingleTapUp makes the detector report true for the up event that ends
     * a single tap.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return true
        }
    })

    /**
     * Returns false every time, so the list still scrolls and its rows still get the touch. A tap
     * outside any row finds no child and is ignored.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val child = rv.findChildViewUnder(e.x, e.y)
        if (child != null && gestureDetector.onTouchEvent(e)) {
            clickListener.onClick(child, rv.getChildAdapterPosition(child))
        }
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
